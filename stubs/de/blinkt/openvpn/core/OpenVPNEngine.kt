// Stand-in for the OpenVPN engine (a device-level VPN engine is not rebuilt here). It reads the
// config JSON the app downloaded: its "config" field is the OpenVPN config text, DES-encoded with
// DesEcbUtil, whose "remote <host> [port]" line names the server. It reports AUTH, GET_CONFIG,
// ASSIGN_IP, then CONNECTED when that server accepts a TCP connection (else NOPROCESS with the
// error), and sends onNetworkSpeed from the device's counters (android.net.TrafficStats) while
// connected. No tunnel is built.
package de.blinkt.openvpn.core

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.RemoteCallbackList
import android.text.format.Formatter
import de.blinkt.openvpn.OpenVPN
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import garmerio.vpn.traffic.ConsumeTracker
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object OpenVPNEngine {
    private const val CONNECT_TIMEOUT = 10000
    private const val SAMPLE_INTERVAL = 1000L
    private const val DEFAULT_PORT = 1194

    private val handler = Handler(Looper.getMainLooper())
    val callbacks = RemoteCallbackList<IOpenVPNStatusCallback>()
    var state = "NOPROCESS"
        private set
    var message = ""
        private set
    private var attempt = 0
    private var uuid: String? = null
    private var lastTx = 0L
    private var lastRx = 0L
    private var startTx = 0L
    private var startRx = 0L

    private val sample = object : Runnable {
        override fun run() {
            if (state != "CONNECTED") return
            val tx = TrafficStats.getTotalTxBytes()
            val rx = TrafficStats.getTotalRxBytes()
            val upRate = (tx - lastTx) * 1000 / SAMPLE_INTERVAL
            val downRate = (rx - lastRx) * 1000 / SAMPLE_INTERVAL
            lastTx = tx
            lastRx = rx
            val txTotal = tx - startTx
            val rxTotal = rx - startRx
            ConsumeTracker.instance.setNewConsumeTraffic(txTotal + rxTotal)
            ConsumeTracker.instance.updatePeakTraffic(upRate + downRate)
            val upload = Formatter.formatFileSize(OpenVPN.app, upRate) + "/s"
            val download = Formatter.formatFileSize(OpenVPN.app, downRate) + "/s"
            broadcast { it.onNetworkSpeed(upload, download, txTotal, rxTotal) }
            handler.postDelayed(this, SAMPLE_INTERVAL)
        }
    }

    /** Connects to the server the config names; runs on the main thread. */
    fun start(configJson: String?) {
        val run = ++attempt
        handler.removeCallbacks(sample)
        val server = try {
            val json = JSONObject(configJson ?: "")
            uuid = json.optString("name")
            remoteOf(DesEcbUtil.decodeOVValue(json.optString("config")))
        } catch (e: JSONException) {
            null
        }
        if (server == null) {
            changeState("NOPROCESS", "no server in config")
            return
        }
        changeState("AUTH", "")
        changeState("GET_CONFIG", "")
        changeState("ASSIGN_IP", "")
        Thread {
            val error = try {
                Socket().use { it.connect(InetSocketAddress(server.first, server.second), CONNECT_TIMEOUT) }
                null
            } catch (e: IOException) {
                e.message ?: e.toString()
            } catch (e: IllegalArgumentException) {
                e.message ?: e.toString()
            }
            handler.post {
                if (run != attempt) return@post
                if (error == null) {
                    startTx = TrafficStats.getTotalTxBytes()
                    startRx = TrafficStats.getTotalRxBytes()
                    lastTx = startTx
                    lastRx = startRx
                    changeState("CONNECTED", server.first)
                    handler.postDelayed(sample, SAMPLE_INTERVAL)
                } else {
                    changeState("NOPROCESS", error)
                }
            }
        }.start()
    }

    /** Ends the running connection: DISCONNECTED, then NOPROCESS. */
    fun stop() {
        attempt++
        handler.removeCallbacks(sample)
        if (state == "NOPROCESS") return
        changeState("DISCONNECTED", "")
        changeState("NOPROCESS", "")
    }

    /** Sends the current state to a client that just registered. */
    fun report(cb: IOpenVPNStatusCallback) {
        cb.newStatus(uuid, state, message, "LEVEL_" + state)
    }

    private fun remoteOf(config: String?): Pair<String, Int>? {
        val line = config?.lines()?.map { it.trim() }?.firstOrNull { it.startsWith("remote ") } ?: return null
        val parts = line.split(Regex("\\s+"))
        if (parts.size < 2) return null
        return Pair(parts[1], parts.getOrNull(2)?.toIntOrNull() ?: DEFAULT_PORT)
    }

    private fun changeState(newState: String, newMessage: String) {
        state = newState
        message = newMessage
        broadcast { it.newStatus(uuid, newState, newMessage, "LEVEL_" + newState) }
    }

    private fun broadcast(action: (IOpenVPNStatusCallback) -> Unit) {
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
