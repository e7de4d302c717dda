/*
 * Delegates to a new IST_AddUndoItem that holds this item's values and selection. Undo calls that
 * item's redo, and redo calls its undo.
 */
package com.ralderia.annot.inserttext;

import com.ralderia.annot.tm.TextSelector;
import com.ralderia.app.AppCore;

/**
 * Undo record for deleting a Caret annotation, the inverse of adding it: undo adds the caret again
 * (with its linked StrikeOut for "Replace"), redo deletes it again.
 */
class IST_DelUndoItem extends IST_UndoItem {

	private static final long serialVersionUID = 1L;

	public TextSelector mSelectInfo;

	private IST_AddUndoItem inverse() {
		IST_AddUndoItem item = new IST_AddUndoItem();
		item.setCurrentValue(this);
		item.setSelectInfo(mSelectInfo);
		return item;
	}

	@Override
	public boolean undo() {
		return inverse().redo();
	}

	@Override
	public boolean redo() {
		return inverse().undo();
	}

	@Override
	public boolean redoForOOM() {
		// For redoForOOM the delete event is dispatched directly, without the inverse add item and
		// without a callback.
		IST_DelEvent delEvent = new IST_DelEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().dispatchEvent(2, "Caret", delEvent, AppCore.getInstance().getReadModule().getReaderView().getDocument(), null);
		return true;
	}

	@Override
	public String getDescription() {
		return null;
	}
}
