// Stand-in for Unity Ads' UnityAds. Nothing initializes the SDK or registers a listener, so no
// placement ever becomes ready: show has nothing to play and only logs that.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public final class UnityAds {
    public enum UnityAdsError {
        NOT_INITIALIZED
    }

    /** How a shown placement ended; the stand-in never shows one. */
    public enum FinishState {
    }

    private UnityAds() {
    }

    public static void show(Activity activity, String placementId) {
        Log.w("UnityAds", UnityAdsError.NOT_INITIALIZED + ": placement " + placementId + " not shown");
    }
}
