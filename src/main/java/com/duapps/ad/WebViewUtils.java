package com.duapps.ad;

import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * Utilities class for WebView
 */
public final class WebViewUtils {

    /**
     * Convenience method to stop the WebView.
     * Optionally can clear the content as well.
     *
     * @param webView WebView to stop
     * @param isClear if true, then we will clear the webView (and stop it), else, we will just pause it.
     */
    public static void stopWebView(@NonNull WebView webView, boolean isClear) {
        if (isClear) {
            webView.stopLoading();
            webView.loadUrl("");
        }
        // onPause runs in both cases. Clearing only adds stopping the load and replacing the page
        // first.
        webView.onPause();
    }
}
