/*
 * Shared parent type of strikeout undo items; the strikeout events read its mPageIndex and mNM
 * when built, and getDescription gives null here.
 */
package com.ralderia.annot.tm.strikeout;

import com.ralderia.doc.model.DM_UndoItem;

/**
 * Base undo item for strikeouts; every operation reports false until a subclass overrides it.
 */
abstract class STO_UndoItem extends DM_UndoItem {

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
