package com.pellenia.android.appframework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages all documents of the application.
 * <p>
 * This class abstracts the low level file management and allows efficient handling of documents.
 * 
 */
public class DocumentManager {
    private static final String TAG = "DocumentManager";

    private static DocumentManager instance;

    /**
     * Creates and returns a new instance of DocumentManager or just the existing instance, if the related already exists.
     *
     * @return The (new) instance of the {@link DocumentManager}.
     */
    public static DocumentManager get() {
        // Lazy singleton without synchronization; concurrent first calls could create two
        // instances, each running init_native.
        if (instance == null) {
            instance = new DocumentManager();
        }
        return instance;
    }

    private DocumentManagerListener listener;
    @SuppressWarnings("unused")
    private int mNativeId;
    private ArrayList<DocumentManagerListener> listeners = new ArrayList<DocumentManagerListener>();

    private DocumentManager() {
        super();

        if (!AppFrameworkSDK.a())
            throw new RuntimeException("Invalid license!");

        mNativeId = JniService.nextId();

        init_native();
    }

    /**
     * Adds the specified document to the manager.
     *
     * @param document
     *            The document to add to this manager.
     */
    public void addDocument(Document document) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.addDocument(" + document + ")");
        }

        // If the document has changed type, we need to delete the existing one.
        Document currentDocument = findDocument(document.getDocumentName());

        if (currentDocument != null && currentDocument.getDocumentType() != document.getDocumentType())
            deleteDocument(currentDocument);

        addDocument_native(document);

        // Listeners are called synchronously on the caller's thread, unlike thumbnail
        // notifications, which go to the main thread.
        for (DocumentManagerListener listener : listeners)
            listener.onDocumentAdded(document);
    }

    /**
     * Adds a {@link DocumentManagerListener} to this {@link DocumentManager}.
     *
     * @param listener
     *            The {@link DocumentManagerListener} to add.
     */
    public void addDocumentManagerListener(DocumentManagerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Deletes the specified document from the manager.
     *
     * @param document
     *            The document to delete from the manager.
     */
    public void deleteDocument(Document document) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.deleteDocument(" + document + ")");
        }

        // A null document is ignored, which also covers addDocument when findDocument returns
        // nothing.
        if (document == null) {
            return;
        }

        deleteDocument_native(document);

        for (DocumentManagerListener listener : listeners)
            listener.onDocumentRemoved(document);
    }

    /**
     * Retrieves all documents of the manager.
     *
     * @return All {@link Document} objects of the manager.
     */
    public List<Document> documents() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.documents()");
        }

        return getDocument_native();
    }

    /**
     * Finds the document with the specified fileName.
     *
     * @param fileName
     *            The name of the document to find.
     *
     * @return The specified {@link Document}.
     */
    public Document findDocument(String fileName) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.findDocument(" + fileName + ")");
        }

        return findDocument_native(fileName);
    }

    native private void init_native();

    /**
     * Removes a {@link DocumentManagerListener} from this {@link DocumentManager}.
     *
     * @param listener
     *            The {@link DocumentManagerListener} to remove.
     */
    public void removeDocumentManagerListener(DocumentManagerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Renames the specified document.
     *
     * @param document
     *            The document to rename.
     * 
     * @param newFileName
     *            The new name of the document.
     */
    public void renameDocument(Document document, String newFileName) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentManager.renameDocument(" + document + ", " + newFileName + ")");
        }

        renameDocument_native(document, newFileName);

        for (DocumentManagerListener listener : listeners)
            listener.onDocumentUpdated(document);
    }

    /**
     * Adds or removes the {@link DocumentManagerListener} that will receive events.
     *
     * @param listener
     *            The {@link DocumentManagerListener} to set. May be null.
     */
    public void setDocumentManagerListener(DocumentManagerListener listener) {
        // The single-listener setter shares the list with addDocumentManagerListener; it removes
        // only the listener it set itself.
        if (this.listener != null)
            removeDocumentManagerListener(this.listener);

        this.listener = listener;

        if (this.listener != null)
            addDocumentManagerListener(this.listener);
    }

    /**
     * Called from native code, possibly off the main thread; each listener gets its own post to
     * the main looper. The listener list is read on the calling thread.
     */
    private void jni_DoneGeneratingThumbnail(final Document document) {
        final ArrayList<DocumentManagerListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<DocumentManagerListener>(listeners);
        }
        for (final DocumentManagerListener listener : snapshot) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    listener.onThumbnailGenerated(document);
                }
            });
        }
    }

    native private void addDocument_native(Document document);

    native private void deleteDocument_native(Document document);

    native private Document findDocument_native(String fileName);

    native private List<Document> getDocument_native();

    native private void renameDocument_native(Document document, String newFileName);

}
