/*
 * A low-priority task (queue 1) that asks the native core to drop caches it no longer needs around
 * a page; the scheduler queues one for the current page when it falls idle.
 */
package com.ralderia.doc.task;

class RemoveNotNeededCachesTask extends ViewTask 
{
	protected String fileId;
	protected int pageIndex;
	
	RemoveNotNeededCachesTask(DocumentEngine context, RenderDocument document, int pageIndex, TaskListener listener)
	{
		super(context, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		setPriority(1);
	}
	
	@Override
	protected void execute()
	{
		state = 2;
		core.removeNotNeededCaches(fileId, pageIndex);
		state = 3;
	}
	
	@Override
	public String toString()
	{
		return "DV_RemoveNotNeededCachesTask";
	}
}
