/*
 * Tests how AdWebView follows an ad's click URL to a final target and reports through a
 * ParseResultHandler, whose callbacks this test records as strings in results. One test drives the
 * WebViewClient by hand: an http hop is left to the WebView, while a market link is taken as the
 * result. The other lets a page finish without leaving its URL and expects a failure once the main
 * looper advances 3 s. It then checks that a CacheManager pre-parse of an ad with the same URL
 * broadcasts a failure carrying that ad's id.
 */
package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static com.duapps.ad.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.duapps.adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdWebViewTest {
    private AdServer server;
    /**
     * Each entry records one callback in order, so a test can compare the whole sequence with a
     * single toString.
     */
    private final List<String> results = new ArrayList<>();
    private final ParseResultHandler handler = new ParseResultHandler() {
        @Override
        public void onSuccess(AdInfo info, ParseResult result) {
            results.add("success " + info.id + " " + result.url);
        }

        @Override
        public void onResult(AdInfo info, ParseResult result) {
            results.add("result " + info.id);
        }

        @Override
        public void onFailure(AdInfo info, ParseResult result) {
            results.add("failure " + info.id + " " + result.status);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets up a WebView with a fresh AdInfo holding id and url, attaches the recording handler,
     * and only then starts the load through webHelper.
     */
    private AdWebView parse(long id, String url) {
        AdWebView webView = new AdWebView(app());
        webView.adInfo = new AdInfo();
        webView.adInfo.id = id;
        webView.adInfo.url = url;
        webView.setParseResultHandler(handler);
        webView.webHelper.load(url, webView.adInfo);
        return webView;
    }

    @Test
    public void aRedirectToTheStoreIsTheResult() {
        AdWebView webView = parse(1, "http://click.example/c?id=1");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false lets the WebView follow the intermediate http redirect itself, and no
        // callback fires for it.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, "http://click.example/hop"));
        // A market URL is intercepted and ends the parse: onSuccess with that URL, then onResult,
        // in that order.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.app"));
        assertEquals("[success 1 market://details?id=com.example.app, result 1]", results.toString());
    }

    @Test
    public void aPageThatSettlesElsewhereFailsAndTheCacheHearsOfIt() throws Exception {
        final List<Long> failed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts with parse_result_type 2 count as failures; the ad id extra
                // defaults to -1 when absent.
                if (intent.getIntExtra("parse_result_type", 0) == 2) {
                    failed.add(intent.getLongExtra("ad_id", -1));
                }
            }
        }, new IntentFilter("action_notify_preparse_cache_result"));
        AdInfo info = new AdInfo();
        info.id = 7L;
        info.url = "http://click.example/landing";
        CacheManager.getInstance(app()).preParse(info);
        // Lets the main looper run what preParse posted before the next WebView is created.
        shadowOf(Looper.getMainLooper()).idle();

        AdWebView webView = parse(2, "http://click.example/landing");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://click.example/landing");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The entry reads ad id 2 followed by status 2.
        assertEquals("[failure 2 2]", results.toString());
        // The pre-parse of the cache gives up after its own 30 s and tells the ad caches by long id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The broadcast awaited carries 7, the id of the AdInfo given to preParse, not the id of
        // the WebView's ad.
        await(() -> failed.contains(7L));
    }
}
