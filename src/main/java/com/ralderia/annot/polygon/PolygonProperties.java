/*
 * Exposes the polygon fields that PLG_Annot.setProperties and PLG_UndoItem read from a property
 * source. Arrow styles come as names, which PolygonHelper.arrowIndex turns into indexes.
 */
package com.ralderia.annot.polygon;

import android.graphics.PointF;

import com.ralderia.doc.model.AnnotProperties;

import java.util.ArrayList;

public abstract interface PolygonProperties extends AnnotProperties
{
	public abstract ArrayList<PointF> getVertices();

	public String getStartArrowStyleName();
	
	public String getEndArrowStyleName();

	public abstract int getHasFillColor();

	public abstract int getFillColor();
	
	public String getBEStyle();

	public int getBEType();
}
