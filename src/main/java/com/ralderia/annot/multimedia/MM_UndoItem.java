/*
 * Abstract, so only subclasses are created; each inherits the four public path and name fields,
 * which any code that reaches the item can set directly.
 */
package com.ralderia.annot.multimedia;

import com.ralderia.doc.model.DM_UndoItem;

/**
 * Base undo item for audio and video annotations, with the media file's path, name and extension
 * and the cover image's path; every operation reports false until a subclass overrides it.
 */
abstract class MM_UndoItem extends DM_UndoItem {

	public String mPath;
	public String mCoverPath;
	public String mFileName;
	public String mExtension;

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
