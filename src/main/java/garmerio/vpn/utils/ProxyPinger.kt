package garmerio.vpn.utils

import android.text.TextUtils
import garmerio.vpn.activity.MainApplication
import garmerio.vpn.request.ProxyItem
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel

object ProxyPinger {
    @Volatile
    var bestProxy: ProxyItem? = null

    @Volatile
    var backupProxy: ProxyItem? = null

    /**
     * Returns the TCP connect time in ms. It returns -1 when the socket is not connected within 5
     * s or an error occurs. The receive time is set to now on success and to 0 on failure.
     */
    fun measurePing(proxy: ProxyItem): Long {
        val addr = InetSocketAddress(proxy.hostIp, proxy.port.toInt())
        val sc: SocketChannel = SocketChannel.open()
        var sel: Selector? = null
        try {
            val connStart: Long = System.currentTimeMillis()
            sc.configureBlocking(false)
            sc.connect(addr)
            sel = Selector.open()
            sc.register(sel, SelectionKey.OP_CONNECT)
            val endTime = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < endTime) {
                // Waits until the connect completes, at most 200 ms per pass; a connect that
                // completed at once is seen without waiting. The connection state is then polled
                // through finishConnect rather than through the selected keys.
                if (!sc.isConnected) sel.select(200)
                val selectedKeys = sel.selectedKeys()
                selectedKeys.clear()
                if (sc.isConnectionPending) {
                    sc.finishConnect()
                }
                if (sc.isConnected) {
                    proxy.pingReceiveTime = System.currentTimeMillis()
                    // a connect within the same millisecond still answered: 0 would read as failed
                    return maxOf(1L, System.currentTimeMillis() - connStart)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            // the selector and the channel are closed on every path, a connected one included
            sel?.close()
            sc.close()
        }
        proxy.pingReceiveTime = 0
        return -1
    }

    /**
     * Sends one ping with a 3 s deadline and returns the integer part of the average. For example,
     * "rtt min/avg/max/mdev = 10.123/12.456/14.000/1.000 ms" gives 12. It returns 0 when there is
     * no such line or the value does not parse.
     */
    fun pingHost(ip: String): Int {
        var results = ""
        var p: Process? = null
        var `in`: BufferedReader? = null
        try {
            p = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 3 $ip")
            `in` = BufferedReader(
                InputStreamReader(
                    p.inputStream
                )
            )
            var line: String?
            while (`in`.readLine().also { line = it } != null) {
                if (line!!.contains("avg")) {
                    // Searching from index 20 skips the slashes in the "min/avg/max/mdev" label,
                    // so j lands after the minimum value.
                    var j = line!!.indexOf("/", 20)
                    val k = line!!.indexOf(".", j)
                    results = line!!.substring(j + 1, k)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } finally {
            release(`in`, p)
        }
        if (TextUtils.isEmpty(results)) {
            return 0
        }
        try {
            return results.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    private fun release(`in`: BufferedReader?, p: Process?) {
        try {
            `in`?.close()
        } catch (ioe: Exception) {
            ioe.printStackTrace()
            return
        }
        try {
            p?.destroy()
        } catch (ioe: Exception) {
            ioe.printStackTrace()
        }
    }

    /**
     * Maps 0 and a failed or untested ping (-1) to level 1, any other value up to 500 to 4,
     * 501–800 to 3, 801–1200 to 2, and anything larger to 1.
     */
    fun getPingLevel(pingCost: Int): Int {
        var pingLevel = 1
        if (pingCost <= 0) {
            pingLevel = 1
        } else if (pingCost <= 500) {
            pingLevel = 4
        } else if (pingCost <= 800) {
            pingLevel = 3
        } else if (pingCost <= 1200) {
            pingLevel = 2
        }
        return pingLevel
    }

    fun testProxyAsync(proxyItem: ProxyItem) {
        MainApplication.getInstance().executor!!
            .execute(ProxyPingTask(proxyItem))
    }

    private class ProxyPingTask(val proxyItem: ProxyItem) : Runnable {
        override fun run() {
            // The proxy is measured twice, and the second result overwrites the level and ping set
            // by the first.
            var i = 0
            while (i < 2) {
                val pingCost = measurePing(proxyItem)
                i++
                if (pingCost > 0) {
                    proxyItem.level = 4
                    proxyItem.ping = pingCost.toInt()
                } else {
                    proxyItem.level = 1
                    proxyItem.ping = -1
                }
                rank(proxyItem)
            }
        }
    }

    /**
     * The fastest live server is best and the next one backup. A measured server first leaves its
     * place, then takes the place its new ping earns; a failed ping (-1) takes neither.
     */
    @Synchronized
    private fun rank(proxyItem: ProxyItem) {
        if (bestProxy == proxyItem) {
            bestProxy = backupProxy
            backupProxy = null
        } else if (backupProxy == proxyItem) {
            backupProxy = null
        }
        if (proxyItem.ping <= 0) {
            return
        }
        val best = bestProxy
        if (best == null || best.ping > proxyItem.ping) {
            if (best != null) backupProxy = best
            bestProxy = proxyItem
        } else if (backupProxy == null || backupProxy!!.ping > proxyItem.ping) {
            backupProxy = proxyItem
        }
    }
}
