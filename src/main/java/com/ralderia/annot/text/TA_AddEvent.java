/*
 * Creation event for a note. It copies the undo item's page index and mNM when built and always
 * reports that it changes the document.
 */
package com.ralderia.annot.text;

import com.ralderia.doc.model.DM_Event;

/**
 * Add event of a note posted to the document; the undo item carries the note's values.
 */
class TA_AddEvent extends DM_Event {

	public TA_AddEvent(TA_UndoItem undoItem) {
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
