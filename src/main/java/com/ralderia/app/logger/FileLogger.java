/*
 * Appends one timestamped line per call to the log file, opening and closing the file each time.
 */
package com.ralderia.app.logger;

import com.ralderia.app.AppCore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines to a file (app_log.txt in the app's cache folder) as well as to the Android
 * log, so that they can be read after a run.
 */
public class FileLogger {

	private static final String FILE_NAME = "app_log.txt";

	/**
	 * Synchronized so that lines from several threads are written whole and one after another.
	 * Until AppCore exists, the line goes only to the Android log.
	 */
	public static synchronized void writeLog(String tag, String msg) {
		AppLog.debug(tag, msg);
		if (AppCore.getInstance() == null)
			return;
		File file = new File(AppCore.getInstance().getStorageHelper().getCachePath(), FILE_NAME);
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			// A line reads like "yyyy-MM-dd HH:mm:ss tag: msg", with US digits whatever the device
			// locale.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			writer.write(time + " " + tag + ": " + msg + "\n");
		} catch (IOException e) {
			AppLog.warn("FileLogger", e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	public static void log(String tag, String msg) {
		writeLog(tag, msg);
	}
}
