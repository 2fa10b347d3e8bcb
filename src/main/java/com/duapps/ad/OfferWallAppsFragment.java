/*
 * Shows the apps tab of the offer wall: a list with a header slot and a load-more footer, fed by
 * an OfferWallLoader for placement offerWallId * 1000 + 3. The loader starts the first time the
 * tab becomes visible. It reports through the OfferWallListener callbacks here, which switch
 * either the full-screen loading view or the footer and push ads into the header and the adapter.
 * Scrolling to the end while idle asks for the next page, tapping a failed loading view restarts
 * the load, and tapping a row opens the ad through AdUpdater.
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

public final class OfferWallAppsFragment
        extends OfferWallBaseFragment
        implements View.OnClickListener, OfferWallListener
 {
    private HeaderLayout headerLayout;
    private LoadingView loadingView;
    ListView listView;
    PullUpForMore loadMoreFooter;
    OfferWallAdapter adapter;
    /**
     * Built on the first row tap and reused for later taps.
     */
    AdUpdater detailLauncher;
    OfferWallLoader offerWallLoader;
    private ArrayList<NativeAd2> adList = new ArrayList();
    /**
     * Position just past the last visible ad row, kept by onScroll. When it equals totalCount, the
     * list is at its end.
     */
    int visibleCount = 0;
    /**
     * Adapter row count after the latest onAdsLoaded.
     */
    int totalCount = 0;
    /**
     * True until the loader is started, and reset in onDestroyView.
     */
    private boolean firstLoad = true;
    /**
     * Lets the load stats go out once per fragment instance, for success or failure, whichever
     * comes first.
     */
    private boolean firstReport = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.duapps_ad_offer_wall_apps_layout, container, false);
        this.listView = (ListView) view.findViewById(R.id.duapps_ad_offer_wall_lv);
        this.loadingView = (LoadingView) view.findViewById(R.id.duapps_ad_offer_wall_loading);
        this.headerLayout = (HeaderLayout) inflater.inflate(R.layout.duapps_ad_offer_wall_fragment_header_container, this.listView, false);
        this.loadMoreFooter = (PullUpForMore) inflater.inflate(R.layout.duapps_ad_offer_wall_load_more_footer, this.listView, false);
        this.adapter = new OfferWallAdapter(this.context, this.adList, this.offerWallId);
        this.adapter.pageSize = 10;
        // Header and footer are added before setAdapter. The click and scroll handlers subtract
        // their counts to get adapter positions.
        this.listView.addHeaderView(this.headerLayout);
        this.listView.addFooterView(this.loadMoreFooter);
        this.listView.setAdapter(this.adapter);
        // Posted so it runs after this method has returned the view, then puts the list back at
        // its first row.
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
                // List positions count the header first: with one header, position 1 is adapter
                // row 0. A shifted position at or past getCount() is the footer and is ignored.
                if (position >= listView.getHeaderViewsCount()) {
                    position -= listView.getHeaderViewsCount();
                    if (position < adapter.getCount()) {
                        NativeAd2 adSource = adapter.getAd(position);
                        // Only CachedAdView rows open a detail page; other ad kinds do nothing on
                        // tap.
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
                // Asks for the next page once scrolling settles at the end, unless the footer
                // already shows OPTION_END. loadAds ignores the call while a request is still in
                // flight.
                if (visibleCount == totalCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (loadMoreFooter.getFooterViewOptions() != PullUpForMore.OPTION_END) {
                        offerWallLoader.loadAds(offerWallLoader.pageIndex + 1);
                    }
                }
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first item 0 and 12 visible views (header, 10 rows, footer) give 12 - 2
                // = 10, which matches a totalCount of 10 after the first page.
                visibleCount = (firstVisibleItem + visibleItemCount) - (listView.getHeaderViewsCount() + listView.getFooterViewsCount());
            }
        });
        this.loadingView.setOnClickListener(this);
        // For wall id 7 this is 7003. The same id goes into the stats reports below.
        this.offerWallLoader = new OfferWallLoader((this.offerWallId * 1000) + 3, this, this.context);
        return view;
    }

    @Override
    public final void onLoadStart(boolean enable) {
        // enable is the loader's enabled flag, which is true for a first-page load. A retry after
        // a failed first load also uses the full-screen view; other pages only change the footer.
        if (enable || this.loadingView.getState() == LoadingView.STATE_FAILED) {
            this.loadingView.setLoadingState(LoadingView.STATE_LOADING);
        } else {
            this.loadMoreFooter.setFooterViewOptions(PullUpForMore.OPTION_LOADING);
        }
    }

    @Override
    public final void onLoadFailed(boolean firstPage, int errorCode, long time) {
        // firstPage carries the loader's enabled flag. A failed first load clears it, so later
        // failures go to the footer. It also shows state 2, where a tap retries. Stats are sent
        // once per fragment.
        if (firstPage) {
            this.offerWallLoader.enabled = false;
            this.loadingView.setLoadingState(LoadingView.STATE_FAILED);
            if (this.firstReport) {
                this.firstReport = false;
                AdStatsReporter.reportAppsLoadFailed(this.context, (this.offerWallId * 1000) + 3, time, errorCode);
            }
        } else {
            this.loadMoreFooter.setFooterViewOptions(PullUpForMore.OPTION_END);
        }
    }

    @Override
    public final void onLoadSuccess(boolean firstPage, long time) {
        // Clearing enabled marks the first page as done, so later loads and callbacks take the
        // footer paths.
        if (firstPage) {
            this.offerWallLoader.enabled = false;
            this.listView.setVisibility(View.VISIBLE);
            this.loadingView.setLoadingState(LoadingView.STATE_DONE);
            if (this.firstReport) {
                this.firstReport = false;
                AdStatsReporter.reportAppsLoadSuccess(this.context, (this.offerWallId * 1000) + 3, time);
            }
        }
        // Runs for every page and returns the footer to idle.
        this.loadMoreFooter.setFooterViewOptions(PullUpForMore.OPTION_IDLE);
    }

    @Override
    public final void onNoMoreAds() {
        this.loadMoreFooter.setFooterViewOptions(PullUpForMore.OPTION_END);
    }

    @Override
    public final void onNativeAdFilled(int errorCode, long time) {
    }

    @Override
    public final void onAdsLoaded(List<NativeAd2> adList) {
        // Ads for the header are taken out first, and only the list that each header call returns
        // goes to the adapter. Once the header is filled, all new ads go to the adapter and the
        // header is only refreshed.
        if (this.headerLayout.firstFill) {
            adList = this.headerLayout.takeAds(1, adList);
        } else if (!this.headerLayout.isHeaderFilled()) {
            adList = this.headerLayout.fillHeader(adList);
        } else {
            this.headerLayout.refreshHeader();
        }
        this.adapter.addAds(adList);
        // Kept in step with the adapter so the scroll check compares against the new end of the
        // list.
        this.totalCount = this.adapter.getCount();
    }

    @Override
    public final void onNativeAdsLoaded(List<NativeAd2> adList) {
    }

    @Override
    public final void setUserVisible(boolean visible) {
        // Repeated calls with the same value are ignored, so each view starts its loader at most
        // once here.
        if (this.userVisible == visible) {
            return;
        }
        this.userVisible = visible;
        if (this.userVisible) {
            if (this.firstLoad) {
                this.firstLoad = false;
                this.offerWallLoader.start();
            } else {
                // Later shows and hides only resume or pause the header; the list is not loaded
                // again.
                this.headerLayout.resume();
            }
        } else {
            this.headerLayout.pause();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // stop also detaches the loader from its AdListManager, so no late callback reaches this
        // view.
        this.offerWallLoader.stop();
        this.adapter.destroy();
        this.headerLayout.release();
        // A view made again builds a new loader, which starts when the tab is next shown.
        this.firstLoad = true;
    }

    @Override
    public final void onClick(View v) {
        // Taps only retry after a failed first load. start() sets enabled again, so the result
        // goes back to the full-screen view.
        if (v == this.loadingView && this.loadingView.getState() == LoadingView.STATE_FAILED) {
            this.offerWallLoader.start();
        }
    }
}
