/*
 * Plain holder for the four corner points of one quadrilateral, all public and mutable.
 */
package com.ralderia.annot.tm.strikeout;

import android.graphics.PointF;

class QuadPoint {
	public PointF topLeft;
	public PointF topRight;
	public PointF bottomLeft;
	public PointF bottomRight;
}
