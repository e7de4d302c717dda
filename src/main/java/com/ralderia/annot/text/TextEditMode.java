/*
 * Keeps one selected note: setAnnotSelected records it, builds its menu and draws a dashed frame,
 * and setAnnotVisible clears it. A touch on the selected note starts a drag whose offset moves the
 * frame in view pixels until the finger lifts. The moved box is then converted back to page
 * coordinates and posted through modifySelected, which setColor, setOpacity and setIconType also
 * use. Creation, outside edits and deletion arrive as onDocEvent, onAnnotEvent and onAnnotAction
 * and are posted as TA_UndoItem events; createTool must be set before onDocEvent receives an empty
 * box.
 */
package com.ralderia.annot.text;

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
 * Handler of note annotations: selects a note on a tap with a dashed frame and its menu (open,
 * reply, properties, delete), moves it by dragging, applies color, opacity and icon changes, and
 * turns every change into an undoable document event.
 */
class TextEditMode implements AnnotHandler {
	private TextModule module;
	private TextCreateMode createTool;
	private ReaderCore readManager = AppCore.getInstance().getReadModule();
	private PropertyBarImp menu = PropertyBarImp.getInstance();
	private ArrayList<Integer> menuItems = new ArrayList<Integer>();
	private Paint framePaint = new Paint();
	/**
	 * The note whose frame drawOnPage draws and whose menu drawOnView keeps in place; null when
	 * none is selected.
	 */
	private DM_Annot selectedAnnot;
	/**
	 * True from a down on the selected note until up or cancel.
	 */
	private boolean dragging;
	/**
	 * Screen point of the down that started the drag.
	 */
	private PointF downPoint = new PointF();
	/**
	 * Drag distance in view pixels, which viewRect adds to the note's box; it is reset to zero
	 * after each drag.
	 */
	private PointF dragOffset = new PointF();

	public TextEditMode(TextModule module) {
		this.module = module;
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setPathEffect(AnnotationUtil.newDashEffect());
		// The frame's line width follows AnnotationUtil's scale.
		framePaint.setStrokeWidth(AnnotationUtil.getScale());
	}

	public void setCreateTool(TextCreateMode createTool) {
		this.createTool = createTool;
	}

	private DM_Document getDocument() {
		return readManager.getReaderView().getDocument();
	}

	/**
	 * Posts a change of the selected note as one undo step; the note's current values are the old
	 * side, the given values (color as the property bar shows it) the new side.
	 */
	private void modifySelected(Integer color, Integer opacity, Integer iconType, DM_RectF bbox) {
		DM_Annot annot = getDocument().getCurrentAnnot();
		// Only the current note, and only if this handler owns it, is changed; otherwise the call
		// does nothing.
		if (!(annot instanceof TA_Annot) || annot.getAnnotHandler() != this)
			return;
		TA_ModifyUndoItem item = new TA_ModifyUndoItem();
		// Old and current sides both start from the note, so undo restores only the fields given
		// here and the modified date. For example, setOpacity(50) changes mOpacity alone.
		item.setOldValue(annot);
		item.setCurrentValue(annot);
		if (color != null)
			item.mColor = PdfUtil.swapRedBlueChannels(color);
		if (opacity != null)
			item.mOpacity = PdfUtil.percentToAlpha(opacity);
		if (iconType != null)
			item.mIconType = iconType;
		if (bbox != null)
			item.mBBox = bbox;
		item.mModifiedDate = PdfUtil.currentPdfDate();
		// Applies the current side and records the item as one undo step.
		item.postModify(false, true, null);
	}

	public void setColor(int color) {
		modifySelected(color, null, null, null);
	}

	public void setOpacity(int opacity) {
		modifySelected(null, opacity, null, null);
	}

	public void setIconType(int iconType) {
		modifySelected(null, null, iconType, null);
	}

	@Override
	public String getName() {
		return "Text";
	}

