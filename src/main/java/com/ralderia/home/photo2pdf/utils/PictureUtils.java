/*
 * Converts a dp size stored as an integer resource to pixels.
 */
package com.ralderia.home.photo2pdf.utils;

import android.app.Activity;

/**
 * Picture size helpers of the scanner screens.
 */
public class PictureUtils {

	/** The integer resource sizeResId, a size in dp, in pixels. */
	public static float getSizeInPx(Activity activity, int sizeResId) {
		// Example: a resource value 48 at density 2.0 gives 96 px.
		return PointUtil.dpToPx(activity, activity.getResources().getInteger(sizeResId));
	}
}
