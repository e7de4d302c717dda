/*
 * Static helper that reports whether an activity holds a given runtime permission.
 */
package com.pellenia.android.appframework;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class AppUtil {
    private static final String TAG = "AppUtil";

    private AppUtil() {}

    public static boolean permissionGranted(Activity activity, String permission) {
        // Below API 23 permissions are granted at install, so the check is skipped.
        return Build.VERSION.SDK_INT < 23 ||
                ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
