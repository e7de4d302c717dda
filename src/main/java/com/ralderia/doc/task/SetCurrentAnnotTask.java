/*
 * Makes one annotation of a page current in the native core; priority 6 places it in the top
 * scheduler queue, and a nonzero result code leaves the task in state -1 instead of 3.
 */
package com.ralderia.doc.task;

class SetCurrentAnnotTask extends ViewTask
{
	protected String fileId;
	protected int pageIndex;
	protected int annotIndex;
	
	protected SetCurrentAnnotTask(DocumentEngine context, RenderDocument document, int pageIndex, int annotIndex, TaskListener listener)
	{
		super(context, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.annotIndex = annotIndex;
		setPriority(6);
	}
	
	@Override
	protected void execute()
	{
		if (state != 1)
		{
			return;
		}
		
		state = 2;
		result = core.setCurrentAnnot(fileId, pageIndex, annotIndex);
		if (getResultCode() == 0)
		{
			state = 3;
		}
		else
		{
			state = -1;
		}
	}
	
	@Override
	public String toString()
	{
		return "DV_SetCurrentAnnotTask";
	}
}
