// Stand-in for the OpenVPN engine's launch screen (a device-level VPN engine is not rebuilt here).
// It takes the config JSON in EXTRA_PROXY, hands it to the engine stand-in and closes.
package de.blinkt.openvpn

import android.app.Activity
import android.os.Bundle
import de.blinkt.openvpn.core.OpenVPNEngine

class LaunchVPN : Activity() {
    companion object {
        const val EXTRA_PROXY = "de.blinkt.openvpn.PROXY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OpenVPNEngine.start(intent.getStringExtra(EXTRA_PROXY))
        finish()
    }
}
