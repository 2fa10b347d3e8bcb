/*
 * Small helpers for the networking code: numeric-address checks through JniHelper, port parsing,
 * lambda-backed broadcast receivers, and threads that report crashes through ThrowableHandler.
 * They also switch content length and signing certificates by API level.
 */
package garmerio.vpn.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build

import garmerio.vpn.JniHelper

import java.net.InetAddress
import java.net.URLConnection

import kotlin.concurrent.thread

val String.isNumericAddress get() = JniHelper.parseNumericAddress(this) != null
/**
 * getByAddress keeps the string as the host name and does no DNS lookup; input that fails to parse
 * gives null.
 */
val String.toInetAddress get() = JniHelper.parseNumericAddress(this)?.let { InetAddress.getByAddress(this, it) }

/**
 * Unparsable or out-of-range input gives default, e.g. "8080" gives 8080, but "80" or "70000"
 * gives default with min 1025.
 */
fun parsePort(string: String?, default: Int, min: Int = 1025) = string?.toIntOrNull().let { if (it == null || it < min || it > 65535) default else it }

inline fun createReceiver(crossinline callback: (Context, Intent) -> Unit) = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = callback(context, intent)
}

fun startThread(name: String? = null, start: Boolean = true, isDaemon: Boolean = false,
                contextClassLoader: ClassLoader? = null, priority: Int = -1,
                block: () -> Unit) =
        thread(false, isDaemon, contextClassLoader, name, priority, block).apply {
            // The handler is installed before start, so even an immediate failure in block reaches
            // ThrowableHandler.
            uncaughtExceptionHandler = ThrowableHandler
            if (start) this.start()
        }

inline val URLConnection.contentLengthCompat get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) contentLengthLong else contentLength.toLong()

@Suppress("DEPRECATION")    // getSignatures
inline val PackageInfo.signingCertificates get() = if (Build.VERSION.SDK_INT >= 28)
    signingInfo.apkContentsSigners else signatures

fun logThrowable(t: Throwable) {
   t.printStackTrace()
}
