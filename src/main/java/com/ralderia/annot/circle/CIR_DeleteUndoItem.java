/*
 * Undoes and redoes a circle or square deletion by handing off to a new add item that has the same
 * intent and this item's values, given through setCurrentValue. Undo runs that item's redo, and
 * redo runs its undo.
 */
package com.ralderia.annot.circle;

/**
 * Undo item of a deleted circle or square, the inverse of adding it: undo creates it again, redo
 * deletes it.
 */
class CIR_DeleteUndoItem extends CIR_UndoItem {

    public CIR_DeleteUndoItem(int intent) {
        super(intent);
    }

    private CIR_AddUndoItem inverse() {
        CIR_AddUndoItem item = new CIR_AddUndoItem(mIntent);
        item.setCurrentValue(this);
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
        return redo();
    }
}
