/*
 * Turns configured channel names into loaders. The filters keep the names whose channel can run,
 * in the page config's order when one exists. initChannels then builds a loader for each kept name
 * with its configured wait. The filters return insertion-ordered sets, so repeated names count
 * once.
 */
package com.duapps.ad;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.nativead.NativeAd2;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks the channels that may load and creates their loaders.
 */
public final class ChannelUtils {
    private ChannelUtils() {
    }

    /**
     * Keeps the configured channels the page config lists for adType, in the page's order.
     */
    public static Collection<String> filterChannels(List<String> channels, Context context, int adType) {
        Collection<String> result = new LinkedHashSet<>();
        List<String> pageList = PageConfigManager.getInstance(context).getPageList(adType);
        // Without a page list the names are filtered in their own order with no scene, so the
        // offer wall rule does not apply.
        if (pageList == null) {
            return filterChannelsByScene(channels, context, adType, null);
        }
        // The page list sets the order; for example channels [facebook, online] with page list
        // [online, admob, facebook] give [online, facebook] when the Facebook SDK is present.
        for (String name : pageList) {
            if (channels.contains(name) && isAvailable(name)) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * Keeps the known channels whose SDK is present; the offer wall takes no "download"/"dlh" ads.
     */
    public static Collection<String> filterChannelsByScene(List<String> channels, Context context, int adType,
                                                           String scene) {
        Collection<String> result = new LinkedHashSet<>();
        for (String name : channels) {
            // TextUtils.equals accepts a null scene, which does not match.
            if (TextUtils.equals(scene, "offerwall") && ("download".equals(name) || "dlh".equals(name))) {
                continue;
            }
            if (isAvailable(name)) {
                result.add(name);
            }
        }
        return result;
    }

    private static boolean isAvailable(String name) {
        // A null name makes the switch throw NullPointerException; unknown names are unavailable.
        switch (name) {
            case "online":
            case "cpmb":
            case "download":
                return true;
            case "admob":
                return CommonUtils.hasAdMobNativeAd();
            case "facebook":
                return CommonUtils.hasFacebookNativeAd();
            default:
                return false;
        }
    }

    /**
     * Creates a loader per channel into channels, each waiting its timeout from the config, and
     * returns the sum of the waits: the budget of the whole load.
     */
    public static long initChannels(Context context, int adType, int loadType, List<String> names,
                                    ConcurrentHashMap<String, BaseAd<NativeAd2>> channels, String scene) {
        ChannelConfig config = ChannelConfigManager.getInstance(context)
                .getChannelConfig(adType, true, TextUtils.equals(scene, "offerwall"));
        long total = 0;
        for (String name : names) {
            long wait = config.getTimeout(name);
            BaseAd<NativeAd2> channel = createChannel(context, name, adType, wait, scene);
            // Names without a loader are skipped and add nothing to the total.
            if (channel == null) {
                continue;
            }
            // This is the position in names, not among created loaders; with names [x, online],
            // online gets 1. A repeated name gets its first position.
            channel.channelIndex = names.indexOf(name);
            // A repeated name replaces the earlier loader in the map, but its wait is added again.
            channels.put(name, channel);
            // For example, online at 3000 ms and admob unconfigured give 3000 + 2000 = 5000 ms.
            total += wait;
        }
        return total;
    }

    @SuppressWarnings("unchecked")
    private static BaseAd<NativeAd2> createChannel(Context context, String name, int adType, long wait,
                                                   String scene) {
        String slot = String.valueOf(adType);
        switch (name) {
            case "online":
                return new CachedAdLoader(context, adType, wait, 5, slot);
            case "cpmb":
                return new CpmbAdLoader(context, adType, wait, slot);
            case "download":
                return new AdDownLoader(context, adType, wait, slot);
            case "admob":
                return new NativeAdLoader(context, adType, wait, 1,
                        AdConfig.getString(context, "admob_unit_" + adType, null), scene);
            case "facebook":
                FacebookNativeChannel facebook = new FacebookNativeChannel(context, adType, wait);
                facebook.setPlacementIds(AdConfig.getList(context, "fb_placements_" + adType));
                return facebook;
            default:
                return null;
        }
    }
}
