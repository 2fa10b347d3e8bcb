package garmerio.vpn

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Address helpers the engine side needs.
 */
object JniHelper {
    /**
     * The bytes of a literal IPv4 or IPv6 address; null for anything else, host names included
     * (no name is looked up).
     */
    fun parseNumericAddress(address: String): ByteArray? {
        val parts = address.split('.')
        if (parts.size == 4 && parts.all { it.length in 1..3 && it.all(Char::isDigit) && it.toInt() <= 255 })
            return ByteArray(4) { parts[it].toInt().toByte() }
        if (':' !in address || !address.all { it == ':' || it == '.' || Character.digit(it, 16) >= 0 }) return null
        return try {
            InetAddress.getByName(address).address
        } catch (e: UnknownHostException) {
            null
        }
    }
}
