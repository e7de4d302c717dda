/*
 * Maps a numeric menu-group id to its localized title string, looking each title up through
 * AppResource with both a resource key and a generated resource id.
 */
package com.ralderia.config;

import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

public class MenuGroupNames {
	// returns the localized title of a menu group, or "" for an unknown id
	public static String getMenuGroupTitle(int menuGroupId) {
		String name = "";

		// Ids 6 to 9 have no case, so an id of 7 returns the same empty string as a negative id.
		switch (menuGroupId) {
		case 1:
			name = AppResource.getAppStringRes("rd_menu_file", R.string.rd_menu_file);
			break;
		case 2:
			name = AppResource.getAppStringRes("connected_pdf_menu_group", R.string.connected_pdf_menu_group);
			break;
		case 3:
			name = AppResource.getAppStringRes("menu_more_item_cert", R.string.menu_more_item_cert);
			break;
		case 4: 
			name = AppResource.getAppStringRes("fx_string_comment", R.string.fx_string_comment);
			break;
		case 5: 
			name = AppResource.getAppStringRes("menu_more_group_form", R.string.menu_more_group_form);
			break;
		case 10:
			name = AppResource.getAppStringRes("menu_more_jsplugin_group", R.string.menu_more_jsplugin_group);
			break;
		}

		return name;
	}
}
