package com.duapps.ad;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens an ad: starts its app when installed, otherwise opens its store link (pre-parsed when
 * available, else the ad URL with its macros replaced) and tracks the install.
 */
public class AdUpdater {
    private final Context context;

    public AdUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    public void open(DownloadAd ad) {
        AdInfo info = ad.info;
        AdPreloader.reportClick(context, info.type, ad.extra);
        if (!TextUtils.isEmpty(info.packageName) && CommonUtils.isPackageInstalled(context, info.packageName)) {
            CommonUtils.openApp(context, info.packageName);
            return;
        }
        ParseResult parsed = CacheManager.getInstance(context).getParseResult(info.id);
        String url = parsed != null ? parsed.url : UrlMacroReplacer.getInstance(context).getExchangeUrl(ad.url, null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        PackageInstallTracker.getInstance(context).track(info.packageName, info.title, ad.extra);
        ad.markHandled();
        IntentUtils.openUri(context, Uri.parse(url));
    }
}
