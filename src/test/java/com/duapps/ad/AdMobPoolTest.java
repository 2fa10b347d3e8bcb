/*
 * Tests the pooled native loader: a refill fills the pool, each getCachedAd call hands out one ad,
 * a click on a bound view reaches the listener's onOpened, and a failed load leaves later refills
 * working. MobileAds.setLoadError(3) makes loads fail in the second test. tearDown resets it to
 * null so the error does not carry over into the next test.
 */
package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static com.duapps.ad.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.duapps.ad.nativead.NativeAd2;
import com.duapps.adserver.AdServer;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdMobPoolTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        MobileAds.setLoadError(null);
        server.stop();
    }

    @Test
    public void fillsThePoolAndHandsOutEachAdOnceWhoseTapReachesTheListener() throws Exception {
        // The fourth argument, 2 here and 1 in the second test, equals the weight each test then
        // waits for.
        final NativeAdLoader loader = new NativeAdLoader(app(), 3, 0L, 2, "unit-3", "native");
        final AtomicBoolean opened = new AtomicBoolean();
        // The listener the waterfall (AdChannelManager) gives each channel.
        loader.setListener(new AdCallback() {
            @Override
            public void onAdError(BaseAd ad, AdError2 adError) {
            }

            @Override
            public void onOpened() {
                opened.set(true);
            }

            @Override
            public void onAdLoaded(NativeAd2 ad) {
            }
        });
        loader.setNotifyEnabled(true);
        // Waits for both pool slots to fill before taking one.
        await(() -> loader.getWeight() == 2);
        NativeAd2 ad = loader.getCachedAd();
        assertEquals("unit-3", ad.getClickUrl());
        assertEquals("admob", ad.getPlacementId());
        // Taking one ad lowers the weight from 2 to 1, so each ad is handed out only once.
        assertEquals(1, loader.getWeight());
        NativeAppInstallAdView view = new NativeAppInstallAdView(app());
        ad.bindView(view);
        // The click on the bound view must reach onOpened of the listener set above.
        view.performClick();
        assertTrue(opened.get());
        loader.destroy();
    }

    @Test
    public void aFailedRequestDoesNotStopTheNextRefill() throws Exception {
        final NativeAdLoader loader = new NativeAdLoader(app(), 3, 0L, 1, "unit-3", "native");
        MobileAds.setLoadError(3);
        loader.setNotifyEnabled(true);
        // With loads failing, the weight stays at 0, so the test waits on ready instead and then
        // expects no cached ad.
        await(() -> loader.ready);
        assertNull(loader.getCachedAd());

        MobileAds.setLoadError(null);
        // Clearing the error and asking again must fill one slot, which shows the failed request
        // did not block the next refill.
        loader.setNotifyEnabled(true);
        await(() -> loader.getWeight() == 1);
        loader.destroy();
    }
}
