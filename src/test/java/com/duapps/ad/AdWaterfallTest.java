/*
 * Tests the channel waterfall that AdFactory builds for an ad type from the channel lists in
 * AdConfig. setUp gives type 7 the order cpmb then online, type 8 only cpmb, and type 11 a
 * facebook channel with its placement. Each test loads one type and waits until the shared
 * listener records either a loaded ad or an error. The cases are falling through an empty channel
 * to the next one, a facebook fill, no fill from any channel, and failing before any request when
 * no network is active.
 */
package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static com.duapps.ad.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.duapps.ad.nativead.NativeAd2;
import com.duapps.adserver.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdWaterfallTest {
    private AdServer server;
    /**
     * loaded and error are written by the listener below and polled by the tests; each test starts
     * with both null because JUnit makes a new instance per test.
     */
    private NativeAd2 loaded;
    private AdError2 error;

    private final AdListener2 listener = new AdListener2() {
        @Override
        public void onAdLoaded(NativeAd2 ad) {
            loaded = ad;
        }

        @Override
        public void onAdError(AdError2 adError) {
            error = adError;
        }

        @Override
        public void onOpened() {
        }

        @Override
        public void onImpression() {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        // cpmb finds nothing for type 7, so the waterfall goes on to the server list ("online").
        AdConfig.update(app(), new JSONObject("{\"channels_7\": [\"cpmb\", \"online\"], \"channels_8\": [\"cpmb\"],"
                + " \"channels_11\": [\"facebook\"], \"fb_placements_11\": [\"fb-11\"]}"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fetches the ad item for adType with the arguments 0, false and "native", and attaches the
     * shared listener before startLoad so results from the load reach it.
     */
    private AdItem load(int adType) {
        AdItem ad = AdFactory.getInstance(app()).getAd(adType, 0, false, "native");
        ad.setAdListener(listener);
        ad.startLoad();
        return ad;
    }

    @Test
    public void theNextChannelFillsWhenTheFirstHasNoAds() throws Exception {
        load(7);
        await(() -> loaded != null || error != null);
        assertEquals(null, error);
        // A CachedAdView here shows the ad came from the online channel after cpmb had nothing for
        // type 7.
        assertTrue(loaded instanceof CachedAdView);
        assertEquals("Native app 1", loaded.getClickUrl());
    }

    @Test
    public void theFacebookChannelLoadsItsPlacement() throws Exception {
        load(11);
        await(() -> loaded != null || error != null);
        assertEquals("fb", loaded.getPlacementId());
        assertEquals("fb-11", loaded.getClickUrl());
    }

    @Test
    public void noAdsAnywhereIsNoFill() throws Exception {
        load(8);
        await(() -> loaded != null || error != null);
        // Type 8 lists only cpmb, which has nothing for it, so the waterfall is expected to end
        // with NO_FILL.
        assertEquals(AdError2.NO_FILL, error);
    }

    @Test
    public void noNetworkFailsAtOnce() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network must make the load report NO_NETWORK, and the empty request
        // log shows no channel reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        load(7);
        await(() -> error != null);
        assertEquals(AdError2.NO_NETWORK, error);
        assertTrue(server.getRequests().isEmpty());
    }
}
