/*
 * Bundles one batch of stroke points and their pressures for the live ink canvas. Thickness, color
 * and matrix are set afterwards through setters; an event built without them carries zero, zero
 * and null.
 */
package com.ralderia.annot.ink;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.ralderia.doc.model.DM_Event;

import java.util.ArrayList;

/**
 * Points of a live pressure-sensitive stroke, in display coordinates, for the document to draw into
 * the bitmap of IA_InitCanvasEvent. The type holds InkToolHandler's eventTypeDown, eventTypeMove
 * and flagEndOfStroke bits; only the down event carries the matrix back to page space.
 */
class IA_TouchEvent extends DM_Event {

	public ArrayList<PointF> mPoints;
	public ArrayList<Float> mPressures;
	public float mThickness;
	public int mColor;
	public Matrix mMatrix;

	/**
	 * The lists are kept by reference, so later changes the caller makes to them show up in this
	 * event.
	 */
	public IA_TouchEvent(ArrayList<PointF> points, ArrayList<Float> pressures, int type) {
		super(type);
		mPoints = points;
		mPressures = pressures;
	}

	public void setThickness(float thickness) {
		mThickness = thickness;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setMatrix(Matrix matrix) {
		mMatrix = matrix;
	}

}
