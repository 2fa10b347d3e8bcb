/*
 * Process-wide key-value store backed by the Tray library's AppPreferences. It holds the user id,
 * invitation code, traffic balance, check-in date, per-app proxy settings, VPN profile and mode,
 * and debug and subscription flags. obtain creates a single instance on its first call, and every
 * accessor goes through the same prefs field. If AppPreferences construction throws, prefs stays
 * null. The put methods then do nothing, getString returns null, getLeftTraffic falls back to its
 * default, and every getter that asserts with !! throws.
 */
package garmerio.vpn.utils

import android.content.Context

class PrefsStore private constructor(context: Context) {
    /**
     * Nullable because construction in init may fail; every access goes through ?. to allow for
     * that.
     */
    private var prefs: net.grandcentrix.tray.AppPreferences? = null

    fun putString(key: String, value: String) {
        prefs?.put(key, value)
    }

    /**
     * Returns null only when prefs is null; otherwise it returns the stored value or the default.
     */
    fun getString(key: String, default: String): String? {
        return prefs?.getString(key, default)
    }

    private fun putBoolean(key: String, value: Boolean) {
        prefs?.put(key, value)
    }

    private fun getBoolean(key: String, def: Boolean): Boolean? {
        return prefs?.getBoolean(key, def)
    }

    private fun putLong(key: String, value: Long) {
        prefs?.put(key, value)
    }

    private fun getLong(key: String, def: Long): Long? {
        return prefs?.getLong(key, def)
    }

    /**
     * Property initialisers and init blocks run in declaration order, so this assignment overrides
     * the null set above it. Errors are printed and swallowed.
     */
    init {
        try {
            prefs = net.grandcentrix.tray.AppPreferences(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setUserId(userId: String) {
        putString("user_id", userId)
    }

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
        // The default, 500 × 1024 × 1024 = 524288000, applies both when the key is absent and when
        // prefs is null.
        return getLong("left_traffic", 500L * 1024 * 1024) ?: (500L * 1024 * 1024)
    }

    fun setLeftTraffic(traffic: Long) {
        putLong("left_traffic", traffic)
    }

    fun setDailyCheckinDate(now: String) {
        putString("daily_checkin_date", now)
    }

    fun getDailyCheckinDate(): String {
        // This and the accessors below call prefs directly instead of the helpers, with the same
        // outcome: ?. yields null on a missing store and !! then throws.
        return prefs?.getString("daily_checkin_date", "")!!
    }

    fun isProxyAppState(): Boolean {
        return prefs?.getBoolean("proxy_app_state", false)!!
    }

    fun setProxyAppState(state: Boolean) {
        prefs?.put("proxy_app_state", state)
    }

    fun isBypassVpnMode(): Boolean {
        return prefs?.getBoolean("bypass_vpn_mode", false)!!
    }

    fun setBypassVpnMode(bypassVpnMode: Boolean) {
        prefs?.put("bypass_vpn_mode", bypassVpnMode)
    }

    fun getProxyAppList(): String {
        return prefs?.getString("proxy_app_list", "")!!
    }

    fun setProxyAppList(proxyAppList: String) {
        prefs?.put("proxy_app_list", proxyAppList)
    }

    fun setNetErrorResult(result: String) {
        prefs?.put("net_error_result", result)
    }

    fun getNetErrorResult(): String {
        return prefs?.getString("net_error_result", "")!!
    }

    fun setOvProfile(config: String) {
        prefs?.put("ov_profile", config)
    }

    fun getOvProfile(): String {
        return prefs?.getString("ov_profile", "")!!
    }

    fun getVpnConnectionMode(): Int {
        return prefs?.getInt("vpn_connection_mode", 0)!!
    }

    fun setVpnConnectionMode(mode: Int) {
        prefs?.put("vpn_connection_mode", mode)
    }

    fun isSsAvailable(): Boolean {
        return prefs?.getBoolean("ss_available", false)!!
    }

    fun isDebug(): Boolean {
        return prefs?.getBoolean("is_debug", false)!!
    }

    fun enableDebug() {
        prefs?.put("is_debug", true)
    }

    fun disableDebug() {
        prefs?.put("is_debug", false)
    }

    fun isSubscribeVpn(): Boolean {
        return prefs?.getBoolean("subscribe_vpn", false)!!
    }

    fun subscribeVpn() {
        prefs?.put("subscribe_vpn", true)
    }

    fun unsubscribeVpn() {
        prefs?.put("subscribe_vpn", false)
    }

    fun setProxyList(dataStrings: String) {
        prefs?.put("proxy_list", dataStrings)
    }

    fun getProxyList(): String {
        return prefs?.getString("proxy_list", "")!!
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
