package com.ralderia.app.common;

import com.ralderia.app.util.AppFileUtil;

import java.util.ArrayList;

/**
 * This class manages plugin fold list.
 *
 */
public class PluginFolders {
	/**
	 * Get plugin fold list.
	 * @return All plugin fold list.
	 */
	public ArrayList<String> getPluginFolders()
	{
		// Currently a single folder under the app's folder.
		ArrayList<String> list = new ArrayList<String>();
		list.add(AppFileUtil.getZalteroFolderPath() + "/plugins");
		return list;
	}

	public ArrayList<String> getStoragePaths()
	{
		return getPluginFolders();
	}

	public String getPluginsPath()
	{
		return getPluginFolders().get(0);
	}
}
