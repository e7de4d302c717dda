/*
 * Asks the engine for outline information about one document, filling a given OutlineItem or a
 * fresh one. execute runs only from state 1, marks it running with 2, then ends in 3 on result 0
 * or -1 otherwise.
 */
package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Document;

class OutlineTask extends ViewTask
{
	protected String fileId;
	protected DM_Document.OutlineItem outlineItem;
	
	protected OutlineTask(DocumentEngine factory, RenderDocument document, DM_Document.OutlineItem outlineItem, TaskListener listener)
	{
		super(factory, document, listener);
		fileId = document.getFileId();
		this.outlineItem = outlineItem;
	}

	@Override
	protected void execute() 
	{
		if (state != 1)
			return;
		
		state = 2;
		// A null item is replaced so the engine always has an object to fill.
		if (outlineItem == null)
			outlineItem = new DM_Document.OutlineItem();
			
		result = core.getOutlineInfo(fileId, outlineItem);
		if (getResultCode() == 0)
			state = 3;
		else
			state = -1;
	}

	@Override
	public String toString() {
		return "DV_OutlineTask";
	}
}
