/*
 * Reads the app's version name and version code from PackageManager through the application
 * context, returning "0.0" and 1 when the lookup throws.
 */
package garmerio.vpn.utils

import android.os.Handler
import android.os.Looper

import garmerio.vpn.activity.MainApplication

object AppVersion {

    private const val tag = "VPN_PROXY"

    private val mainHandler = Handler(Looper.getMainLooper())

    fun getVersionName(): String {
        return try {
            val context = MainApplication.getInstance().applicationContext
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "0.0"
        }
    }

    /**
     * Any exception, such as the package not being found, skips the return below and falls through
     * to the fallback of 1.
     */
    fun getVersionCode(): Int {
        try {
            val context = MainApplication.getInstance().applicationContext
            return context.packageManager.getPackageInfo(context.packageName, 0)
                .versionCode
        } catch (e: Exception) {

        }
        return 1

    }
}
