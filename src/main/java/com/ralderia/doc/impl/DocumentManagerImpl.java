/*
 * Keeps the list of open DM_Document objects and wraps DocumentEngine's open, close and save
 * calls, telling the app event manager before and after each one. Documents are found by a linear
 * scan on their file descriptor path. The current document is whichever one matches currentPath.
 * The engine reports back through TaggedResultAdapter, whose untyped results are cast to a
 * document and two Integers before the caller's typed listener is called.
 */
package com.ralderia.doc.impl;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentManager;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.task.DocumentEngine;
import com.ralderia.read.ReaderCore;

import java.util.ArrayList;

public class DocumentManagerImpl implements DocumentManager {
    /**
     * Open documents in the order they were opened; findDocument returns the first match, so a
     * path opened twice resolves to the earlier entry.
     */
    ArrayList<DM_Document> documents = new ArrayList<>();
    /**
     * Set only by setCurrentPath. getCurrentDocument looks it up on each call, so it can name a
     * path that is not open and then give null.
     */
    String currentPath;
    DocumentEngine loader;
    ReaderCore reader;

    public DocumentManagerImpl(ReaderCore read) {
        reader = read;
        loader = DocumentEngine.getInstance();
    }

    @Override
    public DM_Document findDocument(String path) {
        // Compares with equals, so paths must match exactly; a null path matches nothing.
        for (DM_Document doc : documents) {
            if (doc.getFileDescriptor().filePath.equals(path)) {
                return doc;
            }
        }
        return null;
    }

    @Override
    public void openDocument(final DocumentSettings params,
                             final TaggedResultListener<DM_Document, Integer, Integer> callback) {

        // The event manager hears of the open before the engine starts it.
        AppCore.getInstance().getEventManager().beginOpen(params);
        DM_Document doc = loader.openDocument(params,
                new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean success, Object result, Object arg1, Object arg2) {
                        handleResult(success, (DM_Document) result, (Integer) arg1, (Integer) arg2);
                    }

                    public void handleResult(boolean success,
                                             DM_Document doc,
                                             Integer totalPage,
                                             Integer flags) {
                        if (callback != null) {
                            // The document is passed on only on success; a failure gives null
                            // together with whatever page count and flags the engine sent.
                            callback.onResult(success, success ? doc : null, totalPage, flags);
                        }
                        if (success) {
                            AppCore.getInstance().getEventManager()
                                    .notifyOpened(success ? doc : null, totalPage, flags);

                        } else {
                            // A failed open is taken back out of documents, and notifyOpened is
                            // not sent.
                            documents.remove(doc);
                        }
                    }
                });

        // The document from the engine is listed as soon as openDocument returns.
        documents.add(doc);
    }

    @Override
    public void closeDocument(String filePath, boolean saveSlot,
                              AppParams params,
                              final TaggedResultListener<DM_Document, Integer, Integer> callback) {
        DM_Document doc = findDocument(filePath);
        // An unknown path answers the callback with failure, null and zero counts, and sends no
        // close events.
        if (doc == null) {
            if (callback != null) {
                callback.onResult(false, null, 0, 0);
            }
            return;
        }

        AppCore.getInstance().getEventManager().onDocumentClosing(doc);

        loader.closeDocument(filePath, saveSlot, params,
                new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean success, Object result, Object arg1, Object arg2) {
                        handleResult(success, (DM_Document) result, (Integer) arg1, (Integer) arg2);
                    }

                    public void handleResult(boolean success,
                                             DM_Document doc,
                                             Integer totalPage,
                                             Integer flags) {
                        LogUtil.log("fx_sp14", "关闭文档" + callback);
                        if (callback != null) {
                            callback.onResult(success, doc, totalPage, flags);
                        }
                        AppCore.getInstance().getEventManager()
                                .onDocumentClosed(doc, totalPage, flags);
                    }
                });
        // The entry is dropped right after the engine call returns, whether the close succeeds or
        // not.
        documents.remove(doc);
    }

    @Override
    public void saveDocument(String filePath, final TaggedResultListener<DM_Document, Integer, Integer> callback) {
        DM_Document doc = findDocument(filePath);
        if (doc == null) {
            if (callback != null) {
                callback.onResult(false, null, 0, 0);
            }
            return;
        }

        // Any current annotation is cleared before the save starts.
        if (doc.getCurrentAnnot() != null) {
            doc.setCurrentAnnot(null, false);
        }

        AppCore.getInstance().getEventManager().onDocumentSaving(doc);

        loader.saveDocument(filePath, true,
                new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean success, Object result, Object arg1, Object arg2) {
                        handleResult(success, (DM_Document) result, (Integer) arg1, (Integer) arg2);
                    }

                    public void handleResult(boolean success,
                                             DM_Document doc,
                                             Integer totalPage,
                                             Integer flags) {

                        if (success) {
                            // Only a successful save clears the modified flag, and it does so
                            // before the caller's callback, which therefore sees the new state.
                            doc.setModified(false);
                        }

                        if (callback != null) {
                            callback.onResult(success, doc, totalPage, flags);
                        }

                        // onDocumentSaved is sent on failure too, with the same page count.
                        AppCore.getInstance().getEventManager().onDocumentSaved(doc, totalPage);
                    }
                });
    }

    @Override
    public int getDocumentCount() {
        return documents.size();
    }

    @Override
    public void setCurrentPath(String path) {
        currentPath = path;
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public DM_Document getCurrentDocument() {
        // A null or empty current path, as AppUtil.isEmpty judges it, gives null without scanning.
        if (!AppUtil.isEmpty((CharSequence) currentPath)) {
            return findDocument(currentPath);
        }
        return null;
    }
}
