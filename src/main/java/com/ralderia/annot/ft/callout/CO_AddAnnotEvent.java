/*
 * Turns a callout undo item into a create event, copying the item's page index and annotation name
 * so the document can target them; it always reports modifying the document.
 */
package com.ralderia.annot.ft.callout;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Add event posted to the document; the undo item carries the annotation's values.
 */
class CO_AddAnnotEvent extends DM_Event {

	public CO_AddAnnotEvent(DM_UndoItem undoItem) {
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
