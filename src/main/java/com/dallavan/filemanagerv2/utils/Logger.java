package com.dallavan.filemanagerv2.utils;

import android.util.Log;

/**
 * Debug logging. The one-argument form logs under the app tag.
 */
public class Logger {
    private static final String TAG = "FileManager";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        debug(TAG, msg);
    }
}
