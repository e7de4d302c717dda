// Stand-in for the scanning SDK's session manager API, implemented by SessionManagerImpl.
package com.lorronor.mobile.scanning;

import com.pellenia.android.appframework.Document;

public interface DocumentSessionManager {
    void cancelLoading(Document inputDocument);

    DocumentEditingSession createSession();

    DocumentEditingSession getEditingSession(DocumentSession session);

    DocumentSession getSessionForId(int sessionId);

    int getSessionId(DocumentSession session);

    DocumentSession getViewingSessionForDocument(Document document, ProgressListener progressDelegate);

    void saveSessionAsDocument(DocumentSession inputSession, String outputDocument, Document.DocumentType documentType, ProgressListener progressDelegate);

    interface ProgressListener {
        void onStartedAction(DocumentSession session, String document);

        void onFinishedAction(DocumentSession session, Document document);

        void onCanceledAction(DocumentSession session);

        void onUpdateProgress(DocumentSession session, int page, int numPages);
    }
}
