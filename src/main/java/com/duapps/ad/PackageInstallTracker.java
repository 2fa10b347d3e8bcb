package com.duapps.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Remembers the apps the user was sent to install from an ad (by package: title, ad source, when,
 * and whether it is installed), in SharedPreferences, and reports each install once.
 */
public class PackageInstallTracker {
    private static final String TAG = "pit";
    private static final String PREFS_NAME = "duapps_ad_install_tracker";
    private static PackageInstallTracker instance;
    private final Context context;

    private PackageInstallTracker(Context context) {
        this.context = context;
    }

    public static synchronized PackageInstallTracker getInstance(Context context) {
        if (instance == null) {
            instance = new PackageInstallTracker(context.getApplicationContext());
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private JSONObject get(String packageName) {
        String value = prefs().getString(packageName, null);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    private void put(String packageName, JSONObject entry) {
        CommonUtils.commitEditor(prefs().edit().putString(packageName, entry.toString()));
    }

    /**
     * Starts tracking an app the user was sent to install.
     */
    public synchronized void track(String packageName, String title, String adSource) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            put(packageName, new JSONObject().put("title", title).put("source", adSource)
                    .put("ts", System.currentTimeMillis()).put("installed", false));
        } catch (Exception e) {
            AdLog.error(TAG, "track failed", e);
        }
    }

    public synchronized boolean isTracked(String packageName) {
        return !TextUtils.isEmpty(packageName) && get(packageName) != null;
    }

    public synchronized boolean isInstalled(String packageName) {
        JSONObject entry = TextUtils.isEmpty(packageName) ? null : get(packageName);
        return entry != null && entry.optBoolean("installed");
    }

    /**
     * Sets a tracked app's install state; the first change to installed is reported when report
     * is true.
     */
    public synchronized void refresh(String packageName, boolean installed, boolean report) {
        JSONObject entry = TextUtils.isEmpty(packageName) ? null : get(packageName);
        if (entry == null) {
            return;
        }
        try {
            boolean wasInstalled = entry.optBoolean("installed");
            entry.put("installed", installed).put("ts", System.currentTimeMillis());
            put(packageName, entry);
            if (installed && !wasInstalled && report) {
                AdStatsReporter.reportInstalled(context, entry.optString("source"), packageName);
            }
        } catch (Exception e) {
            AdLog.error(TAG, "refresh failed", e);
        }
    }

    /**
     * Refreshes the tracked app with this title against what is installed now.
     */
    public synchronized void refreshByTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        for (Map.Entry<String, ?> item : prefs().getAll().entrySet()) {
            JSONObject entry = get(item.getKey());
            if (entry != null && title.equals(entry.optString("title"))) {
                refresh(item.getKey(), CommonUtils.isPackageInstalled(context, item.getKey()), true);
            }
        }
    }
}
