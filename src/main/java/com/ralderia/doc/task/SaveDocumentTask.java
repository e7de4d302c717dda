/*
 * Saves the document through the native core when it has changes, then runs a DocInfoTask inline
 * on the same thread to refresh the document info and keeps that info in result2.
 */
package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Document;

class SaveDocumentTask extends ViewTask
{
	String fileId;
	String savePath;
	boolean keepCopy;
	DM_Document.DocumentInfo result2;
	
	protected SaveDocumentTask(DocumentEngine context, RenderDocument document, String savePath, boolean keepCopy, TaskListener listener)
	{
		super(context, document, listener);
		fileId = document.getFileId();
		this.savePath = savePath;
		this.keepCopy = keepCopy;
	}
	
	@Override
	protected void prepare()
	{
	}
	
	@Override
	protected boolean isCancellable()
	{
		// A queued save is never dropped by cancelTask or cancelAll.
		return false;
	}
	
	@Override
	protected boolean isDone()
	{
		// A failed save counts as not done, as in CloseDocumentTask.
		if (getResultCode() != 0)
			return false;
		return super.isDone();
	}
	
	@Override
	protected void execute()
	{
		// Result code 9 rejects a document in state -1 or a task that has left its initial state
		// 1.
		if (document.getState() == -1)
		{
			result = 9;
			return;
		}
		
        if (state != 1)
        {
        	result = 9;
            return;
        }
        
        state = 2;
        
        // An unmodified document skips the native save but still gets its info refreshed; a
        // nonzero native return becomes result code 120.
        if (document.isModified())
	        if (core.saveDocument(fileId, savePath, document.isSaveIncrement(), keepCopy) != 0)
	        	result = 120;
        
        //-- 保存引起的更新
        DocInfoTask task = new DocInfoTask(context, document, null);
        task.execute();
        result2 = task.docInfo;
        
		state = 3;
	}
	
	@Override
	public String toString()
	{
		return "DV_SaveDocumentTask";
	}
}
