/*
 * Fetches document metadata from the engine as a list of strings and unpacks it by position into a
 * DocumentInfo, reusing one already set on the task.
 */
package com.ralderia.doc.task;

import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.DM_Document;

import java.util.ArrayList;

class DocInfoTask extends ViewTask {
	protected String		fileId;
	protected DM_Document.DocumentInfo	docInfo;

	protected DocInfoTask(DocumentEngine mgr, RenderDocument doc, TaskListener listener) {
		super(mgr, doc, listener);
		fileId = doc.getFileId();
	}

	@Override
	protected void execute() {
		if (state != 1)
			return;
		state = 2;
		if (docInfo == null) {
			docInfo = new DM_Document.DocumentInfo();
		}

		ArrayList<String> data = new ArrayList<String>();
		// On success the list must hold at least thirteen entries, read by index 0 to 12, and
		// index 4 must parse as an integer.
		result = core.getDocumentInfo(fileId, data);

		if (getResultCode() == 0) {
			docInfo.author = data.get(0);
			docInfo.subject = data.get(1);
			// Keywords and creator both pass through PdfUtil.formatPdfDate.
			docInfo.keywords = normalizeText(data.get(2));
			docInfo.creator = normalizeText(data.get(3));
			docInfo.flags = Integer.parseInt(data.get(4));
			docInfo.producer = data.get(5);
			docInfo.creationDate = data.get(6);
			docInfo.modDate = data.get(7);
			docInfo.trapped = data.get(8);
			docInfo.language = data.get(9);
			docInfo.encryption = data.get(10);
			docInfo.filter = data.get(11);
			docInfo.dirty = data.get(12);
			
			state = 3;
		} else {
			// On failure only these five fields are reset and state becomes -1; the other fields
			// keep what they held.
			docInfo.author = new String();
			docInfo.subject = new String();
			docInfo.keywords = new String();
			docInfo.creator = new String();
			docInfo.flags = 0;
			state = -1;
		}
	}

	private String normalizeText(String text) {
		return PdfUtil.formatPdfDate(text);
	}

	public String toString() {
		return "DV_DocInfoTask";
	}
}
