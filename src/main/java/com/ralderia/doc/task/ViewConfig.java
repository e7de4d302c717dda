/*
 * Static settings shared across the package, including the SDK level parsed from
 * Build.VERSION.SDK.
 */
package com.ralderia.doc.task;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;

import com.ralderia.outline.OutlineData.Chapter;
import com.ralderia.outline.OutlineData.Outline;

import java.util.ArrayList;

class ViewConfig {
	protected static final int				sdkVersion				= Integer
			.parseInt(Build.VERSION.SDK);

	protected static boolean				loaded					= false;
	protected static boolean				pendingReload			= false;
	protected static Point					defaultSize				= null;
	protected static int					defaultMode				= -1;
	
	protected static int backgroundColor = Color.BLACK;

	/**
	 * Shared lists of open outlines and chapters; CloseDocumentTask closes each entry by title
	 * when a document closes.
	 */
	static ArrayList<Outline> openDocuments = new ArrayList<Outline>();
	static ArrayList<Chapter> openSubDocuments = new ArrayList<Chapter>();
}
