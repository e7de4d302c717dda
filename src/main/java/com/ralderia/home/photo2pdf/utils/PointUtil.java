/*
 * Every helper returns a new PointF and leaves its inputs unchanged; only the last two read the
 * screen density.
 */
package com.ralderia.home.photo2pdf.utils;

import android.app.Activity;
import android.graphics.PointF;

/**
 * Vector helpers of the crop view. Distances are measured in dp so touch tolerances do not depend
 * on the screen density.
 */
public class PointUtil {

	/** The vector from a to b. */
	public static PointF deltaVector(PointF a, PointF b) {
		return new PointF(b.x - a.x, b.y - a.y);
	}

	public static PointF absolute(PointF v) {
		return new PointF(Math.abs(v.x), Math.abs(v.y));
	}

	/** The unit vector at right angles to v. */
	public static PointF computeNormal(PointF v) {
		// Swapping components turns (x, y) into (-y, x); for example (3, 0) becomes (0, 3), then
		// (0, 1) after normalizing.
		return normalize(new PointF(-v.y, v.x));
	}

	/** v scaled to length 1; a zero vector stays zero. */
	public static PointF normalize(PointF v) {
		float length = v.length();
		// Guards the division below, which would otherwise give NaN components.
		if (length == 0) {
			return new PointF(0, 0);
		}
		return new PointF(v.x / length, v.y / length);
	}

	public static PointF midPoint(PointF a, PointF b) {
		return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	/** Squared distance of a and b in dp. */
	public static float squaredDistance(Activity activity, PointF a, PointF b) {
		float density = activity.getResources().getDisplayMetrics().density;
		// Example: at density 2, a 20 px horizontal gap is 10 dp and returns 100; the square root
		// is skipped, so compare against a squared tolerance.
		float dx = (b.x - a.x) / density;
		float dy = (b.y - a.y) / density;
		return dx * dx + dy * dy;
	}

	public static float dpToPx(Activity activity, float dp) {
		return dp * activity.getResources().getDisplayMetrics().density;
	}
}
