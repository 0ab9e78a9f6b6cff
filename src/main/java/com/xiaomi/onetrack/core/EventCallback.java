/*
 * Carries one caller event as final fields (app id, package, name, priority and JSON body), set
 * once in the constructor and read through getters. InsertTask reads the name and body from it to
 * build a stored record.
 */
package com.xiaomi.onetrack.core;

import android.text.TextUtils;

import org.json.JSONObject;

/** One event as the library's caller hands it in. */
public class EventCallback {
    private final String appId;
    private final String packageName;
    private final String eventName;
    private final int priority;
    /**
     * The JSONObject is kept by reference, not copied, so changes the caller makes to it before
     * the insert runs are what gets stored.
     */
    private final JSONObject eventJson;

    public EventCallback(String appId, String packageName, String eventName, int priority, JSONObject eventJson) {
        this.appId = appId;
        this.packageName = packageName;
        this.eventName = eventName;
        this.priority = priority;
        this.eventJson = eventJson;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getEventName() {
        return eventName;
    }

    public int getPriority() {
        return priority;
    }

    public JSONObject getEventJson() {
        return eventJson;
    }

    public boolean isValid() {
        // Only the name and the body are checked; app id, package and priority may hold any value,
        // including null or 0.
        return !TextUtils.isEmpty(eventName) && eventJson != null;
    }
}
