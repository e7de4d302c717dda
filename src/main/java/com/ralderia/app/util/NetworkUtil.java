/*
 * Answers whether the device is online through AppUtil, and whether a Wi-Fi network is connected.
 */
package com.ralderia.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, and whether through Wi-Fi.
 */
public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		return AppUtil.isNetworkAvailable(context);
	}

	public static boolean isWifiAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager or missing Wi-Fi info gives false, and an available but unconnected
		// Wi-Fi network is also false.
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
