/*
 * Selects, draws, edits and deletes polygon, cloud polygon and polyline annotations on a page
 * view. Creation requests reach onDocEvent and go to one of the polygon tools, chosen by type and
 * intent. Edits and deletions are wrapped in undo items and sent through the tool manager; its
 * callback applies the change to the page, records undo, marks the document modified and
 * re-renders the area. Selection state lives in mEditAnnot, mAnnotSnapshot and mModified:
 * setAnnotSelected sets it and restoreAnnotView clears it. toolbarItems is rebuilt from the
 * current annotation each time the property bar is shown.
 */
package com.ralderia.annot.polygon;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.AnnotPropertyEditor;
import com.ralderia.doc.model.BaseAnnotHandler;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.ralderia.view.propertybar.PropertyBarHelper;

import java.util.ArrayList;

/**
 * Each instance serves either polygons or polylines, depending on which constructor built it. Tool
 * fields that the chosen constructor does not set stay null.
 */
class PolyAnnotHandler extends BaseAnnotHandler {

	/**
	 * Dashed stroke paint used by drawOnPage for the selection border around the edited
	 * annotation.
	 */
	private Paint paint;
	protected ArrayList<Integer> toolbarItems;
	float offsetX = 0.0F;
	float offsetY = 0.0F;
	protected BasePolygonTool polygonHandler;
	protected BasePolygonTool polygonCloudHandler;
	protected BasePolygonTool polyLineHandler;
	/**
	 * Shared helper that builds the view path for createPaths and supplies the tool id returned as
	 * the property mask.
	 */
	protected PolygonHelper pathBuilder;

	/**
	 * Polygon variant: it keeps both the plain and the cloud polygon tools, and polyLineHandler
	 * stays null.
	 */
	public PolyAnnotHandler(String type, BasePolygonTool polygonHandler, BasePolygonTool polygonCloudHandler, PolygonHelper pathBuilder) {
		super(type);
		this.polygonHandler = polygonHandler;
		this.polygonCloudHandler = polygonCloudHandler;
		this.pathBuilder = pathBuilder;
		initPaint();
	}

	/**
	 * Polyline variant: only the polyline tool is kept, and the two polygon tool fields stay null.
	 */
	public PolyAnnotHandler(String type, BasePolygonTool polyLineHandler, PolygonHelper pathBuilder) {
		super(type);
		this.polyLineHandler = polyLineHandler;
		this.pathBuilder = pathBuilder;
		initPaint();
	}

	/**
	 * The toolbar list must exist before refreshToolbarItems writes into it. That call returns
	 * early when there is no document manager, document or current annotation, which leaves the
	 * list empty.
	 */
	private void initPaint() {
		toolbarItems = new ArrayList<Integer>();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(AnnotationUtil.newDashEffect());
		paint.setStrokeWidth(AnnotationUtil.getScale());
		refreshToolbarItems();
	}

	/**
	 * Chooses the property editor by handler name. The polygon instance returns the plain polygon
	 * tool even for cloud annotations, and any other name yields null.
	 */
	@Override
	protected AnnotPropertyEditor getPropertyListener() {
		if ("Polygon".equals(getName())) {
			return polygonHandler;
		} else if ("PolyLine".equals(getName())) {
			return polyLineHandler;
		}
		return null;
	}

	/**
	 * Copies the annotation's colour (red and blue swapped), its opacity as a percent and its line
	 * width into the shared fields. Only the document's current annotation gets a snapshot and
	 * becomes mEditAnnot. Example: bbox (100,100,200,150) with offset 10 gives update bounds
	 * (85,85,215,160), because the bottom edge gets no extra 5.
	 */
	@Override
	public void setAnnotSelected(DM_Annot annot, boolean reRender) {
		mColor = PdfUtil.swapRedBlueChannels(annot.getColor());
		mOpacity = PdfUtil.alphaToPercent(annot.getOpacity());
		mLineWidth = annot.getLineWidth();
		if (annot == mDocManager.getDocument().getCurrentAnnot()) {
			mAnnotSnapshot = annot.clone();
			mEditAnnot = annot;
		}
		PageView pageView = mDocManager.getPageView(annot.getPage().getPageIndex());
		if (pageView != null) {
			if (reRender) {
				RectF rectF = annot.getBBox().toRectF();
				pageView.intersects(rectF);
				// for draw border
				int offset = AnnotationUtil.getDefaultTabIndex();
				RectF rectF2 = new RectF();
				rectF2.set(rectF.left - offset - 5, rectF.top - offset - 5, rectF.right + offset + 5, rectF.bottom + offset);
				pageView.updateBounds(PdfUtil.rectFToRect(rectF2));
			}
		}
		invalidateView();
	}

