/*
 * Bundles one loadEvents read: the record count, the records, and whether the read reached the
 * last row. The fields are final and set once in the constructor.
 */
package com.xiaomi.onetrack.storage.query;

import com.xiaomi.onetrack.storage.model.EventRecord;

import java.util.ArrayList;

/** What EventDatabase.loadEvents hands over. */
public class QueryResult {
    public final int count;
    public final ArrayList<EventRecord> records;
    /** False when rows were left unread after the batch limit. */
    public final boolean fullQuery;

    public QueryResult(int count, ArrayList<EventRecord> records, boolean fullQuery) {
        this.count = count;
        this.records = records;
        this.fullQuery = fullQuery;
    }
}
