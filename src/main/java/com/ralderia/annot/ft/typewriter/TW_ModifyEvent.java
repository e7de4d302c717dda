/*
 * Wraps a typewriter undo item as a modify event that changes the document. It copies the page
 * index and mNM from the item.
 */
package com.ralderia.annot.ft.typewriter;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Modify event posted to the document; the undo item carries the annotation's values.
 */
class TW_ModifyEvent extends DM_Event {

	public TW_ModifyEvent(DM_UndoItem undoItem) {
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
