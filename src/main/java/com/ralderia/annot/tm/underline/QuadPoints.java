/*
 * Plain holder for the four public corner points of one quadrilateral.
 */
package com.ralderia.annot.tm.underline;

import android.graphics.PointF;

class QuadPoints {
	public PointF p1;

	public PointF p2;

	public PointF p3;

	public PointF p4;
}
