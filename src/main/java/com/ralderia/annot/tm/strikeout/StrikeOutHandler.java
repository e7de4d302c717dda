/*
 * Selects, draws, edits and deletes strikeout annotations, and handles taps on them.
 * setAnnotSelected snapshots the annotation's color, opacity and contents, sets up the two paints,
 * fills the item menu and re-renders the page. The render callback then sets currentAnnot, which
 * drawOnPage reads to draw a dashed border and one strike line per quad. setColor and setOpacity
 * change the annotation in place and raise colorChanged; setAnnotVisible later either commits the
 * change through applyModify or restores the snapshot. applyModify and removeAnnot build undo
 * items and post events through the tool manager, and finish their work in the event callback.
 */
package com.ralderia.annot.tm.strikeout;

import com.ralderia.annot.tm.Quad;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralderia.annot.tm.QuadPointsProvider;
import com.ralderia.annot.tm.TextMarkupBase;
import com.ralderia.annot.tm.util.PointMath;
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
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper.PropertyItemListener;
import com.ralderia.view.propertybar.imp.PropertyBarImp;

import java.util.ArrayList;

public class StrikeOutHandler implements AnnotHandler {
	/**
	 * Palette handed to the property bar: it is sized like PropertyBar.defaultColors and refilled
	 * on each "properties" click, with slot 0 replaced by the custom color.
	 */
	private int[] propertyColors;
	private Context context;
	/**
	 * Outward growth in pixels, passed to getInsetRect for the selection border and for the
	 * invalidated area in refreshAnnotRect.
	 */
	private int borderWidth;
	private Paint borderPaint;
	private RectF tmpRect;
	private Rect tmpIntRect;
	/**
	 * Set by setColor or setOpacity when they changed the annotation in place; setAnnotVisible
	 * reads and clears it to decide whether to commit or revert.
	 */
	private boolean colorChanged;
	private PointF lineStart;
	private PointF lineEnd;
	private Paint linePaint;
	/**
	 * The last values from setColor or setOpacity: argbColor is opacity << 24 | rgbColor, so
	 * opacity 0x80 with rgb 0x00FF00 gives 0x8000FF00.
	 */
	private int rgbColor;
	private int argbColor;
	private int opacity;
	/**
	 * The same list object is given to propertyBarImpl in the constructor, so updateMenuItems
	 * refills the menu's list in place.
	 */
	private ArrayList<Integer> menuItems;
	private PropertyBarImp propertyBarImpl;
	private PropertyBar propertyBar;
	/**
	 * True while the color and opacity bar opened from menu item 6 is showing; drawOnView then
	 * keeps it positioned, and setAnnotVisible dismisses it.
	 */
	private boolean propertyBarActive;
	private PropertyBar.PropertyBarListener propertyBarCallback;
	/**
	 * Snapshot taken on selection and at the start of onAnnotEvent; applyModify turns it into the
	 * undo values, and setAnnotVisible restores from it on revert.
	 */
	private int originalColor;
	private int originalOpacity;
	private String originalContents;

	/**
	 * This listener is attached to the property bar only when "properties" is clicked, so it must
	 * be set beforehand or the bar gets null.
	 */
	void setPropertyBarCallback(PropertyBar.PropertyBarListener cb) {
		this.propertyBarCallback = cb;
	}

	private String author;

	private StrikeOutTool ui;
	/**
	 * The annotation drawn as selected by drawOnPage; it is assigned only after the selection
	 * render completes, or at once when the page has no view.
	 */
	private DM_Annot currentAnnot;

	private ReaderCore readerController;

	public void setUi(StrikeOutTool ui) {
		this.ui = ui;
	}

	@Override
	public String getName() {
		return "StrikeOut";
	}

	public StrikeOutHandler() {
		// The paints, temporaries and menu list are created once and reused on every selection and
		// draw.
		propertyColors = new int[PropertyBar.defaultColors.length];
		context = AppCore.getInstance().getAppContext();

		borderWidth = AnnotationUtil.getDefaultTabIndex();
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(AnnotationUtil.getScale());
		borderPaint.setPathEffect(AnnotationUtil.newDashEffect());
		tmpRect = new RectF();
		tmpIntRect = new Rect();
		lineStart = new PointF();
		lineEnd = new PointF();

		linePaint = new Paint();
		linePaint.setAntiAlias(true);

		menuItems = new ArrayList<Integer>();
		propertyBarImpl = PropertyBarImp.getInstance();
		propertyBarImpl.setItems(menuItems);

		readerController = AppCore.getInstance().getReadModule();
	}

