/*
 * Reads package metadata from an archive file that the system has not installed.
 */
package com.sohu.android.plugin.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class PackageInfoUtils {

    /**
     * Parses an archive that is not installed; the application info is pointed at the archive so
     * that its resources and label can be read. Null when the archive cannot be parsed.
     */
    public static PackageInfo getPackageArchiveInfo(PackageManager pm, File archive, int flags) {
        String path = archive.getAbsolutePath();
        PackageInfo info = pm.getPackageArchiveInfo(path, flags);
        // Both source paths are set because resource loading for an ApplicationInfo reads from
        // them; a null info is returned unchanged.
        if (info != null && info.applicationInfo != null) {
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
        }
        return info;
    }
}
