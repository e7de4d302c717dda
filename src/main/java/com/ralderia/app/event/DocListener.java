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
    default void onDocOpened(DocumentSettings ds) {
        onSettingsChanged(ds);
    }

    default void onDocRangeChanged(DocumentSettings ds, int pageIndexFrom, int pageIndexTo) {
        onSettingsPagesChanged(ds, pageIndexFrom, pageIndexTo);
    }

    default void onDocLoaded(DM_Document doc) {
    }

    default void onDocAttached(DM_Document doc) {
        onDocReloaded(doc);
    }

    void onDocWillSave(DM_Document doc);

    void onDocSaved(DM_Document doc);

    default void onDocPrepared(DM_Document doc) {
        onDocWillOpen(doc);
    }

    default void onDocReleased(DM_Document doc) {
        onDocWillClose(doc);
    }

    void onDocClosed(DM_Document doc);

    default void onPageAdded(DM_Document doc, int pageIndex) {
        onPageChanged(doc, pageIndex);
    }

    /**
     * The document has opened: the first number is the error code (0 when it opened), as the
     * modules that handle it read it.
     */
    default void onPageRangeInserted(DM_Document doc, int pageIndexFrom, int pageIndexTo) {
        onDocOpened(doc, pageIndexFrom, pageIndexTo);
    }

    /**
     * pageIndexTo is -1 when the document now has no pages. oldPageCount is the count before the
     * change.
     */
    default void onPageRangeUpdated(DM_Document doc, int pageIndexFrom, int pageIndexTo, int oldPageCount) {
        onPagesInserted(doc, pageIndexFrom, pageIndexTo, oldPageCount);
    }

    void onPageRemoved(DM_Document doc, int pageIndex);

    /**
     * The range is passed through unchecked from the dispatcher.
     */
    default void onPageRangeRemoved(DM_Document doc, int pageIndexFrom, int pageIndexTo) {
        onDocClosed(doc, pageIndexFrom, pageIndexTo);
    }


    /* The same events under the names the editing module uses; the methods above hand on to
     * them. A document opened without error has code 0. */

    default void onSettingsChanged(DocumentSettings settings) {
    }

    default void onSettingsPagesChanged(DocumentSettings settings, int pageIndex, int count) {
    }

    default void onDocWillOpen(DM_Document doc) {
    }

    default void onDocOpened(DM_Document doc, int errorCode, int docStatus) {
    }

    default void onDocClosed(DM_Document doc, int errorCode, int docStatus) {
    }

    default void onDocReloaded(DM_Document doc) {
    }

    default void onDocWillClose(DM_Document doc) {
    }

    default void onPageChanged(DM_Document doc, int pageIndex) {
    }

    default void onPagesMoved(DM_Document doc, int pageIndex, int count) {
    }

    default void onPagesInserted(DM_Document doc, int pageIndex, int count, int oldCount) {
    }

    default void onDocModified(DM_Document doc) {
    }
}