	@Override
	public DM_RectF getBounds(DM_Annot annot) {
		return annot.getBBox();
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF point) {
		DM_RectF rect = getBounds(annot);
		return rect.contains(point.x, point.y);
	}

	public int getCustomColor() {
		// A stored value of 0 counts as unset and falls back to the first default color.
		int cc = AnnotationUtil.getAnnotIntDefault("Strikeout", "CUSTOMCOLOR");
		return cc != 0 ? cc : PropertyBar.defaultColors[0];
	}

	@Override
	public void setAnnotSelected(final DM_Annot annot, boolean selected) {
		final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();

		originalColor = annot.getColor();
		originalOpacity = annot.getOpacity();
		originalContents = annot.getContents();

		// The border is forced opaque with 0xff000000, while the line takes the low 24 color bits
		// with the opacity in the top byte: color 0x00FF0000 with opacity 0x80 gives 0x80FF0000
		// before the channel swap.
		borderPaint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor()) | 0xff000000);
		linePaint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor() & 0xffffff | annot.getOpacity() << 24));

		propertyBar = AppCore.getInstance().getReadModule().getHost().getPropertyBar();
		propertyBar.setEnabled(false);

		author = annot.getAuthor();
		updateMenuItems(annot);
		propertyBarImpl.setItems(menuItems);
		// The ids match updateMenuItems: 1 copy, 2 delete, 3 reply, 4 hide popup, 6 properties.
		propertyBarImpl.setListener(new PropertyItemListener() {
			@Override
			public void onItemClick(int id) {
				if (id == 1) { // copy text
					ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					cb.setText(annot.getContents());
					AnnotationUtil.showCopyToast(context);
					document.setCurrentAnnot(null, true);
				}
				else if (id == 2) { // delete
					// Delete records an undo item and passes no callback or params.
					removeAnnot(annot, true, false, null, null);
				}
				else if (id == 6) { // properties
					propertyBarImpl.clear();
					propertyBarActive = true;
					System.arraycopy(PropertyBar.defaultColors, 0, propertyColors, 0, propertyColors.length);
					// Slot 0 is refreshed on every open, so a changed custom color shows up.
					propertyColors[0] = getCustomColor();
					propertyBar.setValues(propertyColors);
					// Item 1 takes the channel-swapped color and item 2 the opacity as a percent;
					// item 3 is hidden.
					propertyBar.setValue(1L, PdfUtil.swapRedBlueChannels(annot.getColor()));
					propertyBar.setValue(2L, PdfUtil.alphaToPercent(annot.getOpacity()));
					propertyBar.hideItem(3L);
					RectF rectF = annot.getBBox().toRectF();
					PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
					if (pageView != null) {
						// The same intersects and isRectInPage pair is applied to rectF as before
						// the other positioning and drawing; their return values are not used.
						pageView.intersects(rectF);
						AppCore.getInstance().getReadModule().getReaderView().isRectInPage(pageView.getPageIndex(), rectF);
					}
					propertyBar.showAt(rectF, false);
					propertyBar.setListener(propertyBarCallback);
				}
				else if (id == 3) { // reply
					document.setCurrentAnnot(null, true);
					AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.showPopup(annot);
				}
				else if (id == 4) { // hide popup
					document.setCurrentAnnot(null, true);
					AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.hidePopup(annot);
				}
			}
		});

		// With a page view, currentAnnot is set in the render callback only if this annotation is
		// still the document's current one, so deselecting before the render finishes leaves
		// nothing drawn as selected.
		RectF rectF = annot.getBBox().toRectF();
		PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
		if (pageView != null) {
			pageView.intersects(rectF);
			Rect pvRect = getInsetRect(rectF, 0);
			AppCore.getInstance().getReadModule().getReaderView().isRectInPage(pageView.getPageIndex(), rectF);
			pageView.renderRect(pvRect, selected, false, new DM_Event.EventCallback() {
				@Override
				public void onEvent(DM_Event event, boolean succeed, int error, DM_Page page) {
					if (annot == document.getCurrentAnnot()) {
						currentAnnot = annot;
					}
				}
			});
		}
		else {
			currentAnnot = annot;
		}

		// Without a page view, rectF here is the raw bounding box.
		propertyBarImpl.showAt(rectF);
	}

	@Override
	public void setAnnotVisible(DM_Annot annot, boolean visible) {
		AppCore.getInstance().getReadModule().getReaderView().getDocument();

		propertyBarImpl.clear();
		author = "";

		if (propertyBarActive) {
			propertyBarActive = false;
			propertyBar.dismiss();
		}

		// On an expired page the pending changes and selection state are dropped, without
		// committing or reverting.
		if (annot.getPage().isExpiried()) {
			colorChanged = false;
			currentAnnot = null;
			return;
		}

		// On deselected
		if (colorChanged && visible) {
			// The change is committed only if it differs from the snapshot; modifiedDate is null,
			// so applyModify stamps the current date and applies argbColor.
			if (originalColor != argbColor || originalOpacity != opacity)
				applyModify(annot, rgbColor, opacity, null, true, false, null, null);
		}
		else if (colorChanged) {
			// Not visible: the in-place preview is reverted to the snapshot, and no undo item is
			// recorded.
			annot.setColor(originalColor);
			annot.setOpacity(originalOpacity);
		}
		colorChanged = false;

		if (visible) {
			PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
			if (pageView != null) {
				RectF rectF = annot.getBBox().toRectF();
				pageView.intersects(rectF);
				// currentAnnot is cleared only once the re-render finishes, so the border stays
				// until then.
				pageView.renderRect(getInsetRect(rectF, 0), visible, false, new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean succeed, int error, DM_Page page) {
						currentAnnot = null;
					}
				});
			}
			return;
		}
		currentAnnot = null;
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		return true;
	}

	@Override
	public void onDocEvent(int type, AnnotProperties props, boolean addUndo, boolean associate, DM_Event.EventCallback callback, AppParams params) {
		if (ui != null) {
			if (props instanceof QuadPointsProvider) {
				ui.createAnnotFromProperties(type, addUndo, props, null, props.getBBox(), null, associate, callback, params);
			}
			else {
				TextMarkupBase tb = TextMarkupBase.class.cast(props);
				PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(props.getPageIndex());
				ui.setReplaceParams(props.getSubject(), tb.getReplyType(), tb.getReplyTo(), tb.getColor(), tb.getOpacity(), tb.getIntent());
				ui.commitSelection(pageView, tb.getSelector(), callback);
			}
		}
	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties props, boolean addUndo, boolean associate, DM_Event.EventCallback callback, AppParams params) {
		if (props == null) {
			return;
		}

		originalColor = annot.getColor();
		originalOpacity = annot.getOpacity();
		originalContents = annot.getContents();

		annot.setContents(props.getContents());
		annot.setAuthor(props.getAuthor());

		if (currentAnnot == annot) {
			int ccolor = props.getColor();
			borderPaint.setColor(PdfUtil.swapRedBlueChannels(ccolor));
			linePaint.setColor(PdfUtil.swapRedBlueChannels(ccolor & 0xffffff | props.getOpacity() << 24));
		}
		applyModify(annot, props.getColor(), props.getOpacity(), props.getModifiedDate(), addUndo, associate, callback, params);
	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean addUndo, boolean associate, DM_Event.EventCallback callback, AppParams params) {
		removeAnnot(annot, addUndo, associate, callback, params);
	}

	@Override
	public int handleEvent(int type, AppParams params, AppParams result) {
		return 10;
	}

	/**
	 * There are two modes. With a null modifiedDate (a local edit) the annotation gets argbColor
	 * and keeps the opacity already set by setColor or setOpacity. Otherwise it gets opacity << 24
	 * | color and that opacity: color 0x0000FF with opacity 0x40 gives 0x400000FF.
	 */
	private void applyModify(final DM_Annot annot, final int color, final int opacity, final String modifiedDate, final boolean addUndo, boolean associate, final DM_Event.EventCallback callback, final AppParams AppParams) {
		final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		// Without a page it returns early, and the callback is never invoked.
		if (annot.getPage() == null)
			return;

		String newDate;
		if (modifiedDate == null) {
			newDate = PdfUtil.currentPdfDate();
			annot.setColor(argbColor);
		}
		else {
			newDate = modifiedDate;
			annot.setColor(opacity << 24 | color);
			annot.setOpacity(opacity);
		}
		annot.setModifiedDate(newDate);

		// Redo values come from the arguments and the current contents, undo values from the
		// snapshot, so the snapshot must be taken before the annotation is changed.
		final STO_ModifyUndoItem undoItem = new STO_ModifyUndoItem();
		undoItem.setCurrentValue(annot);
		undoItem.mRedoColor = color;
		undoItem.mRedoOpacity = opacity;
		undoItem.mRedoContents = annot.getContents();
		undoItem.mUndoColor = originalColor;
		undoItem.mUndoOpacity = originalOpacity;
		undoItem.mUndoContents = originalContents;

		STO_ModifyEvent event = new STO_ModifyEvent(undoItem);
		// The event name matches getName. On success the page is notified and the document marked
		// modified; with addUndo the item is pushed, otherwise the area is re-rendered now. The
		// caller's callback runs whether or not the event succeeded.
		readerController.getToolManager().postEvent(2, "StrikeOut", event, document, associate, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean succeed, int error, DM_Page page) {
				if (succeed) {
					page.retain();
					document.setModified(true);
					page.modifiedAnnot(annot, AppParams);
					if (addUndo) {
						document.addUndoItem(undoItem);
					}
					else {
						PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
						if (pageView != null) {
							RectF rectF = annot.getBBox().toRectF();
							pageView.intersects(rectF);
							pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);
						}
					}
					page.release();
				}
				if (callback != null) {
					callback.onEvent(event, succeed, error, page);
				}
			}

		});
	}

	private void removeAnnot(final DM_Annot annot, final boolean addUndo, boolean associate, final DM_Event.EventCallback callback, final AppParams AppParams) {
		// The selection is cleared first, with false as the second argument; the cast below fails
		// for annotations that are not STO_Annot.
		final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();

		if (annot == document.getCurrentAnnot()) {
			document.setCurrentAnnot(null, false);
		}

		STO_Annot stoa = (STO_Annot) annot;

		final DM_Page page = annot.getPage();
		// This retain covers only the building of the undo item and is released at the end of the
		// method; the callback retains and releases the page on its own.
		page.retain();

		final STO_DeleteUndoItem undoItem = new STO_DeleteUndoItem();
		// The undo item captures everything needed to recreate the annotation, including a copy of
		// the box, the rects and the quads; its modified date is the time of deletion.
		undoItem.setCurrentValue(annot);

		undoItem.mPageIndex = page.getPageIndex();
		undoItem.mNM = annot.getNM();
		undoItem.mFlags = annot.getFlags();
		undoItem.mAuthor = annot.getAuthor();
		RectF rectF = annot.getBBox().toRectF();
		undoItem.mBBox = new DM_RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
		undoItem.mColor = annot.getColor();
		undoItem.mContents = annot.getContents();
		undoItem.mModifiedDate = PdfUtil.currentPdfDate();
		undoItem.mOpacity = annot.getOpacity();
		undoItem.mType = annot.getType();
		undoItem.mRectCount = stoa.mRectCount;
		undoItem.setRectFs(stoa.getRectFs());
		undoItem.setQuadPoints(stoa.getQuadPoints());

		STO_DeleteEvent event = new STO_DeleteEvent(undoItem);
		readerController.getToolManager().postEvent(2, "StrikeOut", event, document, associate, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean succeed, int error, DM_Page page) {
				// Unlike applyModify, the area is re-rendered on success whether or not an undo
				// item is added, and the page is released only after the caller's callback.
				page.retain();
				if (succeed) {
					page.removedAnnot(annot, AppParams);
					document.setModified(true);
					if (addUndo) {
						document.addUndoItem(undoItem);
					}
					PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
					if (pageView != null) {
						RectF rectF = annot.getBBox().toRectF();
						pageView.intersects(rectF);
						pageView.renderRect(PdfUtil.rectFToRect(rectF), true, false, null);
					}
				}
				if (callback != null) {
					callback.onEvent(event, succeed, error, page);
				}
				page.release();
			}
		});

		page.release();
	}

	@Override
	public boolean onTouchView(final DocView docView, final MotionEvent motionEvent, MotionEvent motionEvent2, int action, PointF point) {
		return false;
	}

	@Override
	public boolean onTouchPage(final PageView pageView, final MotionEvent motionEvent, MotionEvent motionEvent2, int action, PointF point, DM_Annot annot) {
		DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();

		PointF pt = new PointF(point.x, point.y);
		// The point is copied so the caller's point is untouched; the boolean result is ignored.
		pageView.isPointOnPage(pt);
		switch (action) {
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		default:
			switch (action) {
			case 100:
				// select or deselect the annotation; group replies select their root
				if (annot == document.getCurrentAnnot()) {
					// Tapping the selected annotation again deselects it only if the tap is on
					// another page or outside its box.
					if (pageView.getPageIndex() != annot.getPage().getPageIndex() || !hitTest(annot, pt)) {
						document.setCurrentAnnot(null, true);
					}
				}
				else {
					// A reply of type "group" with a non-empty replyTo selects its root, looked up
					// on the same page.
					if (annot.getReplyTo() != null && annot.getReplyType() != null && !"".equals(annot.getReplyTo()) && "group".equalsIgnoreCase(annot.getReplyType())) {
						DM_Annot root = annot.getPage().getAnnot(annot.getReplyTo());
						document.setCurrentAnnot(root, true);
					}
					else {
						document.setCurrentAnnot(annot, true);
					}
				}
				return true;
			case 101:
				return false;
			default:
				return false;
			}
		}
	}

	/**
	 * The rect is rounded outward to integers, then grown by inset on every side: (10.2, 5.7,
	 * 20.1, 8.0) with inset 2 becomes (10, 5, 21, 8) and then (8, 3, 23, 10).
	 */
	private Rect getInsetRect(RectF rect, int inset) {
		Rect insetRect = new Rect();
		rect.roundOut(insetRect);
		insetRect.inset(-inset, -inset);
		return insetRect;
	}

	@Override
	public void drawOnPage(final PageView pageView, Canvas canvas, DM_Annot annot) {
		if (annot == null) {
			return;
		}
		if (annot.getPage().getPageIndex() != pageView.getPageIndex())
			return;

		if (currentAnnot == annot) {
			RectF rectF = annot.getBBox().toRectF();
			pageView.intersects(rectF);
			Rect selectRect = getInsetRect(rectF, borderWidth);
			canvas.save();
			canvas.drawRect(selectRect, borderPaint);
			canvas.restore();
			Rect clip = canvas.getClipBounds();
			int i = 0;
			// Rects and quads are paired by index: i advances even for skipped rects to keep them
			// aligned, and rects beyond the quad count are not drawn.
			ArrayList<RectF> rectFs = ((STO_Annot) currentAnnot).getRectFs();
			ArrayList<Quad> quadPoints = ((STO_Annot) currentAnnot).getQuadPoints();
			for (RectF rectF2 : rectFs) {
				tmpRect.set(rectF2);
				pageView.intersects(tmpRect);
				tmpRect.round(tmpIntRect);
				if (tmpIntRect.intersect(clip) && i < quadPoints.size()) {
					Quad quadPoint = quadPoints.get(i);
					// The stroke width is set per quad from its top-left and bottom-left y.
					PointMath.applyStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, linePaint, quadPoint.topLeft.y, quadPoint.bottomLeft.y);
					// The line runs from the midpoint of the left edge to the midpoint of the
					// right edge: topLeft y 10 and bottomLeft y 20 give a start y of 15.
					lineStart.set((quadPoint.topLeft.x + quadPoint.bottomLeft.x) / 2, (quadPoint.topLeft.y + quadPoint.bottomLeft.y) / 2);
					lineEnd.set((quadPoint.topRight.x + quadPoint.bottomRight.x) / 2, (quadPoint.topRight.y + quadPoint.bottomRight.y) / 2);
					// The quad points go through toViewPoint, while the rects above go through
					// intersects.
					pageView.toViewPoint(lineStart);
					pageView.toViewPoint(lineEnd);
					canvas.save();
					canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, linePaint);
					canvas.restore();
				}
				i++;
			}
		}
	}

	@Override
	public void drawOnView(DocView docView, Canvas canvas) {
		DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		final DM_Annot annot = doc.getCurrentAnnot();

		if (annot != null && annot.getAnnotHandler() == this) {
			tmpRect.set(annot.getBBox().toRectF());
			PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
			if (pageView != null) {
				pageView.intersects(tmpRect);
				docView.isRectInPage(pageView.getPageIndex(), tmpRect);
				if (propertyBarActive)
					propertyBar.updateRect(tmpRect);
				propertyBarImpl.updateRect(tmpRect);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The back key deselects and is consumed only while the tool manager's view state is this
		// handler.
		if (AppCore.getInstance().getReadModule().getToolManager().getViewState() == this) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Previews a new color in place, keeping the current opacity; an unchanged color is a no-op
	 * and does not set colorChanged. The commit happens later in setAnnotVisible.
	 */
	public void setColor(int color) {
		DM_Document doc = readerController.getReaderView().getDocument();
		DM_Annot annot = doc.getCurrentAnnot();
		if (annot == null) {
			return;
		}
		// The incoming color is channel-swapped and reduced to RGB, then the annotation's opacity
		// goes in the top byte.
		rgbColor = PdfUtil.swapRedBlueChannels(color) & 0xffffff;
		opacity = annot.getOpacity();
		argbColor = rgbColor | opacity << 24;
		if (annot.getColor() != argbColor) {
			colorChanged = true;
			annot.setColor(argbColor);
			annot.setOpacity(opacity);
		}
		else {
			return;
		}
		// The line paint keeps the translucent color, while the border is forced opaque.
		int color2 = PdfUtil.swapRedBlueChannels(argbColor);
		borderPaint.setColor(color2 | 0xff000000);
		linePaint.setColor(color2);
		refreshAnnotRect(annot);
	}

	private void refreshAnnotRect(DM_Annot annot) {
		PageView pageView = readerController.getReaderView().getPageView(annot.getPage().getPageIndex());
		if (pageView == null)
			return;

		RectF rectF = annot.getBBox().toRectF();
		pageView.intersects(rectF);
		Rect selectRect = getInsetRect(rectF, borderWidth);
		// The area is grown one pixel beyond the border so the dashed stroke's edges are repainted
		// too.
		selectRect.inset(-1, -1);
		pageView.invalidate(selectRect);
	}

	/**
	 * Previews a new opacity in place, keeping the annotation's RGB unswapped; only the opacity is
	 * compared, so an equal opacity returns without changes.
	 */
	public void setOpacity(int opacity) {
		DM_Document doc = readerController.getReaderView().getDocument();
		DM_Annot annot = doc.getCurrentAnnot();
		if (annot == null) {
			return;
		}
		rgbColor = annot.getColor() & 0xffffff;
		this.opacity = opacity;
		argbColor = rgbColor | this.opacity << 24;
		if (annot.getOpacity() != this.opacity) {
			colorChanged = true;
			annot.setColor(argbColor);
			annot.setOpacity(this.opacity);
		}
		else {
			return;
		}
		int color2 = PdfUtil.swapRedBlueChannels(argbColor);
		borderPaint.setColor(color2 | 0xff000000);
		linePaint.setColor(color2);
		refreshAnnotRect(annot);
	}

	/**
	 * Copy comes first when the document allows it. If annotations can't be added, only reply is
	 * offered. Shared-review annotations owned by someone else get reply and hide popup. Otherwise
	 * the menu is properties, reply, hide popup, delete. Reply and hide popup are left out
	 * whenever the file descriptor's page field equals 3.
	 */
	public void updateMenuItems(DM_Annot annot) {
		DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		menuItems.clear();
		if (AppCore.getInstance().getReadModule().getReaderView().getDocument().canCopy()) {
			menuItems.add(1); // copy text
		}
		if (!document.canAddAnnot()) {
			if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3)
				menuItems.add(3); // reply
		}
		else if (document.isShareReviewFile() && PdfUtil.isAnnotNotOwnedByUser(AppCore.getInstance().getReadModule().getReaderView().getDocument(), annot)) {
			if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3) {
				menuItems.add(3); // reply
				menuItems.add(4); // hide popup
			}
		}
		else {
			menuItems.add(6); // properties
			if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3) {
				menuItems.add(3); // reply
				menuItems.add(4); // hide popup
			}
			menuItems.add(2); // delete
		}
	}

	/**
	 * After this, a later "properties" click attaches a null listener to the bar.
	 */
	public void clearPropertyBarCallback() {
		propertyBarCallback = null;
	}
}
