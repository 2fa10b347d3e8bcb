/*
 * Recommend tab of the offer wall: a list with a banner header and a load-more footer, fed by an
 * OfferWallLoader that reports back through this fragment's OfferWallListener callbacks. Loading
 * starts the first time the tab becomes user-visible, and later visibility changes resume or pause
 * the header. First-page callbacks drive the full-screen loading view, and later pages drive the
 * footer. Scrolling to the end while idle asks the loader for the next page. Each ad batch fills
 * the header first, and the remainder goes to the list adapter, while taps on cached ads are
 * opened through an AdUpdater.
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

public final class OfferWallRecommendFragment extends OfferWallBaseFragment implements View.OnClickListener, OfferWallListener {
    /**
     * loading view
     */
    public LoadingView loadingView;
    /**
     * headerLayout View.
     */
    private HeaderLayout headerLayout;
    /**
     * ads list view
     */
    ListView listView;
    /**
     * the list footer view.
     */
    PullUpForMore footerView;
    /**
     * list data adapter
     */
    OfferWallAdapter adapter;
    /**
     * the ads data
     */
    private ArrayList<NativeAd2> items = new ArrayList<>();
    /**
     * the offer wall loader
     */
    OfferWallLoader offerWallLoader;
    /**
     * last visible index
     */
    int lastVisibleIndex = 0;
    /**
     * total count of list
     */
    int itemCount = 0;
    /**
     * first call the loadAds
     */
    private boolean firstLoad = true;
    /**
     * first load this page
     */
    public boolean initialLoad = true;
    /**
     * to handler click.
     */
    AdUpdater clickHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.duapps_ad_offer_wall_recommend_layout, container, false);
        listView = (ListView) contentView.findViewById(R.id.duapps_ad_offer_wall_lv);
        loadingView = (LoadingView) contentView.findViewById(R.id.duapps_ad_offer_wall_loading);
        headerLayout = (HeaderLayout) inflater.inflate(R.layout.duapps_ad_offer_wall_fragment_header_container, listView, false);
        footerView = (PullUpForMore) inflater.inflate(R.layout.duapps_ad_offer_wall_load_more_footer, listView, false);
        adapter = new OfferWallAdapter(context, items, offerWallId);
        adapter.viewType = 11;
        listView.addHeaderView(headerLayout);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        // Posted to the handler's queue, so it runs after this method has returned the view, which
        // moves the list back to its first row.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listView.requestFocusFromTouch();
                listView.setSelection(0);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header row, so header taps are ignored and the index is
                // shifted into adapter space; with one header, list position 3 becomes ad 2.
                if (position < listView.getHeaderViewsCount()) return;
                position -= listView.getHeaderViewsCount();
                // A position at or past the adapter count is the footer row.
                if (position >= adapter.getCount()) return;
                NativeAd2 item = adapter.getAd(position);
                // Only CachedAdView items are opened here; the updater is created on the first
                // such tap and then reused.
                if (item instanceof CachedAdView) {
                    if (clickHandler == null) {
                        clickHandler = new AdUpdater(context);
                    }
                    CachedAdView cachedAd = (CachedAdView) item;
                    clickHandler.open(new DownloadAd(cachedAd.adInfo, "offerwall"));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging runs only when the last visible ad row equals the ad count and scrolling
                // has stopped, and it is skipped once the footer shows the end state.
                if (lastVisibleIndex == itemCount) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (footerView.getFooterViewOptions() == PullUpForMore.OPTION_END) {
                            return;
                        }
                        offerWallLoader.loadAds(offerWallLoader.pageIndex + 1);
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts visible ad rows without the header and footer; with first=5, visible=6,
                // one header and one footer, the value is 9.
                lastVisibleIndex = firstVisibleItem + visibleItemCount - (listView.getHeaderViewsCount() + listView.getFooterViewsCount());
            }
        });

        loadingView.setOnClickListener(this);
        // The first argument is offerWallId*1000+1, the same id reported to AdStatsReporter below;
        // wall id 7 gives 7001.
        offerWallLoader = new OfferWallLoader((offerWallId * 1000 + 1), offerWallId, this, context);
        return contentView;
    }

    @Override
    public void onLoadStart(boolean firstPage) {
        // The first load, or a retry out of error state 2 (set by a failed first page), shows the
        // full-screen loading view; paging shows the footer.
        if (!firstPage && loadingView.getState() != LoadingView.STATE_FAILED) {
            footerView.setFooterViewOptions(PullUpForMore.OPTION_LOADING);
        } else {
            loadingView.setLoadingState(LoadingView.STATE_LOADING);
        }
    }

    @Override
    public void onLoadSuccess(boolean firstPage, long time) {
        if (firstPage) {
            // Clears the loader's enabled flag once the first page finishes; the failure path does
            // the same.
            offerWallLoader.enabled = false;
            listView.setVisibility(View.VISIBLE);
            loadingView.setLoadingState(LoadingView.STATE_DONE);
            // initialLoad is never set back to true, so each fragment instance reports at most one
            // load statistic: success, failure or fill, whichever comes first.
            if (initialLoad) {
                initialLoad = false;
                AdStatsReporter.reportLoadSuccess(context, offerWallId * 1000 + 1, time);
            }
        }
        footerView.setFooterViewOptions(PullUpForMore.OPTION_IDLE);
    }

    @Override
    public void onLoadFailed(boolean firstPage, int errorCode, long time) {
        if (firstPage) {
            offerWallLoader.enabled = false;
            loadingView.setLoadingState(LoadingView.STATE_FAILED);
            if (initialLoad) {
                initialLoad = false;
                AdStatsReporter.reportLoadFailed(context, offerWallId * 1000 + 1, time, errorCode);
            }
        } else {
            // A failed later page puts the footer in the end state, which stops further paging
            // from scrolling.
            footerView.setFooterViewOptions(PullUpForMore.OPTION_END);
        }

    }

    @Override
    public void onNativeAdFilled(int errorCode, long time) {
        if (initialLoad) {
            initialLoad = false;
            AdStatsReporter.reportLoadFailed(context, offerWallId * 1000 + 1, time, errorCode);
        }
        // Shows the list, settles the loading view and ends paging in one step.
        listView.setVisibility(View.VISIBLE);
        loadingView.setLoadingState(LoadingView.STATE_DONE);
        footerView.setFooterViewOptions(PullUpForMore.OPTION_END);
    }

    @Override
    public void onNoMoreAds() {
        footerView.setFooterViewOptions(PullUpForMore.OPTION_END);
    }

    @Override
    public void onAdsLoaded(List<NativeAd2> ads) {
        // The header takes its share of the batch first, and only the list returned by takeAds or
        // fillHeader reaches the adapter.
        if (headerLayout.firstFill) {
            ads = headerLayout.takeAds(0, ads);
        } else if (!headerLayout.isHeaderFilled()) {
            ads = headerLayout.fillHeader(ads);
        }
        adapter.addAds(ads);
        //update total count.
        itemCount = adapter.getCount();
    }

    @Override
    public void onNativeAdsLoaded(List<NativeAd2> ads) {
        // If the first native batch is empty, the header is left with no views.
        if (headerLayout.firstFill) {
            // rebuild the header views from scratch
            headerLayout.setType(0);
            headerLayout.headerViews.clear();
            if (headerLayout.type == 0 && ads.size() > 0) {
                BannerView headerView = new BannerView(headerLayout.context);
                headerView.setNativeData(ads);
                headerView.createView();
                headerLayout.headerViews.add(headerView);
                headerLayout.addView(headerView);
            }
            headerLayout.firstFill = false;
            return;
        }
        // Later batches are prepended to the banner at header index 0 if there is one there;
        // otherwise a new banner is inserted ahead of the existing header views.
        if (headerLayout.type == 0) {
            if (headerLayout.headerViews.size() > 0) {
                AdItemView firstView = headerLayout.headerViews.get(0);
                if (firstView instanceof BannerView) {
                    ((BannerView) firstView).prependItems(ads);
                    firstView.bindViews();
                    return;
                }
                BannerView headerView = new BannerView(headerLayout.context);
                headerView.setNativeData(ads);
                headerView.createView();
                headerLayout.headerViews.add(0, headerView);
                headerLayout.addView(headerView, 0);
                return;
            }
            // Reached when there are no header views, in which case the batch is not used.
            LogHelper.log("HeaderLayout", "addNativeData currentSize error.");
        }
    }

    @Override
    public void setUserVisible(boolean userVisible) {
        // Repeated calls with the same value are ignored, so a resume right after a tab switch
        // does not start or resume twice.
        if (this.userVisible == userVisible) {
            return;
        }
        this.userVisible = userVisible;
        if (userVisible) {
            if (firstLoad) {
                firstLoad = false;
                offerWallLoader.start();
            } else {
                headerLayout.resume();
            }
        } else {
            headerLayout.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loading is stopped and the adapter and header are released before the views go away.
        offerWallLoader.stop();
        adapter.destroy();
        headerLayout.release();
        // A view made again builds a new loader, which starts when the tab is next shown.
        firstLoad = true;
    }

    @Override
    public void onClick(View view) {
        // A tap on the loading view retries only while it shows the failed state.
        if (view == loadingView && loadingView.getState() == LoadingView.STATE_FAILED) {
            offerWallLoader.start();
        }
    }
}
