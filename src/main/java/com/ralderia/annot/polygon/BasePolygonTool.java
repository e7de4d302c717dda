/*
 * Collects polygon vertices from touch gestures and draws both finished polygon annotations and
 * the one in progress. Touch handling fills vertices, committedPath and lastPoint, guarded by
 * dragging and pageIndex, and onDraw reads the same state to paint; reset and hideOverlay clear
 * it. Adding an annotation is a separate path: addPolygon builds the annotation, its undo item and
 * its add event from a properties object, and commitAnnot runs the event through the tool manager
 * and, on success, stores a clone on the page, marks the document modified, records undo if asked
 * and repaints the area.
 */
package com.ralderia.annot.polygon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotPropertyEditor;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

/**
 * Tool that draws a polygon one vertex per tap; each press-drag-release adds the release point as
 * a vertex, and all vertices must land on the page where the first press happened.
 */
abstract class BasePolygonTool extends AnnotPropertyEditor {
    /**
     * Vertex points in the coordinates given to onTouchEvent, in tap order; committedPath traces
     * them as one open path.
     */
    protected ArrayList<PointF> vertices;
    /**
     * True from a press on the chosen page until its release or cancel.
     */
    protected boolean dragging;
    /**
     * Scratch path for the live segment, refilled on every frame in onDraw.
     */
    protected Path previewPath;
    protected Path committedPath;
    /**
     * Latest finger position during a drag, and the far end of the live segment.
     */
    protected PointF lastPoint;
    protected Paint paint;
    // Page the polygon is being drawn on, -1 while no page is chosen
    protected int pageIndex;
    protected PolygonHelper helper;

    public BasePolygonTool(String interactor, PolygonHelper helper) {
        super(interactor, interactor);
        this.helper = helper;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);

        previewPath = new Path();
        vertices = new ArrayList<PointF>();
        committedPath = new Path();
        // annots is created here although declared near the end; it starts with room for eight.
        annots = new ArrayList<PLG_Annot>(8);

        dragging = false;
        pageIndex = -1;
        lastPoint = new PointF();
    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {
        // hideOverlay runs before reset because it needs pageIndex to find the page to repaint,
        // and reset sets it to -1.
        hideOverlay();
        if (pageIndex != -1) {
            reset();
        }
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, MotionEvent last, int type, PointF point) {
        PointF cur = point;
        switch (type) {
            case MotionEvent.ACTION_DOWN: {
                // A press while a drag is already running falls through and is reported as
                // unhandled.
                if (!dragging) {
                    if (pageIndex == -1) {
                        dragging = true;
                        // The first press only picks the page and starts a drag; no vertex is
                        // added until the finger lifts.
                        pageIndex = pageView.getPageIndex();
                        return true;
                    }
                    // Presses on any other page than the chosen one are consumed but ignored, so a
                    // polygon never spans two pages.
                    if (pageView.getPageIndex() == pageIndex) {
                        // A vertex always exists here: pageIndex is set only by the first press,
                        // and the release that ends each drag adds a vertex.
                        dragging = true;
                        // Redraws the segment from the last vertex to the press point so the
                        // rubber-band preview appears at once.
                        RectF dirtyRect = PdfUtil.expandedRectFromPoints(pageView, new PointF(
                                vertices.get(vertices.size() - 1).x, vertices.get(vertices.size() - 1).y), cur,
                                lineWidth);
                        pageView.invalidateRect(dirtyRect);
                        lastPoint.set(cur);
                        return true;
                    }
                    return true;
                }
                break;
            }
            // Cancel is treated like release, so an interrupted gesture still adds its last point
            // as a vertex.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A release with no drag running is left unhandled.
                if (dragging) {
                    dragging = false;
                    if (vertices.size() == 0) {
                        // The first vertex starts the committed path; later ones extend it with
                        // straight segments.
                        committedPath.moveTo(cur.x, cur.y);
                    } else {
                        PointF prev = new PointF(vertices.get(vertices.size() - 1).x, vertices.get(vertices.size() - 1).y);
                        // The dirty area covers both the old preview segment and the new one, so
                        // the stale line is erased as well as the new one drawn.
                        RectF dirtyRect = PdfUtil.expandedRectFromPoints(pageView, prev, lastPoint, lineWidth);
                        dirtyRect.union(PdfUtil.expandedRectFromPoints(pageView, prev, cur, lineWidth));
                        pageView.invalidateRect(dirtyRect);
                        committedPath.lineTo(cur.x, cur.y);
                    }

                    // The event's point object itself is stored, not a copy, while lastPoint keeps
                    // its own copy through set().
                    vertices.add(cur);
                    lastPoint.set(cur);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    // Moves of one pixel or less are ignored
                    if (vertices.size() > 0 && (Math.abs(cur.x - lastPoint.x) > 1 || Math.abs(cur.y - lastPoint.y) > 1)) {
                        PointF prev = new PointF(vertices.get(vertices.size() - 1).x, vertices.get(vertices.size() - 1).y);
                        RectF dirtyRect = PdfUtil.expandedRectFromPoints(pageView, prev, lastPoint, lineWidth);
                        dirtyRect.union(PdfUtil.expandedRectFromPoints(pageView, prev, cur, lineWidth));
                        pageView.invalidateRect(dirtyRect);
                        lastPoint.set(cur);
                    }
                    return true;
                }
                break;
            }
        }

