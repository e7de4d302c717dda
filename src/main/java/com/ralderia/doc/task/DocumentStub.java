/*
 * A render document built with no backing engine that holds page bookmarks and text regions for
 * counting and lookup by index; each override answers with null or false or does nothing, so it
 * reports no share, cloud, save or modify support and no pending work.
 */
package com.ralderia.doc.task;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.outline.OutlineData.Bookmark;
import com.ralderia.outline.OutlineData.TextRegion;

import java.util.ArrayList;

public class DocumentStub extends RenderDocument
{
	ArrayList<Bookmark> pages;
	ArrayList<TextRegion> annots;
	
	/**
	 * Counts pages when there are any, otherwise text regions; both lists must be assigned before
	 * the call, since neither is created here.
	 */
	int getCount()
	{
		if (pages.size() > 0) return pages.size();
		if (annots.size() > 0) return annots.size();
		return 0;
	}
	
	/**
	 * An index outside the list throws, as ArrayList.get does.
	 */
	Bookmark getPageEntry(int index)
	{
		return pages.get(index);
	}
	
	TextRegion getAnnot(int index)
	{
		return annots.get(index);
	}
	
	protected DocumentStub()
	{
		super(null);
	}

	@Override
	public String getShareReviewTitle() 
	{
		return null;
	}

	@Override
	public boolean isCloudReadingFile() 
	{
		return false;
	}

	@Override
	public boolean isShareReviewFile() 
	{
		return false;
	}

	@Override
	public void jumpToAnnot(int annotType, String annotName) 
	{
	}

	@Override
	public void setCurrentAnnot(DM_Annot A, boolean fromSystem) 
	{
	}

	@Override
	protected boolean haveUnfinishedJniEvent() 
	{
		return false;
	}

	@Override
	public boolean haveModifyTasks() 
	{
		return false;
	}

	@Override
	protected String getDiskCacheFolder() 
	{
		return null;
	}

	@Override
	public boolean canSaveAsFile() 
	{
		return false;
	}

	@Override
	public boolean canModifyFile() 
	{
		return false;
	}

	@Override
	public void getJsScript(String func, TaggedResultListener<String, Void, Void> callback) 
	{
	}

	@Override
	public void handleTestTest(int action, AppParams inParams, AppParams outParams) 
	{	
	}

}
