/*
 * Undo record for the creation of a strikeout annotation. It keeps the mark's rects, as DM_RectF,
 * and its quads next to the inherited properties such as mNM, mPageIndex, bbox and color. undo
 * posts a delete event for mNM and, on success, removes that annotation from the page, clears the
 * selection if it pointed there, marks the document modified and re-renders the bbox area. redo
 * posts an add event carrying this item and, on success, rebuilds an STO_Annot from the stored
 * data. STO_DeleteUndoItem.undo builds one of these, so the two classes undo each other.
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

class STO_AddUndoItem extends STO_UndoItem
{
	private static final long serialVersionUID = 1L;

	/**
	 * Filled only by setRectFs; mRectCount is public and set separately, and redo reads exactly
	 * mRectCount entries, so it must not exceed this list's size.
	 */
	private ArrayList<DM_RectF> mRectFs;
	public  int mRectCount;

	public ArrayList<Quad> mQuadPoints;


	public STO_AddUndoItem() {
		mRectFs = new ArrayList<DM_RectF>();
		mQuadPoints = new ArrayList<Quad>();
	}

	/**
	 * Returns a new RectF converted from the stored DM_RectF; an index outside the list throws
	 * from ArrayList.get.
	 */
	public RectF getRectFByIndex(int i){
		return mRectFs.get(i).toRectF();
	}

	/**
	 * Replaces the list and sets mRectCount to the input size, so the two agree after this call.
	 */
	public void setRectFs(ArrayList<RectF> rectFs){
		mRectFs.clear();
		int cnt = rectFs.size();
		mRectCount = cnt;
		for(int i = 0; i < cnt; i++){
			DM_RectF rect = PdfUtil.toDmRectF(rectFs.get(i));
			mRectFs.add(rect);
		}
	}

	/**
	 * Keeps the given PointF objects themselves, so later changes to them show up in this record.
	 */
	public void addQuadPoints(PointF p1, PointF p2, PointF p3, PointF p4){
		Quad new_qp = new Quad();
		new_qp.topLeft = p1;
		new_qp.topRight = p2;
		new_qp.bottomLeft = p3;
		new_qp.bottomRight = p4;
		mQuadPoints.add(new_qp);
	}

	public ArrayList<Quad> getQuadPoints() {
		return mQuadPoints;
	}

	/**
	 * Copies each corner into a new PointF so the caller's quads and this record share no points.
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

	/**
	 * j picks a corner: 1 topLeft, 2 topRight, 3 bottomLeft, 4 bottomRight; any other j returns a
	 * (0,0) point. The result is always a copy.
	 */
	public PointF getQuadPointFByIndex(int i, int j){
		Quad qp = mQuadPoints.get(i);

		PointF point = new PointF();
		if(1 == j)
			point.set(qp.topLeft);
		if(2 == j)
			point.set(qp.topRight);
		if(3 == j)
			point.set(qp.bottomLeft);
		if(4 == j)
			point.set(qp.bottomRight);

		return point;
	}

	@Override
	public boolean undo()
	{
		// The delete record needs only the NM and page index to find the annotation to remove.
		STO_DeleteUndoItem sto_del_undo_item = new STO_DeleteUndoItem();
		sto_del_undo_item.mNM = mNM;
		sto_del_undo_item.mPageIndex = mPageIndex;
		STO_DeleteEvent event = new STO_DeleteEvent(sto_del_undo_item);
		event.mPageIndex = mPageIndex;
		event.mTag = 1;

		AppCore.getInstance().getReadModule().getToolManager().postEvent(2, "StrikeOut",
				event, AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event dmEvent, boolean success, int result, com.ralderia.doc.model.DM_Page dmPage) {
						final DM_Page page = dmPage;
						// The page is retained for the duration of the callback and released at
						// its end, on success and failure alike.
						page.retain();
						if (success) {
							DM_Annot annot = page.getAnnot(mNM);
							PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);
							// If the annotation being removed is the selected one, the selection
							// is cleared first.
							if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot()) {
								AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, false);
							}
							page.removedAnnot(annot, null);
							AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
							if (pageView != null) {
								// The removed annotation's bbox, converted to an integer Rect, is
								// the area redrawn.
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
	public boolean redo()
	{
		// The event carries this record itself, which is read back below as source.
		STO_AddEvent event = new STO_AddEvent(this);
		event.mTag = 1;
		event.mPageIndex = event.mUndoItem.mPageIndex;
		final STO_AddUndoItem source = (STO_AddUndoItem)event.mUndoItem;

		AppCore.getInstance().getReadModule().getToolManager().postEvent(2, "StrikeOut",
				event, AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event dmEvent, boolean success, int result, com.ralderia.doc.model.DM_Page dmPage) {
						final DM_Page page = dmPage;
						page.retain();
						if (success) {

							PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(mPageIndex);

							// The annotation is built from the stored bbox and color, gets the
							// remaining properties, and then receives its rects, copied one by one
							// up to mRectCount.
							STO_Annot annot = new STO_Annot(page, "StrikeOut", source.mBBox, source.mColor);
							annot.setProperties(STO_AddUndoItem.this, false);

							int rectCount = source.mRectCount;
							ArrayList<RectF> rectFs = new ArrayList<RectF>();
							for (int i = 0; i < rectCount; i++) {
								rectFs.add(source.getRectFByIndex(i));
							}
							annot.mRectCount = rectCount;
							// Restoring the same NM lets a later undo find this annotation again
							// with page.getAnnot(mNM).
							annot.setNM(mNM);
							annot.setFlags(source.mFlags);

							annot.setRectFs(rectFs);
							annot.setQuadPoints(source.getQuadPoints());
							annot.setAuthor(source.mAuthor);
							annot.setContents(source.mContents);
							annot.setCreationDate(source.mCreationDate);
							annot.setModifiedDate(source.mModifiedDate);
							annot.setCreationDate(source.mCreationDate);
							annot.setOpacity(source.mOpacity);
							annot.setSubject(source.mSubject);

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
	public boolean redoForOOM() {
		STO_AddEvent event = new STO_AddEvent(this);
		// Passes the add event to executeEvent with no callback, so no annotation object, page
		// change or redraw happens here, and returns false.
		AppCore.getInstance().getReadModule().getToolManager().executeEvent(2, "StrikeOut",
				event, AppCore.getInstance().getReadModule().getReaderView().getDocument(), null);
		return false;
	}

	@Override
	public String getDescription()
	{
		return null;
	}
}
