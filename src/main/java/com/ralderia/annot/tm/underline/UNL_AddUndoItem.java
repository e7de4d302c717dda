/*
 * Undo record for adding an underline annotation, holding its rectangles and quad corners so the
 * annotation can be removed and rebuilt. undo posts a delete event keyed by the annotation's NM
 * and page index. redo posts an add event and, on success, rebuilds a UNL_Annot from the stored
 * fields and adds it to the page. Both callbacks bracket their work with page.retain and
 * page.release, mark the document modified and re-render the annotation's bounding box when its
 * page view exists. UNL_DeleteUndoItem produces these records in its own undo.
 */
package com.ralderia.annot.tm.underline;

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

class UNL_AddUndoItem extends UNL_UndoItem {
	private static final long serialVersionUID = 1L;
	/**
	 * Number of stored rectangles. setRectFs keeps it in step, and redo uses it as the loop bound.
	 */
	public int mRectCount;
	/**
	 * Rectangles are held as DM_RectF and converted back to RectF on every read.
	 */
	private ArrayList<DM_RectF> mRectFs = new ArrayList<DM_RectF>();
	public ArrayList<Quad> mQuadPoints = new ArrayList<Quad>();

	// get function
	public RectF getRectFByIndex(int index) {
		DM_RectF dmRect = mRectFs.get(index);
		return dmRect.toRectF();
	}

	public void setRectFs(ArrayList<RectF> rectFs) {
		mRectFs.clear();
		mRectCount = rectFs.size();
		for (int i = 0; i < mRectCount; i++) {
			DM_RectF r = PdfUtil.toDmRectF(rectFs.get(i));
			mRectFs.add(r);
		}
	}

	/**
	 * The four PointF objects are stored as given, not copied, so later changes by the caller show
	 * up here.
	 */
	public void addQuadPoints(PointF p1, PointF p2, PointF p3, PointF p4) {
		Quad quadPoints = new Quad();
		quadPoints.topLeft = p1;
		quadPoints.topRight = p2;
		quadPoints.bottomLeft = p3;
		quadPoints.bottomRight = p4;
		mQuadPoints.add(quadPoints);
	}

	public ArrayList<Quad> getQuadPoints() {
		return mQuadPoints;
	}

	/**
	 * Copies every corner into new PointF objects, so the caller's quads are not shared.
	 */
	public void setQuadPoints(ArrayList<Quad> points) {
		final int size = points.size();
		mQuadPoints.clear();
		for (int i = 0; i < size; i++) {
			PointF p0 = new PointF();
			PointF p1 = new PointF();
			PointF p2 = new PointF();
			PointF p3 = new PointF();
			p0.set(points.get(i).topLeft);
			p1.set(points.get(i).topRight);
			p2.set(points.get(i).bottomLeft);
			p3.set(points.get(i).bottomRight);

			Quad quadPoints = new Quad();
			quadPoints.topLeft = p0;
			quadPoints.topRight = p1;
			quadPoints.bottomLeft = p2;
			quadPoints.bottomRight = p3;
			mQuadPoints.add(quadPoints);
		}
	}

	/**
	 * numQuadPoint is 1-based: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right. Any other
	 * value returns a fresh PointF at (0,0); for example, 0 or 5 gives (0,0).
	 */
	public PointF getQuadPointFByIndex(int index, int numQuadPoint) {
		Quad quadPoints = mQuadPoints.get(index);
		PointF p = new PointF();
		if (numQuadPoint == 1) {
			p.set(quadPoints.topLeft);
		}
		if (numQuadPoint == 2) {
			p.set(quadPoints.topRight);
		}
		if (numQuadPoint == 3) {
			p.set(quadPoints.bottomLeft);
		}
		if (numQuadPoint == 4) {
			p.set(quadPoints.bottomRight);
		}
		return p;
	}

	public UNL_AddUndoItem() {
	}

