/*
 * Tests the two loaders that fill from the ad server. CachedAdLoader asks for as many ads as it
 * has free room and hands them out one by one. CpmbAdLoader sends a cpmb request and ends its
 * first fill with five ads.
 */
package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static com.duapps.ad.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.duapps.ad.nativead.NativeAd2;
import com.duapps.adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerChannelsTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void serverListChannelAsksForItsFreeRoomAndHandsOutAds() throws Exception {
        // The fourth argument, 3, is the room the first request asks for with size=3.
        final CachedAdLoader loader = new CachedAdLoader(app(), 7, 0L, 3, "7");
        loader.setNotifyEnabled(true);
        await(() -> loader.getWeight() == 3);
        assertTrue(server.getRequests().get(0).contains("size=3"));
        NativeAd2 ad = (NativeAd2) loader.getAd();
        assertEquals("Native app 1", ad.getClickUrl());
        // Taking one ad drops the weight from 3 to 2, leaving one free slot, so the next refill
        // asks with size=1.
        assertEquals(2, loader.getWeight());
        // A second refill after a full answer asks again, so the request guard was released.
        loader.setNotifyEnabled(true);
        await(() -> server.getRequests().size() == 2);
        assertTrue(server.getRequests().get(1).contains("size=1"));
    }

    @Test
    public void cpmbChannelKeepsAtMostFiveAds() throws Exception {
        final CpmbAdLoader loader = new CpmbAdLoader(app(), 10, 0L, "10");
        loader.setNotifyEnabled(true);
        await(() -> loader.getWeight() > 0);
        // The wait stops at any weight above 0, so this checks that the first fill is exactly 5.
        assertEquals(5, loader.getWeight());
        assertTrue(server.getRequests().get(0).contains("type=cpmb"));
        assertEquals("Cpmb app 1", ((NativeAd2) loader.getAd()).getClickUrl());
    }
}
