package garmerio.vpn

import android.app.Fragment
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import garmerio.vpn.aidl.IVpnService
import garmerio.vpn.aidl.IShadowsocksServiceCallback
import garmerio.vpn.traffic.VpnConfig
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Binds to the VPN service on behalf of one owner and keeps the owner's service callback registered
 * with it. Listening follows the `active` flag.
 */
class VpnServiceConnection(owner: ConnectionOwner) : ServiceConnection {
    interface ConnectionOwner : IBinder.DeathRecipient {
        val connection: VpnServiceConnection
            get() = instances.getOrPut(this) {
                VpnServiceConnection(this)}

        val listenForDeath: Boolean get() = false

        val serviceCallback: IShadowsocksServiceCallback? get() = null

        @Throws(RemoteException::class)
        fun onConnected(service: IVpnService)

        fun onDisconnected() { connection.vpnService = null }

        override fun binderDied() {}}

    companion object {
        // one connection per owner; weak keys let finished owners be collected
        private val instances = WeakHashMap<ConnectionOwner, VpnServiceConnection>()}

    // held weakly, and the context below read each time, so that this map value never keeps its key
    private val ownerRef     = WeakReference(owner)
    private val owner: ConnectionOwner get() = ownerRef.get()!!
    private var bound        = false
    private var registered   = false
    private var binder:      IBinder?    = null
    var vpnService:  IVpnService? = null
    private var active       = false
    private val contextDelegate: Context get() = owner.let { when (it) {
        is Fragment -> it.activity
        else        -> it as Context}}

    fun setActive(value: Boolean) {
        val service  = vpnService
        // The service is called only when the flag actually changes and both a service and
        // a callback exist. Otherwise the value is just stored, and onServiceConnected starts
        // listening once registration succeeds.
        if (active != value && service != null && owner.serviceCallback != null) {
            if (value)
                service.startListening(owner.serviceCallback)
            else
                service.stopListening(owner.serviceCallback)}

        active = value}

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        try {
            this.binder = binder
            if (owner.listenForDeath)
                binder.linkToDeath(owner, 0)

            val service = IVpnService.Stub.asInterface(binder)!!
            vpnService = service
            // Registration happens at most once per connection. A RemoteException leaves
            // `registered` false, so the next connect tries again.
            if (owner.serviceCallback != null && !registered) try {
                service.register(owner.serviceCallback)
                registered = true
                if (active) service.startListening(owner.serviceCallback)
            } catch (e: RemoteException) {}

            owner.onConnected(service)
        } catch (e: Exception) {
            e.printStackTrace()
        }}

    private fun unregisterClient() {
        val service = vpnService
        if (service != null && owner.serviceCallback != null && registered) {
            try {
                service.unregister(owner.serviceCallback)
            } catch (e: RemoteException){}
        }

        registered = false}

    override fun onServiceDisconnected(name: ComponentName?)
    { unregisterClient();owner.onDisconnected();vpnService = null;binder = null }

    fun bind() {
        // Repeated calls are ignored until unbind clears the flag.
        if (bound) return
        bound = true
        context.bindService(Intent(context, VpnConfig.serviceClass.java).setAction("garmerio.vpn.SERVICE"), this, Context.BIND_AUTO_CREATE)}

    fun unbind() {
        if (owner.serviceCallback != null) vpnService?.stopListening(owner.serviceCallback)
        unregisterClient()
        owner.onDisconnected()
        // unbindService throws IllegalArgumentException for a connection it does not know. It is
        // swallowed so that calling unbind twice does no harm.
        if (bound) try {
            context.unbindService(this)
        } catch (e: IllegalArgumentException) {}
        bound = false
        if (owner.listenForDeath)
            binder?.unlinkToDeath(owner, 0)

        binder  = null

        vpnService  = null}

    private val context: Context get() = contextDelegate}