	/**
	 * Ends the selection: it refreshes the page bounds unless the page has expired, then clears
	 * edit state, detaches the property bar listener and hides the bar. Example: bbox
	 * (100,100,200,150) with offset 10 gives (85,85,215,165).
	 */
	@Override
	public void setAnnotVisible(DM_Annot annot, boolean reRender) {
		if (!annot.getPage().isExpiried()) {
			PageView pageView = mDocManager.getPageView(annot.getPage().getPageIndex());
			if (pageView != null) {
				if (reRender) {
					RectF rectF = annot.getBBox().toRectF();
					pageView.intersects(rectF);
					int offset = AnnotationUtil.getDefaultTabIndex();
					RectF rectF2 = new RectF();
					rectF2.set(rectF.left - offset - 5, rectF.top - offset - 5, rectF.right + offset + 5, rectF.bottom + offset + 5);
					pageView.updateBounds(PdfUtil.rectFToRect(rectF2));
				}
			}
		}

		restoreAnnotView();
		endAnnotEdit();
		hidePropertyBar();
	}

	/**
	 * View-level touches are never consumed here.
	 */
	@Override
	public boolean onTouchView(DocView docViewer, MotionEvent motionEvent, MotionEvent tempMotionEvent, int eventType, PointF tempPointF) {
		return false;
	}

