/*
 * Encrypts short strings with AES under a key derived from a string seed, and carries the
 * ciphertext as uppercase hex. The public encrypt and decrypt derive the key with getRawKey, run
 * the cipher, and convert through bytesToHex and hexToBytes. Both must be given the same seed for
 * a value to round-trip.
 */
package com.ralderia.module.connectpdf;

import android.os.Build;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    public CryptoUtil() {
    }

    /**
     * The hex output has two characters for each ciphertext byte.
     */
    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return bytesToHex(result);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] enc = hexToBytes(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    /**
     * On API 17 to 27, the seeded SHA1PRNG from the Crypto provider drives a 256-bit key
     * generator. Every other version, including those below 17, takes the else branch. Both
     * branches yield 32 bytes, an AES-256 key.
     */
    private static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr;
        // Android 9 (API 28) dropped the "Crypto" provider.
        if (Build.VERSION.SDK_INT >= 17 && Build.VERSION.SDK_INT < 28) {
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        } else {
            // its SHA1PRNG ignores the seed: the key is the seed's SHA-256 digest instead
            return MessageDigest.getInstance("SHA-256").digest(seed);
        }

        // setSeed comes before the generator draws from sr, so the same seed gives the same key on
        // later calls.
        sr.setSeed(seed);
        kgen.init(256, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        // 1 is Cipher.ENCRYPT_MODE. The bare "AES" transformation uses the provider's default mode
        // and padding.
        cipher.init(1, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        // 2 is Cipher.DECRYPT_MODE, paired with the same transformation that encrypt uses.
        cipher.init(2, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static byte[] hexToBytes(String str) {
        // Reads two hex digits per byte, and an odd trailing digit is ignored: "0A1" gives the
        // single byte 0x0A.
        byte[] bytes = new byte[str.length() / 2];

        for(int i = 0; i < bytes.length; ++i) {
            bytes[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).byteValue();
        }

        return bytes;
    }

    public static String bytesToHex(byte[] raw) {
        if (raw == null) {
            return "";
        } else {
            StringBuffer hex = new StringBuffer(2 * raw.length);

            for(int i = 0; i < raw.length; ++i) {
                appendHex(hex, raw[i]);
            }

            return hex.toString();
        }
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking with 15 after the shift strips sign extension, so byte -1 (0xFF) gives "FF" and
        // 0x0A gives "0A".
        sb.append("0123456789ABCDEF".charAt(b >> 4 & 15)).append("0123456789ABCDEF".charAt(b & 15));
    }
}
