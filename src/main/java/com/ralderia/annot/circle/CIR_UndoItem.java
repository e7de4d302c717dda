/*
 * Undo record for a circle or square shape annotation: the constructor maps the intent code to a
 * handler name, and refresh repaints a shape's page box after a change. The description, undo,
 * redo and redoForOOM overrides here each return a fixed null or false.
 */
package com.ralderia.annot.circle;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

public class CIR_UndoItem extends DM_UndoItem {

    protected int mIntent = 0;
    protected String mHandlerName = "";

    public CIR_UndoItem(int intent) {
        mIntent = intent;
        // 112: circle, 113: square
        if (mIntent == 112) {
            mHandlerName = "Circle";
        } else if (mIntent == 113) {
            mHandlerName = "Square";
        } else {
            mHandlerName = "Circle";
        }
    }

    public int getIntentType() {
        return mIntent;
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
    public boolean undo() {
        return false;
    }

    @Override
    public boolean redoForOOM() {
        return false;
    }

    /**
     * Re-renders the given page box of the shape on its page view, if that is shown.
     */
    protected void refresh(DM_RectF bbox) {
        // Looks up the view for the page index held by the base item; a null view means that page
        // has no view, and nothing is repainted.
        PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
        if (pageView == null)
            return;
        RectF rect = bbox.toRectF();
        pageView.intersects(rect);
        // grown like the handler's repaint, to cover the stroke edges
        rect.inset(-10, -10);
        pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, null);
    }
}
