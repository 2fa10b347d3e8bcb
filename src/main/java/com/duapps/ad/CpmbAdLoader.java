/*
 * Loads native ads through AdRequestManager into a small synchronized queue and hands them out one
 * at a time as CachedAdView objects. setNotifyEnabled starts a request only when the network is
 * up, the source is enabled, no usable ad is queued and no load is marked in progress. The
 * callback then filters the response and refills the queue with up to five ads. getWeight prunes
 * stale entries and counts usable ones, while getAd removes entries from the front until it finds
 * a valid one. The loading, ready, requested and expired flags and the listener are shared between
 * the callback and these methods.
 */
package com.duapps.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CpmbAdLoader extends BaseAd {
    private static final String TAG = "z";
    private final List<AdInfo> pendingAds;
    RequestCallback<AdListResponse> loadCallback = new RequestCallback<AdListResponse>() {
        @Override
        public final void onSuccess(int status, AdListResponse adListResponse) {
            // Any status other than 200 is treated as no fill and takes the same error path as an
            // empty list.
            if (status != 200) {
                onError(AdError2.NO_FILL.getErrorCode(), AdError2.NO_FILL.getErrorMessage());
                return;
            }
            CpmbAdLoader.this.loading = false;
            // Drop ads for apps that are already installed, unless openType is 2
            List<AdInfo> arrayList = new ArrayList<>();
            Iterator<AdInfo> it = adListResponse.ads.iterator();
            while (it.hasNext()) {
                AdInfo adInfo = it.next();
                if (!CommonUtils.isPackageInstalled(context, adInfo.packageName) || adInfo.openType == 2) {
                    arrayList.add(adInfo);
                }
            }
            arrayList = AdFilter.filter(context, arrayList);
            // Reached when the install check and AdFilter together leave nothing, and this slot is
            // reported as no fill before the listener is told.
            if (arrayList.size() <= 0) {
                AdStatsReporter.reportNoFill(context, adSlot);
                onError(AdError2.NO_FILL.getErrorCode(), AdError2.NO_FILL.getErrorMessage());
                return;
            }
            // Locking the list object makes the clear and refill one step for pollAd and
            // getWeight, which lock the same object.
            synchronized (CpmbAdLoader.this.pendingAds) {
                // New results replace the previous queue rather than adding to it.
                CpmbAdLoader.this.pendingAds.clear();
                // Cache at most five ads
                for (int i = 0; i < arrayList.size() && i < 5; i++) {
                    CpmbAdLoader.this.pendingAds.add(arrayList.get(i));
                }
            }
        }

        @Override
        public final void onError(int code, String message) {
            CpmbAdLoader.this.ready = true;
            CpmbAdLoader.this.loading = false;
            // The error reaches the listener only if the loader has not expired and a listener is
            // set.
            if (!(CpmbAdLoader.this.expired || CpmbAdLoader.this.innerListener == null)) {
                CpmbAdLoader.this.innerListener.onAdError(new AdError2(code, message));
            }
        }

        @Override
        public final void onFinish() {
            CpmbAdLoader.this.loading = true;
            CpmbAdLoader.this.requested = true;
        }
    };

    @Override
    public Object getAd() {
        return pollAd();
    }

    public CpmbAdLoader(Context context, int adSlot, long wait, String placementId) {
        super(context, adSlot, wait, placementId);
        // The synchronized wrapper only guards single calls, so iteration and multi-step changes
        // in this class still lock the list explicitly.
        this.pendingAds = Collections.synchronizedList(new LinkedList());
    }

    private CachedAdView pollAd() {
        AdInfo adInfo = null;
        // With the source disabled, nothing is removed and no poll result is reported.
        if (!SdkConfig.isCpmbEnabled(this.context.getApplicationContext())) {
            return null;
        }
        synchronized (this.pendingAds) {
            // Discarded null or invalid entries are not put back. For example, with [invalid,
            // valid, valid] the second ad is returned and one ad stays queued.
            while (this.pendingAds.size() > 0) {
                adInfo = this.pendingAds.remove(0);
                if (adInfo != null && adInfo.isValid()) {
                    break;
                }
                adInfo = null;
            }
        }
        // Reported on every poll while the source is enabled, including when the queue is empty.
        AdStatsReporter.reportPollResult(this.context, adInfo == null ? "FAIL" : "OK", this.adSlot);
        return adInfo != null ? new CachedAdView(this.context, adInfo, this.innerListener, this.placementId) : null;
    }

    @Override
    public final void setNotifyEnabled(boolean enabled) {
        super.setNotifyEnabled(enabled);
        // Without a network, only the base class call takes effect.
        if (!CommonUtils.isNetworkAvailable(this.context)) {
            return;
        }
        if (!SdkConfig.isCpmbEnabled(this.context.getApplicationContext())) {
            this.ready = true;
            this.loading = false;
            if (this.innerListener != null) {
                this.innerListener.onAdError(AdError2.SOURCE_DISABLED);
            }
        } else if (getWeight() > 0) {
            new StringBuilder("Cpmb validAdCount is").append(getWeight());
        } else if (!this.loading) {
            AdRequestManager.getInstance(this.context).requestAds(this.adSlot, "native", 1, AdRequestManager.defaultType,
                    "native_", this.loadCallback, "cpmb", 20);
        }
    }

    @Override
    public final int getWeight() {
        int count = 0;
        if (!SdkConfig.isCpmbEnabled(this.context.getApplicationContext())) {
            return 0;
        }
        synchronized (this.pendingAds) {
            // Uses the same install and openType rule as onSuccess, plus isValid, so counting also
            // removes entries that are no longer usable.
            Iterator<AdInfo> it = this.pendingAds.iterator();
            while (it.hasNext()) {
                AdInfo adInfo = it.next();
                if (adInfo == null) {
                    it.remove();
                } else {
                    if ((!CommonUtils.isPackageInstalled(this.context, adInfo.packageName) || adInfo.openType == 2) && adInfo.isValid()) {
                        count++;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        return count;
    }

    @Override
    public final int getCapacity() {
        // Capacity is fixed at one ad.
        return 1;
    }
}
