/*
 * Backs AndroidX preference screens with a key-value DAO. Each typed getter reads one KeyValuePair
 * and converts it, and the caller's default is returned when no row exists. Writes build a new
 * KeyValuePair, hand it to the DAO and then notify every registered PreferenceChangeListener, so
 * listeners see the stored value. Passing null to a nullable setter deletes the key instead.
 */
package garmerio.vpn.preference

import androidx.preference.PreferenceDataStore
import garmerio.vpn.database.KeyValuePair
import garmerio.vpn.database.KeyValuePair.KeyValuePairDao

open class KvPreferenceStore(private val kvPairDao: KeyValuePairDao) : PreferenceDataStore() {

    /**
     * A set, so adding the same listener twice registers it only once; addListener and
     * removeListener return whether the set changed.
     */
    private val listeners = HashSet<PreferenceChangeListener>()

    fun getBooleanValue(key: String): Boolean? {
        val pair = kvPairDao.get(key)
        return pair?.getBoolean()
    }

    /**
     * Ints share the long storage that putInt writes, so the value is narrowed with toInt; a
     * stored 4294967297 would read back as 1.
     */
    fun getIntValue(key: String): Int? {
        val l = kvPairDao.get(key)?.getLong()
        return l?.toInt()
    }

    fun getLongValue(key: String): Long? {
        return kvPairDao.get(key)?.getLong()
    }

    fun getStringValue(key: String): String? {
        val pair = kvPairDao.get(key)
        return pair?.getString()
    }

    fun getStringSetValue(key: String): Set<String>? {
        val pair = kvPairDao.get(key)
        return pair?.getStringSet()
    }

    /**
     * A null value deletes the key, so later reads fall back to the caller's defaults.
     */
    fun setIntValue(key: String, value: Int?) {
        if (value == null) removeValue(key) else putLong(key, value.toLong())
    }

    override fun getBoolean(key: String, defValue: Boolean) = getBooleanValue(key) ?: defValue

    override fun getInt(key: String, defValue: Int) = getIntValue(key) ?: defValue

    override fun getLong(key: String, defValue: Long) = getLongValue(key) ?: defValue

    override fun getString(key: String, defValue: String?) = getStringValue(key) ?: defValue

    override fun getStringSet(key: String, defValue: Set<String>?) = getStringSetValue(key) ?: defValue

    override fun putBoolean(key: String, value: Boolean) {
        kvPairDao.put(KeyValuePair(key).putBoolean(value))
        notifyListeners(key)
    }

    override fun putInt(key: String, value: Int) {
        kvPairDao.put(KeyValuePair(key).putLong(value.toLong()))
        notifyListeners(key)
    }

    override fun putLong(key: String, value: Long) {
        kvPairDao.put(KeyValuePair(key).putLong(value))
        notifyListeners(key)
    }

    override fun putString(key: String, value: String?) {
        if (value == null) removeValue(key) else {
            kvPairDao.put(KeyValuePair(key).putString(value))
            notifyListeners(key)
        }
    }

    override fun putStringSet(key: String, value: Set<String>?) {
        if (value == null) removeValue(key) else {
            kvPairDao.put(KeyValuePair(key).putStringSet(value))
            notifyListeners(key)
        }
    }

    /**
     * Listeners are notified even when no row existed for the key.
     */
    fun removeValue(key: String) {
        kvPairDao.delete(key)
        notifyListeners(key)
    }

    private fun notifyListeners(key: String) {
        listeners.forEach { it.onPreferenceChanged(this, key) }
    }

    fun addListener(listener: PreferenceChangeListener) = listeners.add(listener)

    fun removeListener(listener: PreferenceChangeListener) = listeners.remove(listener)

}
