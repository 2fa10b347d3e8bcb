/*
 * Drives the main screen's buttons, drawer items and disconnect flow. For each one it checks that
 * the intent the main screen started names the expected activity, then builds that activity from
 * the same intent and checks that it does not finish at once. Robolectric records started intents
 * instead of launching them, and opened takes the next recorded one. Each action that starts a
 * screen must therefore be followed by exactly one opened call, or later checks see the wrong
 * intent.
 */
package garmerio.vpn.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.android.material.navigation.NavigationView
import garmerio.vpn.App
import garmerio.vpn.activity.TrafficTestSupport.tap
import garmerio.vpn.database.Profile
import garmerio.vpn.database.ProfileRepository
import garmerio.vpn.firebase.FirebaseConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import net.marsvpn.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Each screen opens from the control that opens it on the main screen, and comes up.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /** The selected server is kept in a process-wide store: later tests start without one. */
    @After
    fun clearServer() = App.setProfileId(0)

    /**
     * Runs the main looper with its clock moved forward by millis; 0 runs only what is due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    /** The screen the main screen started last comes up; it is returned. */
    private fun opened(from: Activity, screen: Class<out Activity>): Activity {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        // Built from the recorded intent, so the screen sees the same extras the main screen sent.
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        idle()
        assertFalse(activity.isFinishing)
        return activity
    }

    @Test
    fun buttonsOpenSettingsFreeTrafficAndCountryList() {
        val main = startMain()
        main.findViewById<View>(R.id.ic_more).performClick()
        opened(main, SettingsActivity::class.java)
        main.findViewById<View>(R.id.get_free_traffic_btn).performClick()
        opened(main, FreeDataObtainGuideActivity::class.java)
        // The country list downloads the servers from a local server.
        val serverUrl = FirebaseConfig.instance.serverUrl
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{\"code\":0,\"data\":[]}"))
            FirebaseConfig.instance.serverUrl = server.url("/sr2/").toString()
            main.findViewById<View>(R.id.vpn_server).performClick()
            val list = opened(main, CountryListActivity::class.java)
            // The server button opens the list with this extra set to false. The default of true
            // would show up if the extra were missing.
            assertEquals(false, list.intent.getBooleanExtra(CountryListActivity.getKey(), true))
            // The list appends api/proxy.json to the configured base URL, and takeRequest waits up
            // to 5 seconds for the request.
            assertEquals("/sr2/api/proxy.json", server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl!!.encodedPath)
        }
        FirebaseConfig.instance.serverUrl = serverUrl
    }

    @Test
    fun drawerOpensAboutInvitationCodesAndSubscribe() {
        val main = startMain()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // A linked map keeps the item order, so each action's intent is taken in the order it was
        // started.
        val screens = linkedMapOf(
            R.id.nav_app_about to AboutActivity::class.java,
            R.id.nav_share to InvitationCodeShowActivity::class.java,
            R.id.nav_invitationcode to InputInvitationCodeActivity::class.java,
            R.id.nav_premium to SubscribePlanActivity::class.java
        )
        for ((item, screen) in screens) {
            menu.performIdentifierAction(item, 0)
            opened(main, screen)
        }
    }

    @Test
    fun disconnectConfirmationOpensTheReport() {
        // add returns the stored profile with its id, which selects it as the current server
        // below.
        val profile = ProfileRepository.instance.add(Profile().apply {
            name = "Test"
            hostKey = "test-host"
            host = "127.0.0.1"
            remotePort = 8388
            cc = "us"
        })!!
        App.setProfileId(profile.id)
        val main = startMain()
        // The engine reports connecting, then the first traffic sample confirms the connection.
        main.serviceCallback.stateChanged(1, profile.name, null)
        idle()
        main.serviceCallback.trafficUpdated(profile.id, 10, 10, 10, 10)
        idle()
        // connectionState has to read 2 after both callbacks, before the widget is tapped.
        assertEquals(2, main.connectionState)

        // While connected, a tap on the widget asks for confirmation in a dialog instead of
        // disconnecting at once.
        tap(main.findViewById(R.id.widget))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.ok_btn).performClick()
        // The looper clock moves 200 ms before the started screen is looked for, so anything the
        // OK button posted with a short delay has run.
        idle(200)
        opened(main, DisconnectVPNResultActivity::class.java)
    }
}
