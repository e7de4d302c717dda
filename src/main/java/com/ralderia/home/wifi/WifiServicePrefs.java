/*
 * Stores the Wi-Fi server's started flag under the "isServiceStarted" key in the default shared
 * preferences, defaulting to false; WifiHomeModule reads the flag to choose between starting and
 * stopping.
 */
package com.ralderia.home.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class WifiServicePrefs {
	
	/*
	 * Reads if the server service is started or not.
	 */
	public static boolean isServiceStarted(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("isServiceStarted", false);
	}

	/*
	 * Writes the state of the server service (started/not started)
	 */
	public static void setServiceStarted(Context context, boolean started)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isServiceStarted", started);
		// commit writes synchronously, so a read straight after this call sees the new value.
		editor.commit();
	}
}
