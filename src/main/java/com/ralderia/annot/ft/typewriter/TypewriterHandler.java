/*
 * Carries a typewriter annotation through its lifecycle in the reader. Adds arrive through
 * onDocEvent, property changes through onAnnotEvent or the set* methods, and deletes through
 * onAnnotAction. Each of these builds a TW_UndoItem, wraps its text into lines with
 * FreeTextEditor, posts it and, if asked, records it for undo. Selection state is held in
 * selectedAnnot, dragging, downPoint and dragOffset. onTouchPage starts a drag only on the current
 * annotation, shifts the frame by dragOffset while the finger moves, and on release turns that
 * offset into a new box, which it posts as a modify. drawOnPage and drawOnView keep the frame and
 * the menu in step with this state.
 */
package com.ralderia.annot.ft.typewriter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.annot.ft.freetext.FreeTextEditor;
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
 * Handler of typewriter annotations: selects one on a tap with a dashed frame and its menu (edit
 * text, properties, comment, reply, delete), moves it by dragging, applies color, opacity and font
 * changes, and turns every change into an undoable document event. The text is wrapped into lines
 * for the document as the typewriter tool does.
 */
class TypewriterHandler implements AnnotHandler {
	/**
	 * Must match TW_UndoItem.TYPE; getName returns this value.
	 */
	private static final String TYPE = "FreeTextTypewriter";

	private ReaderCore reader = AppCore.getInstance().getReadModule();
	private PropertyBar.PropertyBarListener propertyListener;
	private PropertyBarImp menu = PropertyBarImp.getInstance();
	private ArrayList<Integer> menuItems = new ArrayList<Integer>();
	/**
	 * Shared helper that breaks text into lines and fits the box height; wrap and compose both use
	 * it.
	 */
	private FreeTextEditor composer = new FreeTextEditor();
	private Paint framePaint = new Paint();
	/**
	 * The annotation whose frame drawOnPage paints and whose menu drawOnView moves. It is set on
	 * select and cleared on deselect and in dispose.
	 */
	private DM_Annot selectedAnnot;
	/**
	 * True from an accepted ACTION_DOWN until UP, CANCEL or deselection. While it is set,
	 * drawOnView does not move the menu.
	 */
	private boolean dragging;
	/**
	 * Screen point of the accepted ACTION_DOWN; every move is measured from here.
	 */
	private PointF downPoint = new PointF();
	/**
	 * Screen shift that viewRect adds during a drag, so the frame and menu follow the finger
	 * before the new box is committed. It is zero at all other times.
	 */
	private PointF dragOffset = new PointF();

	public TypewriterHandler(PropertyBar.PropertyBarListener propertyListener) {
		this.propertyListener = propertyListener;
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setPathEffect(AnnotationUtil.newDashEffect());
		framePaint.setStrokeWidth(AnnotationUtil.getScale());
		framePaint.setColor(0xff179cd8);
	}

	/**
	 * Drops the listener and the selection; the menu and property bar are not dismissed here.
	 */
	public void dispose() {
		propertyListener = null;
		selectedAnnot = null;
	}

	private DM_Document getDocument() {
		return reader.getReaderView().getDocument();
	}

	/**
	 * The text wrapped into lines in the page box as the document draws it; without a page view
	 * the text stays one line.
	 */
	private ArrayList<String> wrap(int pageIndex, DM_RectF bbox, String text, String font, float fontSize) {
		PageView pageView = reader.getReaderView().getPageView(pageIndex);
		if (pageView == null) {
			ArrayList<String> lines = new ArrayList<String>();
			lines.add(text);
			return lines;
		}
		// The box is mapped from page to page-view coordinates, and sort makes left<=right and
		// top<=bottom whatever orientation the mapping produces.
		RectF rect = bbox.toRectF();
		reader.getReaderView().hitTestPageRect(pageIndex, rect);
		rect.sort();
		return composer.wrapLines(pageView, rect, text, font, fontSize);
	}

