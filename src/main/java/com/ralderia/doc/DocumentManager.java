/*
 * Defines how the reader tracks opened documents by file path and which one is current. Open,
 * close and save work asynchronously and report through a TaggedResultListener. The default
 * methods either alias the current-document getters or reach through the AppCore singleton's read
 * module to page views, the host activity and the tool manager, without using this manager's own
 * state.
 */
package com.ralderia.doc;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.doc.impl.DocumentManagerImpl;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;

/**
 * Documents are keyed by their file path, which is also the current-document key set through
 * setCurrentPath.
 */
public interface DocumentManager {
    /**
     * Only way shown to obtain the manager; every call builds a new, independent document list.
     */
    class DocumentManagerFactory {
        public static DocumentManager create(ReaderCore read) {
            return new DocumentManagerImpl(read);
        }
    }

    DM_Document findDocument(String filePath);

    /**
     * The result arrives through callback; the document is tracked before loading finishes and
     * dropped again on failure.
     */
    void openDocument(DocumentSettings params, TaggedResultListener<DM_Document, Integer, Integer> callback);

    void closeDocument(String filePath, boolean save, AppParams params, TaggedResultListener<DM_Document, Integer, Integer> callback);

    void saveDocument(String filePath, TaggedResultListener<DM_Document, Integer, Integer> callback);

    int getDocumentCount();

    void setCurrentPath(String path);

    String getCurrentPath();

    DM_Document getCurrentDocument();

    default int getCount() { return getDocumentCount(); }
    /**
     * The page view comes from AppCore's reader view, not from this manager, so every instance
     * returns the same view for an index.
     */
    default PageView getPageView(int pageIndex) { return com.ralderia.app.AppCore.getInstance().getReadModule().getReaderView().getPageView(pageIndex); }
    default android.app.Activity getCurrentActivity() { return com.ralderia.app.AppCore.getInstance().getReadModule().getHost().getActivity(); }
    default DM_Document getDocument() { return getCurrentDocument(); }
    default DM_Document getCurrentDoc() { return getCurrentDocument(); }
    /**
     * Returns the current path unchanged.
     */
    default String getCurrentFileId() { return getCurrentPath(); }
    /**
     * Returns the current document object itself.
     */
    default DM_Document getCurrentDocId() { return getCurrentDocument(); }
    default void sendEvent(int type, String path, com.ralderia.doc.model.DM_Event evt, DM_Document doc, com.ralderia.doc.model.DM_Event.EventCallback callback) {
        // Passes all arguments unchanged to the tool manager.
        com.ralderia.app.AppCore.getInstance().getReadModule().getToolManager().dispatchEvent(type, path, evt, doc, callback);
    }
}
