/*
 * Wraps an AdInfo as a download ad by copying the info's fields into its own, and converts it to
 * and from JSON with the info stored under a "data" key. Both constructors read from the given
 * info, so it must not be null. The ad keeps a reference to that info, and markHandled updates it
 * as well.
 */
package com.duapps.ad;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadAd extends AdOrigin {
    public AdInfo info;
    ParseResult parseResult;

    public String iconUrl;
    public String url;
    public long timestamp;
    public int size;
    public int progress;
    public int status;
    public String extra;
    public boolean handled;
    public String category;
    int delay;
    int interval;
    int kind;
    String title;
    int position;
    boolean paused;
    private int sourceType;
    private int priority;
    int adId;
    private final int placementId;

    public DownloadAd(AdInfo info) {
        this(info, "");
    }

    public DownloadAd(AdInfo info, String extra) {
        super(info.sid, info.logId, info.source);
        this.info = info;
        this.timestamp = info.timestamp;
        this.sourceType = info.sourceType;
        this.url = info.url;
        this.kind = info.kind;
        this.title = info.title;
        this.position = info.position;
        this.category = info.category;
        this.iconUrl = info.iconUrl;
        this.priority = info.priority;
        this.adId = info.adId;
        this.placementId = info.placementId;
        this.extra = extra;
        this.delay = info.delay;
        this.interval = info.interval;
    }

    public final boolean isDownloading() {
        return this.kind == 2;
    }

    public final void markHandled() {
        // Sets the flag on the shared info too, so any holder of the same AdInfo sees the ad as
        // handled.
        this.handled = true;
        this.info.handled = true;
    }

    public static JSONObject toJson(DownloadAd ad) throws JSONException {
        JSONObject json = new JSONObject();
        // An ad whose info was set to null serializes as an empty object; fromJson then throws on
        // the missing data key.
        if (ad.info != null) {
            json.put("data", AdInfo.toJson(ad.info));
        }
        return json;
    }

    public static DownloadAd fromJson(JSONObject json) throws JSONException {
        JSONObject data = json.getJSONObject("data");
        // A missing channel reads as the empty string, so only an exact "download" value yields an
        // ad and anything else returns null.
        if (!"download".equals(data.optString("channel"))) {
            return null;
        }
        return new DownloadAd(AdInfo.fromJson(data));
    }


}
