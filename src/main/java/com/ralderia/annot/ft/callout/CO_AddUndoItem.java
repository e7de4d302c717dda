/*
 * Undo posts a delete by name, and redo, including the out-of-memory path, posts the add again;
 * both return true whatever the event later reports.
 */
package com.ralderia.annot.ft.callout;

/**
 * Undo item of an added callout: undo deletes it, redo adds it again.
 */
class CO_AddUndoItem extends CO_UndoItem {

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
