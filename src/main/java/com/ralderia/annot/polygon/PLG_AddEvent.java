/*
 * Creation event built from the undo item whose saved values the add uses.
 */
package com.ralderia.annot.polygon;

import com.ralderia.doc.model.DM_UndoItem;

/**
 * Add event of a polygon, polyline or cloud annotation.
 */
class PLG_AddEvent extends PLG_Event {

	public PLG_AddEvent(DM_UndoItem undoItem) {
		super(OP_CREATE, undoItem);
	}

}
