/*
 * Drives FreeDataObtainGuideActivity for a fresh user set up by TrafficTestSupport, reading every
 * credit back from the stored traffic value. That value starts at 512000 and grows by each reward
 * in KiB. Tests click the video, check-in, lottery, share and premium buttons and idle the looper.
 * They then check stored values, dialogs, toasts and result fragments. MobileAds.setLoadError
 * makes ads fail to load and is cleared after each test.
 */
package garmerio.vpn.activity

import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.MobileAds
import garmerio.vpn.activity.TrafficTestSupport.assertToast
import garmerio.vpn.ad.AdManager
import garmerio.vpn.activity.TrafficTestSupport.freshUser
import garmerio.vpn.activity.TrafficTestSupport.idle
import garmerio.vpn.activity.TrafficTestSupport.open
import garmerio.vpn.activity.TrafficTestSupport.read
import garmerio.vpn.activity.TrafficTestSupport.texts
import garmerio.vpn.activity.TrafficTestSupport.trafficKey
import garmerio.vpn.activity.TrafficTestSupport.write
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.reward.RewardedResultFragment
import garmerio.vpn.utils.DateUtils
import garmerio.vpn.utils.DeviceUtils
import net.marsvpn.vpn.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The free-traffic screen: rewarded video, daily check-in, lottery, premium and share buttons. */
@RunWith(RobolectricTestRunner::class)
class FreeTrafficTest {
    @Before
    fun setUp() = freshUser()

    /**
     * Clears any ad load error so later tests load ads again.
     */
    @After
    fun tearDown() = MobileAds.setLoadError(null)

    /**
     * The current user's stored traffic under trafficKey, parsed as Long; throws if nothing is
     * stored.
     */
    private fun ownTraffic() = read(trafficKey())!!.toLong()

