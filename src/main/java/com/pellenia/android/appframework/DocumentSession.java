package com.pellenia.android.appframework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;

/**
 * A session on a document with {@link BitmapWithMetadata} objects to a document. <br />
 * <br />
 * All functions on a document may be applied using this class. The {@link DocumentSession} objects internally operate with the image and
 * initiates all actions for creating, modifying and saving of documents.
 */
@Deprecated
public class DocumentSession implements Serializable {


    @Deprecated
    public static final String EXTRA_DOCUMENT_SESSION = "com.pellenia.android.appframework.DocumentSession";

    private static final String TAG = "DocumentSession";

    /**
     * Listeners are transient, so a deserialized session has none until they are set again.
     */
    private transient DocumentSessionEditListener editListener;
    private transient DocumentSessionProgressListener progressListener;
    /**
     * Zero marks an unusable or destroyed session; every public operation except isValid and
     * destroy checks it.
     */
    private int mSessionId;

    private DocumentSession() {
        super();

        if (!AppFrameworkSDK.a()) {
            throw new RuntimeException("Invalid license!");
        }
    }

    private void checkValid() {
        if (!isValid()) {
            throw new RuntimeException("Cannot perform action on invalid DocumentSession");
        }
    }


    /**
     * Creates a new instance of a {@link DocumentSession} for manipulating a document.
     *
     * @return The (new) {@link DocumentSession}.
     */
    @Deprecated
    public static DocumentSession createEditingSession() {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.createEditingSession()");
        }

        DocumentSession newSession = new DocumentSession();
        // The id must be assigned before the native create call, which needs it to register the
        // session.
        newSession.mSessionId = JniService.nextId();
        newSession.createEditing_native();

