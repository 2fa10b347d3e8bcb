// Stand-in for the OpenVPN engine's status service (a device-level VPN engine is not rebuilt
// here): the binder OpenVPNConnection registers its IOpenVPNStatusCallback with.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import de.blinkt.openvpn.api.IOpenVPNStatusService

class OpenVPNStatusService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    private val binder = object : IOpenVPNStatusService.Stub() {
        override fun registerStatusCallback(cb: IOpenVPNStatusCallback) {
            OpenVPNEngine.callbacks.register(cb)
            handler.post { OpenVPNEngine.report(cb) }
        }

        override fun unregisterStatusCallback(cb: IOpenVPNStatusCallback) {
            OpenVPNEngine.callbacks.unregister(cb)
        }
    }

    override fun onBind(intent: Intent): IBinder? = binder
}
