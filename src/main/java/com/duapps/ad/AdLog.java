/*
 * Logs every message under one shared tag and puts the caller's tag in front of the text; for
 * example, d("req", "x") logs "req: x".
 */
package com.duapps.ad;

import android.util.Log;

/**
 * The SDK's log, under the tag "DuAd".
 */
public final class AdLog {
    private static final String TAG = "DuAd";

    private AdLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(TAG, tag + ": " + msg, t);
    }
}
