/*
 * Wraps an underline undo item in a modify event, taking the page index and mNM from that item;
 * isModifyDocument always reports true.
 */
package com.ralderia.annot.tm.underline;

import com.ralderia.doc.model.DM_Event;

/**
 * Modify event posted to the document; the undo item carries the annotation's values.
 */
class UNL_ModifyEvent extends DM_Event {

	public UNL_ModifyEvent(UNL_UndoItem undoItem) {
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
