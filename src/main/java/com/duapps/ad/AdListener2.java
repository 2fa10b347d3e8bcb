package com.duapps.ad;

import com.duapps.ad.nativead.NativeAd2;

/**
 * Listener of an ad load: the ad or the error, and the ad's open and impression events.
 */
public interface AdListener2 {
    void onAdLoaded(NativeAd2 ad);

    void onAdError(AdError2 error);

    void onOpened();

    void onImpression();
}
