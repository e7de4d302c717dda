/*
 * Loads the native library when the class initializes, counts load failures in exceptionCount
 * instead of throwing, and declares three native methods implemented there.
 */
package com.sohu.android.plugin.utils;

public class JniUtils {

    public static int exceptionCount = 0;

    static {
        try {
            System.loadLibrary("steamer");
        } catch (Throwable e) {
            exceptionCount++;
            e.printStackTrace();
        }
    }

    public static native int diff(String oldApkPath, String newApkPath, String steamPath);

    public static native int apply(String oldApkPath, String newApkPath, String steamPath);

    public static native String getApkRunningArc();

}
