/*
 * Holds integer tags that toolbar items carry through setTag, so code can find an item by its
 * number; UndoRedoModule tags its two buttons with UNDO_ID and REDO_ID.
 */
package com.ralderia.config;

public class ToolbarIds {
	/**
	 * The fields are public and not final, so setTag reads whatever value a field holds at that
	 * moment; undo is 20 and redo 21.
	 */
	public static int REDO_ID = 21;

	public static int ACTION_ID_300 = 300;
	public static int ACTION_ID_301 = 301;
	public static int ACTION_ID_302 = 302;
	public static int ACTION_ID_303 = 303;
	public static int ACTION_ID_304 = 304;

	public static int ACTION_ID_120 = 120;
	public static int ACTION_ID_122 = 122;
	public static int ACTION_ID_124 = 124;
	public static int ACTION_ID_126 = 126;
	public static int ACTION_ID_129 = 129;

	public static int ACTION_ID_131 = 131;
	public static int ACTION_ID_133 = 133;
	public static int ACTION_ID_135 = 135;
	public static int ACTION_ID_137 = 137;
	public static int ACTION_ID_139 = 139;
	public static int ACTION_ID_141 = 141;
	public static int ACTION_ID_142 = 142;
	public static int ACTION_ID_143 = 143;
	public static int ACTION_ID_145 = 145;
	public static int ACTION_ID_147 = 147;
	public static int ACTION_ID_149 = 149;

	public static int ACTION_ID_100 = 100;
	public static int ACTION_ID_102 = 102;
	public static int ACTION_ID_104 = 104;
	public static int ACTION_ID_106 = 106;
	public static int ACTION_ID_108 = 108;

	public static int ACTION_ID_198 = 198;
	public static int ACTION_ID_199 = 199;
	public static int ACTION_ID_200 = 200;
	public static int ACTION_ID_201 = 201;

	public static int UNDO_ID = 20;

	/* Tags of the items that have no number above. */
	public static int SEARCH_ITEM = 202;
	public static int ITB_ACTION_ID_RV_BOOKMARK_ITEM_ADDBOOKMARK = 203;
	/**
	 * Nothing here checks that two names share a number, so a new id should be compared against
	 * every group above, including these extra tags such as 151 and 153.
	 */
	public static int ACTION_ID_BTN_SQUIGGLY = 151;
	public static int LINE_TOOL = 153;
}
