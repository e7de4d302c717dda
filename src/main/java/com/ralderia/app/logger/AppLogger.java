/*
 * Forwards debug and info messages unchanged to AppLog.
 */
package com.ralderia.app.logger;

/**
 * Another name of the app log, used by the reading aids.
 */
public class AppLogger {

	public static void debug(String tag, String msg) {
		AppLog.debug(tag, msg);
	}

	public static void info(String tag, String msg) {
		AppLog.info(tag, msg);
	}
}
