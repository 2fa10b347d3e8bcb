// Stand-in for the OpenVPN engine's entry point (a device-level VPN engine is not rebuilt here).
// init keeps the application, and answers the broadcast de.blinkt.openvpn_STOP_VPN by ending the
// running connection (DISCONNECTED, then NOPROCESS).
package de.blinkt.openvpn

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import de.blinkt.openvpn.core.OpenVPNEngine

object OpenVPN {
    const val ACTION_STOP = "de.blinkt.openvpn_STOP_VPN"

    lateinit var app: Application
        private set
    /** The screen the engine's user interface leads back to. */
    lateinit var mainActivity: Class<out Activity>
        private set

    fun init(app: Application, mainActivity: Class<out Activity>) {
        this.app = app
        this.mainActivity = mainActivity
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = OpenVPNEngine.stop()
        }, IntentFilter(ACTION_STOP))
    }
}
