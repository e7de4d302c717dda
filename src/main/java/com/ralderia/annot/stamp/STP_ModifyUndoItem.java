/*
 * Undoes and redoes a stamp change by posting a modify event through the tool manager. Once the
 * event succeeds, the callback applies the old or current values to the stamp found by mNM, marks
 * the document modified and redraws the area covered by the stamp before and after the change.
 * undo and redo differ only in the useOld flag passed to post. post returns true once the event is
 * posted, before any of this happens.
 */
package com.ralderia.annot.stamp;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

/**
 * Undo item for a changed stamp: undo applies the old values (mOld*), redo the current ones.
 */
class STP_ModifyUndoItem extends STP_UndoItem {
    private static final long serialVersionUID = 1L;

    /**
     * mOldBBox is given a new DM_RectF so it is set from construction on.
     */
    public STP_ModifyUndoItem() {
        mOldBBox = new DM_RectF();
    }

    private boolean post(final boolean useOld) {
        STP_ModifyEvent event = new STP_ModifyEvent(this);
        event.mUseOldValue = useOld;
        AppCore.getInstance().getReadModule().getToolManager().dispatchEvent(2, mHandlerName, event, AppCore
                .getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page result) {
                if (!success)
                    return;
                DM_Annot annot = result.getAnnot(mNM);
                // If the stamp is no longer on the page, nothing is changed or redrawn.
                if (annot == null)
                    return;
                // The old box is taken as a RectF before setProperties can move or resize the
                // stamp.
                RectF rectF = annot.getBBox().toRectF();
                annot.setProperties(STP_ModifyUndoItem.this, useOld);
                result.modifiedAnnot(annot, null);
                AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
                PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
                // Only a page with a view gets redrawn; the document model changes either way.
                if (null != pageView) {
                    // the stamp's box before and after the change
                    rectF.union(annot.getBBox().toRectF());
                    pageView.intersects(rectF);
                    pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);
                }
            }
        });
        return true;
    }

    @Override
    public boolean undo() {
        return post(true);
    }

    @Override
    public boolean redo() {
        return post(false);
    }

    @Override
    public boolean redoForOOM() {
        return redo();
    }
}