	/**
	 * Wraps the item's contents into lines in the item's box and fits the box's height to them.
	 */
	private void compose(TW_UndoItem item) {
		// The lines are wrapped first, because fitRectHeight needs them to size the box.
		item.mComposedText = wrap(item.mPageIndex, item.mBBox, item.mContents, item.mFont, item.mFontSize);
		item.mTextLineCount = item.mComposedText.size();
		PageView pageView = reader.getReaderView().getPageView(item.mPageIndex);
		// Without a page view the box keeps its height, and only the single unwrapped line is
		// stored.
		if (pageView == null)
			return;
		RectF rect = item.mBBox.toRectF();
		reader.getReaderView().hitTestPageRect(item.mPageIndex, rect);
		rect.sort();
		composer.fitRectHeight(pageView, item.mFont, item.mFontSize, rect, item.mComposedText);
		// Maps the fitted rect back from view coordinates to page coordinates.
		reader.getReaderView().hitTestScreenRect(item.mPageIndex, rect);
		// Top is rebuilt as the larger y and bottom as the smaller. For example, a rect that maps
		// back with top 650 and bottom 700 is stored as (left, 700, right, 650).
		item.mBBox = new DM_RectF(rect.left, Math.max(rect.top, rect.bottom), rect.right, Math.min(rect.top, rect.bottom));
	}

	/**
	 * Posts a change of the annotation as one undo step; its current values are the old side.
	 * Null arguments keep the current value; the color is as the property bar shows it and the
	 * opacity a percent.
	 */
	private void modify(DM_Annot annot, Integer color, Integer opacity, String font, Float fontSize, DM_RectF bbox,
			AnnotProperties props, boolean addUndo, DM_Event.EventCallback callback) {
		// Annotations that are not typewriters are ignored and nothing is posted.
		if (!(annot instanceof TW_Annot))
			return;
		TW_ModifyUndoItem item = new TW_ModifyUndoItem();
		// Both sides start from the same snapshot of the annotation, so only props and the
		// non-null arguments make the current side differ from the old one.
		item.setOldValue(annot);
		item.setCurrentValue(annot);
		if (props != null)
			item.setCurrentValue(props);
		// The property bar shows colors with red and blue swapped, so the value is swapped back.
		// This is the inverse of the swap in setAnnotSelected.
		if (color != null)
			item.mColor = PdfUtil.swapRedBlueChannels(color);
		// Converts percent to alpha, the inverse of the alphaToPercent used when the property bar
		// is filled.
		if (opacity != null)
			item.mOpacity = PdfUtil.percentToAlpha(opacity);
		if (font != null)
			item.mFont = font;
		if (fontSize != null)
			item.mFontSize = fontSize;
		if (bbox != null)
			item.mBBox = bbox;
		item.mModifiedDate = PdfUtil.currentPdfDate();
		// The old lines are wrapped from the annotation's own box and contents with the old font,
		// so undo can restore the earlier layout.
		item.mOldComposedText = wrap(item.mPageIndex, annot.getBBox(), annot.getContents(), item.mOldFont, item.mOldFontSize);
		// compose re-wraps the text and refits the box height to the new font. A change of size or
		// font can therefore make the box taller or shorter.
		compose(item);
		// The change is applied at once with the current values; the undo item is only recorded
		// afterwards.
		item.postModify(false);
		if (addUndo)
			getDocument().addUndoItem(item);
		// The callback is called right away with success; it does not wait for the deferred event.
		if (callback != null)
			callback.onEvent(null, true, 0, annot.getPage());
	}

	/**
	 * Acts only on the document's current annotation, and only when this handler owns it. It
	 * always records an undo step.
	 */
	private void modifySelected(Integer color, Integer opacity, String font, Float fontSize, DM_RectF bbox) {
		DM_Annot annot = getDocument().getCurrentAnnot();
		if (annot != null && annot.getAnnotHandler() == this)
			modify(annot, color, opacity, font, fontSize, bbox, null, true, null);
	}

	public void setColor(int color) {
		modifySelected(color, null, null, null, null);
	}

	public void setOpacity(int opacity) {
		modifySelected(null, opacity, null, null, null);
	}

	public void setFontName(String fontName) {
		modifySelected(null, null, fontName, null, null);
	}

	public void setFontSize(float fontSize) {
		modifySelected(null, null, null, fontSize, null);
	}

	@Override
	public String getName() {
		return TYPE;
	}

