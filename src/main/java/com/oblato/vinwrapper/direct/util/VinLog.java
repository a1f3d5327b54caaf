package com.oblato.vinwrapper.direct.util;

import android.util.Log;

/**
 * The library's logging, under one tag unless the caller names its own.
 */
public class VinLog {
    private static final String TAG = "VinScanner";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
