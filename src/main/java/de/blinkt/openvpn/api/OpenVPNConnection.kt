package de.blinkt.openvpn.api

import android.app.Fragment
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import de.blinkt.openvpn.core.OpenVPNStatusService
import java.util.WeakHashMap

/**
 * Binds to the OpenVPN engine's status service on behalf of one owner and keeps the owner's
 * status callback registered with it, like VpnServiceConnection does for the Shadowsocks engine.
 */
class OpenVPNConnection(private val owner: Interface) : ServiceConnection {
    interface Interface {
        val openVpnConnection: OpenVPNConnection
            get() = instances.getOrPut(this) {
                OpenVPNConnection(this)}

        val openVpnServiceCallback: IOpenVPNStatusCallback? get() = null
    }

    companion object {
        // one connection per owner; weak keys let finished owners be collected
        private val instances = WeakHashMap<Interface, OpenVPNConnection>()}

    private var bound = false
    private var service: IOpenVPNStatusService? = null
    private val context: Context by lazy { when (owner) {
        is Fragment -> owner.activity
        else        -> owner as Context}}

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        val statusService = IOpenVPNStatusService.Stub.asInterface(binder)
        service = statusService
        try {
            owner.openVpnServiceCallback?.let { statusService.registerStatusCallback(it) }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }

    fun connect() {
        // Repeated calls are ignored until disconnect clears the flag.
        if (bound) return
        bound = true
        context.bindService(Intent(context, OpenVPNStatusService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect() {
        try {
            owner.openVpnServiceCallback?.let { service?.unregisterStatusCallback(it) }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        // unbindService throws IllegalArgumentException for a connection it does not know, so
        // calling disconnect twice does no harm.
        if (bound) try {
            context.unbindService(this)
        } catch (e: IllegalArgumentException) {}
        bound = false
        service = null
    }
}
