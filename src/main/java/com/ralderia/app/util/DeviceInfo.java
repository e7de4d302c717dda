/*
 * Reads what identifies the device from Build, TelephonyManager, the secure settings and the Wi-Fi
 * service. The id and address getters fall back to another value or to "" instead of returning
 * null.
 */
package com.ralderia.app.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * What identifies this device: its model and name, its ids and its Wi-Fi address.
 */
public class DeviceInfo {

	/**
	 * The value is read once when the class loads.
	 */
	public static final int sdkVersion = Build.VERSION.SDK_INT;

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** The phone's device id when it may be read, else the Android id. */
	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static String getMobileDeviceId(Context context) {
		String id = null;
		// Without the phone-state permission, getDeviceId throws SecurityException; it is
		// swallowed here, so id stays null.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				id = tm.getDeviceId();
		} catch (SecurityException e) {
			// no permission to read it
		}
		// A null or empty phone id falls through to the Android id, which is itself never null.
		return id != null && id.length() > 0 ? id : getDeviceId(context);
	}

	/** The Android id of the device. */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	@SuppressWarnings("MissingPermission")
	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		// A missing Wi-Fi service, connection info or address each give "".
		return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
	}
}
