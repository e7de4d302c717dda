/*
 * Closes any AutoCloseable without throwing, for finally blocks where a close error must not
 * replace the original exception.
 */
package com.sohu.android.plugin.utils;

public class IOUtils {

    /**
     * Closes streams, zip files and parsers; null is skipped and a failing close is ignored.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }
}
