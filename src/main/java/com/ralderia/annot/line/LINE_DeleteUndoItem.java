/*
 * Records a deleted line so it can be restored and then removed again.
 */
package com.ralderia.annot.line;

/**
 * Undo item of a deleted line: undo adds it again from the old values, redo deletes it.
 */
class LINE_DeleteUndoItem extends LINE_UndoItem {

	public LINE_DeleteUndoItem(LineAnnotHandler handler) {
		super(handler);
	}

	@Override
	public boolean undo() {
		// true selects the old values, those stored through setOldValue.
		addAnnot(true);
		return true;
	}

	@Override
	public boolean redo() {
		mHandler.submitDeleteEvent(this, false, false, null, null);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}

}
