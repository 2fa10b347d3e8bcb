/*
 * Tests the offer wall screen and its parts against the local ad server. The first test starts
 * OfferWallActivity with pid 5, then walks its three tabs through the ViewPager. For each fragment
 * it waits for the list adapter to reach the count left after the banner and grids take their
 * share, pages the first tab to its end, and returns to it. The second test checks that
 * OfferWallLoader reports a timed-out page with code 2 and sends a new request on the next start.
 * The third checks that a four-slot grid rebound with fewer ads hides and unhooks the slots left
 * over.
 */
package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static com.duapps.ad.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.duapps.ad.nativead.NativeAd2;
import com.duapps.ad.offerwall.ui.PullUpForMore;
import com.duapps.adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import net.marsvpn.vpn.R;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfferWallTest {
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
    public void eachTabLoadsItsPagesAndLoadsMoreAtTheEnd() throws Exception {
        // Started as the README's example starts it, from the application context.
        app().startActivity(new Intent(app(), OfferWallActivity.class).putExtra("pid", 5)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Robolectric's startActivity only records the intent, so it is taken back out and handed
        // to buildActivity, and setup runs the activity to the resumed state.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        ActivityController<OfferWallActivity> controller = Robolectric.buildActivity(OfferWallActivity.class, intent).setup();
        final OfferWallActivity activity = controller.get();

        final OfferWallRecommendFragment recommend = (OfferWallRecommendFragment) activity.adapter.getExistingFragment(0);
        // 25 ads: the first page of 20 fills the banner and the 4-icon grid, the list takes the other 15.
        await(() -> recommend.adapter.getCount() == 15);
        assertEquals(View.VISIBLE, recommend.listView.getVisibility());

        // Requesting pageIndex + 1 loads the next page; the 5 ads left of 25 raise the list from
        // 15 to 20.
        recommend.offerWallLoader.loadAds(recommend.offerWallLoader.pageIndex + 1);
        await(() -> recommend.adapter.getCount() == 20);
        // Asking past the last page is expected to set the footer to OPTION_END at once, with no
        // looper time passing.
        recommend.offerWallLoader.loadAds(recommend.offerWallLoader.pageIndex + 1);
        assertEquals(PullUpForMore.OPTION_END, recommend.footerView.getFooterViewOptions());

        activity.viewPager.setCurrentItem(1);
        final OfferWallGamesFragment games = (OfferWallGamesFragment) activity.adapter.getExistingFragment(1);
        // 22 ads: 4 + 6 in the grids, 10 in the list.
        await(() -> games.adapter.getCount() == 10);

        activity.viewPager.setCurrentItem(2);
        final OfferWallAppsFragment apps = (OfferWallAppsFragment) activity.adapter.getExistingFragment(2);
        await(() -> apps.adapter.getCount() == 10);
        // The apps tab's request is expected to carry pid 5003 for page 1.
        assertTrue(server.getRequests().toString().contains("pid=5003&page=1"));

        // Back to the first tab, which still shows its ads.
        activity.viewPager.setCurrentItem(1);
        // Switching through tab 1 back to tab 0 must keep the first fragment's 20 ads, with the
        // loading view gone.
        activity.viewPager.setCurrentItem(0);
        OfferWallRecommendFragment first = (OfferWallRecommendFragment) activity.adapter.getExistingFragment(0);
        assertEquals(View.GONE, first.loadingView.getVisibility());
        assertEquals(20, first.adapter.getCount());

        // Leaving the first tab's page behind keeps the offer wall on screen.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.content).getVisibility());
        // Runs the activity through pause, stop and destroy so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aTimedOutPageCanBeRetried() throws Exception {
        final List<String> events = new ArrayList<>();
        // 6001 is the page id passed to the loader; only the start and failure callbacks record
        // anything.
        OfferWallLoader loader = new OfferWallLoader(6001, new OfferWallListener() {
            public void onLoadStart(boolean enable) {
                events.add("start");
            }

            public void onLoadFailed(boolean enable, int errorCode, long time) {
                events.add("failed " + errorCode);
            }

            public void onLoadSuccess(boolean enable, long time) {
            }

            public void onNoMoreAds() {
            }

            public void onNativeAdFilled(int code, long time) {
            }

            public void onAdsLoaded(List<NativeAd2> ads) {
            }

            public void onNativeAdsLoaded(List<NativeAd2> ads) {
            }
        }, app());
        loader.start();
        // The server answers 503, so the 10 s timeout reports code 2.
        await(() -> events.contains("failed 2"));
        // A second start after the failure must send a second request, bringing the log to 2.
        loader.start();
        await(() -> server.getRequests().size() == 2);
    }

    @Test
    public void aGridHidesSlotsLeftFromEarlierData() {
        PackageInstallMonitor.getInstance().init(app(), 1);
        OfferWallTopic4View grid = new OfferWallTopic4View(app());
        grid.setData(ads(4));
        // createView builds the slots while 4 ads are set; setData(ads(2)) then replaces the data
        // without rebuilding them, so bindViews has leftover slots to deal with.
        grid.createView();
        grid.setData(ads(2));
        grid.bindViews();
        assertEquals(View.VISIBLE, grid.findViewById(R.id.item2).getVisibility());
        // With 2 ads, item3 is expected to be INVISIBLE and without a click listener, while item2
        // stays visible and clickable.
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.item3).getVisibility());
        assertTrue(grid.findViewById(R.id.item2).hasOnClickListeners());
        assertFalse(grid.findViewById(R.id.item3).hasOnClickListeners());
    }

    /**
     * Builds count CachedAdView ads with ids 0 to count - 1, titled by index, with null as the
     * third constructor argument and the offerwall tag.
     */
    private static List<NativeAd2> ads(int count) {
        List<NativeAd2> ads = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AdInfo info = new AdInfo();
            info.id = i;
            info.title = "App " + i;
            ads.add(new CachedAdView(app(), info, null, "offerwall"));
        }
        return ads;
    }
}
