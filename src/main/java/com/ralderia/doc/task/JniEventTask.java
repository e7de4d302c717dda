/*
 * Forwards an event to the native layer and, when the event names a valid page, keeps that page
 * retained for the task's lifetime so listeners receive it. The constructor or prepare retains the
 * page, execute loads it natively if it is still missing, and notifyListener swaps in the
 * document's cached copy before notifying and then drops the task's own retain. Events that modify
 * the document are urgent and cannot be cancelled.
 */
package com.ralderia.doc.task;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

class JniEventTask extends ViewTask 
{
	protected boolean modifySecurity;
	protected int securityLevel;
	protected int permissions;
	protected int encryptionFlags;
	protected String ownerPassword;
	protected int keyLength;
	protected int revision;
	protected String userName;
	protected String author;
	protected String title;
	protected DM_Document.DocumentInfo documentAccess;
	protected String fileId;
	protected int eventType;
	protected String eventData;
	protected DM_Event event;
	protected int pageIndex;
	protected DM_Page page;

	protected JniEventTask(DocumentEngine docManager, RenderDocument doc, int type, String data, DM_Event event, TaskListener listener)
	{
		super(docManager, doc, listener);
		if (doc != null) {
			this.fileId = doc.getFileId();
		}
		this.eventType = type;
		this.eventData = data;
		this.event = event;

		//Initialize page.
		if (this.event.mPageIndex >= 0 && this.event.mPageIndex < doc.getPageCount()) {
			this.pageIndex = this.event.mPageIndex;
			this.page = doc.getPage(event.mPageIndex);
			if (page != null) {
				page.retain();
			}
		}
		else {
			this.pageIndex = -1;
			this.page = null;
		}

		setPriority(6);
	}
	
	@Override
	protected boolean isCancellable() {
		return !event.isModifyDocument();
	}

	@Override
	protected boolean isUrgent() {
		return event.isModifyDocument();
	}
	
	@Override
	protected void prepare()
	{
		if (page == null && pageIndex >= 0)
		{
			page = document.getPage(pageIndex);
			if (page != null) {
				page.retain();
			}
		}
	}

	@Override
	protected void execute()
	{
		if (state != 1) return;
		state = 2;
		
		result = NativeDocument.handleJniEvent(eventType, eventData, event, fileId);
		if (result == 0) {
			if (page == null &&  pageIndex >= 0)
			{
				page = new CopyablePage(document, pageIndex);
				int loadResult = NativeDocument.loadPage(fileId, pageIndex, page);
				if (loadResult == 0) {
					page.retain();
				}
				else {
					page = null;
				}
				// Only the bits above the low 16 of the load result are kept; for example, a load
				// result of 0x00010005 becomes 0x00010000.
				result = loadResult & ~0xFFFF; 
			}
		}
		
		if (getResultCode() == 0)
		{
			// Security-changing events re-read the document properties so the task can report the
			// new settings, and run a DocInfoTask synchronously on this thread for the access
			// info.
			if (event.isModifySecurity())
			{
				AppParams params = new AppParams();
				NativeDocument.getDocumentProperties(fileId, params);
				modifySecurity = (Boolean) params.getValue(4);
				securityLevel = (Integer) params.getValue(2);
				permissions = (Integer) params.getValue(3);
				encryptionFlags = (Integer)params.getValue(9);
				ownerPassword = (String) params.getValue(7);
				keyLength = (Integer) params.getValue(8);
				revision = (Integer) params.getValue(15);
				userName = (String) params.getValue(13);
				author = (String) params.getValue(14);
				title = (String) params.getValue(18);
				
				DocInfoTask docInfoTask = new DocInfoTask(context, document, null);
				docInfoTask.execute();
				documentAccess = docInfoTask.docInfo;
			}
			state = 3;
		} 
		else {
			state = -1;
		}
	}

	@Override
	protected void notifyListener() 
	{
		if (page != null)
		{
			// If the document already caches another object for this page, the task moves its
			// retain to that cached copy so the listener and the cache share one page.
			final DM_Page cached = document.cachePage(page);
			if (cached != page)
			{
				page.release();
				page = cached;
				page.retain();
			}
		}

		super.notifyListener();
		if (page != null)
		{
			page.release();
		}
	}

	@Override
	public String toString() {
		return "DV_JniEventTask";
	}
}
