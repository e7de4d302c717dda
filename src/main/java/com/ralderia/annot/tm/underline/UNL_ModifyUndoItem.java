/*
 * Undo record for a change to an underline's colour, opacity and contents, holding the values from
 * before the change (mUndo*) and after it (mRedo*). undo and redo each copy one set into the
 * inherited current fields. They then post a modify event of kind 2, tagged "Underline", for the
 * current document. In the callback they reapply those fields to the annotation found by mNM on
 * the page, mark the document modified and re-render the annotation's box. Both return true as
 * soon as the event is posted, before the callback has run.
 */
package com.ralderia.annot.tm.underline;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

class UNL_ModifyUndoItem extends UNL_UndoItem {
	private static final long serialVersionUID = 1L;

	public UNL_ModifyUndoItem() {
	}

	@Override
	public boolean undo() {
		final UNL_ModifyEvent event = new UNL_ModifyEvent(this);
		event.mUndoItem.mNM = mNM;
		event.mPageIndex = mPageIndex;

		// The restored values go into the current fields before posting because the callback
		// applies this item through setProperties(this) and then sets colour and opacity again
		// from these fields.
		mColor = mUndoColor;
		mOpacity = mUndoOpacity;
		mContents = mUndoContents;
		AppCore.getInstance().getReadModule().getToolManager().postEvent(2, "Underline", event, AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
				// The page is retained for the whole callback and released at its end whether or
				// not the event succeeded; on failure nothing is applied or redrawn.
				page.retain();
				if (success) {
					DM_Annot annot = page.getAnnot(mNM);
					annot.setProperties(UNL_ModifyUndoItem.this, false);
					annot.setColor(mColor);
					annot.setOpacity(mOpacity);

					AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
					page.modifiedAnnot(annot, null);
					PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
					if (pageView != null) {
						RectF rect = annot.getBBox().toRectF();
						pageView.intersects(rect);
						pageView.renderRect(PdfUtil.rectFToRect(rect), true,
								false, null);
					}
				}

				page.release();
			}
		});
		return true;
	}

	@Override
	public boolean redo() {
		final UNL_ModifyEvent event = new UNL_ModifyEvent(this);
		event.mPageIndex = mPageIndex;

		// Same flow as undo, but with the values from after the change.
		mColor = mRedoColor;
		mOpacity = mRedoOpacity;
		mContents = mRedoContents;
		AppCore.getInstance().getReadModule().getToolManager().postEvent(2, "Underline", event, AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
				page.retain();
				if (success) {
					DM_Annot annot = page.getAnnot(mNM);
					annot.setProperties(UNL_ModifyUndoItem.this, false);
					annot.setColor(mColor);
					annot.setOpacity(mOpacity);

					AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
					page.modifiedAnnot(annot, null);
					PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
					if (pageView != null) {
						RectF rect = annot.getBBox().toRectF();
						pageView.intersects(rect);
						pageView.renderRect(PdfUtil.rectFToRect(rect), true,
								false, null);
					}
				}

				page.release();
			}
		});
		return true;
	}

	@Override
	public boolean redoForOOM() {
		final UNL_ModifyEvent event = new UNL_ModifyEvent(this);
		// Posts the same kind of modify event through the out-of-memory path with no callback, so
		// nothing is updated or redrawn here, and reports false.
		AppCore.getInstance().getReadModule().getToolManager().postEventForOOM(2, "Underline", event, AppCore.getInstance().getReadModule().getReaderView().getDocument(), null);		
		return false;
	}
	
	public int mRedoColor;

	public int mRedoOpacity;

	public String mRedoContents;

	public int mUndoColor;

	public int mUndoOpacity;

	public String mUndoContents;

	@Override
	public String getDescription() {
		return null;
	}
}
