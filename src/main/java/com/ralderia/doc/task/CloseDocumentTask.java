/*
 * Closes one open document as a task that cannot be cancelled. A modified document is saved to
 * savePath unless skipSave is set. Its metadata is captured by running a DocInfoTask inline. The
 * engine then closes the file, and every outline and chapter in ViewConfig's shared open lists is
 * closed by title. A non-zero result makes isDone report false.
 */
package com.ralderia.doc.task;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.outline.OutlineData.Chapter;
import com.ralderia.outline.OutlineData.Outline;

import java.util.ArrayList;

class CloseDocumentTask extends ViewTask {
	String			fileId;
	boolean			skipSave;
	String			savePath;
	AppParams		params;
	DM_Document.DocumentInfo	docInfo;
	ArrayList<Outline>		linkedDocs;
	ArrayList<Chapter>		linkedSubDocs;

	protected CloseDocumentTask(DocumentEngine mgr, RenderDocument doc, String path, boolean skipSave, AppParams params,
			TaskListener listener) {
		super(mgr, doc, listener);
		this.fileId = doc.getFileId();
		this.savePath = path;
		this.skipSave = skipSave;
		this.params = params;
		// These hold references to the static ViewConfig lists, not copies, so
		// closeLinkedDocuments closes whatever the lists contain when it runs.
		linkedDocs = ViewConfig.openDocuments;
		linkedSubDocs = ViewConfig.openSubDocuments;
	}

	@Override
	protected boolean isCancellable() {
		return false;
	}

	@Override
	protected void prepare() {
	}

	@Override
	protected boolean isDone() {
		if (getResultCode() != 0)
			return false;
		return super.isDone();
	}

	@Override
	protected void execute() {
		if (document.getState() == -1) {
			result = 9;
			return;
		}
		if (state != 1) {
			result = 9;
			return;
		}
		state = 2;

		// A failed save records a non-zero result, but the close still goes ahead.
		if (document.isModified() && !skipSave) {
			if (core.saveDocument(fileId, savePath, document.isSaveIncrement(), true) != 0) {
				result = 120;
			}
		}

		DocInfoTask infoTask = new DocInfoTask(context, document, null);
		infoTask.execute();
		docInfo = infoTask.docInfo;

		core.closeDocument(fileId, params);
		state = 3;
		closeLinkedDocuments();
	}

	void closeLinkedDocuments() {
		if (linkedDocs == null)
			return;
		for (int i = 0; i < linkedDocs.size(); i++) {
			Outline doc = linkedDocs.get(i);
			core.closeDocument(doc.title, null);
		}

		if (linkedSubDocs == null)
			return;

		for (int i = 0; i < linkedSubDocs.size(); i++) {
			Chapter chapter = linkedSubDocs.get(i);
			core.closeDocument(chapter.title, null);
		}
	}

	public String toString() {
		return "DV_CloseDocumentTask";
	}
}