        return newSession;
    }

    /**
     * Creates a new document session for a new document.
     * <p>
     * A call to this method requests a new native session ID and creates the new document natively.
     * </p>
     *
     * @return The new document session.
     */
    @Deprecated
    public static DocumentSession createNewDocument() {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.createNewDocument()");
        }

        DocumentSession newSession = new DocumentSession();
        newSession.mSessionId = JniService.nextId();
        newSession.createNew_native();

        return newSession;
    }

    /**
     * Adds an image to this {@link DocumentSession}. Hence it adds a new page to the document of this {@link DocumentSession}.
     *
     * @param image
     *            The image to add. The parameter {@code image} must not be null.
     * @see #addPage(BitmapWithMetadata, CompressionParameter)
     */
    public void addPage(BitmapWithMetadata image) {
        addPage(image, null);
    }

    private native void addPage_native(BitmapWithMetadata image, CompressionParameter compressionParam);

    /**
     * Adds an image to this {@link DocumentSession} and applies a specified {@link CompressionParameter}.
     *
     * @param image
     *            The image to add. The parameter {@code image} must not be null.
     * @param compressionParam
     *            The {@link CompressionParameter}.
     * @see #addPage(BitmapWithMetadata)
     */
    public void addPage(BitmapWithMetadata image, CompressionParameter compressionParam) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.addPage(" + image + ")");
        }

        checkValid();

        if (image == null || image.getBitmap() == null) {
            throw new IllegalArgumentException("Bitmap must not be null!");
        }

        // Null compression parameters are replaced with defaults so native code always receives an
        // object.
        addPage_native(image, compressionParam == null ? new CompressionParameter() : compressionParam);

        if (editListener != null) {
            // The new page is taken to be the last one, so its index is the page count minus one.
            editListener.onPageAdded(this, pageCount_native() - 1);
        }

    }

    private native void createEditing_native();

    private native void createNew_native();

    private native void destroyNativeObject();

    /**
     * Destroys and releases the native object.
     *
     * @see #isValid()
     */
    public synchronized void destroy() {
        // Synchronized and guarded by isValid so repeated calls destroy the native object only
        // once; resetting the id makes later calls fail in checkValid.
        if (isValid()) {
            destroyNativeObject();
            mSessionId = 0;
        }
    }

    /**
     * Retrieves the edited document in this {@link DocumentSession}.
     *
     * @return The edited document.
     */
    public Document getEditedDocument() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.getEditedDocument()");
        }

        checkValid();

        return getEditedDocument_native();
    }

    private native Document getEditedDocument_native();

    /**
     * Retrieves the image for the specified page of this {@link DocumentSession}.
     *
     * @param pageIndex
     *            The index of the page for which the image will be returned.
     *
     * @return The image for the specified page.
     */
    public BitmapWithMetadata getImageForPage(int pageIndex) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.getImageForPage(" + pageIndex + ")");
        }

        checkValid();

        return getPageImage_native(pageIndex);
    }

    private native BitmapWithMetadata getPageImage_native(int pageIndex);

    /**
     * Retrieves the number of pages of this {@link DocumentSession}.
     *
     * @return The number of pages of the document.
     */
    public int getPageCount() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.getPageCount()");
        }

        checkValid();

        return pageCount_native();
    }

    private native Bitmap getThumbnail_native(int pageIndex);

    /**
     * Retrieves the thumbnail for the specified page of this document.
     *
     * @param pageIndex
     *            The index of the page.
     *
     * @return The thumbnail for the specified page.
     */
    public Bitmap getThumbnailForPage(int pageIndex) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.getThumbnailForPage(" + pageIndex + ")");
        }

        checkValid();

        return getThumbnail_native(pageIndex);
    }

    private native boolean hasChanges_native();

    /**
     * Indicates whether the document of this {@link DocumentSession} has changes.
     *
     * @return True, if the {@link Document} has changed.
     */
    public boolean hasChanges() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.hasChanges()");
        }

        checkValid();

        return hasChanges_native();
    }

    /**
     * Indicates whether this {@link DocumentSession} holds a new document.
     *
     * @return True if the session holds a new document, false otherwise.
     */
    public boolean isNewDocument() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.isNewDocument()");
        }

        checkValid();

        return isNewDocument_native();
    }

    private native boolean isNewDocument_native();

    /**
     * Returns true if the native instance is valid.
     *
     * @return True if the native instance is valid, false otherwise or if has been destroyed.
     */
    public boolean isValid() {
        return mSessionId != 0;
    }

    /**
     * Loads the given document in this {@link DocumentSession}.
     *
     * @param document
     *            The document to load.
     */
    @Deprecated
    public void loadDocument(Document document) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.loadDocument(" + document + ")");
        }

        checkValid();

        // The progress listener is told synchronously that the action started; the finish, cancel
        // and progress callbacks arrive later from native code on the main thread.
        if (progressListener != null) {
            progressListener.onStartedAction(this, document.getDocumentName());
        }

        loadDocument_native(document);
    }

    private native void loadDocument_native(Document document);

    /**
     * Moves the page of this {@link DocumentSession} with index from to index to.
     *
     * @param from
     *            Start index of the page.
     * @param to
     *            The new index where the specified from-page should be placed.
     */
    public void movePage(int from, int to) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.movePage(" + from + "," + to + ")");
        }

        checkValid();

        movePage_native(from, to);

        if (editListener != null) {
            editListener.onDidMovePage(this, from, to);
        }
    }

    private native void movePage_native(int from, int to);

    private native int pageCount_native();

    /**
     * Removes the page with the given index from the document of this {@link DocumentSession}.
     *
     * @param pageIndex
     *            The index of the page to remove.
     */
    public void removePage(int pageIndex) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.removePage(" + pageIndex + ")");
        }

        checkValid();

        removePage_native(pageIndex);

        if (editListener != null) {
            editListener.onDidRemovePage(this, pageIndex);
        }
    }

    private native void removePage_native(int pageIndex);

    /**
     * Replaces a page of this {@link DocumentSession}.
     *
     * @param pageIndex
     *            The index of the page to replace.
     * @param image
     *            The {@link BitmapWithMetadata} to replace the page with.
     */
    public void replacePage(int pageIndex, BitmapWithMetadata image) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.replacePage(" + pageIndex + ",bitmap)");
        }

        checkValid();

        if (image == null || image.getBitmap() == null) {
            throw new IllegalArgumentException("Bitmap must not be null!");
        }

        replacePage_native(pageIndex, image);

        if (editListener != null) {
            editListener.onDidReplacePage(this, pageIndex);
        }
    }

    private native void replacePage_native(int pageIndex, BitmapWithMetadata image);

    private native void saveAsImages_native(String fileName);

    /**
     * Saves the document of this {@link DocumentSession} as images at the specified location.
     *
     * @param fileName
     *            The filename of the image(s) to save.
     */
    @Deprecated
    public void saveAsImages(String fileName) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.saveAsImages(" + fileName + ")");
        }

        checkValid();

        if (progressListener != null) {
            progressListener.onStartedAction(this, fileName);
        }

        saveAsImages_native(fileName);
    }

    private native void saveAsPdf_native(String fileName);

    /**
     * Saves the document of this {@link DocumentSession} as a *.pdf file at the specified location.
     *
     * @param fileName
     *            The filename of the PDF file to save.
     */
    @Deprecated
    public void saveAsPdf(String fileName) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.saveAsPdf(" + fileName + ")");
        }

        checkValid();

        if (progressListener != null) {
            progressListener.onStartedAction(this, fileName);
        }

        saveAsPdf_native(fileName);
    }

    /**
     * Sets or removes the session's edit listener.
     *
     * @param listener
     *            The {@link DocumentSessionEditListener}, or null.
     */
    public void setEditListener(DocumentSessionEditListener listener) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.setEditListener(" + listener + ")");
        }

        editListener = listener;
    }

    /**
     * Sets or removes the session's progress listener.
     *
     * @param listener
     *            The {@link DocumentSessionProgressListener}, or null.
     */
    public void setProgressListener(DocumentSessionProgressListener listener) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "DocumentSession.setProgressListener(" + listener + ")");
        }

        progressListener = listener;
    }

    /**
     * Called from native code; the listener field is read once when posted, and that listener
     * receives the callback when run.
     */
    private void jni_notifyCanceled() {
        final DocumentSessionProgressListener listener = progressListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onCanceledAction(DocumentSession.this);
                }
            });
        }
    }

    private void jni_notifyFinished(final Document document) {
        final DocumentSessionProgressListener listener = progressListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinishedAction(DocumentSession.this, document);
                }
            });
        }
    }

    /**
     * The raw current and maximum values are passed through unchanged; computing a fraction is
     * left to the listener.
     */
    private void jni_notifyProgress(final int currentProgress, final int maxProgress) {
        final DocumentSessionProgressListener listener = progressListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateProgress(DocumentSession.this, currentProgress, maxProgress);
                }
            });
        }
    }

}
