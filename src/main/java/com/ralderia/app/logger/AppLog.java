/*
 * Sends messages to the Android log under a tag at four levels and measures named spans.
 * traceStart keeps a start time per tag in a shared, synchronized map; traceEnd removes that time
 * and logs the elapsed milliseconds.
 */
package com.ralderia.app.logger;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's log: Android log levels by tag, plus start/end timing of named traces.
 */
public class AppLog {

	private static final Map<String, Long> traces = new HashMap<String, Long>();

	public static void debug(String tag, String msg) {
		// String.valueOf lets a null message be logged as the text "null".
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/** An event worth keeping: logged and written to the log file. */
	public static void logEvent(String tag, String msg) {
		info(tag, msg);
		FileLogger.writeLog(tag, msg);
	}

	public static void traceStart(String tag) {
		synchronized (traces) {
			traces.put(tag, SystemClock.elapsedRealtime());
		}
		debug(tag, "trace start");
	}

	public static void traceEnd(String tag) {
		Long start;
		synchronized (traces) {
			start = traces.remove(tag);
		}
		// Example: a trace started at 1000 and ended at 1250 logs "trace end: 250 ms"; an end with
		// no start logs no duration.
		debug(tag, start == null ? "trace end" : "trace end: " + (SystemClock.elapsedRealtime() - start) + " ms");
	}
}
