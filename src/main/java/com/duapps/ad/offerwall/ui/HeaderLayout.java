package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.duapps.ad.AdItemView;
import com.duapps.ad.BannerView;
import com.duapps.ad.OfferWallTopic4View;
import com.duapps.ad.OfferWallTopic6View;
import com.duapps.ad.nativead.NativeAd2;

import java.util.ArrayList;
import java.util.List;

/**
 * The header of an offer-wall tab. Type 0 is a banner over a 4-icon grid, type 1 a 4-icon grid
 * over a 6-icon grid. The first ads fill it; later ones top it up.
 */
public class HeaderLayout extends LinearLayout {
    public Context context;
    /**
     * True until the header takes its first ads.
     */
    public boolean firstFill = true;
    public int type;
    public List<AdItemView> headerViews = new ArrayList<>();
    private int position = 1;

    public HeaderLayout(Context context) {
        this(context, null);
    }

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Builds the header of a type from the first ads and returns those left over.
     */
    public List<NativeAd2> takeAds(int type, List<NativeAd2> ads) {
        firstFill = false;
        setType(type);
        release();
        List<AdItemView> views = new ArrayList<>();
        if (type == 0) {
            views.add(new BannerView(context));
            views.add(new OfferWallTopic4View(context));
        } else {
            views.add(new OfferWallTopic4View(context));
            views.add(new OfferWallTopic6View(context));
        }
        for (AdItemView view : views) {
            if (ads.isEmpty()) {
                break;
            }
            view.setPosOffset(position);
            int before = ads.size();
            ads = view.setData(ads);
            position += before - ads.size();
            view.createView();
            headerViews.add(view);
            addView(view);
        }
        return ads;
    }

    public boolean isHeaderFilled() {
        for (AdItemView view : headerViews) {
            if (!view.isFull()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tops up the header's views and returns the ads left over.
     */
    public List<NativeAd2> fillHeader(List<NativeAd2> ads) {
        for (AdItemView view : headerViews) {
            if (ads.isEmpty()) {
                break;
            }
            if (!view.isFull()) {
                ads = view.appendData(ads);
                view.bindViews();
            }
        }
        return ads;
    }

    public void refreshHeader() {
        for (AdItemView view : headerViews) {
            view.bindViews();
        }
    }

    public void resume() {
        for (AdItemView view : headerViews) {
            view.startAutoScroll();
        }
    }

    public void pause() {
        for (AdItemView view : headerViews) {
            view.stopAutoScroll();
        }
    }

    public void release() {
        pause();
        headerViews.clear();
        removeAllViews();
    }
}
