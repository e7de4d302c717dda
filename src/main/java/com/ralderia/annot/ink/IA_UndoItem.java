/*
 * Base of the ink add, delete and modify undo items. The set*Value methods copy the ink data into
 * mDatas or mOldDatas through InkHelper's copy methods. addAnnot rebuilds an IA_Annot from either
 * side and posts it through the owning InkTool.
 */
package com.ralderia.annot.ink;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Undo item of an ink annotation. Besides the common values it keeps the ink data (ink type,
 * strokes, pressures, psi path and flags) in mDatas, and the prior ink data in mOldDatas, under
 * the keys InkHelper uses; undo and redo go through the ink handler.
 */
class IA_UndoItem extends DM_UndoItem {

	/**
	 * The ink tool that carries out the adds, deletes and modifies for undo and redo; the
	 * constructor sets it.
	 */
	protected InkTool mHandler;

	public IA_UndoItem(InkTool handler) {
		mHandler = handler;
	}

	@Override
	public void setCurrentValue(DM_Annot annot) {
		super.setCurrentValue(annot);
		if (annot instanceof IA_Annot)
			copyInkData(annot.getDatas(), mDatas);
	}

	@Override
	public void setOldValue(DM_Annot annot) {
		super.setOldValue(annot);
		if (annot instanceof IA_Annot)
			copyInkData(annot.getDatas(), mOldDatas);
	}

	@Override
	public void setCurrentValue(AnnotProperties properties) {
		super.setCurrentValue(properties);
		// The strokes are taken only when their supplied-properties bit is set, as IA_Annot does.
		if (properties instanceof InkListAnnot && (properties.suppliedProperties() & 0x200000000L) != 0L)
			InkHelper.setInkList(mDatas, InkHelper.copyInkList(((InkListAnnot) properties).getInkList()));
	}

	/**
	 * Copies each ink entry by key from one parameter set to the other. Lists and points go
	 * through InkHelper's copy methods; the type and flags are copied as values.
	 */
	private static void copyInkData(AppParams from, AppParams to) {
		InkHelper.setInkType(to, InkHelper.getInkType(from));
		InkHelper.setInkList(to, InkHelper.copyInkList(InkHelper.getInkList(from)));
		InkHelper.setPressureList(to, InkHelper.copyPressureList(InkHelper.getPressureList(from)));
		InkHelper.setPsiPath(to, InkHelper.copyPoints(InkHelper.getPsiPath(from)));
		InkHelper.setPsiPathFlags(to, InkHelper.getPsiPathFlags(from));
	}

	/**
	 * Posts an add of the annotation that this item describes, from its old or its current values.
	 */
	protected void addAnnot(boolean useOld) {
		// The page is null at construction; the handler's addAnnot receives the page index
		// separately.
		IA_Annot annot = new IA_Annot(null, InkHelper.getInkType(useOld ? mOldDatas : mDatas));
		annot.setProperties(this, useOld);
		mHandler.addAnnot(mPageIndex, annot, 0, false, false, null, null);
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean undo() {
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
