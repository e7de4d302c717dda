/*
 * Records a newly added squiggly annotation so the addition can be undone and redone through the
 * tool manager's event queue. Rects are kept as DM_RectF and turned back into RectF on read, and
 * quads are kept as corner points. undo queues an SQG_DeleteEvent that removes the annot with this
 * item's NM. redo queues an SQG_AddEvent wrapping this item, and its callback rebuilds an
 * SQG_Annot from the stored fields and adds it to the page. When a callback's flag is true, it
 * marks the document modified and re-renders the annot's bounding box if the page view exists.
 */
package com.ralderia.annot.textmarkup.squiggly;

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

class SQG_AddUndoItem extends SQG_UndoItem {
	private static final long serialVersionUID = 1L;
	/**
	 * Rects are held as DM_RectF; getRectFByIndex converts an entry back with toRectF each time it
	 * is read.
	 */
	private ArrayList<DM_RectF> mRectFs;
	/**
	 * Quads appended by addQuadPoints keep the caller's PointF objects, while setQuadPoints stores
	 * copies; getQuadPoints hands out this live list.
	 */
	public ArrayList<Quad> mQuadPoints;
	public SQG_AddUndoItem() {
		mRectFs = new ArrayList<DM_RectF>();
		mQuadPoints = new ArrayList<Quad>();
	}
	/**
	 * Set by setRectFs to the rect count. redo reads exactly this many entries through
	 * getRectFByIndex, so a value above the list size makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	public int mRectCount;

	public RectF getRectFByIndex(int index) {
		return mRectFs.get(index).toRectF();
	}

	/**
	 * Replaces rather than appends: the list is cleared first, then each RectF is converted with
	 * PdfUtil.toDmRectF in input order.
	 */
	public void setRectFs(ArrayList<RectF> rectFs) {
		mRectFs.clear();
		DM_RectF dmRectF;
		mRectCount = rectFs.size();
		for (int i = 0; i < mRectCount; i++) {
			dmRectF = PdfUtil.toDmRectF(rectFs.get(i));
			mRectFs.add(dmRectF);
		}
	}
	
	/**
	 * Stores the four points by reference, so later edits to them show up in this item's quad.
	 */
	public void addQuadPoints(PointF topLeft,PointF topRight,PointF bottomLeft,PointF bottomRight){
		Quad quad = new Quad();
		quad.topLeft = topLeft;
		quad.topRight =  topRight;
		quad.bottomLeft = bottomLeft;
		quad.bottomRight = bottomRight;
		
		mQuadPoints.add(quad);
	}
	public ArrayList<Quad> getQuadPoints(){
		return mQuadPoints;
	}
	/**
	 * Each corner is copied into a new PointF, so this item keeps its own snapshot even if the
	 * source quads change later; an empty input leaves no quads.
	 */
	public void setQuadPoints(final ArrayList<Quad> quadPointsArrayList){
		int count = quadPointsArrayList.size();
		mQuadPoints.clear();
		for (int i = 0; i < count; i++) {
			PointF topLeft = new PointF();
			PointF topRight = new PointF();
			PointF bottomLeft = new PointF();
			PointF bottomRight = new PointF();
			topLeft.set(quadPointsArrayList.get(i).topLeft);
			topRight.set(quadPointsArrayList.get(i).topRight);
			bottomLeft.set(quadPointsArrayList.get(i).bottomLeft);
			bottomRight.set(quadPointsArrayList.get(i).bottomRight);

			Quad quad = new Quad();
			quad.topLeft = topLeft;
			quad.topRight =  topRight;
			quad.bottomLeft = bottomLeft;
			quad.bottomRight = bottomRight;
			mQuadPoints.add(quad);
		}
	}
	/**
	 * 
	 * @param index 序数
	 * @param sign 标示是哪个矩形点的信息1、2、3、4表示左上、右上、左下、右下
	 * @return pJFloatPoint 矩形点的对应的信息
	 */
	public PointF getQuadPointFByIndex(int index, int sign) {
		// A sign other than 1 to 4 matches no branch and returns the point (0,0). The result is a
		// copy, so changing it leaves the stored quad untouched.
		Quad quad = mQuadPoints.get(index);
		PointF pJFloatPoint = new PointF();
		if(sign ==1){
			pJFloatPoint.set(quad.topLeft);
		}
		if(sign ==2){
			pJFloatPoint.set(quad.topRight);
		}
		if(sign ==3){
			pJFloatPoint.set(quad.bottomLeft);
		}
		if(sign ==4){
			pJFloatPoint.set(quad.bottomRight);
		}		
		return pJFloatPoint;
	}
	@Override
	public String getDescription() {
		return null;
	}

