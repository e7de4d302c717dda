/*
 * Sends debug messages to AppLog under the fixed tag "DebugLog"; print does the same as log.
 */
package com.ralderia.utils;

import com.ralderia.app.logger.AppLog;

/**
 * Debug output of the app.
 */
public class DebugLog {

	private static final String TAG = "DebugLog";

	public static void log(String msg) {
		AppLog.debug(TAG, msg);
	}

	public static void print(String msg) {
		log(msg);
	}
}
