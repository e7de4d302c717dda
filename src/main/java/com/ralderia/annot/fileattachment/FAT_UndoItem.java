/*
 * Base of the file attachment undo items. The public fields are set directly by the handler before
 * an event is posted, and the base gives a null description and refuses every replay, including
 * the out-of-memory redo.
 */
package com.ralderia.annot.fileattachment;

import com.ralderia.doc.model.DM_UndoItem;

/**
 * Base undo item for file attachments, with the icon and the attached file's path, name,
 * description and dates; every operation reports false until a subclass overrides it.
 */
abstract class FAT_UndoItem extends DM_UndoItem {

	public int mIconType;
	public String mPath;
	public String mFileName;
	public String mFileDesc;
	public String mFile_creation;
	public String mFile_modification;

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean redo() {
		return false;
	}

	@Override
	public boolean redoForOOM() {
		return false;
	}

	@Override
	public boolean undo() {
		return false;
	}

}
