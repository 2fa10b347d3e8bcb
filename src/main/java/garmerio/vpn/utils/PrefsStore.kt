package garmerio.vpn.utils

import android.content.Context

/**
 * Process-wide singleton reached through obtain(). Every accessor goes through prefs, which stays
 * null if construction in init failed.
 */
class PrefsStore private constructor(context: Context) {
    private var prefs: net.grandcentrix.tray.a? = null

    fun putString(key: String, value: String) {
        prefs?.b(key, value)
    }

    fun getString(key: String, default: String): String? {
        return prefs?.a(key, default)
    }

    private fun putBoolean(key: String, value: Boolean) {
        prefs?.b(key, value)
    }

    private fun getBoolean(key: String, def: Boolean): Boolean? {
        return prefs?.a(key, def)
    }

    private fun putLong(key: String, value: Long) {
        prefs?.b(key, value)
    }

    private fun getLong(key: String, def: Long): Long? {
        return prefs?.a(key, def)
    }

    /**
     * A failure here is only logged, so the store is still built. Afterwards prefs is null, every
     * put is silently dropped, and every getter ending in !! throws.
     */
    init {
        try {
            prefs = net.grandcentrix.tray.a(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setUserId(userId: String) {
        putString("user_id", userId)
    }

    /**
     * When prefs is null the safe call yields null, and the !! turns that into a
     * NullPointerException.
     */
    fun getUserId(): String {
        return getString("user_id", "")!!
    }

    fun getInvitationCode(): String {
        return getString("invitation_code", "")!!
    }

    fun setInvitationCode(invitationCode: String) {
        putString("invitation_code", invitationCode)
    }

    fun setActiveShowUserGuide() {
        putBoolean("activeShowUserGuide", true)
    }

    fun isActiveShowUserGuide(): Boolean {
        return getBoolean("activeShowUserGuide", false)!!
    }

    fun getLeftTraffic(): Long {
        // Uses 500 MiB (500 * 1024 * 1024 = 524,288,000) both as the stored default and as the
        // fallback for a null prefs, so unlike the other getters this one does not throw on a null
        // prefs.
        return getLong("left_traffic", 500L * 1024 * 1024) ?: (500L * 1024 * 1024)
    }

    fun setLeftTraffic(traffic: Long) {
        putLong("left_traffic", traffic)
    }

    fun setDailyCheckinDate(now: String) {
        putString("daily_checkin_date", now)
    }

    fun getDailyCheckinDate(): String {
        return prefs?.a("daily_checkin_date", "")!!
    }

    fun isProxyAppState(): Boolean {
        return prefs?.a("proxy_app_state", false)!!
    }

    fun setProxyAppState(bol: Boolean) {
        prefs?.b("proxy_app_state", bol)
    }

    fun isBypassVpnMode(): Boolean {
        return prefs?.a("bypass_vpn_mode", false)!!
    }

    fun setBypassVpnMode(bypassVpnMode: Boolean) {
        prefs?.b("bypass_vpn_mode", bypassVpnMode)
    }

    fun getProxyAppList(): String {
        return prefs?.a("proxy_app_list", "")!!
    }

    fun setProxyAppList(proxyAppList: String) {
        prefs?.b("proxy_app_list", proxyAppList)
    }

    fun setNetErrorResult(result: String) {
        prefs?.b("net_error_result", result)
    }

    fun getNetErrorResult(): String {
        return prefs?.a("net_error_result", "")!!
    }

    fun setOvProfile(config: String) {
        prefs?.b("ov_profile", config)
    }

    fun getOvProfile(): String {
        return prefs?.a("ov_profile", "")!!
    }

    fun getVpnConnectionMode(): Int {
        return prefs?.a("vpn_connection_mode", 0)!!
    }

    fun setVpnConnectionMode(mode: Int) {
        prefs?.b("vpn_connection_mode", mode)
    }

    fun isSsAvailable(): Boolean {
        return prefs?.a("ss_available", false)!!
    }

    fun isDebug(): Boolean {
        return prefs?.a("is_debug", false)!!
    }

    fun enableDebug() {
        prefs?.b("is_debug", true)
    }

    fun disableDebug() {
        prefs?.b("is_debug", false)
    }

    fun isSubscribeVpn(): Boolean {
        return prefs?.a("subscribe_vpn", false)!!
    }

    fun subscribeVpn() {
        prefs?.b("subscribe_vpn", true)
    }

    fun unsubscribeVpn() {
        prefs?.b("subscribe_vpn", false)
    }

    fun setProxyList(dataStrings: String) {
        prefs?.b("proxy_list", dataStrings)
    }

    fun getProxyList(): String {
        return prefs?.a("proxy_list", "")!!
    }

    companion object {
        @Volatile
        private var instance: PrefsStore? = null

        fun obtain(context: Context): PrefsStore {
            if (instance == null) {
                synchronized(PrefsStore::class) {
                    if (instance == null) {
                        instance = PrefsStore(context)
                    }
                }
            }
            return instance!!
        }
    }
}
