/*
 * Drawing tool for circle and square annotations; the annotation type given at construction picks
 * the shape (113 gives a square, any other value a circle). initialize loads the saved color,
 * opacity and line width and adds a toolbar button that activates the tool; uninitialize stores
 * the style back and removes the button, so the two calls bracket the tool's life. Touches on one
 * page track a drag rectangle in view coordinates, which onDraw previews. On release, a rectangle
 * that is large enough is turned into page coordinates, packed into an add undo item and posted as
 * a deferred create event. The event's callback builds the annotation, records the undo step and
 * may switch the tool off.
 */
package com.ralderia.annot.circle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Tool that draws a circle (112) or a square (113) by dragging over the page, with the tool's
 * color, opacity and line width, and adds it as an undoable annotation.
 */
class ShapePropertyHandler implements Tool {
    private ReaderCore readerContext;
    private PropertyBar.PropertyBarListener propertyListener;
    /**
     * Besides the shape, this value also picks the type name, the tool name and the undo item's
     * intent.
     */
    private int annotType;
    /**
     * Held in the property bar's channel order; red and blue are swapped only when the value is
     * stored in the undo item.
     */
    private int color;
    /**
     * A percentage, turned into alpha both for the preview and for the annotation.
     */
    private int opacity;
    /**
     * In page units; scaled to view units for drawing and invalidation.
     */
    private float lineWidth;
    private Paint paint = new Paint();
    private ToolBarImageItem toolButton;
    /**
     * The page the current drag started on, or -1 when there is none; moves and releases over
     * other pages are ignored.
     */
    private int pageIndex = -1;
    /**
     * The touch-down point in view coordinates; the drag rectangle always spans from it to the
     * latest point.
     */
    private PointF startPoint = new PointF();
    private RectF dragRect = new RectF();
    private boolean dragging;

