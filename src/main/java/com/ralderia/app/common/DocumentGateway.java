package com.ralderia.app.common;

import com.ralderia.doc.DocumentSettings;

/**
 * Bridge between document history and opening, saving or tracking documents.
 */
public interface DocumentGateway {

	boolean isDocumentOpen(String fileName);

	void saveDocument(DocumentSettings document, DocumentHistory.HistoryItem item);

	DocumentSettings openDocument(String documentPath, DocumentHistory.HistoryItem historyItem);

	/**
	 * open is true for an open event and false otherwise.
	 */
	void notifyDocumentEvent(boolean open, String filePath, DocumentHistory.HistoryItem item, DocumentSettings document);
}
