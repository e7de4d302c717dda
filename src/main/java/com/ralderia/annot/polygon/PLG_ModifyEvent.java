/*
 * Modification event; the poster sets its mUseOldValue flag to choose old or current values.
 */
package com.ralderia.annot.polygon;

import com.ralderia.doc.model.DM_UndoItem;

/**
 * Modify event of a polygon, polyline or cloud annotation.
 */
class PLG_ModifyEvent extends PLG_Event {

	public PLG_ModifyEvent(DM_UndoItem undoItem) {
		super(OP_MODIFY, undoItem);
	}

}
