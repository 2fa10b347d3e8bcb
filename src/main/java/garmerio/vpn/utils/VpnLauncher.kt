/*
 * Starts the OpenVPN client by launching its LaunchVPN activity with a config string, and stops it
 * by broadcasting a stop action. It remembers the last config so restoreVpn can launch it again.
 */
package garmerio.vpn.utils

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import de.blinkt.openvpn.LaunchVPN
import garmerio.vpn.App

object VpnLauncher {

    private var lastConfig: String? = null

    fun startVpnWithConfig(inlineConfig: String) {
        this.launchVpn(App.context, inlineConfig)
        // Stored even when launchVpn returned early on an empty config; restoreVpn then does
        // nothing.
        lastConfig = inlineConfig
    }

    fun stopVpn() {
        App.context.sendBroadcast(Intent("de.blinkt.openvpn_STOP_VPN"))
    }

    fun restoreVpn() {
        lastConfig?.let { launchVpn(App.context, it) }
    }

    fun launchVpn(context: Context, encryptConfig: String) {
        // Nothing to launch without a config
        if (TextUtils.isEmpty(encryptConfig)) return

        val switchVpnIntent = Intent(context, LaunchVPN::class.java)
        switchVpnIntent.putExtra(LaunchVPN.EXTRA_PROXY, encryptConfig)
        switchVpnIntent.action = Intent.ACTION_MAIN
        switchVpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(switchVpnIntent)
    }
}
