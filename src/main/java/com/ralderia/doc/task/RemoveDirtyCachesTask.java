/*
 * A scheduler task that asks the native core to drop cached render data for one rectangle of a
 * page; priority 6 puts it in the queue the scheduler checks first when the view is not scrolling.
 */
package com.ralderia.doc.task;

import android.graphics.RectF;

class RemoveDirtyCachesTask extends ViewTask
{
	protected String fileId;
	protected int pageIndex;
	protected RectF dirtyRect;
	
	RemoveDirtyCachesTask(DocumentEngine context, RenderDocument document, int pageIndex, RectF dirtyRect, TaskListener listener)
	{
		super(context, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.dirtyRect = dirtyRect;
		setPriority(6);
	}
	
	@Override
	protected void execute()
	{
		state = 2;
		core.removeDirtyCaches(fileId, pageIndex, dirtyRect);
		state = 3;
	}
	
	@Override
	public String toString()
	{
		return "DV_RemoveDirtyCachesTask";
	}
}
