/*
 * Reads the package manager's first-install time for this app, in milliseconds since the epoch, on
 * every access without caching it.
 */
package garmerio.vpn.utils

import android.content.pm.PackageManager
import garmerio.vpn.activity.MainApplication

object InstallTimeProvider {
    val installTime: Long
        get() {
            val context = MainApplication.getInstance().applicationContext
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName,
                    PackageManager.GET_PERMISSIONS)
            return packageInfo.firstInstallTime
        }
}
