package com.pellenia.android.appframework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Contains resp. references to different types of documents like PDFs, single images or image series.
 */
public class Document {

    @Deprecated
    public static final String DOCUMENT_KEY = "appframework.document";

    @SuppressWarnings("unused")
    private int mNativeId;
    private static final String TAG = "Document";

    /**
     * Type of a {@link Document}.
     */
    public enum DocumentType {
        /** Document is a PDF file.*/
        PDF,
        /** Document is a single image.*/
        Image,
        /** Document is an internal image series.*/
        ImageSeries
    }

    public enum PDFAVersion{
        None,
        PDFA_1A,
        PDFA_1B,
        PDFA_2A,
        PDFA_2U,
        PDFA_2B,
        PDFA_3A,
        PDFA_3U,
        PDFA_3B
    }

    private Document() {
        super();

        // Every instance requires a passing license check; construction throws otherwise, so no
        // Document exists without it.
        if(!AppFrameworkSDK.a()) throw new RuntimeException("Invalid license!");

        // The id links this object to its native counterpart; the native methods below depend on
        // it.
        mNativeId = JniService.nextId();
    }

    private boolean fileExists(String path) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.fileExists(" + path + ")");
        }

        return path != null && new File(path).exists() && new File(path).isFile();
    }

    private Bitmap loadThumbnail(String path) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.loadThumbnail(" + path + ")");
        }

        // Decoding may still return null if the file is not a readable image.
        return BitmapFactory.decodeFile(path, new BitmapFactory.Options());
    }

    /**
     * Checks if two {@code Document} objects have the same document name.
     *
     * @param o
     *          Object to compare with.
     * @return True iff o is a {@code Document} object that has the same document name as this object.
     */
    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both go through the native name, so they stay consistent with each
        // other but change if the document is renamed while stored in a hash-based collection.
        return o instanceof Document && ((Document) o).getDocumentName().equals(getDocumentName());
    }

    @Override
    public void finalize() throws Throwable {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.finalize()");
        }

        // The native registration is released after the superclass finalizer runs; calling any
        // native method on this object afterwards is not supported.
        super.finalize();
        unregister_native();
    }

    /**
     * Retrieves the date information of the document.
     *
     * @return The date information of the document.
     */
    public Date getDate() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getDate()");
        }

        Calendar calendar = Calendar.getInstance();
        // Native time is in seconds; multiplying by 1000L in long arithmetic avoids int overflow
        // when converting to milliseconds.
        calendar.setTimeInMillis(secondsSinceEpoch_native() * 1000L);
        return calendar.getTime();
    }

    /**
     * Retrieves the name of the document.
     *
     * @return The name of the document.
     */
    public String getDocumentName() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getDocumentName()");
        }

        return documentName_native();
    }

    /**
     * Retrieves the type of the document.
     *
     * @return The type of the document.
     */
    public DocumentType getDocumentType() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getDocumentType()");
        }

        // Maps the native type code to the enum; any code other than 0, 1 or 2 falls back to PDF.
        switch (documentType_native()) {
            case 0:
                return DocumentType.PDF;
            case 1:
                return DocumentType.Image;
            case 2:
                return DocumentType.ImageSeries;
            default:
                return DocumentType.PDF;
        }
    }

    /**
     * Retrieves the file size in bytes of the document.
     *
     * @return The file size in bytes of the document.
     */
    public int getFileSize() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getFileSize()");
        }

        return fileSize_native();
    }

    /**
     * Retrieves the filename of the document.
     *
     * @return The filename of the document.
     */
    public String getFilename() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getFilename()");
        }

        return filename_native();
    }

    /**
     * Retrieves the number of pages of the document.
     *
     * @return The number of pages of the document.
     */
    public int getPageCount() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getPageCount()");
        }

        return pageCount_native();
    }

    /**
     * Retrieves the thumbnail image for this Document.
     *
     * @return The thumbnail image for this Document, or null if the thumbnail file does not exist.
     */
    public Bitmap getThumbnail() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Document.getThumbnail()");
        }

        String thumbnailFilename = thumbnailFilename_native();
        // fileExists rejects null paths and directories, so the decoder only sees an existing
        // regular file.
        if (fileExists(thumbnailFilename)) {
            return loadThumbnail(thumbnailFilename);
        }
        return null;
    }

    /**
     * Returns a hash code for this Document object. The hash code for a Document object is computed as the hash of its document name.
     *
     * @return A hash code for this Document object.
     */
    @Override
    public int hashCode() {
        return getDocumentName().hashCode();
    }

    native private String documentName_native();

    native private char documentType_native();

    native private int fileSize_native();

    native private String filename_native();

    native private int pageCount_native();

    native private long secondsSinceEpoch_native();

    native private String thumbnailFilename_native();

    native private void unregister_native();

    /**
     * Returns a string representation of this Document object. The string is the name of the document.
     *
     * @return The name of the document as string representation.
     */
    @Override
    public String toString() {
        return getDocumentName();
    }

}
