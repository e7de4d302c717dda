/*
 * Loads the properties of the raw resource config_core once, into a shared ConfigStore, and
 * answers key lookups from it.
 */
package com.ralderia.common;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.readdle.PDFExpert5.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server addresses and paths of the app, read once from the settings file res/raw/config_core.
 */
public class ConfigUtil {

	/**
	 * Stays null until the first lookup, then is reused for every later call.
	 */
	private static ConfigStore store;

	/**
	 * Synchronized, so that two threads cannot load the resource at once. When reading fails,
	 * whatever was loaded, possibly nothing, is still cached, and the resource is not read again.
	 */
	private static synchronized ConfigStore getStore() {
		if (store == null) {
			Properties properties = new Properties();
			InputStream in = null;
			try {
				in = AppCore.getInstance().getAppContext().getResources().openRawResource(R.raw.config_core);
				properties.load(in);
			} catch (IOException e) {
				AppLog.error("ConfigUtil", "cannot read the settings: " + e.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// nothing left to do
					}
				}
			}
			store = new ConfigStore(properties);
		}
		return store;
	}

	/** The value of the key, or "" when the settings have none. */
	public static String getValue(String key) {
		String value = getStore().getProperty(key);
		// A missing key and a key with an empty value both come back as "".
		return value == null ? "" : value;
	}

	public static String get(String key) {
		return getValue(key);
	}
}
