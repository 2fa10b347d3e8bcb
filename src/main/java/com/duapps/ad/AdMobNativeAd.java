/*
 * Adapts a loaded AdMob native ad, kept in a NativeAdHolder, to the NativeAd2 interface, and also
 * serves as the AdMob AdListener for that load. setAdWrapper stores the holder and stamps the time
 * that isValid measures from; until then the getters return null, 0 or -1. Each getter reads the
 * app-install ad first and falls back to the content ad. Binding a view attaches the ad to the
 * first matching AdMob ad view on the first-child chain, marks the ad shown and may report a show
 * event. AdMob's load, failure and open events go to the package-set callback, and opens also go
 * to the listener given to setAdListener.
 */
package com.duapps.ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.ad.nativead.NativeAd2;
import com.duapps.ad.stats.StatsReporter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONStringer;

public final class AdMobNativeAd extends AdListener implements NativeAd2 {
    private Context context;
    private int sourceId;
    private String itemType;
    private long loadTime;
    private AdListener2 openCallback;
    /**
     * Set from within the package; while it is null, AdMob load, failure and open events are not
     * passed on from here.
     */
    AdMobRequestListener callback;
    private volatile boolean shown;
    private NativeAdHolder adWrapper;

    public AdMobNativeAd(Context context, int sid, String itemType) {
        // The application context is kept rather than the one passed in, so this object does not
        // hold an Activity alive.
        this.context = context.getApplicationContext();
        this.sourceId = sid;
        this.itemType = itemType;
    }

    /**
     * Initializes the ad wrapper.
     *
     * @param wrapper the ad wrapper.
     */
    public final void setAdWrapper(NativeAdHolder wrapper) {
        this.adWrapper = wrapper;
        // The load time is stamped here, so the age that isValid checks counts from when the
        // holder is attached.
        this.loadTime = System.currentTimeMillis();
    }

    /**
     * Asks whether it has an ad.
     *
     * @return true if wrapper is not null, and false otherwise.
     */
    private boolean hasAd() {
        return this.adWrapper != null;
    }

    public final boolean isValid() {
        // The ad is valid only for a strictly positive age under one hour (3,600,000 ms). For
        // example, 30 minutes after setAdWrapper d is 1,800,000, which gives true. With no holder
        // set, loadTime is 0, so d is the whole epoch time and the result is false. A clock set
        // backwards gives d <= 0, which is also false.
        long d = System.currentTimeMillis() - loadTime;
        if (d > 0 && d < 60 * 60 * 1000L) {
            return true;
        }
        return false;
    }

    @Override
    public final void bindView(View container) {
        bindAdView(container);
    }

    @Override
    public final void bindClickViews(View container, List<View> clickableViews) {
        // Ignore the clickableViews, just bind the container.
        bindAdView(container);
    }

    @Override
    public final String getSocialContext() {
        if (!hasAd()) {
            return null;
        }
        // Each call returns a new random UUID, so two calls never agree; only a null result says
        // whether a holder is present.
        return UUID.randomUUID().toString();
    }

    @Override
    public final String getTitle() {
        if (!hasAd()) {
            return null;
        }
        // The app-install ad is checked first, so if the holder reports both kinds, the content ad
        // is never read.
        if (adWrapper.hasAppInstallAd()) {
            List<NativeAd.Image> list = adWrapper.appInstallAd.getImages();
            if (list != null && list.size() > 0) {
                return list.get(0).getUri().toString();
            }
            return null;
        }
        if (adWrapper.hasContentAd()) {
            List<NativeAd.Image> list = adWrapper.contentAd.getImages();
            if (list != null && list.size() > 0) {
                return list.get(0).getUri().toString();
            }
            return null;
        }

        return null;
    }

    @Override
    public final String getDescription() {
        if (!hasAd()) {
            return null;
        }

        if (adWrapper.hasAppInstallAd()) {
            // App-install ads give their icon's URI here, while content ads give the URI of their
            // first image instead.
            NativeAd.Image image = adWrapper.appInstallAd.getIcon();
            if (image != null) {
                return image.getUri().toString();
            }
            return null;
        }

        if (adWrapper.hasContentAd()) {
            List<NativeAd.Image> list = adWrapper.contentAd.getImages();
            if (list != null && list.size() > 0) {
                return list.get(0).getUri().toString();
            }
            return null;
        }

        return null;
    }

    @Override
    public final String getIconUrl() {
        if (!hasAd()) {
            return null;
        }
        // An ad may come without a call to action, which gives null.
        if (adWrapper.hasAppInstallAd()) {
            return Objects.toString(adWrapper.appInstallAd.getCallToAction(), null);
        }
        if (adWrapper.hasContentAd()) {
            return Objects.toString(adWrapper.contentAd.getCallToAction(), null);
        }
        return null;
    }

