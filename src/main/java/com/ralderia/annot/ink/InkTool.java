/*
 * Handles "Ink" annotations: adding, changing and removing them through document events, and
 * editing a selected one through a property bar and matrix transforms of its points. Each add,
 * modify and delete wraps an undo item in a DM_Event with code 101, 103 or 102. Adds go through
 * addAnnot2, which sends the event to the tool manager and, on success, updates the page, the undo
 * list and the view before calling the listener. setAnnotVisible, restoreAnnotView and the bar's
 * item listener share the edit state mEditAnnot, mAnnotSnapshot and mModified.
 */
package com.ralderia.annot.ink;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.AnnotPropertyEditor;
import com.ralderia.doc.model.BaseAnnotHandler;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper;

import java.util.ArrayList;

class InkTool extends BaseAnnotHandler {
	/**
	 * Item IDs for the property bar helper, rebuilt by updateBarItems each time invalidateView
	 * runs.
	 */
	protected ArrayList<Integer> barItems;
	protected InkToolHandler toolConfig;
	protected String subject = "Pencil";
	protected InkHelper flagsSource;

	/**
	 * The starting colour, opacity and line width come from the tool configuration. Round joins
	 * and caps give rounded stroke corners and ends.
	 */
	public InkTool(InkToolHandler config, InkHelper flagsSource) {
		super("Ink");
		toolConfig = config;
		mColor = toolConfig.getColor();
		mOpacity = toolConfig.getOpacity();
		mLineWidth = toolConfig.getLineWidth();
		this.flagsSource = flagsSource;
		barItems = new ArrayList<Integer>();
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected AnnotPropertyEditor getPropertyListener() {
		return toolConfig;
	}

	@Override
	public void setAnnotSelected(DM_Annot annot, boolean selected) {
		// The red and blue channels of the colour are swapped, and the opacity is turned into a
		// percentage, before the base class sees these values.
		mColor = PdfUtil.swapRedBlueChannels(annot.getColor());
		mOpacity = PdfUtil.alphaToPercent(annot.getOpacity());
		mLineWidth = annot.getLineWidth();
		super.setAnnotSelected(annot, selected);
	}

	@Override
	public void setAnnotVisible(DM_Annot annot, boolean visible) {
		// An unmodified annotation only changes visibility. A modified one is first committed as a
		// modify, with the snapshot as the old value.
		if (!mModified) {
			super.setAnnotVisible(annot, visible);
		}
		else {
			modifyAnnot(mEditAnnot, mAnnotSnapshot, visible, true, false, new DM_Event.EventCallback() {
				@Override
				public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page) {
					if(mEditAnnot != mDocManager.getDocument().getCurrentAnnot()) {
						restoreAnnotView();
					}
				}
			});
			// These run right after the modify is dispatched, not inside its callback.
			endAnnotEdit();
			hidePropertyBar();
		}
	}

