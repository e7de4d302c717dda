/*
 * Builds a note's delete event from its undo item, copying page index and NM so the document finds
 * the note; it counts as a change.
 */
package com.ralderia.annot.text;

import com.ralderia.doc.model.DM_Event;

/**
 * Delete event of a note posted to the document; the undo item carries the note's values.
 */
class TA_DeleteEvent extends DM_Event {

	public TA_DeleteEvent(TA_UndoItem undoItem) {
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
