/*
 * Modification event for a stamp, built from the undo item like the other stamp events. The poster
 * sets mUseOldValue to choose between old and current values.
 */
package com.ralderia.annot.stamp;

import com.ralderia.doc.model.DM_Event;

/**
 * Modify event posted to the document; the undo item carries the annotation's values.
 */
class STP_ModifyEvent extends DM_Event {

	public STP_ModifyEvent(STP_UndoItem undoItem) {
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
