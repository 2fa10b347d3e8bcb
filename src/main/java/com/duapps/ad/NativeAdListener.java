package com.duapps.ad;

/**
 * Results of a NativeAdLoader, for a caller that waits on the loader alone.
 */
public interface NativeAdListener {
    void onAdLoaded(NativeAdLoader loader);

    void onAdError(NativeAdLoader loader, AdError2 error);

    void onAdClick(NativeAdLoader loader);
}
