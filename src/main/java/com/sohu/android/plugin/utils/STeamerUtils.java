/*
 * Gives the internal and external base directories under which plugins are deployed.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where plugins are deployed: one directory per plugin name under these.
 */
public class STeamerUtils {

    public static File getSTeamerDir(Context context) {
        // Context.getDir creates the directory when needed, under the app's data directory with an
        // "app_" prefix.
        return context.getDir("STeamer", Context.MODE_PRIVATE);
    }

    /**
     * The app's external files directory, or its usual place when that is not available now.
     */
    public static File getExternalSTeamerDir(Context context) {
        File externalFiles = context.getExternalFilesDir(null);
        if (externalFiles == null) {
            // getExternalFilesDir returns null when storage is unavailable; this fallback path is
            // built but not created.
            externalFiles = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + context.getPackageName() + "/files");
        }
        return new File(externalFiles, "STeamer");
    }
}
