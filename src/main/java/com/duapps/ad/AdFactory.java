/*
 * Hands out ad loaders from one process-wide factory: getInstance lazily creates the singleton
 * around the application context, and getAd either builds a new AdChannelManager or returns the
 * one cached for a scene.
 */
package com.duapps.ad;

import android.content.Context;
import android.util.SparseArray;

/**
 * 广告 SDK 管理的工厂类
 */
public class AdFactory {

    private AdFactory(Context context) {
        appContext = context;
    }

    private Context appContext;

    private static AdFactory instance;

    public static AdFactory getInstance(Context context) {
        synchronized (AdFactory.class) {
            if (instance == null) {
                // Only the first caller's context is used, and only as its application context, so
                // later contexts passed in are ignored.
                instance = new AdFactory(context.getApplicationContext());
            }
        }
        return instance;
    }

    private SparseArray<AdItem> adCache = new SparseArray<AdItem>();

    /**
     * 获取广告管理器, useCache 为 true 时按 scene 缓存并复用
     */
    public AdItem getAd(int scene, int splashStyle, boolean useCache, String pubId) {
        if (!useCache) {
            AdItem ad = new AdChannelManager(appContext, scene, splashStyle, pubId);
            return ad;
        }
        synchronized (adCache) {
            // The cache key is the scene alone, so a later call for a cached scene gets the first
            // instance even if splashStyle or pubId differ.
            if (adCache.indexOfKey(scene) >= 0) {
                return adCache.get(scene);
            }
            AdItem ad = new AdChannelManager(appContext, scene, splashStyle, pubId);
            adCache.put(scene, ad);
            return ad;
        }
    }
}
