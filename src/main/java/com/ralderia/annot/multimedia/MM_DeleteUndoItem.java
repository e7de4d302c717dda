/*
 * Undo item that reverts nothing: undo, redo and out-of-memory redo return false, and the
 * description is null.
 */
package com.ralderia.annot.multimedia;

class MM_DeleteUndoItem extends MM_UndoItem {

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
