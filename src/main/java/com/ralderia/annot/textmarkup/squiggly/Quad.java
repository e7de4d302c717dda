/*
 * Plain holder for the four corner points of one quadrilateral.
 */
package com.ralderia.annot.textmarkup.squiggly;

import android.graphics.PointF;

class Quad{
	public PointF topLeft;
	public PointF topRight;
	public PointF bottomLeft;
	public PointF bottomRight;
}
