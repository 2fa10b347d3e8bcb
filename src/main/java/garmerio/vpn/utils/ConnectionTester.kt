/*
 * Runs one HTTP reachability check on a background thread and reports the outcome through the two
 * callbacks. startTest bumps a volatile request counter, builds the test URL from a remote config
 * template with a host chosen by the profile's route, and sends it through a local SOCKS proxy
 * unless the connection is direct. A 204, or a 200 with zero content length, counts as success and
 * reports the elapsed milliseconds. Other statuses and I/O errors produce a failure text. Results
 * are posted through App.handler only when no newer test has started meanwhile.
 */
package garmerio.vpn.utils

import android.os.SystemClock
import garmerio.vpn.App
import garmerio.vpn.firebase.FirebaseConfig
import net.marsvpn.vpn.R
import garmerio.vpn.traffic.VpnConfig
import garmerio.vpn.preference.VpnSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

class ConnectionTester(private val setStatus: (text: CharSequence, code: Int) -> Unit, private val errorCallback: (text: CharSequence) -> Unit) {
    /**
     * Each startTest increments this counter; a running test compares it with the id it captured,
     * so only the latest test reports.
     */
    @Volatile
    private var currentRequestId = 0
    val requestId get() = currentRequestId

    fun startTest() {
        val requestId = ++currentRequestId
        startThread("ConnectionTest") {
            // Throws when no current profile is set.
            val profile = App.currentProfile!!
            // The chosen host fills the placeholder in the configured URL template.
            val host: String = when (profile.route) {
                "china-list" -> "www.qualcomm.cn"
                else -> "www.google.com"
            }

            val url = URL(FirebaseConfig.instance.connectionTestUrl.format(host))
            // Outside direct mode the request goes through the SOCKS proxy on the loopback at the
            // configured port, so the test exercises the tunnel.
            val connection = (if (VpnConfig.isDirect()) {
                url.openConnection()
            } else {
                val port = VpnSettings.proxyPort
                url.openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
            }) as HttpURLConnection
            connection.setRequestProperty("Connection", "close")
            // A redirect is not followed, so its 3xx code fails the success check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10 * 1000
            connection.readTimeout = 10 * 1000
            // HTTP status of the test request, -1 when the request failed
            var statusCode = -1
            val result: Pair<Boolean, String> = try {
                // Only connecting and reading the response headers are timed, because reading
                // responseCode performs both.
                val start = SystemClock.elapsedRealtime()
                val responseCode = connection.responseCode
                statusCode = responseCode
                val elapsed = SystemClock.elapsedRealtime() - start
                // For example, a 204 after 180 ms gives success with detail "180", while a 200
                // with a body or a 302 gives the status-code error text.
                if (responseCode == 204 || (responseCode == 200 && connection.contentLengthCompat == 0L)) {
                    Pair(true, elapsed.toString())
                } else {
                    Pair(false, App.context.getString(R.string.connection_test_error_status_code, responseCode))
                }
            } catch (e: IOException) {
                statusCode = -1
                Pair(false, App.context.getString(R.string.connection_test_error,  e.message))
            } finally {
                connection.disconnect()
            }
            val (success, detail) = result

            // If startTest ran again meanwhile, the counter has moved on and this stale result is
            // dropped.
            if (currentRequestId == requestId) {
                App.handler.post {
                    if (success) {
                        setStatus(detail, statusCode)
                    } else {
                        // The failure is reported as the generic fail text plus status code, and
                        // the specific reason goes to errorCallback.
                        setStatus(App.context.getText(R.string.connection_test_fail), statusCode)
                        errorCallback(detail)
                    }
                }
            }
        }
    }
}
