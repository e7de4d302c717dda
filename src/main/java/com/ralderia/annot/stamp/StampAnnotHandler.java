/*
 * Handles stamp annotations in the reader. It draws eight resize handles and a dashed outline
 * around the current stamp, resizes the stamp by a handle or moves it by its body on touch, and
 * keeps a property-bar menu for comment, reply and delete over it. setAnnotSelected snapshots the
 * stamp into the old* fields. onTouchPage tracks a drag in anchorPoint and currentPoint, which
 * drawOnPage and drawOnView read to draw the live frame. Release writes the new box locally
 * through modifyAnnot, which sets pendingChange, and setAnnotVisible then commits that change or
 * restores the snapshot. Deletion and property edits run as tool-manager events that carry undo
 * items.
 */
package com.ralderia.annot.stamp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.annot.circle.CircleLogger;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Selection state is per instance, but handleRadius and boundsPadding are static, so a rescale by
 * setAnnotSelected or a reset by setAnnotVisible on one instance affects all of them. Handle codes
 * used throughout run clockwise from the top-left corner: 1 top-left, 2 top-middle, 3 top-right, 4
 * right-middle, 5 bottom-right, 6 bottom-middle, 7 bottom-left, 8 left-middle. Code 9 is a body
 * move and -1 means none.
 */
public class StampAnnotHandler implements AnnotHandler {

    /**
     * dragging is true from an ACTION_DOWN that hit a handle or the body until the drag state is
     * reset on release or cancel. dragHandle is the raw result of hitTestHandle, and activeHandle
     * is the code that the move, release and draw code switch on.
     */
    private boolean dragging = false;
    private int dragHandle = -1;
    private int activeHandle = -1;
    /**
     * Half the side of the square touch area around each handle centre in hitTestHandle, so 20
     * gives a 40 by 40 target. It is not scaled to the display.
     */
    private static float hitSlop = 20.0f;
    private Context context;
    private AppCore app;
    private ReaderCore reader;
    private ImageView imageView;
    /**
     * Touch point of the latest ACTION_DOWN or event 100, after being passed to
     * pageView.isPointOnPage. It is used to test whether the touch is inside the stamp body.
     */
    private PointF touchDownPoint = new PointF(0, 0);
    /**
     * Values captured in setAnnotSelected; onAnnotEvent also refreshes them, except contents and
     * stamp type. modifyAnnot copies them into the undo item as the old values, and
     * setAnnotVisible compares against them or restores them.
     */
    private int oldColor;
    private float oldLineWidth;
    private int oldOpacity;
    private DM_RectF oldBBox;
    private String oldContents;
    private int oldStampType;
    /**
     * Set by every modifyAnnot call. It is cleared in setAnnotSelected and, unless the page is
     * expired, in setAnnotVisible, and it tells setAnnotVisible that the stamp changed while
     * selected.
     */
    private boolean pendingChange;
    /**
     * strokePaint and dashPaint get their colour and width in drawOnPage; their dash effect and
     * dash width come from AnnotationUtil.
     */
    private Paint strokePaint;
    private Paint dashPaint;
    /**
     * Stamp box after pageView.intersects, shrunk by half of handleInset. ACTION_MOVE reads the
     * fixed edges of a handle drag from it, so ACTION_DOWN refreshes it before any moves arrive.
     */
    private RectF annotBounds = new RectF(0, 0, 0, 0);
    /**
     * Taken from AnnotationUtil.getDefaultTabIndex in the constructor and used in drawOnPage as
     * padding on every side of the box.
     */
    private int touchPadding;
    /**
     * anchorPoint is where the drag began and currentPoint is where it is now, clamped by
     * adjustToPage; their difference is the move offset. Both are reset to (0, 0) on release, so
     * with no drag running the offset is zero.
     */
    private PointF anchorPoint, currentPoint;
    /**
     * Menu obtained from the reader host. setAnnotSelected fills it, and the touch and draw code
     * move it with the stamp.
     */
    private PropertyBarHelper propertyBar;
    /**
     * Static and shared by all instances. setAnnotSelected converts it with dp2px and
     * setAnnotVisible resets it to 5, so the value is in pixels only while an annotation is
     * selected.
     */
    private static float handleRadius = 5;
    /**
     * Extra margin added around the redraw area on each move so the handles and outline, which lie
     * outside the box, are repainted. It is in pixels only between setAnnotSelected and
     * setAnnotVisible.
     */
    private static float boundsPadding = 20;
    /**
     * Position of the latest event-100 touch, passed through the reader view's isPointInPage.
     */
    private PointF lastTouchPoint = new PointF(0, 0);
    /**
     * dragBounds is the final box computed on release. oldDragBounds and newDragBounds are the
     * previous and next frames of a move, reused on each move event.
     */
    private RectF dragBounds = new RectF();
    private RectF oldDragBounds = new RectF(0, 0, 0, 0);
    private RectF newDragBounds = new RectF(0, 0, 0, 0);
    /**
     * Width of the handle rings and the outline, and part of the page padding computed in
     * ACTION_MOVE.
     */
    private static float strokeWidth = 2.0f;
    /**
     * Menu item codes shown for the selected stamp; onMenuItemClick maps 3 to comment, 4 to reply
     * and 2 to delete.
     */
    private ArrayList<Integer> menuItems;
    /**
     * When true, the release code does not show or update the property bar after a resize or move
     * that changed the box.
     */
    private boolean suppressOverlay;
    private PropertyBar.PropertyBarListener propertyBarCallback;
    /**
     * Receives onDocEvent so that stamp creation happens in the tool. With no listener set,
     * creation requests fail through their callback.
     */
    private StampTool listener;
    private int lastPageIndex;
    /**
     * Last text-size string derived from the author line in deleteAnnot or modifyAnnot.
     */
    private String textSize;

    /**
     * handlePaint draws the handle circles, and outlinePaint draws the dashed segments between
     * them.
     */
    private Paint handlePaint, outlinePaint;
    /**
     * Stamp that drawOnPage may draw handles for. setAnnotSelected sets it, either directly or
     * from its render callback, and setAnnotVisible clears it.
     */
    private DM_Annot activeAnnot;

    /**
     * Fetches the app context, the reader module and the host's annotation menu at construction,
     * so the reader and its host must exist before a handler is created.
     */
    StampAnnotHandler(PropertyBar.PropertyBarListener propertyBarCallback) {
        this.propertyBarCallback = propertyBarCallback;
        this.app = AppCore.getInstance();
        this.context = app.getAppContext();
        this.reader = app.getReadModule();
        lastPageIndex = -1;

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(AnnotationUtil.getDashPathEffect());
        dashPaint.setStrokeWidth(AnnotationUtil.getDashLineWidth());
        anchorPoint = new PointF();
        currentPoint = new PointF();
        menuItems = new ArrayList<>();
        imageView = new ImageView(context);
        handlePaint = new Paint();
        PathEffect pathEffect = AnnotationUtil.getDashPathEffect();
        outlinePaint = new Paint();
        outlinePaint.setPathEffect(pathEffect);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);

        propertyBar = reader.getHost().getAnnotMenu();
        touchPadding = AnnotationUtil.getDefaultTabIndex();

