/*
 * Records freehand pencil strokes on one page and turns them into a single ink annotation. In
 * vector mode, touch samples are kept in page-view coordinates and smoothed into Paths of
 * quadratic curves, which onDraw paints directly. In bitmap mode, the samples and their pressures
 * are also posted as touch events to the tool manager, which draws into a shared ARGB_4444 bitmap
 * that onDraw copies onto the page. commitPendingStroke hands the collected point lists to
 * InkTool; it runs on deactivation, on every change of colour, opacity or width, and on
 * configuration changes. While strokes are pending, only strokePageIndex accepts new strokes,
 * until a commit resets it to -1.
 */
package com.ralderia.annot.ink;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.AnnotPropertyEditor;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

class InkToolHandler extends AnnotPropertyEditor {
    // Pixels
    public static int minMoveDistance = 2;

    /**
     * Minimum gap on either axis, in page-view units, between a historical sample and the last
     * kept point before bitmap mode records it; minMoveDistance plays the same role for vector
     * paths.
     */
    public static int minSampleDistance = 2;
    /**
     * Codes for posted touch events: eventTypeDown opens a stroke, eventTypeMove adds points, and
     * the final sample is sent as eventTypeMove | flagEndOfStroke, that is 0x02 | 0x08 = 0x0A.
     */
    public static int eventTypeDown = 0x04;
    public static int eventTypeMove = 0x02;
    public static int flagEndOfStroke = 0x08;

    public static float baseStrokeWidth = 2.0f;

    /**
     * Chooses bitmap rendering through posted events (true) or local Path rendering (false); it is
     * reread from the settings in onActivate and onConfigurationChanged.
     */
    public boolean drawToBitmap = true;

    /**
     * Holds the bitmap that posted events draw into, the page it was set up for, that page's
     * top-left in display coordinates, and the page size at the moment the origin was taken;
     * onDraw uses these to map canvas clip rects into the bitmap.
     */
    class InkBuffer {
        protected Bitmap bitmap;
        protected int pageIndex;
        protected PointF origin;
        protected PointF size;
        protected long version;

        /**
         * version is deliberately left alone so that a deferred callback can compare it; callers
         * bump it themselves when they start a new canvas.
         */
        void reset() {
            bitmap = null;
            pageIndex = -1;
            origin = null;
            size = null;
        }
    }

    /**
     * True from an accepted ACTION_DOWN until the matching up or cancel; a second down during that
     * time is swallowed.
     */
    private boolean isDrawing = false;
    private ArrayList<PointF> currentPoints;
    private Path currentPath;
    private ArrayList<Float> currentPressures;
    /**
     * -1 means no strokes are pending; any other value is the only page that accepts new strokes
     * until the next commit.
     */
    private int strokePageIndex = -1;
    /**
     * Finished strokes waiting for commit. pressureLists gets one list per stroke only in bitmap
     * mode, and finishedPaths gets one Path per stroke only in vector mode.
     */
    private ArrayList<ArrayList<PointF>> strokePointLists;
    private ArrayList<Path> finishedPaths;
    private ArrayList<ArrayList<Float>>  pressureLists;
    private InkBuffer drawBuffer;
    private Paint strokePaint;

    /**
     * Annotations already passed to createAnnot whose result callback has not yet removed them.
     * onDraw keeps painting them from their own data, so strokes stay visible between the commit
     * and the save.
     */
    protected List<IA_Annot> annots = new ArrayList<IA_Annot>();
    protected InkHelper pathConverter;
    protected InkTool actionHandler;
    protected ToolBarImageItem toolbarButton;

    // Last drawn point (in page view coordinates)
    private PointF lastDrawnPoint = new PointF(0, 0);

    // Annotation created in bitmap drawing mode, skipped in onDraw
    private IA_Annot pendingAnnot;
    /**
     * Set by a configuration change while bitmap strokes are pending; the commit callback then
     * resets the buffer and sets up a fresh canvas.
     */
    private boolean pendingRedraw = false;


    public InkToolHandler(InkHelper pathConverter) {
        super("InkToolHandler", "INK");

        // The colour saved for this annotation type, falling back to the first default palette
        // colour.
        color = AnnotationUtil.getAnnotInt(annotType, "COLOR", PropertyBar.DEFAULT_COLORS[0]);

        this.pathConverter = pathConverter;
        strokePointLists = new ArrayList<ArrayList<PointF>>();
        finishedPaths = new ArrayList<Path>();
        pressureLists = new ArrayList<ArrayList<Float>>();
        drawBuffer = new InkBuffer();

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);

