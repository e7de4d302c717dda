package com.ralderia.config;

import android.os.Build;

/**
 * Build-wide flags and service endpoints.
 */
public class AppConfig {
	public static final int SDK_INT = Build.VERSION.SDK_INT;

	/**
	 * These flags compare constant strings, so each one is fixed when the class loads:
	 * IS_PLAY_STORE is true and the others below are false.
	 */
	public static final boolean IS_PLAY_STORE = "play_store".equals("play_store");
	public static final boolean IS_AMAZON = "amazon".equals("play_store");
	
	public static final boolean IS_INTEL = "intel".equals("NONE");
	public static final boolean IS_TRIAL = "trial".equals("NONE");
	public static final boolean IS_VENDOR = "vendor".equals("NONE");
	public static final boolean IS_TRIAL_ALT = IS_TRIAL;
	public static final boolean IS_ONLINE_ACTIVATION = "online_activation".equals("NONE");
	public static final boolean IS_STUB_LICENSE = "stub_license".equals("NONE");

	/** The version of the plugins' JavaScript API that this reader offers. */
	public static final String JS_API_VERSION = "1.0";
	 
	/**
	 * Unlike the final flags above, these can be changed at run time; ModuleRegistry reads IS_BETA
	 * only while it registers modules.
	 */
	public static boolean IS_ENABLED = true;
	public static boolean IS_BETA = false;

	public static String VERSION_NAME = "1.1.0.0";

	private static String CWS_URL = "https://auth.docs.example";
	private static String CLOUD_URL = "https://storage.docs.example";
	/**
	 * CMIS_URL has no getter, so nothing outside this class can read it.
	 */
	private static String CMIS_URL = "http://repo.docs.example:8180/cmis/atom";
	private static String CMIS_URL_CN = "http://repo-cn.docs.example/cmis/atom";

    public static String getCwsUrl() {
		return CWS_URL;
	}

	/** The cloud storage and app store (the subscription check): the setting url_cloud, which runs point at this machine. */
	public static String getCloudUrl() {
		return com.ralderia.common.ConfigUtil.getValue("url_cloud");
	}

	/** The CMIS repository of the cloud drive: the setting url_cmis, which runs point at this machine. */
	public static String getCmisUrlCn() {
		return com.ralderia.common.ConfigUtil.getValue("url_cmis");
	}

	/**
	 * Base address of the connected-PDF service (its cpdfApi.json endpoint map): the setting
	 * url_cpdf, which runs point at this machine, else the CWS address.
	 */
	public static String getCpdfBaseUrl() {
		String url = com.ralderia.common.ConfigUtil.getValue("url_cpdf");
		return url.length() > 0 ? url : CWS_URL;
	}

	/** The cloud-review server (it gives the review address list), from the app's settings (ConfigUtil). */
	public static String getCloudReviewUrl() {
		return com.ralderia.common.ConfigUtil.getValue("url_protocol") + "://" + com.ralderia.common.ConfigUtil.getValue("url_cloud_review");
	}

	/** The server of the JavaScript plugins, from the app's settings (ConfigUtil). */
	public static String getPluginServerUrl() {
		return com.ralderia.common.ConfigUtil.getValue("url_protocol") + "://" + com.ralderia.common.ConfigUtil.getValue("url_plugin_server");
	}
}
