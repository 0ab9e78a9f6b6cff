/*
 * Wraps one call to EventDatabase.cleanExpired in a Runnable so it can be posted to the background
 * thread; the database is fixed when the task is built.
 */
package com.xiaomi.onetrack.storage;

/** Drops the records of EventDatabase that are past their last retry. */
public class CleanupTask implements Runnable {
    private final EventDatabase database;

    public CleanupTask(EventDatabase database) {
        this.database = database;
    }

    @Override
    public void run() {
        database.cleanExpired();
    }
}
