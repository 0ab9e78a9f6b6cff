/*
 * A plain mutable holder for one stored event. InsertTask fills in the name, data and timestamp;
 * any field nobody sets keeps the Java default, 0 for numbers and null for strings.
 */
package com.xiaomi.onetrack.storage.model;

import android.text.TextUtils;

/** One record of EventDatabase. */
public class EventRecord {
    private int id;
    private String eventName;
    private String eventData;
    private String session;
    /**
     * Milliseconds since the epoch, as InsertTask sets it from System.currentTimeMillis.
     */
    private long timestamp;
    private String extra;
    /**
     * Starts at 0 until setRetryCount is called.
     */
    private int retryCount;

    public void setId(int id) {
        this.id = id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public String getSession() {
        return session;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getExtra() {
        return extra;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isValid() {
        // Only the name is checked, so a record with a name but null data still counts as valid.
        return !TextUtils.isEmpty(eventName);
    }
}
