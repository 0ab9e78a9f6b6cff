/*
 * Bundles one loaded batch: the events as JSON, how many there are, and their row ids. The fields
 * are final, but the array and the list inside them can still be changed.
 */
package com.xiaomi.onetrack.database;

import org.json.JSONArray;

import java.util.ArrayList;

/** What EventCache.loadBatch hands over. */
public class EventBatch {
    public final JSONArray events;
    /**
     * Passed in by the loader as a separate value; it is not computed from events or ids.
     */
    public final int count;
    public final ArrayList<Long> ids;
    /** Whether the next unread row has a priority above the one asked for; true when none is left. */
    public final boolean isHighPrior;

    public EventBatch(JSONArray events, int count, ArrayList<Long> ids, boolean isHighPrior) {
        this.events = events;
        this.count = count;
        this.ids = ids;
        this.isHighPrior = isHighPrior;
    }
}
