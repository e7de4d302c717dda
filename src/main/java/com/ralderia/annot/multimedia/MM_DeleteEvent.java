/*
 * Event asking for a media annotation to be removed, named by its undo item.
 */
package com.ralderia.annot.multimedia;

/**
 * Delete event of an audio or video annotation; the undo item carries its values.
 */
class MM_DeleteEvent extends MM_Event {

	public MM_DeleteEvent(MM_UndoItem undoItem) {
		super(OP_DELETE, undoItem);
	}

}
