/*
 * Keeps a synchronized queue of AdInfo records fetched from the ad server and turns them, one at a
 * time, into CachedAdView objects. setNotifyEnabled requests only as many ads as the free capacity
 * allows, measured by getWeight. The load callback drops apps that are already installed (unless
 * their state is 2) and anything AdFilter rejects, then appends the rest. getAd takes valid
 * entries from the head of the queue. A local broadcast receiver evicts entries whose pre-parse
 * did not succeed. The loading, ready and requested flags, and innerListener, belong to the base
 * class and are shared across these paths.
 */
package com.duapps.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Cached ad loader.
 *
 */
public class CachedAdLoader extends BaseAd {

    private static final String logTag = "en";
    /**
     * Read by request, poll and broadcast paths; every iteration runs inside synchronized
     * (cachedAds), because the synchronized wrapper does not lock iterators.
     */
    private final List<AdInfo> cachedAds = Collections.synchronizedList(new ArrayList<AdInfo>());

    @Override
    public Object getAd() {
        return pollCachedAd();
    }

    /**
     * 缓存容量
     */
    private int cacheCapacity;

    /**
     * 广告加载回调
     */
    RequestCallback<AdListResponse> loadCallback = new RequestCallback<AdListResponse>() {
        // Responses with a status other than 200 are dropped without notifying the listener. When
        // filtering leaves nothing, the empty result is only reported to stats.
        @Override
        public final void onSuccess(int status, AdListResponse adListResponse) {
            loading = false;
            if (status != 200) {
                return;
            }

            List<AdInfo> adInfos = new ArrayList<AdInfo>();
            List<AdInfo> infos = adListResponse.ads;
            for (AdInfo info : infos) {
                // 已安装且状态不为2的app跳过 不显示
                if (CommonUtils.isPackageInstalled(context, info.packageName) && info.state != 2) {
                    // Same test as in getWeight, so anything kept here also counts toward capacity
                    // until the app gets installed.
                    continue;
                }
                adInfos.add(info);
            }

            final List<AdInfo> ads = AdFilter.filter(context, adInfos);
            int vaildCount = ads.size();
            if (vaildCount <= 0) {
                AdStatsReporter.reportNoValidAds(context, adSlot);
                return;
            }

            synchronized (cachedAds) {
                cachedAds.addAll(ads);
            }
        }

        // Marks the loader ready so callers stop waiting, and reports the error unless the request
        // has expired.
        @Override
        public final void onError(int errorCode, String error) {
            ready = true;
            loading = false;
            if (!expired && innerListener != null) {
                innerListener.onAdError(new AdError2(errorCode, error));
            }
        }

        @Override
        public final void onFinish() {
            loading = true;
            requested = true;
        }
    };

    /**
     * Returns early with no network, with the cache disabled (reported as CACHE_DISABLED), with a
     * load in progress, or when the cache is already full.
     */
    @Override
    public final void setNotifyEnabled(boolean enabled) {
        super.setNotifyEnabled(enabled);

        if (!CommonUtils.isNetworkAvailable(context)) {
            return;
        }

        // 是否缓存广告
        boolean enabledCache = AdConfig.isCacheEnabled(context.getApplicationContext());
        if (!enabledCache) {
            ready = true;
            loading = false;
            if (innerListener != null) {
                innerListener.onAdError(AdError2.CACHE_DISABLED);
            }
            return;
        }

        if (loading) {
            return;
        }

        final int weight = getWeight();
        if (cacheCapacity - weight <= 0) {
            return;
        }

        int os = 1;
        String status = "online";
        // Asks only for the free space. Example: capacity 5 with 2 valid ads cached requests 3;
        // with 5 or more cached, the check above has already returned.
        int size = cacheCapacity - weight;
        String mark = AdRequestManager.requestMark;
        // placementId must be numeric, or Integer.valueOf throws NumberFormatException.
        int pos = Integer.valueOf(placementId);
        // Status "online", os 1 and the shared request mark go straight to AdRequestManager; the
        // result arrives in loadCallback.
        AdRequestManager.getInstance(context).loadAds(pos, status, os, size, mark, loadCallback);
    }

    /**
     * Counts usable cached ads and prunes the queue as it goes. It removes nulls, apps already
     * installed (unless their state is 2) and entries whose isValid() is false. With the cache
     * disabled it returns 0 and leaves the list untouched.
     */
    @Override
    public final int getWeight() {
        int count = 0;

        if (AdConfig.isCacheEnabled(context.getApplicationContext())) {
            synchronized (cachedAds) {
                for (final Iterator<AdInfo> it = cachedAds.iterator(); it.hasNext(); ) {
                    final AdInfo info = it.next();
                    if (info == null) {
                        it.remove();
                        continue;
                    }
                    String pkg = info.packageName;
                    if (!(CommonUtils.isPackageInstalled(context, pkg) && info.state != 2) &&
                            info.isValid()) {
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
        return this.cacheCapacity;
    }

    /**
     * broadcast to notify preparse change status
     */
    BroadcastReceiver preparseResultReceiver = new BroadcastReceiver() {
        // When parse_result_type is anything but RESULT_PARSED, every entry with the matching id
        // is removed. A missing type extra defaults to 0 and is treated the same way.
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CacheManager.ACTION_PREPARSE_RESULT.equals(action)) {
                long adId = intent.getLongExtra("ad_id", -1L);
                int type = intent.getIntExtra("parse_result_type", 0);
                // 用于更新cachedAds中ads的数据
                if (cachedAds != null && cachedAds.size() > 0) {
                    synchronized (cachedAds) {
                        Iterator<AdInfo> itor = cachedAds.iterator();
                        while (itor.hasNext()) {
                            AdInfo bean = itor.next();
                            if (bean.id == adId && type != CacheManager.RESULT_PARSED) {
                                itor.remove();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Registration failures are swallowed, so the loader still works, only without pre-parse
     * eviction.
     */
    public CachedAdLoader(Context context, int pageId, long inteval, int cacheCapacity, String adSlot) {
        super(context, pageId, inteval, adSlot);

        this.cacheCapacity = cacheCapacity;

        try {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(preparseResultReceiver,
                    new IntentFilter(CacheManager.ACTION_PREPARSE_RESULT));
        } catch (Exception e) {
            // registration failure is ignored
        }
    }

    /**
     * Removes entries from the head until one is valid, so invalid entries are discarded for good.
     * Each call with the cache enabled reports OK or FAIL. Type 2 ads start a pre-parse before
     * being wrapped. Returns null when the cache is disabled or no valid entry remains.
     */
    private CachedAdView pollCachedAd() {
        CachedAdView ad = null;
        boolean enabledCache = AdConfig.isCacheEnabled(context.getApplicationContext());
        if (enabledCache) {
            AdInfo adInfo = null;
            synchronized (cachedAds) {
                while (cachedAds.size() > 0) {
                    adInfo = cachedAds.remove(0);
                    if (adInfo != null && adInfo.isValid()) {
                        break;
                    } else {
                        adInfo = null;
                    }
                }
            }
            if (adInfo == null) {
                AdStatsReporter.reportPollResult(context, "FAIL", adSlot);
            } else {
                AdStatsReporter.reportPollResult(context, "OK", adSlot);
            }
            if (adInfo != null) {
                switch (adInfo.type) {
                    // 需要进行预解析
                    case 2:
                        CacheManager.getInstance(context).preParse(adInfo);
                        break;
                }
                ad = new CachedAdView(context, adInfo, innerListener, placementId);
            }
        }
        return ad;
    }
}
