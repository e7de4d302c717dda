/*
 * Holds a strikeout's color, opacity and contents from before and after an edit, and applies one
 * set or the other by posting a deferred modify event. Both undo and redo go through post, which
 * first writes the chosen values into the inherited mColor, mOpacity and mContents fields, because
 * the event carries this item itself. post returns true at once; if the event fails or mNM names
 * no annotation on the page, the callback just stops.
 */
package com.ralderia.annot.tm.strikeout;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

/**
 * Undo entry for a color, opacity or contents change on one strikeout, keeping both the old and the
 * new values.
 */
class STO_ModifyUndoItem extends STO_UndoItem {
	private static final long serialVersionUID = 1L;

	/**
	 * Values put back by undo; the mRedo fields below are the ones redo reapplies.
	 */
	public int mUndoColor;
	public int mUndoOpacity;
	public String mUndoContents;

	public int mRedoColor;
	public int mRedoOpacity;
	public String mRedoContents;

	/**
	 * Puts the given values into the shared fields that the event and setProperties read, and
	 * posts the change.
	 */
	private boolean post(int color, int opacity, String contents) {
		mColor = color;
		mOpacity = opacity;
		mContents = contents;
		STO_ModifyEvent event = new STO_ModifyEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, "StrikeOut", event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						if (!success)
							return;
						DM_Annot annot = page.getAnnot(mNM);
						if (annot == null)
							return;
						// The page is retained only after both early returns, so every path that
						// retains also reaches the release below.
						page.retain();
						if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot())
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, false);
						annot.setProperties(STO_ModifyUndoItem.this, false);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						page.modifiedAnnot(annot, null);
						// Only a page view that currently exists for mPageIndex is redrawn, over
						// the annotation's bbox.
						PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
						if (pageView != null) {
							RectF rect = annot.getBBox().toRectF();
							pageView.intersects(rect);
							pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, null);
						}
						page.release();
					}
				});
		return true;
	}

	@Override
	public boolean undo() {
		return post(mUndoColor, mUndoOpacity, mUndoContents);
	}

	@Override
	public boolean redo() {
		return post(mRedoColor, mRedoOpacity, mRedoContents);
	}

	@Override
	public boolean redoForOOM() {
		return redo();
	}
}
