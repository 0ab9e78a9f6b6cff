/*
 * Keeps the application context in a static field that every helper here reads through getContext
 * or getAppContext, which both return the same object. AppContext.init must run before any of
 * them, or the field is null and calls such as getAppInfo throw a NullPointerException.
 */
package com.xiaomi.onetrack.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppContext {
    private static Context context;

    /** The host app hands over its context before it uses the library. */
    public static void init(Context appContext) {
        // Holds the application context, not the one passed in, so handing in an Activity does not
        // keep that Activity alive. Calling init again replaces the held context.
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    /** The app's package name and version, as "package/version". */
    public static String getAppInfo() {
        String packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageName + "/" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
