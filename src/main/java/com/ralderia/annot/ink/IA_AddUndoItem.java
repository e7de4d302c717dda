/*
 * Reverses an ink add. Undo asks the handler to delete the annotation, and redo adds it back from
 * this item's current values.
 */
package com.ralderia.annot.ink;

/**
 * Undo item of an added ink annotation: undo deletes it, redo adds it again.
 */
class IA_AddUndoItem extends IA_UndoItem {

	public IA_AddUndoItem(InkTool handler) {
		super(handler);
	}

	@Override
	public boolean undo() {
		mHandler.deleteAnnotWithUndo(this, false, false, null, null);
		return true;
	}

	@Override
	public boolean redo() {
		addAnnot(false);
		return true;
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}

}
