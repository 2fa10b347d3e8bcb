// Stand-in for Google Mobile Ads' formats.NativeAd: the base of the stand-in's native ads. An ad
// carries the ad unit id it was loaded for (its headline too) and reports a click on a view bound
// to it to its loader's AdListener.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;

public abstract class NativeAd {
    private final String adUnitId;
    private final AdListener adListener;
    private volatile boolean destroyed;

    protected NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void destroy() {
        destroyed = true;
    }

    void recordClick() {
        if (!destroyed && adListener != null) {
            adListener.onAdClicked();
            adListener.onAdOpened();
        }
    }

    /** An ad's picture. The stand-in's ads have none. */
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
