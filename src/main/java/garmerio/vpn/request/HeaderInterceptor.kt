/*
 * Appends a device signature to the query of every outgoing OkHttp request. The companion builds
 * the signature once, on first use. It joins version code, network type, SDK version, model, MNC,
 * MCC, device ID and local IP address with hyphens and URL-encodes the result. intercept then
 * reuses that cached string.
 */
package garmerio.vpn.request

import android.text.TextUtils
import garmerio.vpn.utils.AppVersion
import garmerio.vpn.utils.DeviceInfo
import garmerio.vpn.utils.SystemInfo
import garmerio.vpn.utils.UrlEncoder
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 给每个请求的URL附加设备信息签名参数
 */

class HeaderInterceptor : Interceptor {

    companion object RequestSigner {

        /**
         * Evaluated once when the companion is initialized, so later network or address changes do
         * not appear in the signature.
         */
        private val signature: String = sign()

        fun sign(): String {
            val versionCode = AppVersion.getVersionCode()
            val networkType = escapeValue(SystemInfo.activeNetworkType)
            val androidVersion = escapeValue(SystemInfo.sdkVersionString)
            val model = escapeValue(SystemInfo.model)
            val mnc = DeviceInfo.getMnc()
            val mcc = DeviceInfo.getMcc()
            val deviceId = escapeValue(SystemInfo.deviceId)
            val address = escapeValue(DeviceInfo.getLocalIpAddress())
            val signStr = versionCode.toString() + "-" + networkType + "-" + androidVersion + "-" + model + "-" + mnc + "-" + mcc + "-" + deviceId + "-" + address + "-"
            return UrlEncoder.encode(signStr)
        }

        /**
         * Hyphens are the field separator, so they become underscores, and percent signs become
         * %25. For example, "a-b%c" becomes "a_b%25c", and empty input yields an empty string.
         */
        protected fun escapeValue(str: String): String {
            var value = str
            if (TextUtils.isEmpty(value)) {
                return ""
            }
            value = Regex("%").replace(value, "%25")
            value = Regex("-").replace(value, "_")
            return value
        }

    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        val builder = request.url
                .newBuilder()
                .scheme(request.url.scheme)
                .host(request.url.host)
                .addQueryParameter(RequestConfig.environment, signature)
        return chain.proceed(request.newBuilder().method(request.method, request.body).url(builder.build()).build())
    }
}
