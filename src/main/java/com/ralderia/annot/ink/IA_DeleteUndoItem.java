/*
 * Reverses an ink delete. Undo rebuilds the annotation from this item's old values, and redo asks
 * the handler to delete it again.
 */
package com.ralderia.annot.ink;

/**
 * Undo item of a deleted ink annotation: undo adds it again from the old values, redo deletes it.
 */
class IA_DeleteUndoItem extends IA_UndoItem {

	public IA_DeleteUndoItem(InkTool handler) {
		super(handler);
	}

	@Override
	public boolean undo() {
		addAnnot(true);
		return true;
	}

	@Override
	public boolean redo() {
		mHandler.deleteAnnotWithUndo(this, false, false, null, null);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}

}
