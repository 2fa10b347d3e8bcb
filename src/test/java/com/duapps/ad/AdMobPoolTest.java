package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static com.duapps.ad.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.duapps.ad.nativead.NativeAd2;
import com.duapps.adserver.AdServer;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
    public void fillsThePoolAndHandsOutEachAdOnce() throws Exception {
        final NativeAdLoader loader = new NativeAdLoader(app(), 3, 0L, 2, "unit-3", "native");
        loader.setNotifyEnabled(true);
        await(() -> loader.getWeight() == 2);
        NativeAd2 ad = loader.getCachedAd();
        assertEquals("unit-3", ad.getClickUrl());
        assertEquals("admob", ad.getPlacementId());
        assertEquals(1, loader.getWeight());
        loader.destroy();
    }

    @Test
    public void aFailedRequestDoesNotStopTheNextRefill() throws Exception {
        final NativeAdLoader loader = new NativeAdLoader(app(), 3, 0L, 1, "unit-3", "native");
        MobileAds.setLoadError(3);
        loader.setNotifyEnabled(true);
        await(() -> loader.ready);
        assertNull(loader.getCachedAd());

        MobileAds.setLoadError(null);
        loader.setNotifyEnabled(true);
        await(() -> loader.getWeight() == 1);
        loader.destroy();
    }
}
