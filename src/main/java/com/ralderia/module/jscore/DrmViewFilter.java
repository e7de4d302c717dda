/*
 * Answers flag queries for a ViewTool by testing bits of an int flag word, and can paint a page's
 * background dark gray. Every is*For check first picks the effective word: overrideFlags when it
 * is set, otherwise the argument. isCheckedFor combines three of the other checks, but first
 * consults the current file in the read module's document view. The remaining ViewTool methods do
 * nothing: they return 0 or false, or have empty bodies.
 */
package com.ralderia.module.jscore;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.doc.PageView;
import com.ralderia.doc.ViewTool;

public class DrmViewFilter implements ViewTool {
	/**
	 * Reused across calls to drawForceUpdateBackground, which sets its color again on each call.
	 */
	Paint paint = new Paint();
	// When set, replaces the flags passed to the checks below.
	Integer overrideFlags = null;
	
	@Override
	public boolean isAllowed(int flags) {
		int f = (overrideFlags == null ? flags : overrideFlags);
		// True if either bit 0x800 or bit 4 is set. For example, 0x804 and 0x004 give true, and
		// 0x010 gives false.
		return ((f & 0x800) != 0 || (f & 4) != 0);
	}
	
	@Override
	public boolean isEnabledFor(int flags) {
		int f = (overrideFlags == null ? flags : overrideFlags);
		if ((f & 4) != 0) 
			return true;
		else
			return false;
	}
	
	@Override
	public boolean isVisibleFor(int flags) {
		int f = (overrideFlags == null ? flags : overrideFlags);
		if ((f & 0x10) != 0) 
			return true;
		else
			return false;
	}
	
	@Override
	public boolean isSelectedFor(int flags) {
		int f = (overrideFlags == null ? flags : overrideFlags);
		// Bit 0x10 is shared with isVisibleFor, so any visible word also counts as selected.
		return ((f & 0x200) != 0) || ((f & 0x10) != 0);
	}
	
	@Override
	public boolean isActiveFor(int flags) {
		int f = (overrideFlags == null ? flags : overrideFlags);
		// Bit 8 is shared with isSupportedFor and isLockedFor.
		return ((f & 0x400) != 0) || ((f & 8) != 0);
	}
	
	@Override
	public boolean isLockedFor(int flags) {
		int f = overrideFlags == null ? flags : overrideFlags;
		return ((f & 0x100) != 0) || 
				((f & 0x20) != 0) || 
				((f & 8) != 0);
	}
	
	@Override
	public boolean isPendingFor(int flags) {
		int f = overrideFlags == null ? flags : overrideFlags;
		return (f & 0x20) != 0;
	}
	
	@Override
	public boolean isSupportedFor(int flags) {
		int f = overrideFlags == null ? flags : overrideFlags;
		return (f & 8) != 0;
	}
	
	@Override
	public boolean isCheckedFor(int flags) {
		int f = (overrideFlags == null ? flags : overrideFlags);
		// For a share-review file the result is false whatever the flags are. Without a current
		// file this call chain has nothing to query.
		if (AppCore.getInstance().getReadModule().getDocView().getCurrentFile().isShareReviewFile())
			return false;
		
		if (isPendingFor(f))
			return true;
		// isLockedFor already tests bits 0x20 and 8, so the whole method returns true exactly when
		// f has any of 0x100, 0x20 or 8 set.
		if (isLockedFor(f))
			return true;
		if (isSupportedFor(f))
			return true;
			
		return false;
	}
	
	public void drawForceUpdateBackground(PageView pageView, Canvas canvas) {
		// Draws nothing unless the page and its document both exist and the document reports
		// force-update.
		if (pageView.getPage() == null || pageView.getPage().getDocument() == null || !pageView.getPage().getDocument().isForceUpdate()) return;
		paint.setColor(Color.DKGRAY);
		canvas.save();
		// Fills the whole current clip area. The save/restore pair leaves the canvas state as the
		// caller had it.
		canvas.drawRect(canvas.getClipBounds(), paint);
		canvas.restore();
	}

	@Override
	public int handleEvent(int actionFlag, AppParams args, AppParams params) {
		return 0;
	}
	
	@Override
	public String getName() {
		return "CPDFDrm";
	}
	
	@Override
	public boolean canHandle(int flags) {
		return false;
	}
	
	@Override
	public boolean isReady() {
		return false;
	}
	
	@Override
	public void draw(Canvas canvas) {
		
	}
	
	@Override
	public void runTask(TaggedResultListener<Void, Void, Void> listener) {
		
	}
	
}
