/*
 * Undo record for changing a highlight's colour, opacity and contents, holding both the old and
 * the new values. undo and redo copy one set into the item's current fields and post a modify
 * event with this item. The callback applies the item to the annotation found by id, marks the
 * document changed and repaints the box.
 */
package com.ralderia.annot.tm.highlight;

import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

class HLT_ModifyUndoItem extends HLT_UndoItem {

	private static final long serialVersionUID = 5946080783365590168L;

	/**
	 * Colour, opacity and contents to restore on undo; the redo fields below hold the values to
	 * reapply.
	 */
	public int mUndoColor;
	public int mUndoOpacity;
	public String mUndoContents;

	public int mRedoColor;
	public int mRedoOpacity;
	public String mRedoContents;

	public HLT_ModifyUndoItem() {
		super();
	}

	@Override
	public boolean undo() {
		HLT_ModifyEvent event = new HLT_ModifyEvent(this);
		// The current fields are set before posting because the callback passes this item to
		// setProperties, which reads them.
		this.mColor = mUndoColor;
		this.mOpacity = mUndoOpacity;
		this.mContents = mUndoContents;
		AppCore.getInstance().getReadModule().getToolManager().
				postEvent(2, "Highlight", event,
						AppCore.getInstance().getReadModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {

							@Override
							public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page) {
								if (success) {
									final DM_Annot annot = page.getAnnot(mNM);
									if (annot == null) {
										return;
									}
									page.retain();
									// A current annotation is deselected before its properties
									// change.
									if (annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot()) {
										AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, false);
									}
									annot.setProperties(HLT_ModifyUndoItem.this, false);
									AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(true);

									// The page is told of the change after the new properties are
									// applied.
									page.modifiedAnnot(annot, null);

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
		HLT_ModifyEvent event = new HLT_ModifyEvent(this);
		// Same flow as undo but with the redo values, so after an undo that restored the old
		// colour, this sets mColor back to the changed one.
		this.mColor = mRedoColor;
		this.mOpacity = mRedoOpacity;
		this.mContents = mRedoContents;
		AppCore.getInstance().getReadModule().getToolManager().
				postEvent(2, "Highlight", event,
						AppCore.getInstance().getReadModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {

							@Override
							public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page) {
								if (success) {
									final DM_Annot annot = page.getAnnot(mNM);
									if (annot == null) {
										return;
									}
									page.retain();
									if (annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot()) {
										AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, false);
									}
									annot.setProperties(HLT_ModifyUndoItem.this, false);
									AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(true);

									page.modifiedAnnot(annot, null);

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
		return false;
	}

	@Override
	public boolean redoForOOM() {
		// Posts the event with the item's current fields as they stand, without copying in the
		// redo values and without a callback.
		HLT_ModifyEvent event = new HLT_ModifyEvent(this);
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
