/*
 * Handles an underline annotation that already exists: selecting it, drawing its selection box and
 * underline strokes, editing colour and opacity from the property bar, and deleting or modifying
 * it through events posted to the tool manager with undo records. Selection captures the
 * annotation's colour, opacity and contents into the undo fields. setColor and setOpacity change
 * the annotation in place and set modified, and setAnnotVisible then either posts that change or
 * restores the captured values. pendingAnnot links selection to drawing: it is set once the
 * selected annotation has rendered, and drawOnPage paints only for it. Creating annotations is
 * passed on to the UnderlineToolHandler given through setAnnotManager.
 */
package com.ralderia.annot.tm.underline;

import com.ralderia.annot.tm.Quad;
import android.annotation.SuppressLint;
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
import com.ralderia.view.propertybar.imp.PropertyBarImp;
import com.ralderia.view.propertybar.PropertyBarHelper.PropertyItemListener;

import java.util.ArrayList;

@SuppressLint("WrongCall")
/**
 * 下划线处理类
 */
public class UnderlineHandler implements AnnotHandler {
	/**
	 * Creates annotations for onDocEvent; while it is null, onDocEvent does nothing.
	 */
	private UnderlineToolHandler annotManager;
	private ReaderCore docController;
	/**
	 * Set by setColor and setOpacity when they change the current annotation; read and cleared by
	 * setAnnotVisible.
	 */
	private boolean modified;
	private boolean propertyBarShown;
	private PropertyBar propertyBar;
	/**
	 * Last edit from setColor or setOpacity: colorRgb is the 24-bit colour, opacity the alpha
	 * byte, and colorArgb both combined with opacity in the top byte.
	 */
	private int colorRgb;
	private int colorArgb;
	private int opacity;
	/**
	 * Colour, opacity and contents captured on selection or in onAnnotEvent; they form the undo
	 * side of a modify record and are the values restored when an edit is dropped.
	 */
	private int undoColor;
	private int undoOpacity;
	private String undoContents;
	private PropertyBar.PropertyBarListener propertyBarListener;
	private PropertyBarImp propertyBarImpl;
	private ArrayList<Integer> menuItems;
	private String author;

	/**
	 * Listener attached to the property bar when the menu opens it.
	 */
	void setPropertyBarListener(PropertyBar.PropertyBarListener listener) {
		propertyBarListener = listener;
	}

	
	/**
	 * Annotation whose dashed box and underline strokes drawOnPage paints; it is only set for an
	 * annotation that is still current when its render finishes.
	 */
	private DM_Annot pendingAnnot;
	/**
	 * Dashed paint for the selection box; linePaint draws the underline strokes with the
	 * annotation's opacity.
	 */
	private Paint strokePaint = new Paint();
	private Context context;

	/**
	 * Scratch objects reused on every draw instead of allocating new ones.
	 */
	private RectF tempRect;
	private Rect tempBounds;
	private PointF lineStart, lineEnd;
	private Paint linePaint;

	/**
	 * Amount by which the selection box is grown on each side around the bounding box when it is
	 * drawn and invalidated.
	 */
	private int inset = AnnotationUtil.getDefaultTabIndex();

	public UnderlineHandler() {
		context = AppCore.getInstance().getAppContext();

		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(AnnotationUtil.getScale());
		strokePaint.setPathEffect(AnnotationUtil.newDashEffect());

		tempRect = new RectF();
		tempBounds = new Rect();
		lineStart = new PointF();
		lineEnd = new PointF();
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setDither(true);

		menuItems = new ArrayList<Integer>();
		propertyBarImpl = PropertyBarImp.getInstance();
		propertyBarImpl.setItems(menuItems);
		docController = AppCore.getInstance().getReadModule();
	}

	public void setAnnotManager(UnderlineToolHandler annotManager) {
		this.annotManager = annotManager;
	}

	@Override
	public DM_RectF getBounds(DM_Annot annot) {
		return annot.getBBox();
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		return true;
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF point) {
		return getBounds(annot).contains(point.x, point.y);
	}

