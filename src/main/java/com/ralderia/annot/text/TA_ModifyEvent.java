/*
 * Builds a note's modify event from its undo item, copying page index and NM; postModify then sets
 * mUseOldValue to choose the old or current side.
 */
package com.ralderia.annot.text;

import com.ralderia.doc.model.DM_Event;

/**
 * Modify event of a note posted to the document; the undo item carries the note's values.
 */
class TA_ModifyEvent extends DM_Event {

	public TA_ModifyEvent(TA_UndoItem undoItem) {
		super(OP_MODIFY);
		mUndoItem = undoItem;
		mPageIndex = undoItem.mPageIndex;
		mNM = undoItem.mNM;
	}

	@Override
	public boolean isModifyDocument() {
		return true;
	}

}