	@Override
	public int handleEvent(int eventType, AppParams datas, AppParams appDatas) {
		// The rectangle comes from key 1 of datas. The invalidation is posted with runOnUiThread,
		// so it runs on the Android UI thread whichever thread calls handleEvent.
		final RectF rect = (RectF) datas.getValue(1);
		mReader.getHost().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDocManager.invalidateRect(rect);
			}
		});
		return 0;
	}

	@Override
	public void onDocEvent(int eventType, AnnotProperties prop, final boolean addUndo, boolean redraw,
			final DM_Event.EventCallback callback, AppParams appDatas) {
		// A blank annotation (no page, ink type 0) takes its values from prop and is added with
		// tag 1. The callback then gets success true and no page.
		IA_Annot annot = new IA_Annot(null, 0);
		annot.setProperties(prop);
		
		addAnnot(eventType, annot, 1, addUndo, redraw, new TaggedResultAdapter<DM_Page, DM_Annot, Void>() {
			public void onResult(boolean success, DM_Page page, DM_Annot annot, Void param) {
				if(null != callback)
					callback.onEvent(null, true, 0, null);
			}
		}, appDatas);
	}

	protected DM_Annot createAnnot(final int eventType, DM_RectF bbox, int color, int opacity,
			float lineWidth, int inkType, ArrayList<ArrayList<PointF>> inkList,
			ArrayList<ArrayList<Float>> pressureList, boolean addUndo, boolean isWidget,
			TaggedResultListener<DM_Page, DM_Annot, Void> listener) {
		final IA_Annot annot = IA_Annot.create(
			mDocManager.getDocument(), null, bbox, color, opacity, lineWidth, inkType, inkList, pressureList);
		annot.setFlags(4);
		annot.setSubject(subject);
		
		// The outcome is reported through listener; the annotation is returned without waiting for
		// that report.
		addAnnot(eventType, annot, 1, addUndo, isWidget, listener, null);
		
		return annot;
	}

	protected void addAnnot(int eventType, IA_Annot annot, int tag, boolean addUndo, boolean isWidget,
			TaggedResultListener<DM_Page, DM_Annot, Void> listener, AppParams appDatas) {
		PdfUtil.fillMissingCuserId(mDocManager.getDocument(), annot);

		// eventType serves as the page index of both the undo item and the event. The event names
		// the annotation by its NM.
		DM_UndoItem undoItem = new IA_AddUndoItem(this);
		undoItem.mPageIndex = eventType;
		undoItem.setCurrentValue(annot);

		DM_Event docEvent = new DM_Event(101) {
			@Override
			public boolean isModifyDocument() {
				return true;
			}
		};
		docEvent.mPageIndex = eventType;
		docEvent.mNM = annot.getNM();
		docEvent.mUndoItem = undoItem;
		docEvent.mUseOldValue = false;
		docEvent.mTag = tag;

		addAnnot2(eventType, annot, docEvent, addUndo, isWidget, listener, appDatas);
	}

	@Override
	public DM_Annot addAnnot2(final int eventType, final DM_Annot annot, DM_Event docEvent, final boolean addUndo, boolean isWidget,
			final TaggedResultListener<DM_Page, DM_Annot, Void> listener, final AppParams appDatas) {
		mReader.getToolManager().sendEvent(2, getName(), docEvent, mDocManager.getDocument(),
				isWidget, new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, final int pageIndex, final DM_Page pageNeedRedraw) {
						// On failure the listener gets false and nulls, and the page, the undo
						// list and the modified flag are left untouched.
						if (!success) {
							if (listener != null)
								listener.onResult(false, null, null, null);
							return;
						}

						IA_Annot psiAnnot = (IA_Annot) annot;
						IA_UndoItem mUndoItem = (IA_UndoItem) event.mUndoItem;
						// Take over the path the document generated for pressure-sensitive ink
						if (event.mTag == 1
								&& psiAnnot.getInkType() == 1) {
							// Writing the path and flags into the undo item's data first means the
							// undo entry holds them as well. setProperties(mUndoItem, false) then
							// applies its non-null entries to the annotation.
							InkHelper.setPsiPath(mUndoItem.mDatas,
									InkHelper.getPsiPath(event.mDatas));
							InkHelper.setPsiPathFlags(mUndoItem.mDatas,
									InkHelper.getPsiPathFlags(event.mDatas));
							psiAnnot.setProperties(mUndoItem, false);
						}

						pageNeedRedraw.addedAnnot(annot, appDatas);
						
						if(addUndo)
							mDocManager.getDocument().addUndoItem(mUndoItem);

						mDocManager.getDocument().setModified(true);
						// When the page has no page view, the listener is told of success at once
						// and nothing is rendered.
						PageView pageView = mDocManager.getPageView(event.mPageIndex);
						if (pageView == null) {
							if (listener != null)
								listener.onResult(true, pageNeedRedraw, annot, null);
							return;
						}

						// retain holds the page across the render; the matching release follows
						// the listener in the render callback.
						pageNeedRedraw.retain();

						RectF viewRect = getViewRect(pageView, annot);
						Rect rect = new Rect();
						// roundOut widens the float rect to whole pixels that cover it, for
						// example (1.2, 3.7, 5.5, 8.1) becomes (1, 3, 6, 9).
						viewRect.roundOut(rect);
						pageView.renderRect(rect, true, false, new DM_Event.EventCallback() {
							@Override
							public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page renderedPage) {
								if (listener != null)
									listener.onResult(true, pageNeedRedraw, annot, null);
								pageNeedRedraw.release();
							}
						});
					}
				});
		
		return annot;
	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties prop, boolean addUndo,
			boolean isWidget, DM_Event.EventCallback callback, AppParams appDatas) {
		// The undo item takes prop as the new value and annot as the old one, with the page index
		// taken from prop.
		IA_ModifyUndoItem undoItem = new IA_ModifyUndoItem(this);
		undoItem.mPageIndex = prop.getPageIndex();
		undoItem.setCurrentValue(prop);
		undoItem.setOldValue(annot);

		modifyAnnotWithUndo(undoItem, false, true, addUndo, isWidget, callback, appDatas);
	}
	
	protected void modifyAnnot(DM_Annot annot, DM_Annot annotSnapshot, boolean addUndo,
			boolean isWidget, boolean redraw, DM_Event.EventCallback callback)
	{
		DM_UndoItem undoItem = new IA_ModifyUndoItem(this);
		// annot must already have a page, since its page index is read here. The undo item is
		// stamped with the current PDF date as its modified date.
		undoItem.mPageIndex = annot.getPage().getPageIndex();
		undoItem.setOldValue(annotSnapshot);
		undoItem.setCurrentValue(annot);
		undoItem.mModifiedDate = PdfUtil.currentPdfDate();

		modifyAnnotWithUndo(undoItem, false, addUndo, isWidget, redraw, callback, null);
	}

	protected void modifyAnnotWithUndo(DM_UndoItem undoItem, boolean bUseOldValue,
			boolean addUndo, boolean isWidget, boolean redraw,
			final DM_Event.EventCallback callback, AppParams appDatas) {
		DM_Event docEvent = new DM_Event(103) {
			@Override
			public boolean isModifyDocument() {
				return true;
			}
		};
		// The event takes its page index and NM from the undo item, so the undo item must be
		// filled before this call.
		docEvent.mPageIndex = undoItem.mPageIndex;
		docEvent.mNM = undoItem.mNM;
		docEvent.mUndoItem = undoItem;
		docEvent.mUseOldValue = bUseOldValue;
		modifyAnnot(docEvent, addUndo, isWidget, redraw, new TaggedResultAdapter<DM_Page, DM_Annot, Void>() {
			public void onResult(boolean success, DM_Page page, DM_Annot annot, Void param) {
				if(null != callback)
					callback.onEvent(null, success, 0, page);
			}
		}, appDatas);
	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean addUndo, boolean isWidget,
			final DM_Event.EventCallback callback, AppParams appDatas) {
		DM_UndoItem undoItem = new IA_DeleteUndoItem(this);
		undoItem.mPageIndex = annot.getPage().getPageIndex();
		undoItem.setOldValue(annot);

		deleteAnnotWithUndo(undoItem, addUndo, isWidget, callback, appDatas);
	}
	
	protected void deleteAnnotWithUndo(DM_UndoItem undoItem, boolean addUndo, boolean isWidget,
			final DM_Event.EventCallback callback, AppParams appDatas) {
		DM_Event docEvent = new DM_Event(102) {
			@Override
			public boolean isModifyDocument() {
				return true;
			}
		};
		docEvent.mPageIndex = undoItem.mPageIndex;
		docEvent.mNM = undoItem.mNM;
		docEvent.mUndoItem = undoItem;
		docEvent.mUseOldValue = false;

		removeAnnot(docEvent, addUndo, isWidget, new TaggedResultAdapter<DM_Page, Void, Void>() {
			public void onResult(boolean success, DM_Page page, Void param1, Void param2) {
				if(null != callback)
					callback.onEvent(null, success, 0, page);
			}
		}, appDatas);
	}

	@Override
	protected ArrayList<Path> createPaths(PageView pageView, DM_Annot annot) {
		return InkHelper.buildPaths(pageView, (IA_Annot) annot);
	}

	@Override
	protected void transformPaths(PageView pageView, DM_Annot annot, Matrix matrix) {
		// The view rect is mapped through matrix and stored back as the bbox. Then each ink point
		// is mapped by the same matrix, and for ink type 1 so is each point of the generated path.
		RectF rf = getViewRect(pageView, annot);
		matrix.mapRect(rf);
		pageView.intersectsView(rf);
		annot.setBBox(PdfUtil.toDmRectF(rf));
		IA_Annot inkAnnot = (IA_Annot) annot;
		drawInkPoints(pageView, inkAnnot, matrix);
		if (inkAnnot.getInkType() == 1)
			drawPsiPath(pageView, inkAnnot, matrix);
	}

	@Override
	protected void restoreAnnotView() {
		mAnnotSnapshot = null;
		mEditAnnot = null;
		mModified = false;
	}
	
	@Override
	protected void invalidateView()
	{
		// Only a current annotation of type "Ink" gets its bar items rebuilt, its bbox repainted
		// and marked dirty, and a fresh item listener.
		DM_Annot annot = mDocManager.getDocument().getCurrentAnnot();
		if (annot == null)
			return;

		if(!annot.getType().equals("Ink"))
			return;

		updateBarItems();
		mPropertyBarHelper.setItems(barItems);

		RectF rect = annot.getBBox().toRectF();
		mDocManager.invalidatePageRect(annot.getPage().getPageIndex(),rect);
		mDocManager.setPageDirtyRect(annot.getPage().getPageIndex(), rect);
		mPropertyBarHelper.setBounds(rect);
		mPropertyBarHelper.setItemListener(new PropertyBarHelper.PropertyItemListener()
		{
			@Override
			public void onItemSelected(int itemID)
			{
				if (mEditAnnot == null)
					return;

				// Items 3 and 4 clear the current annotation before opening the comment or reply
				// popup.
				if (itemID == 3)
				{
					mDocManager.getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openComment(mEditAnnot);
				}
				else if(itemID == 4)
				{
					mDocManager.getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openReply(mEditAnnot);
				}
				else if (itemID == 2)
				{
					// The delete runs only while the edited annotation is still the current one,
					// and it goes onto the undo list.
					if(mEditAnnot == mDocManager.getDocument().getCurrentAnnot())
						onAnnotAction(mEditAnnot, true, false, null, null);
				}
				else if (itemID == 6)
				{
					// Item 6 hides the helper and drops its listener, then opens the full property
					// bar.
					endAnnotEdit();
					showPropertyBar(1L);
				}
			}
		});
	}
	
	@Override
	protected void endAnnotEdit() {
		// Detaching the listener first means a later item selection no longer calls back into this
		// handler.
		mPropertyBarHelper.setItemListener((PropertyBarHelper.PropertyItemListener) null);
		mPropertyBarHelper.hide();
	}
	
	@Override
	protected void showPropertyBar(long mask)
	{
		DM_Annot annot = mDocManager.getDocument().getCurrentAnnot();
		if (annot == null)
			return;

		if (!(annot instanceof IA_Annot))
			return;

		IA_Annot inkAnnot = (IA_Annot) annot;
		// The mask comes from flagsSource.getType(), not from the argument. For ink type 1 the 4
		// bit is cleared, so 7 becomes 3.
		long newMask = getPropertyMask();
		if (inkAnnot.getInkType() == 1) {
			newMask &= ~4L;
		}
		
		mPropertyBar.setListener(this);
		fillPropertyBar(mPropertyBar);
		mPropertyBar.setMask(newMask);

		RectF rect = annot.getBBox().toRectF();
		mDocManager.invalidatePageRect(annot.getPage().getPageIndex(),rect);
		mDocManager.setPageDirtyRect(annot.getPage().getPageIndex(), rect);

		mPropertyBar.show(rect, false);
	}

	@Override
	public void setPaintStyle(PageView pageView, Paint paint, DM_Annot annot) {
		super.setPaintStyle(pageView, paint, annot);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Ink type 1 is drawn filled; other ink types are drawn as round-capped strokes.
		if (((IA_Annot)annot).getInkType() == 1)
			paint.setStyle(Paint.Style.FILL);
		else
			paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected long getPropertyMask() {
		return flagsSource.getType();
	}

	@Override
	protected void fillPropertyBar(PropertyBar propertyBar) {
		// The default palette is copied into a new array. Slot 0 can then take the stored
		// INK/CUSTOMCOLOR value, which defaults to the first default colour, without changing
		// PropertyBar.defaultColors.
		int[] colors = new int[PropertyBar.defaultColors.length];
		System.arraycopy(PropertyBar.defaultColors, 0, colors, 0, colors.length);
		int customColor = AnnotationUtil.getAnnotInt("INK",
				"CUSTOMCOLOR", PropertyBar.defaultColors[0]);
		colors[0] = customColor;
		propertyBar.setColors(colors);
		super.fillPropertyBar(propertyBar);
	}

	protected void clearBarItems() {
		barItems.clear();
	}

	protected void updateBarItems() {
		DM_Annot annot = mDocManager.getDocument().getCurrentAnnot();

		if (annot == null) {
			return;
		}

		// Items 6 and 2 need an annotation owned by the user and a document where canAddAnnot is
		// true. Item 3 needs the file descriptor's page not to be 3, and item 4 needs both that
		// and canAddAnnot. For example, another user's annotation with canAddAnnot true and page 0
		// gives [3, 4].
		boolean notCUser = PdfUtil.isAnnotNotOwnedByUser(mDocManager.getDocument(), annot);

		barItems.clear();

		if (notCUser == false && mDocManager.getDocument().canAddAnnot()) {
			barItems.add(6);
		}
		
		if(mDocManager.getDocument().getFileDescriptor().page != 3 ) 
		{
			barItems.add(3);
		}

		if ( mDocManager.getDocument().canAddAnnot() && mDocManager.getDocument().getFileDescriptor().page != 3) {
			barItems.add(4);
		}

		if (notCUser == false && mDocManager.getDocument().canAddAnnot()) {
			barItems.add(2);
		}
	}
	private void drawInkPoints(PageView pageView, IA_Annot inkAnnot, Matrix matrix) {
		// One two-float buffer serves every point: mapPoints transforms it in place, and the
		// result is written back into the same PointF.
		float[] pts = { 0, 0 };
		ArrayList<ArrayList<PointF>> inkList = inkAnnot.getInkList();

		for (int i = 0; i < inkList.size(); i++)
			for (int j = 0; j < inkList.get(i).size(); j++) {
				PointF pointF = inkList.get(i).get(j);
				pageView.isPointInside(pointF);
				pts[0] = pointF.x;
				pts[1] = pointF.y;
				matrix.mapPoints(pts);
				pointF.set(pts[0], pts[1]);

				pageView.isPointOnPage(pointF);
			}
	}

	private void drawPsiPath(PageView pageView, IA_Annot inkAnnot, Matrix matrix) {
		float[] pts = { 0, 0 };
		ArrayList<PointF> psiPath = inkAnnot.getPsiPath();

		// An annotation without a generated path keeps its points as they are.
		if (psiPath == null)
			return;

		for (int i = 0; i < psiPath.size(); i++) {
			PointF point = psiPath.get(i);
			pageView.isPointInside(point);
			pts[0] = point.x;
			pts[1] = point.y;
			matrix.mapPoints(pts);

			point.set(pts[0], pts[1]);
			pageView.isPointOnPage(point);
		}
	}
}
