package com.duapps.ad;

/**
 * Events of one AdMob request, passed from AdMobNativeAd to the loader that made it.
 */
public interface AdMobRequestListener {
    void onAdLoaded();

    void onAdFailed(int code);

    void onAdImpression();

    void onAdOpened();
}
