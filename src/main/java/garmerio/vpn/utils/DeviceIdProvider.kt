/*
 * Produces a user id that is computed once and then read back from PrefsStore. When nothing is
 * stored, the id is derived from DeviceUtils.getDeviceId through an MD5 hex digest and saved. One
 * DeviceIdProvider is shared through get, and it keeps the context of its first caller for every
 * later PrefsStore access.
 */
package garmerio.vpn.utils

import android.content.Context
import android.text.TextUtils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DeviceIdProvider private constructor(private val appContext: Context) {

    companion object {
        @Volatile private var instance: DeviceIdProvider? = null

        fun get(context: Context) = instance ?: synchronized(DeviceIdProvider::class) {
            instance ?: DeviceIdProvider(context).apply { instance = this }
        }
    }

    fun getDeviceId(): String {
        var userId = PrefsStore.obtain(appContext).getUserId()
        if (TextUtils.isEmpty(userId)) {
            val androidId: String? = DeviceUtils.getDeviceId()
            // Nothing is saved here, so the derivation runs again on the next call.
            if (TextUtils.isEmpty(androidId)) return ""
            userId = md5(androidId)
            if (userId != null && userId.isNotEmpty()) {
                // The 32-character hex digest is cut to its first 16 characters.
                if (userId.length >= 16) {
                    userId = userId.substring(0, 16)
                }
            } else {
                // Reached only when md5 returns an empty string; a current millisecond timestamp
                // has 13 digits, so the cut below does not apply.
                userId = System.currentTimeMillis().toString()
                if (userId.length >= 16) {
                    userId = userId.substring(0, 16)
                }
            }
            PrefsStore.obtain(appContext).setUserId(userId)
        }
        return userId
    }

    private fun md5(datas: String?): String {
        var result = ""
        try {
            val md5: MessageDigest = MessageDigest.getInstance("MD5")
            val digest: ByteArray = md5.digest(datas!!.toByteArray())
            val buffer = StringBuffer()
            for (byteDigest in digest) {
                // Masking with 0xFF maps negative bytes to 0..255, e.g. -1 becomes ff, and
                // one-digit values get a leading zero.
                var str: String = Integer.toHexString(byteDigest.toInt() and 0xFF)
                if (str.length < 2) {
                    str = "0$str"
                }
                buffer.append(str)
            }
            result = buffer.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return result
    }


}
