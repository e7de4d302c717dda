/*
 * Plain holder of four corner points that callers fill and read directly, with no constructor
 * logic or checks.
 */
package com.ralderia.annot.tm;

import android.graphics.PointF;

/**
 * Four corners of one marked text region (the quad points of highlight, underline, strikeout and
 * squiggly); fields are public and may be null until set.
 */
public class Quad{
	public PointF topLeft;
	public PointF topRight;
	public PointF bottomLeft;
	public PointF bottomRight;
}
