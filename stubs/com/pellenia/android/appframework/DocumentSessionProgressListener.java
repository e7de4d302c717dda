// Stand-in for the scanning SDK's listener API: progress of loading and saving a document session.
package com.pellenia.android.appframework;

public interface DocumentSessionProgressListener {
    void onStartedAction(DocumentSession session, String document);

    void onFinishedAction(DocumentSession session, Document document);

    void onCanceledAction(DocumentSession session);

    void onUpdateProgress(DocumentSession session, int current, int total);
}
