/*
 * Mutable float x/y pair that is built from an Android PointF or another DM_PointF, moved in place
 * with offset, and turned back into a fresh PointF; the class is Serializable.
 */
package com.ralderia.doc.model;

import android.graphics.PointF;

import java.io.Serializable;

/**
 * A point in page space (PDF units, y running up), the point counterpart of DM_RectF.
 */
public class DM_PointF implements Serializable {

	private static final long serialVersionUID = 0x1l;
	public float x;
	public float y;

	public DM_PointF() {
	}

	public DM_PointF(float x, float y) {
		set(x, y);
	}

	/**
	 * In this and the next constructor a null source leaves both fields at 0.
	 */
	public DM_PointF(PointF p) {
		if (p != null)
			set(p.x, p.y);
	}

	public DM_PointF(DM_PointF p) {
		if (p != null)
			set(p.x, p.y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(DM_PointF p) {
		set(p.x, p.y);
	}

	public void offset(float dx, float dy) {
		x += dx;
		y += dy;
	}

	public PointF toPointF() {
		return new PointF(x, y);
	}
}
