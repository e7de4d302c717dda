/*
 * Builds a squiggly's modify event from its undo item, copying page index and NM so the document
 * finds it; it counts as a change.
 */
package com.ralderia.annot.textmarkup.squiggly;

import com.ralderia.doc.model.DM_Event;

/**
 * Modify event posted to the document; the undo item carries the annotation's values.
 */
class SQG_ModifyEvent extends DM_Event {

	public SQG_ModifyEvent(SQG_UndoItem undoItem) {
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
