// Stand-in for Google Mobile Ads' MobileAds (the SDK is not served here): SDK start-up, the
// rewarded video instance, and the main-thread delivery every ad of this SDK answers through.
// setLoadError makes the following loads fail with an error code.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private static volatile Integer loadError;
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.i("MobileAds", "initialized with application id " + applicationId);
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd();
        }
        return rewardedVideoAd;
    }

    /** Makes every following load fail with the given error code; null lets loads succeed again. */
    public static void setLoadError(Integer errorCode) {
        loadError = errorCode;
    }

    /** The error code the following loads fail with, or null. */
    public static Integer getLoadError() {
        return loadError;
    }

    /** Posts an ad event to the main thread, as the SDK delivers all of them. */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
