// Stand-in for Google Mobile Ads' AdLoader for native ads. loadAd answers on the main thread with an
// ad of the first format the builder was given, whose headline is the ad unit id it was asked for,
// then tells the AdListener it loaded; or, after MobileAds.setLoadError, reports the failure.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final String adUnitId;
    private final Object formatListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.formatListener = builder.formatListener;
        this.adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        final Integer error = MobileAds.getLoadError();
        MobileAds.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(error);
                    }
                    return;
                }
                if (formatListener instanceof UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) {
                    ((UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) formatListener)
                            .onUnifiedNativeAdLoaded(new UnifiedNativeAd(adUnitId, adListener));
                } else if (formatListener instanceof NativeAppInstallAd.OnAppInstallAdLoadedListener) {
                    ((NativeAppInstallAd.OnAppInstallAdLoadedListener) formatListener)
                            .onAppInstallAdLoaded(new NativeAppInstallAd(adUnitId, adListener));
                } else if (formatListener instanceof NativeContentAd.OnContentAdLoadedListener) {
                    ((NativeContentAd.OnContentAdLoadedListener) formatListener)
                            .onContentAdLoaded(new NativeContentAd(adUnitId, adListener));
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private Object formatListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return addFormat(listener);
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            return addFormat(listener);
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            return addFormat(listener);
        }

        /**
         * Only the first format registered is kept, so every load returns an ad of that format;
         * the real loader can return any registered format, as the server's ad decides.
         */
        private Builder addFormat(Object listener) {
            if (formatListener == null) {
                formatListener = listener;
            }
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        /**
         * The options are dropped here; the real builder passes them on to shape the native ads it
         * returns.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
