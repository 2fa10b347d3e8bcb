/*
 * Drives SubscribePlanActivity and the main screen through the billing client, where
 * BillingClient.addTestPurchase decides whether a plan comes back paid. The tests check that a
 * paid plan is marked premium in AdManager2 and in PrefsStore. They then check that the main
 * screen changes its look, charges no traffic and lets an empty quota connect. Every test starts
 * and ends with freshUser, which drops premium and releases AdManager2 so that the next billing
 * connection starts over.
 */
package garmerio.vpn.activity

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import garmerio.vpn.App
import garmerio.vpn.activity.TrafficTestSupport.assertToast
import garmerio.vpn.activity.TrafficTestSupport.freshUser
import garmerio.vpn.activity.TrafficTestSupport.idle
import garmerio.vpn.activity.TrafficTestSupport.open
import garmerio.vpn.activity.TrafficTestSupport.read
import garmerio.vpn.activity.TrafficTestSupport.tap
import garmerio.vpn.activity.TrafficTestSupport.trafficKey
import garmerio.vpn.activity.TrafficTestSupport.write
import garmerio.vpn.ad.AdManager2
import garmerio.vpn.ad.BillingManager
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Subscriptions through the billing stand-in, which answers unpaid unless a test bought the plan. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @Before
    fun setUp() = freshUser()

    /** Premium must not outlive the test. */
    @After
    fun tearDown() = freshUser()

    @Test
    fun unpaidPurchaseChangesNothing() {
        val plan = open(SubscribePlanActivity::class.java)
        // The weekly plan is picked without any test purchase on record, so the billing answer is
        // unpaid.
        plan.findViewById<View>(R.id.week_container).performClick()
        plan.findViewById<View>(R.id.subscribe_btn).performClick()
        idle()
        // An unpaid answer leaves the plan screen open, starts nothing and marks premium nowhere.
        assertFalse(plan.isFinishing)
        assertNull(shadowOf(plan).nextStartedActivity)
        assertFalse(AdManager2.getInstance()!!.isPremium())
        assertFalse(PrefsStore.obtain(App.context).isSubscribeVpn())
    }

    @Test
    fun subscriptionsUnsupportedShowsATip() {
        val plan = open(SubscribePlanActivity::class.java)
        // As the main screen's onDestroy does: the open plan screen is left with a closed
        // billing connection.
        AdManager2.getInstance()!!.release()
        // With the connection closed, subscribing shows the unavailable toast before any looper
        // run and starts nothing afterwards.
        plan.findViewById<View>(R.id.subscribe_btn).performClick()
        assertToast(R.string.subscribe_unavilable)
        idle()
        assertNull(shadowOf(plan).nextStartedActivity)
    }

    @Test
    fun weeklyPurchaseMakesThePremiumLook() {
        val plan = open(SubscribePlanActivity::class.java)
        // Added before the click, so the purchase that the flow asks about comes back paid.
        BillingClient.addTestPurchase(App.context, BillingClient.SkuType.SUBS, BillingManager.weeklySku)
        plan.findViewById<View>(R.id.week_container).performClick()
        plan.findViewById<View>(R.id.subscribe_btn).performClick()
        idle()
        assertEquals(SubscribeResultActivity::class.java.name, shadowOf(plan).nextStartedActivity.component!!.className)
        // On success the plan screen opens the result screen and closes itself.
        assertTrue(plan.isFinishing)
        assertTrue(PrefsStore.obtain(App.context).isSubscribeVpn())

        write(trafficKey(), "1000")
        val main = open(MainActivity::class.java)
        // The premium look: the gold container shows, and the traffic button is relabelled and
        // opens the result screen.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.gold_container).visibility)
        val more = main.findViewById<TextView>(R.id.get_free_traffic_btn)
        assertEquals(main.getString(R.string.premium_vip_privilege), more.text)
        more.performClick()
        assertEquals(SubscribeResultActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // 500 KB of usage is not taken off a premium balance, which stays at 1000.
        FirebaseTrafficManager.getInstance().reportUsage(500L * 1024)
        idle()
        assertEquals("1000", read(trafficKey()))
    }

    @Test
    fun aLaterBillingAnswerMakesThePremiumLookAndAnEmptyQuotaConnects() {
        // A free user who used up the quota, then subscribes while the main screen is open.
        FirebaseTrafficManager.getInstance().setRemainingTraffic(0)
        App.setProfileId(0)
        val main = open(MainActivity::class.java)
        val more = main.findViewById<TextView>(R.id.get_free_traffic_btn)
        // Before the purchase the button still offers more traffic.
        assertEquals(main.getString(R.string.more_traffic), more.text)
        // A collection runs first, so the later billing answer must reach the open main screen
        // through references that survive it.
        System.gc()
        BillingClient.addTestPurchase(App.context, BillingClient.SkuType.SUBS, BillingManager.monthlySku)
        // Asks the billing client again. The answer arrives on the looper and changes the button
        // text on the screen that is already open.
        AdManager2.getInstance()!!.refreshPurchases()
        idle()
        assertEquals(main.getString(R.string.premium_vip_privilege), more.text)
        // Premium users count no quota: the tap passes the gate (no server yet, so the list opens).
        tap(main.findViewById(R.id.widget))
        assertEquals(CountryListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
