/*
 * Keeps one shared proxy list in memory and mirrors it to PrefsStore as encrypted Gson JSON.
 * setProxyItems stores and saves a new list. getProxyItems reloads from prefs whenever the
 * in-memory copy is null or empty. getFreshProxyItems empties the list once it is older than the
 * timeout while no VPN interface is up.
 */
package garmerio.vpn.utils

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import garmerio.vpn.activity.MainApplication
import garmerio.vpn.request.ProxyItem

class ProxyItemCache {
    private var proxyItems: MutableList<ProxyItem>? = null
    private var lastUpdateTime: Long = 0
    private val cacheTimeoutMs = 120000 // 2 minutes

    /**
     * Keeps the caller's list itself, not a copy, so a later clear in getFreshProxyItems also
     * empties the caller's list.
     */
    fun setProxyItems(dataList: MutableList<ProxyItem>) {
        proxyItems = dataList
        lastUpdateTime = System.currentTimeMillis()
        saveProxyItems()
    }


    fun saveProxyItems() {
        val json: String = Gson().toJson(proxyItems)
        // If either step yields an empty string, nothing is written and the list saved earlier
        // stays in prefs.
        if (TextUtils.isEmpty(json)) return
        val encrypted = DesCipher.encrypt(json)
        if (TextUtils.isEmpty(encrypted)) return
        val prefsStore = PrefsStore.obtain(MainApplication.getInstance().applicationContext)
        prefsStore.setProxyList(encrypted!!)

    }

    fun getProxyItems(): MutableList<ProxyItem>? {
        if (proxyItems == null || proxyItems!!.isEmpty()) {
            val prefsStore = PrefsStore.obtain(MainApplication.getInstance().applicationContext)
            val encrypted = prefsStore.getProxyList()
            if (TextUtils.isEmpty(encrypted)) return null
            val json = DesCipher.decrypt(encrypted)
            // The TypeToken subclass carries the List<ProxyItem> element type for Gson.
            val items: MutableList<ProxyItem> = Gson().fromJson(json, ProxyItemListType().type)
            proxyItems = items
        }

        return proxyItems
    }

    // Clears the cached list once it is older than the timeout, unless the VPN interface is up
    fun getFreshProxyItems(): MutableList<ProxyItem>? {
        // lastUpdateTime starts at 0, so before any setProxyItems call the age is huge and the
        // list counts as expired.
        if ((!NetworkUtils.isVpnInterfaceUp() && (System.currentTimeMillis() - lastUpdateTime) >= cacheTimeoutMs)) {
            proxyItems?.clear()
        }
        return proxyItems
    }

    internal class ProxyItemListType : TypeToken<List<ProxyItem>>()

    companion object {
        @Volatile
        private var instance: ProxyItemCache? = null

        fun getInstance(): ProxyItemCache? {
            if (instance == null) {
                synchronized(ProxyItemCache::class.java) {
                    if (instance == null) {
                        instance = ProxyItemCache()
                    }
                }
            }
            return instance
        }
    }
}
