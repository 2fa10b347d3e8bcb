package com.duapps.ad;

/**
 * Results of one Facebook native ad load.
 */
public interface NativeAdCallback {
    void onAdLoaded();

    void onError(int errorCode, String message);

    void onAdClicked();
}
