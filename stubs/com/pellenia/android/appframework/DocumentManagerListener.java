// Stand-in for the scanning SDK's listener API: changes of the managed documents.
package com.pellenia.android.appframework;

public interface DocumentManagerListener {
    void onDocumentAdded(Document document);

    void onThumbnailGenerated(Document document);

    void onDocumentUpdated(Document document);

    void onDocumentRemoved(Document document);
}
