/*
 * Derives a device identifier from build properties and formats byte counts as readable sizes.
 */
package garmerio.vpn.utils

import android.os.Build
import java.text.DecimalFormat
import java.util.UUID
import kotlin.math.log10
import kotlin.math.pow

object DeviceUtils {

    private val fallbackImei = "000000000000000"

    private val cacheList = ArrayList<String>()

    fun getDeviceId(): String {

        return try {

            // Forms "35" followed by seven digits, each a build string's length mod 10, e.g. a
            // BOARD of length 7 adds '7'.
            var fallbackImei = "35" +
                    Build.BOARD.length % 10 +
                    Build.BRAND.length % 10 +
                    Build.CPU_ABI.length % 10 +
                    Build.DEVICE.length % 10 +
                    Build.MANUFACTURER.length % 10 +
                    Build.MODEL.length % 10 +
                    Build.PRODUCT.length % 10

            val serial = try {
                Build::class.java.getField("SERIAL").get(null).toString()
            } catch (e: Exception) {
                "serial"
            }

            // The two hashes fill the UUID's high and low bits, so identical build values yield
            // the same id.
            UUID(fallbackImei.hashCode().toLong(), serial.hashCode().toLong()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            System.currentTimeMillis().toString()
        }

    }


    fun formatFileSize(size: Long): String {
        if (size <= 0) return "0B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // Log base 1024 picks the unit, e.g. 1536 gives 1.06, truncated to 1, so "1.5 KB".
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("###0.##").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }
}
