/*
 * Base undo item for insert-text annotations. It defers setCurrentValue to its parent, answers
 * undo, redo and redoForOOM with false, and returns null from getDescription until a subclass
 * overrides them.
 */
package com.ralderia.annot.inserttext;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_UndoItem;

public class IST_UndoItem extends DM_UndoItem {

    @Override
    public void setCurrentValue(AnnotProperties annotProperties) {
        super.setCurrentValue(annotProperties);
    }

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
