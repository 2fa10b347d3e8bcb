/*
 * A WebView that owns a WebHelper, with JavaScript on but plugins and file access off. It passes
 * the helper's parse success or failure on to a registered handler, tagged with whatever adInfo
 * holds at that moment. Without a handler, results are dropped.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdWebView extends WebView implements WebHelper.Callback {

	private static final String TAG = "bt";

	WebHelper webHelper;

	private Context appContext;
	AdInfo adInfo;
	private ParseResultHandler parseHandler;

	public AdWebView(Context context) {
		super(context);
		appContext = context;
		// This view is given to the helper twice and implements WebHelper.Callback, which is how
		// onParseSuccess and onParseFailure receive results.
		webHelper = new WebHelper(context, this, this);
		webHelper.setTimeouts(30000L, 2000L);
		// config
		WebSettings settings = webHelper.webView.getSettings();
		settings.setAllowContentAccess(true);
		settings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= 11) {
			webHelper.webView.removeJavascriptInterface("searchBoxJavaBridge_");
			webHelper.webView.removeJavascriptInterface("accessibility");
			webHelper.webView.removeJavascriptInterface("accessibilityTraversal");
		}
		// remove plugin
		settings.setPluginState(WebSettings.PluginState.OFF);
		settings.setAllowFileAccess(false);
		// This later call wins, so content access ends up off despite the true set above.
		settings.setAllowContentAccess(false);
		if (Build.VERSION.SDK_INT >= 16) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		// WebViewClientImpl is an inner class, so it must be created through a helper instance;
		// its helper field is then also set explicitly.
		WebHelper.WebViewClientImpl client = webHelper.new WebViewClientImpl();
		client.helper = webHelper;
		webHelper.webView.setWebViewClient(client);
	}

	/**
	 * 设置链接解析的监听器
	 * 
	 * @param handler
	 */
	public void setParseResultHandler(final ParseResultHandler handler) {
		parseHandler = handler;
	}

	@Override
	public final void onParseSuccess(ParseResult result) {
		if (parseHandler != null) {
			// Success reaches the handler twice, as onSuccess then onResult, while failure only
			// calls onFailure. adInfo may still be null here.
			parseHandler.onSuccess(adInfo, result);
			parseHandler.onResult(adInfo, result);
		}
	}

	@Override
	public final void onParseFailure(ParseResult result) {
		if (parseHandler != null) {
			parseHandler.onFailure(adInfo, result);
		}
	}

	@Override
	public void destroy() {
		removeAllViews();
		super.destroy();
	}
}
