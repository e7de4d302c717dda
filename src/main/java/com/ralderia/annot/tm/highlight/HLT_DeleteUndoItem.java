/*
 * Undo record for deleting a highlight, the mirror of the add record. redo posts a delete event,
 * and its callback finds the annotation by id, clears it as current, removes it and repaints its
 * box. undo builds an add record from this item's saved fields and rects and posts an add event,
 * and its callback recreates the annotation on the page. Both callbacks retain the page before
 * changing it and release it after.
 */
package com.ralderia.annot.tm.highlight;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class HLT_DeleteUndoItem extends HLT_UndoItem {

	private static final long serialVersionUID = -1563615077923159291L;

	private ArrayList<RectF> mRectFs;

	public HLT_DeleteUndoItem() {
		super();

		mRectFs = new ArrayList<RectF>();
	}

	/**
	 * Replaces the saved rects with the given ones; the RectF objects are shared, not copied.
	 */
	public void setRectFs(ArrayList<RectF> rectFs) {
		mRectFs.clear();
		mRectFs.addAll(rectFs);
	}

	@Override
	public boolean undo() {
		final HLT_AddUndoItem addItem = new HLT_AddUndoItem();
		// The fields set below are assigned after setCurrentValue, so their values here win.
		addItem.setCurrentValue(this);
		addItem.mNM = mNM;
		addItem.mSubject = mSubject;
		addItem.mAuthor = mAuthor;
		// The box is copied into a new DM_RectF so the recreated annotation does not hold this
		// record's box object.
		addItem.mBBox = new DM_RectF(mBBox);
		addItem.mColor = mColor;
		addItem.mContents = mContents;
		addItem.mModifiedDate = mModifiedDate;
		addItem.mOpacity = mOpacity;
		addItem.mPageIndex = mPageIndex;
		addItem.mType = mType;
		// The rects are kept in the add record so the callback can rebuild the quad points from
		// addItem.mRectFList.
		addItem.setRectFs(mRectFs);
		
		HLT_AddEvent event = new HLT_AddEvent(addItem);
		AppCore.getInstance().getReadModule().getToolManager().
				postEvent(2, "Highlight", event, AppCore.getInstance().getReadModule().getDocViewer()
						.getDocument(), new DM_Event.EventCallback() {
					
					@Override
					public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page) {
						if (success) {
							page.retain();
							HLT_Annot annot = new HLT_Annot(page, "Highlight", addItem.mBBox, addItem.mColor);
							annot.setProperties(addItem, false);
							annot.setRectFs(addItem.mRectFList);
							page.addedAnnot(annot, null);
							AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(true);

							PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(mPageIndex);
							if(pageView != null){
								final RectF rectF = annot.getBBox().toRectF();
								pageView.intersects(rectF);
								pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);

							}
							page.release();

						}
					}
				});
		return true;
	}

	@Override
	public boolean redo() {
		HLT_DeleteEvent event = new HLT_DeleteEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().
				postEvent(2, "Highlight", event,
						AppCore.getInstance().getReadModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {
							
							@Override
							public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page) {
								if (success) {
									// Nothing is retained or removed if no annotation with this id
									// is on the page.
									final DM_Annot annot = page.getAnnot(mNM);
									if (annot == null) {
										return;
									}
									page.retain();
									if (annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot()) {
										AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, false);
									}
									page.removedAnnot(annot, null);
									AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(true);

									PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(mPageIndex);
									if(pageView != null){
										final RectF rectF = annot.getBBox().toRectF();
										pageView.intersects(rectF);
										pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);


									}
									page.release();

								}
							}
						});
		return true;
	}

	@Override
	public boolean redoForOOM() {
		// Posts the delete event with no callback, so the page-side removal and repaint done in
		// redo are not done here.
		HLT_DeleteEvent event = new HLT_DeleteEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().
				postEventForOOM(2, "Highlight", event,
						AppCore.getInstance().getReadModule().getDocViewer().getDocument(), null);
		return false;
	}

	@Override
	public String getDescription() {
		return null;
	}

}
