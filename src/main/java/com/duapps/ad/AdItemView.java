package com.duapps.ad;

import android.content.Context;
import android.widget.FrameLayout;

import com.duapps.ad.nativead.NativeAd2;

import java.util.ArrayList;
import java.util.List;

/**
 * A view in the offer wall's header that shows a few ads: fill it with setData, build it with
 * createView, add ads with appendData until isFull, and redraw with bindViews.
 */
public abstract class AdItemView extends FrameLayout {
    protected Context context;
    protected List<NativeAd2> adItems = new ArrayList<>();
    protected boolean dataChanged;
    /**
     * Position, in the whole offer wall, of this view's first ad.
     */
    protected int basePosition;

    public AdItemView(Context context) {
        super(context);
        this.context = context;
    }

    public void setPosOffset(int posOffset) {
        this.basePosition = posOffset;
    }

    public abstract AdItemView createView();

    /**
     * Takes what it shows from candidates and returns the rest.
     */
    public abstract List<NativeAd2> setData(List<NativeAd2> candidates);

    public abstract void bindViews();

    /**
     * Adds ads from candidates while there is room and returns the rest.
     */
    public abstract List<NativeAd2> appendData(List<NativeAd2> candidates);

    public abstract boolean isFull();

    public void startAutoScroll() {
    }

    public void stopAutoScroll() {
    }

    /**
     * Opens an ad of the ad server; other ads handle their own clicks.
     */
    public void handleClick(NativeAd2 ad) {
        if (ad instanceof CachedAdView) {
            new AdUpdater(context).open(new DownloadAd(((CachedAdView) ad).adInfo, "offerwall"));
        }
    }
}
