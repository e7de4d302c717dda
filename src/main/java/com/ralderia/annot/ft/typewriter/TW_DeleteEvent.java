/*
 * Makes a delete event from a typewriter undo item, copying its page index and annotation name;
 * the document is always reported as modified by it.
 */
package com.ralderia.annot.ft.typewriter;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Delete event posted to the document; the undo item carries the annotation's values.
 */
class TW_DeleteEvent extends DM_Event {

	public TW_DeleteEvent(DM_UndoItem undoItem) {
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
