/*
 * Loads an offer wall list page by page and, when configured, one extra native ad, reporting to an
 * OfferWallListener. loadAds creates an AdListManager on first use, decides from its last response
 * whether more pages exist and sends the request; results return through adsListener. A 10-second
 * handler message serves as the timeout and a 1-second one reports a missing network. When
 * categoryId is above zero, a NativeAdLoader runs beside the list request, and isDLError and
 * isNativeError let the second of the two to finish report the outcome. start sets enabled, which
 * load callbacks pass as the firstPage flag until the listener clears it.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.duapps.ad.nativead.NativeAd2;

import java.util.ArrayList;
import java.util.List;

public class OfferWallLoader implements Handler.Callback {

    private static final String TAG = "ct";
    private AdListManager adListManager;
    private long requestTime;
    /**
     * Uses the looper of the thread that builds the loader and delivers message 1 (timeout) and
     * message 2 (no network) to handleMessage.
     */
    private Handler handler;
    private OfferWallListener listener;
    private Context context;
    private NativeAdLoader nativeAdLoader;
    /**
     * True only while a native loader exists and its ad has not been delivered; clearing it makes
     * delivery happen once.
     */
    private boolean isNativeNeedFill;
    private boolean isNativeError;
    private NativeAd2 adSource;
    /**
     * Set while a list request is pending; loadAds ignores calls while it is set.
     */
    private boolean isLoading;
    /**
     * Set when the list request fails, so a later native result can end the load.
     */
    private boolean isDLError;
    private int placementId;
    private boolean hasCache;
    private int categoryId;
    public int pageIndex;
    public boolean enabled = true;

    static String getTag() {
        return TAG;
    }

    public OfferWallLoader(int offerWallPid, int categoryId, OfferWallListener offerWallListener, Context context) {
        this.placementId = offerWallPid;
        this.categoryId = categoryId;
        this.context = context;
        this.listener = offerWallListener;
        this.handler = new Handler(this);
        // Only a positive category builds a native loader. The three-argument constructor passes
        // -1, so those loaders never fill a native ad.
        if (categoryId > 0) {
            this.isNativeNeedFill = true;
            String defaultPidByCt = PageConfigManager.getInstance(context.getApplicationContext()).defaultValues.get(this.categoryId);
            this.nativeAdLoader = new NativeAdLoader(context, this.categoryId, 0L, 1, defaultPidByCt, "offerwall");
            this.nativeAdLoader.setListener(this.nativeAdListener);
        }
    }

    public OfferWallLoader(int offerWallPid, OfferWallListener offerWallListener, Context context) {
        this(offerWallPid, -1, offerWallListener, context);
    }

    private NativeAdListener nativeAdListener = new NativeAdListener() {

        @Override
        public final void onAdLoaded(NativeAdLoader ad) {
            adSource = ad.getCachedAd();
            // With no list request pending, a native ad that passes the placement check is
            // delivered at once, and the pending timeout is cancelled.
            if (!isLoading) {
                if (adSource != null && TextUtils.equals("fb", adSource.getPlacementId()) && isNativeNeedFill) {
                    isNativeNeedFill = false;
                    handler.removeMessages(1);
                    List<NativeAd2> adList = new ArrayList();
                    adList.add(adSource);
                    listener.onNativeAdsLoaded(adList);
                    return;
                }
                return;
            }
            // The list request already failed, so this native result ends the load.
            // onNativeAdFilled gets code 5 and the elapsed time even when the ad fails the
            // placement check.
            if (isDLError) {
                handler.removeMessages(1);
                isLoading = false;
                if (adSource != null && TextUtils.equals("fb", adSource.getPlacementId()) && isNativeNeedFill) {
                    isNativeNeedFill = false;
                    handler.removeMessages(1);
                    List<NativeAd2> adList = new ArrayList();
                    adList.add(adSource);
                    listener.onNativeAdsLoaded(adList);
                }
                listener.onNativeAdFilled(5, System.currentTimeMillis() - requestTime);
            }
        }

        @Override
        public final void onAdError(NativeAdLoader ad, AdError2 adError) {
            // If the list request already failed, both sources have failed and the load is
            // reported with code 3.
            isNativeError = true;
            if (isDLError) {
                handler.removeMessages(1);
                isLoading = false;
                reportLoadResult(3);
            }
        }

        @Override
        public final void onAdClick(NativeAdLoader ad) {
        }
    };
    private AdsListener adsListener = new AdsListener() {

        @Override
        public final void onAdsArrival() {
            // Cancelling the timeout first keeps a late message 1 from reporting failure after
            // success.
            handler.removeMessages(1);
            isLoading = false;
            // Ads are handed over only when at least one is still valid, but onLoadSuccess is
            // called either way.
            if (adListManager.getValidCount() > 0) {
                hasCache = true;
                List<NativeAd2> adList = adListManager.getValidAds();
                notifyAdsLoaded(adList);
            }
            if (adSource != null && TextUtils.equals("fb", adSource.getPlacementId()) && isNativeNeedFill) {
                isNativeNeedFill = false;
                handler.removeMessages(1);
                List<NativeAd2> adList = new ArrayList();
                adList.add(adSource);
                listener.onNativeAdsLoaded(adList);
            }
            listener.onLoadSuccess(enabled, System.currentTimeMillis() - requestTime);
        }

        @Override
        public final void onAdsError() {
            // With no native fill pending, or after it failed, the load fails with code 4. If a
            // native ad is already held, it is delivered when it passes the check and code 6 is
            // reported. If the native load is still running, nothing is reported here and its
            // callback or the timeout ends the load.
            isDLError = true;
            if (isNativeError || !isNativeNeedFill) {
                handler.removeMessages(1);
                isLoading = false;
                reportLoadResult(4);
            }
            if (isNativeNeedFill && adSource != null) {
                handler.removeMessages(1);
                isLoading = false;
                if (adSource != null && TextUtils.equals("fb", adSource.getPlacementId()) && isNativeNeedFill) {
                    isNativeNeedFill = false;
                    handler.removeMessages(1);
                    List<NativeAd2> adList = new ArrayList();
                    adList.add(adSource);
                    listener.onNativeAdsLoaded(adList);
                }
                listener.onNativeAdFilled(6, System.currentTimeMillis() - requestTime);
            }
        }
    };

    public final void start() {
        // Resetting enabled makes the next results count as a first page again.
        this.enabled = true;
        this.listener.onLoadStart(this.enabled);
        loadAds(1);
        if (this.isNativeNeedFill) {
            this.isNativeError = false;
            this.nativeAdLoader.load();
            // Arming again replaces the timer loadAds just set, so one 10-second timer covers both
            // loads.
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessageDelayed(1, 10000);
        }
    }

    public final void loadAds(int pageIndex) {
        // Reset on every call, so reported times run from the latest loadAds.
        this.requestTime = System.currentTimeMillis();
        if (!CommonUtils.isNetworkAvailable(this.context.getApplicationContext())) {
            // Offline, no request is sent; one second later message 2 reports failure with code 1.
            this.handler.sendEmptyMessageDelayed(2, 1000);
        } else if (!this.isLoading) {
            if (this.adListManager == null) {
                this.adListManager = new AdListManager(this.placementId, this.context, this.adsListener);
            }
            boolean hasMorePages;
            AdListResponse adResp = this.adListManager.adResponse;
            // Page count is the ceiling of totalCount / pageSize, with a non-positive total or a
            // zero page size read as 1. Example: total 45 and page size 20 give 2 remainder 5, so
            // 3 pages; a response at page 3 then means no more pages.
            if (adResp != null) {
                int totalCount;
                int pageSize;
                if (adResp.totalCount <= 0) {
                    totalCount = 1;
                } else {
                    totalCount = adResp.totalCount;
                }
                if (adResp.pageSize == 0) {
                    pageSize = 1;
                } else {
                    pageSize = adResp.pageSize;
                }
                int pageCount = totalCount / pageSize;
                if (totalCount % pageSize != 0) {
                    pageCount++;
                }
                if (adResp.pageIndex + 1 > pageCount) {
                    hasMorePages = false;
                } else {
                    hasMorePages = true;
                }
            } else {
                // Before any response, more pages are assumed.
                hasMorePages = true;
            }
            // The first page is requested even at the end; only later pages stop there.
            if (!hasMorePages && pageIndex > 1) {
                this.listener.onNoMoreAds();
            } else if (this.hasCache && (this.adListManager.getValidCount() > 0)) {
                notifyAdsLoaded(this.adListManager.getValidAds());
            } else {
                this.listener.onLoadStart(this.enabled);
                this.isLoading = true;
                this.pageIndex = pageIndex;
                // If the manager still has a request in progress, no new one is sent, and
                // isLoading stays set until a callback or the timeout clears it.
                if (!this.adListManager.isRequesting) {
                    this.isDLError = false;
                    this.adListManager.hasLoaded = false;
                    // Cleared before the request, so getValidCount sees nothing from the previous
                    // page until the new response arrives.
                    this.adListManager.cachedAds.clear();
                    AdRequestManager.getInstance(this.adListManager.context.getApplicationContext()).requestAds(
                            this.adListManager.placementId, "offerwall", pageIndex, AdRequestManager.defaultType, "native_",
                            this.adListManager.responseListener, "normal", 20);
                    this.handler.removeMessages(1);
                    this.handler.sendEmptyMessageDelayed(1, 10000);
                }
            }
        }
    }

    /**
     * Passes enabled as the firstPage flag, with the time since the last loadAds.
     */
    private void reportLoadResult(int errorCode) {
        this.listener.onLoadFailed(this.enabled, errorCode, System.currentTimeMillis() - this.requestTime);
    }

    private void notifyAdsLoaded(List<NativeAd2> adList) {
        // Cleared before the listener runs, so these ads are handed over once.
        this.hasCache = false;
        this.listener.onAdsLoaded(adList);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Fires when no result arrived within 10 seconds, and clears isLoading so the next loadAds
        // can send a request.
        if (msg.what == 1) {
            isLoading = false;
            reportLoadResult(2);
        } else if (msg.what == 2) {
            reportLoadResult(1);
        }
        // Returning false lets the Handler's own handleMessage run as well; for a plain Handler
        // that method does nothing.
        return false;
    }

    public final void stop() {
        if (this.adListManager != null) {
            // With the listener detached, callbacks the manager has already posted do nothing.
            this.adListManager.listener = null;
            this.adListManager.cachedAds.clear();
            try {
                LocalBroadcastManager.getInstance(this.adListManager.context).unregisterReceiver(this.adListManager.preparseReceiver);
            } catch (Exception e) {
            }
        }
        if (this.nativeAdLoader != null) {
            this.nativeAdLoader.destroy();
        }
        this.handler.removeMessages(1);
    }
}
