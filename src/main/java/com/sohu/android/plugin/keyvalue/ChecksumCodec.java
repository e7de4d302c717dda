/*
 * Turns a string into Base64 text with one check digit appended, and back again, so readers can
 * reject stored values that were altered or cut short. Both directions use the platform default
 * charset and return null instead of throwing.
 */
package com.sohu.android.plugin.keyvalue;

import android.util.Base64;

import java.util.zip.CRC32;

/**
 * Encodes text as Base64 followed by one check digit (CRC32 modulo 10).
 */
public class ChecksumCodec {

    public static String encodeWithChecksum(String string) {
        String result = null;
        try {
            if (string == null) {
                return null;
            }
            byte[] bytes = string.getBytes();
            CRC32 crC32 = new CRC32();
            crC32.update(bytes);
            // The check digit is the CRC32 value modulo 10, so it is always a single digit 0–9; a
            // CRC value of 1234567 would give "7".
            long crc32 = crC32.getValue() % 10;
            byte[] encode = Base64.encode(bytes, 0);
            result = new String(encode) + crc32;
        } catch (Exception e) {
        }
        return result;
    }

    public static String decodeWithChecksum(String key) {
        String result = null;
        try {
            if (key == null || key.length() <= 1) {
                return result;
            }

            CRC32 crC32 = new CRC32();
            // The last character is taken as the check digit. A non-digit makes parseInt throw,
            // which is caught, so the result stays null, as it also does when the digits differ.
            String checkString = key.substring(key.length() - 1);
            String base641 = key.substring(0, key.length() - 1);
            String encodeString = new String(Base64.decode(base641.getBytes(), 0));

            crC32.update(encodeString.getBytes());
            if ((Integer.parseInt(checkString) == (crC32.getValue() % 10))) {
                result = encodeString;
            }
        } catch (Exception e) {
        }
        return result;
    }
}
