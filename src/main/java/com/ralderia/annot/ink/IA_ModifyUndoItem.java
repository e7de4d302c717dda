/*
 * Undo and redo both call InkTool.modifyAnnotWithUndo on this item. The first flag selects the old
 * values (true) or the current ones (false); all other arguments are the same for both.
 */
package com.ralderia.annot.ink;

/**
 * Undo item of a modified ink annotation: undo applies the old values, redo the current ones.
 */
class IA_ModifyUndoItem extends IA_UndoItem {

	public IA_ModifyUndoItem(InkTool handler) {
		super(handler);
	}

	@Override
	public boolean undo() {
		// The area is re-rendered and no new undo step is recorded.
		mHandler.modifyAnnotWithUndo(this, true, true, false, false, null, null);
		return true;
	}

	@Override
	public boolean redo() {
		mHandler.modifyAnnotWithUndo(this, false, true, false, false, null, null);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}

}
