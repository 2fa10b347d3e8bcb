/*
 * Tests a full VPN run. An OpenVPNConnection owner binds to OpenVPNStatusService, a config is
 * launched through VpnLauncher and LaunchVPN, and the states reported to the owner's callback are
 * checked through connect and stop. A local ServerSocket on a free port is the remote named in the
 * config, and use closes it when the test ends.
 */
package de.blinkt.openvpn.api

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.util.Base64
import de.blinkt.openvpn.core.OpenVPNStatusService
import garmerio.vpn.App
import garmerio.vpn.utils.VpnLauncher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

@RunWith(RobolectricTestRunner::class)
class OpenVPNConnectionTest {

    /**
     * Owner is both a context and the connection's Interface; its callback appends each new state,
     * in order, to states and ignores speed reports.
     */
    private class Owner(base: Context) : ContextWrapper(base), OpenVPNConnection.Interface {
        val states = ArrayList<String?>()
        override val openVpnServiceCallback = object : IOpenVPNStatusCallback.Stub() {
            override fun newStatus(uuid: String?, state: String?, message: String?, level: String?) { states.add(state) }
            override fun onNetworkSpeed(upload: String?, download: String?, txTotal: Long, rxTotal: Long) {}
        }
    }

    /**
     * Encrypts text with DES in ECB mode with PKCS5 padding and returns it as Base64, the form
     * placed in the config field below.
     */
    private fun encode(text: String): String {
        val key = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec("XvYz2019".toByteArray()))
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.DEFAULT)
    }

    @Test
    fun launchedConfigConnectsAndTheStopBroadcastEndsIt() {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            val intent = Intent(App.context, OpenVPNStatusService::class.java)
            val status = Robolectric.buildService(OpenVPNStatusService::class.java, intent).create()
            // Robolectric does not bind services by itself, so the binder of the built service is
            // registered as the answer for this intent before connect.
            shadowOf(App.context as android.app.Application).setComponentNameAndServiceForBindServiceForIntent(
                    intent, ComponentName(App.context, OpenVPNStatusService::class.java), status.get().onBind(intent))
            val owner = Owner(App.context)
            owner.openVpnConnection.connect()
            // Idling delivers the service connection, so the owner is bound before the VPN starts.
            shadowOf(Looper.getMainLooper()).idle()

            val config = JSONObject().put("code", 0).put("name", "local")
                    .put("config", encode("client\nremote 127.0.0.1 ${server.localPort}\n"))
            VpnLauncher.startVpnWithConfig(config.toString())
            // The intent that startVpnWithConfig started is taken out and used to create
            // LaunchVPN.
            val launch = shadowOf(App.context as android.app.Application).nextStartedActivity
            Robolectric.buildActivity(de.blinkt.openvpn.LaunchVPN::class.java, launch).create()
            // Polls up to 250 times, idling the looper and sleeping 20 ms, so about 5 s of real
            // time; return@repeat ends only the current round, so after CONNECTED the remaining
            // rounds idle without sleeping.
            repeat(250) {
                shadowOf(Looper.getMainLooper()).idle()
                if (owner.states.lastOrNull() == "CONNECTED") return@repeat
                Thread.sleep(20)
            }
            // The full sequence is checked, starting from the NOPROCESS reported before launch.
            assertEquals(listOf("NOPROCESS", "AUTH", "GET_CONFIG", "ASSIGN_IP", "CONNECTED"), owner.states)

            VpnLauncher.stopVpn()
            shadowOf(Looper.getMainLooper()).idle()
            // Only the last two states are checked after the stop.
            assertEquals(listOf("DISCONNECTED", "NOPROCESS"), owner.states.takeLast(2))
        }
    }
}
