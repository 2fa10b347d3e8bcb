package com.duapps.ad;

import com.duapps.ad.nativead.NativeAd2;

import java.util.List;

/**
 * Results of an OfferWallLoader. The boolean of onLoadStart, onLoadFailed and onLoadSuccess is the
 * loader's enabled flag: true for the first page after start().
 */
public interface OfferWallListener {
    void onLoadStart(boolean enable);

    /**
     * errorCode: 1 no network, 2 time out, 3 and 4 failed loads.
     */
    void onLoadFailed(boolean enable, int errorCode, long time);

    void onLoadSuccess(boolean enable, long time);

    void onNoMoreAds();

    void onNativeAdFilled(int code, long time);

    void onAdsLoaded(List<NativeAd2> ads);

    void onNativeAdsLoaded(List<NativeAd2> ads);
}
