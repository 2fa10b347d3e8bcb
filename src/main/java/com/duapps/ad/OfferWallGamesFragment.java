/*
 * Shows the games tab of the offer wall as a list with a header slot and a load-more footer, fed
 * by an OfferWallLoader for placement offerWallId * 1000 + 2. The loader starts when the tab is
 * first made visible and reports through the OfferWallListener callbacks. Those callbacks drive
 * the full-screen loading view on the first page and the footer on later pages, and they split
 * arriving ads between the header and the adapter. An idle scroll at the end loads the next page,
 * a tap on a failed loading view retries, and a row tap opens the ad through AdUpdater.
 */
package com.duapps.ad;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.duapps.ad.nativead.NativeAd2;
import com.duapps.ad.offerwall.ui.HeaderLayout;
import com.duapps.ad.offerwall.ui.LoadingView;
import com.duapps.ad.offerwall.ui.PullUpForMore;

import java.util.ArrayList;
import java.util.List;

import net.marsvpn.vpn.R;

public final class OfferWallGamesFragment
        extends OfferWallBaseFragment
        implements View.OnClickListener, OfferWallListener {
    private HeaderLayout headerLayout;
    OfferWallAdapter adapter;
    OfferWallLoader offerWallLoader;
    private LoadingView loadingView;
    PullUpForMore loadMoreFooter;
    /**
     * Created on the first row tap and kept for later taps.
     */
    AdUpdater detailLauncher;
    ListView listView;
    private ArrayList<NativeAd2> adList = new ArrayList();
    /**
     * Set by onScroll to the position after the last visible ad row; equal to totalCount when the
     * end is reached.
     */
    int visibleCount = 0;
    /**
     * Row count of the adapter after each onAdsLoaded.
     */
    int totalCount = 0;
    /**
     * Cleared when the loader starts, and set again in onDestroyView.
     */
    private boolean firstLoad = true;
    /**
     * Makes only the first load result of this fragment, success or failure, send stats.
     */
    private boolean firstReport = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.duapps_ad_offer_wall_games_layout, container, false);
        this.listView = (ListView) view.findViewById(R.id.duapps_ad_offer_wall_lv);
        this.loadingView = (LoadingView) view.findViewById(R.id.duapps_ad_offer_wall_loading);
        this.headerLayout = (HeaderLayout) inflater.inflate(R.layout.duapps_ad_offer_wall_fragment_header_container, this.listView, false);
        this.loadMoreFooter = (PullUpForMore) inflater.inflate(R.layout.duapps_ad_offer_wall_load_more_footer, this.listView, false);
        this.adapter = new OfferWallAdapter(this.context, this.adList, this.offerWallId);
        this.adapter.pageSize = 10;
        // Both extra views exist before setAdapter. Their counts are what the click and scroll
        // handlers subtract to reach adapter positions.
        this.listView.addHeaderView(this.headerLayout);
        this.listView.addFooterView(this.loadMoreFooter);
        this.listView.setAdapter(this.adapter);
        // Deferred until after this method returns the view, then the list is scrolled to its
        // first row.
        new Handler().post(new Runnable() {
            @Override
            public final void run() {
                listView.requestFocusFromTouch();
                listView.setSelection(0);
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so with one header the list position 3 maps to adapter
                // row 2. Shifted positions at or past getCount() fall on the footer and are
                // ignored.
                if (position >= listView.getHeaderViewsCount()) {
                    position -= listView.getHeaderViewsCount();
                    if (position < adapter.getCount()) {
                        NativeAd2 adSource = adapter.getAd(position);
                        // Rows that are not CachedAdView open nothing.
                        if (adSource instanceof CachedAdView) {
                            if (detailLauncher == null) {
                                detailLauncher = new AdUpdater(context);
                            }
                            detailLauncher.open(new DownloadAd(((CachedAdView) adSource).adInfo, "offerwall"));
                        }
                    }
                }
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops at the last row and the footer is not at OPTION_END, the
                // next page is requested. A call made while loading is dropped inside loadAds.
                if (visibleCount == totalCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (loadMoreFooter.getFooterViewOptions() != PullUpForMore.OPTION_END) {
                        offerWallLoader.loadAds(offerWallLoader.pageIndex + 1);
                    }
                }
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with first item 0 and 12 visible views (header, 10 ads, footer), 12 - 2
                // = 10, equal to totalCount after the first page of 10.
                visibleCount = (firstVisibleItem + visibleItemCount) - (listView.getHeaderViewsCount() + listView.getFooterViewsCount());
            }
        });
        this.loadingView.setOnClickListener(this);
        // For wall id 4 the placement is 4002. Stats calls below use the same value.
        this.offerWallLoader = new OfferWallLoader((this.offerWallId * 1000) + 2, this, this.context);
        return view;
    }

    @Override
    public final void onLoadStart(boolean enable) {
        // A first-page load, or a retry after the first load failed, shows the full-screen loading
        // view. Other page loads only set the footer to loading.
        if (enable || this.loadingView.getState() == LoadingView.STATE_FAILED) {
            this.loadingView.setLoadingState(LoadingView.STATE_LOADING);
        } else {
            this.loadMoreFooter.setFooterViewOptions(PullUpForMore.OPTION_LOADING);
        }
    }

    @Override
    public final void onNativeAdsLoaded(List<NativeAd2> adList) {

    }

    @Override
    public final void onNativeAdFilled(int errorCode, long time) {
    }

    @Override
    public final void onLoadFailed(boolean firstPage, int errorCode, long time) {
        // firstPage holds the loader's enabled flag, true only for the first load. Clearing it sends
        // later failures to the footer. State 2 makes the loading view tappable for a retry, and
        // stats are reported once.
        if (firstPage) {
            this.offerWallLoader.enabled = false;
            this.loadingView.setLoadingState(LoadingView.STATE_FAILED);
            if (this.firstReport) {
                this.firstReport = false;
                AdStatsReporter.reportGamesLoadFailed(this.context, (this.offerWallId * 1000) + 2, time, errorCode);
            }
        } else {
            this.loadMoreFooter.setFooterViewOptions(PullUpForMore.OPTION_END);
        }
    }

    @Override
    public final void onLoadSuccess(boolean firstPage, long time) {
        // The first page is done, so enabled is cleared and later callbacks use the footer paths.
        if (firstPage) {
            this.offerWallLoader.enabled = false;
            this.listView.setVisibility(View.VISIBLE);
            this.loadingView.setLoadingState(LoadingView.STATE_DONE);
            if (this.firstReport) {
                this.firstReport = false;
                AdStatsReporter.reportGamesLoadSuccess(this.context, (this.offerWallId * 1000) + 2, time);
            }
        }
        // Every successful page returns the footer to idle.
        this.loadMoreFooter.setFooterViewOptions(PullUpForMore.OPTION_IDLE);
    }

    @Override
    public final void onNoMoreAds() {
        this.loadMoreFooter.setFooterViewOptions(PullUpForMore.OPTION_END);
    }

    @Override
    public final void onAdsLoaded(List<NativeAd2> adList) {
        // The header takes its ads first, and whatever list the header call returns is added to
        // the adapter. After the header is filled, it is only refreshed and all ads go to the
        // adapter.
        if (this.headerLayout.firstFill) {
            adList = this.headerLayout.takeAds(1, adList);
        } else if (!this.headerLayout.isHeaderFilled()) {
            adList = this.headerLayout.fillHeader(adList);
        } else {
            this.headerLayout.refreshHeader();
        }
        this.adapter.addAds(adList);
        // Updated so the scroll check uses the new end of the list.
        this.totalCount = this.adapter.getCount();
    }

    @Override
    public final void setUserVisible(boolean visible) {
        // Same-value calls return early, so the loader is started at most once per view here.
        if (this.userVisible == visible) {
            return;
        }
        this.userVisible = visible;
        if (this.userVisible) {
            if (this.firstLoad) {
                this.firstLoad = false;
                this.offerWallLoader.start();
            } else {
                // After the first show, visibility changes only resume or pause the header.
                this.headerLayout.resume();
            }
        } else {
            this.headerLayout.pause();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // stop clears the AdListManager listener, so a posted callback cannot reach this destroyed
        // view.
        this.offerWallLoader.stop();
        this.adapter.destroy();
        this.headerLayout.release();
        // A view made again builds a new loader, which starts when the tab is next shown.
        this.firstLoad = true;
    }

    @Override
    public final void onClick(View v) {
        // A tap retries only while the first load shows as failed. start() sets enabled so the
        // result uses the full-screen view again.
        if (v == this.loadingView && this.loadingView.getState() == LoadingView.STATE_FAILED) {
            this.offerWallLoader.start();
        }
    }
}
