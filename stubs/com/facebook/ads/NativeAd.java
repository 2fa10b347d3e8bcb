// Stand-in for Facebook Audience Network's NativeAd. loadAd answers on the main thread through the
// listener with an ad whose title is the placement id it was asked for (or fails with the error set
// through AudienceNetworkAds.setLoadError); a registered view reports clicks to the listener.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener adListener;
    private volatile boolean loaded;
    private volatile boolean destroyed;
    private String id;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void loadAd() {
        final AdError error = AudienceNetworkAds.getLoadError();
        AudienceNetworkAds.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed || adListener == null) {
                    return;
                }
                if (error != null) {
                    adListener.onError(NativeAd.this, error);
                    return;
                }
                id = UUID.randomUUID().toString();
                loaded = true;
                if (adListener instanceof NativeAdListener) {
                    ((NativeAdListener) adListener).onMediaDownloaded(NativeAd.this);
                }
                adListener.onAdLoaded(NativeAd.this);
            }
        });
    }

    @Override
    public void destroy() {
        unregisterView();
        destroyed = true;
        loaded = false;
    }

    public String getId() {
        return loaded ? id : null;
    }

    /**
     * Real native ads carry the advertiser's title, body and call to action; this stub gives the
     * placement id and fixed texts, but only while loaded.
     */
    public String getAdTitle() {
        return loaded ? placementId : null;
    }

    public String getAdBody() {
        return loaded ? "Audience Network test ad" : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    /** The stand-in's ads have no pictures: a loaded ad's images have no URL. */
    public Image getAdIcon() {
        return loaded ? new Image(null) : null;
    }

    public Image getAdCoverImage() {
        return loaded ? new Image(null) : null;
    }

    /** The stand-in's ads are not rated. */
    public Rating getAdStarRating() {
        return null;
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    /**
     * Only clicks are wired here, and onLoggingImpression is never called; the real SDK also
     * reports an impression once the registered view is shown.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!destroyed && adListener != null) {
                        adListener.onAdClicked(NativeAd.this);
                    }
                }
            });
            registeredViews.add(clickable);
        }
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;

        Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
