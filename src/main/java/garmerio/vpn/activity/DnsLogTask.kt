/*
 * Runnable that pings two public DNS hosts and logs both results as one analytics event; a single
 * shared instance is exposed for reuse.
 */
package garmerio.vpn.activity

import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.utils.ProxyPinger

internal class DnsLogTask : Runnable {
  override fun run() {
    val primaryDnsPing = ProxyPinger.pingHost("8.8.8.8")
    val secondaryDnsPing = ProxyPinger.pingHost("8.8.4.4")
    // The primary result comes first, then a colon, then the secondary.
    val dnsResults = "$primaryDnsPing:$secondaryDnsPing"
    AnalyticsTracker.logEvent("net_envir_before", dnsResults)
  }

  companion object {
    @JvmField val instance = DnsLogTask()
  }
}
