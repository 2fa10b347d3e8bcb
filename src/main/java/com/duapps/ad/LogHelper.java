package com.duapps.ad;

/**
 * Debug log of the offer wall.
 */
public final class LogHelper {
    private LogHelper() {
    }

    public static void log(String tag, String msg) {
        AdLog.d(tag, msg);
    }
}
