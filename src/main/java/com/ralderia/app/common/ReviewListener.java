package com.ralderia.app.common;

/**
 * Callbacks for files and folders that were moved, renamed or deleted.
 */
public interface ReviewListener {

	void onPathChanged(boolean isFolder, String newPath,
			String oldPath);

	void onPathDeleted(String path);

}
