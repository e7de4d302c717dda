/*
 * Records a change to a line so either state can be reapplied through the handler.
 */
package com.ralderia.annot.line;

/**
 * Undo item of a modified line: undo applies the old values, redo the current ones.
 */
class LINE_ModifyUndoItem extends LINE_UndoItem {

	public LINE_ModifyUndoItem(LineAnnotHandler handler) {
		super(handler);
	}

	@Override
	public boolean undo() {
		// The area is re-rendered and no new undo step is recorded.
		mHandler.submitModifyEvent(this, true, true, false, false, null, null);
		return true;
	}

	@Override
	public boolean redo() {
		// Only the first flag differs from undo.
		mHandler.submitModifyEvent(this, false, true, false, false, null, null);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}

}
