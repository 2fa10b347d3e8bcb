/*
 * Loads Facebook native ads for one slot, one request at a time. setNotifyEnabled starts a load
 * when the network is up, nothing is loading and no valid ad is held, taking placement ids in
 * turn. Loaded ads queue in loadedAds. getAd hands out the oldest one still valid, and getWeight
 * counts the valid ones.
 */
package com.duapps.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The "facebook" channel: loads Facebook native ads, one request at a time, over its placement ids
 * in turn, and hands out one loaded ad per getAd().
 */
public class FacebookNativeChannel extends BaseAd {
    /**
     * Single calls are synchronized by the list; loops lock the list themselves.
     */
    private final List<FacebookNativeAd> loadedAds = Collections.synchronizedList(new LinkedList<FacebookNativeAd>());
    private List<String> placementIds = new ArrayList<>();
    private int nextPlacement;

    public FacebookNativeChannel(Context context, int adSlot, long wait) {
        super(context, adSlot, wait);
    }

    public void setPlacementIds(List<String> ids) {
        this.placementIds = new ArrayList<>(ids);
        this.nextPlacement = 0;
    }

    @Override
    public void setNotifyEnabled(boolean enabled) {
        super.setNotifyEnabled(enabled);
        // A held valid ad or a running request ends the call, which keeps loading to one ad at a
        // time.
        if (!CommonUtils.isNetworkAvailable(context) || loading || getWeight() > 0) {
            return;
        }
        // With no placement ids, the channel is marked ready and reports NO_CHANNEL unless
        // expired.
        if (placementIds.isEmpty()) {
            ready = true;
            if (!expired && innerListener != null) {
                innerListener.onAdError(AdError2.NO_CHANNEL);
            }
            return;
        }
        // Rotates through the ids: with ids [a, b], successive loads use a, b, a.
        String placement = placementIds.get(nextPlacement % placementIds.size());
        nextPlacement++;
        final FacebookNativeAd ad = new FacebookNativeAd(context, placement, adSlot);
        ad.listener = new NativeAdCallback() {
            @Override
            public void onAdLoaded() {
                loadedAds.add(ad);
                // A finished load clears loading but does not set ready or call innerListener
                // here.
                loading = false;
            }

            @Override
            public void onError(int errorCode, String message) {
                loading = false;
                ready = true;
                if (!expired && innerListener != null) {
                    innerListener.onAdError(new AdError2(errorCode, message));
                }
            }

            @Override
            public void onAdClicked() {
                if (innerListener != null) {
                    innerListener.onOpened();
                }
            }
        };
        // Set before loadAd, so a call arriving during the load returns early.
        loading = true;
        requested = true;
        ad.loadAd();
    }

    @Override
    public Object getAd() {
        synchronized (loadedAds) {
            while (!loadedAds.isEmpty()) {
                FacebookNativeAd ad = loadedAds.remove(0);
                if (ad.isValid()) {
                    return ad;
                }
                // Ads no longer valid are destroyed and dropped while searching.
                ad.destroy();
            }
        }
        return null;
    }

    @Override
    public int getWeight() {
        int count = 0;
        synchronized (loadedAds) {
            for (FacebookNativeAd ad : loadedAds) {
                if (ad.isValid()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public int getCapacity() {
        return 1;
    }
}
