/*
 * Undo and redo both post a modify through TW_UndoItem.postModify. They differ only in whether the
 * old values or the current values are applied.
 */
package com.ralderia.annot.ft.typewriter;

/**
 * Undo item of a modified typewriter: undo applies the old values, redo the current ones.
 */
class TW_ModifyUndoItem extends TW_UndoItem {

	@Override
	public boolean undo() {
		postModify(true);
		return true;
	}

	@Override
	public boolean redo() {
		postModify(false);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}
}
