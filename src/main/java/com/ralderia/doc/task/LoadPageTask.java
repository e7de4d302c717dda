/*
 * Loads one page's data natively into a CopyablePage made in the constructor, which flags it with
 * setAdPage when the document is a DocumentStub; execute sets state 3 on a zero result code and -1
 * otherwise.
 */
package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Page;

class LoadPageTask extends ViewTask 
{
	protected String fileId;
	protected int pageIndex;
	protected DM_Page page;

	protected LoadPageTask(DocumentEngine docManager, RenderDocument doc, int page, TaskListener listener)
	{
		super(docManager, doc, listener);
		this.fileId = doc.getFileId();
		this.pageIndex = page;

		this.page = new CopyablePage(doc, this.pageIndex);
		if (doc instanceof DocumentStub) {
			this.page.setAdPage(true);
		}
	}

	@Override
	protected void execute()
	{
		if (state != 1) return;
		state = 2;
		result = NativeDocument.loadPage(fileId, pageIndex, page);
		if (getResultCode() == 0)
		{
			state = 3;
		}
		else {
			state = -1;
		}
	}
	
	@Override
	public String toString()
	{
		return "DV_LoadPageTask";
	}
}
