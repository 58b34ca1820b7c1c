// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics): logs to android.util.Log instead of a crash server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(Math.max(priority, Log.VERBOSE), tag, String.valueOf(msg));
    }
}
