package garmerio.vpn.traffic

import android.app.Service
import garmerio.vpn.bg.ShadowsocksService
import garmerio.vpn.preference.VpnSettings
import kotlin.reflect.KClass

/**
 * How the Shadowsocks engine runs, from VpnSettings.serviceMode: "vpn" (a VpnService carrying all
 * traffic), "proxy" (a local SOCKS port only) or "transproxy".
 */
object VpnConfig {
    /** The engine service; it answers bindService for action garmerio.vpn.SERVICE. */
    val serviceClass: KClass<out Service> get() = ShadowsocksService::class

    /** The engine is a VpnService, so the VPN permission must be asked before it starts. */
    fun isReady(): Boolean = VpnSettings.serviceMode == "vpn"

    /** Traffic reaches the network without going through the local SOCKS port. */
    fun isDirect(): Boolean = VpnSettings.serviceMode != "proxy"
}
