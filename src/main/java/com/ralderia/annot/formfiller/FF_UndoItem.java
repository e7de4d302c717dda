/*
 * Undo record that adds a field type and a point to DM_UndoItem and stores false under key 0 of
 * mDatas when built. redo, undo and redoForOOM all return false, and getDescription returns null.
 */
package com.ralderia.annot.formfiller;

import android.graphics.PointF;

import com.ralderia.doc.model.DM_UndoItem;

public class FF_UndoItem extends DM_UndoItem {
	protected int mFieldType;
	protected PointF mPoint;

	public FF_UndoItem() {
		mPoint = new PointF();
		mDatas.setValue(0, false);
	}
	
	public void setFieldType(int type) {
		mFieldType = type;
	}
	
	public int getFieldType() {
		return mFieldType;
	}
	
	public void setPoint(PointF point) {
		// Copies the coordinates into the PointF made by the constructor, so later changes to the
		// caller's point do not reach this item; getPoint returns that same object.
		mPoint.set(point);
	}
	
	public PointF getPoint() {
		return mPoint;
	}
	
	@Override
	public boolean redo() {
		return false;
	}

	@Override
	public boolean undo() {
		return false;
	}

	@Override
	public boolean redoForOOM() {
		return false;
	}

	@Override
	public String getDescription() {
		return null;
	}
}
