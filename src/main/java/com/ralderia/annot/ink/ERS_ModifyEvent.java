/*
 * Carries an ink undo item as a modify event. It adds a flag that the document reads to begin or
 * end an eraser edit of annotation mNM.
 */
package com.ralderia.annot.ink;

import com.ralderia.doc.model.DM_Event;

/**
 * Eraser event on an ink annotation: flag 0 opens the erase edit (the document stops drawing the
 * annotation while the eraser overlay shows it), flag 1 ends it.
 */
class ERS_ModifyEvent extends DM_Event {

	protected int mFlag;

	public ERS_ModifyEvent(IA_UndoItem undoItem) {
		super(OP_MODIFY);
		mUndoItem = undoItem;
		mPageIndex = undoItem.mPageIndex;
		mNM = undoItem.mNM;
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}

	public int getFlag() {
		return mFlag;
	}

}
