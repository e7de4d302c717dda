/*
 * Shared parent type of highlight undo items; the highlight events read its mPageIndex and mNM
 * when built, and getDescription gives null here.
 */
package com.ralderia.annot.tm.highlight;

import com.ralderia.doc.model.DM_UndoItem;

/**
 * Base undo item for highlights; every operation reports false until a subclass overrides it.
 */
abstract class HLT_UndoItem extends DM_UndoItem {

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean redo() {
		return false;
	}

	@Override
	public boolean redoForOOM() {
		return false;
	}

	@Override
	public boolean undo() {
		return false;
	}

}
