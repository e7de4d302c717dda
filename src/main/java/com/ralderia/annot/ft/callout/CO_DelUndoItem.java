/*
 * Undo posts the add that restores the callout from this item's values. Redo and the out-of-memory
 * redo post its delete again, and each always returns true.
 */
package com.ralderia.annot.ft.callout;

/**
 * Undo item of a deleted callout: undo adds it again, redo deletes it.
 */
class CO_DelUndoItem extends CO_UndoItem {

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
