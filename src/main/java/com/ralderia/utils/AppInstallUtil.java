/*
 * Answers questions about other apps by package name through the package manager and the activity
 * manager. isAppInstalled and getUid turn a missing package into a caught exception, which gives
 * false or -1. isRunning and isRunningForeground scan the running process list, and a list that is
 * absent counts as nothing running. A uid of -1, as getUid gives for a missing app, matches no
 * process.
 */
package com.ralderia.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Whether other apps are installed or running.
 */
public class AppInstallUtil {

	public static boolean isAppInstalled(Context context, String packageName) {
		// getPackageInfo throws NameNotFoundException for an unknown name, so reaching the return
		// means the package was found.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isInstalled(Context context, String packageName) {
		return isAppInstalled(context, packageName);
	}

	/** The user id of an installed app, or -1. */
	public static int getUid(Context context, String packageName) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			return info.uid;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** Whether a process of the app runs. */
	public static boolean isRunning(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// The process name must equal the package name exactly, so a process named like
			// com.example:remote does not count.
			if (process.processName.equals(packageName))
				return true;
		}
		return false;
	}

	/** Whether a process with the user id runs in the foreground. */
	public static boolean isRunningForeground(Context context, int uid) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.uid == uid
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				return true;
		}
		return false;
	}
}
