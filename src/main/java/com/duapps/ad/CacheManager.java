/*
 * Keeps one shared parser of ad URLs. preParse loads each new ad's URL in a hidden AdWebView on
 * the main thread. The handler's callbacks store a success, then end the parse by broadcasting its
 * outcome and destroying the view. The results map feeds getParseResult, and the parsing map marks
 * ads still loading so a second request for the same id does not start another view. Both maps are
 * guarded by the instance's lock.
 */
package com.duapps.ad;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pre-parses ad URLs in hidden AdWebViews, keeps the results, and tells the ad caches through the
 * local broadcast "action_notify_preparse_cache_result" (long "ad_id", int "parse_result_type":
 * 1 parsed, 2 failed).
 */
public class CacheManager {
    public static final String ACTION_PREPARSE_RESULT = "action_notify_preparse_cache_result";
    static final int RESULT_PARSED = 1;
    static final int RESULT_FAILED = 2;

    private static CacheManager instance;
    private final Context context;
    /**
     * Filled by onSuccess; entries stay for the life of the instance.
     */
    private final Map<Long, ParseResult> results = new HashMap<>();
    /**
     * Web views still loading, by ad id; finish removes them.
     */
    private final Map<Long, AdWebView> parsing = new HashMap<>();

    private CacheManager(Context context) {
        this.context = context;
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context.getApplicationContext());
        }
        return instance;
    }

    public void preParse(List<AdInfo> ads) {
        for (AdInfo info : ads) {
            preParse(info);
        }
    }

    public void preParse(final AdInfo info) {
        if (info == null || info.url == null) {
            return;
        }
        // The WebView must be created and driven on the main thread.
        TaskScheduler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (CacheManager.this) {
                    // An ad parsed before gets its success broadcast again at once, rather than a
                    // new load.
                    if (results.containsKey(info.id)) {
                        notifyResult(info.id, RESULT_PARSED);
                        return;
                    }
                    // A parse already running for this id will broadcast its outcome, which serves
                    // this request too.
                    if (parsing.containsKey(info.id)) {
                        return;
                    }
                }
                AdWebView webView = new AdWebView(context);
                webView.adInfo = info;
                webView.setParseResultHandler(handler);
                // All these steps run on the main thread, so no second run for the same id slips
                // between the check above and this put.
                synchronized (CacheManager.this) {
                    parsing.put(info.id, webView);
                }
                webView.webHelper.load(info.url, info);
            }
        });
    }

    /**
     * The parsed store link of an ad, or null.
     */
    public synchronized ParseResult getParseResult(long adId) {
        return results.get(adId);
    }

    private final ParseResultHandler handler = new ParseResultHandler() {
        @Override
        public void onSuccess(AdInfo info, ParseResult result) {
            synchronized (CacheManager.this) {
                results.put(info.id, result);
            }
        }

        @Override
        public void onResult(AdInfo info, ParseResult result) {
            finish(info, RESULT_PARSED);
        }

        @Override
        public void onFailure(AdInfo info, ParseResult result) {
            finish(info, RESULT_FAILED);
        }
    };

    private void finish(AdInfo info, int resultType) {
        final AdWebView webView;
        synchronized (this) {
            // Null when this ad has finished already; the broadcast is still sent, but no view is
            // destroyed twice.
            webView = parsing.remove(info.id);
        }
        notifyResult(info.id, resultType);
        if (webView != null) {
            TaskScheduler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    WebViewUtils.stopWebView(webView, true);
                    webView.destroy();
                }
            });
        }
    }

    private void notifyResult(long adId, int resultType) {
        Intent intent = new Intent(ACTION_PREPARSE_RESULT);
        intent.putExtra("ad_id", adId);
        intent.putExtra("parse_result_type", resultType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
