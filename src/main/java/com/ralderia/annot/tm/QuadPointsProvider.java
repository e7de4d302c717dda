/*
 * Annotation properties that can also supply their quad points as a point list.
 */
package com.ralderia.annot.tm;

import android.graphics.PointF;

import com.ralderia.doc.model.AnnotProperties;

import java.util.ArrayList;

public interface QuadPointsProvider extends AnnotProperties {
	public ArrayList<PointF> getQuadPoints2();
}
