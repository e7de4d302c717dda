/*
 * Runs the drawing tool for straight lines and arrows on a page view, with the shape math
 * delegated to a LineArrowGeometry and annotation creation to a LineAnnotHandler. A touch sequence
 * sets startPoint and endPoint in page-view coordinates. Each move repaints only the changed area.
 * On lift, commitLine converts the line to PDF coordinates and asks the handler to create the
 * annotation. The result is kept in lineAnnots so onDraw keeps painting it until the creation
 * callback removes it. The toolbar button, property items and document or tool listeners keep the
 * button's enabled and selected states in step with the document and the current tool.
 */
package com.ralderia.annot.line;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.DocChangeListener;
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
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReadStateListener;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The type string passed to the constructor selects arrow behaviour only when it equals
 * "LineArrow"; any other value gives a plain line.
 */
public class LineAnnotTool extends AnnotPropertyEditor {
    protected ToolBarImageItem toolButton;

    protected Paint paint;

    /**
     * True from the ACTION_DOWN that starts a line until it is committed on lift or cancel, or by
     * onDeactivate.
     */
    protected boolean drawing = false;
    /**
     * Index of the page the line in progress belongs to, or -1 when none; touches on other pages
     * cannot restart the line while it is set.
     */
    protected int drawPageIndex = -1;
    /**
     * Lines already handed to the handler, painted by onDraw on their page until the creation
     * callback removes them.
     */
    protected List<LINE_Annot> lineAnnots = new ArrayList();

    protected PointF startPoint = new PointF();
    protected PointF endPoint = new PointF();
    /**
     * Scratch points reused by onDraw to hold converted endpoints, so no PointF is allocated per
     * line per frame.
     */
    PointF on_page = new PointF();
    PointF off_page = new PointF();

