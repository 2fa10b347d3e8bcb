/*
 * Sends system broadcasts to the app's receivers and checks what they start, log or save. The boot
 * test makes a new Shadowsocks profile the current one. It then replays boot in three ways: a
 * locked boot, a boot without VPN permission, and a boot with the permission granted. The second
 * test sends install-referrer broadcasts and reads analytics events back from the
 * FirebaseAnalytics log tag. It then builds the backup agent and expects BackupManager to be told
 * that data changed. The current profile id is held in App, so @After puts it back to 0.
 */
package garmerio.vpn.misc

import android.app.backup.BackupManager
import android.content.Intent
import garmerio.vpn.App
import garmerio.vpn.ConfigBackupHelper
import garmerio.vpn.activity.MainActivity
import garmerio.vpn.bg.ShadowsocksService
import garmerio.vpn.database.Profile
import garmerio.vpn.database.ProfileRepository
import garmerio.vpn.misc.MiscTestSupport.idle
import garmerio.vpn.traffic.ConsumeTracker
import garmerio.vpn.utils.ConnectionMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/** The boot and install-referrer receivers, the backup agent and the two analytics trackers. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Analytics calls are visible only as log lines under this tag. Below, each message is matched
     * by its prefix and by its key=value text.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @After
    fun restore() = App.setProfileId(0)

    @Test
    fun bootRestartsTheTunnelOrAsksForThePermission() {
        // Mode 0 is the mode whose boot restart starts ShadowsocksService, as the assertion
        // further down expects.
        ConnectionMode.setMode(0)
        // add returns the saved profile, and its id becomes the current profile that boot
        // restarts; the !! fails the test if add returned null.
        App.setProfileId(ProfileRepository.instance.add(Profile().apply {
            name = "Test"; hostKey = "boot"; host = "127.0.0.1"; remotePort = 8388
        })!!.id)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // This confirms that a receiver for boot is registered before the test relies on the
        // broadcasts below.
        assertTrue(shadowOf(context).hasReceiverForIntent(boot))
        // A locked boot is left alone while direct boot is off.
        context.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        idle()
        assertNull(shadowOf(context).nextStartedService)

        // Without the VPN permission the main screen opens to ask for it.
        context.sendBroadcast(boot)
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)

        // A null prepare result means the VPN permission is already granted, so the next boot goes
        // straight to the service.
        ShadowVpnService.setPrepareResult(null)
        // The tracker is cleared so the elapsed time checked below can only come from this boot's
        // restart.
        ConsumeTracker.instance.clearAll()
        context.sendBroadcast(boot)
        idle()
        assertEquals(ShadowsocksService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        // The restarted tunnel's session is counted from the boot.
        assertTrue(ConsumeTracker.instance.getElapsedTime() in 0..60000)
    }

    @Test
    fun referrerAndTrafficEventsReachAnalyticsAndTheDatabasesAreBackedUp() {
        // A broadcast without a referrer logs nothing.
        context.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER"))
        // Only this broadcast carries a referrer, so exactly one referer event is expected. Its
        // action= field holds the referrer text up to the next space.
        context.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"))
        idle()
        assertEquals(listOf("utm_source=test"), events().filter { it.startsWith("referer ") }.map { it.substringAfter("action=").substringBefore(' ') })

        // The traffic manager's tracker logs once it has the app's context.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // idle() runs the activity's queued startup work, so the realtime_init event is in the log
        // by the time it is checked.
        idle()
        assertTrue(events().any { it.startsWith("firebase ") && it.contains("action=realtime_init") })

        // The manifest must name ConfigBackupHelper as the backup agent before the agent is built
        // directly.
        assertEquals(ConfigBackupHelper::class.java.name, context.applicationInfo.backupAgentName)
        Robolectric.buildBackupAgent(ConfigBackupHelper::class.java).create()
        main.destroy()
        // isDataChanged records a call to BackupManager.dataChanged, and it is checked only after
        // the main screen has been destroyed.
        assertTrue(shadowOf(BackupManager(context)).isDataChanged)
    }
}
