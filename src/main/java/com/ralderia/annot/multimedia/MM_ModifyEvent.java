/*
 * Event asking for a media annotation to take its undo item's values.
 */
package com.ralderia.annot.multimedia;

/**
 * Modify event of an audio or video annotation; the undo item carries its values.
 */
class MM_ModifyEvent extends MM_Event {

	public MM_ModifyEvent(MM_UndoItem undoItem) {
		super(OP_MODIFY, undoItem);
	}

}
