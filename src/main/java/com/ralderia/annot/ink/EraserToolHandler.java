/*
 * Lets the user erase parts of ink annotations on one page by dragging a circular eraser, then
 * commits the result as modified or deleted annotations with grouped undo. A touch down claims the
 * page. Each move sweeps a segment from lastTouchPoint to the new point: eraseStrokes copies each
 * touched ink annotation into an EraseEntry and splits its strokes where the eraser passes, and
 * eraseBitmapPixels clears pixels of pressure ink drawn into an off-screen bitmap. onDraw previews
 * both on the claimed page, and onDeactivate sorts the entries, sends modify or delete events and
 * resets all erase state.
 */
package com.ralderia.annot.ink;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.DocView;
import com.ralderia.doc.model.AnnotPropertyEditor;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Event.EventCallback;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.MorePanel;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Erase state builds up in eraseEntries from onActivate until onDeactivate, and every entry comes
 * from the single page stored in activePageIndex.
 */
class EraserToolHandler extends AnnotPropertyEditor {
    /**
     * Working copy of one ink annotation during an erase session; strokes start as a copy of the
     * annotation's ink lists and are replaced by split pieces as the eraser crosses them.
     */
    class EraseEntry implements Comparable {
        IA_Annot annot = null;

        ArrayList<InkStroke> strokes = new ArrayList<InkStroke>();

        boolean isModified = false;

        /**
         * Set in the callback of the flag-0 modify event; until then onDraw skips this entry, and
         * afterwards it draws the entry's current strokes itself.
         */
        boolean isRedrawn = false;

        public EraseEntry() {
        }

        /**
         * Orders entries whose strokes were fully erased before entries that still have strokes,
         * and within each group by ascending annotation index on the page; for example, with both
         * non-empty and this at index 3 and the other at 5, it returns -1, so this sorts first.
         */
        public int compareByIndex(EraseEntry object) {
            EraseEntry entry = object;

            if (entry.strokes.isEmpty()) {
                if (this.strokes.isEmpty()) {
                    // Both entries look up their index through their own annotation's page, so the
                    // indexes are only comparable for annotations on the same page, which holds
                    // for every entry here.
                    if (entry.annot.getPage().getAnnotIndex(entry.annot) > this.annot.getPage().getAnnotIndex(this.annot))
                        return -1;
                    else if (entry.annot.getPage().getAnnotIndex(entry.annot) == this.annot.getPage().getAnnotIndex(this.annot))
                        return 0;
                    else
                        return 1;
                } else
                    return 1;

            } else if (this.strokes.isEmpty()) {
                return -1;
            } else {
                if (entry.annot.getPage().getAnnotIndex(entry.annot) > this.annot.getPage().getAnnotIndex(this.annot))
                    return -1;
                else if (entry.annot.getPage().getAnnotIndex(entry.annot) == this.annot.getPage().getAnnotIndex(this.annot))
                    return 0;
                else
                    return 1;
            }
        }

        /**
         * Collections.sort in onDeactivate calls this; casting to EraseEntry means only lists of
         * entries can be sorted.
         */
        @Override
        public int compareTo(Object o) {
            return compareByIndex((EraseEntry) o);
        }

    }

    /**
     * One stroke of an ink list in page coordinates; pressures holds one value per point only when
     * the annotation's ink type is 1, and bounds uses the y-up top/bottom order that
     * boundsOfPoints produces.
     */
    class InkStroke {
        public InkStroke() {
        }

        ArrayList<PointF> points = new ArrayList<PointF>();

        RectF bounds = new RectF();

        ArrayList<Float> pressures = new ArrayList<Float>();
    }

    /**
     * Set to each entry's annotation in turn while onDeactivate commits the entries.
     */
    IA_Annot currentAnnot;

    private Paint strokePaint;

    /**
     * Container-sized ARGB_4444 bitmap, created when the first ink-type-1 entry is found, holding
     * that entry's filled psi path in doc-view coordinates; moves clear its pixels and onDraw
     * paints what remains.
     */
    private Bitmap eraseBitmap;

    /**
     * Page origin converted into doc-view coordinates at the first touch down of a session; adding
     * it maps page-view coordinates into bitmap coordinates.
     */
    private PointF bitmapOffset;

    /**
     * Holds the page width and height at the first touch down, not a touch position; onDraw
     * compares it with the current size to work out the zoom change since the bitmap was filled.
     */
    private PointF touchDownPoint;
    /** the eraser's colour on the toolbar and in the property bar */
    protected int defaultColor;

    /**
     * Builds the cursor and stroke paints, applies a stored eraser radius and sets the display
     * name and icon.
     */
    public EraserToolHandler() {
        super("EraserToolHandler", "ERASER");
        // Field initializers run before this body, so boundsPadding is 5 here and becomes 5 dp in
        // pixels.
        boundsPadding = AppCore.getInstance().getDisplay().dpToPixel(boundsPadding);
        eraseEntries = new ArrayList<EraserToolHandler.EraseEntry>();
        eraserPaths = new ArrayList<Path>();
        cursorPaint = new Paint();
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setDither(true);
        // Opaque red outline used for the eraser cursor circle drawn in onDraw.
        cursorPaint.setColor(0xffff0000);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        // Round caps let a one-point stroke, drawn by buildPaths as a 0.1-unit line, show up as a
        // dot.
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // A stored radius is applied through setEraserRadius, which converts it from dp; when it
        // is zero or less, eraserRadius keeps its initial value of 15 without conversion.
        float dataRadius = AnnotationUtil.getFloat("ERASER", "RADIUS");
        if (dataRadius > 0) setEraserRadius(dataRadius);
        defaultColor = 0XffCCCCCC;

        displayName = AppResource.getString("annot_tool_display_name_eraser",
                R.string.annot_tool_display_name_eraser);
        displayIcons.add(AppResource.getResId(AppResource.R2.drawable, "annot_tool_prompt_eraser",
                R.drawable._30500_annot_tool_prompt_eraser));
    }

    /**
     * Hooks propertyListener into the more-tools bar so its eraser item can toggle this tool.
     */
    public void registerPropertyListener() {
        reader.getMainFrame().getMoreToolsBar().addListener(propertyListener);
    }

    /**
     * Indicates which page and after erase the page image content, it will
     * record in the activePageIndex, -1 means not erase
     */
    private int activePageIndex = -1;

    /**
     * indicates that a drag on the active page is in progress
     */
    private boolean isErasing = false;

    /**
     * Last eraser position in page-view coordinates and the start of the next swept segment;
     * onDraw centres the cursor circle here.
     */
    private PointF lastTouchPoint = new PointF();

    private ArrayList<EraseEntry> eraseEntries;

