/*
 * Looks up a cached ad for a package name in the cache table of a content provider. Only rows
 * newer than the configured cache duration are read, and the first whose stored rtt flag fits the
 * caller's rtt is returned. One instance holding the application context is shared by all callers.
 * CacheWriter uses that instance's context to purge and fill the rows read here.
 */
package com.duapps.ad;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.duapps.ad.stats.DuAdCacheProvider;

import org.json.JSONObject;

/**
 * 
 * 缓存判断处理类
 */
public class AdDiskCache {

    static final String TAG = "k";
    private static AdDiskCache instance;
    Context context;

    /**
     * 单例模式
     * 
     * @param context
     * @return
     */
    public static synchronized AdDiskCache getInstance(Context context) {
        
        if (instance == null) {
            
            // Storing the application context keeps the static instance from holding on to a
            // shorter-lived context passed in by the caller.
            instance = new AdDiskCache(context.getApplicationContext());
        }
        return instance;
    }

    private AdDiskCache(Context context) {

        this.context = context;
    }

    /**
     * 查找缓存数据
     * 
     * @param pkgName
     * @param rtt
     * @return
     */
    public final DownloadAd getCachedAd(String pkgName, int rtt) {
        
        long adCacheDuration = AdConfig.getCacheDuration(context);
        // Rows stamped at or before this cut-off are excluded by the query; e.g. a duration of
        // 3600000 at time 10000000 gives 6400000, so only rows with ctime after that match.
        long expiredTime = System.currentTimeMillis() - adCacheDuration;
        if (!TextUtils.isEmpty(pkgName)) {
            
            Cursor c = null;
            try {
                
                c = context.getContentResolver().query(
                        DuAdCacheProvider.getUri(context, DuAdCacheProvider.TABLE_CACHE), new String[] {
                                "pkgName", "data"
                        },
                        "pkgName=? AND ctime>?", new String[] {
                                pkgName, Long.toString(expiredTime)
                        }, null
                );
                if (c != null) {
                    
                    while (c.moveToNext()) {
                        
                        String adStr = c.getString(1);
                        JSONObject adJson = new JSONObject(adStr);
                        JSONObject adDataJson = adJson.getJSONObject("data");
                        int adRtt = adDataJson.optInt("rtt");
                        // A stored rtt of 0 fits any caller, and a stored rtt of 1 fits only a
                        // caller passing 1; any other stored value is skipped and the next row is
                        // tried.
                        if (adRtt == 0 || (adRtt == 1 && 1 == rtt)) {
                            return DownloadAd.fromJson(adJson);
                        }
                    }
                    // Reached when no row passes the rtt check.
                    return null;
                }
            } catch (Exception e) {} finally {
                
                // Runs on every path, including the early return and a JSON parse failure, which
                // is swallowed so the caller just gets null.
                if (c != null && !c.isClosed()) {
                    
                    c.close();
                }
            }
        }
        return null;
    }
}
