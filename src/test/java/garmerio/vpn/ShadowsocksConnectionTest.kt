/*
 * Drives VpnServiceConnection against the Shadowsocks service built by Robolectric, with an Owner
 * context that records what the service reports through its callback. The first test saves a
 * profile aimed at a local listening socket, binds, and starts the tunnel. It then feeds
 * TrafficStats totals and checks the reported states and the first per-second rate. The second
 * test checks that an active connection does not hold its Owner back from garbage collection.
 */
package garmerio.vpn

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import garmerio.vpn.aidl.IShadowsocksServiceCallback
import garmerio.vpn.aidl.IVpnService
import garmerio.vpn.database.Profile
import garmerio.vpn.database.ProfileRepository
import garmerio.vpn.traffic.VpnConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ShadowsocksConnectionTest {

    /**
     * The connection itself comes from VpnServiceConnection.ConnectionOwner; Owner supplies only
     * the callback and onConnected, recording everything into lists the assertions read.
     */
    private class Owner(base: Context) : ContextWrapper(base), VpnServiceConnection.ConnectionOwner {
        val states = ArrayList<Int>()
        val rates = ArrayList<Pair<Long, Long>>()
        /**
         * Stays -1 until onConnected copies the bound service's state; the test waits for 0 there
         * before starting the tunnel.
         */
        var connectedState = -1
        override val serviceCallback = object : IShadowsocksServiceCallback.Stub() {
            override fun stateChanged(state: Int, profileName: String?, msg: String?) { states.add(state) }
            override fun trafficUpdated(profileId: Long, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
                rates.add(Pair(txRate, rxRate))
            }
            override fun trafficPersisted(profileId: Long) {}
        }
        override fun onConnected(service: IVpnService) { connectedState = service.state }
    }

    /**
     * Alternates idling the main looper with 20 ms sleeps, so work finishing elsewhere can post
     * its results; after 250 rounds, about 5 seconds, it returns silently and the following
     * assertion reports the failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun connectsToTheCurrentProfileReportsTrafficAndStops() {
        // Port 0 picks a free port on loopback, and the profile's remotePort points at it, so the
        // service has a reachable server.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            val profile = Profile().apply { name = "local"; host = "127.0.0.1"; remotePort = server.localPort }
            App.setProfileId(ProfileRepository.instance.add(profile)!!.id)
            val intent = Intent(App.context, VpnConfig.serviceClass.java).setAction("garmerio.vpn.SERVICE")
            val engine = Robolectric.buildService(VpnConfig.serviceClass.java, intent).create()
            // Routes the app's bindService for this intent to the engine's own binder, so
            // owner.connection.bind() reaches the service object built above.
            shadowOf(App.context as android.app.Application).setComponentNameAndServiceForBindServiceForIntent(
                    intent, ComponentName(App.context, VpnConfig.serviceClass.java), engine.get().onBind(intent))
            val owner = Owner(App.context)
            owner.connection.bind()
            owner.connection.setActive(true)
            // Baseline totals of 1000 bytes each; reported rates are the rise above these.
            ShadowTrafficStats.setTotalTxBytes(1000)
            ShadowTrafficStats.setTotalRxBytes(1000)
            idleUntil { owner.connectedState == 0 }

            App.startShadowsocks()
            // Robolectric does not start services by itself, so the start that
            // App.startShadowsocks requested is delivered by hand.
            engine.startCommand(0, 1)
            idleUntil { owner.states.lastOrNull() == 2 }
            assertEquals(listOf(1, 2), owner.states)

            ShadowTrafficStats.setTotalTxBytes(3000)
            ShadowTrafficStats.setTotalRxBytes(5000)
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            // Sent bytes went from 1000 to 3000 and received bytes from 1000 to 5000, so after one
            // second of looper time the first report is 2000 sent and 4000 received.
            assertEquals(Pair(2000L, 4000L), owner.rates.first())

            App.stopShadowsocks()
            shadowOf(Looper.getMainLooper()).idle()
            // Stopping appends states 3 and 4 after the connect's 1 and 2.
            assertEquals(listOf(1, 2, 3, 4), owner.states)
        }
    }

    @Test
    fun aConnectionDoesNotKeepItsOwnerAlive() {
        var owner: Owner? = Owner(App.context)
        owner!!.connection.setActive(true)
        // The weak reference is the only handle kept once the local is nulled, so it clears only
        // if the connection does not reference the owner.
        val gone = WeakReference(owner)
        owner = null
        // Up to 50 collections 20 ms apart; gc is no longer called once the referent is gone.
        repeat(50) { if (gone.get() != null) { System.gc(); Thread.sleep(20) } }
        assertNull(gone.get())
    }
}
