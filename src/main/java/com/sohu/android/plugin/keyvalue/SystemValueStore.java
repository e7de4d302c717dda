/*
 * Stores and reads checksum-encoded strings in the system settings table. When runtime permissions
 * are supported it does nothing: writes return without effect and reads return null.
 */
package com.sohu.android.plugin.keyvalue;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.sohu.android.plugin.permission.PermissionChecker;

public class SystemValueStore {
    public static void putSystemValue(Context c, String key, String value) {
        if (PermissionChecker.supportsRuntimePermissions(c)) {
            return;
        }
        try {
            // Any failure, such as a refused write, is swallowed, so callers cannot tell whether
            // the value was stored.
            Settings.System.putString(c.getContentResolver(), key, ChecksumCodec.encodeWithChecksum(value));
        } catch (Throwable e) {
        }
    }

    public static String getSystemValue(Context c, String key) {
        if (PermissionChecker.supportsRuntimePermissions(c)) {
            return null;
        }
        String value = null;
        try {
            String encodeValue = Settings.System.getString(c.getContentResolver(), key);
            value = ChecksumCodec.decodeWithChecksum(encodeValue);
            // A missing value, an empty value and one that fails its checksum all come back as
            // null.
            return TextUtils.isEmpty(value) ? null : value;
        } catch (Throwable e) {
        }
        return null;
    }
}
