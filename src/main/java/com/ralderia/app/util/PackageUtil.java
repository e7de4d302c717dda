/*
 * Checks whether a package is installed, by passing the question to AppInstallUtil.
 */
package com.ralderia.app.util;

import android.content.Context;

import com.ralderia.utils.AppInstallUtil;

/**
 * Whether an app is installed.
 */
public class PackageUtil {

	public static boolean isInstalled(Context context, String packageName) {
		return AppInstallUtil.isAppInstalled(context, packageName);
	}
}
