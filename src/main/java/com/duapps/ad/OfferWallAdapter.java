/*
 * Shows a list of NativeAd2 ads as offer-wall rows, one row per ad, in list order. The adapter
 * keeps the caller's ArrayList itself, not a copy, so addAds and destroy change that same list.
 * Each change is followed by notifyDataSetChanged so the list view redraws. getView fills a row's
 * three text views and its icon from the ad at that position.
 */
package com.duapps.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.nativead.NativeAd2;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.marsvpn.vpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of an offer-wall list: icon, title, text and button of each ad.
 */
public class OfferWallAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Shared with the caller, so any change made to it outside the adapter must also be followed
     * by notifyDataSetChanged.
     */
    private final ArrayList<NativeAd2> ads;
    private final int offerWallId;
    /**
     * Ads a page of this list holds.
     */
    public int pageSize;
    /**
     * The kind of list, as the stats know it.
     */
    public int viewType;

    public OfferWallAdapter(Context context, ArrayList<NativeAd2> ads, int offerWallId) {
        this.context = context;
        this.ads = ads;
        this.offerWallId = offerWallId;
    }

    /**
     * Appends to the end, so existing rows keep their positions and ids.
     */
    public void addAds(List<NativeAd2> newAds) {
        ads.addAll(newAds);
        notifyDataSetChanged();
    }

    public NativeAd2 getAd(int position) {
        return ads.get(position);
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    @Override
    public Object getItem(int position) {
        return getAd(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; this holds because ads are only ever appended or all
        // cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every view in it is set again below, so nothing from its
        // previous ad stays.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.duapps_ad_offer_wall_list_item, parent, false);
        }
        NativeAd2 ad = getAd(position);
        ((TextView) view.findViewById(R.id.duapps_ad_offer_wall_item_title)).setText(ad.getClickUrl());
        ((TextView) view.findViewById(R.id.duapps_ad_offer_wall_item_desc)).setText(ad.getImageUrl());
        TextView button = (TextView) view.findViewById(R.id.duapps_ad_offer_wall_item_btn);
        // The button text falls back to the install string resource when this value is null.
        if (ad.getIconUrl() != null) {
            button.setText(ad.getIconUrl());
        } else {
            button.setText(R.string.duapps_ad_offer_wall_install);
        }
        // The image is loaded asynchronously by the shared ImageLoader into the row's icon view.
        ImageLoader.getInstance().displayImage(ad.getDescription(),
                (ImageView) view.findViewById(R.id.duapps_ad_offer_wall_item_icon));
        return view;
    }

    /**
     * Drops the ads; the list shows nothing afterwards.
     */
    public void destroy() {
        // Each ad is destroyed before the list is emptied, so none is left alive once the adapter
        // drops it.
        for (NativeAd2 ad : ads) {
            ad.destroy();
        }
        ads.clear();
        notifyDataSetChanged();
    }
}
