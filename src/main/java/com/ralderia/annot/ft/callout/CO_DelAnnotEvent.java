/*
 * Wraps a callout undo item in a delete event that carries the item's page index and annotation
 * name; it always reports modifying the document.
 */
package com.ralderia.annot.ft.callout;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Delete event posted to the document; the undo item carries the annotation's values.
 */
class CO_DelAnnotEvent extends DM_Event {

	public CO_DelAnnotEvent(DM_UndoItem undoItem) {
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