	// 撤销
	@Override
	public boolean undo() {
		// The delete item carries only the NM and page index, which is what the callback below
		// uses to find the annot.
		final SQG_DeleteUndoItem deleteUndoItem = new SQG_DeleteUndoItem();
		deleteUndoItem.mNM = mNM;
		deleteUndoItem.mPageIndex = mPageIndex;
		
		final SQG_DeleteEvent event = new SQG_DeleteEvent(deleteUndoItem);
		event.mPageIndex = mPageIndex;
		event.mTag = 1;
		AppCore.getInstance().getReadModule().getToolManager().addEvent(2, "Squiggly", event, AppCore.getInstance().getReadModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event dm_event, boolean async, int result, DM_Page page) {
				// retain and release bracket the callback's work on the page; release runs even
				// when the flag is false.
				page.retain();
				if(async)
				{
					final DM_Annot annot = page.getAnnot(mNM);
					PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(mPageIndex);
					// If the annot is the current one, that is cleared first so the document does
					// not keep pointing at an annot that is being removed.
					if(annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot())
						AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, false);
					page.removedAnnot(annot, null);
					AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(true);
					if (pageView!=null) {
						// The box is read from the removed annot to know which area of the page
						// view to re-render.
						RectF rf= annot.getBBox().toRectF();
						if(pageView.intersects(rf)){
							pageView.renderRect(PdfUtil.rectFToRect(rf), true, false, null);
						}else {
							pageView.renderRect(PdfUtil.rectFToRect(rf), true, false, null);
						}
					} 
				}
				page.release();
			}
		});
		return true;
	}

	// 重做
	@Override
	public boolean redo() {
		final SQG_AddEvent event1 = new SQG_AddEvent(this);
		event1.mTag = 1;
		// The page index is read back from the event's undo item, which the cast below takes to be
		// an SQG_AddUndoItem.
		event1.mPageIndex = event1.mUndoItem.mPageIndex;
		
		final SQG_AddUndoItem item = (SQG_AddUndoItem) event1.mUndoItem;
		
		AppCore.getInstance().getReadModule().getToolManager().addEvent(2, "Squiggly", event1, AppCore.getInstance().getReadModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event dm_event, boolean async, int result, DM_Page page) {
				page.retain();
				if(async)
				{
					PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(mPageIndex);
					// The annot is built from the stored box and color, and every stored field is
					// applied before page.addedAnnot hands it to the page.
					SQG_Annot annotation = new SQG_Annot(page, "Squiggly", item.mBBox, item.mColor);
					annotation.setProperties(SQG_AddUndoItem.this,false);
					int rectCount = item.mRectCount;
					ArrayList<RectF> rectFs = new ArrayList<RectF>();
					// Rebuilds mRectCount RectF objects from the stored DM_RectF list; the annot's
					// setRectFs then copies them again.
					for (int i = 0; i < rectCount; i++) {
						rectFs.add(item.getRectFByIndex(i));
					}
					annotation.mRectCount = rectCount;
					annotation.setNM(mNM);
					annotation.setFlags(item.mFlags);
					annotation.setRectFs(rectFs);
					annotation.setQuadPoints(item.getQuadPoints());
					annotation.setAuthor(item.mAuthor);
					annotation.setContents(item.mContents);
					annotation.setCreationDate(item.mCreationDate);
					annotation.setModifiedDate(item.mModifiedDate);
					annotation.setCreationDate(item.mCreationDate);			
					annotation.setOpacity(item.mOpacity);
					annotation.setSubject(item.mSubject);
					page.addedAnnot(annotation, null);
					AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(true);
					if (pageView!=null) {
						RectF rf= annotation.getBBox().toRectF();
						if(pageView.intersects(rf)){
							pageView.renderRect(PdfUtil.rectFToRect(rf), true, false, null);
						}else {
							pageView.renderRect(PdfUtil.rectFToRect(rf), true, false, null);
						}
					} 
				}
				page.release();
			}
		});
		
		return true;
	}
	
	@Override
	public boolean redoForOOM() {
		// Unlike redo, the event goes to executeEvent with no callback, so no annot is built or
		// rendered here, and the method returns false.
		SQG_AddEvent event = new SQG_AddEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().executeEvent(2, "Squiggly", event,AppCore.getInstance().getReadModule().getDocViewer().getDocument(), null);
		return false;
	}
}
