package com.duapps.ad;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the channel settings from AdConfig: "channels_TYPE" (a JSON array of channel names; the
 * offer wall's are under "channels_offerwall_TYPE") and "channel_timeouts" (an object of ms by
 * channel name).
 */
public class ChannelConfigManager {
    /**
     * Channels of an ad type the server has not configured.
     */
    static final List<String> DEFAULT_CHANNELS = Arrays.asList("online", "cpmb", "admob", "facebook");
    private static final String TAG = "chc";

    private static ChannelConfigManager instance;
    private final Context context;

    private ChannelConfigManager(Context context) {
        this.context = context;
    }

    public static synchronized ChannelConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param withDefaults  whether an unconfigured ad type gets DEFAULT_CHANNELS
     * @param isOfferwall   whether the channels of the offer wall are meant
     */
    public ChannelConfig getChannelConfig(int adType, boolean withDefaults, boolean isOfferwall) {
        ChannelConfig config = new ChannelConfig();
        String key = (isOfferwall ? "channels_offerwall_" : "channels_") + adType;
        String channels = AdConfig.getString(context, key, null);
        try {
            if (!TextUtils.isEmpty(channels)) {
                JSONArray array = new JSONArray(channels);
                for (int i = 0; i < array.length(); i++) {
                    config.channelNames.add(array.getString(i));
                }
            } else if (withDefaults) {
                config.channelNames.addAll(DEFAULT_CHANNELS);
            }
            String timeouts = AdConfig.getString(context, "channel_timeouts", null);
            if (!TextUtils.isEmpty(timeouts)) {
                JSONObject object = new JSONObject(timeouts);
                Iterator<String> names = object.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    config.timeouts.put(name, object.getLong(name));
                }
            }
        } catch (Exception e) {
            AdLog.error(TAG, "bad channel settings", e);
        }
        return config;
    }
}