	@Override
	public void onDocEvent(int pageIndex, AnnotProperties props, boolean addUndo, boolean notify, DM_Event.EventCallback callback,
			AppParams params) {
		TW_AddUndoItem item = new TW_AddUndoItem();
		item.setCurrentValue(props);
		item.mPageIndex = pageIndex;
		item.mType = TYPE;
		// Null contents are replaced with an empty string, so wrap and compose always have a
		// string to measure.
		if (item.mContents == null)
			item.mContents = "";
		// compose runs before posting, so the added annotation already carries its wrapped lines
		// and fitted box.
		compose(item);
		item.postAdd();
		if (addUndo)
			getDocument().addUndoItem(item);
		if (callback != null)
			callback.onEvent(null, true, 0, null);
	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties props, boolean addUndo, boolean notify, DM_Event.EventCallback callback,
			AppParams params) {
		// Every change comes through props; all the explicit overrides are left null.
		modify(annot, null, null, null, null, null, props, addUndo, callback);
	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean addUndo, boolean notify, DM_Event.EventCallback callback, AppParams params) {
		// The delete item keeps the current values and lines, so its undo can add the typewriter
		// back as it looked.
		TW_DeleteUndoItem item = new TW_DeleteUndoItem();
		item.setCurrentValue(annot);
		// Uses the annotation's own font, which setCurrentValue has just read into the item.
		item.mComposedText = wrap(item.mPageIndex, annot.getBBox(), annot.getContents(), item.mFont, item.mFontSize);
		item.mTextLineCount = item.mComposedText.size();
		// If this annotation is the current one, postDelete's callback clears the selection.
		item.postDelete();
		if (addUndo)
			getDocument().addUndoItem(item);
		if (callback != null)
			callback.onEvent(null, true, 0, null);
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		return true;
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF point) {
		// point must already be in page coordinates; onTouchPage converts it before calling.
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
	 * Returns the box in page-view pixels, shifted by dragOffset so a dragged annotation is drawn
	 * where the finger is.
	 */
	private RectF viewRect(int pageIndex, DM_Annot annot) {
		RectF rect = annot.getBBox().toRectF();
		reader.getReaderView().hitTestPageRect(pageIndex, rect);
		rect.sort();
		rect.offset(dragOffset.x, dragOffset.y);
		return rect;
	}

	/**
	 * Returns the same rect in display coordinates, which is where the menu and property bar are
	 * placed.
	 */
	private RectF displayRect(DM_Annot annot) {
		int pageIndex = annot.getPage().getPageIndex();
		RectF rect = viewRect(pageIndex, annot);
		reader.getReaderView().convertPageViewRectToDisplayRect(pageIndex, rect);
		return rect;
	}

	/**
	 * Redraws the frame area: the view rect grown by 10 px on each side and rounded outward. A box
	 * (50,50)-(150,90) refreshes (40,40)-(160,100).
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
		// own means annotations can be added and the user owns this one. Editing, properties and
		// delete need it; reply needs only the add right; comment always shows.
		boolean own = getDocument().canAddAnnot() && !PdfUtil.isAnnotNotOwnedByUser(getDocument(), annot);
		if (own)
			menuItems.add(5);
		if (own)
			menuItems.add(6);
		menuItems.add(3);
		if (getDocument().canAddAnnot())
			menuItems.add(4);
		if (own)
			menuItems.add(2);
		menu.setMenuItems(menuItems);
		menu.setMenuItemListener(new PropertyBarHelper.PropertyItemListener() {
			@Override
			public void onItemClicked(int item) {
				// 2: delete, 3: comment, 4: reply, 5: edit the text, 6: properties
				menu.dismiss();
				if (item == 2) {
					onAnnotAction(annot, true, false, null, null);
				} else if (item == 3 || item == 5) {
					// Both comment and edit-text deselect first and then open the note popup.
					getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openNote(annot);
				} else if (item == 4) {
					getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openReply(annot);
				} else if (item == 6) {
					// The bar is filled in its own formats: the color with red and blue swapped,
					// and the opacity as a percent.
					TW_Annot tw = (TW_Annot) annot;
					PropertyBar propertyBar = reader.getHost().getPropertyBar();
					propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, PdfUtil.swapRedBlueChannels(annot.getColor()));
					propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(annot.getOpacity()));
					propertyBar.setProperty(PropertyBar.PROPERTY_FONTNAME, tw.getFont());
					propertyBar.setProperty(PropertyBar.PROPERTY_FONTSIZE, tw.getFontSize());
					propertyBar.setPropertyChangeListener(propertyListener);
					// color | opacity | font name | font size
					propertyBar.reset(27L);
					propertyBar.show(displayRect(annot), false);
				}
			}
		});
		// The menu is shown at the annotation's display rect, and the frame area is then redrawn
		// so drawOnPage paints the dashed frame.
		menu.show(displayRect(annot));
		invalidate(annot);
	}

	/**
	 * Deselects the annotation; a drag in progress is dropped.
	 */
	@Override
	public void setAnnotVisible(DM_Annot annot, boolean visible) {
		menu.dismiss();
		reader.getHost().getPropertyBar().dismiss();
		dragging = false;
		dragOffset.set(0, 0);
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
		if (annot == null)
			return false;
		// point stays in screen coordinates for the drag offsets; pagePoint is a page-space copy
		// used only for hit testing.
		PointF pagePoint = new PointF(point.x, point.y);
		reader.getReaderView().hitTestScreenPoint(pageView.getPage().getPageIndex(), pagePoint);
		// current means the touched annotation is the selected one and the touch is on its page.
		boolean current = annot == getDocument().getCurrentAnnot() && pageView.getPage().getPageIndex() == annot.getPage().getPageIndex();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A drag starts only inside the selected annotation's box and only when the user
				// may edit it; otherwise the touch is passed on.
				if (!current || !hitTest(annot, pagePoint) || !getDocument().canAddAnnot()
						|| PdfUtil.isAnnotNotOwnedByUser(getDocument(), annot))
					return false;
				dragging = true;
				downPoint.set(point);
				dragOffset.set(0, 0);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging || !current)
					return false;
				// Both the old rect and the shifted rect are invalidated, so the frame leaves no
				// trail.
				invalidate(annot);
				dragOffset.set(point.x - downPoint.x, point.y - downPoint.y);
				invalidate(annot);
				// The menu is hidden while dragging and shown again at the new position on
				// release.
				menu.dismiss();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!dragging)
					return false;
				dragging = false;
				// A release without any movement posts nothing.
				if (dragOffset.x != 0 || dragOffset.y != 0) {
					// The shifted rect is mapped back to page space. For example, view
					// (100,100,200,150) dragged by (30,-20) becomes (130,80,230,130) before
					// conversion.
					RectF moved = viewRect(pageView.getPage().getPageIndex(), annot);
					reader.getReaderView().hitTestScreenRect(pageView.getPage().getPageIndex(), moved);
					DM_RectF bbox = new DM_RectF(moved.left, Math.max(moved.top, moved.bottom), moved.right,
							Math.min(moved.top, moved.bottom));
					// The offset is reset before posting, so viewRect no longer shifts the
					// annotation once the committed box arrives.
					dragOffset.set(0, 0);
					modifySelected(null, null, null, null, bbox);
				}
				menu.show(displayRect(annot));
				return true;
			case 100: // single tap
				// A tap inside the selected annotation is consumed and keeps it selected. A tap
				// outside its box deselects it, and a tap on any other annotation selects that
				// one.
				if (current && hitTest(annot, pagePoint))
					return true;
				getDocument().setCurrentAnnot(current ? null : annot, true);
				return true;
			default:
				return false;
		}
	}

	@Override
	public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
		// Only the selected annotation gets a frame, and only on its own page.
		if (annot == null || annot != selectedAnnot || pageView.getPage().getPageIndex() != annot.getPage().getPageIndex())
			return;
		RectF rect = viewRect(pageView.getPage().getPageIndex(), annot);
		// The frame is drawn 4 px outside the box, which stays within the 10 px margin that
		// invalidate refreshes.
		rect.inset(-4, -4);
		canvas.drawRect(rect, framePaint);
	}

	@Override
	public void drawOnView(DocView docView, Canvas canvas) {
		// Moves the menu on each draw to follow the annotation; this is skipped while dragging,
		// when the menu is hidden.
		if (selectedAnnot != null && !dragging)
			menu.update(displayRect(selectedAnnot));
	}
}
