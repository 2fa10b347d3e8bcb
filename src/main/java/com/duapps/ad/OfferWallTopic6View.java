/*
 * Shows up to six ads of an offer wall, three per row, each slot holding an image and two text
 * views. setData replaces the held ads and appendData tops up free slots. Both remove the ads they
 * use from the caller's list, assign them consecutive positions and start a preload for each.
 * createView is valid only after setData; it inflates the layout and runs bindViews, which redraws
 * only when the data changed since the last bind. Clicking a shown slot hands the ad at that
 * slot's index to handleClick.
 */
package com.duapps.ad;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.ad.nativead.NativeAd2;

import java.util.Iterator;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.marsvpn.vpn.R;

/**
 * Offer wall 界面 top6 模式
 */
public final class OfferWallTopic6View extends AdItemView implements View.OnClickListener {

    /**
     * Position for the next ad taken in; it carries on across setData calls and is recomputed from
     * basePosition in appendData.
     */
    private int posOffset = 1;

    public OfferWallTopic6View(Context context) {
        super(context);
    }

    @Override
    public final void setPosOffset(int posOffset) {
        super.setPosOffset(posOffset);
        // setData reads this local copy, so it must be updated together with the base class value.
        this.posOffset = posOffset;
    }

    @Override
    public final AdItemView createView() {
        // setData must run first; an empty adItems throws here before anything is inflated.
        if (0 == adItems.size()) {
            throw new IllegalArgumentException(
                    "The data empty, you should call <setData> before <createView>.");
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the six slots directly, which is why the
        // lookups in bindViews search this view.
        inflater.inflate(R.layout.duapps_ad_offer_wall_topic_6, this);
        bindViews();
        return this;
    }

    /**
     * 用候选项替换当前的数据, 最多取 6 个
     * 
     * @param canditates 候选项, 不为空
     * @return List<NativeAd2> 数据集中剩余数据, 如果候选项没有使用完, 会有某些元素残留在候选项中;
     *         如果全部使用完了, 会返回一个空的集合, 而不是null
     * @exception IllegalArgumentException 如果传入的候选项为空,
     *                                     会抛出IllegalArgumentException
     */
    @Override
    public final List<NativeAd2> setData(List<NativeAd2> canditates) {
        if (null == canditates || 0 == canditates.size()) {
            throw new IllegalArgumentException(
                    "You should not pass empty data to this method.");
        }

        // Flags the data as new so bindViews will redraw; the flag is reset there after a full
        // redraw.
        dataChanged = true;

        int nAdded = 0;
        // The cap equals the six slots in the layout, the same limit that isFull and appendData
        // use.
        final int MAX_SIZE = 6;
        adItems.clear();
        Iterator<NativeAd2> it = canditates.iterator();
        while (it.hasNext() && nAdded < MAX_SIZE) {
            NativeAd2 ad = it.next();
            // A candidate that isn't a CachedAdView throws ClassCastException here, after any
            // earlier candidates have already been moved into adItems.
            CachedAdView cachedAd = (CachedAdView) ad;
            cachedAd.adInfo.position = posOffset;
            AdPreloader.preload(context, new DownloadAd(cachedAd.adInfo), posOffset);
            adItems.add(ad);
            // iterator removal takes the ad out of the caller's list; the returned list is that
            // same list holding only the unused candidates, or empty when all were used.
            it.remove();
            nAdded++;
            // Example: posOffset at 3 and eight candidates give positions 3 to 8 to six ads, leave
            // posOffset at 9 and return the two remaining candidates.
            posOffset++;
        }
        return canditates;
    }

    @Override
    public final void bindViews() {
        // A repeated call with no new data leaves the slots as they are.
        if (!dataChanged) {
            return;
        }
        dataChanged = false;

        View view1 = findViewById(R.id.item1);
        ImageView iv1 = (ImageView) findViewById(R.id.item1_iv);
        TextView tv1 = (TextView) findViewById(R.id.item1_tv);
        TextView btn1 = (TextView) findViewById(R.id.item1_btn);

        View view2 = findViewById(R.id.item2);
        ImageView iv2 = (ImageView) findViewById(R.id.item2_iv);
        TextView tv2 = (TextView) findViewById(R.id.item2_tv);
        TextView btn2 = (TextView) findViewById(R.id.item2_btn);

        View view3 = findViewById(R.id.item3);
        ImageView iv3 = (ImageView) findViewById(R.id.item3_iv);
        TextView tv3 = (TextView) findViewById(R.id.item3_tv);
        TextView btn3 = (TextView) findViewById(R.id.item3_btn);

        View view4 = findViewById(R.id.item4);
        ImageView iv4 = (ImageView) findViewById(R.id.item4_iv);
        TextView tv4 = (TextView) findViewById(R.id.item4_tv);
        TextView btn4 = (TextView) findViewById(R.id.item4_btn);

        View view5 = findViewById(R.id.item5);
        ImageView iv5 = (ImageView) findViewById(R.id.item5_iv);
        TextView tv5 = (TextView) findViewById(R.id.item5_tv);
        TextView btn5 = (TextView) findViewById(R.id.item5_btn);

        View view6 = findViewById(R.id.item6);
        ImageView iv6 = (ImageView) findViewById(R.id.item6_iv);
        TextView tv6 = (TextView) findViewById(R.id.item6_tv);
        TextView btn6 = (TextView) findViewById(R.id.item6_btn);

        // Only slots that have an ad are shown and made clickable. Slots left over from earlier
        // data are hidden and lose their click listener.
        for (View slot : new View[]{view1, view2, view3, view4, view5, view6}) {
            // Hiding with INVISIBLE rather than GONE keeps the slot's space in the layout.
            slot.setVisibility(View.INVISIBLE);
            slot.setOnClickListener(null);
        }
        // Each later check needs one more ad, so with 4 ads slots 1 to 4 are filled and slots 5
        // and 6 stay hidden.
        if (adItems.size() > 0) {
            view1.setVisibility(View.VISIBLE);
            view1.setOnClickListener(this);
            // Each shown image is resized before its picture is loaded, so the loader draws into
            // the final size.
            setImageViewSize(iv1);
            ImageLoader.getInstance().displayImage(adItems.get(0).getDescription(), iv1);
            tv1.setText(adItems.get(0).getClickUrl());
            btn1.setText(adItems.get(0).getIconUrl());
        }
        if (adItems.size() >= 2) {
            view2.setVisibility(View.VISIBLE);
            view2.setOnClickListener(this);
            setImageViewSize(iv2);
            ImageLoader.getInstance().displayImage(adItems.get(1).getDescription(), iv2);
            tv2.setText(adItems.get(1).getClickUrl());
            btn2.setText(adItems.get(1).getIconUrl());
        }
        if (adItems.size() >= 3) {
            view3.setVisibility(View.VISIBLE);
            view3.setOnClickListener(this);
            setImageViewSize(iv3);
            ImageLoader.getInstance().displayImage(adItems.get(2).getDescription(), iv3);
            tv3.setText(adItems.get(2).getClickUrl());
            btn3.setText(adItems.get(2).getIconUrl());
        }
        if (adItems.size() >= 4) {
            view4.setVisibility(View.VISIBLE);
            view4.setOnClickListener(this);
            setImageViewSize(iv4);
            ImageLoader.getInstance().displayImage(adItems.get(3).getDescription(), iv4);
            tv4.setText(adItems.get(3).getClickUrl());
            btn4.setText(adItems.get(3).getIconUrl());
        }
        if (adItems.size() >= 5) {
            view5.setVisibility(View.VISIBLE);
            view5.setOnClickListener(this);
            setImageViewSize(iv5);
            ImageLoader.getInstance().displayImage(adItems.get(4).getDescription(), iv5);
            tv5.setText(adItems.get(4).getClickUrl());
            btn5.setText(adItems.get(4).getIconUrl());
        }
        if (adItems.size() >= 6) {
            view6.setVisibility(View.VISIBLE);
            view6.setOnClickListener(this);
            setImageViewSize(iv6);
            ImageLoader.getInstance().displayImage(adItems.get(5).getDescription(), iv6);
            tv6.setText(adItems.get(5).getClickUrl());
            btn6.setText(adItems.get(5).getIconUrl());
        }
    }

    private void setImageViewSize(ImageView imagev) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Without display metrics the image keeps whatever size its layout already gives it.
        if (null == dm) {
            return;
        }
        // Worked example: a screen 1080 px wide, side padding 16, icon margin 8, a pxOffset of 6
        // and item margin 10 give (1080 - 32 - 32 - 16 - 36 - 20) / 3 = 944 / 3 = 314 px, the
        // remainder dropped by integer division.
        int pxOffset = CommonUtils.dpToPx(context, 2.0F);
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.duapps_ad_offer_wall2_topic_6_padding);
        int paddingBetween = getResources().getDimensionPixelSize(R.dimen.duapps_ad_offer_wall2_topic_6_item_icon_margin);
        // 一行 3 个图标, 平分去掉边距后的屏幕宽度
        int itemWidth = (dm.widthPixels - sidePadding * 2 - paddingBetween * 2
                * 2 - paddingBetween * 2 - pxOffset * 2 * 3
                - getResources().getDimensionPixelSize(R.dimen.duapps_ad_offer_wall2_topic_6_item_margin) * 2) / 3;

