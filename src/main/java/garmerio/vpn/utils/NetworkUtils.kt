/*
 * Answers connectivity questions from ConnectivityManager and the network interface list: whether
 * the active network is connected or on Wi-Fi, how background data is restricted on a metered
 * network, and whether a tunnel interface is up. Each check reads a fresh snapshot on every call
 * and keeps no state. The object also holds an X509 trust manager that forwards every check to the
 * platform default, which is built lazily on first use. It also holds a hostname verifier that
 * defers to the HttpsURLConnection default.
 */
package garmerio.vpn.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import garmerio.vpn.App
import garmerio.vpn.activity.MainApplication
import java.net.NetworkInterface
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Collections
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object NetworkUtils {
    // Trust manager backed by the platform's default trust store
    private val platformTrustManager: X509TrustManager by lazy {
        // A null KeyStore makes the factory load the system CA store, and first() throws if the
        // factory produces no X509 manager.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private val trustManagers = arrayOf<TrustManager>(object : X509TrustManager {
        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return platformTrustManager.acceptedIssuers
        }

        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            platformTrustManager.checkClientTrusted(chain, authType)
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            platformTrustManager.checkServerTrusted(chain, authType)
        }
    })

    private val hostnameVerifier: HostnameVerifier = SystemHostnameVerifier.INSTANCE

    fun isAppNetworkConnected(): Boolean {
        return isNetworkConnected(MainApplication.getInstance().applicationContext)
    }

    fun isWifiConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // Only the active network's type is checked, so Wi-Fi that is not the default network
        // gives false.
        return activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI
    }

    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // A network that is still connecting counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }


    /**
     * Yields 0 below API 24 and -1 when the active network is unmetered. Otherwise it yields the
     * RESTRICT_BACKGROUND_STATUS value: 1 disabled, 2 whitelisted, 3 enabled.
     */
    val meteredRestrictStatus: Int
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val cm =
                    App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (cm.isActiveNetworkMetered) {
                    cm.restrictBackgroundStatus
                } else -1
            } else 0
        }

    /**
     * Returns true on the first interface that is up, has an address and is named tun0 or ppp0.
     * Any failure while enumerating is printed and reported as false.
     */
    fun isVpnInterfaceUp(): Boolean {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            if (interfaces != null) {
                val enums = Collections.list(interfaces)
                for (iface in enums) {
                    if (iface.isUp && iface.interfaceAddresses.size != 0) {
                        if ("tun0" == iface.name || "ppp0" == iface.name) {
                            return true
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            e?.printStackTrace()
        }

        return false

    }

    /**
     * A null host or session is rejected before the default verifier is asked. The private
     * constructor leaves INSTANCE as the only object.
     */
    private class SystemHostnameVerifier private constructor() : HostnameVerifier {
        override fun verify(hostname: String?, session: SSLSession?): Boolean {
            if (hostname == null || session == null) {
                return false
            }
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }

        companion object {
            val INSTANCE = SystemHostnameVerifier()
        }
    }
}
