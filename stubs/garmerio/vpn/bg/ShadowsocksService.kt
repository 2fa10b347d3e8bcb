// Stand-in for the Shadowsocks engine service (a device-level VPN engine is not rebuilt here).
// It answers bindService for action garmerio.vpn.SERVICE with the IVpnService binder, "connects"
// to the current profile by opening a TCP connection to host:remotePort, and reports traffic from
// the device's counters (android.net.TrafficStats). No tunnel is built.
package garmerio.vpn.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import garmerio.vpn.App
import garmerio.vpn.aidl.IShadowsocksServiceCallback
import garmerio.vpn.aidl.IVpnService
import garmerio.vpn.database.Profile
import garmerio.vpn.traffic.ConsumeTracker
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * start() takes App.currentProfile, bumps the attempt counter and reports CONNECTING. A background
 * thread then tries the socket and posts its result to the main handler, which drops it once
 * stop() or a later start() has bumped the counter or the state left CONNECTING. On success the
 * device byte counters become the baseline and CONNECTED is reported. While connected with a
 * listening callback, the sample runnable reruns each second, sending rates and totals only to
 * listeners and their sums to ConsumeTracker. Close stops, reload stops then starts; stop()
 * reports STOPPING only from CONNECTING or CONNECTED, then STOPPED.
 */
class ShadowsocksService : Service() {
    companion object {
        const val IDLE = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val STOPPING = 3
        const val STOPPED = 4
        const val CONNECT_TIMEOUT = 10000
        const val SAMPLE_INTERVAL = 1000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = RemoteCallbackList<IShadowsocksServiceCallback>()
    private val listeners = HashSet<IBinder>()
    @Volatile private var serviceState = IDLE
    private var profile: Profile? = null
    private var attempt = 0
    private var receiverRegistered = false
    private var lastTx = 0L
    private var lastRx = 0L
    private var startTx = 0L
    private var startRx = 0L

    private val binder = object : IVpnService.Stub() {
        override fun getState(): Int = serviceState
        override fun register(cb: IShadowsocksServiceCallback) { callbacks.register(cb) }
        override fun unregister(cb: IShadowsocksServiceCallback) {
            handler.post { listeners.remove(cb.asBinder()) }
            callbacks.unregister(cb)
        }
        override fun startListening(cb: IShadowsocksServiceCallback) {
            handler.post {
                if (listeners.add(cb.asBinder()) && listeners.size == 1 && serviceState == CONNECTED) scheduleSample()
            }
        }
        override fun stopListening(cb: IShadowsocksServiceCallback) {
            handler.post { listeners.remove(cb.asBinder()) }
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                App.ACTION_CLOSE -> stop()
                App.ACTION_RELOAD -> { stop(); start() }
            }
        }
    }

    private val sample = object : Runnable {
        override fun run() {
            if (serviceState != CONNECTED || listeners.isEmpty()) return
            val tx = TrafficStats.getTotalTxBytes()
            val rx = TrafficStats.getTotalRxBytes()
            val txRate = (tx - lastTx) * 1000 / SAMPLE_INTERVAL
            val rxRate = (rx - lastRx) * 1000 / SAMPLE_INTERVAL
            lastTx = tx
            lastRx = rx
            val txTotal = tx - startTx
            val rxTotal = rx - startRx
            ConsumeTracker.instance.setNewConsumeTraffic(txTotal + rxTotal)
            ConsumeTracker.instance.updatePeakTraffic(txRate + rxRate)
            val id = profile?.id ?: 0
            broadcast { cb -> if (cb.asBinder() in listeners) cb.trafficUpdated(id, txRate, rxRate, txTotal, rxTotal) }
            scheduleSample()
        }
    }

    override fun onBind(intent: Intent): IBinder? = if (intent.action == "garmerio.vpn.SERVICE") binder else null

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(App.ACTION_CLOSE)
        filter.addAction(App.ACTION_RELOAD)
        registerReceiver(receiver, filter)
        receiverRegistered = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (serviceState != CONNECTING && serviceState != CONNECTED) start()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (receiverRegistered) unregisterReceiver(receiver)
        receiverRegistered = false
        handler.removeCallbacks(sample)
        callbacks.kill()
        super.onDestroy()
    }

    private fun start() {
        val current = App.currentProfile
        profile = current
        val name = current?.name
        val run = ++attempt
        changeState(CONNECTING, name, null)
        if (current == null) {
            changeState(STOPPED, null, "no profile")
            return
        }
        Thread {
            val error = try {
                Socket().use { it.connect(InetSocketAddress(current.host, current.remotePort), CONNECT_TIMEOUT) }
                null
            } catch (e: IOException) {
                e.message ?: e.toString()
            } catch (e: IllegalArgumentException) {
                e.message ?: e.toString()
            }
            handler.post {
                if (run != attempt || serviceState != CONNECTING) return@post
                if (error == null) {
                    startTx = TrafficStats.getTotalTxBytes()
                    startRx = TrafficStats.getTotalRxBytes()
                    lastTx = startTx
                    lastRx = startRx
                    changeState(CONNECTED, name, null)
                    if (listeners.isNotEmpty()) scheduleSample()
                } else {
                    changeState(STOPPED, name, error)
                }
            }
        }.start()
    }

    private fun stop() {
        attempt++
        handler.removeCallbacks(sample)
        if (serviceState == CONNECTING || serviceState == CONNECTED) changeState(STOPPING, profile?.name, null)
        changeState(STOPPED, profile?.name, null)
        stopSelf()
    }

    private fun scheduleSample() {
        handler.removeCallbacks(sample)
        handler.postDelayed(sample, SAMPLE_INTERVAL)
    }

    private fun changeState(newState: Int, profileName: String?, msg: String?) {
        serviceState = newState
        broadcast { it.stateChanged(newState, profileName, msg) }
    }

    private fun broadcast(action: (IShadowsocksServiceCallback) -> Unit) {
        val count = callbacks.beginBroadcast()
        try {
            for (i in 0 until count) try {
                action(callbacks.getBroadcastItem(i))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            callbacks.finishBroadcast()
        }
    }
}
