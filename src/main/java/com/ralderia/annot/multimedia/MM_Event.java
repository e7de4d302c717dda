/*
 * Event base for media annotations, built either empty or from an undo item that names the
 * annotation.
 */
package com.ralderia.annot.multimedia;

import com.ralderia.doc.model.DM_Event;

/**
 * Event of the "Screen" handler: add, modify and delete of audio and video annotations, and the
 * requests that write an annotation's media (type 4) or cover image (type 5) to the path in
 * mDatas key 1.
 */
class MM_Event extends DM_Event {

	public MM_Event() {
	}

	/**
	 * The undo item must not be null; its page index and name pick out the annotation the event
	 * acts on.
	 */
	public MM_Event(int type, MM_UndoItem undoItem) {
		super(type);
		mUndoItem = undoItem;
		mPageIndex = undoItem.mPageIndex;
		mNM = undoItem.mNM;
	}

	@Override
	public boolean isModifyDocument() {
		// Only add, modify and delete change the document; the media requests only read it.
		return mType == OP_CREATE || mType == OP_DELETE || mType == OP_MODIFY;
	}

}
