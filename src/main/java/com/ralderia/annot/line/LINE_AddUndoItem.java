/*
 * Records an added line so it can be taken away and put back.
 */
package com.ralderia.annot.line;

/**
 * Undo item of an added line: undo deletes it, redo adds it again.
 */
class LINE_AddUndoItem extends LINE_UndoItem {

	public LINE_AddUndoItem(LineAnnotHandler handler) {
		super(handler);
	}

	@Override
	public boolean undo() {
		mHandler.submitDeleteEvent(this, false, false, null, null);
		return true;
	}

	@Override
	public boolean redo() {
		// Redo rebuilds the line from the current values, not the old ones.
		addAnnot(false);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}

}
