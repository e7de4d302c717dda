/*
 * Base class for the polygon events: it stores the operation and the undo item. It copies the
 * item's page index and mNM when the event is built, so later reassignments on the item do not
 * reach the event. All three operations report that they change the document.
 */
package com.ralderia.annot.polygon;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_UndoItem;

/**
 * Event of a polygon, polyline or cloud annotation; the undo item carries its values, the
 * vertices included.
 */
class PLG_Event extends DM_Event {

	public PLG_Event(int type, DM_UndoItem undoItem) {
		super(type);
		mUndoItem = undoItem;
		mPageIndex = undoItem.mPageIndex;
		mNM = undoItem.mNM;
	}

	@Override
	public boolean isModifyDocument() {
		return true;
	}

}
