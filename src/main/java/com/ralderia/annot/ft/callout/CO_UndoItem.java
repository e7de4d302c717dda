/*
 * Stores a callout's values for undo and redo and replays them as deferred events on the
 * document's FreeTextCallout handler. setCurrentValue fills the item from an annotation or from
 * tool properties. postAdd, postDelete and postModify dispatch an event carrying this item; only
 * when the document reports success does the callback mirror the change on the loaded page, mark
 * the document modified and redraw the affected area. The base undo and redo do nothing and return
 * false, and subclasses choose which post to run.
 */
package com.ralderia.annot.ft.callout;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;

import java.util.ArrayList;

/**
 * Undo item of a free text callout. Besides the common values (mColor is the text color) it keeps
 * the font, the leader line points, the text box, the border type and the text wrapped into lines
 * as the document draws it.
 */
class CO_UndoItem extends DM_UndoItem {
	protected static final String TYPE = "FreeTextCallout";

	public String mFont;
	public float mFontSize;
	public DM_PointF mStartingPt;
	public DM_PointF mKneePt;
	public DM_PointF mEndingPt;
	public DM_RectF mTextBBox;
	public int mBorderType;
	public ArrayList<String> mComposedText;
	public int mTextLineCount;

	@Override
	public void setCurrentValue(DM_Annot annot) {
		super.setCurrentValue(annot);
		if (!(annot instanceof CO_Annot))
			return;
		CO_Annot co = (CO_Annot) annot;
		// Replaces whatever color the superclass call stored.
		mColor = co.getTextColor();
		mFont = co.getFont();
		mFontSize = co.getFontSize();
		mStartingPt = co.getStartingPt();
		mKneePt = co.getKneePt();
		mEndingPt = co.getEndingPt();
		// The text box is copied, so later edits to the annotation leave the saved value alone;
		// the points are stored as the same objects.
		mTextBBox = co.getTextBBox() == null ? null : new DM_RectF(co.getTextBBox());
		mBorderType = co.getBorderType();
	}

	@Override
	public void setCurrentValue(AnnotProperties properties) {
		super.setCurrentValue(properties);
		if (!(properties instanceof CalloutAttributes))
			return;
		CalloutAttributes attrs = (CalloutAttributes) properties;
		mFont = attrs.getFontName();
		mFontSize = attrs.getFontSize();
		mStartingPt = attrs.getStartPoint();
		mKneePt = attrs.getKneePoint();
		mEndingPt = attrs.getEndPoint();
		mTextBBox = attrs.getTextRect();
		mBorderType = attrs.getBorderType();
	}

	/**
	 * Posts the add of the callout this item describes and puts the new annotation on the page.
	 */
	protected void postAdd() {
		CO_AddAnnotEvent event = new CO_AddAnnotEvent(this);
		// TYPE picks the handler, and the callback runs once the document has handled the event.
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, TYPE, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						// On failure the loaded page is left unchanged.
						if (!success)
							return;
						CO_Annot annot = new CO_Annot(page, TYPE, mBBox, mColor, mFont, mFontSize, mStartingPt, mKneePt,
								mEndingPt, mTextBBox, mBorderType);
						// Applies the rest of the item, including the common values, to the fresh
						// annotation; undo is false so the callout values are taken.
						annot.setProperties(CO_UndoItem.this, false);
						page.addedAnnot(annot, null);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						refresh(annot.getBBox());
					}
				});
	}

	/**
	 * Posts the delete of the callout mNM and takes it off the page.
	 */
	protected void postDelete() {
		CO_DelAnnotEvent event = new CO_DelAnnotEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, TYPE, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						if (!success)
							return;
						// The callout is found by name. If the page no longer has it, nothing else
						// happens, not even a redraw.
						DM_Annot annot = page.getAnnot(mNM);
						if (annot == null)
							return;
						// A selected callout is deselected first, so the document never keeps a
						// removed annotation as current.
						if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot())
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, false);
						page.removedAnnot(annot, null);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						refresh(annot.getBBox());
					}
				});
	}

	/**
	 * Posts a modify that gives the callout mNM the values of this item.
	 */
	protected void postModify() {
		CO_ModifyAnnotEvent event = new CO_ModifyAnnotEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, TYPE, event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						if (!success)
							return;
						DM_Annot annot = page.getAnnot(mNM);
						if (annot == null)
							return;
						// The old box is copied before the new values apply, and the union
						// repaints both where the callout was and where it is now.
						DM_RectF dirty = new DM_RectF(annot.getBBox());
						annot.setProperties(CO_UndoItem.this, false);
						page.modifiedAnnot(annot, null);
						AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
						dirty.union(annot.getBBox());
						refresh(dirty);
					}
				});
	}

	private void refresh(DM_RectF bbox) {
		PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
		// A page that has no view needs no redraw.
		if (pageView == null)
			return;
		RectF rect = bbox.toRectF();
		pageView.intersects(rect);
		// the leader line's arrow may reach a little past the box
		rect.inset(-30, -30);
		pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, null);
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean undo() {
		return false;
	}

	@Override
	public boolean redo() {
		return false;
	}

	@Override
	public boolean redoForOOM() {
		return false;
	}
}
