/*
 * Carries one document change to EventCallback listeners, holding an operation code, page index,
 * parameter bag and undo item, and offers hooks that report no document or security change and no
 * descriptor reload unless a subclass overrides them.
 */
package com.ralderia.doc.model;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.DocumentSettings;

public class DM_Event {

    public static final int OP_CREATE = 101;
    public static final int OP_DELETE = 102;
    public static final int OP_MODIFY = 103;
    public static final int OP_INSERT = 104;

    public boolean mUseOldValue;
    public DM_UndoItem mUndoItem;
    public int mType;
    public int mPageIndex;
    public AppParams mDatas;
    public int mTag;
    public String mNM;

    public DM_Event() {
        // The page index starts at -1, outside any valid page, until a caller sets it; this
        // constructor leaves mType at 0, which matches none of the OP_ codes.
        mPageIndex = -1;
        mDatas = new AppParams();
    }

    public DM_Event(int type) {
        mPageIndex = -1;
        mDatas = new AppParams();
        mType = type;
    }

    public interface EventCallback {
        void onEvent(final DM_Event event, boolean result, int errCode, DM_Page doc);
    }

    public boolean isModifyDocument() {
        return false;
    }

    public boolean isModifySecurity() {
        return false;
    }

    public boolean isRestoreForOOM() {
        return false;
    }

    public DocumentSettings reloadFileDescriptor() {
        return null;
    }

}
