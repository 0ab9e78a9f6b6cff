/*
 * Captures the event when it is built and turns it into a stored record only when it runs, so the
 * database write happens on whichever thread runs the task.
 */
package com.xiaomi.onetrack.storage;

import com.xiaomi.onetrack.core.EventCallback;
import com.xiaomi.onetrack.storage.model.EventRecord;

/** Stores one event of the caller's as a record of EventDatabase. */
public class InsertTask implements Runnable {
    private final EventDatabase database;
    private final EventCallback callback;

    public InsertTask(EventDatabase database, EventCallback callback) {
        this.database = database;
        this.callback = callback;
    }

    @Override
    public void run() {
        EventRecord record = new EventRecord();
        record.setEventName(callback.getEventName());
        // The body is stored as JSON text. A null body throws a NullPointerException here, on the
        // thread that runs the task.
        record.setEventData(callback.getEventJson().toString());
        // The time is taken when the task runs, not when the event was handed in, so a task that
        // waits in the queue gets a later timestamp.
        record.setTimestamp(System.currentTimeMillis());
        EventDatabase.insertRecord(database, record);
    }
}
