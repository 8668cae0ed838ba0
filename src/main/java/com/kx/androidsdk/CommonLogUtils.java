/*
 * Writes to one shared log tag: e logs an exception's full stack trace at error level, i a message
 * at info level.
 */
package com.kx.androidsdk;

import android.util.Log;

public class CommonLogUtils {
    private final static String TAG = "com.kx.androidsdk.debug";

    public static void e(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