    /**
     * Draws only on the claimed page: the cursor circle, then rebuilt paths for redrawn ink-type-0
     * entries, then the pressure-ink bitmap clipped to the canvas.
     */
    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        if (activePageIndex == pageView.getPageIndex()) {
            canvas.drawCircle(lastTouchPoint.x, lastTouchPoint.y, eraserRadius, cursorPaint);
            if (eraseEntries.size() == 0)
                return;

            for (int i = 0; i < eraseEntries.size(); i++) {
                if (eraseEntries.get(i).isRedrawn) {
                    // Ink type 1 annotations are previewed through eraseBitmap instead of through
                    // rebuilt paths.
                    if (eraseEntries.get(i).annot.getInkType() != 0) // not ink
                                                                     // annot
                        continue;
                    applyAnnotStyle(eraseEntries.get(i).annot);
                    // Paths are rebuilt from the entry's current strokes on every draw, so splits
                    // made since the last frame appear at once.
                    eraserPaths = buildPaths(pageView, eraseEntries.get(i));
                    if (eraserPaths == null)
                        continue;
                    int pathCount = eraserPaths.size();
                    for (int j = 0; j < pathCount; j++) {
                        canvas.drawPath(eraserPaths.get(j), strokePaint);
                    }
                }
            }

            if (eraseBitmap != null && bitmapOffset != null && activePageIndex == pageView.getPageIndex()) {
                // applyAnnotStyle may have left an annotation's opacity on the paint; the bitmap
                // is drawn fully opaque.
                strokePaint.setAlpha(0xff);
                // The page size is unchanged since touch down, so canvas and bitmap scale match
                // and a plain offset maps between them.
                if (touchDownPoint.x == pageView.getPageWidth() && touchDownPoint.y == pageView.getPageHeight()) {
                    canvas.getClipBounds(tempDstRect);
                    tempSrcRect.set(tempDstRect);
                    // For example, with the clip at left 100 and bitmapOffset.x 40, the source
                    // starts at bitmap x 140; after clipping to the bitmap the destination is
                    // shifted back by the offset.
                    tempSrcRect.offset((int) bitmapOffset.x, (int) bitmapOffset.y);
                    tempSrcRect.intersect(0, 0, eraseBitmap.getWidth(), eraseBitmap.getHeight());
                    tempDstRect.set(tempSrcRect);
                    tempDstRect.offset((int) -bitmapOffset.x, (int) -bitmapOffset.y);
                    canvas.drawBitmap(eraseBitmap, tempSrcRect, tempDstRect, strokePaint);
                } else {
                    // Ratio of the page width at touch down to the current width; if the page was
                    // 1000 wide then and is 2000 now, zoom is 0.5 and a clip left of 400 reads
                    // bitmap column 200 plus the offset.
                    float zoom = touchDownPoint.x / pageView.getPageWidth();

                    canvas.getClipBounds(tempDstRect);
                    tempSrcRect.set(tempDstRect);
                    tempSrcRect.left = (int) (tempSrcRect.left * zoom);
                    tempSrcRect.top = (int) (tempSrcRect.top * zoom);
                    tempSrcRect.right = (int) (tempSrcRect.right * zoom);
                    tempSrcRect.bottom = (int) (tempSrcRect.bottom * zoom);
                    tempSrcRect.offset((int) bitmapOffset.x, (int) bitmapOffset.y);
                    tempSrcRect.intersect(0, 0, eraseBitmap.getWidth(), eraseBitmap.getHeight());
                    tempDstRect.set(tempSrcRect);
                    tempDstRect.offset((int) -bitmapOffset.x, (int) -bitmapOffset.y);
                    // Dividing by zoom maps the clipped source back into the current page-view
                    // scale, reversing the multiplication above.
                    tempDstRect.left = (int) (tempDstRect.left / zoom);
                    tempDstRect.top = (int) (tempDstRect.top / zoom);
                    tempDstRect.right = (int) (tempDstRect.right / zoom);
                    tempDstRect.bottom = (int) (tempDstRect.bottom / zoom);
                    canvas.drawBitmap(eraseBitmap, tempSrcRect, tempDstRect, strokePaint);
                }
            }
        } else
            return;
    }

    /**
     * Handles a drag on one page at a time: down claims the page, move erases along the swept
     * segment, up or cancel ends the drag.
     */
    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, MotionEvent e1,
            int pageIndex, PointF pt) {
        // A damaged page consumes the event; only the call for page 0 shows the alert and switches
        // the tool off, so the alert appears once.
        if (pageView.getPage().isDamaged()) {
            if (pageIndex == 0) {
                AppUtil.alertDocDamaged(context);
                reader.getToolManager().setCurrentTool((Tool) null);
            }
            return true;
        }
        // Returning false when annotations can't be added leaves the event unhandled by this tool.
        if (!docView.getDocument().canAddAnnot())
            return false;
        PointF pvPt = pt;

        float px = pvPt.x;
        float py = pvPt.y;
        int nAction = motionEvent.getAction();
        switch (nAction) {
            case MotionEvent.ACTION_DOWN: {
                // A second down during a drag is ignored.
                if (isErasing)
                    return true;

                // The first down claims its page; later downs start a drag only on that same page,
                // which stays claimed until activation or deactivation resets activePageIndex.
                if (activePageIndex == -1) {
                    isErasing = true;
                    activePageIndex = pageView.getPageIndex();
                } else if (pageView.getPageIndex() == activePageIndex)
                    isErasing = true;

                if (isErasing) {
                    lastTouchPoint.set(px, py);
                    // Offset and page size are captured once per session, so onDraw keeps
                    // measuring zoom against the first touch down.
                    if (bitmapOffset == null) {
                        bitmapOffset = new PointF(0, 0);
                        docView.toDocViewPoint(pageView.getPageIndex(), bitmapOffset);
                        touchDownPoint = new PointF(pageView.getPageWidth(), pageView.getPageHeight());
                    }
                }
            }
                break;
            case MotionEvent.ACTION_MOVE: {
                if (isErasing) {
                    if (activePageIndex != pageView.getPageIndex())
                        return true;
                    // A move to the same point would give a zero-length segment, so it is skipped.
                    if (!lastTouchPoint.equals(px, py)) {
                        // Both erase steps read lastTouchPoint as the segment start, so it may
                        // only be advanced after both have run.
                        eraseStrokes(pageView, pvPt);
                        eraseBitmapPixels(pageView, pvPt);

                        // Invalidates the swept box, padded by eraserRadius plus 2, so the old and
                        // new cursor circles repaint.
                        pageView.invalidate(PdfUtil.toRect(rectBetween(lastTouchPoint, pvPt)));

                        lastTouchPoint.set(px, py);
                    }
                }
            }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isErasing) {
                    isErasing = false;

                    pageView.invalidate(PdfUtil.toRect(rectBetween(lastTouchPoint, pvPt)));
                    // Parks the point at (-r, -r); the cursor circle, centred there with radius r,
                    // stays at or above and left of the page origin, off the page.
                    lastTouchPoint.set(-eraserRadius, -eraserRadius);
                }
        }
        return true;
    }

    // Splits the ink strokes touched by the eraser between the last and the current point
    private void eraseStrokes(final PageView pageView, PointF pvPt) {
        // Swept box from the last to the current point grown by the eraser radius, turned into
        // page coordinates to query the page for ink annotations.
        RectF touchRect = new RectF(pvPt.x, pvPt.y, pvPt.x, pvPt.y);
        touchRect.union(lastTouchPoint.x, lastTouchPoint.y);
        touchRect.inset(-eraserRadius, -eraserRadius);
        pageView.viewToPage(touchRect);
        ArrayList<DM_Annot> annots = pageView.getPage().getAnnotsInteractRect(new DM_RectF(touchRect),
                "Ink");

        PointF tempPt = new PointF();
        RectF tempRect = new RectF();

        // Same sweep with 2 extra units of padding, used to decide whether an annotation's box is
        // close enough to track.
        RectF intersectRect = rectBetween(lastTouchPoint, pvPt);
        pageView.viewToPage(intersectRect);

        // select annot
        for (final DM_Annot annot : annots) {
            if (PdfUtil.isAnnotReadOnly(docView.getDocument(), annot))
                continue;
            // An annotation already tracked is not copied again, because its entry already holds
            // the strokes changed by earlier moves.
            if (annot.getBBox().intercts(intersectRect)) {
                boolean bAdded = false;
                for (int i = 0; i < eraseEntries.size(); i++) {
                    if (eraseEntries.get(i).annot == annot) {
                        bAdded = true;
                        break;
                    }
                }
                if (!bAdded) {
                    final EraseEntry entry = new EraseEntry();
                    IA_Annot inkAnnot = (IA_Annot) annot;
                    entry.annot = inkAnnot;

                    // The stroke lists receive the annotation's own PointF objects; pressures are
                    // copied only for ink type 1, keeping one pressure per point.
                    ArrayList<ArrayList<PointF>> ink = inkAnnot.getInkList();
                    ArrayList<ArrayList<Float>> pressure = inkAnnot.getPressureList();
                    // set strokes collection, store origin data
                    for (int i = 0; i < ink.size(); i++) {
                        InkStroke stroke = new InkStroke();
                        for (int j = 0; j < ink.get(i).size(); j++) {
                            stroke.points.add(ink.get(i).get(j));
                            if (entry.annot.getInkType() == 1)
                                stroke.pressures.add(pressure.get(i).get(j));
                        }
                        // Bounds are padded by the line width so a stroke is tested when the
                        // eraser meets its drawn edge and not only its centre line.
                        stroke.bounds = boundsOfPoints(ink.get(i), annot.getLineWidth());
                        entry.strokes.add(stroke);
                    }

                    eraseEntries.add(entry);
                    // Flag 0 marks the start of tracking; when it completes, the callback
                    // refreshes the annotation's area and sets isRedrawn so onDraw starts drawing
                    // the entry's strokes.
                    sendModifyEvent(entry, 0, new DM_Event.EventCallback() {
                        @Override
                        public void onEvent(DM_Event event, boolean success, int resultCode,
                                DM_Page dm_page) {
                            RectF rect = annot.getBBox().toRectF();
                            pageView.pageToView(rect);
                            pageView.refresh(PdfUtil.toRect(rect), true, false, new DM_Event.EventCallback() {
                                @Override
                                public void onEvent(DM_Event event1, boolean success1, int resultCode1,
                                        DM_Page page1) {
                                }
                            });
                            entry.isRedrawn = true;
                        }
                    });

                    // Pressure ink is drawn as a filled psi path instead of stroked points, so it
                    // is painted into eraseBitmap for pixel erasing.
                    if (entry.annot.getInkType() == 1) { // psi annot, need
                                                         // redraw the erase
                                                         // annot paths
                        if (eraseBitmap == null) {
                            ViewGroup container = docView.getContainer();
                            // The bitmap matches the doc-view container and is created once per
                            // session for all pressure-ink entries.
                            eraseBitmap = Bitmap.createBitmap(container.getWidth(),
                                    container.getHeight(), Bitmap.Config.ARGB_4444);
                        }
                        // Only the first built path is used; it is moved from page-view into
                        // doc-view coordinates by the page's offset and filled with the
                        // annotation's style.
                        if (entry.annot.getPsiPath() != null) {
                            ArrayList<Path> paths = InkHelper.buildPsiPaths(pageView, entry.annot);
                            PointF offset = new PointF(0, 0);
                            docView.toDocViewPoint(pageView.getPageIndex(), offset);
                            Matrix matrix = new Matrix();
                            matrix.postTranslate(offset.x, offset.y);
                            paths.get(0).transform(matrix);
                            applyAnnotStyle(entry.annot);
                            strokePaint.setStyle(Paint.Style.FILL);
                            strokePaint.setStrokeWidth(0.001f);
                            new Canvas(eraseBitmap).drawPath(paths.get(0), strokePaint);
                        }
                    }
                }
            }
        }

        // erase stroke
        PointF startPt = new PointF(lastTouchPoint.x, lastTouchPoint.y), endPt = new PointF(
                pvPt.x, pvPt.y);

        // The rest of the method works in page coordinates: the segment ends, its padded box and
        // the radius are all converted.
        touchRect = rectBetween(lastTouchPoint, pvPt);
        RectF eraserRect = new RectF(0, 0, eraserRadius, eraserRadius);

        pageView.viewToPage(startPt);
        pageView.viewToPage(endPt);
        pageView.viewToPage(touchRect);
        pageView.viewToPage(eraserRect);

        // The radius is measured by converting an r-by-r box; if the page is shown at twice its
        // size, a 15-pixel radius becomes 7.5 page units. This local radius shadows the field for
        // the split tests below.
        float eraserRadius = eraserRect.width();
        PointF intersectPt = new PointF();
        PointF previousPt = new PointF();
        PointF currentPt = new PointF();
        for (int i = 0; i < eraseEntries.size(); i++) {
            EraseEntry entry = eraseEntries.get(i);
            // An entry whose annotation box misses the sweep is skipped.
            if (!entry.annot.getBBox().intercts(touchRect))
                continue;
            // for each stroke
            for (int j = 0; j < entry.strokes.size(); j++) {
                InkStroke stroke = entry.strokes.get(j);
                ArrayList<PointF> points = stroke.points;
                ArrayList<Float> pressures = stroke.pressures;
                if (!PdfUtil.toDmRectF(stroke.bounds).intercts(touchRect))
                    continue;
                // Split markers: the last point kept before the erased run and the first point
                // kept after it; -1 means no such point on that side.
                int nScanStartIndex = -1;
                int nScanEndIndex = -1;
                boolean bSplit;
                for (int k = 0; k < points.size(); k++) {
                    bSplit = false;
                    boolean last_point = false;
                    currentPt.set(points.get(k).x, points.get(k).y);
                    // The last point has no following segment, so it can only be caught by the
                    // distance test below.
                    if (k == points.size() - 1) {
                        last_point = true;
                    } else {
                        previousPt.set(points.get(k + 1).x, points.get(k + 1).y);
                    }
                    // Segment intersect

                    if (!last_point
                            && segmentIntersection(currentPt, previousPt, startPt, endPt,
                                    intersectPt) == 1) {
                        // Case 1: stroke segment k to k+1 crosses the eraser segment. tempRect
                        // starts at the crossing point and grows with every point visited, to
                        // bound the area to repaint.
                        tempRect.set(intersectPt.x, intersectPt.y, intersectPt.x, intersectPt.y);
                        int l, m;
                        // Walks back from k to the first point more than a radius from the
                        // crossing; that point ends the left piece, and its neighbour is added to
                        // the repaint box for the curve joining them.
                        for (l = k; l >= 0; l--) {
                            tempPt.set(points.get(l).x, points.get(l).y);
                            tempRect.union(tempPt.x, tempPt.y);
                            if (distance(tempPt.x, tempPt.y, intersectPt.x, intersectPt.y) > eraserRadius) {
                                if (l > 0)
                                    tempRect.union(points.get(l - 1).x, points.get(l - 1).y);
                                nScanStartIndex = l;
                                bSplit = true;
                                break;
                            }
                        }
                        // When no earlier point lies outside the radius, the start marker takes
                        // the end marker's current value, -1 unless an earlier split in this call
                        // set it.
                        if (!bSplit)
                            nScanStartIndex = nScanEndIndex;
                        bSplit = false;
                        // Walks forward from k+1 to the first point more than a radius from the
                        // crossing; that point starts the right piece.
                        for (m = k + 1; m < points.size(); m++) {
                            tempPt.set(points.get(m).x, points.get(m).y);
                            tempRect.union(tempPt.x, tempPt.y);
                            if (distance(tempPt.x, tempPt.y, intersectPt.x, intersectPt.y) > eraserRadius) {
                                if (m < points.size() - 1)
                                    tempRect.union(points.get(m + 1).x, points.get(m + 1).y);
                                nScanEndIndex = m;
                                bSplit = true;
                                break;
                            }
                        }
                        bSplit = true;
                    } else {
                        // Case 2: point k lies within the radius of the eraser line and either
                        // projects inside the segment or is within the radius of an endpoint,
                        // meaning it sits inside the capsule the eraser swept.
                        if (pointToLineDistance(currentPt.x, currentPt.y, startPt.x, startPt.y,
                                endPt.x, endPt.y) < eraserRadius
                                && (isProjectionOnSegment(currentPt.x, currentPt.y, startPt.x,
                                        startPt.y, endPt.x, endPt.y)
                                        || distance(currentPt.x, currentPt.y, startPt.x,
                                                startPt.y) < eraserRadius || distance(currentPt.x,
                                        currentPt.y, endPt.x, endPt.y) < eraserRadius)) {
                            int l, m;
                            // Walks back to the first point outside that capsule, with the test of
                            // the line above negated; that point ends the left piece.
                            for (l = k; l >= 0; l--) {
                                tempPt.set(points.get(l).x, points.get(l).y);
                                tempRect.union(tempPt.x, tempPt.y);
                                if (pointToLineDistance(tempPt.x, tempPt.y, startPt.x, startPt.y,
                                        endPt.x, endPt.y) >= eraserRadius
                                        || (!isProjectionOnSegment(tempPt.x, tempPt.y, startPt.x,
                                                startPt.y, endPt.x, endPt.y)
                                                && distance(tempPt.x, tempPt.y, startPt.x,
                                                        startPt.y) >= eraserRadius && distance(
                                                tempPt.x, tempPt.y, endPt.x, endPt.y) >= eraserRadius)) {
                                    if (l > 0)
                                        tempRect.union(points.get(l - 1).x, points.get(l - 1).y);
                                    nScanStartIndex = l;
                                    break;
                                }
                            }
                            // Walks forward to the first point outside the capsule; that point
                            // starts the right piece.
                            for (m = k + 1; m < points.size(); m++) {
                                tempPt.set(points.get(m).x, points.get(m).y);
                                tempRect.union(tempPt.x, tempPt.y);
                                if (pointToLineDistance(tempPt.x, tempPt.y, startPt.x, startPt.y,
                                        endPt.x, endPt.y) >= eraserRadius
                                        || (!isProjectionOnSegment(tempPt.x, tempPt.y, startPt.x,
                                                startPt.y, endPt.x, endPt.y)
                                                && distance(tempPt.x, tempPt.y, startPt.x,
                                                        startPt.y) >= eraserRadius && distance(
                                                tempPt.x, tempPt.y, endPt.x, endPt.y) >= eraserRadius)) {
                                    if (m < points.size() - 1)
                                        tempRect.union(points.get(m + 1).x, points.get(m + 1).y);
                                    nScanEndIndex = m;
                                    break;
                                }
                            }
                            bSplit = true;
                        }
                    }

                    // Left keeps points 0 through the start marker and right keeps points from the
                    // end marker to the last; a marker that is -1 or out of range yields an empty
                    // piece.
                    if (bSplit) {
                        ArrayList<PointF> leftPoints = new ArrayList<PointF>();
                        ArrayList<Float> leftPressures = new ArrayList<Float>();
                        if (nScanStartIndex >= 0 && nScanStartIndex < points.size()) {
                            for (int m = 0; m <= nScanStartIndex; m++) {
                                leftPoints.add(points.get(m));
                                if (entry.annot.getInkType() == 1)
                                    leftPressures.add(pressures.get(m));
                            }
                        }
                        ArrayList<PointF> rightPoints = new ArrayList<PointF>();
                        ArrayList<Float> rightPressures = new ArrayList<Float>();
                        if (nScanEndIndex >= 0 && nScanEndIndex < points.size()) {
                            // The right piece is collected from the last point back to the end
                            // marker, so its points, and their pressures, are stored in reverse
                            // order.
                            for (int m = points.size() - 1; m >= nScanEndIndex; m--) {
                                rightPoints.add(points.get(m));
                                if (entry.annot.getInkType() == 1)
                                    rightPressures.add(pressures.get(m));
                            }
                        }
                        // Pieces replace the old stroke at index j with left before right. The j--
                        // adjustments make the loop's j++ land on the right piece, or on the next
                        // original stroke if both pieces are empty, so what remains is scanned
                        // again against this segment.
                        entry.strokes.remove(j);
                        if (leftPoints.size() == 0 && rightPoints.size() == 0)
                            j--;
                        else {
                            if (rightPoints.size() != 0) {
                                InkStroke rightStroke = new InkStroke();
                                rightStroke.points = rightPoints;
                                rightStroke.pressures = rightPressures;
                                rightStroke.bounds = boundsOfPoints(rightPoints,
                                        entry.annot.getLineWidth());
                                entry.strokes.add(j, rightStroke);
                            }

                            if (leftPoints.size() != 0) {
                                InkStroke leftStroke = new InkStroke();
                                leftStroke.points = leftPoints;
                                leftStroke.pressures = leftPressures;
                                leftStroke.bounds = boundsOfPoints(leftPoints,
                                        entry.annot.getLineWidth());
                                entry.strokes.add(j, leftStroke);
                            } else
                                j--;
                        }

                        // Marks the entry so onDeactivate commits it instead of only releasing it.
                        entry.isModified = true;
                        // compute intersect rect
                        flipAndRefreshRect(pageView, entry.annot, tempRect);
                        // The old stroke was removed and points still refers to it, so scanning
                        // stops and continues with the next stroke index.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears every non-transparent bitmap pixel inside the capsule swept from the last to the
     * current point, in doc-view coordinates; does nothing until an entry exists and the bitmap
     * has been created.
     */
    private void eraseBitmapPixels(PageView pageView, PointF pt) {
        if (eraseEntries.size() == 0 || eraseBitmap == null)
            return;
        int bitmapWidth = eraseBitmap.getWidth();
        int bitmapHeight = eraseBitmap.getHeight();
        Rect bitmapRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        PointF startPt = new PointF(lastTouchPoint.x, lastTouchPoint.y);
        PointF endPt = new PointF(pt.x, pt.y);
        RectF tempRect = new RectF();
        Rect tempIntRect = new Rect();
        // Moving both ends into doc-view coordinates matches the coordinates the psi paths were
        // drawn in; the field radius is in view pixels, matching the bitmap.
        docView.toDocViewPoint(pageView.getPageIndex(), startPt);
        docView.toDocViewPoint(pageView.getPageIndex(), endPt);

        tempRect.set(startPt.x, startPt.y, startPt.x, startPt.y);
        tempRect.union(endPt.x, endPt.y);
        tempRect.inset(-eraserRadius, -eraserRadius);

        // Rounding out and intersecting with the bitmap keeps getPixel and setPixel inside the
        // bitmap.
        tempRect.roundOut(tempIntRect);
        tempIntRect.intersect(bitmapRect);

        for (int top = tempIntRect.top; top < tempIntRect.bottom; top++) {
            for (int left = tempIntRect.left; left < tempIntRect.right; left++) {
                if (left >= bitmapWidth || top >= bitmapHeight || left < 0 || top < 0)
                    return;
                // Transparent pixels are skipped before the distance tests, since clearing them
                // would change nothing.
                if (eraseBitmap.getPixel(left, top) != 0) {
                    if (pointToLineDistance(left, top, startPt.x, startPt.y, endPt.x, endPt.y) < eraserRadius
                            && (isProjectionOnSegment(left, top, startPt.x, startPt.y, endPt.x,
                                    endPt.y)
                                    || distance(left, top, startPt.x, startPt.y) < eraserRadius || distance(
                                    left, top, endPt.x, endPt.y) < eraserRadius)) {
                        eraseBitmap.setPixel(left, top, 0);
                    }
                }
            }
        }
    }

    /**
     * Turns the repaint box gathered in page coordinates into a view rectangle and invalidates it;
     * top and bottom are swapped into the y-up order used by boundsOfPoints before pageToView
     * converts it.
     */
    private void flipAndRefreshRect(PageView pageView, DM_Annot annot, RectF tempRect) {
        tempRect.inset(annot.getLineWidth(), annot.getLineWidth());
        float tmp = tempRect.top;
        tempRect.top = tempRect.bottom;
        tempRect.bottom = tmp;
        pageView.pageToView(tempRect);
        pageView.invalidate(PdfUtil.toRect(tempRect));
    }

    /**
     * Distance from a point to the infinite line through start and end. A vertical line uses the x
     * difference and a horizontal one the y difference; otherwise it uses slope k, so for start
     * (0,0), end (2,2) and point (2,0), k is 1 and the result is 2/sqrt(2), about 1.41.
     */
    private double pointToLineDistance(float tempX, float tempY, float startX, float startY,
            float endX, float endY) {
        if (startX == endX)// points x is equal
            return Math.abs(tempX - startX);

        if (startY == endY)// points y is equal
            return Math.abs(tempY - startY);

        // line
        float k = (endY - startY) / (endX - startX);

        // temp point to line distance d=|a*x+b*y+c|/(sqrt(a*a+b*b))
        return Math.abs(k * tempX - tempY + (endY - k * endX))
                / (Math.sqrt(1.0 * (k * k + 1)));
    }

    /**
     * True when the point's projection falls strictly inside the segment: for start (0,0), end
     * (10,0) and point (5,3), t is 50/100 = 0.5; for point (12,0), t is 1.2. If start equals end,
     * t is 0/0 = NaN and the result is false.
     */
    private boolean isProjectionOnSegment(float tempX, float tempY, float startX, float startY,
            float endX, float endY) {
        // Temp point in line projection point by the parameter t
        double t = 1.0 * ((tempX - startX) * (endX - startX) + (tempY - startY) * (endY - startY))
                / (1.0 * ((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY)));
        if (t > 0 && t < 1)
            return true;
        else
            return false;
    }

    /**
     * Outline paint for the eraser cursor circle.
     */
    private Paint cursorPaint;

    /**
     * Returns 0 when either segment has zero length or the two are parallel or collinear, 1 when
     * the crossing lies within both segments' x and y ranges, and -1 otherwise; intersectPt is
     * written only in the last two cases. For (0,0)-(2,2) against (0,2)-(2,0) the point is (1,1)
     * and the result is 1.
     */
    private int segmentIntersection(PointF p1, PointF p2, PointF p3, PointF p4, PointF intersectPt) {
        if (Math.abs(p2.y - p1.y) + Math.abs(p2.x - p1.x) + Math.abs(p4.y - p3.y)
                + Math.abs(p4.x - p3.x) == 0) {
            if (p3.x == p1.x && p3.y == p1.y)
                return 0;// p1,p2,p3,p4(startPt p1,endPt p2,startPt p3,endPt p4,2 segments
                         // are same)
            else
                return 0;// p1,p2 and p3,p4 are point
        } else if (Math.abs(p2.y - p1.y) + Math.abs(p2.x - p1.x) == 0)// p1,p2 is
                                                                      // point
        {
            return 0;
        } else if (Math.abs(p4.y - p3.y) + Math.abs(p4.x - p3.x) == 0)// p3,p4 is
                                                                      // point
        {
            return 0;
        } else {
            // A zero cross product of the two direction vectors means parallel lines, where the
            // formulas below would divide by zero.
            if ((p2.y - p1.y) * (p3.x - p4.x) - (p2.x - p1.x) * (p3.y - p4.y) == 0)// p1,p2,p3,p4
                                                                                   // in
                                                                                   // 1
                                                                                   // line
                return 0;
            else {
                // intersection
                intersectPt.x = ((p2.x - p1.x) * (p3.x - p4.x) * (p3.y - p1.y) - p3.x
                        * (p2.x - p1.x) * (p3.y - p4.y) + p1.x * (p2.y - p1.y) * (p3.x - p4.x))
                        / ((p2.y - p1.y) * (p3.x - p4.x) - (p2.x - p1.x) * (p3.y - p4.y));
                intersectPt.y = ((p2.y - p1.y) * (p3.y - p4.y) * (p3.x - p1.x) - p3.y
                        * (p2.y - p1.y) * (p3.x - p4.x) + p1.y * (p2.x - p1.x) * (p3.y - p4.y))
                        / ((p2.x - p1.x) * (p3.y - p4.y) - (p2.y - p1.y) * (p3.x - p4.x));

                // Each product is at most 0 only when the coordinate lies between the two
                // endpoints, so all four together place the point on both segments, ends included.
                if ((intersectPt.x - p1.x) * (intersectPt.x - p2.x) <= 0
                        && (intersectPt.x - p3.x) * (intersectPt.x - p4.x) <= 0
                        && (intersectPt.y - p1.y) * (intersectPt.y - p2.y) <= 0
                        && (intersectPt.y - p3.y) * (intersectPt.y - p4.y) <= 0)
                    return 1;
                else
                    return -1;
            }
        }
    }

    /**
     * Bounding box of two points grown by the eraser radius plus 2 on each side; for (10,10),
     * (20,30) and radius 15 it gives left -7, top -7, right 37, bottom 47.
     */
    private RectF rectBetween(PointF p1, PointF p2) {
        RectF rect = new RectF();
        rect.left = Math.min(p1.x, p2.x);
        rect.top = Math.min(p1.y, p2.y);
        rect.right = Math.max(p1.x, p2.x);
        rect.bottom = Math.max(p1.y, p2.y);
        rect.inset(-eraserRadius - 2, -eraserRadius - 2);
        return rect;
    }

    /**
     * Box of a stroke's points with top holding the largest y and bottom the smallest, the y-up
     * order also used by computeBBox; an empty list gives a zero rectangle, and the result is
     * inset by minus half the line width.
     */
    private RectF boundsOfPoints(ArrayList<PointF> points, float lineWidth) {
        if (points.size() == 0)
            return new RectF(0, 0, 0, 0);

        RectF result = new RectF(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
        for (int i = 0; i < points.size(); i++) {
            result.left = Math.min(result.left, points.get(i).x);
            result.top = Math.max(result.top, points.get(i).y);
            result.right = Math.max(result.right, points.get(i).x);
            result.bottom = Math.min(result.bottom, points.get(i).y);
        }
        result.inset(-lineWidth / 2, -lineWidth / 2);
        return result;
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Paths last built by onDraw for an entry; cleared with the other erase state.
     */
    private ArrayList<Path> eraserPaths;

    /**
     * Converts each stroke into one view-coordinate path. One point becomes a 0.1-unit line so the
     * round cap draws a dot. Several points are smoothed: each new point adds a quadratic curve
     * whose control point is the previous point and whose end is the midpoint between them, so A,
     * B, C gives moveTo A, quadTo(A, mid AB), quadTo(B, mid BC), then lineTo C.
     */
    private ArrayList<Path> buildPaths(PageView pageView, EraseEntry entry) {
        // build a path for every stroke
        ArrayList<InkStroke> strokes = entry.strokes;
        ArrayList<Path> paths = new ArrayList<Path>();
        PointF tempPoint = new PointF();
        float oldx = 0f;
        float oldy = 0f;
        for (int i = 0; i < strokes.size(); i++) {
            ArrayList<PointF> points = strokes.get(i).points;
            int count = points.size();
            // Strokes with no points produce no path.
            if (count == 0)
                continue;
            if (count == 1) {
                Path path = new Path();
                tempPoint.set(points.get(0).x, points.get(0).y);
                pageView.pageToView(tempPoint);
                path.moveTo(tempPoint.x, tempPoint.y);
                path.lineTo(tempPoint.x + 0.1f, tempPoint.y + 0.1f);
                paths.add(path);
            } else {
                Path path = new Path();
                for (int j = 0; j < count; j++) {
                    tempPoint.set(points.get(j).x, points.get(j).y);
                    pageView.pageToView(tempPoint);
                    if (j == 0) {
                        path.moveTo(tempPoint.x, tempPoint.y);
                        oldx = tempPoint.x;
                        oldy = tempPoint.y;
                    } else {
                        path.quadTo(oldx, oldy, (tempPoint.x + oldx) / 2, (tempPoint.y + oldy) / 2);
                        oldx = tempPoint.x;
                        oldy = tempPoint.y;
                        if (j == points.size() - 1)
                            path.lineTo(tempPoint.x, tempPoint.y);
                    }

                }
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * Sends an ink event for the entry's annotation carrying an undo item filled with its current
     * values; eraseStrokes sends flag 0 when it starts tracking an entry and onDeactivate sends
     * flag 1 when releasing it.
     */
    private void sendModifyEvent(EraseEntry entry, int nFlag, EventCallback callback) {
        IA_Annot annot = entry.annot;
        AnnotHandler annotHandler = reader.getToolManager()
                .getAnnotHandler(annot.getType());
        final IA_ModifyUndoItem undoItem = new IA_ModifyUndoItem((InkTool) annotHandler);
        undoItem.mPageIndex = annot.getPage().getPageIndex();
        undoItem.setCurrentValue(annot);

        ERS_ModifyEvent event = new ERS_ModifyEvent(undoItem);
        event.setFlag(nFlag);
        event.mPageIndex = annot.getPage().getPageIndex();
        event.mNM = annot.getNM();

        reader.getToolManager().sendEvent(2, "Ink", event,
                docView.getDocument(), callback);
    }

    /**
     * Bounding box of the entry's remaining points in y-up order, grown by half the line width
     * plus boundsPadding; it assumes at least one point exists, since the first point creates the
     * rectangle.
     */
    private DM_RectF computeBBox(EraseEntry entry) {
        IA_Annot annot = entry.annot;
        ArrayList<ArrayList<PointF>> ink = extractPoints(entry, null);
        DM_RectF rect = null;
        for (int i = 0; i < ink.size(); i++) {
            for (int j = 0; j < ink.get(i).size(); j++) {
                PointF point = ink.get(i).get(j);
                if (rect == null) {
                    rect = new DM_RectF(point.x, point.y, point.x, point.y);
                } else {
                    rect.left = Math.min(rect.left, point.x);
                    rect.bottom = Math.min(rect.bottom, point.y);
                    rect.right = Math.max(rect.right, point.x);
                    rect.top = Math.max(rect.top, point.y);
                }
            }
        }
        rect.inset(-annot.getLineWidth() * 0.5f - boundsPadding,
                -annot.getLineWidth() * 0.5f - boundsPadding);
        return rect;
    }

    /**
     * Writes the entry's remaining strokes back to its annotation through a modify event (103)
     * that carries old and new values, then on success applies them and records undo.
     */
    private void commitModify(PageView pageView, final EraseEntry entry,
            final ERS_UndoItem undoItem, final boolean bCahed) {
        final IA_Annot annot = entry.annot;
        AnnotHandler annotHandler = reader.getToolManager()
                .getAnnotHandler(annot.getType());
        final ArrayList<ArrayList<Float>> pressure = new ArrayList<ArrayList<Float>>();
        final ArrayList<ArrayList<PointF>> ink = extractPoints(entry, pressure);
        if (pageView != null)
            pageView.pageToView(annot.getBBox().toRectF());
        DM_RectF rect = computeBBox(entry);
        if (pageView != null)
            pageView.pageToView(rect.toRectF());

        // Old and current values both start from the annotation as it is now; the new box, date,
        // ink list and pressure list are then written over the current side.
        final IA_ModifyUndoItem modifyUndoItem = new IA_ModifyUndoItem((InkTool) annotHandler);
        modifyUndoItem.setOldValue(annot);
        modifyUndoItem.setCurrentValue(annot);
        modifyUndoItem.mBBox = rect;
        modifyUndoItem.mModifiedDate = PdfUtil.getCurrentDate();
        // Ink and pressure lists come from the same extractPoints call, so they hold one list per
        // stroke in the same order.
        InkHelper.setInkList(modifyUndoItem.mDatas, ink);
        InkHelper.setPressureList(
                modifyUndoItem.mDatas, pressure);

        DM_Event event = new DM_Event(103);
        event.mPageIndex = annot.getPage().getPageIndex();
        event.mNM = annot.getNM();
        event.mUndoItem = modifyUndoItem;
        event.mUseOldValue = false;

        reader.getToolManager().sendEvent(2, "Ink", event,
                docView.getDocument(), new EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int clientId, DM_Page page) {
                        // Psi path and flags are taken from the event's returned data, so the undo
                        // item also matches the path computed on the document side.
                        if (success) {
                            InkHelper.setPsiPath(modifyUndoItem.mDatas,
                                    InkHelper.getPsiPath(event.mDatas));
                            InkHelper.setPsiPathFlags(modifyUndoItem.mDatas,
                                    InkHelper.getPsiPathFlags(event.mDatas));
                            undoItem.addUndoItem(modifyUndoItem);
                            // Only a call with bCahed set adds the shared group undo item to the
                            // document; the others only append their own item to it.
                            if (bCahed) {
                                docView.getDocument().addUndoItem(undoItem);
                            }
                            annot.setProperties(modifyUndoItem, false);
                            docView.getDocument().setModified(true);
                            page.modifiedAnnot(annot, null);
                            PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
                            if (pageView != null) {
                                RectF rectf = annot.getBBox().toRectF();
                                pageView.pageToView(rectf);
                                pageView.refresh(rectf, true, false, null);
                            }
                        }
                    }
                });
    }

    /**
     * Rebuilds ink lists from the entry's strokes, reusing the same PointF objects in new lists.
     * When pressure is given, it gets one list per stroke, left empty unless the ink type is 1, so
     * its indexes match the ink lists.
     */
    private ArrayList<ArrayList<PointF>> extractPoints(EraseEntry entry,
            ArrayList<ArrayList<Float>> pressure) {
        ArrayList<ArrayList<PointF>> ink = new ArrayList<ArrayList<PointF>>();
        // set object datas
        for (int i = 0; i < entry.strokes.size(); i++) {
            ArrayList<PointF> points = entry.strokes.get(i).points;
            ArrayList<Float> pressures = entry.strokes.get(i).pressures;
            ArrayList<PointF> strokePoints = new ArrayList<PointF>();
            ArrayList<Float> strokePressures = new ArrayList<Float>();
            for (int j = 0; j < points.size(); j++) {
                strokePoints.add(points.get(j));
                if (pressure != null && entry.annot.getInkType() == 1)
                    strokePressures.add(pressures.get(j));
            }
            ink.add(strokePoints);
            if (pressure != null)
                pressure.add(strokePressures);

        }
        return ink;
    }

    /**
     * Deletes an annotation whose strokes were all erased through a delete event (102), recording
     * undo and refreshing its area when the event succeeds.
     */
    private void commitDelete(final DM_Annot annot, final EventCallback callback,
            final ERS_UndoItem undoItem, final boolean bCahed) {
        // Clears the document's current annotation first when it is the one being deleted.
        if (annot == docView.getDocument().getCurrentAnnot())
            docView.getDocument().setCurrentAnnot(null, false);

        AnnotHandler annotHandler = reader.getToolManager()
                .getAnnotHandler(annot.getType());
        final IA_DeleteUndoItem deleteUndoItem = new IA_DeleteUndoItem((InkTool) annotHandler);
        deleteUndoItem.setOldValue(annot);

        DM_Event event = new DM_Event(102);
        event.mPageIndex = annot.getPage().getPageIndex();
        event.mNM = annot.getNM();
        event.mUndoItem = deleteUndoItem;

        event.mUseOldValue = false;

        reader.getToolManager().sendEvent(2, "Ink", event,
                docView.getDocument(), new EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int clientId, DM_Page page) {
                        if (success) {
                            page.removedAnnot(annot, null);
                            undoItem.addUndoItem(deleteUndoItem);
                            if (bCahed) {
                                docView.getDocument().addUndoItem(undoItem);
                            }
                            docView.getDocument().setModified(true);
                            PageView pageView = docView
                                    .getPageView(deleteUndoItem.mPageIndex);
                            if (pageView != null) {
                                RectF rect = annot.getBBox().toRectF();
                                pageView.pageToView(rect);
                                pageView.refresh(PdfUtil.toRect(rect), true, false, null);
                            }
                        }
                        // The caller's callback runs whether or not the delete succeeded, with no
                        // event or page.
                        if (callback != null)
                            callback.onEvent(null, success, clientId, null);
                    }
                });
    }

    /**
     * Sets strokePaint to the annotation's converted colour, its line width in view units and its
     * opacity, and returns the style to STROKE after the psi fill.
     */
    public void applyAnnotStyle(DM_Annot annot) {
        int pageIndex = annot.getPage().getPageIndex();
        float width = lineWidthOnPage(docView.getPageView(pageIndex), annot.getLineWidth());
        strokePaint.setColor(annot.getColor());
        strokePaint.setColor(PdfUtil.convertColor(annot.getColor()));
        strokePaint.setStrokeWidth(width);
        // Paint.setColor also sets alpha from the colour, so the opacity must be applied after it.
        strokePaint.setAlpha(annot.getOpacity());
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    // Converts a line width in page units into page view units
    private float lineWidthOnPage(PageView pageView, float lineWidth) {
        // A line width of 3 on a page shown at twice its size comes out as 6; abs keeps the result
        // positive if the conversion flips the rectangle.
        RectF rect = new RectF(0, 0, lineWidth, lineWidth);
        pageView.pageToView(rect);
        return Math.abs(rect.width());
    }

    /**
     * Source and destination rectangles reused by onDraw when copying part of eraseBitmap.
     */
    Rect tempSrcRect = new Rect();

    Rect tempDstRect = new Rect();

    RectF tempRect = new RectF();

    @Override
    protected void setPaintProperty(PageView pageView, Paint paint) {

    }

    /**
     * Same property bit that initPropertyBar fills with the opacity.
     */
    @Override
    protected long getSupportedProperties() {
        return 4L;
    }

    /**
     * Doc-level drawing and touch are not used; all work happens in the page-level overloads, and
     * returning false leaves doc-level touches unhandled.
     */
    @Override
    public void onDraw(DocView docView, Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, MotionEvent e1,
            int pageIndex, PointF pt) {
        return false;
    }

    /**
     * Starts a session with no claimed page or entries and puts the property, colour and done
     * items on the toolbar.
     */
    @Override
    public void onActivate() {
        activePageIndex = -1;
        eraseEntries.clear();
        eraserPaths.clear();
        colorItem.setPriority(defaultColor);

        reader.getMainFrame().getToolbar().removeAllItems();
        reader.getMainFrame().getToolbar().addItem(propertyItem,
                ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getMainFrame().getToolbar().addItem(colorItem,
                ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getMainFrame().getToolbar().addItem(doneItem,
                ITB_BaseBar.TB_Position.Position_CENTER);
    }

    /**
     * Ends the session: entries never split are released, the rest are committed as modifies or
     * deletes in sorted order, and all erase state is cleared after the refresh.
     */
    @Override
    public void onDeactivate() {
        reader.getMainFrame().getToolbar().removeItem(propertyItem);
        reader.getMainFrame().getToolbar().removeItem(colorItem);

        // An entry that no stroke split is removed and released with flag 1, since there is
        // nothing to commit.
        for (int i = 0; i < eraseEntries.size(); i++) {
            EraseEntry entry = eraseEntries.get(i);
            if (!entry.isModified) {
                eraseEntries.remove(i);
                sendModifyEvent(entry, 1, null);
            }
        }

        // With nothing to commit, only the bitmap state is dropped.
        if (eraseEntries.isEmpty()) {
            eraseBitmap = null;
            bitmapOffset = null;
            touchDownPoint = null;
            return;
        }

        // After sorting, fully erased entries come first and partially erased ones last, each
        // group in ascending annotation index.
        Collections.sort(eraseEntries);
        // Every entry is from the claimed page, so the first entry's page view and box serve for
        // the whole refresh.
        PageView entryPageView = reader.getDocumentManager().getPageView(
                (eraseEntries.get(0)).annot.getPage().getPageIndex());
        DM_RectF bound = (eraseEntries.get(0)).annot.getBBox();
        DM_RectF refreshRect = new DM_RectF(bound);
        boolean bModified = false;

        ERS_UndoItem undoItem = new ERS_UndoItem();
        DM_Page pageNeedUndoAll = null;
        boolean bCachedUndo = false;
        // Entries are committed from the end of the sorted list, so modifications go out before
        // deletions and higher indexes before lower ones within each group.
        for (int i = eraseEntries.size() - 1; i >= 0; i--) {
            // Only the entry at index 0, the last one processed, passes true, so the shared undo
            // group is handed to the document by that entry's commit.
            if (i == 0)
                bCachedUndo = true;
            EraseEntry entry = eraseEntries.get(i);
            currentAnnot = entry.annot;
            if (entry.isModified) {
                if (!entry.strokes.isEmpty()) {
                    commitModify(entryPageView, entry, undoItem, bCachedUndo);
                } else {
                    commitDelete(currentAnnot, null, undoItem, bCachedUndo);
                }
                pageNeedUndoAll = currentAnnot.getPage();
                bModified = true;
            }

            // Every entry still in the list is released with flag 1, and its box is added to the
            // area to refresh.
            sendModifyEvent(entry, 1, null);
            refreshRect.union(entry.annot.getBBox());
        }
        // Listeners are told once, for the page of the last committed entry.
        if (bModified) {
            AppCore.getInstance().getEventManager()
                    .notifyAnnotsChanged(docView.getDocument(), pageNeedUndoAll);
        }
        RectF rectf = refreshRect.toRectF();
        // State is reset in the refresh callback when a page view exists, or at once when it does
        // not.
        if (entryPageView != null) {
            entryPageView.pageToView(rectf);
            entryPageView.refresh(PdfUtil.toRect(rectf), true, false, new EventCallback() {

                @Override
                public void onEvent(DM_Event event, boolean success, int clientId,
                        DM_Page page) {
                    activePageIndex = -1;
                    eraseEntries.clear();
                    eraserPaths.clear();

                    eraseBitmap = null;
                    bitmapOffset = null;
                    touchDownPoint = null;
                }
            });
        } else {
            activePageIndex = -1;
            eraseEntries.clear();
            eraserPaths.clear();

            eraseBitmap = null;
            bitmapOffset = null;
            touchDownPoint = null;
        }

    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    /**
     * Eraser radius in view pixels; setEraserRadius converts its dp argument.
     */
    protected float eraserRadius = 15;

    public void setEraserRadius(float radius) {
        eraserRadius = AppCore.getInstance().getDisplay().dpToPixel(radius);
    }

    private int boundsPadding = 5;

    /**
     * The width chosen in the property bar is passed both to the parent and to setEraserRadius, so
     * it also sets the eraser radius.
     */
    @Override
    public void setLineWidth(float radius) {
        super.setLineWidth(radius);
        setEraserRadius(radius);
    }

    /**
     * Fills the property bar with the shared colour list, first replacing its first colour with a
     * stored custom eraser colour when one exists.
     */
    @Override
    protected void initPropertyBar(PropertyBar bar) {
        int[] eraserColors = new int[PropertyBar.colors.length];
        System.arraycopy(PropertyBar.colors, 0, eraserColors, 0, eraserColors.length);
        eraserColors[0] = AnnotationUtil.getInt("ERASER",
                "CUSTOMCOLOR", PropertyBar.colors[0]);
        bar.setColors(eraserColors);
        bar.setProperty(PropertyBar.PROPERTY_COLOR, defaultColor);
        bar.setProperty(4L, getOpacity());
        if (AppCore.getInstance().getDisplay().isPad()) {
            bar.setPadMode(true);
        } else {
            bar.setPadMode(false);
        }
    }

    /**
     * Item id the more-tools bar reports for the eraser, used by propertyListener.
     */
    protected int eraserPropertyId = 14;

    /**
     * A click on item eraserPropertyId toggles this tool on or off, but only when a document is
     * open and allows adding annotations; every click is logged to statistics first.
     */
    MorePanel.MorePanelListener propertyListener = new MorePanel.MorePanelListener() {
        @Override
        public void onItemClick(int id) {
            Statistics.getInstance().onEvent(
                    AppCore.getInstance().getAppContext(), "MORE_ERASER");
            if (id == eraserPropertyId) {
                if (reader.getDocumentManager().getDocument() == null)
                    return;
                if (!reader.getDocumentManager().getDocument().canAddAnnot())
                    return;
                if (reader.getToolManager().getCurrentTool() != EraserToolHandler.this)
                    reader.getToolManager().setCurrentTool(EraserToolHandler.this);
                else
                    reader.getToolManager().setCurrentTool((Tool) null);
            }
        }

        @Override
        public int getItemId() {
            return eraserPropertyId;
        }
    };

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return displayIcons;
    }

}
