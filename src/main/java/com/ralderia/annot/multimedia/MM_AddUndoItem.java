/*
 * Carries a new media annotation's values into the add event; undo and redo return false, and the
 * description is null.
 */
package com.ralderia.annot.multimedia;

class MM_AddUndoItem extends MM_UndoItem {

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

	@Override
	public String getDescription() {
		return null;
	}

}
