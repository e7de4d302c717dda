/*
 * Holds constants only, with no behaviour. The groups use separate ranges, 1–12 for grid items,
 * 101–106 for "mine" page entries and 201–206 for its buttons, so no id is repeated.
 */
package com.ralderia.statistic.zaltero;

/**
 * Constants of the server's answers: whether an update is optional or forced, the ids of the
 * items of the application grid and of the "mine" page, and the ad channel name.
 */
public class ForceUpdateType {

	// update check: isForceUpdate
	public static final int OPTIONAL_UPDATE = 1;
	public static final int FORCE_UPDATE = 2;
	/**
	 * These are aliases with the same values as the two above, so a comparison using either name
	 * matches.
	 */
	public static final int OPTIONAL = OPTIONAL_UPDATE;
	public static final int FORCED = FORCE_UPDATE;

	// application grid items
	public static final long SCAN_ID = 1L;
	/**
	 * Grid ids follow on from 1 with no gaps.
	 */
	public static final long WIFI_ID = 2L;
	public static final long CLOUD_ID = 3L;
	public static final long MIGU_ID = 4L;
	public static final long PHOTO2PDF_ID = 5L;
	public static final long MIGU_ALT_ID = 6L;
	public static final long ICON_A1_ID = 7L;
	public static final long ICON_A2_ID = 8L;
	public static final long ICON_A3_ID = 9L;
	public static final long ICON_A4_ID = 10L;
	public static final long ICON_A5_ID = 11L;
	public static final long ICON_A6_ID = 12L;

	// "mine" page entries
	public static final long SETTING = 101L;
	/**
	 * Entry ids start at 101.
	 */
	public static final long HELP = 102L;
	public static final long MANAGER = 103L;
	public static final long TRANSFER_HISTORY = 104L;
	public static final long INVITE_FRIEND = 105L;
	public static final long VIP = 106L;

	// "mine" page buttons
	public static final long BUTTON_SETTING = 201L;
	/**
	 * Button ids start at 201.
	 */
	public static final long BUTTON_HELP = 202L;
	public static final long BUTTON_VIP = 203L;
	public static final long BUTTON_INVITE = 204L;
	public static final long BUTTON_CLOUD_OFFICE = 205L;
	public static final long BUTTON_CONVERT_RECORD = 206L;

	// ad channel
	public static final String TENCENT_AD = "tencent";
}
