/*
 * Records a deleted squiggly annotation so the deletion can be undone and redone through the tool
 * manager's event queue. undo copies this item's fields, rects and quads into a new
 * SQG_AddUndoItem, queues an SQG_AddEvent, and its callback builds an SQG_Annot from that copy and
 * adds it to the page. redo queues an SQG_DeleteEvent, and its callback removes the annot whose NM
 * matches this item. When a callback's flag is true, it marks the document modified and re-renders
 * the annot's bounding box if the page view exists.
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

class SQG_DeleteUndoItem extends SQG_UndoItem {
	private static final long serialVersionUID = 1L;
	private ArrayList<DM_RectF> mRectFs;
	private ArrayList<Quad> mQuadPoints;
	/**
	 * setRectFs in this class does not update this count, so whoever fills the item must set it to
	 * the rect list size; undo reads exactly this many entries.
	 */
	public int mRectCount;
	private DM_RectF rectF;
	public SQG_DeleteUndoItem() {
		mRectFs = new ArrayList<DM_RectF>();
		mQuadPoints = new ArrayList<Quad>();
	}
	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean undo() {
		final SQG_AddUndoItem addItem = new SQG_AddUndoItem();
		// The fields are also assigned one by one after setCurrentValue, so these are the values
		// the add item ends up with.
		addItem.setCurrentValue(this);
		addItem.mAuthor = mAuthor;
		addItem.mBBox = new DM_RectF(mBBox);
		addItem.mColor = mColor;
		addItem.mContents = mContents;
		addItem.mCreationDate = mCreationDate;
		addItem.mModifiedDate = mModifiedDate;
		addItem.mOpacity = mOpacity;
		addItem.mPageIndex = mPageIndex;
		addItem.mType = mType;
		addItem.mNM = mNM;
		addItem.mFlags = mFlags;
		addItem.mSubject = mSubject;
		// Each rect becomes a RectF through getRectFByIndex before the add item converts it back
		// to DM_RectF.
		int rectCount = mRectCount;
		ArrayList<RectF> rectFs = new ArrayList<RectF>();
		for (int i = 0; i < rectCount; i++) {
			rectFs.add(getRectFByIndex(i));
		}
		addItem.mRectCount = rectCount;
		addItem.setRectFs(rectFs);
		// setQuadPoints copies every corner, so the add item shares no PointF objects with this
		// item.
		addItem.setQuadPoints(getQuadPoints());
		final SQG_AddEvent event = new SQG_AddEvent(addItem);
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
					PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(mPageIndex);
					// The annot is built from the add item copy rather than from this item, and
					// every stored field is set before page.addedAnnot hands it to the page.
					SQG_Annot annotation = new SQG_Annot(page, "Squiggly", addItem.mBBox, addItem.mColor);
					annotation.setProperties(addItem,false);
					annotation.mRectCount = addItem.mRectCount;
					ArrayList<RectF> rectFs = new ArrayList<RectF>();
					// annotation.mRectCount bounds this loop; setRectFs below sets it again to the
					// list size.
					for (int i = 0; i < annotation.mRectCount; i++) {
						rectFs.add(addItem.getRectFByIndex(i));
					}
					annotation.setRectFs(rectFs);
					annotation.setNM(mNM);
					annotation.setFlags(addItem.mFlags);
					annotation.setAuthor(addItem.mAuthor);
					annotation.setContents(addItem.mContents);
					annotation.setModifiedDate(addItem.mModifiedDate);
					annotation.setCreationDate(addItem.mCreationDate);
					annotation.setOpacity(addItem.mOpacity);
					annotation.setQuadPoints(addItem.getQuadPoints());
					annotation.setSubject(addItem.mSubject);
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
	public boolean redo() {
		final SQG_DeleteEvent event = new SQG_DeleteEvent(this);
		// The event carries the NM and page index, which the callback uses to look the annot up
		// again.
		event.mNM = this.mNM;
		event.mPageIndex = this.mPageIndex;
		AppCore.getInstance().getReadModule().getToolManager().addEvent(2, "Squiggly", event, AppCore.getInstance().getReadModule().getDocViewer().getDocument(), new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event dm_event, boolean success, int result, DM_Page page) {
				page.retain();
				if(success)
				{
					final DM_Annot annot = page.getAnnot(mNM);
					// If the annot being removed is the current one, that is cleared first so the
					// document does not keep pointing at a removed annot.
					if(annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot())
						AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, false);
					
					page.removedAnnot(annot, null);
					AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(true);
					PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(mPageIndex);
					if (pageView!=null) {
						// The box is read from the removed annot to know which area to re-render.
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
	
	@Override
	public boolean redoForOOM() {
		// The delete event goes to executeEvent with no callback, so nothing is rendered here, and
		// the method returns false.
		final SQG_DeleteEvent event = new SQG_DeleteEvent(this);
		AppCore.getInstance().getReadModule().getToolManager().executeEvent(2, "Squiggly", event,AppCore.getInstance().getReadModule().getDocViewer().getDocument(), null);
		return false;
	}
	/**
	 * Clears the list, then converts each RectF with PdfUtil.toDmRectF in input order; mRectCount
	 * is left unchanged.
	 */
	public void setRectFs(ArrayList<RectF> rectFs) {
		mRectFs.clear();
		DM_RectF dmRectF;
		int rectCount = rectFs.size();
		for (int i = 0; i < rectCount; i++) {
			dmRectF = PdfUtil.toDmRectF(rectFs.get(i));
			mRectFs.add(dmRectF);
		}
	}
	public RectF getRectFByIndex(int index) {
		return mRectFs.get(index).toRectF();
	}
	public ArrayList<Quad> getQuadPoints() {
		return mQuadPoints;
	}
	/**
	 * Clears the list, then stores a copy of every corner, so later edits to the source quads do
	 * not reach this item.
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
}
