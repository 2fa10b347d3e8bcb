/*
 * Runs App.onBootCompleted after device boot, acting on exactly one of the two boot broadcasts:
 * the locked-boot one when direct boot is active, the normal one otherwise, so the start-up does
 * not run twice.
 */
package garmerio.vpn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import garmerio.vpn.preference.VpnSettings

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing action, or any action other than the two boot ones, returns without starting
        // anything.
        when (intent.action ?: return) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                if (!VpnSettings.isDirectBootActive) return
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                if (VpnSettings.isDirectBootActive) return
            }
            else -> return
        }
        App.onBootCompleted()
    }

    companion object {
        private val componentName by lazy { ComponentName(App.context, BootReceiver::class.java) }
    }
}
