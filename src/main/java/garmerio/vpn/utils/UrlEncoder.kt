/*
 * Form-encodes text, UTF-8 by default, so spaces become '+'. An unsupported charset name returns
 * the input unchanged.
 */
package garmerio.vpn.utils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object UrlEncoder {

    private var defaultCharset = "utf-8"

    @JvmOverloads
    fun encode(content: String, charset: String = defaultCharset): String {
        return try {
            URLEncoder.encode(content, charset)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            content
        }
    }
}
