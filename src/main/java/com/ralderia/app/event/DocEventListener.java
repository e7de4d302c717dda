/*
 * Declares the callbacks that a reader panel's listener must implement: one for a change of panel
 * state, and document and page notices. The document notices cover opening, closing, saving,
 * reloading and modification. The page notices cover index changes and the insertion, removal,
 * moving and rotation of pages, given as a single index or an index range. No method has a body,
 * so an implementing class defines every one and leaves empty those it does not need.
 */
package com.ralderia.app.event;

import android.graphics.RectF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.panel.ViewCallback;

/**
 * Told when a panel of the reader is shown, hidden, enabled or disabled; it also carries the
 * document and page events of the panel's own listener version, which the hub does not send.
 */
public interface DocEventListener {
    void onPanelStateChanged(ViewCallback viewCallback);

    /**
     * Opening, closing and saving are declared as pairs of notices, such as onDocWillOpen with
     * onDocOpened.
     */
    void onDocWillOpen(DM_Document doc);

    void onPageIndexChanged(DM_Document doc, int pageIndex);

    void onPagesMoved(DM_Document doc, int fromIndex, int toIndex);

    void onPageRectChanged(DM_Document doc, int index, RectF rect);

    void onPageRectIndexChanged(DM_Document doc, int pageIndex, RectF rect, int refreshMode);

    void onPageRectDMChanged(DM_Document doc, int index, DM_RectF rect);

    void onPageStateChanged(DM_Document doc, int pageIndex, boolean first, boolean second);

    void onAnnotEvent(DM_Document doc, DM_Annot annot);

    void onPageModified(DM_Document doc, DM_Page page);

    void onDocStringEvent(DM_Document doc, String path);

    void onDocStringIndexEvent(DM_Document doc, String path, int n);

    void onDocPairEvent(DM_Document doc, String newPath, String oldPath);

    void onDocBoolEvent(DM_Document doc, boolean changed);

    void onDocOpened(DM_Document doc);

    void onPageInserted(DM_Document doc, int pageIndex);

    void onPagesInserted(DM_Document doc, int beginIndex, int endIndex);

    void onDocFlagChanged(DM_Document doc, boolean flag);

    void onDocWillClose(DM_Document doc);

    void onPageRemoved(DM_Document doc, int pageIndex);

    void onPagesRemoved(DM_Document doc, int beginIndex, int endIndex);

    void onDocClosed(DM_Document doc);

    void onPagesRotated(DM_Document doc, int beginIndex, int endIndex);

    void onDocWillSave(DM_Document doc);

    void onDocSaved(DM_Document doc);

    void onDocModified(DM_Document doc);

    void onDocReloaded(DM_Document doc);
}