        // Only the handled cases return true; everything else reports the event as unhandled.
        return false;
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        PLG_Annot annot;

        for (int i = 0; i < annots.size(); i++) {
            annot = annots.get(i);
            // Already added annotations are drawn only on the page they belong to.
            if (annot.getPage().getPageIndex() == pageView.getPageIndex()) {
                // Finished annotations are painted in each one's own style from the renderer, not
                // in the tool's current style.
                Path path = helper.buildPath(pageView, annot);
                renderer.setPaintStyle(pageView, paint, annot);
                canvas.drawPath(path, paint);
            }
        }

        // The in-progress outline is drawn only on the chosen page and only once it has at least
        // one vertex.
        if (vertices.size() <= 0 || pageView.getPageIndex() != pageIndex) {
            return;
        }

        setPaintProperty(pageView, paint);
        if (dragging) {
            // While dragging, the preview is the committed outline plus a live segment to the
            // finger; previewPath is reused to avoid allocating each frame.
            previewPath.set(committedPath);
            previewPath.lineTo(lastPoint.x, lastPoint.y);
            canvas.drawPath(previewPath, paint);
        } else {
            canvas.drawPath(committedPath, paint);
        }
    }

    public void addPolygon(int pageNumber, AnnotProperties properties, boolean recordUndo, boolean fireEvent,
            TaggedResultListener<DM_Page, DM_Annot, Void> listener, AppParams params) {
        // Only PolygonProperties are accepted; anything else, including null, is dropped without
        // calling the listener.
        if (null == properties || !(properties instanceof PolygonProperties)) {
            return;
        }

        // The page comes from the reader's current document by the given number.
        PLG_Annot annot = new PLG_Annot(AppCore.getInstance().getReadModule().getReaderView().getDocument()
                .getPage(pageNumber), properties.getType());
        annot.setProperties(properties);
        annot.setBBox(new DM_RectF(properties.getBBox()));
        // Border style "S" is set on both the annotation and its undo item so undo and redo
        // rebuild the same border.
        annot.setBorderStyle("S");

        PLG_AddUndoItem undoItem = new PLG_AddUndoItem();
        undoItem.mPageIndex = pageNumber;
        // The undo item takes its values from the same properties the annotation was built from.
        undoItem.setCurrentValue(properties);
        undoItem.mBorderStyle = "S";

        PLG_AddEvent event = new PLG_AddEvent(undoItem);
        event.mPageIndex = pageNumber;
        event.mUndoItem = undoItem;
        event.mUseOldValue = false;

        commitAnnot(annot, event, undoItem, recordUndo, fireEvent, listener, params);
    }

    private void commitAnnot(final PLG_Annot annot, PLG_Event event, final PLG_UndoItem undoItem, final boolean recordUndo,
            final boolean fireEvent, final TaggedResultListener<DM_Page, DM_Annot, Void> listener,
            final AppParams params) {
        // These are the vertices set on the annotation from the properties in addPolygon.
        ArrayList<PointF> vertices = annot.getVertices();
        // Fewer than three vertices cannot form a polygon; the listener is told of the failure and
        // nothing is executed.
        if (vertices == null || vertices.size() < 3) {
            if (listener != null) {
                listener.onResult(false, null, null, null);
            }
            return;
        }

        reader.getToolManager().executeAnnotEvent(2, annot.getType(), event, docView.getDocument(),
                fireEvent, new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page result) {
                        if (success) {
                            // The page receives a clone, so later changes to the original annot do
                            // not reach the stored one.
                            PLG_Annot cloned = (PLG_Annot) annot.clone();
                            result.addedAnnot(cloned, params);

                            // 更新数据
                            docView.getDocument().setModified(true);
                            // The undo step is recorded only on success and only when asked, so a
                            // failed add leaves none.
                            if (recordUndo) {
                                docView.getDocument().addUndoItem(undoItem);
                            }

                            PageView pageView = docView.getPageView(undoItem.mPageIndex);
                            // When the page has no view nothing is repainted; the listener is
                            // still called.
                            if (null != pageView) {
                                RectF rectF = PdfUtil.toRectF(cloned.getBBox());
                                pageView.intersects(rectF);
                                Rect rect = new Rect();
                                // Example: a float rectangle 10.2, 20.7, 50.1, 60.9 rounds out to
                                // 10, 20, 51, 61, and the inset below makes it 0, 10, 61, 71.
                                rectF.roundOut(rect);
                                // Grows the repaint rectangle by 10 pixels on every side so the
                                // stroke width and antialiasing at the edge are repainted too.
                                rect.inset(-10, -10);

                                // The render result is not awaited; the empty callback ignores it.
                                pageView.renderRect(rect, true, false, new DM_Event.EventCallback() {
                                    @Override
                                    public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page result) {
                                    }
                                });
                            }
                        }
                        if (listener != null) {
                            // The listener is called whether the add succeeded or not, and gets
                            // the original annot rather than the clone.
                            listener.onResult(success, result, annot, null);
                        }
                    }
                });
    }

    /**
     * Does nothing here; a subclass may override it.
     */
    protected void onClear() {
    }

    @Override
    protected void setPaintProperty(PageView pageView, Paint paint) {
        // setColor replaces the paint's alpha with the colour's, so the opacity has to be applied
        // after it.
        paint.setColor(this.color);
        paint.setAlpha(PdfUtil.percentToAlpha(this.opacity));
        // The line width is stored in page units and scaled to the current view zoom for drawing.
        paint.setStrokeWidth(pageView.convertScale(this.lineWidth));
    }

    /**
     * Takes the preview of the segment being dragged off the page.
     */
    protected void hideOverlay() {
        previewPath.reset();
        // With no polygon in progress, or no view for the page, only the path is cleared.
        PageView pageView = pageIndex == -1 ? null : docView.getPageView(pageIndex);
        if (pageView != null)
            pageView.invalidateRect(new RectF(0, 0, pageView.getPageWidth(), pageView.getPageHeight()));
    }

    public void onStateChanged(int oldState, int newState) {
        // leaving the tool's state drops a polygon that was not finished
        if (reader.getToolManager().getActiveTool() != this && pageIndex != -1)
            reset();
    }

    /**
     * The options menu is offered only while the tool is not the current one.
     */
    public boolean canPrepareOptionsMenu() {
        return reader.getToolManager().getActiveTool() != this;
    }

    /**
     * The back key leaves the tool while it is the current one.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || reader.getToolManager().getActiveTool() != this)
            return false;
        reader.getToolManager().activateTool(null);
        return true;
    }

    public void release() {
        // Hides the property bar and forgets the drawn annotations; the vertex state is left as it
        // is.
        dismissPropertyBar();
        annots.clear();
    }

    private void reset() {
        // Vertices and the committed path are cleared together, so the next polygon starts from an
        // empty outline.
        vertices.clear();
        committedPath.reset();
        // pageIndex of -1 marks that no polygon is in progress, which the next press and
        // onDeactivate test for.
        pageIndex = -1;
    }

    @Override
    protected long getSupportedProperties() {
        return helper.getToolId();
    }

    /**
     * Annotations painted by onDraw, each only on its own page.
     */
    protected ArrayList<PLG_Annot> annots;
    /**
     * Supplies the paint style for each entry of annots in onDraw.
     */
    protected PolyAnnotHandler renderer;
    protected int fillColor;
    protected int[] fillColors;
    private RectF tempRect = new RectF();

    protected int drawCount = 0;
    protected int startArrowStyle = 0;
    protected int endArrowStyle = 0;
}
