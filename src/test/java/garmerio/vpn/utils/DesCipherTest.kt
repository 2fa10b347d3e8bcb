/*
 * Checks two DES helpers. DesCipher must round-trip a host:port string and return null for text
 * that is not valid ciphertext. DesEcbUtil.decodeOVValue must read Base64 DES/ECB ciphertext that
 * the test builds itself. Robolectric runs with a plain Application, so the app's own Application
 * class is not used.
 */
package garmerio.vpn.utils

import android.app.Application
import android.util.Base64
import de.blinkt.openvpn.core.DesEcbUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DesCipherTest {

    @Test
    fun serverEntryRoundTrips() {
        val entry = "127.0.0.1:8388"
        val sealed = DesCipher.encrypt(entry)!!
        assertNotEquals(entry, sealed)
        assertEquals(entry, DesCipher.decrypt(sealed))
        assertNull(DesCipher.decrypt("not base64 ciphertext"))
    }

    @Test
    fun openVpnValueDecodes() {
        // The ciphertext is made here with DES/ECB/PKCS5Padding and Base64, so decodeOVValue must
        // use the same key, mode and padding to get the line back.
        val key = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec("XvYz2019".toByteArray()))
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        val value = Base64.encodeToString(cipher.doFinal("remote 127.0.0.1 1194".toByteArray()), Base64.DEFAULT)
        assertEquals("remote 127.0.0.1 1194", DesEcbUtil.decodeOVValue(value))
        assertNull(DesEcbUtil.decodeOVValue(null))
    }
}
