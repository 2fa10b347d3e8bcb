/*
 * Callback that KvPreferenceStore invokes with itself and the key after writes or removals.
 */
package garmerio.vpn.preference

import androidx.preference.PreferenceDataStore

/**
 * Preference Change Listener
 */
interface PreferenceChangeListener {

    fun onPreferenceChanged(store: PreferenceDataStore, key: String?)

}
