/*
 * Searches one page for the keyword in the native core, filling results, and ends in state 3 when
 * the result code is 0 or in state -1 otherwise.
 */
package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Document;

import java.util.ArrayList;

class SearchTask extends ViewTask
{
	protected String fileId;
	protected int pageIndex;
	protected ArrayList<DM_Document.SearchResult> results;
	protected String keyword;
	
	protected SearchTask(DocumentEngine context, RenderDocument document, int pageIndex, String keyword, TaskListener listener)
	{
		super(context, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.keyword = keyword;
	}
	
	@Override
	protected void execute()
	{
		if (state != 1)
		{
			return;
		}
		
		state = 2;
		// A list assigned before execution is passed to the search as it is rather than replaced.
		if (results == null)
		{
			results = new ArrayList<DM_Document.SearchResult>();
		}
		result = core.searchPage(fileId, pageIndex, keyword, results);
		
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
		return "DV_SearchTask";
	}
}
