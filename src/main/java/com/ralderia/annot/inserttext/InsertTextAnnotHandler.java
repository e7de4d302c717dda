/*
 * Handles caret annotations once they are placed. onDocEvent adds them; onAnnotEvent and the
 * property-bar methods change color, opacity and contents; onAnnotAction or the menu's delete
 * removes them. Each path builds an IST undo item and runs its redo to apply it. Selection state
 * is only selectedAnnot, which setAnnotSelected sets and setAnnotVisible clears; it drives the
 * dashed frame and the floating menu. Touch handling reacts only to single taps, which select,
 * keep or deselect a caret.
 */
package com.ralderia.annot.inserttext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.ralderia.view.propertybar.imp.PropertyBarImp;

import java.util.ArrayList;

/**
 * Handler of carets, the insert and replace text annotations: selects one on a tap with a dashed
 * frame and its menu (the inserted text, reply, properties, delete), applies color and opacity
 * changes, which a replace caret's grouped strikeout follows, and deletes carets with their
 * strikeout. Every change is an undoable document event.
 */
class InsertTextAnnotHandler implements AnnotHandler {
	private ReaderCore reader = AppCore.getInstance().getReadModule();
	private PropertyBar.PropertyBarListener propertyListener;
	private PropertyBarImp menu = PropertyBarImp.getInstance();
	private ArrayList<Integer> menuItems = new ArrayList<Integer>();
	private Paint framePaint = new Paint();
	/**
	 * The caret whose frame and menu are drawn; null when none of this handler's carets is
	 * selected.
	 */
	private DM_Annot selectedAnnot;

	public InsertTextAnnotHandler(InsertTextToolHandler insertHandler, InsertTextToolHandler replaceHandler,
			PropertyBar.PropertyBarListener propertyListener) {
		this.propertyListener = propertyListener;
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setPathEffect(AnnotationUtil.newDashEffect());
		framePaint.setStrokeWidth(AnnotationUtil.getScale());
		framePaint.setColor(0xff179cd8);
	}

	private DM_Document getDocument() {
		return reader.getReaderView().getDocument();
	}

	/**
	 * Posts a color (as the property bar shows it) or opacity (alpha) change of the caret as one
	 * undo step; null keeps the current value.
	 */
	private void modify(DM_Annot annot, Integer color, Integer opacity, String contents) {
		// Annotations that are not carets are ignored.
		if (!(annot instanceof IST_Annot))
			return;
		IST_ModifyUndoItem item = new IST_ModifyUndoItem();
		// The current values start as the caret's own, and the mLast fields record the same values
		// as the old side for undo.
		item.setCurrentValue(annot);
		item.mLastColor = annot.getColor();
		item.mLastOpacity = annot.getOpacity();
		item.mLastContent = annot.getContents();
		item.mLastModifiedDate = annot.getModifiedDate();
		// The color is swapped back from the property bar's red/blue order, the inverse of the
		// swap used when the bar is filled.
		if (color != null)
			item.mColor = PdfUtil.swapRedBlueChannels(color);
		// Opacity is stored as given; setOpacity converts percent to alpha before calling.
		if (opacity != null)
			item.mOpacity = opacity;
		if (contents != null)
			item.mContents = contents;
		// The modified date is always refreshed, even when every argument is null.
		item.mModifiedDate = PdfUtil.currentPdfDate();
		// redo posts the current values, the grouped strikeout included
		item.redo();
		// Every modify is recorded for undo.
		getDocument().addUndoItem(item);
	}

	/**
	 * A color (1) or custom color (128) picked in the property bar for the selected caret.
	 */
	public void onColorChanged(long property, int value) {
		// Only the current caret is changed, and only when this handler owns it.
		DM_Annot annot = getDocument().getCurrentAnnot();
		if (annot != null && annot.getAnnotHandler() == this)
			modify(annot, value, null, null);
	}

	/**
	 * An opacity (percent) picked in the property bar for the selected caret.
	 */
	public void setOpacity(int value) {
		DM_Annot annot = getDocument().getCurrentAnnot();
		if (annot != null && annot.getAnnotHandler() == this)
			modify(annot, null, PdfUtil.percentToAlpha(value), null);
	}

	@Override
	public String getName() {
		return "Caret";
	}

	@Override
	public void onDocEvent(int pageIndex, AnnotProperties props, boolean addUndo, boolean notify, DM_Event.EventCallback callback,
			AppParams params) {
		// The add item takes all its values from props. redo posts the add, and the item is then
		// kept for undo if addUndo is set.
		IST_AddUndoItem item = new IST_AddUndoItem();
		item.setCurrentValue(props);
		item.mType = "Caret";
		item.redo();
		if (addUndo)
			getDocument().addUndoItem(item);
		// The callback runs straight away, with success and no page.
		if (callback != null)
			callback.onEvent(null, true, 0, null);
	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties props, boolean addUndo, boolean notify, DM_Event.EventCallback callback,
			AppParams params) {
		// props' color is swapped here because modify swaps it back. Two swaps leave it unchanged,
		// so the stored color is the one props gave.
		modify(annot, PdfUtil.swapRedBlueChannels(props.getColor()), props.getOpacity(), props.getContents());
		if (callback != null)
			callback.onEvent(null, true, 0, annot.getPage());
	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean addUndo, boolean notify, DM_Event.EventCallback callback, AppParams params) {
		// Deselects first, so the document never keeps a deleted caret as its current annotation.
		if (annot == getDocument().getCurrentAnnot())
			getDocument().setCurrentAnnot(null, false);
		IST_DelUndoItem item = new IST_DelUndoItem();
		// The item keeps the caret's values so undo can add it back.
		item.setCurrentValue(annot);
		// redo deletes the caret and its grouped strikeout
		item.redo();
		if (addUndo)
			getDocument().addUndoItem(item);
		if (callback != null)
			callback.onEvent(null, true, 0, annot.getPage());
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		return true;
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF point) {
		// point is in page coordinates; onTouchPage converts it before calling.
		return annot.getBBox().contains(point.x, point.y);
	}