    public ShapePropertyHandler(ReaderCore readerContext, PropertyBar.PropertyBarListener listener, int annotType) {
        this.readerContext = readerContext;
        this.propertyListener = listener;
        this.annotType = annotType;
        // Stroke-only, so the preview shows the outline of the shape rather than a filled area.
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    /**
     * This name is also the key under which the style defaults are read and stored.
     */
    private String getTypeName() {
        return annotType == 113 ? "Square" : "Circle";
    }

    /**
     * Reads the saved style and adds the tool's button.
     */
    public void initialize() {
        color = AnnotationUtil.getAnnotIntDefault(getTypeName(), "Color");
        opacity = AnnotationUtil.getAnnotIntDefault(getTypeName(), "Opacity");
        lineWidth = AnnotationUtil.getAnnotFloatDefault(getTypeName(), "LineWidth");
        // 0 means never saved
        if (color == 0)
            color = PropertyBar.PB_COLORS[0];
        if (opacity == 0)
            opacity = 100;
        if (lineWidth == 0)
            lineWidth = 2;
        // The button's tag and image depend on the shape; a click makes this the active tool and
        // changes the read mode.
        toolButton = new ToolBarImageItem(AppCore.getInstance().getAppContext());
        toolButton.setTag(annotType == 113 ? ToolbarIds.ACTION_ID_122 : ToolbarIds.ACTION_ID_120);
        if (annotType == 113)
            toolButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_square_selector",
                    R.drawable._30500_annot_square_selector));
        else
            toolButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_circle_selector",
                    R.drawable._30500_annot_circle_selector));
        toolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readerContext.getToolManager().activateTool(ShapePropertyHandler.this);
                readerContext.setReadMode(6);
            }
        });
        // The button object is kept so uninitialize can remove the same item.
        readerContext.getHost().getAnnotToolbar().addItem(toolButton, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    /**
     * Saves the style and takes the button off the bar.
     */
    public void uninitialize() {
        // Stored under the same keys that initialize reads, so the next initialize starts with
        // this style.
        AnnotationUtil.setAnnotInt2(getTypeName(), "Color", color);
        AnnotationUtil.setAnnotInt2(getTypeName(), "Opacity", opacity);
        AnnotationUtil.setAnnotFloat2(getTypeName(), "LineWidth", lineWidth);
        readerContext.getHost().getAnnotToolbar().removeItem(toolButton);
    }

    /**
     * Drops a shape being drawn.
     */
    public void resetState() {
        // Called on tool change, activation and deactivation, so no preview survives a switch.
        dragging = false;
        pageIndex = -1;
        dragRect.setEmpty();
    }

    public void release() {
        propertyListener = null;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void onToolChanged(Tool oldTool, Tool newTool) {
        // Before initialize there is no button, so nothing is updated.
        if (toolButton == null)
            return;
        DM_Document doc = readerContext.getReaderView().getDocument();
        // The button is disabled when no document is open or annotations cannot be added.
        toolButton.setEnable(doc != null && doc.canAddAnnot());
        toolButton.setSelected(newTool == this);
        // The shared property bar shows this tool's style and reports changes to its listener only
        // when this tool becomes the active one.
        if (newTool == this) {
            PropertyBar propertyBar = readerContext.getHost().getPropertyBar();
            propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, color);
            propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, opacity);
            propertyBar.setProperty(PropertyBar.PROPERTY_LINEWIDTH, lineWidth);
            propertyBar.setPropertyChangeListener(propertyListener);
        }
        // Any drag in progress is dropped, whichever tool is chosen.
        resetState();
    }

    private void invalidate(PageView pageView, RectF rect) {
        RectF dirty = new RectF(rect);
        // For example, a line width that scales to 3 view units gives a pad of 7, so the rectangle
        // (10,10,50,50) is invalidated as (3,3,57,57) after rounding outward.
        float pad = pageView.convertScale(lineWidth) + 4;
        dirty.inset(-pad, -pad);
        Rect bounds = new Rect();
        dirty.roundOut(bounds);
        pageView.updateBounds(bounds);
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, MotionEvent frameEvent, int action, PointF point) {
        // On a damaged page, a touch-down shows a toast and turns the tool off instead of starting
        // a shape.
        if (pageView.getPage().isDamaged() && action == MotionEvent.ACTION_DOWN) {
            AppUtil.showDocumentDamagedToast(AppCore.getInstance().getAppContext());
            readerContext.getToolManager().activateTool(null);
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The page and start point are fixed at touch-down, and the rectangle starts as a
                // single point.
                pageIndex = pageView.getPage().getPageIndex();
                startPoint.set(point);
                dragRect.set(point.x, point.y, point.x, point.y);
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no touch-down here, or over another page, is consumed but changes
                // nothing.
                if (!dragging || pageView.getPageIndex() != pageIndex)
                    return true;
                // Both the old and the new area are invalidated, so the preview is erased where
                // the rectangle shrank.
                invalidate(pageView, dragRect);
                dragRect.set(startPoint.x, startPoint.y, point.x, point.y);
                // sort puts the smaller coordinates first when dragging up or left: a drag from
                // (50,80) to (20,30) gives (20,30,50,80).
                dragRect.sort();
                invalidate(pageView, dragRect);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging || pageView.getPageIndex() != pageIndex)
                    return true;
                dragging = false;
                // The release point is used directly, and cancel is treated like release. A drag
                // from (10,10) to (12,40) has width 2, which is not more than 2, so no shape is
                // created.
                dragRect.set(startPoint.x, startPoint.y, point.x, point.y);
                dragRect.sort();
                // a tap without a drag draws nothing
                if (dragRect.width() > 2 && dragRect.height() > 2)
                    createAnnot(pageView, new RectF(dragRect));
                // Emptying the rectangle keeps onDraw from drawing a stale preview.
                dragRect.setEmpty();
                return true;
            default:
                return false;
        }
    }

    private void createAnnot(final PageView pageView, final RectF viewRect) {
        RectF pdfRect = new RectF(viewRect);
        // The view rectangle is converted in place into page coordinates; this works on a copy, so
        // the caller's rectangle is unchanged.
        readerContext.getReaderView().hitTestScreenRect(pageView.getPage().getPageIndex(), pdfRect);
        DM_Document doc = readerContext.getReaderView().getDocument();
        final CIR_AddUndoItem item = new CIR_AddUndoItem(annotType);
        item.mPageIndex = pageView.getPage().getPageIndex();
        item.mType = getTypeName();
        // A random UUID becomes the annotation name, which later undo and redo steps use to find
        // the annotation.
        item.mNM = PdfUtil.randomUuid(null);
        // the box holds the stroke too; the page's y axis points up
        item.mBBox = new DM_RectF(Math.min(pdfRect.left, pdfRect.right) - lineWidth / 2,
                Math.max(pdfRect.top, pdfRect.bottom) + lineWidth / 2,
                Math.max(pdfRect.left, pdfRect.right) + lineWidth / 2,
                Math.min(pdfRect.top, pdfRect.bottom) - lineWidth / 2);
        // Example of the box above: a page rectangle with x from 100 to 200, y from 400 to 500 and
        // a line width of 2 gives left 99, top 501, right 201, bottom 399.
        item.mColor = PdfUtil.swapRedBlueChannels(color);
        item.mOpacity = PdfUtil.percentToAlpha(opacity);
        item.mLineWidth = lineWidth;
        item.mFlags = 4;
        item.mSubject = getTypeName();
        item.mBorderStyle = "S";
        item.mContents = "";
        item.mAuthor = AnnotationUtil.getAuthorName(doc);
        item.mCreationDate = PdfUtil.currentPdfDate();
        item.mModifiedDate = item.mCreationDate;
        PdfUtil.fillUndoCuserId(doc, item, false);
        CIR_AddEvent event = new CIR_AddEvent(item);
        // The annotation exists only after the deferred event succeeds; on failure there is no
        // annotation, no undo step and no mode change.
        readerContext.getToolManager().dispatchDeferredEvent(2, getTypeName(), event, doc, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
                if (!success)
                    return;
                DM_Annot annot = annotType == 113 ? new CIR_SQAnnot(page) : new CIR_CIRAnnot(page);
                annot.setProperties(item, false);
                page.addedAnnot(annot, null);
                DM_Document document = readerContext.getReaderView().getDocument();
                document.setModified(true);
                // The undo step is recorded only after the page holds the annotation, so undoing
                // it can find the annotation by name.
                document.addUndoItem(item);
                item.refresh(item.mBBox);
                // Unless the setting stored under the tool's name is true, the tool turns itself
                // off after one shape and the read mode changes.
                if (!AppCore.getInstance().getSettings().getBoolean(getName(), false)) {
                    readerContext.getToolManager().activateTool(null);
                    readerContext.setReadMode(4);
                }
            }
        });
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        // The preview is drawn only during a drag, on the drag's own page, and only once the
        // rectangle has area.
        if (!dragging || pageView.getPageIndex() != pageIndex || dragRect.isEmpty())
            return;
        paint.setColor(color);
        // Alpha is set after the color because Paint.setColor also replaces the alpha.
        paint.setAlpha(PdfUtil.percentToAlpha(opacity));
        // The stroke is scaled to view units so the preview matches the page zoom.
        paint.setStrokeWidth(pageView.convertScale(lineWidth));
        if (annotType == 113)
            canvas.drawRect(dragRect, paint);
        else
            canvas.drawOval(dragRect, paint);
    }

    /**
     * This tool works only page by page, so the view-level draw and touch hooks do nothing.
     */
    @Override
    public void onDraw(DocView view, Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(DocView view, MotionEvent event, MotionEvent frameEvent, int pointerIndex, PointF point) {
        return false;
    }

    @Override
    public String getName() {
        // The name is also the settings key that decides whether the tool stays active after a
        // shape is created.
        return annotType == 113 ? "SquareTool" : "CircleTool";
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    /**
     * Activation and deactivation both drop any drag state.
     */
    @Override
    public void onActivate() {
        resetState();
    }

    @Override
    public void onDeactivate() {
        resetState();
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }

    @Override
    public int handleEventFromJni(int eventCode, AppParams input, AppParams output) {
        return 0;
    }
}
