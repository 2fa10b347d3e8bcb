/*
 * Builds the list of proxy servers and fetches per-host config JSON, preferring values from the
 * remote config and otherwise downloading them from the configured server URL. Server entries from
 * either source are decrypted into the shared serverMap, keyed by their "lo" value. They are then
 * turned into ProxyItem objects, each pinged asynchronously and handed to a ProxyListListener. A
 * chosen item can be saved as a Profile, and that profile's host key later selects its config,
 * which is delivered through OvConfigListener either directly or via ProfileOvCallback.
 */
package garmerio.vpn.request

import android.content.Context
import garmerio.vpn.App
import garmerio.vpn.database.Profile
import garmerio.vpn.database.ProfileRepository
import garmerio.vpn.firebase.FirebaseConfig
import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.utils.DesCipher
import garmerio.vpn.utils.PrefsStore
import garmerio.vpn.utils.ProxyPinger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class ProxyServerLoader {

    companion object {
        @Volatile
        private var instance: ProxyServerLoader? = null
        /**
         * Gives other classes, such as ProfileOvCallback, read access to the private keys, success
         * code and shared map.
         */
        val companion = ProxyServerRequestCompanion()

        private val baseUrl = ApiUrls.baseUrl
        private var CODE_KEY = "code"
        private var DATA_KEY = "data"
        private var LOCAL_KEY = "lo"
        private var SERVER_KEY = "server"
        /**
         * Shared by every call and never cleared here. Entries from earlier loads stay, and a
         * later entry with the same key replaces the earlier one.
         */
        private val serverMap = mutableMapOf<String, String>()
        private val SUCCESS_CODE = 0
        private val MAX_ITEMS = 10
        // every request is signed with the device's environment parameter
        private val httpClient = OkHttpClient.Builder().addInterceptor(HeaderInterceptor()).build()
    }

    class ProxyServerRequestCompanion {
        val successCode: Int
            get() = ProxyServerLoader.SUCCESS_CODE
        val codeKey: String
            get() = ProxyServerLoader.CODE_KEY
        val dataKey: String
            get() = ProxyServerLoader.DATA_KEY
        val localKey: String
            get() = ProxyServerLoader.LOCAL_KEY
        val serverKey: String
            get() = ProxyServerLoader.SERVER_KEY
        val serverMap: MutableMap<String, String>
            get() = ProxyServerLoader.serverMap

        fun getInstance(): ProxyServerLoader? {
            if (null == ProxyServerLoader.instance) {
                synchronized(ProxyServerLoader::class.java) {
                    if (null == ProxyServerLoader.instance) {
                        ProxyServerLoader.instance = ProxyServerLoader()
                    }
                }
            }
            return ProxyServerLoader.instance
        }
    }

    /**
     * The listener is called only when the source's code equals SUCCESS_CODE. A download failure,
     * a non-2xx response or another code only logs an analytics event. In the download path the
     * listener runs on OkHttp's callback thread; in the remote config path it runs on the caller's
     * thread.
     */
    fun fetchProxies(listener: ProxyListListener) {
        AnalyticsTracker.logEvent("network", "requestServer")
        val serverList = FirebaseConfig.instance.serverList
        val ipList = ArrayList<ProxyItem>()

        // Without a remote config the server list is downloaded instead
        if (serverList.isNullOrEmpty()) {
            AnalyticsTracker.logEvent("network", "request.https")
            val httpRequest = Request.Builder()
                .url(FirebaseConfig.instance.serverUrl + "api/proxy.json")
                .build()

            httpClient.newCall(httpRequest).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    AnalyticsTracker.logEvent("network", "load_server_failure:" + e.localizedMessage)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val responseData = response.body!!.string()
                        val jsonResponse = JSONObject(responseData)
                        if (jsonResponse.optInt(ProxyServerLoader.CODE_KEY) == ProxyServerLoader.SUCCESS_CODE) {
                            val dataArray = jsonResponse.optJSONArray(ProxyServerLoader.DATA_KEY)
                            // Each data entry adds one map entry: its LOCAL_KEY string is the key,
                            // and its decrypted SERVER_KEY string, a JSON object read later by
                            // parseProxyItems, is the value.
                            for (idx in 0 until dataArray.length()) {
                                val item = dataArray.optJSONObject(idx)
                                val loKey = item.optString(ProxyServerLoader.LOCAL_KEY)
                                val serverJson = DesCipher.decrypt(item.optString(ProxyServerLoader.SERVER_KEY))!!
                                ProxyServerLoader.serverMap[loKey] = serverJson
                            }
                            parseProxyItems(ipList)
                            listener.onProxiesLoaded(ipList)
                        }
                    } else {
                        response.close()
                        AnalyticsTracker.logEvent("network", "load_server_error")
                    }
                }
            })
        } else {
            AnalyticsTracker.logEvent("network", "server.remoteconfig")
            val cfgJson = JSONObject(serverList)
            if (cfgJson.optInt(ProxyServerLoader.CODE_KEY) == ProxyServerLoader.SUCCESS_CODE) {
                val arr = cfgJson.optJSONArray(ProxyServerLoader.DATA_KEY)
                for (idx in 0 until arr.length()) {
                    val obj = arr.optJSONObject(idx)
                    val loKey = obj.optString(ProxyServerLoader.LOCAL_KEY)
                    val serverJson = DesCipher.decrypt(obj.optString(ProxyServerLoader.SERVER_KEY))!!
                    ProxyServerLoader.serverMap[loKey] = serverJson
                }
                parseProxyItems(ipList)
                listener.onProxiesLoaded(ipList)
            }
        }
    }

    /**
     * Builds one ProxyItem per serverMap entry, so the result covers every entry collected so far,
     * not only the latest response. Any exception ends the loop, keeps the items already added,
     * and is only printed. The count is then logged: three items give "3", none gives "no_ips".
     */
    private fun parseProxyItems(list: MutableList<ProxyItem>) {
        if (!ProxyServerLoader.serverMap.isEmpty()) {
            try {
                for (key in ProxyServerLoader.serverMap.keys) {
                    val item = ProxyItem()
                    val serverJson = JSONObject(ProxyServerLoader.serverMap[key])
                    item.primaryKey = key
                    item.hostIp = serverJson.optString("sip")
                    item.hostName = serverJson.optString("name")
                    item.port = serverJson.optString("port")
                    item.pwd = serverJson.optString("pwd")
                    item.method = serverJson.optString("method")
                    item.countryCode = serverJson.optString("cc")
                    item.hostIcon = serverJson.optString("icon")

                    // contains relies on ProxyItem's equality, so an item already in the list is
                    // neither pinged again nor added twice.
                    if (!list.contains(item)) {
                        ProxyPinger.testProxyAsync(item)
                        list.add(item)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (list.size != 0) {
            AnalyticsTracker.logEvent("user_pull_ips", "" + list.size)
        } else {
            AnalyticsTracker.logEvent("user_pull_ips", "no_ips")
        }
    }

    /**
     * The port must be a decimal string, or parseInt throws NumberFormatException out through
     * saveProxy. ipv6 and signalLevel are fixed values, while the three app-routing fields copy
     * the preferences current at save time.
     */
    private fun toProfile(item: ProxyItem): Profile {
        val profile = Profile()
        profile.hostKey = item.primaryKey
        profile.host = item.hostIp
        profile.remotePort = Integer.parseInt(item.port)
        profile.name = item.hostName
        profile.cc = item.countryCode
        profile.method = item.method
        profile.password = item.pwd
        profile.hostIcon = item.hostIcon
        profile.ipv6 = false
        profile.signalLevel = 4
        profile.proxyApps = PrefsStore.obtain(App.context).isProxyAppState()
        profile.bypass = PrefsStore.obtain(App.context).isBypassVpnMode()
        profile.individual = PrefsStore.obtain(App.context).getProxyAppList()
        return profile
    }

    fun saveProxy(item: ProxyItem): Long {
        val profile = toProfile(item)
        val result = ProfileRepository.instance.add(profile)
        // -1 means the repository returned no saved profile.
        return result?.id ?: -1L
    }

    /**
     * hostKey must be non-null. The remote config value for that key wins, and ov_<hostKey>.json
     * is downloaded only when that value is null or empty. Both paths add the profile name under
     * "name" and report null on any other code, so listeners get the same shape either way.
     */
    fun fetchOvConfig(profile: Profile, ovListener: OvConfigListener) {
        val remoteConfig = FirebaseConfig.instance.ovConfig(profile.hostKey!!)
        if (remoteConfig.isNullOrEmpty()) {
            val ovRequest = Request.Builder()
                .url(FirebaseConfig.instance.serverUrl + "ov/ov_${profile.hostKey}.json")
                .build()
            httpClient.newCall(ovRequest).enqueue(ProfileOvCallback(ovListener, profile))
        } else {
            val configObj = JSONObject(remoteConfig)
            if (configObj.optInt(ProxyServerLoader.CODE_KEY) == ProxyServerLoader.SUCCESS_CODE) {
                configObj.put("name", profile.name)
                ovListener.onOvConfigLoaded(configObj.toString())
            } else {
                ovListener.onOvConfigLoaded(null)
            }
        }
    }

    interface ProxyListListener {
        fun onProxiesLoaded(items: List<ProxyItem>)
    }

    interface OvConfigListener {
        fun onOvConfigLoaded(configJson: String?)
    }
}
