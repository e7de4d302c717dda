/*
 * Groups all the undo items of one eraser session so the document records a single step. Items are
 * appended in the order the session applied them.
 */
package com.ralderia.annot.ink;

import com.ralderia.doc.model.DM_UndoItem;

import java.util.ArrayList;

/**
 * One eraser session as one undo step: the ink modifies and deletes it holds are undone in reverse
 * order and redone in order.
 */
class ERS_UndoItem extends DM_UndoItem {

	protected ArrayList<DM_UndoItem> mUndoItems = new ArrayList<DM_UndoItem>();

	public void addUndoItem(DM_UndoItem undoItem) {
		mUndoItems.add(undoItem);
	}

	@Override
	public boolean undo() {
		// Reverse order undoes each later change before the earlier change it was built on.
		for (int i = mUndoItems.size() - 1; i >= 0; i--)
			mUndoItems.get(i).undo();
		return true;
	}

	@Override
	public boolean redo() {
		for (DM_UndoItem item : mUndoItems)
			item.redo();
		return true;
	}

	@Override
	public boolean redoForOOM() {
		for (DM_UndoItem item : mUndoItems)
			item.redoForOOM();
		return true;
	}

	@Override
	public String getDescription() {
		return null;
	}

}
