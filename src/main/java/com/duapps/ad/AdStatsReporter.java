/*
 * Turns each SDK event into a JSON object with a "key", a timestamp under "ts" and name/value
 * pairs. Each object goes to StatsReporter under "ad" with a level: 0 for the init and install
 * events, 1 for the rest. Every public method goes through report, so all of them share its error
 * handling.
 */
package com.duapps.ad;

import android.content.Context;

import com.duapps.ad.stats.StatsReporter;

import org.json.JSONObject;

/**
 * The SDK's stats events, sent through StatsReporter under the category "ad".
 */
public final class AdStatsReporter {
    private static final String TAG = "ast";

    private AdStatsReporter() {
    }

    private static void report(Context context, int level, String key, Object... pairs) {
        try {
            JSONObject json = new JSONObject().put("key", key).put("ts", System.currentTimeMillis());
            // pairs alternates names and values, and an odd trailing item is ignored; for example,
            // ("sid", 5, "x") writes only sid=5. A name that is not a String throws
            // ClassCastException, which the catch below logs.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            // Any failure while building or sending the event is logged instead of thrown, so a
            // stats failure never breaks the caller.
            StatsReporter.getInstance(context).report("ad", json.toString(), level);
        } catch (Exception e) {
            AdLog.error(TAG, "stats event " + key + " failed", e);
        }
    }

    public static void reportInit(Context context, int source) {
        report(context, 0, "init", "source", source);
    }

    public static void reportNoValidAds(Context context, int sid) {
        report(context, 1, "novalid", "sid", sid);
    }

    public static void reportNoFill(Context context, int sid) {
        report(context, 1, "nofill", "sid", sid);
    }

    public static void reportPollResult(Context context, String result, int sid) {
        report(context, 1, "poll", "sid", sid, "result", result);
    }

    public static void reportFetch(Context context, String result, int sid) {
        report(context, 1, "fetch", "sid", sid, "result", result);
    }

    public static void reportLoad(Context context, int sid, int code, long time) {
        report(context, 1, "load", "sid", sid, "code", code, "time", time);
    }

    public static void reportLoadSuccess(Context context, int pid, long time) {
        // Success and failure share the key "owload" and differ only in code, where success always
        // reports 200; the games and apps pairs below follow the same pattern.
        report(context, 1, "owload", "pid", pid, "code", 200, "time", time);
    }

    public static void reportLoadFailed(Context context, int pid, long time, int code) {
        report(context, 1, "owload", "pid", pid, "code", code, "time", time);
    }

    public static void reportGamesLoadSuccess(Context context, int pid, long time) {
        report(context, 1, "owgames", "pid", pid, "code", 200, "time", time);
    }

    public static void reportGamesLoadFailed(Context context, int pid, long time, int code) {
        report(context, 1, "owgames", "pid", pid, "code", code, "time", time);
    }

    public static void reportAppsLoadSuccess(Context context, int pid, long time) {
        report(context, 1, "owapps", "pid", pid, "code", 200, "time", time);
    }

    public static void reportAppsLoadFailed(Context context, int pid, long time, int code) {
        report(context, 1, "owapps", "pid", pid, "code", code, "time", time);
    }

    public static void reportInstallCheck(Context context, String adSource, boolean installed, String pkg,
                                          String title) {
        report(context, 0, "installcheck", "source", adSource, "installed", installed, "pkg", pkg, "title", title);
    }

    public static void reportInstalled(Context context, String adSource, String pkg) {
        report(context, 0, "install", "source", adSource, "pkg", pkg);
    }
}
