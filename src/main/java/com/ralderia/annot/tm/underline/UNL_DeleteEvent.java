/*
 * Wraps an underline undo item in a delete event; the page index and mNM come from the item, so
 * the two always agree.
 */
package com.ralderia.annot.tm.underline;

import com.ralderia.doc.model.DM_Event;

/**
 * Delete event posted to the document; the undo item carries the annotation's values.
 */
class UNL_DeleteEvent extends DM_Event {

	public UNL_DeleteEvent(UNL_UndoItem undoItem) {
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
