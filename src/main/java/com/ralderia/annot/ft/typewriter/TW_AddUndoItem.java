/*
 * Undo posts a delete of the added typewriter, and redo and the out-of-memory redo post the add
 * again; each returns true regardless of the outcome.
 */
package com.ralderia.annot.ft.typewriter;

/**
 * Undo item of an added typewriter: undo deletes it, redo adds it again.
 */
class TW_AddUndoItem extends TW_UndoItem {

	@Override
	public boolean undo() {
		postDelete();
		return true;
	}

	@Override
	public boolean redo() {
		postAdd();
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}
}
