/*
 * Gathers device and network details: the wlan0 MAC address, carrier codes and SIM country from a
 * lazily cached TelephonyManager, and the first non-loopback IP address. Failures are printed and
 * turned into fallbacks. These are an empty string, -1 for carrier codes, or SystemInfo.deviceId
 * when no MAC can be read.
 */
package garmerio.vpn.utils

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils

import garmerio.vpn.activity.MainApplication

import java.net.NetworkInterface
import java.util.Collections

object DeviceInfo {

    private var telephonyManager: TelephonyManager? = null
    private var cachedMcc = -1
    private var cachedMnc = -1

    fun getWifiMacAddress(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                // Only the interface named wlan0 is used; a null hardware address on it returns ""
                // instead of falling back.
                if (!nif.name.equals("wlan0", ignoreCase = true)) continue
                val macBytes = nif.hardwareAddress ?: return ""
                val res = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon; the trailing colon
                    // is removed below, so six bytes give 17 characters.
                    res.append(String.format("%02X:", b))
                }
                if (res.isNotEmpty()) {
                    res.deleteCharAt(res.length - 1)
                }
                return res.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached when no wlan0 interface exists or enumeration throws.
        return SystemInfo.deviceId
    }

    fun getNetworkOperator(): String {
        val tm = getTelephonyManager()
        return if (tm != null) tm.networkOperator else ""
    }

    fun getSimCountryIso(): String {
        val tm = getTelephonyManager()
        return if (tm != null) tm.simCountryIso else ""
    }

    fun getTelephonyManager(): TelephonyManager? {
        // A null result is not cached, so the lookup runs again on the next call.
        if(this.telephonyManager == null) {
            val context = MainApplication.getInstance().applicationContext
            this.telephonyManager = try {
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            } catch(e:Exception){
                e.printStackTrace()
                null
            }
        }
        return this.telephonyManager
    }

    fun getMcc(): Int {
        val operator = getNetworkOperator()
        // The operator string is MCC followed by MNC, e.g. "310260" gives MCC 310 and MNC 260;
        // fewer than four characters counts as unknown.
        if (TextUtils.isEmpty(operator) || operator.length < 4) {
            return -1
        }
        return try {
            operator.substring(0, 3).toInt()
        } catch (ignore: Exception) {
            -1
        }
    }

    fun getMnc(): Int {
        val operator = getNetworkOperator()
        if (TextUtils.isEmpty(operator) || operator.length < 4) {
            return -1
        }
        return try {
            operator.substring(3).toInt()
        } catch (ignored: Exception) {
            -1
        }
    }


    fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addresses = iface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    // The first non-loopback address in enumeration order wins; it may be IPv4 or
                    // IPv6, on any interface.
                    if (!addr.isLoopbackAddress) {
                        return addr.hostAddress!!.toString()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

}
