package com.sohu.android.plugin.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sohu.android.plugin.helper.PluginHelper;

public class PermissionChecker {

    /**
     * Verifies that storage permissions have been granted in M and higher. In pre-M level devices, will always
     * return false.
     *
     * @param context which contains plugin's context, need get host context instead
     * @param tag not used by the check
     *
     * @return True if storage permissions are granted on M+. False if permissions are not granted, or running on a
     *         pre-M level device.
     */
    public static boolean hasWriteStoragePermission(Context context, String tag) {
        // The caller may pass a plugin context, so the check is made against the host, whose
        // manifest and grant state decide the result.
        context = PluginHelper.getHostContext(context);
        return supportsRuntimePermissions(context)
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Identifies if runtime permissions are supported on the device.
     *
     * @param context which contains plugin's context, need get host context instead
     *
     * @return true if running on M+ and the host targets M+
     */
    public static boolean supportsRuntimePermissions(Context context) {
        context = PluginHelper.getHostContext(context);

        // Both conditions are needed, because a host targeting below M on an M+ device is still
        // granted permissions at install time, and this method then returns false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }
}
