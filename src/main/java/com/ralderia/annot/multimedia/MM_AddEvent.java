/*
 * Event asking for a media annotation to be created from its undo item.
 */
package com.ralderia.annot.multimedia;

/**
 * Add event of an audio or video annotation; the undo item carries its values.
 */
class MM_AddEvent extends MM_Event {

	public MM_AddEvent(MM_UndoItem undoItem) {
		super(OP_CREATE, undoItem);
	}

}
