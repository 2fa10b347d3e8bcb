/*
 * Exposes traffic accounting to clients that bind the service, through an IPC stub. Each stub call
 * forwards to the shared ConsumeTracker.instance singleton. start resets consumption to the
 * current wall-clock time and stop clears the tracker. The getters read peak traffic, elapsed time
 * and new consumption from that same state, so their values are measured from the last start.
 */
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException

import de.blinkt.openvpn.api.IOpenVpnMonitorService
import garmerio.vpn.traffic.ConsumeTracker

class OpenVPNBackgroundService : Service() {

    private val binder: IOpenVpnMonitorService.Stub = object : IOpenVpnMonitorService.Stub() {
        @Throws(RemoteException::class)
        override fun getMaxSpeed(): Long {
            return ConsumeTracker.instance.peakTraffic
        }

        @Throws(RemoteException::class)
        override fun start() {
            ConsumeTracker.instance.resetConsume(System.currentTimeMillis())
        }

        @Throws(RemoteException::class)
        override fun stop() {
            ConsumeTracker.instance.clearAll()
        }

        @Throws(RemoteException::class)
        override fun getVpnConnectedTimeStamp(): Long {
            return ConsumeTracker.instance.getElapsedTime()
        }

        @Throws(RemoteException::class)
        override fun getConsumeTraffic(): Long {
            return ConsumeTracker.instance.getNewConsumeTraffic()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Every bind gets this one binder, so all clients see and change the same tracker state.
        return binder
    }
}
