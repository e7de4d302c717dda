/*
 * Receives the detailed document, page, annotation and view events that AppEventHub routes from
 * the engine and modules; no method has a default, so implementers supply every callback.
 */
package com.ralderia.app.event;

import android.graphics.RectF;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.panel.ViewCallback;

/**
 * 订阅文档详细事件的监听器。
 *
 * <p>由 {@link AppEventHub} 分发。
 *
 * @see AppEventHub#addDocumentListener
 */
public interface DocumentListener {

    /**
     * Sent by AppEventHub.dispatchDocRefresh.
     */
    void onDocumentOpened(DM_Document doc);


    void onPageRectChanged(DM_Document doc, int pageIndex, RectF rectF);


    /**
     * From updateAnnotState, annotIndex holds that call's state value.
     */
    void onPageRectIndexChanged(DM_Document doc, int pageIndex, RectF rectF, int annotIndex);


    void onPageRectDMChanged(DM_Document doc, int pageIndex, DM_RectF dirtyRect);


    void onDocPageRange(DM_Document doc, int startPageIndex, int endPageIndex);


    void onPageFlagsChanged(DM_Document doc, int pageIndex, boolean hasView, boolean hasPart);


    void onAnnotEvent(DM_Document doc, DM_Annot annot);


    void onPageChanged(DM_Document doc, DM_Page page);


    void onDocStringEvent(DM_Document doc, String filePath);


    /**
     * From updateRmsInfo, the strings are policy templates and watermark templates.
     */
    void onDocPairEvent(DM_Document doc, String filePath, String oldFilePath);


    /**
     * From onSearchAction, filePath holds the query and pageCount the search direction.
     */
    void onDocStringIndexEvent(DM_Document doc, String filePath, int pageCount);


    /**
     * From onModifiedChanged, the flag is doc.isModified().
     */
    void onDocFlagChanged(DM_Document doc, boolean b);


    /**
     * From onSecurityRemoved or notifyDocumentChanged, pageIndex holds a type or mode value.
     */
    void onDocPageEvent(DM_Document doc, int pageIndex);


    void onViewEvent(ViewCallback viewCallback);


    void onDocSavedAs(DM_Document doc);


    void onDocBoolEvent(DM_Document doc, boolean saved);


    void onPageEvent(DM_Document doc, int pageIndex);


    void onPagesMoved(DM_Document doc, int startPageIndex, int endPageIndex);


    void onDocSaveFinished(DM_Document doc);


    void onPageIndexEvent(DM_Document doc, int pageIndex);


    void onPageRangeEvent(DM_Document doc, int startPageIndex, int endPageIndex);


    /**
     * Sent by dispatchDocEvent, which refreshDocument uses.
     */
    void onDocRefresh(DM_Document doc);


    /**
     * From notifyPageMoved, the indexes are the from and to positions.
     */
    void onPageRangeMoved(DM_Document doc, int startPageIndex, int endPageIndex);


    void onDocumentChanged(DM_Document doc);


    void onDocumentReloaded(DM_Document doc);


    void onDocumentActivated(DM_Document doc);


    void onDocumentDeactivated(DM_Document doc);
}
