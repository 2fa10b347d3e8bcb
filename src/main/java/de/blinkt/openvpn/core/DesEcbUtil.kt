/*
 * Turns Base64 text into plaintext by DES decryption in ECB mode with PKCS5 padding, using the key
 * constant held in the object. decodeOVValue Base64-decodes its input and passes the bytes to
 * decrypt. decrypt builds a DES key from the UTF-8 bytes of the key string through
 * SecretKeyFactory and runs one Cipher.doFinal over the whole buffer. Any exception in either step
 * is printed and returned as null rather than thrown.
 */
package de.blinkt.openvpn.core

import android.text.TextUtils
import android.util.Base64

import java.nio.charset.Charset
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * @Description: DES加解密工具。密文为base64。
 */
object DesEcbUtil {

    private val ALGORITHM = "DES"
    private val MODE = "DES/ECB/PKCS5Padding"
    private val CHARSET = "UTF-8"
    private val OV_KEY = "XvYz2019"

    private fun decrypt(key: String, data: ByteArray): ByteArray? {
        try {
            // An empty key returns null before any cipher work; DESKeySpec also throws on fewer
            // than 8 key bytes, which the catch turns into null.
            if (TextUtils.isEmpty(key))
                return null

            // DESKeySpec reads only the first 8 bytes, so longer key strings collapse to their
            // first 8 UTF-8 bytes.
            val bytesKey = key.toByteArray(Charset.forName(CHARSET))
            val desKey = DESKeySpec(bytesKey)
            val factory = SecretKeyFactory.getInstance(ALGORITHM)
            val secretKey = factory.generateSecret(desKey)
            val cipher = Cipher.getInstance(MODE)
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            return cipher.doFinal(data)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun decodeOVValue(data: String?): String? {
        try {
            return if (data == null) {
                null
            } else {
                // A null from decrypt is turned into an exception so the outer catch returns null,
                // the same as for malformed Base64.
                val des = decrypt(OV_KEY, Base64.decode(data, Base64.DEFAULT)) ?: throw NullPointerException()
                // String(des) uses the platform default charset, which is UTF-8 on Android.
                String(des)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 数据加密，算法（DES）
     *
     * @param data
     * 要加密的数据
     * @param key
     * 加密键byte数组
     * @return 加密后的数据
     */
    private fun encrypt(data: ByteArray, key: ByteArray): ByteArray? {
        try {
            // 生成一个可信任的随机数源
            val sr = SecureRandom()
            // 从原始密钥数据创建DESKeySpec对象
            val dks = DESKeySpec(key)
            // 创建一个密钥工厂，然后用它把DESKeySpec转换成SecretKey对象
            val keyFactory = SecretKeyFactory.getInstance(ALGORITHM)
            val securekey = keyFactory.generateSecret(dks)

            val cipher = Cipher.getInstance(MODE)
            // ECB takes no IV, so the SecureRandom only feeds init, and equal plaintext blocks
            // under one key encrypt to equal output.
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr)
            return cipher.doFinal(data)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }
}