	@Override
	public DM_RectF getBounds(DM_Annot annot) {
		return annot.getBBox();
	}

	@Override
	public int handleEvent(int eventCode, AppParams input, AppParams output) {
		return 0;
	}

	/**
	 * Returns the box in page-view pixels, sorted so left<=right and top<=bottom; carets have no
	 * drag offset.
	 */
	private RectF viewRect(int pageIndex, DM_Annot annot) {
		RectF rect = annot.getBBox().toRectF();
		reader.getReaderView().hitTestPageRect(pageIndex, rect);
		rect.sort();
		return rect;
	}

	/**
	 * Returns the view rect in display coordinates, which is where the menu and property bar are
	 * placed.
	 */
	private RectF displayRect(DM_Annot annot) {
		int pageIndex = annot.getPage().getPageIndex();
		RectF rect = viewRect(pageIndex, annot);
		reader.getReaderView().convertPageViewRectToDisplayRect(pageIndex, rect);
		return rect;
	}

	/**
	 * Redraws the box grown by 10 px on each side and rounded outward, which covers the frame
	 * drawn 4 px outside it. A box (20,30)-(60,50) refreshes (10,20)-(70,60).
	 */
	private void invalidate(DM_Annot annot) {
		PageView pageView = reader.getReaderView().getPageView(annot.getPage().getPageIndex());
		if (pageView == null)
			return;
		RectF rect = viewRect(pageView.getPage().getPageIndex(), annot);
		rect.inset(-10, -10);
		Rect bounds = new Rect();
		rect.roundOut(bounds);
		pageView.updateBounds(bounds);
	}

	@Override
	public void setAnnotSelected(final DM_Annot annot, boolean selected) {
		selectedAnnot = annot;
		menuItems.clear();
		// own means annotations can be added and this caret is the user's. Properties and delete
		// need it; reply needs only the add right; the text item always shows.
		boolean own = getDocument().canAddAnnot() && !PdfUtil.isAnnotNotOwnedByUser(getDocument(), annot);
		menuItems.add(3);
		if (getDocument().canAddAnnot())
			menuItems.add(4);
		if (own) {
			menuItems.add(6);
			menuItems.add(2);
		}
		menu.setMenuItems(menuItems);
		menu.setMenuItemListener(new PropertyBarHelper.PropertyItemListener() {
			@Override
			public void onItemClicked(int item) {
				// 2: delete, 3: the inserted text, 4: reply, 6: properties
				menu.dismiss();
				if (item == 2) {
					onAnnotAction(annot, true, false, null, null);
				} else if (item == 3) {
					// Deselects before opening a popup, so the menu and frame close.
					getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openNote(annot);
				} else if (item == 4) {
					getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openReply(annot);
				} else if (item == 6) {
					PropertyBar propertyBar = reader.getHost().getPropertyBar();
					// The bar is filled in its own formats: the color with red and blue swapped,
					// and the opacity as a percent.
					propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, PdfUtil.swapRedBlueChannels(annot.getColor()));
					propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(annot.getOpacity()));
					propertyBar.setPropertyChangeListener(propertyListener);
					propertyBar.reset(3L);
					propertyBar.show(displayRect(annot), false);
				}
			}
		});
		// The menu is shown at the caret's display rect, and the frame area is then redrawn.
		menu.show(displayRect(annot));
		invalidate(annot);
	}

	/**
	 * Deselects the caret.
	 */
	@Override
	public void setAnnotVisible(DM_Annot annot, boolean visible) {
		menu.dismiss();
		reader.getHost().getPropertyBar().dismiss();
		selectedAnnot = null;
		// The frame area is redrawn only while the page is not expired.
		if (!annot.getPage().isExpiried())
			invalidate(annot);
	}

	@Override
	public boolean onTouchView(DocView docView, MotionEvent event, MotionEvent downEvent, int pointerIndex, PointF point) {
		return false;
	}

	@Override
	public boolean onTouchPage(PageView pageView, MotionEvent event, MotionEvent downEvent, int action, PointF point, DM_Annot annot) {
		if (annot == null || action != 100) // only single taps
			return false;
		PointF pagePoint = new PointF(point.x, point.y);
		// Hit testing needs page coordinates, so the screen point is converted first.
		reader.getReaderView().hitTestScreenPoint(pageView.getPage().getPageIndex(), pagePoint);
		boolean current = annot == getDocument().getCurrentAnnot() && pageView.getPage().getPageIndex() == annot.getPage().getPageIndex();
		// A tap inside the selected caret is consumed and keeps it selected. A tap on it outside
		// its box deselects it, and a tap on any other caret selects that one.
		if (current && hitTest(annot, pagePoint))
			return true;
		getDocument().setCurrentAnnot(current ? null : annot, true);
		return true;
	}

	@Override
	public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
		// Only the selected caret gets a frame, on its own page, 4 px outside its box.
		if (annot == null || annot != selectedAnnot || pageView.getPage().getPageIndex() != annot.getPage().getPageIndex())
			return;
		RectF rect = viewRect(pageView.getPage().getPageIndex(), annot);
		rect.inset(-4, -4);
		canvas.drawRect(rect, framePaint);
	}

	@Override
	public void drawOnView(DocView docView, Canvas canvas) {
		// Moves the menu on every view draw so it follows the caret.
		if (selectedAnnot != null)
			menu.update(displayRect(selectedAnnot));
	}
}
