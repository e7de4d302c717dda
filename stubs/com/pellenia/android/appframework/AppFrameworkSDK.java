// Stand-in for the scanning SDK's licence gate: asks the replacement native library, which knows no key and runs unlicensed (demo).
package com.pellenia.android.appframework;

/**
 * Licence checks of the app framework. The state is held by the native library and set by
 * com.lorronor.mobile.scanning.Library.initialize; before that every check refuses.
 */
public class AppFrameworkSDK {
    static {
        System.loadLibrary("MobileScanningRDK");
    }

    private AppFrameworkSDK() {
    }

    /** True once the library was initialized, licensed or in demo mode. */
    public static boolean isLicenseValid() {
        return licenseValidOrDemo_native();
    }

    static boolean a() {
        return isLicenseValid();
    }

    private static native boolean licenseValidOrDemo_native();
}
