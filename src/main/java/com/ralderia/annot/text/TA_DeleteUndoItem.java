/*
 * Undo adds the deleted note back and redo deletes it again, both with addUndo false so the undo
 * stack does not grow.
 */
package com.ralderia.annot.text;

/**
 * Undo item of a deleted note: undo adds it again, redo deletes it.
 */
class TA_DeleteUndoItem extends TA_UndoItem {

	@Override
	public boolean undo() {
		postAdd(false, null);
		return true;
	}

	@Override
	public boolean redo() {
		postDelete(false, null);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}
}