        displayName = AppResource.getAppStringRes("annot_tool_display_name_pencil", R.string.annot_tool_display_name_pencil);
        displayIcons.add(AppResource.resolveResourceId(AppResource.R2.drawable,"annot_tool_prompt_pencil",R.drawable._30500_annot_tool_prompt_pencil));

        AppCore app = AppCore.getInstance();
        // Any page insertion or removal, whatever its range, drops all tracked in-progress
        // annotations, because their stored page indices could now point at other pages.
        app.getEventManager().registerDocEventListener(new DocListenerAdapter() {
            @Override
            public void onPageRangeInserted(DM_Document doc, int startPage, int endPage) {
                if(annots != null)  {
                    annots.clear();
                }
            }

            @Override
            public void onPageRangeRemoved(DM_Document doc, int startPage, int endPage) {
                if(annots != null)  {
                    annots.clear();
                }
            }

            @Override
            public void onDocLoaded(DM_Document doc) { }
            @Override
            public void onDocOpened(DocumentSettings manager) { }
        });
    }

    protected void addToolbarButton() {
        toolbarButton = new ToolBarImageItem(app.getAppContext());
        toolbarButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"annot_pencil_selector",R.drawable._30500_annot_pencil_selector));
        toolbarButton.setTag(ToolbarIds.ACTION_ID_141);
        reader.getMainFrame().getTopToolbar().addView(toolbarButton, ITB_BaseBar.TB_Position.Position_CENTER);

        // Click and long click behave the same way: each toggles the current tool between this
        // handler and no tool.
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCore app = AppCore.getInstance();
                Statistics.getInstance().onEvent(app.getAppContext(), "COMMENT_PENCIL");
                if (reader.getToolManager().getCurrentToolHandler() != InkToolHandler.this) {
                    reader.getToolManager().setCurrentToolHandler(InkToolHandler.this);
                } else {
                    reader.getToolManager().setCurrentToolHandler((Tool) null);
                }
            }
        });
        toolbarButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (reader.getToolManager().getCurrentToolHandler() != InkToolHandler.this) {
                    reader.getToolManager().setCurrentToolHandler(InkToolHandler.this);
                } else {
                    reader.getToolManager().setCurrentToolHandler((Tool) null);
                }
                return true;
            }
        });
    }

    protected void release() {
        reader.getMainFrame().getTopToolbar().removeItem(toolbarButton);
    }

    public void onReadStateChanged(int oldState, int newState) {
        refreshButtonState();
    }

    /**
     * The options menu is offered only while the ink tool is not the current one.
     */
    public boolean canShowOptionsMenu() {
        return reader.getToolManager().getActiveTool() != this;
    }

    /**
     * The back key leaves the ink tool while it is the current one.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false, which leaves the key for other handlers, unless it is the back key and
        // this is the active tool.
        if (keyCode != KeyEvent.KEYCODE_BACK || reader.getToolManager().getActiveTool() != this)
            return false;
        reader.getToolManager().activateTool(null);
        return true;
    }

    public void refreshButtonState() {
        // A null document disables the button, as does one that forbids adding annotations; the
        // selected state follows whether this is the current tool.
        if (docView.getDocument() != null && docView.getDocument().canAddAnnot()) {
            toolbarButton.setEnable(true);
        } else {
            toolbarButton.setEnable(false);
        }

        if (reader.getToolManager().getCurrentToolHandler() == this) {
            toolbarButton.setSelected(true);
        } else {
            toolbarButton.setSelected(false);
        }
    }

    @Override
    public void setColor(int color) {
        // An unchanged colour returns without committing. Otherwise the strokes drawn so far are
        // committed with the old colour first, and clearBuffer=true wipes the bitmap once that
        // commit's callback sees its own annotation.
        if (this.color == color) return;
        commitPendingStroke(null, true);
        this.color = color;
        AnnotationUtil.setAnnotInt("INK", "COLOR", this.color);
        colorItem.setPriority(this.color);
    }

    @Override
    public void setOpacity(int alpha) {
        // Same pattern as setColor: pending strokes are committed under the old opacity before the
        // new value is stored.
        if (opacity == alpha) return;
        commitPendingStroke(null, true);
        opacity = alpha;
        AnnotationUtil.setAnnotInt("INK", "OPACITY", opacity);
    }

    @Override
    public void setLineWidth(float thickness) {
        // Same pattern as setColor: pending strokes are committed under the old width before the
        // new value is stored.
        if (this.lineWidth == thickness) return;
        commitPendingStroke(null, true);
        this.lineWidth = thickness;
        AnnotationUtil.setAnnotFloat("INK", "THICKNESS", this.lineWidth);
    }

    @Override
    public void onActivate() {
        // Reset stroke page index each time this tool is activated
        strokePageIndex = -1;
        // Stroke data left from an earlier session is discarded here without being committed.
        strokePointLists.clear();
        finishedPaths.clear();
        pressureLists.clear();

        drawBuffer.reset();
        drawToBitmap = app.getSettings().isDrawInkToBitmap();

        if (drawToBitmap) {
            // Bumping version stops the callback of an earlier deactivation, which compares
            // against the old value, from resetting the buffer that is set up next.
            drawBuffer.version++;
            initDrawCanvas();
        }

        colorItem.setPriority(color);
        // The edit bar is emptied first, so repeated activations do not stack duplicate items.
        reader.getMainFrame().getEditDoneBar().removeAllItems();
        reader.getMainFrame().getEditDoneBar().addView(propertyItem, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getMainFrame().getEditDoneBar().addView(colorItem, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getMainFrame().getEditDoneBar().addView(doneItem, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    @Override
    public void onDeactivate() {
        reader.getMainFrame().getEditDoneBar().removeView(propertyItem);
        reader.getMainFrame().getEditDoneBar().removeView(colorItem);
        dismissPropertyBar();

        // A stroke still under the finger is closed as it stands, so its points are included in
        // the commit below.
        if (isDrawing) {
            isDrawing = false;
            if (!drawToBitmap && currentPath != null) {
                finishedPaths.add(currentPath);
                currentPath = null;
            }
            if (currentPoints != null) {
                strokePointLists.add(currentPoints);
                currentPoints = null;
            }
            lastDrawnPoint.set(0, 0);
        }

        // Commit any pending strokes as an annotation
        final long startVersion = drawBuffer.version;
        // clearBuffer is false here, because the callback drops the whole buffer instead of wiping
        // its pixels.
        commitPendingStroke(new TaggedResultAdapter() {
            @Override
            public void onResult(boolean succeeded, Object page, Object annot, Object result) {
                handleResult(succeeded, (DM_Page) page, (DM_Annot) annot, (Void) result);
            }

            public void handleResult(boolean succeeded, DM_Page page, DM_Annot annot, Void result) {
                // Clear once (if not refreshed with a new drawing bitmap)
                if (drawBuffer.version == startVersion) {
                    drawBuffer.reset();
                }
                pendingAnnot = null;
            }
        }, false);

        // The ink end event is posted right away, without waiting for the commit callback.
        if (drawToBitmap) {
            pendingRedraw = false;
            sendInkEndEvent();
        }
    }

    /**
     * Returns true for every event, so touches never pass to other handlers while this tool is
     * active.
     */
    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, MotionEvent motionEventPrev, int action, PointF point) {
        // On a damaged page, only the down event shows the toast and leaves the tool; every other
        // event is simply swallowed.
        if(pageView.getPage().isDamaged()){
            if(action == MotionEvent.ACTION_DOWN)
            {
                AppUtil.showDocumentDamagedToast(context);
                reader.getToolManager().setCurrentToolHandler((Tool) null);
            }
            return true;
        }
        float touchPressure = motionEvent.getPressure();
        // The line width in page-view scale, used to pad invalidated rects so the edges of a thick
        // line are repainted.
        float strokeWidth = pageView.convertScale(lineWidth);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isDrawing) return true;

                // Only one stroke annotation at a time (on the same page)
                if (strokePageIndex != -1) {
                    // A down on another page is ignored while strokes are pending; they must be
                    // committed before a different page can be drawn on.
                    if (pageView.getPageIndex() != strokePageIndex) {
                        return true;
                    }
                } else {
                    strokePageIndex = pageView.getPageIndex();
                }
                isDrawing = true;

                if (!drawToBitmap) {

                    // prevMid and last both start at the touch point, so the first quadTo has a
                    // valid control point and start.
                    currentPath = new Path();
                    currentPath.moveTo(point.x, point.y);

                    prevMidX = point.x;
                    prevMidY = point.y;
                    lastX = point.x;
                    lastY = point.y;

                } else {

                    // Create the pressure list
                    currentPressures = new ArrayList<Float>();
                    currentPressures.add(touchPressure);

                    // Send the initial touch point in display coordinates
                    PointF start = new PointF(point.x, point.y);
                    docView.convertPageViewPtToDisplayViewPt(strokePageIndex, start);

                    ArrayList<PointF> initPoint = new ArrayList<PointF>();
                    initPoint.add(start);

                    ArrayList<Float> initPressure = new ArrayList<Float>();
                    initPressure.add(touchPressure);

                    Matrix matrix = computeInverseMatrix(pageView);
                    sendTouchEvent(pageView, initPoint, initPressure, eventTypeDown, matrix);

                    // Remember the page origin and size the bitmap is drawn for
                    if (drawBuffer.origin == null || drawBuffer.pageIndex != strokePageIndex) {
                        drawBuffer.pageIndex = pageView.getPageIndex();
                        drawBuffer.origin = new PointF(0, 0);
                        docView.convertPageViewPtToDisplayViewPt(pageView.getPageIndex(), drawBuffer.origin);
                        drawBuffer.size = new PointF(pageView.getPageWidth(), pageView.getPageHeight());
                    }
                }

                // Both modes keep page-view points here, because commitPendingStroke converts from
                // this list.
                currentPoints = new ArrayList<PointF>();
                currentPoints.add(new PointF(point.x, point.y));
                lastDrawnPoint.set(point.x, point.y);
                return true;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isDrawing) return true;

                // Clamping a copy leaves the caller's point unchanged.
                scratchPoint.set(point);
                InkHelper.clampPoint(pageView, scratchPoint);

                // When both distances are under minMoveDistance, the whole event is dropped,
                // historical samples included; e.g. a move from (10,10) to (11,11) gives 1 and 1,
                // both below 2, so nothing is drawn.
                float distX = (float) Math.abs(scratchPoint.x - lastX);
                float distY = (float) Math.abs(scratchPoint.y - lastY);

                // Draw only when the stroke is on the same page and has moved far enough
                if (strokePageIndex == pageView.getPageIndex() && (distX >= minMoveDistance || distY >= minMoveDistance)) {
                    if (!drawToBitmap) {

                        dirtyRect.set(scratchPoint.x, scratchPoint.y, scratchPoint.x, scratchPoint.y);
                        // Historical samples come in display coordinates and are converted to page
                        // view, while point already arrives in page view.
                        for (int i = 0; i < motionEvent.getHistorySize(); i++) {
                            scratchPoint.set(motionEvent.getHistoricalX(i), motionEvent.getHistoricalY(i));
                            docView.convertDisplayViewPtToPageViewPt(pageView.getPageIndex(), scratchPoint);
                            InkHelper.clampPoint(pageView, scratchPoint);

                            if (Math.abs(scratchPoint.x - lastDrawnPoint.x) >= minMoveDistance
                                    || Math.abs(scratchPoint.y - lastDrawnPoint.y) >= minMoveDistance) {
                                // Midpoint smoothing: each curve runs from the previous midpoint
                                // to the new one, with the last raw point as control. E.g. last
                                // (0,0) and sample (4,2) give control (0,0) and end (2,1).
                                midX = (lastX + scratchPoint.x) / 2;
                                midY = (lastY + scratchPoint.y) / 2;

                                currentPoints.add(new PointF(scratchPoint.x, scratchPoint.y));

                                currentPath.quadTo(lastX, lastY, midX, midY);
                                lastDrawnPoint.set(scratchPoint);

                                // A quadratic curve stays inside the hull of its start, control
                                // and end points, so these three unions bound the new segment.
                                dirtyRect.union(prevMidX, prevMidY);
                                dirtyRect.union(lastX, lastY);
                                dirtyRect.union(midX, midY);

                                prevMidX = midX;
                                prevMidY = midY;
                                lastX = scratchPoint.x;
                                lastY = scratchPoint.y;
                            }
                        }
                        // The current sample is always appended after the history, whatever its
                        // distance from the last kept point.
                        scratchPoint.set(point);
                        InkHelper.clampPoint(pageView, scratchPoint);
                        midX = (lastX + scratchPoint.x) / 2;
                        midY = (lastY + scratchPoint.y) / 2;

                        currentPoints.add(new PointF(scratchPoint.x, scratchPoint.y));
                        currentPath.quadTo(lastX, lastY, midX, midY);
                        lastDrawnPoint.set(scratchPoint.x, scratchPoint.y);

                        dirtyRect.union(prevMidX, prevMidY);
                        dirtyRect.union(lastX, lastY);
                        dirtyRect.union(midX, midY);

                        prevMidX = midX;
                        prevMidY = midY;
                        lastX = scratchPoint.x;
                        lastY = scratchPoint.y;

                        // A negative inset grows the rect by the stroke width on every side.
                        dirtyRect.inset(-strokeWidth, -strokeWidth);
                        pageView.invalidateRect(dirtyRect);

                    } else {

                        // New samples are batched into one move event in display coordinates,
                        // while currentPoints and currentPressures keep page-view copies for the
                        // commit.
                        ArrayList<PointF> currentChanges = new ArrayList<PointF>();
                        ArrayList<Float> currentStrengths = new ArrayList<Float>();

                        for (int i = 0; i < motionEvent.getHistorySize(); i++) {
                            scratchPoint.set(motionEvent.getHistoricalX(i), motionEvent.getHistoricalY(i));
                            docView.convertDisplayViewPtToPageViewPt(pageView.getPageIndex(), scratchPoint);
                            InkHelper.clampPoint(pageView, scratchPoint);

                            if (Math.abs(scratchPoint.x - lastDrawnPoint.x) >= minSampleDistance
                                    || Math.abs(scratchPoint.y - lastDrawnPoint.y) >= minSampleDistance) {
                                currentPoints.add(new PointF(scratchPoint.x, scratchPoint.y));
                                currentPressures.add(motionEvent.getHistoricalPressure(i));
                                lastDrawnPoint.set(scratchPoint);

                                PointF pt = new PointF(scratchPoint.x, scratchPoint.y);
                                docView.convertPageViewPtToDisplayViewPt(pageView.getPageIndex(), pt);

                                currentChanges.add(pt);
                                currentStrengths.add(motionEvent.getHistoricalPressure(i));
                            }
                        }
                        scratchPoint.set(point);
                        InkHelper.clampPoint(pageView, scratchPoint);

                        currentPoints.add(new PointF(scratchPoint.x, scratchPoint.y));
                        currentPressures.add(touchPressure);
                        lastDrawnPoint.set(scratchPoint.x, scratchPoint.y);

                        PointF pt = new PointF(scratchPoint.x, scratchPoint.y);
                        docView.convertPageViewPtToDisplayViewPt(pageView.getPageIndex(), pt);

                        currentChanges.add(pt);
                        currentStrengths.add(touchPressure);

                        sendTouchEvent(pageView, currentChanges, currentStrengths, eventTypeMove, null);
                    }
                }

                // Finish the stroke on up or cancel
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    scratchPoint.set(point);
                    InkHelper.clampPoint(pageView, scratchPoint);

                    if (!drawToBitmap) {
                        // With no movement, only the down point exists; a second point is
                        // appended, offset by 0.1 when it equals the first, so the stroke renders
                        // as a dot.
                        if (currentPoints.size() == 1) {
                            if (scratchPoint.equals(currentPoints.get(0))) {
                                // Nudge a single tap so the path is not empty
                                scratchPoint.x += 0.1;
                                scratchPoint.y += 0.1;
                            }
                            midX = (lastX + scratchPoint.x) / 2;
                            midY = (lastY + scratchPoint.y) / 2;

                            currentPoints.add(new PointF(scratchPoint.x, scratchPoint.y));
                            currentPath.quadTo(lastX, lastY, midX, midY);
                            lastDrawnPoint.set(scratchPoint.x, scratchPoint.y);
                        }
                        // Closes the path at the last kept point, covering the stretch between the
                        // final midpoint and the final sample.
                        currentPath.lineTo(lastDrawnPoint.x, lastDrawnPoint.y);
                        finishedPaths.add(currentPath);
                        currentPath = null;

                        // The final dirty rect spans the last curve's start, control and end, plus
                        // the closing line.
                        dirtyRect.set(prevMidX, prevMidY, prevMidX, prevMidY);
                        dirtyRect.union(lastX, lastY);
                        dirtyRect.union(midX, midY);
                        dirtyRect.union(lastDrawnPoint.x, lastDrawnPoint.y);

                        dirtyRect.inset(-strokeWidth, -strokeWidth);

                        pageView.invalidateRect(dirtyRect);

                    } else {

                        // The up point goes out flagged as the end of the stroke; its pressure
                        // closes currentPressures, which joins pressureLists beside the stroke's
                        // points.
                        PointF pt = new PointF(scratchPoint.x, scratchPoint.y);
                        docView.convertPageViewPtToDisplayViewPt(pageView.getPageIndex(), pt);

                        ArrayList<PointF> currentChanges = new ArrayList<PointF>();
                        currentChanges.add(pt);

                        ArrayList<Float> currentStrengths = new ArrayList<Float>();
                        currentStrengths.add(touchPressure);

                        sendTouchEvent(pageView, currentChanges, currentStrengths, eventTypeMove | flagEndOfStroke, null);
                        currentPressures.add(touchPressure);
                        pressureLists.add(currentPressures);
                        currentPressures = null;

                    }

                    strokePointLists.add(currentPoints);
                    currentPoints = null;

                    isDrawing = false;
                    lastDrawnPoint.set(0, 0);
                }
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Paints in order: in-progress annotations on this page, then the pending strokes, as Paths in
     * vector mode or as the matching bitmap region in bitmap mode.
     */
    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        for (int i = 0; i < annots.size(); i++) {
            IA_Annot annot = annots.get(i);
            // pendingAnnot is skipped because its strokes are still visible in the bitmap, and
            // painting it too would draw them twice.
            if (annot == pendingAnnot || annot == null || annot.mPageIndex != pageView.getPageIndex()) {
                continue;
            }

            actionHandler.setPaintStyle(pageView, strokePaint, annot);
            ArrayList<Path> paths = InkHelper.buildPaths(pageView, annot);
            for (int j = 0; j < paths.size(); j++) {
                canvas.drawPath(paths.get(j), strokePaint);
            }
        }

        setPaintProperty(pageView, strokePaint);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        if (!drawToBitmap) {
            if (finishedPaths != null && strokePageIndex == pageView.getPageIndex()) {
                for (int i = 0, size = finishedPaths.size(); i < size; i++) {
                    canvas.drawPath(finishedPaths.get(i), strokePaint);
                }
                if (currentPath != null) {
                    canvas.drawPath(currentPath, strokePaint);
                }
            }
        } else {
            if (drawBuffer.bitmap != null && drawBuffer.pageIndex == pageView.getPageIndex()) {
                // The page was resized since the origin was taken, so the clip is scaled into
                // bitmap space by the width ratio alone, shifted by the origin, cut to the bitmap,
                // and mapped back. E.g. origin (100,50), recorded width 800, current width 400,
                // scale 2: clip (0,0,200,100) takes source (100,50,500,250) and draws it into
                // (0,0,200,100).
                if (drawBuffer.size.x != pageView.getPageWidth() || drawBuffer.size.y != pageView.getPageHeight()) {
                    float scale = drawBuffer.size.x / pageView.getPageWidth();

                    canvas.getClipBounds(clipDst);
                    clipSrc.set(clipDst);
                    clipSrc.left *= scale;
                    clipSrc.top *= scale;
                    clipSrc.right *= scale;
                    clipSrc.bottom *= scale;
                    clipSrc.offset((int) drawBuffer.origin.x, (int) drawBuffer.origin.y);
                    clipSrc.intersect(0, 0, drawBuffer.bitmap.getWidth(), drawBuffer.bitmap.getHeight());
                    clipDst.set(clipSrc);
                    clipDst.offset((int) -drawBuffer.origin.x, (int) -drawBuffer.origin.y);
                    clipDst.left /= scale;
                    clipDst.top /= scale;
                    clipDst.right /= scale;
                    clipDst.bottom /= scale;
                    canvas.drawBitmap(drawBuffer.bitmap, clipSrc, clipDst, strokePaint);
                } else {
                    // Same size: the source is the clip shifted by the origin and cut to the
                    // bitmap, so with origin (100,50) the clip (0,0,200,100) reads bitmap area
                    // (100,50,300,150).
                    canvas.getClipBounds(clipDst);
                    clipSrc.set(clipDst);
                    clipSrc.offset((int) drawBuffer.origin.x, (int) drawBuffer.origin.y);
                    clipSrc.intersect(0, 0, drawBuffer.bitmap.getWidth(), drawBuffer.bitmap.getHeight());
                    clipDst.set(clipSrc);
                    clipDst.offset((int) -drawBuffer.origin.x, (int) -drawBuffer.origin.y);
                    canvas.drawBitmap(drawBuffer.bitmap, clipSrc, clipDst, strokePaint);
                }
            }
        }
    }

    @Override
    protected void setPaintProperty(PageView pageView, Paint paint) {
        paint.setColor(color);
        // opacity is stored as a percentage and converted to a paint alpha.
        paint.setAlpha(PdfUtil.percentToAlpha(opacity));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(pageView.convertScale(lineWidth));
    }

    @Override
    protected long getSupportedProperties() {
        return pathConverter.getType();
    }

    @Override
    protected void initPropertyBar(PropertyBar bar) {
        // The default palette is copied so it stays unchanged; only its first slot is replaced, by
        // the saved custom ink colour.
        int[] customColors = new int[PropertyBar.DEFAULT_COLORS.length];
        System.arraycopy(PropertyBar.DEFAULT_COLORS , 0, customColors, 0, customColors.length);
        customColors[0] = AnnotationUtil.getAnnotInt("INK", "CUSTOMCOLOR", PropertyBar.DEFAULT_COLORS[0]);

        bar.setColors(customColors);
        super.initPropertyBar(bar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        drawToBitmap = app.getSettings().isDrawInkToBitmap();

        // The flag is set only when strokes are pending on this current tool in bitmap mode; the
        // commit callback then sets up a new canvas, sized from the window frame at that time.
        if (reader.getToolManager().getCurrentToolHandler() != null && reader.getToolManager().getCurrentToolHandler() == this
                && strokePointLists.size() > 0 && drawToBitmap) {
            pendingRedraw = true;
        } else {
            pendingRedraw = false;
        }

        commitPendingStroke(null, false);
    }

    protected void commitPendingStroke(final TaggedResultListener<DM_Page, DM_Annot, Void> listener, final boolean clearBuffer) {
        // Returns without effect when no page is set or no stroke has finished.
        if (strokePageIndex == -1) return;
        if (strokePointLists.size() == 0) return;

        PageView pageView = docView.getPageView(strokePageIndex);
        DM_RectF modifyRect = new DM_RectF();

        final ArrayList inkList = pathConverter.convertInkList(pageView, strokePointLists, modifyRect);
        // A negative inset grows each side by lineWidth; e.g. width 3 adds 3 on every side.
        modifyRect.inset(-lineWidth, -lineWidth);

        // The flag passed as 1 in bitmap mode and 0 otherwise travels with pressureLists, which is
        // empty in vector mode.
        final IA_Annot annot = (IA_Annot) actionHandler.createAnnot(
                strokePageIndex,
                new DM_RectF(modifyRect),
                PdfUtil.swapRedBlueChannels(color),
                PdfUtil.percentToAlpha(opacity),
                lineWidth,
                drawToBitmap ? 1 : 0,
                inkList,
                pressureLists,
                true,
                false,
                new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean succeeded, Object page, Object annot, Object result) {
                        handleResult(succeeded, (DM_Page) page, (DM_Annot) annot, (Void) result);
                    }

                    public void handleResult(boolean succeeded, DM_Page page, DM_Annot annot, Void result) {
                        // The callback removes the annotation from the in-progress list, wipes the
                        // bitmap only for the bitmap-mode pending annotation with clearBuffer set,
                        // calls the caller's listener, then carries out any deferred redraw.
                        annots.remove(annot);
                        if (annot == pendingAnnot) {
                            pendingAnnot = null;
                            if (clearBuffer) {
                                clearBitmap();
                            }
                        }
                        if (listener != null) {
                            listener.onResult(succeeded, page, annot, result);
                        }
                        if (drawToBitmap && pendingRedraw) {
                            pendingRedraw = false;
                            drawBuffer.reset();
                            sendInkEndEvent();
                            // version is bumped before the new canvas is set up, so an older
                            // deactivation callback will not reset it.
                            drawBuffer.version++;
                            initDrawCanvas();
                        }
                    }
                });
        // Tracking happens only when createAnnot returns an annotation; the stroke state below is
        // cleared either way.
        if(annot != null) {
            annot.mPageIndex = strokePageIndex;
            annots.add(annot);
            if (drawToBitmap) {
                pendingAnnot = annot;
            }
        }

        // Clearing happens at once, not in the callback, so new strokes can begin while the save
        // is still in progress.
        strokePageIndex = -1;
        strokePointLists.clear();
        finishedPaths.clear();
        pressureLists.clear();
    }

    private void clearBitmap() {
        // Sets every pixel to 0 one at a time, keeping the same bitmap object that the posted
        // events already draw into.
        if (drawBuffer.bitmap == null) {
            return;
        }
        for (int i = 0, h = drawBuffer.bitmap.getHeight(); i < h; ++i) {
            for (int j = 0, w = drawBuffer.bitmap.getWidth(); j < w; ++j) {
                drawBuffer.bitmap.setPixel(j, i, 0);
            }
        }
    }

    private void initDrawCanvas() {
        Rect totalvisibility = new Rect();
        reader.getMainFrame().getContentView().getWindowVisibleDisplayFrame(totalvisibility);
        // The bitmap is sized to the window's visible frame and created only when none exists, so
        // a buffer reset is needed to get a new size.
        if (drawBuffer.bitmap == null) {
            drawBuffer.bitmap = Bitmap.createBitmap(totalvisibility.width(), totalvisibility.height(), Bitmap.Config.ARGB_4444);
        }
        IA_InitCanvasEvent initEvent = new IA_InitCanvasEvent(drawBuffer.bitmap, color, opacity, 0);
        reader.getToolManager().postEvent(2, actionHandler.getName(), initEvent,
                docView.getDocument(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean succeeded, int total, DM_Page currentProcessed) { }
                }
        );
    }

    private void sendInkEndEvent() {
        DM_Event initEvent = new DM_Event(16);
        reader.getToolManager().postEvent(2, "Ink", initEvent,
                docView.getDocument(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean succeeded, int total, DM_Page currentProcessed) { }
                }
        );
    }

    private void sendTouchEvent(PageView pageView, ArrayList<PointF> inkList, ArrayList<Float> pressureList, int type, Matrix convertMatrix) {
        IA_TouchEvent event = new IA_TouchEvent(inkList, pressureList, type);
        event.mPageIndex = pageView.getPageIndex();
        // Thickness is sent in page-view scale; only the down event carries a matrix, and no
        // callback is passed.
        event.setThickness(pageView.convertScale(lineWidth));
        event.setColor(color);
        if (convertMatrix != null) {
            event.setMatrix(convertMatrix);
        }
        reader.getToolManager().postEvent(2, "Ink", event,
                docView.getDocument(), null);
    }

    private Matrix computeInverseMatrix(PageView pageView) {
        // Inverse of the page matrix combined with the page's display offset
        Matrix matrix = pageView.getMatrix();
        PointF pageOrigin = new PointF();
        docView.convertPageViewPtToDisplayViewPt(pageView.getPageIndex(), pageOrigin);
        Matrix drawOffset = new Matrix();
        drawOffset.postTranslate(pageOrigin.x, pageOrigin.y);
        // The page matrix comes first, then translation by the page origin in display coordinates;
        // e.g. with an identity page matrix and origin (100,50), the inverse maps display (110,60)
        // to (10,10).
        Matrix combinedMatrix = new Matrix(matrix);
        combinedMatrix.postConcat(drawOffset);
        Matrix unscaledMatrix = new Matrix();
        combinedMatrix.invert(unscaledMatrix);
        return unscaledMatrix;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    };

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return displayIcons;
    };

    @Override
    public int correspondingReadState() {
        return 0;
    }

    /**
     * Reused for each event so touch and draw handling do not allocate; only the fields on the
     * last line hold state between calls.
     */
    PointF scratchPoint = new PointF();
    Rect scratchRect = new Rect();

    RectF dirtyRect = new RectF();
    Rect clipSrc = new Rect();
    Rect clipDst = new Rect();
    RectF scratchRectF = new RectF();
    /**
     * Smoothing state of the vector stroke in progress: the previous midpoint, the last kept
     * point, and the current midpoint.
     */
    float prevMidX, prevMidY, lastX, lastY, midX, midY;
}
