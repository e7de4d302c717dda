/*
 * Deletion event tied to its undo item: the page index and annotation name come from the item, and
 * it always counts as a document change.
 */
package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.DM_Event;

/**
 * Delete event posted to the document; the undo item carries the annotation's values.
 */
class FAT_DeleteEvent extends DM_Event {

	public FAT_DeleteEvent(FAT_UndoItem undoItem) {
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
