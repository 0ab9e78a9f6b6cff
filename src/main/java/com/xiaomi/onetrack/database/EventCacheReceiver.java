/*
 * Every broadcast it gets, whatever the intent holds, asks the EventCache singleton to schedule a
 * cleanup. The intent is not read.
 */
package com.xiaomi.onetrack.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Registered by EventCache: a broadcast runs its cleanup. */
public class EventCacheReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventCache.getInstance().scheduleCleanup();
    }
}
