/*
 * Stores a single long under one fixed key in a private preferences file, so each save overwrites
 * the time saved before it. AppContext.init must have run first.
 */
package com.xiaomi.onetrack.util;

import android.content.Context;

import com.xiaomi.onetrack.core.AppContext;

/** Keeps the time of an event in the app's shared preferences. */
public class EventTimeStore {
    private static final String PREFS_NAME = "event_time";
    private static final String KEY_TIME = "time";

    public static void save(long time) {
        AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putLong(KEY_TIME, time).apply();
    }
}
