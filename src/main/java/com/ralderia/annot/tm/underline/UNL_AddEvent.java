/*
 * Wraps an underline undo item in a create event, copying the item's page index and mNM so the
 * event addresses the same annotation.
 */
package com.ralderia.annot.tm.underline;

import com.ralderia.doc.model.DM_Event;

/**
 * Add event posted to the document; the undo item carries the annotation's values.
 */
class UNL_AddEvent extends DM_Event {

	public UNL_AddEvent(UNL_UndoItem undoItem) {
		super(OP_CREATE);
		mUndoItem = undoItem;
		mPageIndex = undoItem.mPageIndex;
		mNM = undoItem.mNM;
	}

	@Override
	public boolean isModifyDocument() {
		return true;
	}

}
