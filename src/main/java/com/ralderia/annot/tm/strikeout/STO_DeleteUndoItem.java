/*
 * Undo record for the deletion of a strikeout annotation. undo copies this record's properties,
 * rects and quads into a new STO_AddUndoItem and posts an add event. On success it builds an
 * STO_Annot with the same NM on the page, marks the document modified and re-renders the bbox
 * area. redo posts a delete event for mNM and removes that annotation from the page the same way
 * STO_AddUndoItem.undo does. redoForOOM passes the delete event to executeEvent with no callback
 * and returns false.
 */
package com.ralderia.annot.tm.strikeout;

import com.ralderia.annot.tm.Quad;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

class STO_DeleteUndoItem extends STO_UndoItem {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled by setRectFs, which does not touch mRectCount, so callers must set mRectCount to
	 * match; undo reads exactly mRectCount entries.
	 */
	private ArrayList<DM_RectF> mRectFs;
	private ArrayList<Quad> mQuadPoints;
	public  int mRectCount;


	public STO_DeleteUndoItem() {
		mRectFs = new ArrayList<DM_RectF>();
		mQuadPoints = new ArrayList<Quad>();
	}

	@Override
	public boolean undo() {
		final STO_AddUndoItem added = new STO_AddUndoItem();
		// After the base values are copied, each property is assigned explicitly, and the bbox
		// goes into a new DM_RectF so the two records do not share it.
		added.setCurrentValue(this);
		added.mAuthor = mAuthor;
		added.mBBox = new DM_RectF(mBBox);
		added.mColor = mColor;
		added.mContents = mContents;
		added.mCreationDate = mCreationDate;
		added.mModifiedDate = mModifiedDate;
		added.mOpacity = mOpacity;
		added.mPageIndex = mPageIndex;
		added.mType = mType;
		added.mNM = mNM;
		added.mFlags = mFlags;
		added.mSubject = mSubject;

		// Rects are read back by index, so mRectCount must not exceed the stored list.
		int rectCount = mRectCount;
		ArrayList<RectF> rectFs = new ArrayList<RectF>();
		for (int i = 0; i < rectCount; i++) {
			rectFs.add(getRectFByIndex(i));
		}
		added.mRectCount = rectCount;
		added.setRectFs(rectFs);
		added.setQuadPoints(getQuadPoints());

		STO_AddEvent event = new STO_AddEvent(added);
		event.mPageIndex = mPageIndex;
		event.mTag = 1;
		AppCore.getInstance().getReadModule().getToolManager().postEvent(2,
				"StrikeOut", event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event dmEvent, boolean success, int result, com.ralderia.doc.model.DM_Page dmPage) {
						final DM_Page page = dmPage;
						page.retain();
						if (success) {
							PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
							// The annotation is built from the add record, not from this one,
							// using the same property order as STO_AddUndoItem.redo.
							STO_Annot annot = new STO_Annot(page, "StrikeOut", added.mBBox, added.mColor);
							annot.setProperties(added, false);
							annot.mRectCount = added.mRectCount;
							ArrayList<RectF> rectFs = new ArrayList<RectF>();
							for (int i = 0; i < annot.mRectCount; i++) {
								rectFs.add(added.getRectFByIndex(i));
							}
							annot.setRectFs(rectFs);
							// Keeping the original NM lets redo find this annotation again through
							// page.getAnnot(mNM).
							annot.setNM(mNM);
							annot.setFlags(added.mFlags);
							annot.setAuthor(added.mAuthor);
							annot.setContents(added.mContents);
							annot.setModifiedDate(added.mModifiedDate);
							annot.setCreationDate(added.mCreationDate);
							annot.setOpacity(added.mOpacity);
							annot.setQuadPoints(added.getQuadPoints());
							annot.setSubject(added.mSubject);
							page.addedAnnot(annot, null);
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
							if (pageView != null) {
								RectF viewRect = annot.getBBox().toRectF();
								pageView.intersects(viewRect);
								pageView.renderRect(PdfUtil.rectFToRect(viewRect), true, false, null);
							}
						}
					page.release();
					}
				});
		return true;
	}

	@Override
	public boolean redo() {
		STO_DeleteEvent event = new STO_DeleteEvent(this);
		// The delete event is given the NM and page index directly, in addition to this record.
		event.mNM = mNM;
		event.mPageIndex = mPageIndex;

		AppCore.getInstance().getReadModule().getToolManager().postEvent(2,
				"StrikeOut", event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {

					@Override
					public void onEvent(DM_Event dmEvent, boolean success, int result,
							com.ralderia.doc.model.DM_Page dmPage) {
						final DM_Page page = dmPage;
						page.retain();
						if (success) {
							// The annotation is found by NM; if it is the selected one, the
							// selection is cleared before removal.
							DM_Annot annot = page.getAnnot(mNM);
							if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot()) {
								AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, false);
							}
							page.removedAnnot(annot, null);
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
							PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
							if (pageView != null) {
								RectF viewRect = annot.getBBox().toRectF();
								pageView.intersects(viewRect);
								pageView.renderRect(PdfUtil.rectFToRect(viewRect), true, false, null);
							}
						}
						page.release();
					}
				});
		return true;
	}

	@Override
	public boolean redoForOOM() {
		STO_DeleteEvent event = new STO_DeleteEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().executeEvent(2,
				"StrikeOut", event,
				AppCore.getInstance().getReadModule().getReaderView().getDocument(), null);
		return false;
	}


	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * Each RectF is converted to a DM_RectF; mRectCount is left unchanged.
	 */
	public void setRectFs(ArrayList<RectF> rectFs){
		mRectFs.clear();
		int cnt = rectFs.size();

		for(int i = 0; i < cnt; i++){
			DM_RectF rect = PdfUtil.toDmRectF(rectFs.get(i));
			mRectFs.add(rect);
		}

	}

	/**
	 * Converts back to RectF; an index outside the list throws from ArrayList.get.
	 */
	public RectF getRectFByIndex(int i){
		return mRectFs.get(i).toRectF();
	}

	public ArrayList<Quad> getQuadPoints() {
		return mQuadPoints;
	}

	/**
	 * Copies each corner into a new PointF so this record shares no points with the caller's
	 * quads.
	 */
	public void setQuadPoints(ArrayList<Quad> quadPoints) {
		int cnt = quadPoints.size();
		mQuadPoints.clear();

		for(int i = 0; i < cnt; i++){
			PointF topLeft = new PointF();
			PointF topRight = new PointF();
			PointF bottomLeft = new PointF();
			PointF bottomRight = new PointF();
			topLeft.set(quadPoints.get(i).topLeft);
			topRight.set(quadPoints.get(i).topRight);
			bottomLeft.set(quadPoints.get(i).bottomLeft);
			bottomRight.set(quadPoints.get(i).bottomRight);
			Quad new_qp = new Quad();
			new_qp.topLeft = topLeft;
			new_qp.topRight = topRight;
			new_qp.bottomLeft = bottomLeft;
			new_qp.bottomRight = bottomRight;
			mQuadPoints.add(new_qp);
		}
	}

}
