/*
 * Holds one static executor with a single thread, so every task given to execute or schedule runs
 * after the one before it, never alongside it.
 */
package com.xiaomi.onetrack.storage.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The library's one background thread. */
public class TaskScheduler {
    /**
     * Created when the class loads. When a task throws, the exception is kept in that task's
     * future and the thread goes on to run later tasks, so the failure is neither logged nor
     * rethrown.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void schedule(Runnable task, long delayMillis) {
        EXECUTOR.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
