/*
 * Wraps a Facebook Audience Network NativeAd behind the NativeAd2 interface and acts as its
 * AdListener. The constructor creates the SDK ad and registers this object on it, so loadAd starts
 * a request whose outcome comes back through onAdLoaded or onError and goes to the
 * NativeAdCallback in listener. onAdLoaded stamps the time that isValid compares against a
 * configured cache time. The getters read straight from the SDK ad. Binding registers views for
 * interaction and reports a show, clicks are reported through AdPreloader, and destroy puts back
 * the no-op listener before releasing the SDK ad.
 */
package com.duapps.ad;

import android.content.Context;
import android.view.View;

import com.duapps.ad.nativead.NativeAd2;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.List;

public final class FacebookNativeAd implements NativeAd2, AdListener {
    /**
     * A shared no-op callback means listener is never null, so the SDK callbacks can call it
     * without checks; destroy restores it.
     */
    private static final NativeAdCallback emptyListener = new NativeAdCallback() {
        @Override // com.duapps.ad.NativeAdCallback
        public final void onAdLoaded() {
        }

        @Override // com.duapps.ad.NativeAdCallback
        public final void onError(int errorCode, String message) {
        }

        @Override // com.duapps.ad.NativeAdCallback
        public final void onAdClicked() {
        }
    };
    private int adType;
    private String extraData;
    private Context context;
    /**
     * Replaced from within the package; until then events reach only the no-op callback.
     */
    NativeAdCallback listener = emptyListener;
    String placementId;
    volatile boolean loaded = false;
    private long loadTime = 0l;
    NativeAd nativeAd;
    private volatile boolean viewRegistered;

    private FacebookNativeAd(Context context, String placementId, int adType, String extraData) {
        this.context = context;
        this.placementId = placementId;
        this.adType = adType;
        // The listener is attached before any loadAd call, so no SDK event can come before this
        // object is registered.
        this.nativeAd = new NativeAd(context, placementId);
        this.nativeAd.setAdListener(this);
        this.extraData = extraData;
    }

    public FacebookNativeAd(Context context, String placementId, int adType) {
        this(context, placementId, adType, "");
    }

    /**
     * Starts loading the Facebook ad; the result arrives in onAdLoaded or onError.
     */
    public final void loadAd() {
        this.nativeAd.loadAd();
    }

    public final boolean isValid() {
        long elapsed = System.currentTimeMillis() - this.loadTime;
        // The ad is valid when its age is strictly positive and below the configured cache time.
        // For example, with a cache time of 3,600,000 ms, a load 10 minutes ago gives 600,000,
        // which is valid. Before any load, loadTime is 0, so the age equals the current epoch
        // time.
        return elapsed < AdConfig.getFacebookCacheTime(this.context) && elapsed > 0;
    }

    @Override // com.facebook.ads.AdListener
    public final void onAdClicked(Ad ad) {
        // The listener is told before the click is reported.
        this.listener.onAdClicked();
        AdPreloader.reportClick(this.context, this.adType, this.extraData);
    }

    @Override // com.facebook.ads.AdListener
    public final void onAdLoaded(Ad ad) {
        // The time is stamped before notifying, so a listener that checks isValid inside
        // onAdLoaded sees the new load time.
        this.loadTime = System.currentTimeMillis();
        this.listener.onAdLoaded();
    }

    @Override // com.facebook.ads.AdListener
    public final void onError(Ad ad, AdError adError) {
        // Only the SDK error's code and message are passed on; the Ad argument is dropped.
        this.listener.onError(adError.getErrorCode(), adError.getErrorMessage());
    }

    @Override // com.facebook.ads.AdListener
    public final void onLoggingImpression(Ad ad) {
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final void destroy() {
        // The no-op listener is put back before the SDK ad is destroyed, so any later SDK callback
        // reaches nothing.
        this.listener = emptyListener;
        this.nativeAd.destroy();
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final Object getAdObject() {
        return this.nativeAd;
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final int getAdType() {
        // Type code 2, whatever the loaded content.
        return 2;
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final String getClickUrl() {
        return this.nativeAd.getAdTitle();
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final String getDescription() {
        return this.nativeAd.getAdIcon().getUrl();
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final Object getExtras() {
        return this.nativeAd;
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final String getIconUrl() {
        return this.nativeAd.getAdCallToAction();
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final String getImageUrl() {
        return this.nativeAd.getAdBody();
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final String getPlacementId() {
        return "fb";
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final String getSocialContext() {
        return this.nativeAd.getId();
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final float getStarRating() {
        NativeAd.Rating adStarRating = this.nativeAd.getAdStarRating();
        // The SDK rating value is cast to float, or 4.5 is used when the SDK gives no rating.
        return adStarRating != null ? (float) adStarRating.getValue() : 4.5f;
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final String getTitle() {
        return this.nativeAd.getAdCoverImage().getUrl();
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final void bindClickViews(View view, List<View> list) {
        // Exceptions from registration are ignored; the view is still marked registered and the
        // show is still reported.
        try {
            if (list == null) {
                // A null list selects the overload that registers the whole view for clicks.
                this.nativeAd.registerViewForInteraction(view);
            } else {
                this.nativeAd.registerViewForInteraction(view, list);
            }
        } catch (Exception e) {
        }
        this.viewRegistered = true;
        AdPreloader.reportShow(this.context, this.adType, this.extraData);
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final void bindView(View view) {
        // Delegates with a null list, so the whole view becomes clickable.
        bindClickViews(view, null);
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final void setAdListener(AdListener2 adListener) {
    }

    @Override // com.duapps.ad.nativead.NativeAd2
    public final void setEventListener(AdListeners.AdEventListener adEventListener) {
    }
}