        // The cast needs the image's parent to be a LinearLayout; equal width and height make the
        // icon square.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imagev.getLayoutParams();
        params.width = itemWidth;
        params.height = itemWidth;
        imagev.setLayoutParams(params);
    }

    /**
     * 当新的View已经创建好，不需要重新创建View而要调这个方法，这个方法会将数据附加到当前的View中
     * 
     * @param canditates 候选项, 不为空
     * @return List<NativeAd2> 数据集中剩余数据, 如果候选项没有使用完, 会有某些元素残留在候选项中;
     *         如果全部使用完了, 会返回一个空的集合, 而不是null
     */
    @Override
    public final List<NativeAd2> appendData(List<NativeAd2> canditates) {
        // A full view takes nothing and returns the list untouched; if not full, a null list
        // throws NullPointerException at iterator().
        if (!isFull()) {
            dataChanged = true;

            // Counts only the free slots, so with 4 ads held at most 2 candidates are taken.
            int left = 6 - adItems.size();
            Iterator<NativeAd2> it = canditates.iterator();
            // Positions continue after the ads already held: basePosition 10 with 4 ads held gives
            // the next two ads positions 14 and 15.
            posOffset = basePosition + adItems.size();
            while (it.hasNext() && left > 0) {
                NativeAd2 ad = it.next();
                CachedAdView cachedAd = (CachedAdView) ad;
                cachedAd.adInfo.position = posOffset;
                AdPreloader.preload(context, new DownloadAd(cachedAd.adInfo), posOffset);
                adItems.add(ad);
                it.remove();
                left--;
                posOffset++;
            }
        }
        return canditates;
    }

    @Override
    public final boolean isFull() {
        // True once all six slots hold an ad; appendData then takes nothing more.
        return 6 <= adItems.size();
    }

    @Override
    public final void onClick(View v) {
        // Only slots that hold an ad get this listener in bindViews, so each index here refers to
        // an existing entry of adItems.
        if (v.getId() == R.id.item1) {
            handleClick(adItems.get(0));
        } else if (v.getId() == R.id.item2) {
            handleClick(adItems.get(1));
        } else if (v.getId() == R.id.item3) {
            handleClick(adItems.get(2));
        } else if (v.getId() == R.id.item4) {
            handleClick(adItems.get(3));
        } else if (v.getId() == R.id.item5) {
            handleClick(adItems.get(4));
        } else if (v.getId() == R.id.item6) {
            handleClick(adItems.get(5));
        }
    }
}
