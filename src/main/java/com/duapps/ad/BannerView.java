/*
 * Shows cached ads as swipeable pages in a ViewPager, with dot indicators and automatic advance
 * every five seconds. The data methods fill the inherited adItems and set dataChanged. createView
 * inflates the layout and wires the adapter and page listener, then bindViews hands adItems to
 * BannerAdapter, which builds one item view per ad and redraws the dots. Handler message 1
 * schedules a message 0 after 5000 ms; message 0 moves one page forward and schedules the next
 * while autoScroll is on and no finger is down. currentPosition is written by the page listener
 * and read by the click handler and by notifyDataSetChanged.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.duapps.ad.nativead.NativeAd2;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.marsvpn.vpn.R;

public final class BannerView extends AdItemView {

    /**
     * Assigned in createView, so the touch, handler and listener paths that use it need createView
     * to have run.
     */
    private ViewPager viewPager;
    private BannerAdapter bannerAdapter;
    /**
     * Raw pager index of the selected page, not an ad index; readers reduce it modulo the ad
     * count.
     */
    int currentPosition = 0;
    /**
     * Together with touching, decides whether handler message 0 schedules the next advance.
     */
    private boolean autoScroll = true;
    private boolean touching = false;
    /**
     * Next position number stamped on an ad by setData or appendData; each stamped ad increments
     * it.
     */
    private int posOffset = 0;

    /**
     * Keeps a local copy as well, because setData and appendData number ads from this value.
     */
    @Override
    public void setPosOffset(int posOffset) {
        super.setPosOffset(posOffset);
        this.posOffset = posOffset;
    }

    /**
     * A finger going down cancels every queued advance. Lifting it, or a cancel, re-enables
     * scrolling and posts message 1, so the next advance comes five seconds later. A move only
     * clears the flags. The event is then passed on unchanged, so the pager still receives the
     * swipe.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            autoScroll = false;
            touching = true;
            autoScrollHandler.removeCallbacksAndMessages(null);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            autoScroll = true;
            touching = false;
            autoScrollHandler.removeCallbacksAndMessages(null);
            autoScrollHandler.sendEmptyMessage(1);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            autoScroll = false;
            touching = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * One handler drives the whole auto-advance cycle; message 1 only starts the timer, message 0
     * does the actual page change.
     */
    private Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops pending copies of the same message, so at most one timer chain of this kind
            // stays queued.
            removeMessages(msg.what);
            if (msg.what == 0) {
                int curPosition = viewPager.getCurrentItem();
                // Moving to currentItem + 1 never wraps back to 0; the 2000-page virtual range in
                // getCount is what keeps the pages going.
                curPosition++;
                viewPager.setCurrentItem(curPosition, true);
                if (autoScroll && !touching) {
                    sendEmptyMessageDelayed(0, 5000);
                }
            } else if (msg.what == 1) {
                if (autoScroll && !touching) {
                    sendEmptyMessageDelayed(0, 5000);
                }
            }
        }
    };

    @Override
    public void startAutoScroll() {
        // Starts the same message 1 chain that bindViews starts.
        autoScrollHandler.sendEmptyMessageAtTime(1, 5000);
    }

    @Override
    public void stopAutoScroll() {
        autoScrollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Order matters: data must be set first, and bindViews runs last because it needs the adapter
     * and indicatorLayout assigned here.
     */
    @Override
    public AdItemView createView() {
        // setData or appendData must come first; an empty list throws.
        if (adItems.size() == 0) {
            throw new IllegalArgumentException("The data empty, you should call <setData> before <createView>.");
        }
        LayoutInflater.from(context).inflate(R.layout.duapps_ad_offer_wall_topic_banner, this);
        bannerAdapter = new BannerAdapter(context);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(bannerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator);
        bindViews();
        return this;
    }

    // Add data to list
    @Override
    public List<NativeAd2> setData(List<NativeAd2> data) {
        // Takes only the first ad from the caller's list and removes it there, so the returned
        // list holds what was not used. Each ad is cast to CachedAdView, so any other type throws
        // ClassCastException. Example: posOffset 4 and three ads in, then the first ad gets
        // position 4 and is preloaded, posOffset becomes 5, and two ads are returned.
        if (data == null || data.size() == 0) {
            throw new IllegalArgumentException("You should not pass empty data to this method.");
        }
        dataChanged = true;
        adItems.clear();
        int itemCount = 1;
        Iterator<NativeAd2> iterator = data.iterator();
        while (iterator.hasNext() && (itemCount > 0)) {
            NativeAd2 ad = iterator.next();
            CachedAdView cachedAd = (CachedAdView) ad;
            cachedAd.adInfo.position = posOffset;
            AdPreloader.preload(context, new DownloadAd(cachedAd.adInfo), posOffset);
            adItems.add(ad);
            iterator.remove();
            itemCount--;
            posOffset++;
        }
        return data;
    }

    /**
     * Does nothing unless a data method has run since the last bind, so repeated calls do not
     * rebuild views or reset the timer.
     */
    @Override
    public void bindViews() {
        if (!dataChanged) {
            return;
        }
        dataChanged = false;
        bannerAdapter.setData(adItems);
        autoScrollHandler.removeCallbacksAndMessages(null);
        autoScrollHandler.sendEmptyMessageAtTime(1, 5000);
    }

    /**
     * Views are built once per data set and reused across many pager positions; the pager sees a
     * large virtual count, and positions are mapped back to real ads with a modulo.
     */
    final class BannerAdapter extends PagerAdapter implements View.OnClickListener {

        List<NativeAd2> ads = new ArrayList<>();
        List<View> views = new ArrayList<>();
        Context context;

        public BannerAdapter(Context context) {
            this.context = context;
        }

        public void setData(List<NativeAd2> data) {
            // Copies the list, so later changes to adItems do not reach the adapter until setData
            // is called again.
            this.ads = new ArrayList<>(data);
            views.clear();
            for (NativeAd2 ad : ads) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.duapps_ad_offer_wall_topic_banner_item, null);
                // 标题 描述 按钮
                TextView tv_title = (TextView) itemView.findViewById(R.id.banner_title);
                TextView tv_desc = (TextView) itemView.findViewById(R.id.banner_desc);
                TextView tv_btn = (TextView) itemView.findViewById(R.id.banner_btn);
                tv_title.setText(ad.getClickUrl());
                tv_desc.setText(ad.getImageUrl());
                tv_btn.setText(ad.getIconUrl());

                ImageView icon = (ImageView) itemView.findViewById(R.id.banner_icon);
                ImageView image = (ImageView) itemView.findViewById(R.id.banner_img);
                DuAdMediaView nativeMv = (DuAdMediaView) itemView.findViewById(R.id.media_view);
                // Ads of the FacebookNativeAd type take the media view path only when
                // CommonUtils.hasFacebookNativeAd() also reports true; all other ads get a plain
                // image.
                boolean isFb = CommonUtils.hasFacebookNativeAd() && ad instanceof FacebookNativeAd;

                icon.setBackgroundResource(R.drawable.ad_icon_bg);
                ImageLoader.getInstance().displayImage(ad.getDescription(), icon);
                if (isFb) {
                    image.setVisibility(View.GONE);
                    nativeMv.setVisibility(View.VISIBLE);
                    nativeMv.setAutoPlay(true);
                    nativeMv.setNativeAd(ad);
                    // No click listener from this adapter is set in this branch; the item view is
                    // handed to ad.bindView instead, and an AdChoicesView is added to the item.
                    ad.bindView(itemView);
                    NativeAd fbnNative = (NativeAd) ad.getAdObject();
                    AdChoicesView choicesView = new AdChoicesView(context, fbnNative, true);
                    LinearLayout choicesLayout = (LinearLayout) itemView.findViewById(R.id.banner_fb_adchoices_view);
                    choicesLayout.addView(choicesView);
                } else {
                    image.setVisibility(View.VISIBLE);
                    nativeMv.setVisibility(View.GONE);
                    image.setBackgroundResource(R.drawable.ad_image_bg);
                    ImageLoader.getInstance().displayImage(ad.getTitle(), image);
                    LinearLayout choicesLayout = (LinearLayout) itemView.findViewById(R.id.banner_fb_adchoices_view);
                    // prevent the view reuse, clear the view for AdChoicesView.
                    choicesLayout.removeAllViews();
                    // Every non-media item shares this one listener; onClick finds the ad from
                    // currentPosition rather than from the view.
                    itemView.setOnClickListener(this);
                }
                views.add(itemView);
            }
            // create banner indicator
            notifyDataSetChanged();
        }

        /**
         * One View may be requested for several virtual positions, so it is detached from any
         * earlier parent before being added. Example: three ads and position 1001 give index 1001
         * % 3 = 2.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            position %= getRealCount();
            View view = views.get(position);
            ViewParent viewParent = view.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        /**
         * instantiateItem returns the View itself as the page key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * With two or more ads the pager reports 2000 pages, so the user can swipe a long way in
         * both directions; with one ad there is a single page and no virtual range.
         */
        @Override
        public int getCount() {
            int count = getRealCount();
            return count > 1 ? 1000 * 2 : count;
        }

        /**
         * Example: currentPosition 1001 with three ads opens ads[1001 % 3] = ads[2]; an empty list
         * passes null to handleClick.
         */
        @Override
        public void onClick(View v) {
            int position = currentPosition;
            NativeAd2 ad = ads.size() == 0 ? null : ads.get(position % ads.size());
            handleClick(ad);
        }

        public int getRealCount() {
            return ads.size();
        }

        /**
         * Redraws the indicators as well as refreshing the pager. Dots are added only for two or
         * more ads, so a single banner shows none.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // create banner indicator
            indicatorLayout.removeAllViews();
            int indicatorCount = ads.size();
            if (indicatorCount > 1) {
                for (int i = 0; i < indicatorCount; i++) {
                    //设置小白点
                    View.inflate(context, R.layout.duapps_ad_offer_wall_topic_banner_indicator, indicatorLayout);
                }
            }

            // First display starts near the middle of the virtual range, at a multiple of the ad
            // count so the first ad shows. Example: three ads gives 1000 - 1000 % 3 = 999, and 999
            // % 3 = 0. The modulo needs at least one ad; the empty checks in setData and
            // createView guarantee that on the normal path.
            if (currentPosition == 0) {
                viewPager.setCurrentItem(1000 - 1000 % indicatorCount);
            } else {
                viewPager.setCurrentItem(currentPosition);
            }
        }
    }

    /**
     * Keeps only the first ad, placed at the front. Unlike appendData it neither stamps positions nor
     * reports preloads.
     */
    public void setNativeData(final List<NativeAd2> ads) {
        if (ads == null || ads.size() == 0) {
            throw new IllegalArgumentException("You should not pass empty data to this method.");
        }
        dataChanged = true;
        adItems.clear();
        int itemCount = 1;
        Iterator<NativeAd2> iterator = ads.iterator();
        while (iterator.hasNext() && (itemCount > 0)) {
            adItems.add(0, iterator.next());
            iterator.remove();
            itemCount--;
        }
    }

    /**
     * Returns the caller's list untouched when a cached ad is already held. Otherwise it fills up
     * to a limit of one CachedAdView in total. As in setData, the used ads are stamped, preloaded
     * and removed from the caller's list.
     */
    @Override
    public List<NativeAd2> appendData(List<NativeAd2> ads) {
        if (isFull()) {
            return ads;
        }
        dataChanged = true;
        int curCount = 0;
        for (NativeAd2 ad : adItems) {
            if (ad instanceof CachedAdView) {
                curCount++;
            }
        }
        // Free slots: the limit of 1 minus the cached ads already held. A value of 0 or less skips
        // the loop.
        int cachedCount = 1 - curCount;
        Iterator<NativeAd2> iterator = ads.iterator();
        while (iterator.hasNext() && (cachedCount > 0)) {
            NativeAd2 ad = iterator.next();
            CachedAdView cachedAd = (CachedAdView) ad;
            cachedAd.adInfo.position = posOffset;
            AdPreloader.preload(context, new DownloadAd(cachedAd.adInfo), posOffset);
            adItems.add(ad);
            iterator.remove();
            cachedCount--;
            posOffset++;
        }
        return ads;
    }

    /**
     * True once adItems holds any CachedAdView; ads of other types do not count.
     */
    @Override
    public boolean isFull() {
        int curCount = 0;
        for (NativeAd2 ad : adItems) {
            if (ad instanceof CachedAdView) {
                curCount++;
            }
        }
        return curCount > 0;
    }

    private LinearLayout indicatorLayout;

    /**
     * Highlights the dot whose index equals position modulo the real count. Example: page 1000
     * with three ads selects dot 1.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            //设置小白点
            int selectedIndex = position % bannerAdapter.getRealCount();
            int childCount = indicatorLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = indicatorLayout.getChildAt(i);
                if (i == selectedIndex) {
                    view.setBackgroundResource(R.drawable.duapps_ad_offer_wall_banner_indicator_bg_selected);
                } else {
                    view.setBackgroundResource(R.drawable.duapps_ad_offer_wall_banner_indicator_bg_normal);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public BannerView(Context context) {
        super(context);
    }

    /**
     * Inserts at most the first ad at the front and removes it from the given list, without
     * clearing the existing items. An empty list changes nothing but still marks the data changed,
     * and a null list throws NullPointerException.
     */
    public void prependItems(List<NativeAd2> adList) {
        dataChanged = true;
        int itemCount = 1;
        Iterator<NativeAd2> iterator = adList.iterator();
        while (iterator.hasNext() && (itemCount > 0)) {
            this.adItems.add(0, iterator.next());
            iterator.remove();
            itemCount--;
        }
    }
}
