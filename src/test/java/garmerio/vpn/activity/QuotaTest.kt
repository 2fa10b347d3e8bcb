/*
 * Follows the traffic balance through FirebaseTrafficManager. Usage is reported in bytes and taken
 * off the KB count stored under the device's traffic key, and the main screen, PrefsStore and
 * registered listeners get the new value. Tests start from freshUser and run the main looper after
 * each change, so that database callbacks have run before values are read back. The second test
 * walks one balance down through the warning and the empty quota, then back up through two ways
 * that traffic arrives.
 */
package garmerio.vpn.activity

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.TextView
import garmerio.vpn.App
import garmerio.vpn.activity.TrafficTestSupport.assertToast
import garmerio.vpn.activity.TrafficTestSupport.freshUser
import garmerio.vpn.activity.TrafficTestSupport.idle
import garmerio.vpn.activity.TrafficTestSupport.open
import garmerio.vpn.activity.TrafficTestSupport.read
import garmerio.vpn.activity.TrafficTestSupport.tap
import garmerio.vpn.activity.TrafficTestSupport.texts
import garmerio.vpn.activity.TrafficTestSupport.trafficKey
import garmerio.vpn.activity.TrafficTestSupport.write
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.firebase.UserDataListener
import garmerio.vpn.utils.SystemInfo
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The traffic quota: kept in the database in KB, mirrored into PrefsStore and the main screen. */
@RunWith(RobolectricTestRunner::class)
class QuotaTest {
    /**
     * A getter, so each use fetches the singleton again.
     */
    private val manager get() = FirebaseTrafficManager.getInstance()

    @Before
    fun setUp() = freshUser()

    @Test
    fun newUserGetsTheInitialTrafficOnTheMainScreen() {
        val main = open(MainActivity::class.java)
        assertEquals("512000", read(trafficKey()))
        // The database counts KB while PrefsStore holds bytes, so 512000 KB is 524288000 bytes
        // here.
        assertEquals(512000L * 1024, PrefsStore.obtain(main).getLeftTraffic())
        assertEquals(SystemInfo.formatSize(512000L * 1024), main.findViewById<TextView>(R.id.left_traffic).text)
    }

    @Test
    fun lowTrafficWarnsAndZeroStopsTheTunnelUntilTrafficIsAdded() {
        write(trafficKey(), "250000")
        // No server picked yet: a tap that passes the quota gate opens the server list.
        App.setProfileId(0)
        val main = open(MainActivity::class.java)
        // This is 100000 KB given in bytes. It leaves 250000 − 100000 = 150000 KB, which is low
        // enough to raise the warning dialog and a notification.
        manager.reportUsage(100000L * 1024)
        idle()
        assertEquals("150000", read(trafficKey()))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog).contains(SystemInfo.formatSize(150000L * 1024)))
        val notifications = App.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(notifications).getNotification(10001))
        // The dialog's invite button leads to the screen with this device's code.
        dialog.findViewById<View>(R.id.invitation_friends).performClick()
        assertEquals(InvitationCodeShowActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Usage of 200000 KB is more than the 150000 KB left. The stored balance stops at 0
        // instead of going negative, and the tunnel is told to stop by broadcast.
        manager.reportUsage(200000L * 1024)
        idle()
        assertEquals("0", read(trafficKey()))
        assertToast(R.string.no_more_data)
        val broadcasts = shadowOf(App.context as android.app.Application).broadcastIntents.map { it.action }
        assertTrue(broadcasts.contains("de.blinkt.openvpn_STOP_VPN"))
        // With an empty quota the gate holds the tap, so no screen is started.
        tap(main.findViewById(R.id.widget))
        assertNull(shadowOf(main).nextStartedActivity)

        // Traffic added afterwards (here a lottery prize) lets the user connect again.
        manager.addOwnTraffic(10240)
        // addOwnTraffic takes KB, so from 0 the balance becomes 10240.
        idle()
        assertEquals("10240", read(trafficKey()))
        tap(main.findViewById(R.id.widget))
        assertEquals(CountryListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // So does traffic a friend's device credits (redeeming this device's code), once read.
        manager.setRemainingTraffic(0)
        idle()
        write(trafficKey(), "102400")
        val next = open(MainActivity::class.java)
        tap(next.findViewById(R.id.widget))
        assertEquals(CountryListActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
    }

    @Test
    fun removedListenerHearsNoMoreChanges() {
        val heard = mutableListOf<Long>()
        val listener = object : UserDataListener {
            override fun onDailyCheckinChanged(checkedIn: Boolean) = Unit
            override fun onLeftTrafficChanged(leftTraffic: Long) {
                heard.add(leftTraffic)
            }
        }
        // Registering delivers the current balance once, in bytes, when the looper runs.
        manager.addCallback(listener)
        idle()
        manager.removeCallback(listener)
        // After removal the change still reaches the database, but the list holds only the first
        // value.
        manager.setRemainingTraffic(300000)
        assertEquals("300000", read(trafficKey()))
        assertEquals(listOf(512000L * 1024), heard)
    }
}
