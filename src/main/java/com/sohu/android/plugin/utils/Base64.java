/*
 * Encodes bytes to Base64 by delegating to the platform's android.util.Base64.
 */
package com.sohu.android.plugin.utils;

public class Base64 {

    /**
     * Standard Base64 without line breaks.
     */
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }
}
