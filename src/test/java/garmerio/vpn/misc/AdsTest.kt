/*
 * Checks which ads each screen shows by reading the ad unit ids that reach the views and the
 * ordered record of shown interstitials. Each test calls adsReady first, then drives screens as a
 * user would, running the main looper so that ad loads and delayed shows finish. Several tests
 * change process-wide state: the selected server, the server URL, the load error, premium and the
 * connection mode. They put it back in restore or in a finally block, so later tests start from
 * the defaults.
 */
package garmerio.vpn.misc

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import garmerio.vpn.activity.CountryListActivity
import garmerio.vpn.firebase.FirebaseConfig
import com.android.billingclient.api.BillingClient
import com.google.android.material.navigation.NavigationView
import garmerio.vpn.App
import garmerio.vpn.activity.DisconnectVPNResultActivity
import garmerio.vpn.activity.FreeDataObtainGuideActivity
import garmerio.vpn.activity.InputInvitationCodeActivity
import garmerio.vpn.activity.InvitationCodeShowActivity
import garmerio.vpn.activity.MainActivity
import garmerio.vpn.activity.SettingsActivity
import garmerio.vpn.activity.SplashActivity
import garmerio.vpn.ad.AdManager
import garmerio.vpn.ad.AdManager2
import garmerio.vpn.database.Profile
import garmerio.vpn.database.ProfileRepository
import garmerio.vpn.misc.MiscTestSupport.adsReady
import garmerio.vpn.misc.MiscTestSupport.idle
import garmerio.vpn.misc.MiscTestSupport.interstitialsShown
import garmerio.vpn.misc.MiscTestSupport.nativeAdIn
import garmerio.vpn.misc.MiscTestSupport.opened
import garmerio.vpn.misc.MiscTestSupport.startMain
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Ads in the app, placed by FirebaseConfig's ad configs (the AdMob stand-in names each ad after its
 * unit, whose last digits tell the placements apart).
 */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Built for each test instance.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is created, before any test changes it, so restore can put it
     * back.
     */
    private val serverUrl = FirebaseConfig.instance.serverUrl

    /**
     * Starts the splash from the launch intent, as the launcher does.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java,
        context.packageManager.getLaunchIntentForPackage(context.packageName)).setup().get()

    @Test
    fun splashShowsItsNativeAdUntilTheClosingRingEnds() {
        adsReady()
        val splash = splash()
        // nativeAdIn gives the unit id of the native ad found in the view tree, or null when none
        // is shown.
        assertEquals("0000000014", nativeAdIn(splash.window.decorView))
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.close).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.bottom_bar).visibility)
        // The ring's end (Robolectric runs it out at its first frame) opens the main screen.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @After
    fun restore() {
        App.setProfileId(0)
        FirebaseConfig.instance.serverUrl = serverUrl
    }

    @Test
    fun withoutAnAdTheSplashWaitsForItsCountdown() {
        adsReady()
        // Empties the cached ads and makes every new load fail, so the splash has nothing to show.
        AdManager.obtain(context)!!.destroyAds()
        MobileAds.setLoadError(3)
        try {
            val splash = splash()
            // Without an ad the splash neither shows one nor leaves early. It has not moved on
            // after 3000 ms, and it has after 3600 ms in all.
            idle(3000)
            assertNull(nativeAdIn(splash.window.decorView))
            assertNull(shadowOf(splash).nextStartedActivity)
            idle(600)
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        } finally {
            // Reset even when an assert fails, so later tests can load ads again.
            MobileAds.setLoadError(null)
        }
    }

    @Test
    fun screensShowTheirInterstitialsAndNativeAds() {
        adsReady()
        val profile = ProfileRepository.instance.add(Profile().apply {
            // Selected below so that the connect and disconnect flows have a server.
            name = "Test"; hostKey = "ads"; host = "127.0.0.1"; remotePort = 8388
        })!!
        App.setProfileId(profile.id)
        val main = startMain()
        // The free-traffic screen and the two invitation screens are opened in this order, and the
        // interstitials they cause are checked together below.
        main.findViewById<View>(R.id.get_free_traffic_btn).performClick()
        opened(main, FreeDataObtainGuideActivity::class.java)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.nav_invitationcode, 0)
        val input = opened(main, InputInvitationCodeActivity::class.java)
        idle(20)
        // Each native ad is checked only after the looper clock has moved 20 ms.
        assertEquals("0000000012", nativeAdIn(input.window.decorView))
        menu.performIdentifierAction(R.id.nav_share, 0)
        val show = opened(main, InvitationCodeShowActivity::class.java)
        idle(20)
        assertEquals("0000000013", nativeAdIn(show.window.decorView))
        // Exactly two interstitials have been shown by now, in this order.
        assertEquals(listOf("0000000006", "0000000007"), interstitialsShown())
        // The server list carries a banner (its servers asked of a closed local port).
        FirebaseConfig.instance.serverUrl = "http://127.0.0.1:1/"
        main.findViewById<View>(R.id.vpn_server).performClick()
        val banner = opened(main, CountryListActivity::class.java).findViewById<ViewGroup>(R.id.banner_container)
        // The banner is the container's first child, an AdView whose unit id is compared in full.
        assertEquals("ca-app-pub-0000000000000000/0000000015", (banner.getChildAt(0) as AdView).adUnitId)
        // Opening the server list adds one more interstitial at the end of the record.
        assertEquals("0000000005", interstitialsShown().last())

        // Once the user has been asked for a rating, the interstitial follows the connect animation.
        menu.performIdentifierAction(R.id.nav_ratting, 0)
        // Dismissed so that the connection steps below run with no dialog in front.
        ShadowDialog.getLatestDialog().dismiss()
        main.serviceCallback.stateChanged(1, profile.name, null)
        idle()
        main.serviceCallback.trafficUpdated(profile.id, 10, 10, 10, 10)
        // 5000 ms of looper time lets the connect animation run out before its interstitial is
        // checked.
        idle(5000)
        assertEquals("0000000001", interstitialsShown().last())
        // Disconnecting asks with a native ad; the report screen shows both kinds.
        tap(MainActivity.getCircleAnimationView(main))
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("0000000011", nativeAdIn(dialog.window!!.decorView))
        dialog.findViewById<View>(R.id.ok_btn).performClick()
        idle(200)
        val report = opened(main, DisconnectVPNResultActivity::class.java)
        idle(20)
        assertEquals("0000000004", nativeAdIn(report.window.decorView))
        // The count is five in all. Two come from the early screens, one from the server list and
        // one after connecting, so the fifth came during the disconnect flow.
        assertEquals(5, interstitialsShown().size)
    }

    @Test
    fun premiumUsersGetNoAds() {
        adsReady()
        // A yearly subscription is on record before AdManager2 is rebuilt, so the new instance
        // finds it when it queries purchases on the looper.
        BillingClient.addTestPurchase(context, BillingClient.SkuType.SUBS, "marsvpn_yearly")
        AdManager2.getInstance()!!.release()
        // release drops the old instance, and getInstance creates a new one.
        AdManager2.getInstance()
        idle()
        try {
            assertTrue(AdManager2.getInstance()!!.isPremium())
            val splash = splash()
            idle()
            assertNull(nativeAdIn(splash.window.decorView))
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            // Choosing this connection mode opens a dialog that carries no native ad for a premium
            // user.
            settings.findViewById<View>(R.id.openvpn_radiobutton).performClick()
            idle()
            assertNull(nativeAdIn(ShadowDialog.getLatestDialog().window!!.decorView))
            // No interstitial was shown anywhere in the test.
            assertEquals(emptyList<String>(), interstitialsShown())
        } finally {
            // Undoes premium in both places, along with the connection mode that the radio button
            // chose.
            AdManager2.getInstance()!!.release()
            PrefsStore.obtain(context).unsubscribeVpn()
            garmerio.vpn.utils.ConnectionMode.setMode(0)
        }
    }

    /**
     * Both events carry the same time and the view's centre, so the view sees an instant press and
     * release. The looper then runs whatever the tap posted.
     */
    private fun tap(view: View) {
        val time = android.os.SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.width / 2f, view.height / 2f, 0))
        }
        idle()
    }

    /** AdEntry's clock is the looper's here, so ads can age. */
    @Test
    @Config(instrumentedPackages = ["garmerio.vpn.ad"])
    fun expiredAdsAreReplacedAndFreshOnesKept() {
        adsReady()
        val ads = AdManager.obtain(context)!!
        val placement = "disconnect_vpn_ad_config"
        // Loads one ad into this placement's cache, and the looper run lets the load complete.
        ads.preload(placement)
        idle()
        assertEquals(1, ads.getLoadedAdCount(placement))
        // A fresh ad survives a purge.
        ads.purgeExpiredAds()
        assertEquals(1, ads.getLoadedAdCount(placement))

        // 41 minutes of looper time, the clock AdEntry reads here, ages the ad so that the next
        // purge drops it.
        idle(41 * 60 * 1000L)
        ads.purgeExpiredAds()
        assertEquals(0, ads.getLoadedAdCount(placement))
        // Running the looper after the purge lets a replacement load finish, so the slot is filled
        // again.
        idle()
        // The report screen's slot is refilled with a native ad, which it can show.
        assertNotNull(ads.pollLoadedAd(placement)!!.unifiedNativeAd)
    }
}