	/**
	 * Creates a note from the given properties; a note asked for at a point (an empty box) gets
	 * the icon's size and the create tool's style.
	 */
	@Override
	public void onDocEvent(int pageIndex, AnnotProperties props, boolean addUndo, boolean notify, DM_Event.EventCallback callback,
			AppParams params) {
		DM_RectF box = props.getBBox();
		TA_AddUndoItem item;
		// A box with zero width and height, or no box at all, means a note at a point. A box of
		// (50,600,50,600) becomes the icon (50,600,70,580), and no box puts the icon at (0,0).
		if (box == null || (box.width() == 0 && box.height() == 0)) {
			item = createTool.newNoteItem(props.getPageIndex(), box == null ? 0 : box.left, box == null ? 0 : box.top);
			// An author given with the properties replaces the document's author.
			if (props.getAuthor() != null)
				item.mAuthor = props.getAuthor();
		} else {
			item = new TA_AddUndoItem();
			// The icon type comes from the properties only when they are TextAttributes; otherwise
			// it stays 0, and the next step sets 3, the Note icon.
			item.setCurrentValue(props);
			item.mType = "Text";
			if (item.mIconType == 0)
				item.mIconType = 3;
		}
		item.postAdd(addUndo, callback);
	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties props, boolean addUndo, boolean notify, DM_Event.EventCallback callback,
			AppParams params) {
		// The old side comes from the note; the current side starts from the note and then takes
		// the values props sets.
		TA_ModifyUndoItem item = new TA_ModifyUndoItem();
		item.setOldValue(annot);
		item.setCurrentValue(annot);
		item.setCurrentValue(props);
		item.postModify(false, addUndo, callback);
	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean addUndo, boolean notify, DM_Event.EventCallback callback, AppParams params) {
		// The delete item keeps the note's values as its current side, so undo can add the note
		// back.
		TA_DeleteUndoItem item = new TA_DeleteUndoItem();
		item.setCurrentValue(annot);
		item.postDelete(addUndo, callback);
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		return true;
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF point) {
		// The point is in page coordinates, since onTouchPage converts it before calling.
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

	/** The note's box on its page view, moved by the drag so far. */
	private RectF viewRect(PageView pageView, DM_Annot annot) {
		RectF rect = annot.getBBox().toRectF();
		readManager.getReaderView().hitTestPageRect(pageView.getPage().getPageIndex(), rect);
		// sort orders the converted rectangle so that top is less than bottom, whichever way the
		// page's y axis runs.
		rect.sort();
		// For example, a box at view (40,60,80,100) dragged by (30,-10) is drawn at
		// (70,50,110,90).
		rect.offset(dragOffset.x, dragOffset.y);
		return rect;
	}

	@Override
	public void setAnnotSelected(final DM_Annot annot, boolean selected) {
		selectedAnnot = annot;
		// The frame uses the note's color in screen channel order, forced fully opaque whatever
		// the note's opacity.
		framePaint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor()) | 0xff000000);
		menuItems.clear();
		// Open is always offered; reply needs the document to allow annotations, and properties
		// and delete also need the note to belong to the user.
		menuItems.add(3);
		if (getDocument().canAddAnnot()) {
			menuItems.add(4);
			if (!PdfUtil.isAnnotNotOwnedByUser(getDocument(), annot)) {
				menuItems.add(6);
				menuItems.add(2);
			}
		}
		menu.setMenuItems(menuItems);
		menu.setMenuItemListener(new PropertyBarHelper.PropertyItemListener() {
			@Override
			public void onItemClicked(int item) {
				// 2: delete, 3: open the note, 4: reply, 6: properties
				menu.dismiss();
				if (item == 2) {
					onAnnotAction(annot, true, false, null, null);
				} else if (item == 3) {
					// Deselects before opening the popup, so the menu and frame go away.
					getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openNote(annot);
				} else if (item == 4) {
					getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.openReply(annot);
				} else if (item == 6) {
					// Fills the property bar with the note's values in the bar's forms and sends
					// changes to the module.
					PropertyBar propertyBar = readManager.getHost().getPropertyBar();
					propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, PdfUtil.swapRedBlueChannels(annot.getColor()));
					propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(annot.getOpacity()));
					propertyBar.setProperty(PropertyBar.PROPERTY_ICONTYPE, ((TA_Annot) annot).getIconType());
					propertyBar.setPropertyChangeListener(module);
					propertyBar.reset(67L);
					propertyBar.show(displayRect(annot), false);
				}
			}
		});
		menu.show(displayRect(annot));
		invalidate(annot);
	}

	private RectF displayRect(DM_Annot annot) {
		int pageIndex = annot.getPage().getPageIndex();
		// The page box goes to view coordinates, is sorted, and then goes to display coordinates,
		// where the menu and property bar are placed.
		RectF rect = annot.getBBox().toRectF();
		readManager.getReaderView().hitTestPageRect(pageIndex, rect);
		rect.sort();
		readManager.getReaderView().convertPageViewRectToDisplayRect(pageIndex, rect);
		return rect;
	}

	private void invalidate(DM_Annot annot) {
		PageView pageView = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
		if (pageView == null)
			return;
		RectF rect = viewRect(pageView, annot);
		// The frame's area, including any drag offset, is grown by 10 pixels so the frame drawn 4
		// pixels outside the box is covered.
		rect.inset(-10, -10);
		Rect bounds = new Rect();
		// roundOut widens to whole pixels so fractional edges are not cut off.
		rect.roundOut(bounds);
		pageView.updateBounds(bounds);
	}

	/**
	 * Deselects the note; a drag in progress is dropped.
	 */
	@Override
	public void setAnnotVisible(DM_Annot annot, boolean visible) {
		menu.dismiss();
		readManager.getHost().getPropertyBar().dismiss();
		// Clearing the drag state means a drag cut off by deselection is never posted.
		dragging = false;
		dragOffset.set(0, 0);
		selectedAnnot = null;
		// An expired page is not redrawn.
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
		// A copy in page coordinates is used for hit tests; the screen point itself is kept for
		// drag offsets.
		PointF pagePoint = new PointF(point.x, point.y);
		readManager.getReaderView().hitTestScreenPoint(pageView.getPage().getPageIndex(), pagePoint);
		// The note counts only if it is the document's current annot and the touch is on its own
		// page.
		boolean current = annot == getDocument().getCurrentAnnot() && pageView.getPage().getPageIndex() == annot.getPage().getPageIndex();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A drag starts only on the selected note, inside its box, when annotations may be
				// added and the note belongs to the user.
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
				// Invalidating before and after the offset changes redraws both the old and the
				// new frame position; the menu is hidden while moving.
				invalidate(annot);
				dragOffset.set(point.x - downPoint.x, point.y - downPoint.y);
				invalidate(annot);
				menu.dismiss();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!dragging)
					return false;
				dragging = false;
				// A down and up with no movement posts nothing; the menu is shown again either
				// way.
				if (dragOffset.x != 0 || dragOffset.y != 0) {
					RectF moved = viewRect(pageView, annot);
					// The moved view rectangle is converted back to page coordinates in place.
					readManager.getReaderView().hitTestScreenRect(pageView.getPage().getPageIndex(), moved);
					// back in page order: top above bottom
					DM_RectF bbox = new DM_RectF(moved.left, Math.max(moved.top, moved.bottom), moved.right,
							Math.min(moved.top, moved.bottom));
					dragOffset.set(0, 0);
					modifySelected(null, null, null, bbox);
				}
				menu.show(displayRect(annot));
				return true;
			case 100: // single tap
				// A tap inside the selected note keeps it selected, a tap outside it deselects it,
				// and a tap on another note selects that one.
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
		// Draws only for the selected note, and only on its own page.
		if (annot == null || annot != selectedAnnot || pageView.getPage().getPageIndex() != annot.getPage().getPageIndex())
			return;
		RectF rect = viewRect(pageView, annot);
		// The frame sits 4 pixels outside the box, within the 10-pixel area that invalidate
		// redraws.
		rect.inset(-4, -4);
		canvas.drawRect(rect, framePaint);
	}

	@Override
	public void drawOnView(DocView docView, Canvas canvas) {
		// The menu follows the note as the view changes, but not during a drag, when it is hidden.
		if (selectedAnnot != null && !dragging)
			menu.update(displayRect(selectedAnnot));
	}
}
