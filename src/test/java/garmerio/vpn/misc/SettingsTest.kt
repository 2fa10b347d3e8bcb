/*
 * Drives the settings screen from the main screen and checks mode switching and per-app routing,
 * including which ads appear on the way. Both tests first call adsReady so the ad placements are
 * stored. Interstitials are then read from the log, and native ads from the headline in their
 * container. Activities are chained by hand: the request the caller queued is used to build the
 * next activity, and its result is fed back with receiveResult. Connection mode and the per-app
 * preferences persist between tests, so @After restores them.
 */
package garmerio.vpn.misc

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import garmerio.vpn.activity.AppManager
import garmerio.vpn.activity.SettingsActivity
import garmerio.vpn.misc.MiscTestSupport.adsReady
import garmerio.vpn.misc.MiscTestSupport.idle
import garmerio.vpn.misc.MiscTestSupport.interstitialsShown
import garmerio.vpn.misc.MiscTestSupport.nativeAdIn
import garmerio.vpn.misc.MiscTestSupport.startMain
import garmerio.vpn.request.ProxyItem
import garmerio.vpn.request.ProxyServerLoader
import garmerio.vpn.database.ProfileRepository
import garmerio.vpn.utils.ConnectionMode
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Settings: the mode switch asks to confirm (with its native ad) and the main screen swaps engines
 * on return; the per-app screen stores the chosen apps and hands them back to the settings switch.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun restore() {
        // This puts back mode 0 and clears the per-app choices the tests write, so later tests
        // start from the defaults.
        ConnectionMode.setMode(0)
        PrefsStore.obtain(context).setProxyAppState(false)
        PrefsStore.obtain(context).setBypassVpnMode(false)
        PrefsStore.obtain(context).setProxyAppList("")
    }

    @Test
    fun modeSwitchConfirmsWithItsAdAndMainSwapsEngines() {
        ConnectionMode.setMode(0)
        adsReady()
        val main = startMain()
        main.findViewById<View>(R.id.ic_more).performClick()
        // The settings screen is started for a result. The same request intent builds it here and
        // later routes its result back to the main screen.
        val request = shadowOf(main).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        idle()
        // The settings screen's interstitial (unit 7).
        assertEquals(listOf("0000000007"), interstitialsShown())

        val openVpn = settings.findViewById<RadioButton>(R.id.openvpn_radiobutton)
        // Tapping the OpenVPN radio does not switch the mode at once; it opens a confirm dialog.
        openVpn.performClick()
        idle()
        // This is a var because the dialog is fetched again after the second tap.
        var dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<TextView>(R.id.title).text.toString()
        assertEquals(settings.getString(R.string.connect_using, settings.getString(R.string.connection_mode_openvpn)), title)
        // The dialog's decor view is searched for the native ad container, whose headline ends in
        // the unit number.
        assertEquals("0000000009", nativeAdIn(dialog.window!!.decorView))
        assertTrue(interstitialsShown().contains("0000000008"))
        // Cancel keeps the mode and puts the radios back.
        dialog.findViewById<View>(R.id.cancel_btn).performClick()
        // After cancel the radio is unchecked again and the mode is still 0.
        assertFalse(openVpn.isChecked)
        assertEquals(0, ConnectionMode.getMode())

        openVpn.performClick()
        idle()
        dialog = ShadowDialog.getLatestDialog()
        // OK stores mode 1, which the label check below ties to OpenVPN.
        dialog.findViewById<View>(R.id.ok_btn).performClick()
        assertEquals(1, ConnectionMode.getMode())
        settings.findViewById<View>(R.id.close_btn).performClick()
        assertTrue(settings.isFinishing)

        // This feeds RESULT_OK to the main screen's result handling, which has to re-read the mode
        // to update the label and close the other engine.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(settings.getString(R.string.connection_mode_openvpn),
            main.findViewById<TextView>(R.id.tv_connection_mode).text.toString())
        // The Shadowsocks engine is told to close.
        assertTrue(shadowOf(context).broadcastIntents.any { it.action == "garmerio.vpn.CLOSE" })
    }

    @Test
    fun appManagerStoresChosenAppsForNewProfiles() {
        adsReady()
        for (name in listOf("org.example.browser", "org.example.offline")) {
            // Two packages are installed, and only the one that requests INTERNET should be
            // listed.
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name }
                requestedPermissions = if (name.endsWith("browser")) arrayOf(Manifest.permission.INTERNET) else null
            })
        }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The per-app screen is started for a result from settings.
        settings.findViewById<View>(R.id.vpn_mode_btn).performClick()
        val request = shadowOf(settings).nextStartedActivityForResult
        val apps = Robolectric.buildActivity(AppManager::class.java, request.intent).setup().get()
        idle()
        assertEquals("0000000010", nativeAdIn(apps.window.decorView))
        // Only the app that uses the network is listed.
        val list = apps.findViewById<RecyclerView>(R.id.app_list)
        // RecyclerView creates its rows only after measure and layout, so getChildAt(0) depends on
        // these two calls.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        assertEquals("org.example.browser", row.findViewById<TextView>(R.id.app_name).text.toString())
        // Tapping the row selects the app, and the switch on the next line turns per-app proxying
        // on.
        row.performClick()
        apps.findViewById<SwitchCompat>(R.id.apps_mode_vpn).isChecked = true
        apps.findViewById<View>(R.id.close_btn).performClick()

        val result = shadowOf(apps).resultIntent
        // The per-app screen's own result code and intent are passed back to settings, whose
        // switch must then be on.
        shadowOf(settings).receiveResult(request.intent, shadowOf(apps).resultCode, result)
        assertTrue(settings.findViewById<SwitchCompat>(R.id.apps_mode_vpn).isChecked)
        // A server saved now carries the choice.
        val profileId = ProxyServerLoader.companion.getInstance()!!.saveProxy(ProxyItem().apply {
            primaryKey = "k"; hostIp = "127.0.0.1"; port = "8388"; hostName = "Test"; countryCode = "us"
        })
        val profile = ProfileRepository.instance.getProfile(profileId)!!
        assertTrue(profile.proxyApps)
        assertFalse(profile.bypass)
        assertEquals("org.example.browser", profile.individual)
    }
}
