/*
 * Thin wrappers over android.util.Log: each level method passes its tag through and logs only
 * while Config.LOGGING is true, and d() logs at debug level under the fixed tag.
 */
package com.hikvision.automobile.utils;

import android.util.Log;

import com.hikvision.automobile.constant.Config;

/**
 * Logging of the app, switched by Config.LOGGING. A null message is logged as "null".
 */
public class HikLog {
    private static final String TAG = "HikLog";

    public static void infoLog(String tag, String msg) {
        if (Config.LOGGING) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void debugLog(String tag, String msg) {
        if (Config.LOGGING) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void errorLog(String tag, String msg) {
        if (Config.LOGGING) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        debugLog(TAG, msg);
    }
}
