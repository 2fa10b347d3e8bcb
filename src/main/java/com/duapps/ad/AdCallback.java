package com.duapps.ad;

import com.duapps.ad.nativead.NativeAd2;

/**
 * Callback for the events of a BaseAd
 *
 */
public interface AdCallback {
    /**
     * Called with the result forwarded from the ad
     *
     * @param ad
     */
    void onAdError(BaseAd ad, AdError2 adError);

    void onOpened();

    /**
     * BaseAd's inner listener never forwards this event.
     */
    void onAdLoaded(NativeAd2 ad);
}
