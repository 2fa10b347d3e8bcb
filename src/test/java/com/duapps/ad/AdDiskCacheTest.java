/*
 * Tests the disk cache of ads in two ways: a CacheWriter runs over a hand-built AdListResponse and
 * rows are read back by package name, and an AdDownLoader refills from the local ad server until
 * the cache holds the expected package. Each test gets freshly reset SDK singletons and a running
 * server from SdkTestSupport.startServer, and tearDown stops that server.
 */
package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.duapps.adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdDiskCacheTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds an AdInfo whose adId is id narrowed to int and whose url is a market link for pkg;
     * preParse is the flag the first test varies, 1 for the ad expected in the cache and 0 for the
     * one expected absent.
     */
    private static AdInfo ad(long id, String pkg, int preParse) {
        AdInfo info = new AdInfo();
        info.id = id;
        info.adId = (int) id;
        info.packageName = pkg;
        info.title = "App " + id;
        info.url = "market://details?id=" + pkg;
        info.preParse = preParse;
        info.channel = "download";
        return info;
    }

    @Test
    public void adsMarkedForCacheAreWrittenAndFoundByPackage() {
        AdListResponse response = new AdListResponse();
        response.ads.add(ad(1, "com.example.one", 1));
        response.ads.add(ad(2, "com.example.two", 0));
        AdDiskCache cache = AdDiskCache.getInstance(app());
        new CacheWriter(cache, response).run();

        DownloadAd found = cache.getCachedAd("com.example.one", 0);
        assertEquals("App 1", found.title);
        assertEquals("market://details?id=com.example.one", found.url);
        // The ad written with preParse 0 is expected to get no row, so the lookup returns null.
        assertNull(cache.getCachedAd("com.example.two", 0));

        // A second write of the same package replaces its row.
        response.ads.get(0).title = "App 1 again";
        new CacheWriter(cache, response).run();
        assertEquals("App 1 again", cache.getCachedAd("com.example.one", 0).title);
    }

    @Test
    public void theDownloadChannelWritesWhatTheServerMarks() throws Exception {
        final AdDownLoader loader = new AdDownLoader(app(), 9, 0L, "9");
        loader.setNotifyEnabled(true);
        // Polls until the loader's refill has written com.example.cached2 to the cache; await
        // gives up after 400 rounds of 50 ms looper time.
        SdkTestSupport.await(() -> AdDiskCache.getInstance(app()).getCachedAd("com.example.cached2", 0) != null);
        // Once that refill is done, the loader is expected to report a weight of 4.
        assertEquals(4, loader.getWeight());
    }
}
