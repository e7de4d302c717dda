/*
 * Keeps one value per key in three stores (system settings, app preferences and a file on external
 * storage), writing to all of them and reading from the first that has the value. A read that
 * finds the value lower down copies it back to the stores above, so a value lost from one store is
 * restored from another.
 */
package com.sohu.android.plugin.keyvalue;

import android.content.Context;
import android.text.TextUtils;

import com.sohu.android.plugin.permission.PermissionChecker;

public class KVManager {

    public static void setValueForThisApp(Context context, String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SystemValueStore.putSystemValue(context, key, value);
        // persistKey reads the value back from preferences, so it has to run after this commit.
        PreferenceStore.getInstance(context).edit().putValue(key, value).commit();
        persistKey(context, key);
    }

    public static String getValueFromThisApp(Context context, String key) {
        String value = null;
        if ((value = SystemValueStore.getSystemValue(context, key)) != null && !TextUtils.isEmpty(value)) {
            String temp = PreferenceStore.getInstance(context).getValue(key);
            // The system value wins; preferences and the file are rewritten only when they differ
            // from it.
            if (!value.equals(temp)) {
                PreferenceStore.getInstance(context).edit().putValue(key, value).commit();
                persistKey(context, key);
            }
            return value;
        }

        if ((value = PreferenceStore.getInstance(context).getValue(key)) != null && !TextUtils.isEmpty(value)) {
            SystemValueStore.putSystemValue(context, key, value);
            persistKey(context, key);
        } else {
            value = readFromFile(context, key);
        }
        return value;
    }

    private static void persistKey(Context context, String key) {
        if (!PermissionChecker.hasWriteStoragePermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return;
        }
        SecretFileStore fileStore = new SecretFileStore();
        // Only this key changes; keys already loaded from the file are written back along with it.
        fileStore.putValue(key, PreferenceStore.getInstance(context).getValue(key));
        fileStore.saveFile();
    }

    private static String readFromFile(Context context, String key) {
        if (!PermissionChecker.hasWriteStoragePermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return null;
        }
        SecretFileStore fileStore = new SecretFileStore();
        String value = fileStore.getValue(key);
        // A missing or empty file value, including one that failed its checksum, gives null and
        // leaves the other stores untouched.
        if (!TextUtils.isEmpty(value)) {
            SystemValueStore.putSystemValue(context, key, value);
            PreferenceStore.getInstance(context).edit().putValue(key, value).commit();
        } else {
            return null;
        }
        return value;
    }

}
