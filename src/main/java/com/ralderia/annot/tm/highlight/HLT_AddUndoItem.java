/*
 * Undo record for adding a highlight, replayed through the tool manager's event queue. undo posts
 * a delete event for the same id and page, and its callback removes the annotation from the page.
 * redo posts an add event and rebuilds the annotation from this item's properties and rects. Each
 * callback brackets its page work with retain and release and repaints the annotation's box.
 */
package com.ralderia.annot.tm.highlight;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;

class HLT_AddUndoItem extends HLT_UndoItem {

	private static final long serialVersionUID = -2543408023923908544L;
	protected final ArrayList<RectF> mRectFList;

	public HLT_AddUndoItem() {
		super();

		mRectFList = new ArrayList<RectF>();
	}

	/**
	 * A null list leaves the stored rects unchanged; otherwise the list is replaced by the given
	 * rects, whose RectF objects are shared, not copied.
	 */
	public void setRectFs(ArrayList<RectF> rectfs) {
		if (rectfs == null) {
			return;
		}

		mRectFList.clear();
		mRectFList.addAll(rectfs);
	}

	@Override
	public boolean undo() {
		HLT_DeleteUndoItem deleteItem = new HLT_DeleteUndoItem();
		deleteItem.mNM = mNM;
		deleteItem.mPageIndex = mPageIndex;
		HLT_DeleteEvent event = new HLT_DeleteEvent(deleteItem);

		AppCore.getInstance().getReadModule().getToolManager().
				postEvent(2, "Highlight", event, AppCore.getInstance().getReadModule().getDocViewer()
						.getDocument(), new DM_Event.EventCallback() {

					@Override
					public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page) {
						if (success) {
							// The annotation is found by its id, and if it is gone nothing is
							// retained or changed.
							final DM_Annot annot = page.getAnnot(mNM);
							if (annot == null) {
								return;
							}
							// The current annotation is cleared first so the document does not
							// keep pointing at a removed one.
							if (annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot()) {
								AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, false);
							}
							page.retain();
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
	public boolean redo() {
		HLT_AddEvent event = new HLT_AddEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().
				postEvent(2, "Highlight", event,
						AppCore.getInstance().getReadModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {

							@Override
							public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page) {
								if (success) {
									page.retain();
									// The new annotation takes this item's box, colour and
									// properties, and its quad points are rebuilt from mRectFList.
									HLT_Annot annot = new HLT_Annot(page, "Highlight", mBBox, mColor);
									annot.setProperties(HLT_AddUndoItem.this, false);
									annot.setRectFs(mRectFList);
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
	public boolean redoForOOM() {
		// Posts the same add event without a callback, so no annotation is built or repainted
		// here.
		HLT_AddEvent event = new HLT_AddEvent(this);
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