    @Override
    public final String getImageUrl() {
        if (!hasAd()) {
            return null;
        }
        if (adWrapper.hasAppInstallAd()) {
            return adWrapper.appInstallAd.getBody().toString();
        }
        if (adWrapper.hasContentAd()) {
            return adWrapper.contentAd.getBody().toString();
        }
        return null;
    }

    @Override
    public final String getClickUrl() {
        if (!hasAd()) {
            return null;
        }
        if (adWrapper.hasAppInstallAd()) {
            return adWrapper.appInstallAd.getHeadline().toString();
        }
        if (adWrapper.hasContentAd()) {
            return adWrapper.contentAd.getHeadline().toString();
        }
        return null;
    }

    @Override
    public final float getStarRating() {
        if (!hasAd()) {
            return 0f;
        }

        if (adWrapper.hasAppInstallAd()) {
            Double starRating = adWrapper.appInstallAd.getStarRating();
            if (starRating != null) {
                // The rating is converted to float. Content ads, and app-install ads without a
                // rating, fall through to the 4.5 default.
                return (float) (starRating + 0.0);
            }
        }

        return 4.5f;
    }

    @Override
    public final int getAdType() {
        // Type codes: 4 for an app-install ad, 5 for any other holder, and -1 when no holder is
        // set.
        if (hasAd()) {
            if (adWrapper.hasAppInstallAd()) {
                return 4;
            }
            return 5;
        }
        return -1;
    }

    @Override
    public final String getPlacementId() {
        return "admob";
    }

    @Override
    public final Object getExtras() {
        // Both getExtras and getAdObject hand out the holder itself rather than the AdMob ad
        // inside it.
        return adWrapper;
    }

    @Override
    public final Object getAdObject() {
        return adWrapper;
    }

    private void bindAdView(View view) {
        if (view == null) {
            return;
        }
        if (hasAd() && (adWrapper.appInstallAd != null || adWrapper.contentAd != null)) {
            // Bind the first view to the ad
            View child = view;
            // Only the first child is followed at each level. In FrameLayout > LinearLayout >
            // NativeContentAdView the ad is bound at depth 2, but an ad view that sits as a second
            // child is never reached, and the loop ends at the first non-group view.
            for (; ; ) {
                if (child instanceof NativeAppInstallAdView) {
                    ((NativeAppInstallAdView) child).setNativeAd(adWrapper.appInstallAd);
                    break;
                }
                if (child instanceof NativeContentAdView) {
                    ((NativeContentAdView) child).setNativeAd(adWrapper.contentAd);
                    break;
                }
                if (child instanceof ViewGroup) {
                    child = ((ViewGroup) child).getChildAt(0);
                } else {
                    break;
                }
            }
        }

        // The ad is marked shown and reported even when no ad view was found or no ad is held.
        this.shown = true;
        // Report the show event when stats reporting is enabled
        if (1 <= AdConfig.getReportLevel(context)) {
            StatsReporter reporter = StatsReporter.getInstance(context);
            try {
                // Builds a JSON object of the form
                // {"key":"show","sid":sourceId,"ts":millis,"itype":itemType}; itype is left out
                // when itemType is null or empty.
                JSONStringer stringer = new JSONStringer().object().key("key").value("show").key("sid").value(sourceId)
                        .key("ts").value(System.currentTimeMillis());
                if (!TextUtils.isEmpty(itemType)) {
                    stringer.key("itype").value(itemType);
                }
                stringer.endObject();
                // Any exception while building or sending the report is caught here, so reporting
                // cannot stop bindView from returning.
                reporter.report("admob", stringer.toString(), 1);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void destroy() {
        // Nothing to do
    }

    @Override
    public final void setAdListener(AdListener2 adListener) {
        this.openCallback = adListener;
    }

    @Override
    public final void setEventListener(AdListeners.AdEventListener listener) {
        // Not implemented.
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        if (callback != null) {
            callback.onAdFailed(errorCode);
        }
    }

    @Override
    public final void onAdOpened() {
        // The listener from setAdListener is told first, then the request callback; either one may
        // be null.
        if (openCallback != null) {
            openCallback.onOpened();
        }
        if (callback != null) {
            callback.onAdOpened();
        }
    }

    @Override
    public final void onAdLoaded() {
        if (callback != null) {
            callback.onAdLoaded();
        }
    }

    @Override
    public final void onAdClosed() {

    }

    @Override
    public final void onAdLeftApplication() {

    }
}
