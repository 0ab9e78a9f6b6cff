/*
 * Forwards to TaskScheduler, so posted tasks run one at a time, in the order they were posted; the
 * delay is given in milliseconds.
 */
package com.xiaomi.onetrack.database;

import com.xiaomi.onetrack.storage.task.TaskScheduler;

/** Runs EventCache's database work on the library's one background thread. */
public class DbExecutor {
    public static void post(Runnable task) {
        TaskScheduler.execute(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        TaskScheduler.schedule(task, delayMillis);
    }
}
