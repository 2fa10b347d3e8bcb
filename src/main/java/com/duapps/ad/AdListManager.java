/*
 * Fetches one placement's ad list, filters it and keeps the result in cachedAds for callers to
 * read. A caller sends the request with responseListener. On a 200 response, the listener filters
 * the ads through AdFilter, replaces the cache with CachedAdView wrappers and posts onAdsArrival
 * or onAdsError to the main thread. preparseReceiver later prunes entries whose pre-parse
 * broadcast reports anything but success. Every access to cachedAds in this class locks on the
 * list itself, and the constructor registers the receiver, which its owner must unregister.
 */
package com.duapps.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.duapps.ad.nativead.NativeAd2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdListManager {
    private static final String TAG = "cv";
    /**
     * Last response with status 200. OfferWallLoader reads its totalCount, pageSize and pageIndex
     * to decide whether another page exists.
     */
    public AdListResponse adResponse;
    public List<NativeAd2> cachedAds = new ArrayList();
    public Context context;
    public boolean isRequesting;
    public AdsListener listener;
    public boolean hasLoaded;
    public int placementId;

    /**
     * Every listener call is posted through handler, so listeners run on the main thread. The null
     * check sits inside each Runnable, so a listener cleared before the Runnable runs is skipped.
     */
    public RequestCallback<AdListResponse> responseListener = new RequestCallback<AdListResponse>() {

        @Override
        public final void onFinish() {
            isRequesting = true;
        }

        @Override
        public final void onError(int errorCode, String msg) {
            isRequesting = false;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onAdsError();
                    }
                }
            });
        }

        @Override
        public final void onSuccess(int statusCode, AdListResponse adListResp) {
            hasLoaded = true;
            isRequesting = false;
            // Any other status only resets the two flags above and posts nothing to the listener.
            if (statusCode == 200) {
                adResponse = adListResp;
                // Installed apps are skipped unless their ad type is 2
                List<AdInfo> adList = new ArrayList();
                for (AdInfo adInfo : adListResp.ads) {
                    if (CommonUtils.isPackageInstalled(context, adInfo.packageName)) {
                        if (adInfo.type == 2) {
                            adList.add(adInfo);
                        }
                    } else {
                        adList.add(adInfo);
                    }
                }
                List<AdInfo> filteredAdList = AdFilter.filter(context, adList);
                synchronized (cachedAds) {
                    // With nothing left, the old cache stays as it was and the listener gets
                    // onAdsError instead of onAdsArrival.
                    if (filteredAdList.size() <= 0) {
                        AdStatsReporter.reportNoValidAds(context, placementId);
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (listener != null) {
                                    listener.onAdsError();
                                }
                            }
                        });
                        return;
                    }
                    // The cache is replaced, not appended to, so it holds only the latest
                    // response.
                    cachedAds.clear();
                    for (AdInfo info : filteredAdList) {
                        cachedAds.add(new CachedAdView(context, info, null, "offerwall"));
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null) {
                            listener.onAdsArrival();
                        }
                    }
                });
            }
        }
    };
    /**
     * Drops a cached ad when a broadcast for its id carries any result other than RESULT_PARSED. A
     * missing ad_id reads as -1 and a missing result as 0.
     */
    public BroadcastReceiver preparseReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (CacheManager.ACTION_PREPARSE_RESULT.equals(intent.getAction())) {
                long adId = intent.getLongExtra("ad_id", -1);
                int flag = intent.getIntExtra("parse_result_type", 0);
                synchronized (cachedAds) {
                    if (cachedAds != null && cachedAds.size() > 0) {
                        // Removal goes through the iterator so the list can shrink while it is
                        // walked. Every entry with the matching id is removed, not only the first.
                        Iterator<NativeAd2> it = cachedAds.iterator();
                        while (it.hasNext()) {
                            NativeAd2 adSource = it.next();
                            if (((AdInfo) adSource.getExtras()).id == adId) {
                                if (flag != CacheManager.RESULT_PARSED) {
                                    it.remove();
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    Handler handler;

    static String getTag() {
        return TAG;
    }

    private AdListManager(int placementId, Context context, AdsListener adsListener, byte b) {
        this.placementId = placementId;
        this.context = context;
        this.listener = adsListener;
        // Bound to the main looper, whichever thread builds this object.
        this.handler = new Handler(Looper.getMainLooper());
        // Registration errors are swallowed. OfferWallLoader.stop unregisters the receiver.
        try {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this.preparseReceiver,
                    new IntentFilter(CacheManager.ACTION_PREPARSE_RESULT));
        } catch (Exception e) {
        }
    }

    public AdListManager(int placementId, Context context, AdsListener adsListener) {
        this(placementId, context, adsListener, (byte) 0);
    }

    /**
     * Install state is checked again at call time, so an app installed after the response stops
     * counting unless its type is 2. Entries that are not CachedAdView, or that have no AdInfo,
     * are not counted.
     */
    public final int getValidCount() {
        int count = 0;
        synchronized (this.cachedAds) {
            for (NativeAd2 adSource : this.cachedAds) {
                if (adSource instanceof CachedAdView) {
                    AdInfo ad = ((CachedAdView) adSource).adInfo;
                    if (ad != null) {
                        String pkg = ad.packageName;
                        if (CommonUtils.isPackageInstalled(this.context, pkg) && ad.type != 2) {
                            continue;
                        }
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns a fresh list of every cached entry with non-null extras and does no install check,
     * so its size can exceed getValidCount. Entries whose preParse is 2 go to CacheManager in one
     * batch, and preparseReceiver listens for their results.
     */
    public final List<NativeAd2> getValidAds() {
        List<NativeAd2> adList = new ArrayList();
        synchronized (this.cachedAds) {
            List<AdInfo> preParseAds = new ArrayList();
            for (NativeAd2 adSource : this.cachedAds) {
                AdInfo info = (AdInfo) adSource.getExtras();
                if (info != null && info.preParse == 2) {
                    preParseAds.add(info);
                }
                if (info != null) {
                    adList.add(adSource);
                }
            }
            if (preParseAds.size() > 0) {
                CacheManager.getInstance(this.context).preParse(preParseAds);
            }
        }
        return adList;
    }
}
