/*
 * Maps a retry level to the wait before the next try: level 0 waits one minute, level 1 five
 * minutes, level 2 thirty minutes.
 */
package com.xiaomi.onetrack.upload;

public class BackoffPolicy {
    /** The wait before the next retry, in milliseconds, for retry levels 0 to 2. */
    private static final int[] DELAYS = {60 * 1000, 5 * 60 * 1000, 30 * 60 * 1000};
    private static volatile boolean cacheEmpty;

    public static void setCacheEmpty(boolean empty) {
        cacheEmpty = empty;
    }

    public static int delayFor(int level) {
        // A level of 3 or above, or a negative level, falls outside the array and throws
        // ArrayIndexOutOfBoundsException.
        return DELAYS[level];
    }
}
