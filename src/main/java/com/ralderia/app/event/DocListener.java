package com.ralderia.app.event;

import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;

/**
 * 订阅文档生命周期事件的监听器。
 *
 * <p>由 {@link AppEventHub} 分发。覆盖文档打开/加载/保存/关闭和页面增删
 * （含范围级别的插入/删除/范围更新）。
 *
 * @see AppEventHub#addDocListener
 * @see DM_Document
 */
public interface DocListener {
    /**
     * Receives the settings, not a DM_Document, so it can fire before a document object exists.
     */
    void onDocOpened(DocumentSettings ds);

    void onDocRangeChanged(DocumentSettings ds, int pageIndexFrom, int pageIndexTo);

    void onDocLoaded(DM_Document doc);

    void onDocAttached(DM_Document doc);

    void onDocWillSave(DM_Document doc);

    void onDocSaved(DM_Document doc);

    void onDocPrepared(DM_Document doc);

    void onDocReleased(DM_Document doc);

    void onDocClosed(DM_Document doc);

    void onPageAdded(DM_Document doc, int pageIndex);

    void onPageRangeInserted(DM_Document doc, int pageIndexFrom, int pageIndexTo);

    /**
     * pageIndexTo is -1 when the document now has no pages. oldPageCount is the count before the
     * change.
     */
    void onPageRangeUpdated(DM_Document doc, int pageIndexFrom, int pageIndexTo, int oldPageCount);

    void onPageRemoved(DM_Document doc, int pageIndex);

    /**
     * The range is passed through unchecked from the dispatcher.
     */
    void onPageRangeRemoved(DM_Document doc, int pageIndexFrom, int pageIndexTo);

}
