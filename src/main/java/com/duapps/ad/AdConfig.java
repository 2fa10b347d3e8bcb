package com.duapps.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The SDK's settings, kept in SharedPreferences. The ad server sends them with its answers (see
 * update); the server's own address is set by the app.
 */
public final class AdConfig {
    private static final String PREFS_NAME = "duapps_ad_config";

    private AdConfig() {
    }

    static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores every setting of the object; values are kept as text and read back by type.
     */
    public static void update(Context context, JSONObject settings) {
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, settings.opt(key).toString());
        }
        CommonUtils.commitEditor(editor);
    }

    static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    static long getLong(Context context, String key, long defValue) {
        try {
            return Long.parseLong(getPrefs(context).getString(key, Long.toString(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    static boolean getBoolean(Context context, String key, boolean defValue) {
        return Boolean.parseBoolean(getPrefs(context).getString(key, Boolean.toString(defValue)));
    }

    /**
     * The ad server's address, "host:port"; empty until the app sets it.
     */
    public static String getServerAddress(Context context) {
        return getString(context, "server_address", "");
    }

    public static void setServerAddress(Context context, String address) {
        CommonUtils.commitEditor(getPrefs(context).edit().putString("server_address", address));
    }

    /**
     * How long an ad written to the on-disk cache stays usable, in ms.
     */
    public static long getCacheDuration(Context context) {
        return getLong(context, "cache_duration", 24 * 60 * 60 * 1000L);
    }

    /**
     * Whether a load without network reports NO_NETWORK_FLAGGED instead of NO_NETWORK.
     */
    public static boolean hasNoNetworkFlag(Context context) {
        return getBoolean(context, "no_network_flag", false);
    }

    /**
     * Stats are sent for levels up to this one.
     */
    public static int getReportLevel(Context context) {
        return (int) getLong(context, "report_level", 1);
    }

    public static boolean isCacheEnabled(Context context) {
        return getBoolean(context, "cache_enabled", true);
    }

    public static boolean isNetworkEnabled(Context context) {
        return getBoolean(context, "network_enabled", true);
    }

    /**
     * A JSON array of browser package names, or null.
     */
    public static String getBrowserPackages(Context context) {
        return getString(context, "browser_packages", null);
    }

    /**
     * How long a loaded Facebook ad stays usable, in ms.
     */
    public static long getFacebookCacheTime(Context context) {
        return getLong(context, "fb_cache_time", 60 * 60 * 1000L);
    }

    public static String getSavedLicense(Context context) {
        return getString(context, "license", null);
    }

    public static void saveLicense(Context context, String license) {
        CommonUtils.commitEditor(getPrefs(context).edit().putString("license", license));
    }

    /**
     * The ad sources of a page, in order, from the setting "page_sources_KEY"; empty when unset.
     */
    public static List<String> getPageSources(Context context, int pageKey) {
        return getList(context, "page_sources_" + pageKey);
    }

    /**
     * A setting holding a JSON array of text; empty when unset.
     */
    static List<String> getList(Context context, String key) {
        List<String> sources = new ArrayList<>();
        String value = getString(context, key, null);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    sources.add(array.getString(i));
                }
            } catch (Exception e) {
                AdLog.error("AdConfig", "bad list " + key, e);
            }
        }
        return sources;
    }

    /**
     * The URL rewriting rules, encrypted, as hex text.
     */
    public static String getUrlExchangeRules(Context context) {
        return getString(context, "url_exchange_rules", null);
    }
}
