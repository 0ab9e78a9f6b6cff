/*
 * Reads its seed through AppContext, so AppContext.init must have run first, or this throws a
 * NullPointerException.
 */
package com.xiaomi.onetrack.crypto;

import com.xiaomi.onetrack.core.AppContext;

public class KeySource {
    /** The app's package name: the same across restarts, so that stored events stay readable. */
    public static String getSeed() {
        return AppContext.getContext().getPackageName();
    }
}
