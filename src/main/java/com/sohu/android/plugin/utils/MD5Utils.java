/*
 * Hashes strings or files with MD5 and formats the 16-byte digest as hex.
 */
package com.sohu.android.plugin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5Utils {

    public static String md5(String text) {
        return hexdigest32(text);
    }

    public static String hexdigest32(String text) {
        MessageDigest digest = newDigest();
        // Uses the platform default charset, so the digest of non-ASCII text follows that charset.
        digest.update(text.getBytes());
        return toHex(digest.digest());
    }

    public static String md5File(File file) throws IOException {
        MessageDigest digest = newDigest();
        InputStream in = new FileInputStream(file);
        try {
            // Reads in 8 KB chunks, so the file is never held in memory whole, and the stream is
            // closed even when a read fails.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            // MD5 is a required algorithm on every Java platform, so this catch does not occur in
            // practice.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Writes the high nibble, then the low one, masked so that negative bytes do not
            // sign-extend. Byte -1 gives 15 and 15, so "ff", and 0x0a gives "0a", keeping the
            // leading zero so the result is always 32 digits.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
