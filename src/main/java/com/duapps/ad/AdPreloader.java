/*
 * Builds small JSON events and sends each through StatsReporter at level 1, with report adding the
 * current time under "ts". Each public method catches its own errors, so a failed event is logged
 * and never reaches the caller.
 */
package com.duapps.ad;

import android.content.Context;

import com.duapps.ad.stats.StatsReporter;

import org.json.JSONObject;

/**
 * Show, click and preload events of ads on screen, sent through StatsReporter under "show".
 */
public final class AdPreloader {
    private static final String TAG = "apl";

    private AdPreloader() {
    }

    private static void report(Context context, JSONObject json) {
        try {
            json.put("ts", System.currentTimeMillis());
            StatsReporter.getInstance(context).report("show", json.toString(), 1);
        } catch (Exception e) {
            AdLog.error(TAG, "stats event failed", e);
        }
    }

    public static void reportClick(Context context, int adType, String extra) {
        try {
            report(context, new JSONObject().put("key", "click").put("type", adType).put("extra", extra));
        } catch (Exception e) {
            AdLog.error(TAG, "click event failed", e);
        }
    }

    public static void reportShow(Context context, int adType, String extra) {
        try {
            report(context, new JSONObject().put("key", "show").put("type", adType).put("extra", extra));
        } catch (Exception e) {
            AdLog.error(TAG, "show event failed", e);
        }
    }

    /**
     * An ad placed at pos in a header view.
     */
    public static void preload(Context context, DownloadAd ad, int pos) {
        try {
            // Reads ad.info and ad.logId directly; if either is null, the exception is caught and
            // logged here.
            report(context, new JSONObject().put("key", "preload").put("id", ad.info.id)
                    .put("pkg", ad.info.packageName).put("pos", pos).put("logId", ad.logId));
        } catch (Exception e) {
            AdLog.error(TAG, "preload event failed", e);
        }
    }
}
