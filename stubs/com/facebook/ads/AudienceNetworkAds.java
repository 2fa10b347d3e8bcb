// Stand-in for Facebook Audience Network's AudienceNetworkAds: SDK start-up, and the main-thread
// delivery every ad of this package answers through. setLoadError makes the following loads fail.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AudienceNetworkAds {
    private static volatile AdError loadError;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "initialized for " + context.getPackageName());
    }

    /** Makes every following load fail with the given error; null lets loads succeed again. */
    public static void setLoadError(AdError error) {
        loadError = error;
    }

    static AdError getLoadError() {
        return loadError;
    }

    static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
