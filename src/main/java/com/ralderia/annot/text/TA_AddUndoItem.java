/*
 * Undo posts a delete and redo posts an add through the note undo item's helpers. Both return true
 * without waiting for the result.
 */
package com.ralderia.annot.text;

/**
 * Undo item of an added note: undo deletes it, redo adds it again.
 */
class TA_AddUndoItem extends TA_UndoItem {

	@Override
	public boolean undo() {
		postDelete(false, null);
		return true;
	}

	@Override
	public boolean redo() {
		postAdd(false, null);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}
}
