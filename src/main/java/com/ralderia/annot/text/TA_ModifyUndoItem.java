/*
 * Undo posts the item's old values and redo its current ones, neither pushing onto the undo stack
 * again; redoForOOM repeats redo.
 */
package com.ralderia.annot.text;

/**
 * Undo item of a changed note: undo applies the old values, redo the current ones.
 */
class TA_ModifyUndoItem extends TA_UndoItem {

	@Override
	public boolean undo() {
		postModify(true, false, null);
		return true;
	}

	@Override
	public boolean redo() {
		postModify(false, false, null);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}
}
