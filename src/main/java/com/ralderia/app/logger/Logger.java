/*
 * Forwards log to AppLog.debug, so every message is logged at debug level.
 */
package com.ralderia.app.logger;

/**
 * Short form of the app log.
 */
public class Logger {

	public static void log(String tag, String msg) {
		AppLog.debug(tag, msg);
	}
}
