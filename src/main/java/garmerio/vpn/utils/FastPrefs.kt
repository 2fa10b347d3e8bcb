/*
 * Keeps one private SharedPreferences file, opened lazily through the application instance, and
 * reads or writes the device UUID in it. Both UUID accessors call getPrefs first, because prefs
 * stays null until getPrefs has run.
 */
package garmerio.vpn.utils

import android.content.Context
import android.content.SharedPreferences
import garmerio.vpn.activity.MainApplication

object FastPrefs {
    private var prefsName = "vpn_fast_pref"
    private const val KEY_LAST_VERSION_NAME = "key_last_version_name"
    private var prefs: SharedPreferences? = null

    fun getPrefs(): SharedPreferences {
        if (prefs == null) {
            prefs = MainApplication.getInstance().applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        }
        return prefs!!
    }

    val deviceUuid: String
        get() {
            getPrefs()
            // Yields an empty string when no UUID has been stored yet.
            return prefs!!.getString("device_uuid", "")!!
        }

    fun setDeviceUuid(uuid: String) {
        getPrefs()
        prefs!!.edit().putString("device_uuid", uuid).apply()
    }
}
