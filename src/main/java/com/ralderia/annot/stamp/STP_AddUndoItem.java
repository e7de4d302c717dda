/*
 * Builds a delete undo item that carries the same values, then delegates to it with the roles
 * swapped. Only the out-of-memory redo posts the add event itself.
 */
package com.ralderia.annot.stamp;

import com.ralderia.app.AppCore;

/**
 * Undo item for adding a stamp, the inverse of deleting it: undo deletes the stamp, redo creates it
 * again from the values saved here.
 */
class STP_AddUndoItem extends STP_UndoItem {
    private static final long serialVersionUID = 1L;

    /**
     * A fresh inverse is built on each call from this item's current values plus its stamp type
     * and text size, so it always reflects this item's latest state.
     */
    private STP_DeleteUndoItem inverse() {
        STP_DeleteUndoItem item = new STP_DeleteUndoItem();
        item.setCurrentValue(this);
        item.mStampType = mStampType;
        item.mTextSize = mTextSize;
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
        // Posted through dispatchEvent with no callback, so this path adds no page-model update or
        // redraw of its own.
        STP_AddEvent event = new STP_AddEvent(this);
        AppCore.getInstance().getReadModule().getToolManager().dispatchEvent(2, mHandlerName, event, AppCore
                .getInstance().getReadModule().getReaderView().getDocument(), null);
        return true;
    }
}