    protected LineArrowGeometry geometry;
    protected LineAnnotHandler annotCreator;
    /** the saved custom colour, the first colour of the property bar */
    protected int customColor;
    /** continuous drawing keeps the tool after a line is drawn */
    protected boolean continuousDrawing;
    /** the toolbar buttons of the line width, the opacity and the line style */
    protected ToolBarImageItem widthItem;
    protected ToolBarImageItem opacityItem;
    protected ToolBarImageItem styleItem;
    protected String annotType; // Line and Arrow share this tool
    public LineAnnotTool(LineArrowGeometry g, String type) {
        // The geometry maps the type to the handler name and intent name,
        // "ArrowToolHandler"/"ARROW" for arrows and "LineToolHandler"/"LINE" otherwise.
        super(g.getHandlerName(type), g.getIntentName(type));

        if (type.equals("LineArrow")) {
            color = AnnotationUtil.getAnnotInt(handlerName, "COLOR", PropertyBar.arrowColors[0]);
            customColor = AnnotationUtil.getAnnotInt(handlerName, "CUSTOMCOLOR", PropertyBar.arrowColors[0]);
            displayName = AppResource.getAppStringRes("annot_tool_display_name_arrow", R.string.annot_tool_display_name_arrow);
            displayIcons.add(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_tool_prompt_arrow", R.drawable._30500_annot_tool_prompt_arrow));
        } else {
            color = AnnotationUtil.getAnnotInt(handlerName, "COLOR", PropertyBar.lineColors[0]);
            customColor = AnnotationUtil.getAnnotInt(handlerName, "CUSTOMCOLOR", PropertyBar.lineColors[0]);
            displayName = AppResource.getAppStringRes("annot_tool_display_name_line", R.string.annot_tool_display_name_line);
            displayIcons.add(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_tool_prompt_line", R.drawable._30500_annot_tool_prompt_line));
        }

        geometry = g;
        annotType = type;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);

        // Page insertion or removal shifts page indices, so lines waiting to be redrawn are
        // dropped rather than painted on the wrong page.
        AppCore.getInstance().getEventManager().registerDocEventListener(new DocListenerAdapter() {

            @Override
            public void onPageRangeInserted(DM_Document doc, int index, int count) {
                if (lineAnnots != null) {
                    lineAnnots.clear();
                }
                if (toolButton != null) {
                    // With no document loaded this branch falls through and the button is enabled.
                    if (reader.getDocViewer().getDocument() != null && !reader.getDocViewer().getDocument().canAddAnnot()) {
                        toolButton.setEnable(false);
                    } else {
                        toolButton.setEnable(true);
                    }
                }
            }

            @Override
            public void onPageRangeRemoved(DM_Document doc, int index, int count) {
                if (lineAnnots != null) {
                    lineAnnots.clear();
                }
            }

            @Override
            public void onDocLoaded(DM_Document doc) {

            }

            @Override
            public void onDocOpened(DocumentSettings documentSettings) {

            }
        });
    }

    /**
     * Arrows get only property items tagged 12; lines get items tagged 10 plus the toolbar button.
     */
    protected void setupToolbar() {
        if (annotType.equals("LineArrow")) {
            setupPropertyItems(12);
        } else {
            setupPropertyItems(10);
            createToolbarButton();
        }
    }

    void createToolbarButton() {
        // The button exists only on tablet displays, so toolButton stays null on phones and every
        // later use checks for that.
        if (!AppCore.getInstance().getDisplay().isPad()) {
            return;
        }

        // StateListDrawable uses the first state set that matches, so the empty set holding the
        // normal icon must be added last as the fallback.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                app.getAppContext().getResources().getDrawable(R.drawable._50300_line_toolbar_icon_press));
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                app.getAppContext().getResources().getDrawable(R.drawable._50300_line_toolbar_icon_press));
        drawable.addState(new int[]{android.R.attr.state_selected},
                app.getAppContext().getResources().getDrawable(R.drawable._50300_line_toolbar_icon_press));
        drawable.addState(new int[]{},
                app.getAppContext().getResources().getDrawable(R.drawable._50300_line_toolbar_icon));

        toolButton = new ToolBarImageItem(app.getAppContext());
        toolButton.setIconDrawable(drawable);
        toolButton.setTag(ToolbarIds.LINE_TOOL);
        if (reader.getDocViewer().getDocument() != null && !reader.getDocViewer().getDocument().canAddAnnot()) {
            toolButton.setEnable(false);
        }

        reader.getMainFrame().getMoreToolBar().addItem(toolButton, ITB_BaseBar.TB_Position.Position_CENTER);
        toolButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Click toggles the tool: it becomes current if it is not, otherwise no tool is
                // current.
                if (!reader.getDocViewer().getDocument().canAddAnnot()) {
                    return;
                }

                if (reader.getToolManager().getCurrentTool() != LineAnnotTool.this) {
                    reader.getToolManager().setCurrentTool(LineAnnotTool.this);
                } else {
                    reader.getToolManager().setCurrentTool(null);
                }
            }
        });
        toolButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long click only activates the tool and never deactivates it; returning true
                // stops a normal click from also firing.
                if (!reader.getDocViewer().getDocument().canAddAnnot()) {
                    return true;
                }

                if (reader.getToolManager().getCurrentTool() != LineAnnotTool.this) {
                    reader.getToolManager().setCurrentTool(LineAnnotTool.this);
                }
                return true;
            }
        });

        app.getEventManager().registerToolChangeListener(new DocChangeListener() {

            @Override
            public void onDocChanged(Tool oldTool, Tool newTool) {
                if (toolButton != null) {
                    if (!reader.getDocViewer().getDocument().canAddAnnot()) {
                        return;
                    }

                    // Each change that makes this tool current records one statistics event before
                    // the button is marked selected.
                    if (reader.getToolManager().getCurrentTool() == LineAnnotTool.this) {
                        Statistics.getInstance()
                            .onEvent(AppCore.getInstance().getAppContext(), "MORE_LINE");
                        toolButton.setSelected(true);
                    } else {
                        toolButton.setSelected(false);
                    }
                }
            }
        });

        reader.registerReadStateListener(new ReadStateListener() {
            @Override
            public void onStateChanged(int o, int n) {
                DM_Document doc = AppCore.getInstance().getReadModule().getDocViewer().getDocument();
                toolButton.setEnable(doc != null && doc.canAddAnnot());
            }
        });
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    protected void updateState() {
        refreshState();
    }

    /**
     * The width, opacity and style buttons of the tool's toolbar; each opens the property bar.
     * The property set (10 for lines, 12 for arrows) tags them.
     */
    protected void setupPropertyItems(int propertySet) {
        widthItem = new ToolBarImageItem(context);
        opacityItem = new ToolBarImageItem(context);
        styleItem = new ToolBarImageItem(context);
        for (ToolBarImageItem item : new ToolBarImageItem[]{widthItem, opacityItem, styleItem}) {
            item.setTag(propertySet);
            item.setOnClickListener(this);
        }
    }

    /**
     * Enables the tool's button when the document takes annotations and marks it while the tool
     * is the current one.
     */
    protected void refreshState() {
        // toolButton is null when no button was created, such as on non-tablet displays.
        if (toolButton == null)
            return;
        DM_Document doc = docView.getDocument();
        toolButton.setEnable(doc != null && doc.canAddAnnot());
        toolButton.setSelected(reader.getToolManager().getActiveTool() == this);
    }

    public void onStateChanged(int oldState, int newState) {
        refreshState();
    }

    /**
     * Lines waiting for their page to be drawn again are dropped when pages move.
     */
    public void onPageRangeChanged() {
        lineAnnots.clear();
    }

    /**
     * The options menu is offered only while the tool is not the current one.
     */
    public boolean isMenuEnabled() {
        // Example: while a line is being drawn with this tool active, this returns false and the
        // menu is withheld.
        return reader.getToolManager().getActiveTool() != this;
    }

    /**
     * The back key leaves the tool while it is the current one.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Other keys, or the back key while another tool is active, return false so the event goes
        // on to other handlers.
        if (keyCode != KeyEvent.KEYCODE_BACK || reader.getToolManager().getActiveTool() != this)
            return false;
        reader.getToolManager().activateTool(null);
        return true;
    }

    public void applyConfiguration(Configuration newConfig) {
        onConfigurationChanged(newConfig);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return displayIcons;
    }

    protected String getAnnotType() {
        return annotType;
    }

    @Override
    public void onActivate() {
        // Clearing the page index makes the first ACTION_DOWN after activation choose the page to
        // draw on.
        drawPageIndex = -1;
        // The continuous-drawing choice is read from settings under the tool's name and defaults
        // to off.
        continuousDrawing = app.getSettings().getBoolean(getName(), false);
        colorItem.setPriority(color);
        // The property toolbar is cleared and refilled in a fixed order: width, opacity, colour,
        // style.
        reader.getMainFrame().getPropertyToolBar().removeAllItems();
        reader.getMainFrame().getPropertyToolBar().addItem(widthItem, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getMainFrame().getPropertyToolBar().addItem(opacityItem, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getMainFrame().getPropertyToolBar().addItem(colorItem, ITB_BaseBar.TB_Position.Position_CENTER);
        reader.getMainFrame().getPropertyToolBar().addItem(styleItem, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    @Override
    public void onDeactivate() {
        reader.getMainFrame().getPropertyToolBar().removeItem(widthItem);
        reader.getMainFrame().getPropertyToolBar().removeItem(colorItem);
        hidePropertyBar();
        // A line still being dragged when the tool is left is committed on its page, if that page
        // view still exists, rather than lost.
        if (drawing) {
            PageView pv = docView.getPageView(drawPageIndex);
            if (pv != null) {
                commitLine(pv);
            }
            drawing = false;
            drawPageIndex = -1;
        }
    }

    @Override
    public boolean onTouchEvent(PageView pv, MotionEvent e, MotionEvent ev, int action, PointF point) {
        // A damaged page consumes all touches; only the ACTION_DOWN shows the warning and leaves
        // the tool, so the toast is not repeated for every move.
        if (pv.getPage().isDamaged()) {
            if (action == MotionEvent.ACTION_DOWN) {
                AppUtil.showDocumentDamagedToast(context);
                reader.getToolManager().setCurrentTool(null);
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new line starts when none is in progress, or restarts when the touch is on the
                // page already drawn on; a touch on another page during a line is ignored here.
                if (!drawing || drawPageIndex == pv.getPageIndex()) {
                    drawing = true;
                    // The start point is not clamped here; only later points pass through
                    // clampToPage.
                    startPoint.set(point);
                    endPoint.set(point);
                    if (drawPageIndex == -1) {
                        drawPageIndex = pv.getPageIndex();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drawing) {
                    // A copy is clamped so the caller's point is not altered.
                    PointF lastPoint = new PointF(point.x, point.y);
                    geometry.clampToPage(pv, lastPoint, lineWidth);

                    // Points from another page only count toward ending the line; they never move
                    // its end.
                    if (drawPageIndex == pv.getPageIndex()) {
                        if (!lastPoint.equals(endPoint)) {
                            float width = pv.convertScale(lineWidth);
                            // The union of the old and new bounds is invalidated so the previous
                            // line is erased and the new one drawn. Example with width 2, start
                            // (10,10), old end (50,10), new end (50,60): old bounds (8,2,52,18)
                            // are merged with the new line's bounds.
                            RectF oldRect = geometry.computeBounds(startPoint, endPoint, width);
                            RectF newRect = geometry.computeBounds(startPoint, lastPoint, width);
                            newRect.union(oldRect);
                            pv.invalidateRect(newRect);
                            endPoint.set(lastPoint);
                        }
                    }

                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // The touch may lift over a different page, so the page view of the
                        // drawing page is looked up; if it is gone, nothing is committed.
                        PageView drawPv = drawPageIndex == pv.getPageIndex() ? pv : docView.getPageView(drawPageIndex);
                        if (drawPv != null) {
                            commitLine(drawPv);
                        }
                        drawing = false;
                        drawPageIndex = -1;
                        // Without continuous drawing the tool is left after each line; with it,
                        // the tool stays current for the next line.
                        if (!continuousDrawing) {
                            reader.getToolManager().setCurrentTool(null);
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onDraw(PageView pv, Canvas canvas) {
        // Pending annotations store PDF coordinates, so both ends are converted to this page
        // view's coordinates on every draw.
        for (LINE_Annot annot : lineAnnots) {
            if (annot != null && annot.mPageIndex == pv.getPageIndex()) {
                float width = pv.convertScale(annot.getLineWidth());
                on_page.set(annot.getStartPoint());
                off_page.set(annot.getStopPoint());

                pv.convertPdfToPageView(on_page);
                pv.convertPdfToPageView(off_page);

                Path path = geometry.buildPath(annot.getIntent(), on_page, off_page, width);

                applyAnnotPaint(pv, annot, paint);
                canvas.drawPath(path, paint);
            }
        }

        // The preview is drawn only if it is longer than arrowLengthScale*width/2, the same limit
        // commitLine uses, so a tap leaves no mark. Example: width 4 needs more than 12 pixels.
        if (drawPageIndex == pv.getPageIndex()) {
            float distance = PdfUtil.distance(startPoint, endPoint);
            float width = pv.convertScale(lineWidth);
            if (distance > LineArrowGeometry.arrowLengthScale * width / 2.0F) {
                setPaintProperty(pv, paint);
                Path path = geometry.buildPath(getAnnotType(), startPoint, endPoint, width);
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    protected void setPaintProperty(PageView pageView, Paint paint) {
        // Colour, opacity and width come from the tool's current properties for the line in
        // progress; the width is scaled to the page view.
        paint.setColor(color);
        paint.setAlpha(PdfUtil.percentToAlpha(opacity));
        paint.setStrokeWidth(pageView.convertScale(lineWidth));
    }

    protected void applyAnnotPaint(PageView pageView, LINE_Annot annot, Paint paint) {
        // Pending annotations store the colour with red and blue swapped as commitLine sets it, so
        // the channels are swapped back for drawing; opacity is already an alpha value.
        paint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor()));
        paint.setAlpha(annot.getOpacity());
        paint.setStrokeWidth(pageView.convertScale(annot.getLineWidth()));
    }

    @Override
    protected long getSupportedProperties() {
        return geometry.getLineCode();
    }

    @Override
    protected void initPropertyBar(PropertyBar propertyBar) {
        // The shared palette is copied so it is not changed, and its first entry is replaced by
        // the saved custom colour before the base class sets up the bar.
        if (annotType.equals("LineArrow")) {
            int[] colors = new int[PropertyBar.arrowColors.length];
            System.arraycopy(PropertyBar.arrowColors, 0, colors, 0, colors.length);
            colors[0] = customColor;
            propertyBar.setColors(colors);
        } else {
            int[] colors = new int[PropertyBar.lineColors.length];
            System.arraycopy(PropertyBar.lineColors, 0, colors, 0, colors.length);
            colors[0] = customColor;
            propertyBar.setColors(colors);
        }
        super.initPropertyBar(propertyBar);
    }

    /**
     * Does nothing unless a line is in progress on a page; callers reset drawing and drawPageIndex
     * afterwards.
     */
    void commitLine(PageView pv) {
        if (drawing && drawPageIndex >= 0) {
            float distance = PdfUtil.distance(startPoint, endPoint);
            float width = pv.convertScale(lineWidth);
            // Lines at or under the minimum length are not created; their bounds are only
            // invalidated so the preview disappears.
            if (distance > LineArrowGeometry.arrowLengthScale * width / 2.0F) {
                // The bounds include the arrow wings and the stroke width, and are computed in
                // page-view coordinates before conversion to PDF.
                RectF pageRect = geometry.computeBounds(startPoint, endPoint, width);

                // Copies are converted so startPoint and endPoint stay in page-view coordinates.
                PointF startPdfPoint = new PointF(startPoint.x, startPoint.y);
                PointF endPdfPoint = new PointF(endPoint.x, endPoint.y);

                pv.convertPageViewRectToPdf(pageRect);
                pv.convertPageViewPointToPdf(startPdfPoint);
                pv.convertPageViewPointToPdf(endPdfPoint);

                // The colour is stored with red and blue swapped and the opacity percentage as an
                // alpha value; applyAnnotPaint reverses both when painting.
                final LINE_Annot annot = annotCreator.createLineAnnot(pv.getPageIndex(),
                    new DM_RectF(pageRect),
                    PdfUtil.swapRedBlueChannels(color),
                    PdfUtil.percentToAlpha(opacity),
                    lineWidth, startPdfPoint, endPdfPoint,
                    getAnnotType(),
                    true,
                    new TaggedResultAdapter() {
                        @Override
                        public void onResult(boolean success, Object page, Object annot, Object extra) {
                            onAnnotResult(success, (DM_Page) page, (DM_Annot) annot, (Void) extra);
                        }

                        public void onAnnotResult(boolean success, DM_Page page, DM_Annot annot, Void extra) {
                            // When creation finishes, the annotation passed to the callback is
                            // dropped from the pending list, whatever success says.
                            lineAnnots.remove(annot);
                        }
                    });
                if (annot != null) {
                    // The annotation is tagged with its page so onDraw paints it only on that
                    // page.
                    annot.mPageIndex = drawPageIndex;
                    lineAnnots.add(annot);
                }
            } else {
                RectF pageRect = geometry.computeBounds(startPoint, endPoint, width);
                pv.invalidateRect(pageRect);
            }
        }
    }
}
