package com.duapps.ad;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the settings the ad server sends encrypted: DES in CBC mode, the 8-byte key as given
 * and the seed's 8 bytes as the IV; the data is zero-padded to whole blocks.
 */
public final class CryptoUtils {
    private CryptoUtils() {
    }

    /**
     * Reads 8 bytes from offset as a big-endian long; missing bytes count as zero.
     */
    public static long toLong(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            int index = offset + i;
            value = (value << 8) | (index < data.length ? (data[index] & 0xFF) : 0);
        }
        return value;
    }

    public static byte[] decrypt(byte[] data, byte[] key, long seed) {
        try {
            byte[] iv = new byte[8];
            for (int i = 7; i >= 0; i--) {
                iv[i] = (byte) seed;
                seed >>>= 8;
            }
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            AdLog.error("CryptoUtils", "decrypt failed", e);
            return new byte[0];
        }
    }
}
