/*
 * Holds one ad from the ad server and converts it to and from JSON. toJson and fromJson use the
 * same short keys, so an ad written by one reads back through the other. isValid ties the ad's
 * usefulness to timestamp, which fromJson fills with the current time when "ts" is absent.
 */
package com.duapps.ad;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the ad server sends it.
 */
public class AdInfo {
    /**
     * An ad stays usable this long after it arrived, in ms.
     */
    static final long VALID_TIME = 60 * 60 * 1000L;

    public long id;
    /**
     * toJson does not write this field; fromJson rebuilds it by casting id to int, so it equals id
     * only while id fits in an int.
     */
    public int adId;
    public String packageName;
    public String title;
    public String description;
    public String iconUrl;
    public String imageUrl;
    public String buttonText;
    public float rating;
    public String url;
    /**
     * Whether the ad is kept when its app is installed (2 keeps it), read under three names.
     */
    public int type;
    public int state;
    public int openType;
    /**
     * 1: the ad is written to the on-disk cache; 2: its URL is pre-parsed.
     */
    public int preParse;
    public int position;
    public int sid;
    public String logId;
    public String source;
    public String channel;
    public int rtt;
    /**
     * Arrival time in ms since the epoch; isValid measures age from it.
     */
    public long timestamp;
    public int sourceType;
    public int kind;
    public String category;
    public int priority;
    public int placementId;
    public int delay;
    public int interval;
    public boolean handled;
    public String userAgent;
    public String acceptLanguage;

    /**
     * An ad is valid while it has a URL and is younger than VALID_TIME.
     */
    public boolean isValid() {
        // A timestamp in the future gives a negative age and counts as invalid. With VALID_TIME at
        // 3600000, an ad 3599999 ms old is valid and one 3600000 ms old is not.
        long age = System.currentTimeMillis() - timestamp;
        return !TextUtils.isEmpty(url) && age >= 0 && age < VALID_TIME;
    }

    public static JSONObject toJson(AdInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", info.id);
        json.put("pkg", info.packageName);
        json.put("title", info.title);
        json.put("desc", info.description);
        json.put("icon", info.iconUrl);
        json.put("image", info.imageUrl);
        json.put("button", info.buttonText);
        // Widened to double for the JSON put; fromJson narrows it back to float.
        json.put("rating", (double) info.rating);
        json.put("url", info.url);
        json.put("type", info.type);
        json.put("state", info.state);
        json.put("openType", info.openType);
        json.put("preParse", info.preParse);
        json.put("position", info.position);
        json.put("sid", info.sid);
        json.put("logId", info.logId);
        json.put("source", info.source);
        json.put("channel", info.channel);
        json.put("rtt", info.rtt);
        json.put("ts", info.timestamp);
        json.put("sourceType", info.sourceType);
        json.put("kind", info.kind);
        json.put("category", info.category);
        json.put("priority", info.priority);
        json.put("placementId", info.placementId);
        json.put("delay", info.delay);
        json.put("interval", info.interval);
        json.put("handled", info.handled);
        json.put("ua", info.userAgent);
        json.put("lang", info.acceptLanguage);
        return json;
    }

    /**
     * Reads an ad; one without a time stamp is taken as arriving now.
     */
    public static AdInfo fromJson(JSONObject json) {
        AdInfo info = new AdInfo();
        info.id = json.optLong("id");
        info.adId = (int) info.id;
        // A missing text key reads as null rather than an empty string.
        info.packageName = json.optString("pkg", null);
        info.title = json.optString("title", null);
        info.description = json.optString("desc", null);
        info.iconUrl = json.optString("icon", null);
        info.imageUrl = json.optString("image", null);
        info.buttonText = json.optString("button", null);
        // A missing rating defaults to 4.5.
        info.rating = (float) json.optDouble("rating", 4.5);
        info.url = json.optString("url", null);
        info.type = json.optInt("type");
        info.state = json.optInt("state");
        info.openType = json.optInt("openType");
        info.preParse = json.optInt("preParse");
        info.position = json.optInt("position");
        info.sid = json.optInt("sid");
        info.logId = json.optString("logId", null);
        info.source = json.optString("source", null);
        info.channel = json.optString("channel", null);
        info.rtt = json.optInt("rtt");
        // Without "ts", the ad counts as just arrived, so it stays valid for a full VALID_TIME
        // from now.
        info.timestamp = json.optLong("ts", System.currentTimeMillis());
        info.sourceType = json.optInt("sourceType");
        info.kind = json.optInt("kind");
        info.category = json.optString("category", null);
        info.priority = json.optInt("priority");
        info.placementId = json.optInt("placementId");
        info.delay = json.optInt("delay");
        info.interval = json.optInt("interval");
        info.handled = json.optBoolean("handled");
        info.userAgent = json.optString("ua", null);
        info.acceptLanguage = json.optString("lang", null);
        return info;
    }
}
