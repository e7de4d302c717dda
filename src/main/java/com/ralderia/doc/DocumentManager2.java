package com.ralderia.doc;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.doc.impl.DocumentManagerImpl;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.ReaderCore;

public interface DocumentManager2 {
    /**
     * Only way shown to obtain the manager; every call builds a new, independent document list.
     */
    class DocumentManagerFactory {
        public static DocumentManager2 create(ReaderCore read) {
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
}
