/*
 * Handles the asynchronous download of one profile's per-host config JSON. A transport failure, a
 * non-2xx response, or a body whose code field differs from the loader's success code each report
 * null; a successful body gets the profile's name under "name" and is passed on as a string.
 */
package garmerio.vpn.request

import garmerio.vpn.database.Profile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class ProfileOvCallback(
    private val listener: ProxyServerLoader.OvConfigListener,
    private val profile: Profile
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        listener.onOvConfigLoaded(null)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val body = response.body!!.string()
            val ovJson = JSONObject(body)
            if (ovJson.optInt(ProxyServerLoader.companion.codeKey) == ProxyServerLoader.companion.successCode) {
                ovJson.put("name", profile.name)
                listener.onOvConfigLoaded(ovJson.toString())
            } else {
                listener.onOvConfigLoaded(null)
            }
        } else {
            // The successful branch needs no explicit close because string() reads and closes the
            // body.
            response.close()
            listener.onOvConfigLoaded(null)
        }
    }
}
