/*
 * Base undo item for stamp annotations that holds the stamp type and text size and names the
 * handler "Stamp". Its redo, redoForOOM and undo all return false, so only subclasses such as the
 * delete item do real work.
 */
package com.ralderia.annot.stamp;

import com.ralderia.doc.model.DM_UndoItem;

public class STP_UndoItem extends DM_UndoItem {
    /** 类型 */
    public int mStampType;
    public String mTextSize;

    /**
     * Subclasses pass this name to the tool manager to pick which annotation handler runs their
     * events.
     */
    protected String mHandlerName = "";

    public STP_UndoItem() {
        super();
        mHandlerName = "Stamp";
    }

    public int getStampType() {
        return mStampType;
    }

    public void setStampType(int mStampType) {
        this.mStampType = mStampType;
    }

    public String getTextSize() {
        return mTextSize;
    }

    public void setTextSize(String mTextSize) {
        this.mTextSize = mTextSize;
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
