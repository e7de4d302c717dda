/*
 * Deletion event for a stamp. It keeps the undo item, copies its page index and mNM when built,
 * and always reports that it changes the document.
 */
package com.ralderia.annot.stamp;

import com.ralderia.doc.model.DM_Event;

/**
 * Delete event posted to the document; the undo item carries the annotation's values.
 */
class STP_DeleteEvent extends DM_Event {

	public STP_DeleteEvent(STP_UndoItem undoItem) {
		super(OP_DELETE);
		mUndoItem = undoItem;
		mPageIndex = undoItem.mPageIndex;
		mNM = undoItem.mNM;
	}

	@Override
	public boolean isModifyDocument() {
		return true;
	}

}
