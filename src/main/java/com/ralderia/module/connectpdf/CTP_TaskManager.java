package com.ralderia.module.connectpdf;

/**
 * Drives the connected-PDF message polling for the task service: the account message loop runs
 * while the service task runs, the document queries while a single document is open.
 */
class CTP_TaskManager {
    private MessagePollingManager pollingManager;
    private boolean documentPolling = false;

    public void start() {
        if (pollingManager == null) {
            pollingManager = new MessagePollingManager();
        }
        pollingManager.requestServiceOptionConfig();
        pollingManager.requestPollingConfig();
        pollingManager.startMessagePolling();
    }

    public void stop() {
        if (pollingManager == null) {
            return;
        }
        onNoDocument();
        pollingManager.stopMessagePolling();
    }

    public void onSingleDocument() {
        if (pollingManager == null || documentPolling) {
            return;
        }
        documentPolling = true;
        pollingManager.startPolling();
    }

    public void onDocumentChanged() {
        onNoDocument();
        onSingleDocument();
    }

    public void onDocumentClosed() {
        onNoDocument();
    }

    public void onNoDocument() {
        if (pollingManager != null && documentPolling) {
            documentPolling = false;
            pollingManager.stopPolling();
        }
    }
}
