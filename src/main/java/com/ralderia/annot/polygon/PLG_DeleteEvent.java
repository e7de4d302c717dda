/*
 * Deletion event built from the undo item whose mNM names the annotation to remove.
 */
package com.ralderia.annot.polygon;

import com.ralderia.doc.model.DM_UndoItem;

/**
 * Delete event of a polygon, polyline or cloud annotation.
 */
class PLG_DeleteEvent extends PLG_Event {

	public PLG_DeleteEvent(DM_UndoItem undoItem) {
		super(OP_DELETE, undoItem);
	}

}