        activeAnnot = null;
    }
    
    /**
     * Returns the annotation's bbox unchanged; no room for the handles is added.
     */
    @Override
    public DM_RectF getBounds(DM_Annot annot) {
        return annot.getBBox();
    }

    /**
     * Only the bbox is tested here; handles outside the box are found separately by hitTestHandle.
     */
    @Override
    public boolean hitTest(DM_Annot annot, PointF point) {
        return annot.getBBox().contains(point.x, point.y);
    }

    /**
     * Makes annot the selected stamp. It scales the static sizes to pixels, snapshots the stamp's
     * values for undo and restore, fills the menu and shows it above the stamp, then re-renders
     * the stamp's area. The cast to STP_Annot means only stamp annotations may be passed.
     */
    @Override
    public void setAnnotSelected(final DM_Annot annot, boolean reRender) {
        // handle sizes are scaled to the display while an annotation is selected
        handleRadius = AppCore.getInstance().getDisplay().dp2px(handleRadius);
        boundsPadding = AppCore.getInstance().getDisplay().dp2px(boundsPadding);
        oldColor = annot.getColor();
        oldOpacity = annot.getOpacity();
        oldLineWidth = annot.getLineWidth();
        oldBBox = annot.getBBox();
        oldContents = annot.getContents();
        oldStampType = ((STP_Annot) annot).getStampType();
        activeAnnot = annot;
        // annotBounds is seeded from the raw bbox here; onTouchPage later replaces it with the
        // mapped, inset box.
        annotBounds.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
        propertyBar.dismiss();
        menuItems.clear();
        // The menu depends on rights. A document that cannot take annotations offers only comment
        // (3). A stamp not owned by the user adds reply (4). Otherwise delete (2) is added as
        // well.
        if (!reader.getReaderView().getDocument().canAddAnnot()) {
            menuItems.add(3);
        } else if (PdfUtil.isAnnotNotOwnedByUser(reader.getReaderView().getDocument(), annot)) {
            menuItems.add(3);
            menuItems.add(4);
        } else {
            menuItems.add(3);
            menuItems.add(4);
            menuItems.add(2);
        }
        propertyBar.setMenuItems(menuItems);
        // Each action first hides the menu. Comment and reply also clear the current annotation,
        // which deselects this stamp before the popup opens, while delete leaves deselection to
        // deleteAnnot.
        propertyBar.setMenuClickListener(new PropertyBarHelper.MenuClickListener() {
            @Override
            public void onMenuItemClick(int item) {
                propertyBar.dismiss();
                if (item == 3) {
                    reader.getReaderView().getDocument().setCurrentAnnot(null, true);
                    AnnotPopupHelper.showComment(annot);
                } else if (item == 4) {
                    reader.getReaderView().getDocument().setCurrentAnnot(null, true);
                    AnnotPopupHelper.showReply(annot);
                } else if (item == 2) {
                    PageView pageView = reader.getReaderView().getPageView(annot.getPage().getPageIndex());
                    deleteAnnot(pageView, annot, true, false, null, null);
                }
            }
        });
        // pageRect is copied before viewRect goes through intersects and toDisplayRect for menu
        // placement. pageRect keeps the raw bbox for convertPdfRectToPageView below.
        RectF viewRect = new RectF(annot.getBBox().toRectF());
        RectF pageRect = new RectF(viewRect);
        reader.getReaderView().getPageView(annot.getPage().getPageIndex()).intersects(viewRect);
        reader.getReaderView().getPageView(annot.getPage().getPageIndex()).toDisplayRect(viewRect);
        propertyBar.show(viewRect);
        DM_Page page = annot.getPage();
        PageView pageView = reader.getReaderView().getPageView(page.getPageIndex());
        // When the page view exists, activeAnnot is set only from the render callback, and only if
        // the stamp is still current at that point, so a selection that changed during rendering
        // gets no handles. With no page view it is set at once.
        if (pageView != null) {
            reader.getReaderView().convertPdfRectToPageView(page.getPageIndex(), pageRect);
            pageView.renderRect(PdfUtil.rectFToRect(pageRect), reRender, false, new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event docEvent, boolean success, int type, DM_Page eventPage) {
                    if (annot == reader.getReaderView().getDocument().getCurrentAnnot()) {
                        activeAnnot = annot;
                    }
                }
            });
        } else {
            activeAnnot = annot;
        }
        // A fresh selection starts with no uncommitted change.
        pendingChange = false;
    }

    /**
     * Ends the selection. It resets the static sizes, hides the menu, commits or rolls back a
     * pending change, and re-renders the stamp's area. The casts assume a stamp annotation.
     */
    @Override
    public void setAnnotVisible(DM_Annot annot, boolean reRender) {
        handleRadius = 5.0f;
        boundsPadding = 20.0f;
        propertyBar.dismiss();
        DM_Page page = annot.getPage();
        // On an expired page nothing is committed, restored or rendered; only activeAnnot is
        // cleared at the end.
        if (!page.isExpiried()) {
            DM_RectF bbox = annot.getBBox();
            RectF pageRect = new RectF(bbox.left, bbox.top, bbox.right, bbox.bottom);
            PageView pageView = reader.getReaderView().getPageView(page.getPageIndex());
            // With reRender, a pending change is committed. If colour, opacity, bbox and stamp
            // type all match the snapshot, modifyAnnot runs without an event or undo item.
            // Otherwise it sends a non-blocking modify event with an undo item.
            if (pendingChange && reRender) {
                if (oldColor == annot.getColor() && oldOpacity == annot.getOpacity() && oldBBox.equals(annot.getBBox())
                        && oldStampType == ((STP_Annot) annot).getStampType()) {
                    modifyAnnot(pageView, annot, annot.getBBox(), annot.getColor(), annot.getOpacity(), annot.getLineWidth(),
                            annot.getContents(), false, false, false, null, null);
                } else {
                    modifyAnnot(pageView, annot, annot.getBBox(), annot.getColor(), annot.getOpacity(), annot.getLineWidth(),
                            annot.getContents(), true, true, false, null, null);
                }
            } else if (pendingChange) {
                // restore the values saved when the annotation was selected
                annot.setColor(oldColor);
                annot.setOpacity(oldOpacity);
                ((STP_Annot) annot).setStampType(oldStampType);
                annot.setBBox(oldBBox);
                annot.setContents(oldContents);
            }
            // Cleared before rendering so that a later selection or drag starts clean.
            pendingChange = false;
            // activeAnnot stays set until the render callback clears it, so handles keep drawing
            // until the repaint is done. The early return skips the clear below.
            if (pageView != null && reRender) {
                reader.getReaderView().convertPdfRectToPageView(page.getPageIndex(), pageRect);
                pageView.renderRect(PdfUtil.rectFToRect(pageRect), true, false, new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event docEvent, boolean success, int type, DM_Page eventPage) {
                        activeAnnot = null;
                    }
                });
                return;
            }
        }
        // Reached on an expired page, when there is no page view, or when reRender is false.
        activeAnnot = null;
    }

    /**
     * Scaled line width of the selected stamp. It is assigned only in event 100, so ACTION_DOWN,
     * ACTION_MOVE and adjustToPage rely on that event having run for this stamp. Half of it is
     * taken off each side to get annotBounds and drawBounds, and it is added back on release.
     */
    private float handleInset = 0.0f;

    /**
     * Dispatches page touches by action code i. ACTION_DOWN starts a drag, ACTION_MOVE tracks it,
     * ACTION_UP and ACTION_CANCEL finish it, and code 100 selects or deselects the stamp. The
     * return value tells the caller whether the event was consumed.
     */
    @Override
    public boolean onTouchPage(final PageView pageView, final MotionEvent motionEvent, final MotionEvent motionEvent1, int i, final PointF point, final DM_Annot annot) {
        AppLog.info("cs=///", "onTouchEvent");
        // These calls receive copies of point, so point, pX and pY reach the switch below as
        // given.
        pageView.isPointOnPage(new PointF(point.x, point.y));
        PointF pointF = new PointF(point.x, point.y);
        reader.getReaderView().isPointInPage(pageView.getPageIndex(), pointF);

        float pX = point.x;
        float pY = point.y;
        switch (i) {
            case MotionEvent.ACTION_DOWN:
                // Only the current annotation can be dragged, and only on the page view whose
                // getPageIndex() matches the annotation's page index.
                if (annot != reader.getReaderView().getDocument().getCurrentAnnot()) {
                    return false;
                } else {
                    if (pageView.getPageIndex() != annot.getPage().getPageIndex()) {
                        return false;
                    }
                }
                // bbox feeds hitTestHandle, and annotBounds is refreshed so that ACTION_MOVE sees
                // the current fixed edges.
                RectF bbox = annot.getBBox().toRectF();
                pageView.intersects(bbox);
                annotBounds.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                pageView.intersects(annotBounds);
                annotBounds.inset(handleInset / 2, handleInset / 2);
                // Handles are tested before the body, so a touch near a corner that is also inside
                // the box resizes rather than moves.
                dragHandle = hitTestHandle(bbox, pX, pY);
                anchorPoint.set(pX, pY);
                currentPoint.set(pX, pY);
                touchDownPoint.set(point.x, point.y);
                pageView.isPointOnPage(touchDownPoint);
                // For codes 1 to 8 the chain copies dragHandle into activeHandle unchanged.
                if (1 == dragHandle) {
                    dragging = true;
                    activeHandle = 1;
                } else if (2 == dragHandle) {
                    dragging = true;
                    activeHandle = 2;
                } else if (3 == dragHandle) {
                    dragging = true;
                    activeHandle = 3;
                } else if (4 == dragHandle) {
                    dragging = true;
                    activeHandle = 4;
                } else if (5 == dragHandle) {
                    dragging = true;
                    activeHandle = 5;
                } else if (6 == dragHandle) {
                    dragging = true;
                    activeHandle = 6;
                } else if (7 == dragHandle) {
                    dragging = true;
                    activeHandle = 7;
                } else if (8 == dragHandle) {
                    dragging = true;
                    activeHandle = 8;
                } else if (hitTest(annot, touchDownPoint)) {
                    dragging = true;
                    activeHandle = 9;
                } else {
                    // A touch on neither a handle nor the body is not consumed and leaves dragging
                    // as it was.
                    return false;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are applied only while dragging the current stamp on its own page, by a
                // user who owns it, in a document that can take annotations. Otherwise the event
                // is not consumed.
                if (dragging && (annot == reader.getReaderView().getDocument().getCurrentAnnot())) {
                    if (!(pageView.getPageIndex() == annot.getPage().getPageIndex())) {
                        return false;
                    }
                    if (PdfUtil.isAnnotNotOwnedByUser(reader.getReaderView().getDocument(), annot)) {
                        return false;
                    }
                    if (!reader.getReaderView().getDocument().canAddAnnot()) {
                        return false;
                    }
                    // Both coordinates must differ from currentPoint. A move along one axis only
                    // is consumed with no update.
                    if (pX != currentPoint.x && pY != currentPoint.y) {
                        RectF bboxInOnMove = annot.getBBox().toRectF();
                        pageView.intersects(bboxInOnMove);
                        PointF mAdjustPointF = null;
                        // Distance kept from each page edge. With handleRadius 5 and strokeWidth 2
                        // it is 2 + 10 + 2 = 14; while a stamp is selected, handleRadius is in
                        // pixels, so the value grows with display density.
                        float pagePadding = strokeWidth + handleRadius * 2 + 2;
                        CircleLogger.log("---mLastOper", activeHandle + "");
                        if (activeHandle != -1) {
                            switch (activeHandle) {
                                // Top-left handle: left and top follow the touch, while right and
                                // bottom stay on annotBounds. Cases 2 to 8 and the -1 branch
                                // repeat these steps with their own moving edges.
                                case 1:
                                    if (pX != currentPoint.x && pY != currentPoint.y) {
                                        // Both frames are sorted so a handle dragged past the
                                        // opposite edge still gives a positive rect. They are then
                                        // merged and padded by handleInset and boundsPadding so
                                        // updateBounds repaints everything either frame and its
                                        // handles covered. Example: previous (100,100,300,200),
                                        // next (90,95,300,200), handleInset 4 and boundsPadding 20
                                        // give (66,71,324,224).
                                        oldDragBounds.set(currentPoint.x, currentPoint.y, annotBounds.right, annotBounds.bottom);
                                        newDragBounds.set(pX, pY, annotBounds.right, annotBounds.bottom);
                                        oldDragBounds.sort();
                                        newDragBounds.sort();
                                        oldDragBounds.union(newDragBounds);
                                        oldDragBounds.inset(-handleInset - boundsPadding, -handleInset - boundsPadding);
                                        pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));

                                        // adjustToPage widens newDragBounds by half of
                                        // handleInset, clamps it to the page less pagePadding and
                                        // returns the shift applied.
                                        mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                        // While a drag runs, the bar is hidden and only given the
                                        // new box; the release code shows it again.
                                        if (propertyBar.isShowing()) {
                                            propertyBar.dismiss();
                                            propertyBar.update(newDragBounds);
                                        }
                                        // currentPoint takes the touch plus the clamp shift, so
                                        // the stored edge stays inside the page limits; drawOnPage
                                        // and drawOnView draw from it.
                                        currentPoint.set(pX, pY);
                                        currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                                    }
                                    break;
                                case 2:
                                    if (pX != currentPoint.x && pY != currentPoint.y) {
                                        oldDragBounds.set(annotBounds.left, currentPoint.y, annotBounds.right, annotBounds.bottom);
                                        newDragBounds.set(annotBounds.left, pY, annotBounds.right, annotBounds.bottom);
                                        oldDragBounds.sort();
                                        newDragBounds.sort();
                                        oldDragBounds.union(newDragBounds);
                                        oldDragBounds.inset(-handleInset - boundsPadding, -handleInset - boundsPadding);
                                        pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));

                                        mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                        if (propertyBar.isShowing()) {
                                            propertyBar.dismiss();
                                            propertyBar.update(newDragBounds);
                                        }
                                        currentPoint.set(pX, pY);
                                        currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                                    }
                                    break;
                                case 3:
                                    if (pX != currentPoint.x && pY != currentPoint.y) {
                                        oldDragBounds.set(annotBounds.left, currentPoint.y, currentPoint.x, annotBounds.bottom);
                                        newDragBounds.set(annotBounds.left, pY, pX, annotBounds.bottom);
                                        oldDragBounds.sort();
                                        newDragBounds.sort();
                                        oldDragBounds.union(newDragBounds);
                                        oldDragBounds.inset(-handleInset - boundsPadding, -handleInset - boundsPadding);
                                        pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));

                                        mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                        if (propertyBar.isShowing()) {
                                            propertyBar.dismiss();
                                            propertyBar.update(newDragBounds);
                                        }
                                        currentPoint.set(pX, pY);
                                        currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                                    }
                                    break;
                                case 4:
                                    if (pX != currentPoint.x && pY != currentPoint.y) {
                                        oldDragBounds.set(annotBounds.left, annotBounds.top, currentPoint.x, annotBounds.bottom);
                                        newDragBounds.set(annotBounds.left, annotBounds.top, pX, annotBounds.bottom);
                                        oldDragBounds.sort();
                                        newDragBounds.sort();
                                        oldDragBounds.union(newDragBounds);
                                        oldDragBounds.inset(-handleInset - boundsPadding, -handleInset - boundsPadding);
                                        pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));

                                        mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                        if (propertyBar.isShowing()) {
                                            propertyBar.dismiss();
                                            propertyBar.update(newDragBounds);
                                        }
                                        currentPoint.set(pX, pY);
                                        currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                                    }
                                    break;
                                case 5:
                                    if (pX != currentPoint.x && pY != currentPoint.y) {
                                        oldDragBounds.set(annotBounds.left, annotBounds.top, currentPoint.x, currentPoint.y);
                                        newDragBounds.set(annotBounds.left, annotBounds.top, pX, pY);
                                        oldDragBounds.sort();
                                        newDragBounds.sort();
                                        oldDragBounds.union(newDragBounds);
                                        oldDragBounds.inset(-handleInset - boundsPadding, -handleInset - boundsPadding);
                                        pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));

                                        mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                        if (propertyBar.isShowing()) {
                                            propertyBar.dismiss();
                                            propertyBar.update(newDragBounds);
                                        }
                                        currentPoint.set(pX, pY);
                                        currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                                    }
                                    break;
                                case 6:
                                    if (pX != currentPoint.x && pY != currentPoint.y) {
                                        oldDragBounds.set(annotBounds.left, annotBounds.top, annotBounds.right, currentPoint.y);
                                        newDragBounds.set(annotBounds.left, annotBounds.top, annotBounds.right, pY);
                                        oldDragBounds.sort();
                                        newDragBounds.sort();
                                        oldDragBounds.union(newDragBounds);
                                        oldDragBounds.inset(-handleInset - boundsPadding, -handleInset - boundsPadding);
                                        pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));

                                        mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                        if (propertyBar.isShowing()) {
                                            propertyBar.dismiss();
                                            propertyBar.update(newDragBounds);
                                        }
                                        currentPoint.set(pX, pY);
                                        currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                                    }
                                    break;
                                case 7:
                                    if (pX != currentPoint.x && pY != currentPoint.y) {
                                        oldDragBounds.set(currentPoint.x, annotBounds.top, annotBounds.right, currentPoint.y);
                                        newDragBounds.set(pX, annotBounds.top, annotBounds.right, pY);
                                        oldDragBounds.sort();
                                        newDragBounds.sort();
                                        oldDragBounds.union(newDragBounds);
                                        oldDragBounds.inset(-handleInset - boundsPadding, -handleInset - boundsPadding);
                                        pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));

                                        mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                        if (propertyBar.isShowing()) {
                                            propertyBar.dismiss();
                                            propertyBar.update(newDragBounds);
                                        }
                                        currentPoint.set(pX, pY);
                                        currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                                    }
                                    break;
                                case 8:
                                    if (pX != currentPoint.x && pY != currentPoint.y) {
                                        oldDragBounds.set(currentPoint.x, annotBounds.top, annotBounds.right, annotBounds.bottom);
                                        newDragBounds.set(pX, annotBounds.top, annotBounds.right, annotBounds.bottom);
                                        oldDragBounds.sort();
                                        newDragBounds.sort();
                                        oldDragBounds.union(newDragBounds);
                                        oldDragBounds.inset(-handleInset - boundsPadding, -handleInset - boundsPadding);
                                        pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));

                                        mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                        if (propertyBar.isShowing()) {
                                            propertyBar.dismiss();
                                            propertyBar.update(newDragBounds);
                                        }
                                        currentPoint.set(pX, pY);
                                        currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                                    }
                                    break;
                                // Body move. Both frames are the mapped bbox, shifted by the old
                                // and new drag offsets from anchorPoint. Unlike the handle cases,
                                // the new frame is clamped before the union, and the padding uses
                                // pagePadding instead of handleInset. adjustToPage does not widen
                                // the rect for code 9, so the clamp applies to the box itself.
                                case 9:
                                    oldDragBounds.set(bboxInOnMove);
                                    newDragBounds.set(bboxInOnMove);
                                    oldDragBounds.offset(currentPoint.x - anchorPoint.x, currentPoint.y - anchorPoint.y);
                                    newDragBounds.offset(pX - anchorPoint.x, pY - anchorPoint.y);
                                    mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                    oldDragBounds.union(newDragBounds);
                                    oldDragBounds.inset(-pagePadding - boundsPadding, -pagePadding - boundsPadding);
                                    pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));
                                    CircleLogger.log("menu", "move : " + newDragBounds.left + " " + newDragBounds.top + " " +
                                            newDragBounds.right + " " + newDragBounds.bottom);
                                    reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                    if (propertyBar.isShowing()) {
                                        propertyBar.dismiss();
                                        propertyBar.update(newDragBounds);
                                    }
                                    // Example: anchor (50,50) and touch (80,60) with no clamp draw
                                    // the stamp offset by (30,10). If the moved box would cross
                                    // the right limit by 6, the shift is -6 and currentPoint
                                    // becomes (74,60).
                                    currentPoint.set(pX, pY);
                                    currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                                    break;
                            }
                        } else {
                            // With no active handle, the geometry matches handle 7: left and
                            // bottom follow the touch.
                            if (pX != currentPoint.x && pY != currentPoint.y) {
                                oldDragBounds.set(currentPoint.x, annotBounds.top, annotBounds.right, currentPoint.y);
                                newDragBounds.set(pX, annotBounds.top, annotBounds.right, pY);
                                oldDragBounds.sort();
                                newDragBounds.sort();
                                oldDragBounds.union(newDragBounds);
                                oldDragBounds.inset(-handleInset - boundsPadding, -handleInset - boundsPadding);
                                pageView.updateBounds(PdfUtil.rectFToRect(oldDragBounds));

                                mAdjustPointF = adjustToPage(pageView, newDragBounds, pagePadding);
                                reader.getReaderView().isRectInPage(pageView.getPageIndex(), newDragBounds);
                                if (propertyBar.isShowing()) {
                                    propertyBar.dismiss();
                                    propertyBar.update(newDragBounds);
                                }
                                currentPoint.set(pX, pY);
                                currentPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                            }
                        }
                        // Once the drag checks pass, the event is consumed whether or not the box
                        // changed.
                        return true;
                    }
                    return true;
                }
                return false;
            // Release and cancel are treated alike. A drag that moved writes its box locally, and
            // both paths reset the drag state.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && (annot == reader.getReaderView().getDocument().getCurrentAnnot())
                        && pageView.getPageIndex() == annot.getPage().getPageIndex()) {
                    // The bbox is mapped and shrunk by half of handleInset so its edges match the
                    // annotBounds used during the drag.
                    RectF bboxInOnUpOrCancel = annot.getBBox().toRectF();
                    pageView.intersects(bboxInOnUpOrCancel);
                    bboxInOnUpOrCancel.inset(handleInset / 2, handleInset / 2);
                    // For handles 1 to 8, dragBounds changes only if currentPoint moved away from
                    // anchorPoint; code 9 always rebuilds it from the offset.
                    switch (activeHandle) {
                        case 1:
                            if (!(anchorPoint.equals(currentPoint.x, currentPoint.y))) {
                                dragBounds.set(currentPoint.x, currentPoint.y, bboxInOnUpOrCancel.right, bboxInOnUpOrCancel.bottom);
                            }
                            break;
                        case 2:
                            if (!(anchorPoint.equals(currentPoint.x, currentPoint.y))) {
                                dragBounds.set(bboxInOnUpOrCancel.left, currentPoint.y, bboxInOnUpOrCancel.right, bboxInOnUpOrCancel.bottom);
                            }
                            break;
                        case 3:
                            if (!(anchorPoint.equals(currentPoint.x, currentPoint.y))) {
                                dragBounds.set(bboxInOnUpOrCancel.left, currentPoint.y, currentPoint.x, bboxInOnUpOrCancel.bottom);
                            }
                            break;
                        case 4:
                            if (!(anchorPoint.equals(currentPoint.x, currentPoint.y))) {
                                dragBounds.set(bboxInOnUpOrCancel.left, bboxInOnUpOrCancel.top, currentPoint.x, bboxInOnUpOrCancel.bottom);
                            }
                            break;
                        case 5:
                            if (!(anchorPoint.equals(currentPoint.x, currentPoint.y))) {
                                dragBounds.set(bboxInOnUpOrCancel.left, bboxInOnUpOrCancel.top, currentPoint.x, currentPoint.y);
                            }
                            break;
                        case 6:
                            if (!(anchorPoint.equals(currentPoint.x, currentPoint.y))) {
                                dragBounds.set(bboxInOnUpOrCancel.left, bboxInOnUpOrCancel.top, bboxInOnUpOrCancel.right, currentPoint.y);
                            }
                            break;
                        case 7:
                            if (!(anchorPoint.equals(currentPoint.x, currentPoint.y))) {
                                dragBounds.set(currentPoint.x, bboxInOnUpOrCancel.top, bboxInOnUpOrCancel.right, currentPoint.y);
                            }
                            break;
                        case 8:
                            if (!(anchorPoint.equals(currentPoint.x, currentPoint.y))) {
                                dragBounds.set(currentPoint.x, bboxInOnUpOrCancel.top, bboxInOnUpOrCancel.right, bboxInOnUpOrCancel.bottom);
                            }
                            break;
                        case 9:
                            dragBounds.set(bboxInOnUpOrCancel);
                            dragBounds.offset(currentPoint.x - anchorPoint.x, currentPoint.y - anchorPoint.y);
                            break;
                    }
                    // For a drag that moved, dragBounds is widened back by half the scaled size,
                    // passed through intersectsView, and written to the stamp by modifyAnnot with
                    // no event or undo item. That call sets pendingChange, so setAnnotVisible
                    // later commits or restores the change.
                    if (activeHandle != -1 && !(anchorPoint.equals(currentPoint.x, currentPoint.y))) {
                        RectF viewRect = new RectF(dragBounds.left, dragBounds.top, dragBounds.right, dragBounds.bottom);
                        viewRect.inset(-scaledHandleSize(pageView, annot.getLineWidth()) / 2, -scaledHandleSize(pageView, annot.getLineWidth()) / 2);
                        DM_RectF rectf = new DM_RectF();
                        CircleLogger.log("--viewDrawBox", "left : " + viewRect.left + ",top:" + viewRect.top + ",right: " + viewRect.right + ",bottom: " + viewRect.bottom);
                        pageView.intersectsView(viewRect);
                        rectf.left = viewRect.left;
                        rectf.right = viewRect.right;
                        rectf.top = viewRect.top;
                        rectf.bottom = viewRect.bottom;
                        modifyAnnot(pageView, annot, rectf, annot.getColor(), annot.getOpacity(), annot.getLineWidth(), annot.getContents(), false, false, false, null, null);
                        // viewRect is passed through intersects and isRectInPage again before it
                        // is used for menu placement.
                        pageView.intersects(viewRect);
                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), viewRect);
                        // suppressOverlay keeps the menu hidden after a drag that moved; it has no
                        // effect on the no-move path below.
                        if (!suppressOverlay) {
                            if (propertyBar.isShowing()) {
                                propertyBar.update(viewRect);
                            } else {
                                propertyBar.show(viewRect);
                            }
                        }
                    } else {
                        // With no net movement the annotation is left unchanged, and the menu is
                        // shown at, or moved to, dragBounds widened by half the scaled size.
                        RectF viewRect = new RectF(dragBounds.left, dragBounds.top, dragBounds.right, dragBounds.bottom);
                        viewRect.inset(-scaledHandleSize(pageView, annot.getLineWidth()) / 2, -scaledHandleSize(pageView, annot.getLineWidth()) / 2);
                        reader.getReaderView().isRectInPage(pageView.getPageIndex(), viewRect);
                        if (propertyBar.isShowing()) {
                            propertyBar.update(viewRect);
                        } else {
                            propertyBar.show(viewRect);
                        }
                    }
                    // Resetting anchorPoint and currentPoint to (0,0) makes the draw offset zero
                    // again, so drawOnPage and drawOnView fall back to the stored bbox.
                    dragging = false;
                    anchorPoint.set(0, 0);
                    currentPoint.set(0, 0);
                    activeHandle = -1;
                    dragHandle = -1;
                    return true;
                }
                // When this is not the current drag, the state is reset the same way and the event
                // is not consumed.
                dragging = false;
                anchorPoint.set(0, 0);
                currentPoint.set(0, 0);
                activeHandle = -1;
                dragHandle = -1;
                dragging = false;
                return false;
            // Code 100 toggles selection. A stamp that is not current becomes current. A touch
            // inside the current stamp's body on its own page keeps it selected, and a touch
            // anywhere else clears the current annotation. This case also sets handleInset and
            // annotBounds for the drag that may follow, and it always returns true.
            case 100:
                lastTouchPoint.set(point.x, point.y);
                reader.getReaderView().isPointInPage(pageView.getPageIndex(), lastTouchPoint);
                touchDownPoint.set(point.x, point.y);
                pageView.isPointOnPage(touchDownPoint);
                handleInset = scaledHandleSize(pageView, annot.getLineWidth());
                annotBounds.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                pageView.intersects(annotBounds);
                annotBounds.inset(handleInset / 2, handleInset / 2);
                if (annot != reader.getReaderView().getDocument().getCurrentAnnot()) {
                    reader.getReaderView().getDocument().setCurrentAnnot(annot, true);
                } else {
                    if (!((pageView.getPageIndex() == annot.getPage().getPageIndex()) &&
                            hitTest(annot, touchDownPoint))) {
                        reader.getReaderView().getDocument().setCurrentAnnot(null, true);
                    }
                }
                return true;
            // Code 101 and any other code are not consumed.
            case 101:
                return false;
            default:
                return false;
        }
    }

    RectF handlePointsRect = new RectF();
    /**
     * Returns eight new handle centres, clockwise from top-left, on bbox pushed out by
     * handleRadius plus half of strokeWidth so each circle sits just outside the box. bbox is
     * sorted in place. Example: (100,100,200,160) with radius 5 and stroke 2 grows by 6 to
     * (94,94,206,166), so index 1 is (150,94) and index 3 is (206,130). Index i is handle code i +
     * 1.
     */
    private PointF[] handlePoints(RectF bbox) {
        bbox.sort();
        handlePointsRect.set(bbox);
        handlePointsRect.inset(-handleRadius - strokeWidth / 2, -handleRadius - strokeWidth / 2);
        PointF handles[] = new PointF[8];
        handles[0] = new PointF(handlePointsRect.left, handlePointsRect.top);
        handles[1] = new PointF((handlePointsRect.right + handlePointsRect.left) / 2, handlePointsRect.top);
        handles[2] = new PointF(handlePointsRect.right, handlePointsRect.top);
        handles[3] = new PointF(handlePointsRect.right, (handlePointsRect.bottom + handlePointsRect.top) / 2);
        handles[4] = new PointF(handlePointsRect.right, handlePointsRect.bottom);
        handles[5] = new PointF((handlePointsRect.right + handlePointsRect.left) / 2, handlePointsRect.bottom);
        handles[6] = new PointF(handlePointsRect.left, handlePointsRect.bottom);
        handles[7] = new PointF(handlePointsRect.left, (handlePointsRect.bottom + handlePointsRect.top) / 2);
        return handles;
    }

    /**
     * Each handle is a white filled circle with a fixed blue ring drawn on top; the fill is drawn
     * first so it does not cover the ring.
     */
    private void drawHandles(Canvas canvas, RectF bbox, int color) {
        PointF points[] = handlePoints(bbox);
        handlePaint.setStrokeWidth(strokeWidth);
        for (PointF point : points) {
            handlePaint.setColor(Color.WHITE);
            handlePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(point.x, point.y, handleRadius, handlePaint);
            handlePaint.setColor(Color.parseColor("#179CD8"));
            handlePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(point.x, point.y, handleRadius, handlePaint);
        }
    }

    Path handlePath = new Path();

    /**
     * moveTo starts a new contour, so the segments stay separate rather than joined.
     */
    private void addLine(Path outline, float x0, float y0, float x1, float y1) {
        outline.moveTo(x0, y0);
        outline.lineTo(x1, y1);
    }

    /**
     * Draws a dashed frame through the handle centres as eight segments between neighbouring
     * handles. Each segment stops handleRadius short of both circles, so the dashes do not cross
     * the handles. handlePath is reset first because it is reused on every draw.
     */
    private void drawOutline(Canvas canvas, RectF bbox, int color) {
        PointF handles[] = handlePoints(bbox);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setColor(Color.parseColor("#179CD8"));
        handlePath.reset();
        addLine(handlePath, handles[0].x + handleRadius, handles[0].y, handles[1].x - handleRadius, handles[1].y);
        addLine(handlePath, handles[1].x + handleRadius, handles[1].y, handles[2].x - handleRadius, handles[2].y);
        addLine(handlePath, handles[2].x, handles[2].y + handleRadius, handles[3].x, handles[3].y - handleRadius);
        addLine(handlePath, handles[3].x, handles[3].y + handleRadius, handles[4].x, handles[4].y - handleRadius);
        addLine(handlePath, handles[4].x - handleRadius, handles[4].y, handles[5].x + handleRadius, handles[5].y);
        addLine(handlePath, handles[5].x - handleRadius, handles[5].y, handles[6].x + handleRadius, handles[6].y);
        addLine(handlePath, handles[6].x, handles[6].y - handleRadius, handles[7].x, handles[7].y + handleRadius);
        addLine(handlePath, handles[7].x, handles[7].y - handleRadius, handles[0].x, handles[0].y + handleRadius);
        canvas.drawPath(handlePath, outlinePaint);
    }

    /**
     * Draws the handles and outline on the stamp's page and follows the live drag. For a resize
     * the frame is built from currentPoint and the inset box; for a move it is the bbox shifted by
     * the drag offset.
     */
    @Override
    public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot currentAnnot) {
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Draws only after setAnnotSelected's render callback has set activeAnnot, and only on the
        // page view whose getPageIndex() equals the page index.
        if (activeAnnot == currentAnnot && currentAnnot.getPage().getPageIndex() == pageView.getPageIndex()) {
            // save and restore stop the anti-alias and bitmap-filter flags set by drawFilter from
            // reaching later drawing on this canvas.
            canvas.save();
            canvas.setDrawFilter(drawFilter);
            RectF boundsInset = new RectF();
            RectF annotBounds = currentAnnot.getBBox().toRectF();
            float insetValue = scaledHandleSize(pageView, currentAnnot.getLineWidth());
            pageView.intersects(annotBounds);

            annotBounds.offset(currentPoint.x - anchorPoint.x, currentPoint.y - anchorPoint.y);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setStrokeWidth(scaledStrokeWidth(pageView, 0.6f));

            StampUtil.getStampType(currentAnnot.getSubject());
            int color = Color.parseColor("#4EA984");
            strokePaint.setColor(color);

            boundsInset.set(annotBounds.left - touchPadding, annotBounds.top - touchPadding,
                    annotBounds.right + touchPadding, annotBounds.bottom + touchPadding);
            dashPaint.setColor(color);
            // drawBounds matches annotBounds in onTouchPage (the mapped bbox less half the scaled
            // line width), so the edges that stay fixed line up with the drag code.
            drawBounds.set(currentAnnot.getBBox().left, currentAnnot.getBBox().top, currentAnnot.getBBox().right, currentAnnot.getBBox().bottom);
            pageView.intersects(drawBounds);
            drawBounds.inset(insetValue / 2, insetValue / 2);
            // Only codes 1 to 8 write boundsRect here; for 9 and -1 it is replaced below.
            if (activeHandle == 1) {
                boundsRect.set(currentPoint.x, currentPoint.y, drawBounds.right, drawBounds.bottom);
            } else if (activeHandle == 2) {
                boundsRect.set(drawBounds.left, currentPoint.y, drawBounds.right, drawBounds.bottom);
            } else if (activeHandle == 3) {
                boundsRect.set(drawBounds.left, currentPoint.y, currentPoint.x, drawBounds.bottom);
            } else if (activeHandle == 4) {
                boundsRect.set(drawBounds.left, drawBounds.top, currentPoint.x, drawBounds.bottom);
            } else if (activeHandle == 5) {
                boundsRect.set(drawBounds.left, drawBounds.top, currentPoint.x, currentPoint.y);
            } else if (activeHandle == 6) {
                boundsRect.set(drawBounds.left, drawBounds.top, drawBounds.right, currentPoint.y);
            } else if (activeHandle == 7) {
                boundsRect.set(currentPoint.x, drawBounds.top, drawBounds.right, currentPoint.y);
            } else if (activeHandle == 8) {
                boundsRect.set(currentPoint.x, drawBounds.top, drawBounds.right, drawBounds.bottom);
            }
            // Widening by half the scaled size undoes the inset, so the frame wraps the full box.
            boundsRect.inset(-insetValue / 2, -insetValue / 2);
            // For a move or no drag, boundsRect is reassigned to a new rect from the bbox, shifted
            // by the drag offset, which is (0,0) when no drag is running.
            if (activeHandle == 9 || activeHandle == -1) {
                // only using the x and y offsets
                boundsRect = currentAnnot.getBBox().toRectF();
                pageView.intersects(boundsRect);
                float dx = currentPoint.x - anchorPoint.x;
                float dy = currentPoint.y - anchorPoint.y;
                boundsRect.offset(dx, dy);
            }
            CircleLogger.log("bboxInOnDraw--0", "left :" + boundsRect.left + "  top :" + boundsRect.top + " right :" + boundsRect.right + " bottom :" + boundsRect.bottom);
            // Handles are drawn only while the stamp is still the document's current annotation.
            if (currentAnnot == reader.getReaderView().getDocument().getCurrentAnnot()) {
                drawHandles(canvas, boundsRect, PdfUtil.swapRedBlueChannels(currentAnnot.getColor()));
                drawOutline(canvas, boundsRect, PdfUtil.swapRedBlueChannels(currentAnnot.getColor()));
            }
            canvas.restore();
        }
    }

    /**
     * Keeps the property bar over the stamp on each view draw, using the same frame as drawOnPage,
     * so the menu tracks a drag. Nothing is drawn on the canvas.
     */
    @Override
    public void drawOnView(final DocView docView, Canvas canvas) {
        if (reader.getReaderView().getDocument() == null) {
            return;
        }
        final DM_Annot currentAnnot = reader.getReaderView().getDocument().getCurrentAnnot();
        // Returns when nothing is selected or another handler owns the selected annotation.
        if (currentAnnot == null || currentAnnot.getAnnotHandler() != this) {
            return;
        }
        final PageView pageView = docView.getPageView(currentAnnot.getPage().getPageIndex());
        if (pageView != null) {
            float inset = scaledHandleSize(pageView, currentAnnot.getLineWidth());
            overlayBounds.set(currentAnnot.getBBox().left, currentAnnot.getBBox().top, currentAnnot.getBBox().right, currentAnnot.getBBox().bottom);
            pageView.intersects(overlayBounds);
            overlayBounds.inset(inset / 2, inset / 2);
            if (activeHandle == 1) {
                overlayRect.left = currentPoint.x;
                overlayRect.top = currentPoint.y;
                overlayRect.right = overlayBounds.right;
                overlayRect.bottom = overlayBounds.bottom;
            } else if (activeHandle == 2) {
                overlayRect.left = overlayBounds.left;
                overlayRect.top = currentPoint.y;
                overlayRect.right = overlayBounds.right;
                overlayRect.bottom = overlayBounds.bottom;
            } else if (activeHandle == 3) {
                overlayRect.left = overlayBounds.left;
                overlayRect.top = currentPoint.y;
                overlayRect.right = currentPoint.x;
                overlayRect.bottom = overlayBounds.bottom;
            } else if (activeHandle == 4) {
                overlayRect.left = overlayBounds.left;
                overlayRect.top = overlayBounds.top;
                overlayRect.right = currentPoint.x;
                overlayRect.bottom = overlayBounds.bottom;
            } else if (activeHandle == 5) {
                overlayRect.left = overlayBounds.left;
                overlayRect.top = overlayBounds.top;
                overlayRect.right = currentPoint.x;
                overlayRect.bottom = currentPoint.y;
            } else if (activeHandle == 6) {
                overlayRect.left = overlayBounds.left;
                overlayRect.top = overlayBounds.top;
                overlayRect.right = overlayBounds.right;
                overlayRect.bottom = currentPoint.y;
            } else if (activeHandle == 7) {
                overlayRect.left = currentPoint.x;
                overlayRect.top = overlayBounds.top;
                overlayRect.right = overlayBounds.right;
                overlayRect.bottom = currentPoint.y;
            } else if (activeHandle == 8) {
                overlayRect.left = currentPoint.x;
                overlayRect.top = overlayBounds.top;
                overlayRect.right = overlayBounds.right;
                overlayRect.bottom = overlayBounds.bottom;
            }
            // As in drawOnPage, widening restores the full box for codes 1 to 8, while codes 9 and
            // -1 replace overlayRect with the shifted bbox.
            overlayRect.inset(-inset / 2, -inset / 2);
            if (activeHandle == 9 || activeHandle == -1) {
                // only using the x and y offsets
                overlayRect = currentAnnot.getBBox().toRectF();
                pageView.intersects(overlayRect);
                float dx = (currentPoint.x - anchorPoint.x);
                float dy = (currentPoint.y - anchorPoint.y);
                overlayRect.offset(dx, dy);
            }
            // The frame goes through the doc view's isRectInPage before the bar is updated, as on
            // release.
            docView.isRectInPage(pageView.getPageIndex(), overlayRect);
            CircleLogger.log("menu", "overlay onDraw : " + overlayRect.left + " " + overlayRect.top + " " + overlayRect.right + " "
                    + overlayRect.bottom);
            propertyBar.update(overlayRect);
            boolean overlaySuppressed = suppressOverlay;
        }
    }

    /**
     * Must be set for onDocEvent to create stamps.
     */
    public void setListener(StampTool listener) {
        this.listener = listener;
    }

    /**
     * scratchRect is shared by scaledHandleSize. boundsRect and overlayRect are reassigned to new
     * rects in the move and idle cases.
     */
    private RectF scratchRect = new RectF();
    private RectF boundsRect = new RectF();
    /**
     * Clears no paint flags and turns on anti-aliasing and bitmap filtering for everything drawn
     * while it is installed.
     */
    private DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private RectF drawBounds = new RectF(0, 0, 0, 0);
    private RectF overlayBounds = new RectF(0, 0, 0, 0);
    private RectF overlayRect = new RectF(0, 0, 0, 0);
    /**
     * The single result object of adjustToPage, overwritten by each call, so callers read it
     * before the next call.
     */
    private PointF adjustOffset = new PointF(0, 0);

    /**
     * Every annotation passed here is accepted.
     */
    @Override
    public boolean isAnnotSupported(DM_Annot currentAnnot) {
        return true;
    }

    /**
     * Deletes the stamp, passing its page view, which may be null; deleteAnnot then skips the
     * re-render.
     */
    @Override
    public void onAnnotAction(final DM_Annot annot, boolean addUndo, boolean blocking, DM_Event.EventCallback callback, AppParams params) {
        int pageIndex = annot.getPage().getPageIndex();
        deleteAnnot(reader.getReaderView().getPageView(pageIndex), annot, addUndo, blocking, callback, params);
    }

    /**
     * Deletes annot through a tool-manager event. The selection is cleared first without a
     * re-render, the page is retained until the event callback releases it, and an undo item is
     * filled with the properties needed to recreate the stamp. A missing page fails the callback
     * at once.
     */
    private void deleteAnnot(final PageView pageView, final DM_Annot annot, final boolean addUndo, final boolean blocking, final DM_Event.EventCallback callback, final AppParams params) {
        if (annot == reader.getReaderView().getDocument().getCurrentAnnot()) {
            reader.getReaderView().getDocument().setCurrentAnnot(null, false);
        }
        final DM_Page page = annot.getPage();
        if (page == null) {
            if (callback != null) {
                callback.onEvent(null, false, 0, null);
            }
            return;
        }
        // Retained before the event so the page stays valid until the callback, where
        // eventPage.release runs whether or not the event succeeded.
        page.retain();
        final STP_DeleteUndoItem undoItem = new STP_DeleteUndoItem();
        undoItem.setCurrentValue(annot);
        undoItem.mPageIndex = annot.getPage().getPageIndex();
        undoItem.mNM = annot.getNM();
        undoItem.mReplyTo = annot.getReplyTo();
        undoItem.mColor = annot.getColor();
        undoItem.mOpacity = annot.getOpacity();
        undoItem.mLineWidth = annot.getLineWidth();
        undoItem.mFlags = annot.getFlags();
        // The stamp type is read from the subject through StampUtil, not from the annotation's own
        // stamp-type field.
        undoItem.mStampType = StampUtil.getStampType(annot.getSubject());

        undoItem.mBBox = annot.getBBox();
        undoItem.mAuthor = annot.getAuthor();
        undoItem.mContents = annot.getContents();
        undoItem.mSubject = annot.getSubject();

        // The text size is derived by measuring, with a default Paint, the author followed by
        // placeholder time and date text. A fixed constant is divided by that width, and the last
        // three characters of the float's string form are dropped. Example: a quotient printed as
        // 12.345678 becomes 12.345.
        float sizeActual = new Paint(Paint.ANTI_ALIAS_FLAG).measureText(undoItem.mAuthor + ", " + "00:00:00" + ", " + "00/00/0000");
        float size = 1059.5066f / sizeActual;
        textSize = ("" + size).substring(0, ("" + size).length() - 3);
        undoItem.mTextSize = textSize;
        undoItem.mModifiedDate = PdfUtil.currentPdfDate();

        STP_DeleteEvent event = new STP_DeleteEvent(undoItem);
        event.mPageIndex = annot.getPage().getPageIndex();
        // Event type 2 is sent under this handler's name. On success, the annotation is removed
        // from the event's page, the document is marked modified, the undo item is added if
        // requested, and the whole page view is re-rendered.
        reader.getToolManager().executeEvent(2, getName(), event, reader.getReaderView().getDocument(), blocking, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event docEvent, boolean success, int type, DM_Page eventPage) {
                if (success) {
                    eventPage.removedAnnot(annot, params);
                    reader.getReaderView().getDocument().setModified(true);
                    if (addUndo) {
                        reader.getReaderView().getDocument().addUndoItem(undoItem);
                    }
                    if (pageView != null) {
                        RectF pageRect = new RectF();
                        // Page width and height come from getWidth() and getHeight(), so
                        // this re-renders the whole page.
                        pageRect.set(0, 0, pageView.getWidth(), pageView.getHeight());
                        pageView.renderRect(PdfUtil.rectFToRect(pageRect), true, false, null);
                    }
                }
                eventPage.release();
                // The caller's callback runs last, after the page is released, with the event's
                // own result.
                if (callback != null) {
                    callback.onEvent(docEvent, success, type, eventPage);
                }
            }
        });
    }

    /**
     * Stamp creation is delegated to the listener. Without one, the callback is told it failed,
     * with no event and no page.
     */
    @Override
    public void onDocEvent(int type, AnnotProperties props, boolean addUndo, boolean blocking, DM_Event.EventCallback callback, AppParams params) {
        if (listener != null) {
            listener.addAnnot(type, props, addUndo, blocking, callback, params);
        } else if (callback != null) {
            callback.onEvent(null, false, 0, null);
        }
    }

    /**
     * Applies property changes from props through modifyAnnot with an event. suppliedProperties is
     * a bit mask: 2 selects the bbox, 4 the colour, 8 the opacity, 0x10 the line width and 0x1000
     * the contents, and other fields keep the stamp's current values. Null props fail the
     * callback.
     */
    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotProperties props, boolean addUndo, boolean blocking, DM_Event.EventCallback callback, AppParams params) {
        if (props == null) {
            if (callback != null) {
                callback.onEvent(null, false, 0, null);
            }
            return;
        }
        final DM_Page page = annot.getPage();
        final PageView pageView = reader.getReaderView().getPageView(page.getPageIndex());
        long flags = props.suppliedProperties();
        DM_RectF bbox = annot.getBBox();
        int color = annot.getColor();
        float lineWidth = annot.getLineWidth();
        int opacity = annot.getOpacity();
        String contents = annot.getContents();
        // The snapshot is refreshed from the stamp, so the undo item's old values are those just
        // before this change rather than those from an earlier selection.
        oldColor = annot.getColor();
        oldOpacity = annot.getOpacity();
        oldLineWidth = annot.getLineWidth();
        oldBBox = annot.getBBox();
        if ((flags & 2L) != 0) {
            bbox = props.getBBox();
        }
        if ((flags & 4L) != 0) {
            color = props.getColor();
        }
        if ((flags & 0x10L) != 0) {
            lineWidth = props.getLineWidth();
        }
        if ((flags & 8L) != 0) {
            opacity = props.getOpacity();
        }
        if ((flags & 0x1000L) != 0) {
            contents = props.getContents();
        }
        modifyAnnot(pageView, annot, bbox, color, opacity, lineWidth, contents, true, addUndo, blocking, callback, params);
    }

    /**
     * Writes the new values to annot and builds a modify undo item whose old values come from the
     * snapshot fields and the stamp's current contents. With sendEvent, it runs a modify event
     * whose callback adds the undo item if requested, re-renders the page and then calls callback.
     * Without sendEvent, only the area around the new box is repainted and callback is not called.
     * In both cases the document is marked modified and pendingChange is set.
     */
    public void modifyAnnot(final PageView pageView, final DM_Annot annot, final DM_RectF bbox, int color, int opacity, float lineWidth, String contents, boolean sendEvent, final boolean addUndo, boolean blocking, final DM_Event.EventCallback callback, AppParams params) {
        final STP_ModifyUndoItem undoItem = new STP_ModifyUndoItem();
        undoItem.mPageIndex = annot.getPage().getPageIndex();
        undoItem.mNM = annot.getNM();
        undoItem.mAuthor = annot.getAuthor();
        // The undo item's modified time uses the pattern HH:mm:ss, dd/MM/yyyy in the default
        // locale and time zone; the annotation itself gets PdfUtil.currentPdfDate below.
        String dateStr = new SimpleDateFormat("HH:mm:ss, dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
        undoItem.mModifiedDate = dateStr;

        undoItem.mColor = color;
        undoItem.mOpacity = opacity;
        undoItem.mLineWidth = lineWidth;
        undoItem.mContents = contents;

        undoItem.mAuthor = annot.getAuthor();
        undoItem.mFlags = annot.getFlags();

        // The bbox is copied into new DM_RectF objects here and below, so later changes to the
        // caller's object do not reach the undo item or the annotation.
        undoItem.mBBox = new DM_RectF(bbox.left, bbox.top, bbox.right, bbox.bottom);
        undoItem.mOldColor = oldColor;
        undoItem.mOldLineWidth = oldLineWidth;
        undoItem.mOldOpacity = oldOpacity;
        // Old contents are read from annot before setContents below, so this line must stay ahead
        // of the setters.
        undoItem.mOldContents = annot.getContents();
        undoItem.mOldBBox.set(this.oldBBox);

        // Same text-size derivation as in deleteAnnot.
        float sizeActual = new Paint(Paint.ANTI_ALIAS_FLAG).measureText(undoItem.mAuthor + ", " + "00:00:00" + ", " + "00/00/0000");
        float size = 1059.5066f / sizeActual;
        textSize = ("" + size).substring(0, ("" + size).length() - 3);
        undoItem.mTextSize = textSize;

        if (sendEvent) {
            STP_ModifyEvent event = new STP_ModifyEvent(undoItem);
            event.mPageIndex = annot.getPage().getPageIndex();
            // When not blocking, this callback may run after the setters below have already
            // updated the stamp.
            reader.getToolManager().executeEvent(2, getName(), event, reader.getReaderView().getDocument(), blocking, new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event docEvent, boolean success, int type, DM_Page eventPage) {
                    if (success) {
                        if (addUndo) {
                            reader.getReaderView().getDocument().addUndoItem(undoItem);
                        }
                        oldBBox.toRectF();
                        // The page view is looked up from the event's page index rather than from
                        // the pageView argument; a null view skips the whole-page re-render.
                        PageView view = reader.getReaderView().getPageView(eventPage.getPageIndex());
                        if (view != null) {
                            RectF pageRect = new RectF();
                            pageRect.set(0, 0, view.getWidth(), view.getHeight());
                            view.renderRect(PdfUtil.rectFToRect(pageRect), true, false, null);
                        }
                    }
                    if (callback != null) {
                        callback.onEvent(docEvent, success, type, eventPage);
                    }
                }
            });
        }
        // The stamp is updated at once, whether or not an event was sent, so drawing and hit tests
        // use the new box.
        annot.setColor(color);
        annot.setOpacity(opacity);
        annot.setLineWidth(lineWidth);
        annot.setContents(contents);
        annot.setFlags(annot.getFlags());
        annot.setBBox(new DM_RectF(bbox.left, bbox.top, bbox.right, bbox.bottom));
        CircleLogger.log("change", "### update draw: " + bbox.left + " " + bbox.top + " " + bbox.right + " " + bbox.bottom);
        annot.setModifiedDate(PdfUtil.currentPdfDate());
        // Only a change backed by an event notifies the page of the modification.
        if (sendEvent) {
            annot.getPage().modifiedAnnot(annot, params);
        }
        reader.getReaderView().getDocument().setModified(true);
        // Marks the change for setAnnotVisible, which commits it or rolls it back on deselection.
        pendingChange = true;
        // Without an event, only the area around the new box is invalidated: the mapped box grows
        // by the scaled line width, handleRadius and boundsPadding. Example: a scaled width of 2,
        // radius 5 and padding 20 grow each side by 27.
        if (!sendEvent) {
            RectF bounds = annot.getBBox().toRectF();
            CircleLogger.log("change", "### update draw: " + bounds.left + " " + bounds.top + " " + bounds.right + " " + bounds.bottom);
            CircleLogger.log("change", "### update thick: " + annot.getLineWidth());
            if (pageView != null) {
                float size2 = scaledHandleSize(pageView, annot.getLineWidth());
                pageView.intersects(bounds);
                bounds.inset(-size2 - handleRadius - boundsPadding, -size2 - handleRadius - boundsPadding);
                pageView.updateBounds(PdfUtil.rectFToRect(bounds));
            }
        }

    }

    /**
     * This handler does not handle touches on the document view.
     */
    @Override
    public boolean onTouchView(final DocView docView, MotionEvent e1, MotionEvent e2, int extraEventType, PointF point) {
        return false;
    }

    /**
     * Returns 10 for every event type without reading params or writing result.
     */
    @Override
    public int handleEvent(int eventType, AppParams params, AppParams result) {
        return 10;
    }

    /**
     * Clamps rect in place to the page area less the padding and returns the shift applied in that
     * axis. For example, with padding 24 and left at 10, dx is 14 and left becomes 24. If the
     * right edge is also over the limit, dx is overwritten by the right-side shift. Page width and
     * height come from getWidth() and getHeight().
     */
    private PointF adjustToPage(PageView pageView, RectF rect, float pageBoundsPadding) {
        // For handle drags the rect is first widened by half of handleInset, which undoes the
        // inset of annotBounds; code 9 uses the box as it is.
        if (activeHandle != 9) {
            rect.inset(-handleInset / 2, -handleInset / 2);
        }
        float dx = 0, dy = 0;
        // Edges are compared after truncation to int, so a left edge of 23.9 with padding 24
        // counts as over the limit.
        if (((int) rect.left) < pageBoundsPadding) {
            dx = -rect.left + pageBoundsPadding;
            rect.left = pageBoundsPadding;
        }
        if (((int) rect.top) < pageBoundsPadding) {
            dy = -rect.top + pageBoundsPadding;
            rect.top = pageBoundsPadding;
        }
        if (((int) rect.right) > (pageView.getWidth() - pageBoundsPadding)) {
            dx = ((pageView.getWidth() - rect.right) - pageBoundsPadding);
            rect.right = pageView.getWidth() - pageBoundsPadding;
        }
        // Example: height 800, padding 14 and bottom 795 give dy = 800 - 795 - 14 = -9, and bottom
        // becomes 786.
        if (((int) rect.bottom) > (pageView.getHeight() - pageBoundsPadding)) {
            dy = ((pageView.getHeight() - rect.bottom) - pageBoundsPadding);
            rect.bottom = pageView.getHeight() - pageBoundsPadding;
        }
        adjustOffset.set(dx, dy);
        CircleLogger.log("---mAdjustPointF", "x:" + adjustOffset.x + "y:" + adjustOffset.y);
        return adjustOffset;
    }

    /**
     * Maps a size-by-size square through pageView.intersects and returns its width, giving the
     * line width at the page view's scale. The absolute value keeps the result positive if the
     * mapping flips the square.
     */
    private float scaledHandleSize(PageView pageView, float size) {
        scratchRect.set(0, 0, size, size);
        pageView.intersects(scratchRect);
        return Math.abs(scratchRect.width());
    }

    /**
     * Same as scaledHandleSize but with a local rect; drawOnPage uses it to scale a 0.6 stroke.
     */
    private float scaledStrokeWidth(PageView pageView, float width) {
        RectF scratchRect = new RectF(0, 0, width, width);
        pageView.intersects(scratchRect);
        return Math.abs(scratchRect.width());
    }

    /**
     * Returns the handle code, 1 to 8, whose square of half side hitSlop around the handle centre
     * contains (x, y), or -1. The loop does not stop at a match, so where squares overlap the
     * later handle wins: on a narrow box where the squares of handles 1 and 2 overlap, a touch in
     * the overlap gives 2. bbox is sorted in place by handlePoints.
     */
    private int hitTestHandle(RectF bbox, float x, float y) {
        CircleLogger.log("ctrl", "x :" + x + "  y :" + y);
        PointF handlePoints[] = handlePoints(bbox);
        int hit = -1;
        RectF ctrl = new RectF();
        for (int i = 0; i < handlePoints.length; i++) {
            ctrl.set(handlePoints[i].x, handlePoints[i].y, handlePoints[i].x, handlePoints[i].y);
            ctrl.inset(-hitSlop, -hitSlop);
            CircleLogger.log("ctrl", "left :" + ctrl.left + "  top :" + ctrl.top + " right :" + ctrl.right + " bottom :" + ctrl.bottom);
            if (ctrl.contains(x, y)) {
                hit = i + 1;
            }
        }
        return hit;
    }

    /**
     * The name under which this handler's delete and modify events are sent to the tool manager.
     */
    @Override
    public String getName() {
        return "Stamp";
    }
}
