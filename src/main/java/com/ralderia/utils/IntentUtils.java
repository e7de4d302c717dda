/*
 * Opens a link with a view intent. The shop variants name an app package, which is used only when
 * that app is installed; otherwise any app that handles the link opens it.
 */
package com.ralderia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links: in the shop apps when they are installed, else in the browser.
 */
public class IntentUtils {

	public static void openUrl(Context context, String url) {
		open(context, url, null);
	}

	public static void openTaobao(Context context, String url) {
		open(context, url, "com.taobao.taobao");
	}

	public static void openTmall(Context context, String url) {
		open(context, url, "com.tmall.wireless");
	}

	private static void open(Context context, String url, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may not be an activity, and starting an activity from any
		// other context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (packageName != null && AppInstallUtil.isAppInstalled(context, packageName))
			intent.setPackage(packageName);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app to handle the link, the stack trace is printed and nothing opens.
			e.printStackTrace();
		}
	}
}
