/*
 * Reverses a typewriter deletion. Undo posts the add again from the stored current values, and
 * redo posts the delete again.
 */
package com.ralderia.annot.ft.typewriter;

/**
 * Undo item of a deleted typewriter: undo adds it again, redo deletes it.
 */
class TW_DeleteUndoItem extends TW_UndoItem {

	@Override
	public boolean undo() {
		postAdd();
		return true;
	}

	@Override
	public boolean redo() {
		postDelete();
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}
}
