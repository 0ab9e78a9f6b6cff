/*
 * Thin wrappers over android.util.Log: each method passes the tag, the message and any throwable
 * straight to the Log call for its level.
 */
package com.xiaomi.onetrack.util;

import android.util.Log;

public class Logger {
    public static boolean debugEnabled = false;

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable cause) {
        Log.d(tag, message, cause);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Prints the same thing as info with a throwable would; the name only marks that a cause is
     * attached.
     */
    public static void infoWithCause(String tag, String message, Throwable cause) {
        Log.i(tag, message, cause);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }

    /**
     * Forwards to error, so its output is the same as error with a cause.
     */
    public static void errorWithCause(String tag, String message, Throwable cause) {
        error(tag, message, cause);
    }
}