	/**
	 * A down event claims the gesture only when annot is current, is on this page and passes the
	 * hit test. Move events are always consumed, and up or cancel reset both stored points.
	 */
	@Override
	public boolean onTouchPage(PageView pageView, MotionEvent motionEvent, MotionEvent tempMotionEvent, int eventType, PointF point, DM_Annot annot) {
		switch (eventType) {
		case MotionEvent.ACTION_DOWN:
			if (annot != mReader.getReaderView().getDocument().getCurrentAnnot()) {
				return false;
			}
			// A copy is passed, so nothing isPointOnPage does to it can change point, which is
			// stored below.
			PointF tempPoint2 = new PointF(point.x, point.y);
			pageView.isPointOnPage(tempPoint2);
			if (pageView.getPageIndex() != annot.getPage().getPageIndex()) {
				return false;
			}
			if (hitTest(annot, tempPoint2)) {
				mTouching = true;
				mDownPoint.set(point);
				mLastPoint.set(point);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouching = false;
			mDownPoint.set(0, 0);
			mLastPoint.set(0, 0);
			return true;

		// reader-defined tap event codes
		case 100:
			// A repeated tap under code 100 is swallowed; any other code-100 tap falls through
			// into the code-101 handling.
			if (AppUtil.isRepeatedClick()) {
				return true;
			}
		// On a tap, the current annotation is deselected when the tap lands on another page or
		// misses it. A non-current annotation is selected when the tap hits it on its own page.
		// Either way the tap is consumed.
		case 101:
			PointF tempPoint = new PointF(point.x, point.y);
			pageView.isPointOnPage(tempPoint);
			if (annot == mReader.getReaderView().getDocument().getCurrentAnnot()) {
				if (pageView.getPageIndex() != annot.getPage().getPageIndex()) {
					mDocManager.getDocument().setCurrentAnnot(null, true);
				} else {
					if (!hitTest(annot, tempPoint)) {
						mDocManager.getDocument().setCurrentAnnot(null, true);
					}
				}
			} else {
				if (pageView.getPageIndex() == annot.getPage().getPageIndex() && hitTest(annot, tempPoint)) {
					mReader.getReaderView().getDocument().setCurrentAnnot(annot, true);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
		// Draws only for the annotation being edited, and only on its own page: a rectangle is
		// drawn around the bbox, grown by the tab-index offset on every side.
		if (mEditAnnot != null && mEditAnnot == annot) {
			if (annot.getPage().getPageIndex() != pageView.getPageIndex()) {
				return;
			}
			canvas.save();
			RectF newRect = new RectF();
			RectF rectF = new RectF(annot.getBBox().toRectF());
			pageView.intersects(rectF);

			int offset = AnnotationUtil.getDefaultTabIndex();
			newRect.set(rectF.left - offset, rectF.top - offset, rectF.right + offset, rectF.bottom + offset);

			// ORing 0xff000000 forces the colour to be fully opaque before the channel swap, so a
			// stored 0x3366CC becomes 0xFF3366CC.
			int color = PdfUtil.swapRedBlueChannels(0xff000000 | annot.getColor());
			mPaint.setStyle(Paint.Style.STROKE);
			paint.setColor(color);
			canvas.drawRect(newRect, paint);

			canvas.restore();
		}
	}

	/**
	 * Keeps the property bar following the current annotation while the view redraws. It acts only
	 * when this handler owns that annotation and its page view exists.
	 */
	@Override
	public void drawOnView(DocView docViewer, Canvas canvas) {
		DM_Annot currentAnnot = mDocManager.getDocument().getCurrentAnnot();
		if (currentAnnot == null || currentAnnot.getAnnotHandler() != this) {
			return;
		}
		if (docViewer.getPageView(currentAnnot.getPage().getPageIndex()) == null) {
			return;
		}
		RectF rectF = currentAnnot.getBBox().toRectF();
		mDocManager.hitTestPageRect(currentAnnot.getPage().getPageIndex(), rectF);
		mDocManager.isRectInPage(currentAnnot.getPage().getPageIndex(), rectF);
		mPropertyBarHelper.updatePosition(rectF);
		if (mPropertyBar.isShowing()) {
			mPropertyBar.updateRect(rectF);
		}
	}

	/**
	 * Rejects anything that is not PolygonProperties, and any shape with fewer than 3 vertices, by
	 * reporting failure with a null page. A 2-vertex polyline is rejected too. For a type other
	 * than Polygon or PolyLine no tool is called and callback never fires.
	 */
	@Override
	public void onDocEvent(int docEventType, AnnotProperties properties, boolean addUndo, boolean fireEvent, DM_Event.EventCallback callback, AppParams eventParam) {
		if (properties == null || !(properties instanceof PolygonProperties)) {
			if (callback != null) {
				callback.onEvent(null, false, 0, null);
			}
			return;
		}
		PolygonProperties prop = (PolygonProperties) properties;
		if (prop.getVertices().size() < 3) {
			if (callback != null) {
				callback.onEvent(null, false, 0, null);
			}
			return;
		}
		AppLog.info("==/wz/color", "addAnnot()/content:Color:" + prop.getColor() + ", EndArrow:" + prop.getEndArrowStyleName());
		if ("Polygon".equals(properties.getType())) {
			// Polygons whose intent is PolygonCloud go to the cloud tool; all other polygons go to
			// the plain polygon tool.
			if (properties.getIntent() != null && "PolygonCloud".equals(properties.getIntent())) {
				polygonCloudHandler.addPolygon(docEventType, properties, addUndo, fireEvent, new TaggedResultAdapter() {

					@Override
					public void onResult(boolean succeeded, Object page, Object annot, Object extra) {
						handleResult(succeeded, (DM_Page) page, (DM_Annot) annot, (Void) extra);
					}

					public void handleResult(boolean succeeded, DM_Page page, DM_Annot annot, Void extra) {
						if (callback != null) {
							callback.onEvent(null, succeeded, 0, page);
						}
					}
				}, eventParam);
			} else {
				polygonHandler.addPolygon(docEventType, properties, addUndo, fireEvent, new TaggedResultAdapter() {

					@Override
					public void onResult(boolean succeeded, Object page, Object annot, Object extra) {
						handleResult(succeeded, (DM_Page) page, (DM_Annot) annot, (Void) extra);
					}

					public void handleResult(boolean succeeded, DM_Page page, DM_Annot annot, Void extra) {
						if (callback != null) {
							callback.onEvent(null, succeeded, 0, page);
						}
					}
				}, eventParam);
			}
		} else if ("PolyLine".equals(properties.getType())) {
			polyLineHandler.addPolygon(docEventType, properties, addUndo, fireEvent, new TaggedResultAdapter() {

				@Override
				public void onResult(boolean succeeded, Object page, Object annot, Object extra) {
					handleResult(succeeded, (DM_Page) page, (DM_Annot) annot, (Void) extra);
				}

				public void handleResult(boolean succeeded, DM_Page page, DM_Annot annot, Void extra) {
					if (callback != null) {
						callback.onEvent(null, succeeded, 0, page);
					}
				}
			}, eventParam);
		}
	}

	/**
	 * Builds a modify undo item: the new values come from properties and the old values from
	 * annot. The border style is fixed at "S" on both sides.
	 */
	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties properties, boolean addUndo, boolean fireEvent, DM_Event.EventCallback callback, AppParams eventParam) {
		PLG_ModifyUndoItem undo = new PLG_ModifyUndoItem();
		undo.mPageIndex = properties.getPageIndex();
		undo.setCurrentValue(properties);
		undo.mBorderStyle = "S";
		undo.setOldValue(annot);
		undo.mOldBorderStyle = "S";
		executeModify(annot, undo, addUndo, fireEvent, callback, eventParam);
	}

	/**
	 * Dispatches the modify event. On success the new values are applied to the annotation, and
	 * the repaint covers the union of the old and new bounds. callback runs after that whether or
	 * not the dispatch succeeded.
	 */
	protected void executeModify(final DM_Annot annot, final DM_UndoItem undo, boolean addUndo, boolean fireEvent, final DM_Event.EventCallback callback, final AppParams eventParam) {
		PLG_ModifyEvent modifyEvent = new PLG_ModifyEvent(undo);
		modifyEvent.mPageIndex = undo.mPageIndex;
		modifyEvent.mNM = undo.mNM;
		modifyEvent.mUndoItem = undo;
		mReader.getToolManager().dispatchEvent(2, modifyEvent.mUndoItem.mType, modifyEvent, mReader.getReaderView().getDocument(), fireEvent, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
				if (success) {
					// The bbox is read before setProperties, so it still holds the old bounds.
					RectF rectF = annot.getBBox().toRectF();
					annot.getLineWidth();
					PLG_Annot annot2 = (PLG_Annot) annot;
					annot2.setProperties(undo, false);
					page.modifiedAnnot(annot2, eventParam);
					mReader.getReaderView().getDocument().setModified(true);
					if (addUndo) {
						mReader.getReaderView().getDocument().addUndoItem(event.mUndoItem);
					}
					PageView pageView = mReader.getReaderView().getPageView(page.getPageIndex());
					if (pageView != null) {
						RectF rectFOld = new RectF(rectF);
						RectF rectFNew = undo.mBBox.toRectF();
						pageView.intersects(rectFOld);
						pageView.intersects(rectFNew);
						// Example: old (10,10,50,50), new (40,40,90,80) and offset 5. The union is
						// (10,10,90,80); the negative inset grows it to (5,5,95,85), and roundOut
						// widens it to whole pixels.
						rectFNew.union(rectFOld);
						rectFNew.inset(-AnnotationUtil.getDefaultTabIndex(), -AnnotationUtil.getDefaultTabIndex());
						Rect bound = new Rect();
						rectFNew.roundOut(bound);
						pageView.renderRect(bound, true, false, null);
					}
				}
				if (callback != null) {
					callback.onEvent(event, success, errCode, page);
				}
			}
		});
	}

	/**
	 * Deletes annot. A null annot returns without calling callback, while an annot with no page
	 * reports failure. A current annotation is deselected before the undo item captures its page
	 * index, NM and values.
	 */
	@Override
	public void onAnnotAction(DM_Annot annot, boolean addUndo, boolean fireEvent, DM_Event.EventCallback callback, AppParams eventParam) {
		if (annot == null) {
			return;
		}
		if (annot.getPage() == null) {
			if (callback != null) {
				callback.onEvent(null, false, 0, null);
			}
			return;
		}
		if (annot == mReader.getReaderView().getDocument().getCurrentAnnot()) {
			mReader.getReaderView().getDocument().setCurrentAnnot(null, false);
		}
		PLG_DeleteUndoItem undo = new PLG_DeleteUndoItem();
		undo.mPageIndex = annot.getPage().getPageIndex();
		undo.mNM = annot.getNM();
		undo.setCurrentValue(annot);
		executeRemove(undo, addUndo, fireEvent, callback, eventParam);
	}

	/**
	 * On success the annotation is found on the page by its NM and removed, then the document is
	 * marked modified. The repaint covers only the stored bbox, which is not grown. callback
	 * always runs afterwards.
	 */
	private void executeRemove(final DM_UndoItem undo, boolean addUndo, boolean fireEvent, final DM_Event.EventCallback callback, final AppParams eventParam) {
		PLG_DeleteEvent removeEvent = new PLG_DeleteEvent(undo);
		removeEvent.mPageIndex = undo.mPageIndex;
		removeEvent.mNM = undo.mNM;
		removeEvent.mUndoItem = undo;
		mReader.getToolManager().dispatchEvent(2, undo.mType, removeEvent, mReader.getReaderView().getDocument(), fireEvent, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page) {
				if (success) {
					page.removedAnnot(page.getAnnot(event.mUndoItem.mNM), eventParam);
					mReader.getReaderView().getDocument().setModified(true);
					if (addUndo) {
						mReader.getReaderView().getDocument().addUndoItem(event.mUndoItem);
					}
					int annotPageIndex = page.getPageIndex();
					PageView pageView = mReader.getReaderView().getPageView(annotPageIndex);
					if (pageView != null) {
						RectF rectF = event.mUndoItem.mBBox.toRectF();
						pageView.intersects(rectF);
						Rect bound = new Rect();
						rectF.roundOut(bound);
						pageView.renderRect(bound, true, false, null);
					}
				}
				if (callback != null) {
					callback.onEvent(event, success, errCode, page);
				}
			}
		});
	}

	/**
	 * One annotation maps to exactly one view path.
	 */
	@Override
	protected ArrayList<Path> createPaths(PageView pageView, DM_Annot annot) {
		Path viewPath = pathBuilder.buildPath(pageView, (PLG_Annot) annot);
		ArrayList<Path> list = new ArrayList<Path>();
		list.add(viewPath);
		return list;
	}

	/**
	 * The bbox and the vertices are moved by the same matrix, so the outline and its bounds stay
	 * consistent. mModified records that the annotation now differs from its snapshot.
	 */
	@Override
	protected void transformPaths(PageView pageView, DM_Annot annot, Matrix matrix) {
		RectF rectF2 = getViewRect(pageView, annot);
		matrix.mapRect(rectF2);
		pageView.intersectsView(rectF2);

		annot.setBBox(PdfUtil.toDmRectF(rectF2));

		// transform annot vertices
		PolygonHelper.transformVertices(pageView, ((PLG_Annot) annot).getVertices(), matrix);

		mModified = true;
	}

	@Override
	protected void restoreAnnotView() {
		mAnnotSnapshot = null;
		mEditAnnot = null;
		mModified = false;
	}

	@Override
	protected void invalidateView() {
		// Acts only when the current annotation is a Polygon or PolyLine. It rebuilds the toolbar
		// items, installs a click listener and shows the bar at the bbox when at least one item
		// exists.
		final DM_Annot currentAnnot = mDocManager.getDocument().getCurrentAnnot();
		if (currentAnnot == null) {
			return;
		}
		if (!currentAnnot.getType().equals("Polygon") && !currentAnnot.getType().equals("PolyLine")) {
			return;
		}
		refreshToolbarItems();
		mPropertyBarHelper.setItems(toolbarItems);
		mPropertyBarHelper.setItemListener(new PropertyBarHelper.PropertyItemListener() {
			@Override
			public void onItemClick(int clickedItem) {
				// The bar is hidden before any action runs, and a click is ignored once nothing is
				// selected.
				mPropertyBarHelper.hide();
				if (mDocManager.getDocument().getCurrentAnnot() == null) {
					return;
				}
				// Item 3 opens the comment and item 4 a reply, each through the popup helper and
				// then clearing the selection; item 2 only acts while the edited annotation is still
				// the current one.
				if (clickedItem == 3) {
					// Item 3 goes to AnnotPopupHelper.popupDelete and item 4 to popupCopy, each
					// with the edited annotation.
					AnnotPopupHelper.popupDelete(mEditAnnot);
					mDocManager.getDocument().setCurrentAnnot(null, true);
				} else if (clickedItem == 4) {
					AnnotPopupHelper.popupCopy(mEditAnnot);
					mDocManager.getDocument().setCurrentAnnot(null, true);
				} else if (clickedItem == 2) {
					if (mEditAnnot != mDocManager.getDocument().getCurrentAnnot()) {
						return;
					}
					// Deletes through onAnnotAction, adding an undo entry but firing no event and
					// passing no callback.
					onAnnotAction(mEditAnnot, true, false, null, null);
				}
			}
		});
		if (toolbarItems.size() > 0) {
			RectF rectF = currentAnnot.getBBox().toRectF();
			mDocManager.hitTestPageRect(currentAnnot.getPage().getPageIndex(), rectF);
			mDocManager.isRectInPage(currentAnnot.getPage().getPageIndex(), rectF);
			mPropertyBarHelper.showAt(rectF);
		}
	}

	@Override
	protected void endAnnotEdit() {
		mPropertyBarHelper.setItemListener(null);
		mPropertyBarHelper.hide();
	}

	@Override
	protected long getPropertyMask() {
		return pathBuilder.getToolId();
	}

	/**
	 * Rebuilds the toolbar from scratch; PolygonModule calls this when the language changes.
	 */
	public void resetToolbar() {
		toolbarItems.clear();
		refreshToolbarItems();
	}

	/**
	 * The checks run before clear, so an early return keeps the previous list. When the file
	 * descriptor's page value is 3, only item 2 may appear, and only if adding is allowed and the
	 * user owns the annotation. Otherwise, with add permission the list is 3, 4, plus 2 for owned
	 * annotations; without permission it is 3 alone. Example: add allowed, annotation owned by
	 * another user gives [3, 4].
	 */
	protected void refreshToolbarItems() {
		if (mDocManager == null) {
			return;
		}
		if (mDocManager.getDocument() == null) {
			return;
		}
		DM_Annot currentAnnot = mDocManager.getDocument().getCurrentAnnot();
		if (currentAnnot == null) {
			return;
		}
		boolean annotNotOwnedByUser = PdfUtil.isAnnotNotOwnedByUser(mDocManager.getDocument(), currentAnnot);
		toolbarItems.clear();
		ReaderCore app = AppCore.getInstance().getReadModule();
		if (app.getReaderView().getDocument().getFileDescriptor().page == 3) {
			if (app.getReaderView().getDocument().canAddAnnot() && !annotNotOwnedByUser) {
				toolbarItems.add(2);
			}
		} else {
			if (app.getReaderView().getDocument().canAddAnnot()) {
				if (annotNotOwnedByUser) {
					toolbarItems.add(3);
					toolbarItems.add(4);
				} else {
					toolbarItems.add(3);
					toolbarItems.add(4);
					toolbarItems.add(2);
				}
			} else {
				toolbarItems.add(3);
			}
		}
	}

}
