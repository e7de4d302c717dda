/*
 * Declares how callers check by file name whether a document is open, open or save a document with
 * its history item, and report document events.
 */
package com.ralderia.app.common;

import com.ralderia.doc.DocumentSettings;

public interface DocumentGateway {

	boolean isDocumentOpen(String fileName);

	void saveDocument(DocumentSettings document, HistoryManager.HistoryItem item);

	DocumentSettings openDocument(String documentPath, HistoryManager.HistoryItem historyItem);

	void notifyDocumentEvent(boolean open, String filePath, HistoryManager.HistoryItem item, DocumentSettings document);
}
