/*
 * Runs one ad channel's load cycle on top of BaseAd. setNotifyEnabled starts a request through
 * AdRequestManager, loadCallback turns the answer into a queue of pending ads, and getAd and
 * getWeight drain and prune that queue. The loading flag is set by onFinish and cleared by
 * onSuccess and onError, so a second request cannot start while one is out.
 */
package com.duapps.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The "download" channel: asks the ad server for app ads, writes those marked for it to the
 * on-disk cache, and hands out one CachedAdView per getAd(). A failed load is kept in lastError.
 */
public class AdDownLoader extends BaseAd {
    private static final String TAG = "dl";
    /**
     * Page size sent with each request made by setNotifyEnabled.
     */
    private static final int CAPACITY = 5;
    /**
     * Shared by the request callback and by callers of getAd and getWeight; every multi-step use
     * below holds its lock.
     */
    private final List<AdInfo> pendingAds = Collections.synchronizedList(new LinkedList<AdInfo>());
    /**
     * The error of the last load, or null after a good one.
     */
    public volatile AdError2 lastError;

    RequestCallback<AdListResponse> loadCallback = new RequestCallback<AdListResponse>() {
        @Override
        public void onSuccess(int status, AdListResponse response) {
            loading = false;
            // A non-200 answer arrives with a null response, so this check must come before
            // response.ads is read.
            if (status != 200) {
                fail(new AdError2(status, "ad server answered " + status));
                return;
            }
            List<AdInfo> ads = new ArrayList<>();
            for (AdInfo info : response.ads) {
                // Ads for apps already on the device are dropped, and the rest are tagged with
                // this channel before AdFilter removes invalid ads and repeated packages.
                if (!CommonUtils.isPackageInstalled(context, info.packageName)) {
                    info.channel = "download";
                    ads.add(info);
                }
            }
            ads = AdFilter.filter(context, ads);
            if (ads.isEmpty()) {
                AdStatsReporter.reportNoFill(context, adSlot);
                fail(AdError2.NO_FILL);
                return;
            }
            lastError = null;
            // The whole response, not only the filtered list, is posted to CacheWriter.
            TaskExecutor.post(new CacheWriter(AdDiskCache.getInstance(context), response));
            synchronized (pendingAds) {
                // A good load replaces whatever was left of the previous batch rather than adding
                // to it.
                pendingAds.clear();
                pendingAds.addAll(ads);
            }
        }

        @Override
        public void onError(int code, String message) {
            loading = false;
            fail(new AdError2(code, message));
        }

        @Override
        public void onFinish() {
            // Called as the request starts, so loading stays true until onSuccess or onError
            // clears it.
            loading = true;
            requested = true;
        }
    };

    public AdDownLoader(Context context, int adSlot, long wait, String placementId) {
        super(context, adSlot, wait, placementId);
    }

    private void fail(AdError2 error) {
        lastError = error;
        ready = true;
        // lastError and ready are set either way; only the listener call is skipped once expired
        // is set.
        if (!expired && innerListener != null) {
            innerListener.onAdError(error);
        }
    }

    @Override
    public void setNotifyEnabled(boolean enabled) {
        super.setNotifyEnabled(enabled);
        if (!CommonUtils.isNetworkAvailable(context)) {
            return;
        }
        // No new request while usable ads remain or one is already in flight; without network,
        // nothing is asked at all.
        if (getWeight() > 0 || loading) {
            return;
        }
        AdRequestManager.getInstance(context).requestAds(adSlot, "download", 1, AdRequestManager.defaultType,
                AdRequestManager.requestMark, loadCallback, "download", CAPACITY);
    }

    @Override
    public Object getAd() {
        AdInfo info = null;
        synchronized (pendingAds) {
            // Pops entries from the front, discarding stale ones, until a valid ad is found; for
            // example, a queue of [expired, valid, valid] loses two entries and one valid ad
            // stays.
            while (pendingAds.size() > 0) {
                info = pendingAds.remove(0);
                if (info != null && info.isValid()) {
                    break;
                }
                info = null;
            }
        }
        AdStatsReporter.reportPollResult(context, info == null ? "FAIL" : "OK", adSlot);
        return info != null ? new CachedAdView(context, info, innerListener, placementId) : null;
    }

    @Override
    public int getWeight() {
        int count = 0;
        synchronized (pendingAds) {
            Iterator<AdInfo> it = pendingAds.iterator();
            while (it.hasNext()) {
                AdInfo info = it.next();
                // Counting also prunes: entries that have gone stale, or whose app has since been
                // installed, are removed, so afterwards the weight equals the queue size.
                if (info != null && info.isValid() && !CommonUtils.isPackageInstalled(context, info.packageName)) {
                    count++;
                } else {
                    it.remove();
                }
            }
        }
        return count;
    }

    @Override
    public int getCapacity() {
        return 1;
    }
}