    @Test
    fun watchedVideoAddsItsTrafficAndShowsTheDialog() {
        val free = open(FreeDataObtainGuideActivity::class.java)
        free.findViewById<View>(R.id.watch_ad_btn).performClick()
        idle()
        // The video credits 51200 over the starting 512000; the dialog shows that amount formatted
        // from bytes, 51200 * 1024.
        assertEquals(512000L + 51200, ownTraffic())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog).contains(DeviceUtils.formatFileSize(51200L * 1024)))
        dialog.findViewById<View>(R.id.ok_btn).performClick()
        // After 1500 ms of looper time the video button takes taps again.
        idle(1500)
        assertTrue(free.findViewById<View>(R.id.watch_ad_btn).isClickable)
    }

    @Test
    fun videoNotReadyOnlyShowsATip() {
        // With a load error set, no video is ready: the tap shows a tip and credits nothing.
        MobileAds.setLoadError(3)
        val free = open(FreeDataObtainGuideActivity::class.java)
        free.findViewById<View>(R.id.watch_ad_btn).performClick()
        idle()
        assertToast(R.string.rewarded_video_ad_not_prepared)
        assertEquals(512000L, ownTraffic())
    }

    @Test
    fun checkinCreditsTheDayAndASecondTapShowsTheTips() {
        // Opened and destroyed first, so the check below shows a closed screen no longer updates.
        val closed = Robolectric.buildActivity(FreeDataObtainGuideActivity::class.java).setup().pause().stop().destroy().get()
        val free = open(FreeDataObtainGuideActivity::class.java)
        val button = free.findViewById<TextView>(R.id.daily_checkin_btn)
        button.performClick()
        idle()
        // The check-in is stored as "1." followed by today's month and day.
        assertEquals("1.${DateUtils.formatMonthDay()}", read(FirebaseTrafficManager.getInstance().getCheckinKey()))
        assertEquals(512000L + 51200, ownTraffic())
        val details = ShadowDialog.getLatestDialog()
        // After one check-in, marker s_1 shows and s_2 stays hidden.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.s_1).visibility)
        assertEquals(View.INVISIBLE, details.findViewById<View>(R.id.s_2).visibility)
        details.findViewById<View>(R.id.ok_btn).performClick()
        assertEquals(free.getString(R.string.daily_checkin_completed), button.text)
        // a closed screen no longer listens
        assertNotEquals(free.getString(R.string.daily_checkin_completed), closed.findViewById<TextView>(R.id.daily_checkin_btn).text)

        // A second tap on the same day shows checkin_tips and leaves traffic unchanged.
        button.performClick()
        idle()
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(free.getString(R.string.checkin_tips)))
        assertEquals(512000L + 51200, ownTraffic())
    }

    @Test
    fun checkinTheServerHasForTodayShowsTheTipsAndCreditsNothing() {
        val free = open(FreeDataObtainGuideActivity::class.java)
        // A stored count of 3 with today's date counts as already checked in.
        write(FirebaseTrafficManager.getInstance().getCheckinKey(), "3.${DateUtils.formatMonthDay()}")
        free.findViewById<View>(R.id.daily_checkin_btn).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog).contains(free.getString(R.string.checkin_tips)))
        assertEquals(512000L, ownTraffic())
    }

    @Test
    fun lotteryCreditsThePrizeAndShowsTheResult() {
        val free = open(FreeDataObtainGuideActivity::class.java)
        free.findViewById<View>(R.id.lotteryDisk).performClick()
        // 3500 ms of looper time lets the spin end and the result fragment appear.
        idle(3500)
        val result = free.supportFragmentManager.fragments.filterIsInstance<RewardedResultFragment>().single()
        val prize = result.requireArguments().getLong(RewardedResultFragment.getArgKey())
        assertTrue(prize > 0)
        // The prize is in bytes, so traffic grows by prize / 1024.
        assertEquals(512000L + prize / 1024, ownTraffic())
        val message = result.requireView().findViewById<TextView>(R.id.rewarded_message)
        assertTrue(message.text.contains(DeviceUtils.formatFileSize(prize)))
        result.requireView().findViewById<View>(R.id.ok_btn).performClick()
        idle()
        // Its ok button removes the result fragment.
        assertTrue(free.supportFragmentManager.fragments.none { it is RewardedResultFragment })
    }

    @Test
    fun lotteryWithoutAdsLandsOnTheEmptySlotAndOffersAVideo() {
        MobileAds.setLoadError(3)
        val free = open(FreeDataObtainGuideActivity::class.java)
        // Interstitials that earlier screens of this process loaded are shown first.
        val ads = AdManager.obtain(free)!!
        repeat(3) { ads.showAd("change_vpn_mode_interstital_ad_config") }
        idle()
        free.findViewById<View>(R.id.lotteryDisk).performClick()
        idle(3500)
        val result = free.supportFragmentManager.fragments.filterIsInstance<RewardedResultFragment>().single()
        // A prize of 0 is the empty slot, and traffic stays at 512000.
        assertEquals(0L, result.requireArguments().getLong(RewardedResultFragment.getArgKey()))
        assertEquals(512000L, ownTraffic())
        // The result's video offer still toasts that no video is ready.
        result.requireView().findViewById<View>(R.id.watch_ad_btn).performClick()
        idle()
        assertToast(R.string.rewarded_video_ad_not_prepared)
    }

    @Test
    fun premiumAndShareButtonsOpenTheirScreens() {
        val free = open(FreeDataObtainGuideActivity::class.java)
        free.findViewById<View>(R.id.share_friends_btn).performClick()
        assertEquals(InvitationCodeShowActivity::class.java.name, shadowOf(free).nextStartedActivity.component!!.className)
        // Share leaves the free screen open, while premium finishes it.
        assertFalse(free.isFinishing)
        free.findViewById<View>(R.id.premium_btn).performClick()
        assertEquals(SubscribePlanActivity::class.java.name, shadowOf(free).nextStartedActivity.component!!.className)
        assertTrue(free.isFinishing)
    }
}
