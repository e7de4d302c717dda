/*
 * Creation event tied to its undo item: the page index and annotation name come from the item, and
 * it always counts as a document change.
 */
package com.ralderia.annot.circle;

import com.ralderia.doc.model.DM_Event;

/**
 * Add event posted to the document; the undo item carries the annotation's values.
 */
class CIR_AddEvent extends DM_Event {

	public CIR_AddEvent(CIR_UndoItem undoItem) {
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
