/*
 * Holds permission groups as string arrays and filters the storage pair down to those not yet
 * granted for a given context.
 */
package com.ralderia.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions the app asks for, and which of them are not granted yet.
 */
public class PermissionUtil {

	/** What the app needs to read and save documents. */
	public static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * PERMISSIONS and requiredPermissions are the same array object as REQUIRED_PERMISSIONS, so
	 * writing an element through any of them changes all three.
	 */
	public static final String[] PERMISSIONS = REQUIRED_PERMISSIONS;
	public static final String[] requiredPermissions = REQUIRED_PERMISSIONS;

	/** What the ads need. */
	public static final String[] AD_PERMISSIONS = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/** What a home screen shortcut needs. */
	public static final String[] SHORTCUT_PERMISSIONS = { "com.android.launcher.permission.INSTALL_SHORTCUT" };

	/** The required permissions that are not granted. */
	public static String[] getDeniedPermissions(Context context) {
		// Checks only the storage pair, never the ad or shortcut lists, and keeps their order:
		// with read granted and write denied, only the write permission is returned. With both
		// granted the result is an empty array.
		List<String> denied = new ArrayList<String>();
		for (String permission : REQUIRED_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				denied.add(permission);
		}
		return denied.toArray(new String[denied.size()]);
	}

	public static String[] getLackedPermissions(Activity activity) {
		// Runs the same check, since an Activity is a Context.
		return getDeniedPermissions(activity);
	}
}
