/*
 * Reads the width of the display from a Context's resources.
 */
package com.ralderia.app.util;

import android.content.Context;

/**
 * The screen size of a context.
 */
public class ScreenUtils {

	private final Context context;

	public ScreenUtils(Context context) {
		this.context = context;
	}

	public int getScreenWidth() {
		// The width is in pixels for the current configuration, so it changes when the screen
		// rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
