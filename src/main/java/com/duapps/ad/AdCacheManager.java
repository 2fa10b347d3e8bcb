/*
 * Keeps at most one native ad per integer ad type in a process-wide singleton, and pollAd hands
 * each stored ad out once by removing it as it reads.
 */
package com.duapps.ad;

import android.util.SparseArray;

import com.duapps.ad.nativead.NativeAd2;

public class AdCacheManager {

    /**
     * 广告缓存
     */
    private static AdCacheManager instance;

    private AdCacheManager() {

    }

    public static AdCacheManager getInstance() {
        if (instance == null) {
            synchronized (AdCacheManager.class) {
                if (instance == null) {
                    instance = new AdCacheManager();
                }
            }
        }
        return instance;
    }

    public SparseArray<NativeAd2> cache = new SparseArray<NativeAd2>();

    /**
     * The read and the remove share one lock on the class, so two pollers of the same type cannot
     * both get the ad. Returns null when the type has no entry.
     */
    public final NativeAd2 pollAd(int adType) {
        NativeAd2 ad = null;
        synchronized (AdCacheManager.class) {
            ad = cache.get(adType);
            cache.remove(adType);
        }
        return ad;
    }
}
