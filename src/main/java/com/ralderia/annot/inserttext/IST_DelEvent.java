/*
 * Wraps a caret undo item as a delete event that changes the document. It copies the page index
 * and mNM from the item.
 */
package com.ralderia.annot.inserttext;

import com.ralderia.doc.model.DM_Event;

/**
 * Delete event posted to the document; the undo item carries the annotation's values.
 */
class IST_DelEvent extends DM_Event {

	public IST_DelEvent(IST_UndoItem undoItem) {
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
