package com.ralderia.home.photo2pdf;

/**
 * Settings of the scanner screens (auto detect, single snap, page format).
 */
public class HM_ScanerConstants {
	/** Name of the SharedPreferences file the scanner settings are kept in. */
	public static final String PREFS_NAME = "photo2pdf_scanner";
}
