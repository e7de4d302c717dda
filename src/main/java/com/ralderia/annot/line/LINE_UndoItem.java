/*
 * Holds one line annotation's state for undo: the common fields live in the base class, and
 * line-only values are copied into mDatas and mOldDatas. Values arrive either from an existing
 * line annotation or from a properties object, and addAnnot turns them back into a new annotation;
 * subclasses decide which way undo and redo go.
 */
package com.ralderia.annot.line;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Undo item of a line annotation. Besides the common values it keeps the end points, ending styles
 * and caption flag in mDatas, and the prior ones in mOldDatas, under the keys LineArrowGeometry
 * uses; undo and redo go through the line handler.
 */
class LINE_UndoItem extends DM_UndoItem {

	/**
	 * Every operation of the subclasses goes through this handler.
	 */
	protected LineAnnotHandler mHandler;

	public LINE_UndoItem(LineAnnotHandler handler) {
		mHandler = handler;
	}

	@Override
	public void setCurrentValue(DM_Annot annot) {
		super.setCurrentValue(annot);
		// Annotations of any other kind get only the common values.
		if (annot instanceof LINE_Annot)
			copyLineData(annot.getDatas(), mDatas);
	}

	@Override
	public void setOldValue(DM_Annot annot) {
		super.setOldValue(annot);
		if (annot instanceof LINE_Annot)
			copyLineData(annot.getDatas(), mOldDatas);
	}

	@Override
	public void setCurrentValue(AnnotProperties properties) {
		super.setCurrentValue(properties);
		if (!(properties instanceof LineProperties))
			return;
		// The same supplied-properties bits as LINE_Annot.setProperties.
		LineProperties props = (LineProperties) properties;
		long flags = properties.suppliedProperties();
		// A clear bit leaves the value already in mDatas, so properties that supply only the
		// points keep the earlier ending styles.
		if ((flags & 0x200000000L) != 0)
			LineArrowGeometry.setPoints(mDatas, props.getEndingPoints());
		if ((flags & 0x400000000L) != 0)
			LineArrowGeometry.setEndingNames(mDatas, props.getEndingStyles());
		if ((flags & 0x800000000L) != 0)
			LineArrowGeometry.setStoredFlag(mDatas, props.isCaption());
	}

	private static void copyLineData(AppParams from, AppParams to) {
		// Points and ending names are copied only when present, so a missing one never overwrites
		// the target; the stored flag is always copied.
		if (LineArrowGeometry.getPoints(from) != null)
			LineArrowGeometry.setPoints(to, LineArrowGeometry.getPoints(from));
		if (LineArrowGeometry.getEndingNames(from) != null)
			LineArrowGeometry.setEndingNames(to, LineArrowGeometry.getEndingNames(from));
		LineArrowGeometry.setStoredFlag(to, LineArrowGeometry.getStoredFlag(from));
	}

	/**
	 * Posts an add of the line that this item describes, from its old or its current values.
	 */
	protected void addAnnot(boolean useOld) {
		// The annotation starts without a page; the handler is given mPageIndex to place it.
		LINE_Annot annot = new LINE_Annot(null);
		annot.setProperties(this, useOld);
		mHandler.addLineAnnot(mPageIndex, annot, false, false, null, null);
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean undo() {
		// The base item does nothing and reports failure; subclasses override all three
		// operations.
		return false;
	}

	@Override
	public boolean redo() {
		return false;
	}

	@Override
	public boolean redoForOOM() {
		return false;
	}

}
