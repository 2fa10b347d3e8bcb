/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, carrying the ciphertext
 * as Base64 text. Both public methods use the same key field, so a value from encrypt only
 * decrypts while that key is unchanged. Every failure is logged and turned into a null result
 * rather than thrown to the caller.
 */
package garmerio.vpn.utils

import android.text.TextUtils
import android.util.Base64
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * DES加解密工具类
 *
 */
object DesCipher {

    private var algorithm = "DES"

    private var transformation = "DES/ECB/PKCS5Padding"

    private var charsetName = "UTF-8"

    private var defaultKey = "DES_KEY_PLACEHOLDER"

    private const val fallbackKey = "FALLBACK_KEY_PLACEHOLDER"

    /**
     * Returns null for an empty key or on any exception, including a wrong key or corrupt data
     * that fails the padding check.
     */
    private fun decryptBytes(key: String, data: ByteArray): ByteArray? {
        return try {
            if (TextUtils.isEmpty(key)) {
                return null
            }
            // DESKeySpec takes the first 8 bytes of the key and throws if there are fewer.
            val desKey = DESKeySpec(key.toByteArray(charset(charsetName)))
            val keyFactory = SecretKeyFactory.getInstance(algorithm)
            val securekey = keyFactory.generateSecret(desKey)
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.DECRYPT_MODE, securekey)
            cipher.doFinal(data)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

    fun decrypt(data: String?): String? {
        var result: String? = null
        try {
            // A null from decryptBytes makes !! throw, and the catch turns that into a null
            // result.
            result = String(decryptBytes(defaultKey, Base64.decode(data, Base64.DEFAULT))!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    private fun encryptBytes(data: ByteArray, keyBytes: ByteArray): ByteArray? {
        var encryptedData: ByteArray? = null
        try {
            val sr = SecureRandom()
            val dks = DESKeySpec(keyBytes)
            val keyFactory = SecretKeyFactory.getInstance(algorithm)
            val securekey = keyFactory.generateSecret(dks)
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr)
            encryptedData = cipher.doFinal(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return encryptedData
    }

    fun encrypt(data: String): String? {
        var result: String? = null
        try {
            if (TextUtils.isEmpty(defaultKey)) {
                return null
            }
            val encrypted = encryptBytes(data.toByteArray(charset(charsetName)), defaultKey.toByteArray(charset(charsetName))) ?: return null
            // PKCS5 pads to whole 8-byte blocks, e.g. 5 bytes become 8, then 12 Base64 characters;
            // Base64.DEFAULT adds line breaks, which decode accepts.
            result = String(Base64.encode(encrypted, Base64.DEFAULT))

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }
}
