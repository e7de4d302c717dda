/*
 * Converts dp to pixels by screen density, rounded: 10 dp at density 2.75 gives 27.5 + 0.5, cut to
 * 28.
 */
package com.ralderia.utils;

import android.content.Context;

/**
 * dp to pixels.
 */
public class DimensionUtils {

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
