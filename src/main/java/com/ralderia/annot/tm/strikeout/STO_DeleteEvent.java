/*
 * Wraps a strikeout undo item in a delete event; the page index and mNM come from the item, so the
 * two always agree.
 */
package com.ralderia.annot.tm.strikeout;

import com.ralderia.doc.model.DM_Event;

/**
 * Delete event posted to the document; the undo item carries the annotation's values.
 */
class STO_DeleteEvent extends DM_Event {

	public STO_DeleteEvent(STO_UndoItem undoItem) {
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