	/**
	 * Removes the added annotation again. Only the NM and page index are needed to find it.
	 */
	public boolean undo() {
		final UNL_DeleteUndoItem undoItem = new UNL_DeleteUndoItem();
		undoItem.mNM = mNM;
		undoItem.mPageIndex = mPageIndex;

		final UNL_DeleteEvent event = new UNL_DeleteEvent(undoItem);
		event.mPageIndex = mPageIndex;
		AppCore
				.getInstance()
				.getReadModule()
				.getToolManager()
				.postEvent(
						2,
						"Underline",
						event,
						AppCore.getInstance().getReadModule().getReaderView()
								.getDocument(), new DM_Event.EventCallback() {

							@Override
							public void onEvent(DM_Event event, boolean success,
									int errCode, DM_Page page) {
								page.retain();
								if (success) {
									DM_Annot annot = page.getAnnot(mNM);

									// A selected annotation is deselected before removal, so the
									// document is not left with a removed annotation as its
									// current one.
									if (annot == AppCore.getInstance()
											.getReadModule().getReaderView()
											.getDocument().getCurrentAnnot()) {
										// this annot is selected, when delete
										// annot, we should handle it ;
										AppCore
												.getInstance()
												.getReadModule()
												.getReaderView()
												.getDocument().setCurrentAnnot(
														null, false);
									}

									page.removedAnnot(annot, null);
									AppCore.getInstance().getReadModule()
											.getReaderView().getDocument()
											.setModified(true);

									PageView pageView = AppCore
											.getInstance().getReadModule()
											.getReaderView()
											.getPageView(mPageIndex);
									// The page is re-rendered only when its page view exists.
									if (pageView != null) {
										RectF rect = annot.getBBox()
												.toRectF();
										pageView.intersects(rect);
										pageView.renderRect(PdfUtil
												.rectFToRect(rect), true, false, null);
									}
								}
								page.release();
							}
						});
		return true;
	}

	/**
	 * mTag is set to 1 on this add event, as UNL_DeleteUndoItem.undo also does. The returned true
	 * does not reflect the callback's success flag.
	 */
	public boolean redo() {
		final UNL_AddEvent event = new UNL_AddEvent(this);
		event.mPageIndex = event.mUndoItem.mPageIndex;
		event.mTag = 1;

		AppCore
				.getInstance()
				.getReadModule()
				.getToolManager()
				.postEvent(
						2,
						"Underline",
						event,
						AppCore.getInstance().getReadModule().getReaderView()
								.getDocument(), new DM_Event.EventCallback() {

							@Override
							public void onEvent(DM_Event mEvent, boolean success,
									int errCode, DM_Page page) {
								page.retain();
								if (success) {
									UNL_AddUndoItem undoItem = (UNL_AddUndoItem) event.mUndoItem;

									UNL_Annot annot = new UNL_Annot(page,
											"Underline", undoItem.mBBox,
											undoItem.mColor);

									// Shared properties come from this record. Rectangles, quads,
									// NM and the remaining fields are then set one by one.
									annot.setProperties(UNL_AddUndoItem.this,
											false);

									int count = undoItem.mRectCount;
									ArrayList<RectF> rectFs = new ArrayList<RectF>();
									for (int i = 0; i < count; i++) {
										RectF mRect = undoItem
												.getRectFByIndex(i);
										rectFs.add(mRect);
									}

									annot.mRectCount = count;
									annot.setFlags(undoItem.mFlags);
									annot.setNM(mNM);
									annot.setRectFs(rectFs);
									// UNL_Annot.setQuadPoints leaves rectangles untouched, which
									// is why setRectFs is also called above.
									annot.setQuadPoints(undoItem.getQuadPoints()); // add
									// points
									annot.setAuthor(undoItem.mAuthor);
									annot.setContents(undoItem.mContents);
									annot.setCreationDate(undoItem.mCreationDate);
									annot.setModifiedDate(undoItem.mModifiedDate);
									annot
											.setCreationDate(undoItem.mCreationDate);
									annot.setOpacity(undoItem.mOpacity);
									annot.setSubject(undoItem.mSubject);

									page.addedAnnot(annot, null);
									AppCore.getInstance().getReadModule()
											.getReaderView().getDocument()
											.setModified(true);

									PageView pageView = AppCore
											.getInstance().getReadModule()
											.getReaderView()
											.getPageView(mPageIndex);
									if (pageView != null) {
										RectF rect = annot.getBBox()
												.toRectF();
										pageView.intersects(rect);
										pageView.renderRect(PdfUtil
												.rectFToRect(rect), true, false, null);
									}
								}
								page.release();
							}
						});

		return true;
	}
	/**
	 * The add event goes through postEventForOOM with no callback and no page index set on the
	 * event, so no annotation is built here and nothing is re-rendered. It returns false, unlike
	 * redo.
	 */
	public boolean redoForOOM(){
		final UNL_AddEvent event = new UNL_AddEvent(this);		

		AppCore
		.getInstance()
		.getReadModule()
		.getToolManager()
		.postEventForOOM(
				2,
				"Underline",
				event,
				AppCore.getInstance().getReadModule().getReaderView()
						.getDocument(), null);
		return false;
	}
	public String getDescription() {
		return null;
	}

}
