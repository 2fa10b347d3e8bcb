/*
 * Reads device and network facts from Build, TelephonyManager (via DeviceInfo) and
 * ConnectivityManager. Each value is produced on demand by a getter or function. deviceSummary
 * joins network kind, metered status, CPU ABIs, SDK level and release into one
 * underscore-separated string. isChinaRegion tries the blocked check, the SIM operator code, the
 * SIM country ISO, then the default locale, stopping at the first decisive answer. deviceId
 * creates a random UUID once and keeps it in FastPrefs.
 */
package garmerio.vpn.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import garmerio.vpn.App
import garmerio.vpn.activity.MainApplication
import java.text.DecimalFormat
import java.util.Locale
import java.util.UUID
import kotlin.math.log10
import kotlin.math.pow

object SystemInfo {
    /**
     * Holds the strings isBlocked compares against; a match makes isChinaRegion return false.
     */
    private val blockedOperators: ArrayList<String> = ArrayList()

    val model: String
        get() = Build.MODEL

    fun isBlocked(): Boolean {
        // The Wi-Fi MAC address string from DeviceInfo is the value looked up in the list.
        val value: String = DeviceInfo.getWifiMacAddress()
        return blockedOperators.contains(value)
    }

    fun formatSize(size: Long): String {
        // Zero and negative sizes both give "0B", which also keeps log10 below defined.
        if (size <= 0) return "0B"
        val units: Array<String> = arrayOf("B", "kB", "MB", "GB", "TB")
        // This is the power of 1024 to divide by: 1536 gives log10(1536)/log10(1024) ≈ 1.06, so 1,
        // and 1536/1024 prints as "1.5 kB".
        val digitGroups: Int = (log10(size.toDouble()) / log10(1024.0)).toInt()
        // The pattern keeps at most two decimals and drops trailing zeros, so 2048 bytes prints "2
        // kB".
        return DecimalFormat("###0.##").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }


    val deviceSummary: String
        get() {
            val builder: StringBuilder = StringBuilder()
            if (NetworkUtils.isWifiConnected(App.context)) {
                builder.append("wifi")
            } else {
                // Any network other than Wi-Fi, including none, is labelled "4G".
                builder.append("4G")
            }
            builder.append("_").append(NetworkUtils.meteredRestrictStatus)
                .append("_").append(cpuAbi)
                .append("_").append(cpuAbi2)
                .append("_").append(sdkInt)
                .append("_").append(releaseVersion)
            return builder.toString()
        }

    val cpuAbi: String
        get() = android.os.Build.CPU_ABI

    val cpuAbi2: String
        get() = android.os.Build.CPU_ABI2


    val deviceId: String
        get() {
            var uuid: String? = FastPrefs.deviceUuid
            // A missing or empty stored id gets a new random UUID, which is saved so later reads
            // return the same value.
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString()
                FastPrefs.setDeviceUuid(uuid)
            }
            return uuid!!
        }

    val sdkInt: Int
        get() = Build.VERSION.SDK_INT

    val releaseVersion: String
        get() = Build.VERSION.RELEASE

    fun isChinaRegion(): Boolean {
        if (isBlocked()) {
            return false
        }
        //SIM
        val simOperator: String? = simOperatorCode
        // A code that is null, empty or contains "null" in any case is treated as absent and
        // skipped.
        if (!isNullOrEmptyOperator(simOperator)) {
            // A SIM operator code that starts with "460" returns true.
            if (simOperator!!.startsWith("460")) {
                return true
            }
        }
        // Unlike simOperatorCode, this read is not wrapped in a try, so a null manager throws
        // here.
        val countryIso: String? = DeviceInfo.getTelephonyManager()!!.simCountryIso
        if (!TextUtils.isEmpty(countryIso)) {
            if (countryIso!!.uppercase(Locale.US).contains("CN")) {
                return true
            }
        }
        // Language "zh" alone gives true regardless of country; otherwise only country "CN" does.
        if ("zh".equals(Locale.getDefault().language, ignoreCase = true)) {
            return true
        }
        return "CN".equals(Locale.getDefault().country, ignoreCase = true)
    }

    private val simOperatorCode: String?
        get() {
            val telephonyManager: TelephonyManager? = DeviceInfo.getTelephonyManager()
            var simOperator: String? = null
            try {
                // Any exception here, including a null manager, is swallowed and the result stays
                // null.
                simOperator = telephonyManager!!.simOperator
            } catch (ignored: java.lang.Exception) {
            }
            return simOperator
        }

    private fun isNullOrEmptyOperator(value: String?): Boolean {
        if (value == null) {
            return true
        }
        if (value == "") {
            return true
        }
        val lowerOperator = value.lowercase(Locale.US)
        return lowerOperator.contains("null")
    }

    val activeNetworkType: String
        get() {
            val connectivityManager: ConnectivityManager? = MainApplication.getInstance()
                .applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The value stays "default" when there is no active connected or connecting network or
            // when reading it fails.
            var netType: String? = "default"
            if (connectivityManager == null) return netType!!
            try {
                val info: NetworkInfo? = connectivityManager.activeNetworkInfo
                if (info != null && info.isConnectedOrConnecting) {
                    // Wi-Fi reports its type name, and other networks report their subtype name,
                    // such as a mobile generation.
                    netType = if (info.type == ConnectivityManager.TYPE_WIFI) {
                        info.typeName
                    } else {
                        info.subtypeName
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // A network without a subtype name (e.g. Ethernet) is reported as "default" too.
            return netType ?: "default"
        }

    /**
     * Return the sdk version of the current device.
     *
     * @return the sdk version of the current device
     */
    val sdkVersionString: String
        get() = Build.VERSION.SDK_INT.toString()

    val isEmulator: Boolean
        get() {
            // Any single marker is enough, so builds whose fingerprint contains "test-keys" also
            // count as emulators.
            return (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.lowercase(Locale.getDefault()).contains("vbox")
                    || Build.FINGERPRINT.lowercase(Locale.getDefault()).contains("test-keys")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk" == Build.PRODUCT)
        }
}
