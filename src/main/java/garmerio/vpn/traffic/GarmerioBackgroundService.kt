package garmerio.vpn.traffic

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException

import garmerio.vpn.aidl.IShadowsocksService

/**
 * Session monitor of the Shadowsocks mode, the twin of OpenVPNBackgroundService: connected time,
 * consumed traffic and peak speed from ConsumeTracker, which the engine feeds.
 */
class GarmerioBackgroundService : Service() {

    private val binder: IShadowsocksService.Stub = object : IShadowsocksService.Stub() {
        @Throws(RemoteException::class)
        override fun start() {
            ConsumeTracker.instance.resetConsume(System.currentTimeMillis())
        }

        @Throws(RemoteException::class)
        override fun getConnectedTime(): Long {
            return ConsumeTracker.instance.getElapsedTime()
        }

        @Throws(RemoteException::class)
        override fun getConsumeTraffic(): Long {
            return ConsumeTracker.instance.getNewConsumeTraffic()
        }

        @Throws(RemoteException::class)
        override fun getMaxSpeed(): Long {
            return ConsumeTracker.instance.peakTraffic
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }
}