	public int getCustomColor() {
		int customColor = AnnotationUtil.getAnnotIntDefault("Underline", "CUSTOMCOLOR");
		// A stored value of 0 means no custom colour, so the first default colour is used instead.
		return (customColor == 0) ? PropertyBar.defaultColors[0] : customColor;
	}

	/**
	 * Colour choices for the property bar: the default colours, with slot 0 replaced by the custom
	 * colour each time the bar opens.
	 */
	private int[] colorOptions = new int[PropertyBar.defaultColors.length];
	
	@Override
	public void setAnnotSelected(final DM_Annot annot, boolean selected) {
		final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		// The starting values are captured so that a later colour or opacity edit can be undone or
		// discarded.
		undoColor = annot.getColor();
		undoOpacity = annot.getOpacity();
		undoContents = annot.getContents();
		// The box is forced fully opaque. The underline keeps the annotation's RGB with its
		// opacity in the top byte, e.g. colour 0x123456 and opacity 128 give 0x80123456 before the
		// channel conversion.
		strokePaint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor()) | 0xff000000);
		linePaint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor() & 0xffffff | (annot.getOpacity() << 24)));
		propertyBar = AppCore.getInstance().getReadModule().getHost().getPropertyBar();
		propertyBar.setVisible(false);
		author = annot.getAuthor();
		// Menu contents depend on document permissions and ownership, so they are rebuilt on each
		// selection.
		buildMenuItems(annot);
		propertyBarImpl.setItems(menuItems);
		// 注释被选中弹出框的监听
		propertyBarImpl.setItemListener(new PropertyItemListener() {
			@Override
			public void onItemSelected(int iTag) {
				// Tags match buildMenuItems: 1 copies the contents to the clipboard, 2 deletes
				// with undo, 3 opens the comment popup, 4 the reply popup, and 6 the colour and
				// opacity bar; copy, comment and reply deselect the annotation first.
				if (iTag == 1) {
					ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					manager.setText(annot.getContents());
					AnnotationUtil.showCopyToast(context);
					document.setCurrentAnnot(null, true);
				} else if (iTag == 2) {
					deleteAnnot(annot, true, false, null, null);
				}else if (iTag == 3) {
				    document.setCurrentAnnot(null, true);
					AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null,true);
					AnnotPopupHelper.showComment(annot);
				}else if (iTag == 4) {
				    document.setCurrentAnnot(null, true);
				  AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, true);
					AnnotPopupHelper.showReply(annot);
				}else if (iTag == 6) {
					propertyBarImpl.clear();
					propertyBarShown = true;
					System.arraycopy(PropertyBar.defaultColors, 0, colorOptions, 0, colorOptions.length);
					colorOptions[0] = getCustomColor();
					propertyBar.setColorOptions(colorOptions);
					// The bar is seeded with the annotation's current colour and with its opacity
					// converted to a percentage.
					propertyBar.setPropertyValue(PropertyBar.PROPERTY_COLOR, PdfUtil.swapRedBlueChannels(annot.getColor()));
					propertyBar.setPropertyValue(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(annot.getOpacity()));
					propertyBar.hideItem(3L);
					RectF rectF = annot.getBBox().toRectF();
					PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
					if (pageView != null) {
						pageView.intersects(rectF);
						AppCore.getInstance().getReadModule().getReaderView().isRectInPage(pageView.getPageIndex(), rectF);
					}
					propertyBar.showAt(rectF, false);
					// The listener is the one given through setPropertyBarListener; after
					// clearPropertyBarListener it is null.
					propertyBar.setListener(propertyBarListener);
				}
			}
		});
		RectF rectF = annot.getBBox().toRectF();
		PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
		if (pageView != null) {
			pageView.intersects(rectF);

			Rect clipRect = expandRect(rectF, 0);

			AppCore.getInstance().getReadModule().getReaderView().isRectInPage(pageView.getPageIndex(), rectF);
			// pendingAnnot is only set after the render completes and only if this annotation is
			// still current, so a selection that changed meanwhile draws no box.
			pageView.renderRect(clipRect, selected, false, new DM_Event.EventCallback() {

				@Override
				public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
					if (annot == document.getCurrentAnnot()) {
						pendingAnnot = annot;
					}
				}
			});
		} else {
			// With no page view nothing renders, so the box is armed at once.
			pendingAnnot = annot;
		}

		propertyBarImpl.setBounds(rectF);
	}

	@Override
	public void setAnnotVisible(final DM_Annot annot, boolean visible) {
		final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		// Leaving the annotation closes the menu and any open property bar.
		propertyBarImpl.clear();
		author = "";
		if (propertyBarShown) {
			propertyBarShown = false;
			propertyBar.dismiss();
		}

		// Pages that have expired are skipped entirely; no modify is posted and the pending
		// outline and change flag are dropped.
		if (annot.getPage().isExpiried()) {
			modified = false;
			pendingAnnot = null;
			return;
		}

		if (modified && visible) {
			// The edit is posted, and its undo record added, only when the colour or opacity
			// really differs from the captured values.
			if (undoColor != colorArgb || undoOpacity != opacity) {
				modifyAnnot(annot, colorRgb, opacity, null, true, false,null,null);
			}
		} else if (modified) {
			// Otherwise the in-place edit is discarded by restoring the captured colour and
			// opacity.
			annot.setColor(undoColor);
			annot.setOpacity(undoOpacity);
			modified = false;
		}

		if (visible) {
			modified = false;
			PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
			if (pageView != null) {
				RectF rectF = annot.getBBox().toRectF();
				pageView.intersects(rectF);

				Rect clipRect = expandRect(rectF, 0);
				
				// After the redraw, pendingAnnot is dropped unless it is the current annotation
				// again.
				pageView.renderRect(clipRect, visible, false, new DM_Event.EventCallback() {

					@Override
					public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
						if (pendingAnnot != document.getCurrentAnnot()) {// 不是当前选中的注释
							pendingAnnot = null;
						}
					}
				});
			}
			return;
		}
		// When the flag is false no redraw is requested, and the box stops being drawn at once.
		pendingAnnot = null;
	}
	
	
	/**
	 * Applies a colour and opacity change, posts it as a modify event and, on success, records
	 * undo or re-renders. A null modifiedDate marks an edit made through this handler: the date is
	 * stamped now and the colour taken from colorArgb. A given date comes from onAnnotEvent, and
	 * then the colour and opacity arguments are combined, e.g. 0x00FF00 with opacity 255 gives
	 * 0xFF00FF00. Once the event is posted, the caller's callback runs whether or not it
	 * succeeded.
	 */
	private void modifyAnnot(final DM_Annot annot, int color, int opacity,
			String modifiedDate, final boolean recordUndo, boolean sync,final DM_Event.EventCallback callback,final AppParams params) {
        final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		// An annotation not attached to a page is left untouched, and no callback is called.
		if (annot.getPage() == null)
			return;
		
		if (modifiedDate == null) {
			modifiedDate = PdfUtil.currentPdfDate();
			annot.setColor(colorArgb);
		} else {
			int annotColor = color | (opacity << 24);
			annot.setColor(annotColor);
			annot.setOpacity(opacity);
		}

		annot.setModifiedDate(modifiedDate);
		
		// The redo side holds the new values; the undo side holds the values captured at selection
		// or in onAnnotEvent.
		final UNL_ModifyUndoItem undoItem = new UNL_ModifyUndoItem();
		undoItem.setCurrentValue(annot);

		undoItem.mRedoColor = color;
		undoItem.mRedoOpacity = opacity;
		undoItem.mRedoContents = annot.getContents();
		undoItem.mUndoColor = undoColor;
		undoItem.mUndoOpacity = undoOpacity;
		undoItem.mUndoContents = undoContents;

		final UNL_ModifyEvent event = new UNL_ModifyEvent(undoItem);
		docController.getToolManager().postEvent(2, "Underline", event, document, sync, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean succeeded, int error,
					DM_Page page) {
				if (succeeded) {
					page.retain();
					document.setModified(true);
					page.modifiedAnnot(annot, params);
					// When undo is recorded no redraw is requested here; without it the bounding
					// box is re-rendered directly.
					if (recordUndo) {
						document.addUndoItem(undoItem);
					} else {
						PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
						if (pageView != null) {
							RectF rect = annot.getBBox().toRectF();
							pageView.intersects(rect);
							pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, null);
						}
					}
					page.release();
				}
				if (callback!=null) {
					callback.onEvent(event, succeeded, error, page);
				}
			}
		});
	}
	
	/**
	 * Deletes an underline by posting a delete event that carries a full snapshot of it, so undo
	 * can recreate it with its rectangles and quads. The annotation must be a UNL_Annot, or the
	 * cast fails.
	 */
	private void deleteAnnot(final DM_Annot annot, final boolean addUndo,
			boolean sync, final DM_Event.EventCallback callback,final AppParams params) {
        final DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		// Deselect first so no box or menu stays on an annotation that is being removed.
		if (annot == document.getCurrentAnnot()) {
			document.setCurrentAnnot(null, false);
		}

		UNL_Annot UNL_Annot = (UNL_Annot) annot;
		DM_Page page = annot.getPage();
		// The page is held while the snapshot is read and released once the event is posted; the
		// callback retains it separately.
		page.retain();

		final UNL_DeleteUndoItem deleteItem = new UNL_DeleteUndoItem();
		deleteItem.setCurrentValue(annot);

		deleteItem.mPageIndex = annot.getPage().getPageIndex();
		deleteItem.mNM = annot.getNM();
		deleteItem.mFlags = annot.getFlags();
		deleteItem.mAuthor = annot.getAuthor();
		RectF rectF = annot.getBBox().toRectF();
		deleteItem.mBBox = new DM_RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
		deleteItem.mColor = annot.getColor();
		deleteItem.mContents = annot.getContents();
		// The snapshot's modified date is the time of deletion, not the annotation's own date.
		deleteItem.mModifiedDate = PdfUtil.currentPdfDate();
		deleteItem.mOpacity = annot.getOpacity();
		deleteItem.mType = annot.getType();
		deleteItem.mRectCount = UNL_Annot.mRectCount;	
		deleteItem.setRectFs(UNL_Annot.getRectFs());
		deleteItem.setQuadPoints(UNL_Annot.getQuadPoints());

		final UNL_DeleteEvent event = new UNL_DeleteEvent(deleteItem);
		docController.getToolManager().postEvent(2, "Underline", event, document, sync, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean succeeded, int error,
					DM_Page page) {
				page.retain();
				if (succeeded) {
					page.removedAnnot(annot, params);
					document.setModified(true);
					if (addUndo) {
						document.addUndoItem(deleteItem);
					}
					PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
					if (pageView != null) {
						RectF rect = annot.getBBox().toRectF();
						pageView.intersects(rect);
						pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, null);
					}
				}
				// The caller's callback runs on failure too, and before the page is released.
				if (callback!=null) {
					callback.onEvent(event, succeeded, error, page);
				}
				page.release();
			}
		});
		page.release();
	}

	

	/**
	 * Creates an underline. Properties that provide quad points are added with their bounding box;
	 * anything else must be a TextMarkupBase and is built from its text selector on its page's
	 * view.
	 */
	@Override
	public void onDocEvent(int event, AnnotProperties props, boolean addUndo, boolean sync,final DM_Event.EventCallback callback,final AppParams params) {
		if (annotManager != null) {
			if (props instanceof QuadPointsProvider) {
				
				QuadPointsProvider propertiesProvider = (QuadPointsProvider) props;
				DM_RectF innerRect = propertiesProvider.getBBox();
				annotManager.addAnnot(event, addUndo, props, null, innerRect, null,
						sync,callback,params);
			} else {
				TextMarkupBase UNL = (TextMarkupBase) TextMarkupBase.class
						.cast(props);
				
				PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(props.getPageIndex());
				annotManager.addAnnotFromSelector(pageView,
						UNL.getSelector(),callback);
			}
		}
	}

	/**
	 * Deletion is the only action handled.
	 */
	@Override
	public void onAnnotAction(DM_Annot annot, boolean addUndo, boolean sync,final DM_Event.EventCallback callback,final AppParams params) {
		deleteAnnot(annot, addUndo, sync,callback,params);
	}

	
	/**
	 * Down, up and move are never consumed. Action code 100 toggles selection: on the current
	 * annotation it deselects when the point is on another page or outside the bounding box,
	 * otherwise it selects the annotation, and it is consumed either way. Every other code returns
	 * false.
	 */
	@Override
	public boolean onTouchPage(PageView pageView, MotionEvent motionEvent,
			MotionEvent motionEvent2, int action, PointF point, DM_Annot annot) {
		final DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		PointF pvPoint = new PointF(point.x, point.y);
		pageView.isPointOnPage(pvPoint);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			return false;
		case MotionEvent.ACTION_UP:
			return false;
		case MotionEvent.ACTION_MOVE:
			return false;
		}
		switch (action) {
		case 100:
			if (annot == doc.getCurrentAnnot()) {
				// pageView.getPageIndex() is compared with a page index here, the same way drawOnPage
				// uses it.
				if (pageView.getPageIndex() != annot.getPage().getPageIndex() || !hitTest(annot, pvPoint))
					doc.setCurrentAnnot(null, true); // annot is selected, but
														// the point not in
														// annot, deselect annot
			} else {
				doc.setCurrentAnnot(annot, true);
			}
			return true;
		case 101:
			return false;
		}
		return false;
	}

	/**
	 * Rounds outward to whole units, then grows by inset on each side; e.g. (1.2, 2.7, 10.1, 20.0)
	 * with inset 2 becomes (1, 2, 11, 20) and then (-1, 0, 13, 22). With inset 0 it only rounds
	 * outward.
	 */
	private Rect expandRect(RectF rectF,int inset ) {
		Rect clipRect = new Rect();
		rectF.roundOut(clipRect);
		clipRect.inset(-inset, -inset);
		return clipRect;
	}

	@Override
	public void drawOnPage(PageView pageView, Canvas canvas, final DM_Annot annot) {
		if (annot == null) {
            return;
        }
		
		int pageIndex = pageView.getPageIndex();

		// Each page view draws only the annotation that lies on its own page.
		if (annot.getPage().getPageIndex() != pageIndex) {
			return;
		}
		
		if (pendingAnnot == annot) {
			RectF bbox = annot.getBBox().toRectF();

			pageView.intersects(bbox);
			Rect clipRect = expandRect(bbox, inset);
			canvas.save();
			canvas.drawRect(clipRect, strokePaint);
			canvas.restore();

			// Underline strokes are drawn only for rectangles that reach the canvas clip.
			Rect clipBounds = canvas.getClipBounds();
			ArrayList<RectF> pageRects = ((UNL_Annot) pendingAnnot).getRectFs();
			ArrayList<Quad> quads = ((UNL_Annot) pendingAnnot).getQuadPoints();
			int count = 0;

			for (RectF r : pageRects) {
				tempRect.set(r);
				pageView.intersects(tempRect);
				tempRect.round(tempBounds);
				if (tempBounds.intersect(clipBounds))

				{
					// Rectangles and quads are paired by index; count rises for every rectangle,
					// skipped ones included, and a rectangle with no matching quad draws nothing.
					if (count < quads.size()) {
						Quad quad = quads.get(count);

						PointMath.applyStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, linePaint, quad.topLeft.y, quad.bottomLeft.y);
						// A horizontal bottom edge gets a horizontal line an eighth of the height
						// above the bottom, toward the top; e.g. bottom y 100 and top y 116 give y
						// 102, and bottom 116 with top 100 gives 114. Otherwise the line is
						// vertical, an eighth of the width from bottomLeft toward topLeft, running
						// from bottomLeft.y to bottomRight.y.
						if (quad.bottomLeft.y == quad.bottomRight.y) {
							if (quad.topLeft.y > quad.bottomLeft.y) {
								lineStart.x = quad.bottomLeft.x;
								lineStart.y = (quad.topLeft.y - quad.bottomLeft.y)
										/ (8.0f) + quad.bottomLeft.y;
								lineEnd.x = quad.bottomRight.x;
								lineEnd.y = lineStart.y;
							} else {
								lineStart.x = quad.bottomLeft.x;
								lineStart.y = quad.bottomLeft.y
										- (quad.bottomLeft.y - quad.topLeft.y) / (8.0f);
								lineEnd.x = quad.bottomRight.x;
								lineEnd.y = lineStart.y;
							}
						} else {
							if (quad.topLeft.x < quad.bottomLeft.x) {
								lineStart.x = quad.bottomLeft.x
										- (quad.bottomLeft.x - quad.topLeft.x) / (8.0f);
								lineStart.y = quad.bottomLeft.y;
								lineEnd.x = lineStart.x;
								lineEnd.y = quad.bottomRight.y;
							} else {
								lineStart.x = quad.bottomLeft.x + (quad.topLeft.x - quad.bottomLeft.x)
										/ (8.0f);
								lineStart.y = quad.bottomLeft.y;
								lineEnd.x = lineStart.x;
								lineEnd.y = quad.bottomRight.y;
							}
						}
						// The end points pass through pageView.intersects, as the rectangles do,
						// before drawing.
						pageView.intersects(lineStart);
						pageView.intersects(lineEnd);
						
						canvas.save();
						canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x,
						        lineEnd.y, linePaint);
						canvas.restore();
					}
				}
				count++;
			}
		}
	}

	/**
	 * Runs only while the current annotation belongs to this handler: it redraws the menu's
	 * selection bounds and, if the property bar is open, moves the bar to follow the annotation.
	 */
	@Override
	@SuppressLint("WrongCall")
	public void drawOnView(DocView docView, Canvas canvas) {
		DM_Annot annot = AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot();
		if (annot == null || annot.getAnnotHandler() != this) {
			return;
		}

		tempRect.set(annot.getBBox().toRectF());
		PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
		if (pageView != null) {
			pageView.intersects(tempRect);
			docView.isRectInPage(pageView.getPageIndex(), tempRect);
			if (propertyBarShown)
				propertyBar.updateRect(tempRect);
			propertyBarImpl.drawBounds(tempRect);
		}
	}

	/**
	 * Takes the picker colour, keeps the annotation's opacity, and applies the result in place
	 * only when it differs from the current colour. The change is flagged and repainted, but it is
	 * posted or reverted later by setAnnotVisible.
	 */
	public void setColor(int color) {
		DM_Annot annot = docController.getReaderView().getDocument().getCurrentAnnot();
		if (annot == null) {
			return;
		}

		colorRgb = PdfUtil.swapRedBlueChannels(color) & 0xffffff;
		opacity = annot.getOpacity();
		colorArgb = colorRgb | (opacity << 24);

		if (annot.getColor() != colorArgb) {
			modified = true;
			annot.setColor(colorArgb);
			annot.setOpacity(opacity);
			strokePaint.setColor(PdfUtil.swapRedBlueChannels(colorArgb) | 0xff000000);
			linePaint.setColor(PdfUtil.swapRedBlueChannels(colorArgb));
			invalidateAnnot(annot);
		}
	}

	private void invalidateAnnot(DM_Annot annot) {
		PageView pageView = docController.getReaderView().getPageView(
				annot.getPage().getPageIndex());
		if (pageView == null) {
			return;
		}
		RectF bbox = annot.getBBox().toRectF();
		pageView.intersects(bbox);
		Rect clipRect = expandRect(bbox, inset);
		// One more unit on each side beyond the margin used for the drawn box.
		clipRect.inset(-1, -1);
		pageView.updateBounds(clipRect);
	}

	/**
	 * Same as setColor, but keeps the annotation's RGB and replaces its opacity; it acts only when
	 * the opacity changes.
	 */
	public void setOpacity(int opacity) {
		DM_Annot annot = docController.getReaderView().getDocument().getCurrentAnnot();
		if (annot == null) {
			return;
		}

		colorRgb = annot.getColor() & 0xffffff;
		this.opacity = opacity;
		colorArgb = colorRgb | (this.opacity << 24);
		if (annot.getOpacity() != this.opacity) {
			modified = true;
			annot.setColor(colorArgb);
			annot.setOpacity(this.opacity);
			strokePaint.setColor(PdfUtil.swapRedBlueChannels(colorArgb) | 0xff000000);
			linePaint.setColor(PdfUtil.swapRedBlueChannels(colorArgb));
			invalidateAnnot(annot);
		}
	}


	/**
	 * Rebuilds the menu tags: 1 if copying is allowed. When annotations cannot be added, only 3
	 * follows. For a share-review file whose annotation is not the user's, 3 and 4 follow.
	 * Otherwise 6, 3, 4 and 2 follow. Tags 3 and 4 are left out whenever the file descriptor's
	 * page equals 3.
	 */
	public void buildMenuItems(DM_Annot annot) {
		DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		menuItems.clear();
		if (AppCore.getInstance().getReadModule().getReaderView().getDocument().canCopy()){
			menuItems.add(1);
		}

		if (!document.canAddAnnot()){
			if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3)
				menuItems.add(3);
		}else{
			if (document.isShareReviewFile() && PdfUtil.isAnnotNotOwnedByUser(AppCore.getInstance().getReadModule().getReaderView().getDocument(), annot)) {
			    if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3) {
			        menuItems.add(3);
	                menuItems.add(4);
			    }
			} else {
				menuItems.add(6);
				if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3) {
				    menuItems.add(3);
				    menuItems.add(4);
				}
				menuItems.add(2);
			}
		}
	}

	/**
	 * Applies properties supplied from outside; null properties are ignored. Otherwise the current
	 * values are captured for undo and contents and author are set directly. The paints follow the
	 * new colour while the annotation is boxed, and colour and opacity go through modifyAnnot with
	 * the supplied date.
	 */
	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties props, boolean addUndo, boolean sync,final DM_Event.EventCallback callback,final AppParams params) {
		if (props == null) {
			return;
		}

		undoColor = annot.getColor();
		undoOpacity = annot.getOpacity();
		undoContents = annot.getContents();
	

		annot.setContents(props.getContents());
		annot.setAuthor(props.getAuthor());

		if (pendingAnnot == annot) {
			strokePaint.setColor(PdfUtil.swapRedBlueChannels(props.getColor()));
			linePaint.setColor(PdfUtil.swapRedBlueChannels(props.getColor()
							& 0xffffff | (props.getOpacity() << 24)));
		}

		modifyAnnot(annot, props.getColor(), props.getOpacity(),props.getModifiedDate(), addUndo, sync,callback,params);
	}

	@Override
	public boolean onTouchView(DocView docView, MotionEvent motionEvent, MotionEvent motionEvent2, int action, PointF point) {
			return false;
	}

	/**
	 * Back deselects the annotation only when this handler is the tool manager's current one, and
	 * the key is then consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final DocView readerView = AppCore.getInstance().getReadModule().getReaderView();
		if (AppCore.getInstance().getReadModule().getToolManager().getCurrentAnnotHandler() != this) {
			return false;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			final DM_Document document = readerView.getDocument();
			document.setCurrentAnnot(null, true);
			return true;
		default:
			break;
		}

		return false;
	}

	public void clearPropertyBarListener() {
		propertyBarListener = null;
	}
	
	/**
	 * Same tag that this handler uses for the events it posts.
	 */
	@Override
	public String getName() {
		return "Underline";
	}

	/**
	 * Returns the constant 10 for every event type.
	 */
	@Override
	public int handleEvent(int eventType, AppParams param1, AppParams param2) {
		return 10;
	}
}
