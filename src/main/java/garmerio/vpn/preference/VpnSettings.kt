/*
 * Exposes the app's settings as properties over two stores. Profile, network and port values live
 * in the public database store, while per-app proxy choices and the plugin live in the private
 * one. The object listens to its own public store, so a change to profileId from any caller
 * refreshes DirectBoot data when direct boot is active. Port getters read a stored int and rewrite
 * it as a string; otherwise they parse the string form.
 */
package garmerio.vpn.preference

import android.os.Binder
import androidx.preference.PreferenceDataStore
import garmerio.vpn.App
import garmerio.vpn.database.PrivateDatabase
import garmerio.vpn.database.PublicDatabase
import garmerio.vpn.utils.DirectBoot
import garmerio.vpn.utils.TcpFastOpen
import garmerio.vpn.utils.parsePort

/**
 * 用于存放ssr 各种各样的设置
 */
object VpnSettings : PreferenceChangeListener {

    val publicStore = KvPreferenceStore(PublicDatabase.kvPairDao)
    val privateStore = KvPreferenceStore(PrivateDatabase.kvPairDao)

    /**
     * Computed once and added to each port default, so the fallback differs per calling user
     * handle; with an index of 0 the proxy port defaults to 1080.
     */
    private val userIndex: Int by lazy { Binder.getCallingUserHandle().hashCode() }

    init {
        publicStore.addListener(this)
    }

    override fun onPreferenceChanged(store: PreferenceDataStore, key: String?) {
        when (key) {
            "profileId" -> if (isDirectBootActive) DirectBoot.update()
        }
    }
    var profileId: Long
        get() = publicStore.getLongValue("profileId") ?: 0
        set(value) = publicStore.putLong("profileId", value)

    val isDirectBootAware get() = publicStore.getBooleanValue("directBootAware") == true

    val isDirectBootActive get() = App.directBootSupported && isDirectBootAware

    val isTcpFastOpen get() = TcpFastOpen.isSupported && publicStore.getBoolean("tcp_fastopen", true)

    val serviceMode get() = publicStore.getStringValue("serviceMode") ?: "vpn"

    val proxyBindAddress get() = if (publicStore.getBoolean("shareOverLan", false)) "0.0.0.0" else "127.0.0.1"

    /**
     * An int left from an earlier write is converted to its string form in place, which also
     * notifies listeners; otherwise the string value is parsed, with default plus userIndex as the
     * fallback.
     */
    private fun readIntSetting(key: String, default: Int): Int {
        var result = publicStore.getIntValue(key)    // try int first
        if (result != null) publicStore.putString(key, result.toString())    // update to string
        else result = parsePort(publicStore.getStringValue(key), default + userIndex)
        return result
    }
    val proxyPort get() = readIntSetting("portProxy", 1080)

    val localDnsPort get() = readIntSetting("portLocalDns", 5450)

    val transproxyPort get() = readIntSetting("portTransproxy", 8200)

    // per-app
    var isProxyApps : Boolean
        get() = privateStore.getBooleanValue("isProxyApps") ?: false
        set(value) = privateStore.putBoolean("isProxyApps", value)

    var isBypassApps : Boolean
        get() = privateStore.getBooleanValue("isBypassApps") ?: false
        set(value) = privateStore.putBoolean("isBypassApps", value)

    var proxyedApps : String
        get() = privateStore.getStringValue("Proxyed") ?: ""
        set(value) = privateStore.putString("Proxyed", value)

    var plugin : String
        get() = privateStore.getStringValue("plugin") ?: ""
        set(value) = privateStore.putString("plugin", value)
}
