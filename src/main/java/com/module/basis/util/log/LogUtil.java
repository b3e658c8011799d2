/*
 * Wraps android.util.Log so each call logs only while the static DEBUG_MODE flag is true; i and e
 * use a fixed tag, while d takes the caller's tag.
 */
package com.module.basis.util.log;

import android.util.Log;

public class LogUtil {
    public static boolean DEBUG_MODE = true;
    private static final String TAG = "zhitu";

    public static void d(String tag, String msg) {
        if (DEBUG_MODE)
            Log.d(tag, msg);
    }

    public static void i(String msg) {
        if (DEBUG_MODE)
            Log.i(TAG, msg);
    }

    public static void e(String msg, Throwable throwable) {
        if (DEBUG_MODE)
            Log.e(TAG, msg, throwable);
    }
}
