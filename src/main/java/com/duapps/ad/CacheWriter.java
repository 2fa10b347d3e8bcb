/*
 * Stores the ads of a list response in the cache table that AdDiskCache reads. The purge comes
 * first: rows older than the configured cache duration are deleted. Then one row is written for
 * each ad flagged preParse 1 that has a non-empty package name. All errors are swallowed, so a
 * failed run leaves the cache partly updated at worst.
 */
package com.duapps.ad;

import android.content.ContentValues;
import android.text.TextUtils;

import com.duapps.ad.stats.DuAdCacheProvider;

/**
 * 缓存写入单元
 */
final class CacheWriter implements Runnable {

	final AdDiskCache cacheManager;
	final AdListResponse response;

	CacheWriter(AdDiskCache cacheManager, AdListResponse response) {

		this.cacheManager = cacheManager;
		this.response = response;
	}

	@Override
	public final void run() {
		// A null or empty response returns at once, so expired rows stay until a later non-empty
		// write.
		if (response == null || response.ads == null || response.ads.size() == 0) {
			return;
		} else {
			// 删除过期缓存
			long adCacheDuration = AdConfig.getCacheDuration(cacheManager.context);
			long expiredTime = System.currentTimeMillis() - adCacheDuration;
			// A failed purge is ignored so that writing still goes ahead.
			try {

				cacheManager.context.getContentResolver().delete(
				        DuAdCacheProvider.getUri(cacheManager.context, DuAdCacheProvider.TABLE_CACHE), "ctime<?",
				        new String[] {
					        Long.toString(expiredTime)
				        }
				);
			} catch (Throwable t) {}
			// 写入缓存
			try {

				for (AdInfo ai : response.ads) {

					// Only ads with preParse equal to 1 are cached; every other value is skipped.
					if (ai.preParse != 1) {
						continue;
					}

					// 需要缓存
					DownloadAd ad = new DownloadAd(ai);

					if (TextUtils.isEmpty(ai.packageName)) {

						// 包名为空,不做缓存
						continue;
					}

					// The row is keyed by the package name in the pkgName column: update first, and insert
					// only when no row matched, so each package keeps one row. A failure skips just
					// this ad.
					try {
						ContentValues cv = new ContentValues(5);
						cv.put("ad_id", ad.info.adId);
						cv.put("pkgName", ai.packageName);
						cv.put("data", DownloadAd.toJson(ad).toString());
						// This stamp is what later reads and purges compare against the
						// now-minus-duration cut-off.
						cv.put("ctime", System.currentTimeMillis());
						int updates = cacheManager.context.getContentResolver().update(
						        DuAdCacheProvider.getUri(cacheManager.context, DuAdCacheProvider.TABLE_CACHE), cv,
						        "pkgName=?", new String[] {
							        ai.packageName
						        }
						);
						if (updates == 0) {
							cacheManager.context.getContentResolver().insert(
							        DuAdCacheProvider.getUri(cacheManager.context, DuAdCacheProvider.TABLE_CACHE), cv
							);
						}
					} catch (Throwable t) {}
				}
			} catch (Exception e) {}
		}
	}
}
