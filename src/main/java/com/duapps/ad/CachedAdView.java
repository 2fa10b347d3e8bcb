/*
 * Presents one ad-server ad as a NativeAd2. Binding views sets this object as their click
 * listener, reports a show and fires onImpression. A click fires onOpened and hands the ad, with
 * its placement id, to AdUpdater. Each new bind or destroy first clears the listeners of the
 * previous binding.
 */
package com.duapps.ad;

import android.content.Context;
import android.view.View;

import com.duapps.ad.nativead.NativeAd2;

import java.util.List;

/**
 * A NativeAd2 over an ad of the ad server. The getters keep NativeAd2's meanings: getClickUrl is
 * the title, getImageUrl the text, getIconUrl the button text, getDescription the icon URL and
 * getTitle the cover image URL.
 */
public class CachedAdView implements NativeAd2, View.OnClickListener {
    private final Context context;
    public AdInfo adInfo;
    private AdListener2 listener;
    private final String placementId;
    private View boundView;
    private List<View> clickViews;

    public CachedAdView(Context context, AdInfo adInfo, AdListener2 listener, String placementId) {
        this.context = context.getApplicationContext();
        this.adInfo = adInfo;
        this.listener = listener;
        this.placementId = placementId;
    }

    @Override
    public void bindClickViews(View view, List<View> list) {
        // Clears the previous binding so its views stop opening this ad.
        unbind();
        boundView = view;
        clickViews = list;
        // With no list the whole view is clickable; with a list only the listed views are, not the
        // view itself.
        if (list == null) {
            view.setOnClickListener(this);
        } else {
            for (View clickView : list) {
                clickView.setOnClickListener(this);
            }
        }
        // Every bind reports again, so rebinding the same ad counts as a new show and impression.
        AdPreloader.reportShow(context, getAdType(), placementId);
        if (listener != null) {
            listener.onImpression();
        }
    }

    @Override
    public void bindView(View view) {
        bindClickViews(view, null);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onOpened();
        }
        new AdUpdater(context).open(new DownloadAd(adInfo, placementId));
    }

    private void unbind() {
        // The list, when present, was given the listeners; otherwise only the bound view was.
        if (clickViews != null) {
            for (View clickView : clickViews) {
                clickView.setOnClickListener(null);
            }
        } else if (boundView != null) {
            boundView.setOnClickListener(null);
        }
        boundView = null;
        clickViews = null;
    }

    @Override
    public void destroy() {
        unbind();
        // Callbacks stop until setAdListener gives a new listener.
        listener = null;
    }

    @Override
    public Object getAdObject() {
        return adInfo;
    }

    @Override
    public String getClickUrl() {
        return adInfo.title;
    }

    @Override
    public int getAdType() {
        // Always 1; reportShow sends this same type.
        return 1;
    }

    @Override
    public String getDescription() {
        return adInfo.iconUrl;
    }

    @Override
    public Object getExtras() {
        return adInfo;
    }

    @Override
    public String getIconUrl() {
        return adInfo.buttonText;
    }

    @Override
    public String getImageUrl() {
        return adInfo.description;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public float getStarRating() {
        return adInfo.rating;
    }

    @Override
    public String getTitle() {
        return adInfo.imageUrl;
    }

    @Override
    public void setAdListener(AdListener2 adListener) {
        this.listener = adListener;
    }

    @Override
    public void setEventListener(AdListeners.AdEventListener adEventListener) {
    }

    @Override
    public String getSocialContext() {
        // The ad id as a decimal string, for example "42" for id 42.
        return String.valueOf(adInfo.id);
    }
}
