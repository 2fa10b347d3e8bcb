/*
 * Follows an ad URL in a WebView and reports one ParseResult through the Callback. load arms a
 * total timer, and each finished page arms a shorter idle timer. Any redirect or new page cancels
 * the idle timer. finish reports only the first outcome: store link, non-web scheme, load error,
 * idle or total timeout. WebViewClientImpl turns WebView events into calls on its helper.
 */
package com.duapps.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows an ad URL in a WebView until it reaches an app store link. Success when a store link
 * comes up; failure when the page settles elsewhere (idle timeout), fails to load, or the whole
 * parse runs past the total timeout.
 */
public class WebHelper {
    /**
     * ParseResult.status values.
     */
    static final int STATUS_MARKET = 1;
    /**
     * A page settled without reaching a store link.
     */
    static final int STATUS_NO_MARKET = 2;
    static final int STATUS_TIMEOUT = 3;
    /**
     * A load error, or a redirect to a scheme other than http or https.
     */
    static final int STATUS_ERROR = 4;

    public interface Callback {
        void onParseSuccess(ParseResult result);

        void onParseFailure(ParseResult result);
    }

    final Context context;
    final WebView webView;
    final Callback callback;
    /**
     * Both timers post here, so a single removeCallbacksAndMessages(null) cancels them together.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long totalTimeout = 30000L;
    private long idleTimeout = 2000L;
    private ParseResult result;
    /**
     * Starts true, so finish does nothing before the first load, while result is still null.
     */
    private boolean finished = true;

    public WebHelper(Context context, WebView webView, Callback callback) {
        this.context = context;
        this.webView = webView;
        this.callback = callback;
    }

    public void setTimeouts(long totalTimeout, long idleTimeout) {
        this.totalTimeout = totalTimeout;
        this.idleTimeout = idleTimeout;
    }

    /**
     * Starts following url with the headers the ad asks for.
     */
    public void load(String url, AdInfo info) {
        // A fresh result per load, so an earlier parse's URL or title is not carried over.
        result = new ParseResult();
        result.url = url;
        result.timestamp = System.currentTimeMillis();
        finished = false;
        // Clears timers left by a previous load before arming the new total timeout.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(totalTimeoutTask, totalTimeout);
        CommonUtils.loadUrlWithHeaders(webView, url, info);
    }

    private final Runnable totalTimeoutTask = new Runnable() {
        @Override
        public void run() {
            finish(false, STATUS_TIMEOUT, null);
        }
    };

    private final Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            finish(false, STATUS_NO_MARKET, null);
        }
    };

    static boolean isMarketUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "market".equals(uri.getScheme())
                || ("play.google.com".equals(uri.getHost()) && url.contains("/store/apps"));
    }

    /**
     * Only the first call after load reports; later ones (a late timer, a second error) return at
     * once.
     */
    void finish(boolean success, int status, String url) {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacksAndMessages(null);
        result.status = status;
        if (url != null) {
            result.url = url;
        }
        if (success) {
            result.type = 1;
            callback.onParseSuccess(result);
        } else {
            callback.onParseFailure(result);
        }
    }

    /**
     * Follows each redirect; a store link ends the parse.
     */
    boolean onRedirect(String url) {
        // Any navigation means the page has not settled, so a pending idle failure is cancelled.
        handler.removeCallbacks(idleTask);
        if (isMarketUrl(url)) {
            finish(true, STATUS_MARKET, url);
            return true;
        }
        String scheme = Uri.parse(url).getScheme();
        // A scheme such as "intent" cannot be followed further here, so the parse fails with that
        // URL.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            finish(false, STATUS_ERROR, url);
            return true;
        }
        // The last web URL reached is kept, so a timeout reports how far the chain got.
        result.url = url;
        // False lets the WebView load the URL itself.
        return false;
    }

    /**
     * helper must be set before this client is attached, or every callback throws
     * NullPointerException.
     */
    public class WebViewClientImpl extends WebViewClient {
        /**
         * The helper this client reports to.
         */
        WebHelper helper;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return helper.onRedirect(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isMarketUrl(url)) {
                // The store link is not loaded in the WebView; it only ends the parse.
                view.stopLoading();
                helper.finish(true, STATUS_MARKET, url);
                return;
            }
            handler.removeCallbacks(idleTask);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After the parse ends, pages still finishing arm no new idle timer.
            if (!helper.finished) {
                helper.result.title = view.getTitle();
                handler.removeCallbacks(idleTask);
                // Rearming from scratch means the idle timeout counts from the latest finished
                // page.
                handler.postDelayed(idleTask, idleTimeout);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            helper.finish(false, STATUS_ERROR, failingUrl);
        }
    }
}
