/*
 * Edits square and circle annotations on a PDF page view. Selecting one shows a menu bar and a
 * property dialog; dragging one of eight handles resizes it, dragging inside it moves it, and
 * deselecting either commits or reverts the change. Touch events arrive through onTouchPage, which
 * records the grabbed handle in dragMode and the finger in lastDragPoint. drawOnPage and
 * drawOnView read those fields to paint the preview shape, its handles and the menu position.
 * Edits made during a session go through modifyAnnot without an event and change only the local
 * annotation; setAnnotSelected first snapshots the old values, and setAnnotVisible later posts
 * them as one undoable modify event or restores them.
 */
package com.ralderia.annot.circle;

import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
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

import java.util.ArrayList;

/**
 * One instance serves one shape kind, chosen by annotType. A value of 113 gives the name "Square",
 * rectangle drawing and CIR_SQAnnot objects. Any other value reports "Circle" and builds
 * CIR_CIRAnnot objects, though the oval is drawn only when the value is exactly 112.
 */
public class ShapeAnnotHandler implements AnnotHandler {
    /**
     * These fields are static, so every handler instance shares them. strokeWidth and hitTolerance
     * stay fixed, while setAnnotSelected rescales handleRadius and padding to pixels through the
     * display and setAnnotVisible writes back the base values.
     */
    private static float strokeWidth;
    private static float handleRadius;
    private static float hitTolerance;
    private static float padding;
    private PropertyBarHelper propertyBar;
    private PropertyBar propertyDialog;
    private boolean popupShowing;
    private boolean popupPending;
    private ReaderCore pageView;
    /**
     * Holds the handle grabbed on the last down event: 1 to 8 is the computeHandlePoints index
     * plus one, and -1 means no handle.
     */
    private int activeHandle;
    /**
     * Values 1 to 8 resize by the matching handle (1 top-left, 2 top, 3 top-right, 4 right, 5
     * bottom-right, 6 bottom, 7 bottom-left, 8 left), 9 moves the whole shape, and -1 is idle. The
     * touch handler and both draw methods switch on this value.
     */
    private int dragMode;
    private boolean dragging;
    private boolean ready;
    /**
     * Holds the values captured before editing, by setAnnotSelected or onAnnotEvent. modifyAnnot
     * stores them as the undo item's old state, and setAnnotVisible compares against them or
     * restores them.
     */
    private int oldColor;
    private float oldLineWidth;
    private int oldOpacity;
    /**
     * Set by every modifyAnnot call and cleared when the session ends; it tells setAnnotVisible
     * that local edits exist.
     */
    private boolean modified;

    private PropertyBar.PropertyBarListener propertyCallback;

    private ArrayList<Integer> itemList;

    private int annotType;
    private RectF tmpRect;

    /**
     * The only annotation drawOnPage paints. It is set once the selection render completes, or at
     * once when the page has no view, and cleared after the deselection render.
     */
    private DM_Annot selectedAnnot;
    private DM_RectF oldBBox;
    /**
     * startPoint is the down position and lastDragPoint the latest page-clamped drag position,
     * both in the same space as the view rectangles. Their difference is the move offset, and both
     * are zeroed at the end of a gesture so that offset becomes zero.
     */
    private PointF startPoint;
    private PointF lastPoint;
    private PointF downPoint;
    private PointF lastDragPoint;
    /**
     * Holds the view-space bbox inset by half the line width, which is the stroke's centre line.
     * It is taken on down, and resize previews keep its fixed edges.
     */
    private RectF startRect;
    private RectF dragRect;
    /**
     * Hold the previous and the new preview rectangle during a move; their union is the area
     * invalidated.
     */
    private RectF unionRectA;
    private RectF unionRectB;
    private Paint strokePaint;
    private Paint dashPaint;
    private Paint handlePaint;

    /**
     * Holds the annotation's line width in view pixels, measured on down or on selection taps.
     */
    private float handleOffset;

    /**
     * drawRect is the preview rectangle in drawOnPage; selRect is the view bbox on the stroke's
     * centre line.
     */
    private RectF drawRect;
    private RectF selRect;
    private DrawFilter drawFilter;
    /**
     * These are drawOnView's counterparts of selRect and drawRect. overlayRectB positions the menu
     * bar and the property dialog, and the properties menu item opens the dialog there.
     */
    private RectF overlayRect;
    private RectF overlayRectB;

    Path outlinePath;
    RectF tmpRectF;

    static
    {
        // Base sizes before display scaling. Handles are drawn with radius handleRadius, a touch
        // within hitTolerance of a handle centre grabs it, and padding widens the invalidated
        // areas.
        strokeWidth = 2.0f;
        handleRadius = 5.0f;
        hitTolerance = 20.0f;
        padding = 20.0f;
    }


    /**
     * Only allocates reusable geometry and paints, and looks up the host's menu bar helper and
     * property dialog. No state depends on an annotation until setAnnotSelected runs.
     */
    public ShapeAnnotHandler(ReaderCore pageView, PropertyBar.PropertyBarListener callback, int annotType)
    {
        activeHandle = -1;
        dragMode = -1;
        dragging = false;
        ready = false;
        this.annotType = 112;
        tmpRect = new RectF();
        oldBBox = new DM_RectF();
        downPoint = new PointF(0, 0);
        lastPoint = new PointF(0, 0);
        startRect = new RectF(0, 0, 0, 0);
        dragRect = new RectF();
        unionRectA = new RectF(0, 0, 0, 0);
        unionRectB = new RectF(0, 0, 0, 0);
        oldLineWidth = 0;
        handleOffset = 0;
        drawRect = new RectF();
        selRect = new RectF();
        // Installed on the canvas in drawOnPage; it clears no paint flags and sets the flags in
        // mask 3 for draws through that canvas.
        drawFilter = new PaintFlagsDrawFilter(0, 3);
        overlayRect = new RectF(0, 0, 0, 0);
        overlayRectB = new RectF(0, 0, 0, 0);
        outlinePath = new Path();
        tmpRectF = new RectF();
        this.pageView = pageView;
        // The parameter decides the shape kind for getName, drawOnPage, onDocEvent and the undo
        // items.
        this.annotType = annotType;
        this.propertyCallback = callback;
        startPoint = new PointF();
        lastDragPoint = new PointF();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        // The dashed effect goes only on dashPaint, which draws the selection frame; strokePaint
        // draws the shape itself solid.
        PathEffect pathEffect = AnnotationUtil.newDashEffect();
        dashPaint = new Paint();
        dashPaint.setPathEffect(pathEffect);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        handlePaint = new Paint();
        itemList = new ArrayList<Integer>();
        propertyBar = this.pageView.getHost().getPropertyBarHelper();
        propertyDialog = this.pageView.getHost().getPropertyBar();
    }

    /**
     * Applies a colour picked in the property dialog to the current annotation, if this handler
     * owns it. The dialog works with swapRedBlueChannels of the stored colour, so the value is
     * swapped back before the comparison, and an unchanged colour returns early. modifyAnnot runs
     * without an event or an undo step, so the change stays local until setAnnotVisible commits
     * it.
     */
    public void changeColor(int color)
    {
        DM_Annot annot = pageView.getReaderView().getDocument().getCurrentAnnot();
        if(annot != null && annot.getAnnotHandler() == this)
        {
            int changeToColor = PdfUtil.swapRedBlueChannels(color);
            if(changeToColor == annot.getColor())
                return;
            PageView out = pageView.getReaderView().getPageView(annot.getPage().getPageIndex());
            modifyAnnot(out, annot, annot.getBBox(), changeToColor, annot.getOpacity(), annot.getLineWidth(), annot.getContents(), false, false, false, null, null);
        }
    }

    /**
     * Follows the same local-only path for opacity. The dialog's percentage becomes the stored
     * alpha through percentToAlpha, the inverse of the alphaToPercent used when the dialog is
     * filled; an equal alpha returns early.
     */
    public void changeOpacity(int opacity)
    {
        DM_Annot annot = pageView.getReaderView().getDocument().getCurrentAnnot();
        if(annot != null && annot.getAnnotHandler() == this)
        {
            int changeToOpacity = PdfUtil.percentToAlpha(opacity);
            if(changeToOpacity == annot.getOpacity())
                return;
            PageView out = pageView.getReaderView().getPageView(annot.getPage().getPageIndex());
            modifyAnnot(out, annot, annot.getBBox(), annot.getColor(), changeToOpacity, annot.getLineWidth(), annot.getContents(), false, false, false, null, null);
        }
    }

    /**
     * Applies the same local-only edit to the line width, returning early when the width is
     * unchanged or the current annotation belongs to another handler. Afterwards a visible menu
     * bar is moved to the bbox mapped into view space.
     */
    public void changeLineWidth(float lineWidth)
    {
        DM_Annot annot = pageView.getReaderView().getDocument().getCurrentAnnot();
        if(annot == null || annot.getAnnotHandler() != this)
            return;
        if(lineWidth == annot.getLineWidth())
            return;
        PageView out = pageView.getReaderView().getPageView(annot.getPage().getPageIndex());
        modifyAnnot(out, annot, annot.getBBox(), annot.getColor(), annot.getOpacity(), lineWidth, annot.getContents(), false, false, false, null, null);
        if(propertyBar.isShowing())
        {
            RectF tmpRect = annot.getBBox().toRectF();
            tmpRect.inset(0.5F * (annot.getLineWidth() - lineWidth), 0.5F * (annot.getLineWidth() - lineWidth));
            out.intersects(tmpRect);
            propertyBar.update(tmpRect);
        }
    }

    /**
     * Converts a page-space length to view pixels by mapping a length-by-length square with
     * out.intersects and taking its width. Math.abs keeps the result positive if the mapping
     * mirrors x. For a mapping that scales by 1.5, a line width of 2 gives 3. It reuses tmpRect.
     */
    private float toViewLength(PageView out, float length)
    {
        tmpRect.set(0, 0, length, length);
        out.intersects(tmpRect);
        return Math.abs(tmpRect.width());
    }

    // Menu items: 2 delete, 3 comment, 4 reply, 6 properties
    private void updatePropertyItems(DM_Annot annot)
    {
        // Rebuilds itemList in the order 6, 3, 4, 2. Properties and delete need the annotation to
        // be owned by the user and the document to allow adding annotations. Comment and reply are
        // left out when the file descriptor's page field equals 3, and reply also needs permission
        // to add.
        itemList.clear();
        if(!PdfUtil.isAnnotNotOwnedByUser(pageView.getReaderView().getDocument(), annot) && pageView.getReaderView().getDocument().canAddAnnot())
            itemList.add(Integer.valueOf(6));
        if(AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3)
        {
            itemList.add(Integer.valueOf(3));
            if(pageView.getReaderView().getDocument().canAddAnnot())
                itemList.add(Integer.valueOf(4));
        }
        if(!PdfUtil.isAnnotNotOwnedByUser(pageView.getReaderView().getDocument(), annot) && pageView.getReaderView().getDocument().canAddAnnot())
            itemList.add(Integer.valueOf(2));
    }

    /**
     * Writes the new colour, opacity, width, contents and bbox into the annotation, and when
     * fireEvent is set also posts a modify event. The undo item pairs these new values with the
     * oldColor, oldLineWidth, oldOpacity and oldBBox fields, so callers must capture those first,
     * as setAnnotSelected and onAnnotEvent do. The annotation changes at once; only the undo entry
     * and the redraw wait for the event's success.
     */
    private void modifyAnnot(PageView out, DM_Annot annot, DM_RectF bbox, int color, int opacity, float lineWidth, final String contents, final boolean fireEvent,
                             final boolean addUndo, final boolean sendNow, final DM_Event.EventCallback callback, final AppParams params)
    {
        final CIR_ModifyUndoItem undoItem = new CIR_ModifyUndoItem(annotType);
        undoItem.mPageIndex = annot.getPage().getPageIndex();
        undoItem.mNM = annot.getNM();
        undoItem.mAuthor = annot.getAuthor();
        undoItem.mModifiedDate = PdfUtil.currentPdfDate();
        undoItem.mColor = color;
        undoItem.mOpacity = opacity;
        undoItem.mLineWidth = lineWidth;
        undoItem.mContents = contents;
        undoItem.mAuthor = annot.getAuthor();
        undoItem.mFlags = annot.getFlags();
        // The bbox is copied into a fresh DM_RectF, so later changes to the caller's bbox object
        // leave the undo record alone.
        undoItem.mBBox = new DM_RectF(bbox.left, bbox.top, bbox.right, bbox.bottom);
        undoItem.mOldColor = oldColor;
        undoItem.mOldLineWidth = oldLineWidth;
        undoItem.mOldOpacity = oldOpacity;
        undoItem.mOldContents = annot.getContents();
        undoItem.mOldBBox.set(oldBBox);
        if (fireEvent)
        {
            CIR_ModifyEvent event = new CIR_ModifyEvent(undoItem);
            event.mPageIndex = annot.getPage().getPageIndex();
            // The callback runs after the event is processed. The caller's own callback is invoked
            // last with the same arguments, whether or not the event succeeded.
            pageView.getToolManager().postEvent(2, getName(), event, pageView.getReaderView().getDocument(), sendNow, new DM_Event.EventCallback() {
                public void onEvent(DM_Event dmEvent, boolean success, int type, DM_Page dmPage)
                {
                    if (success)
                    {
                        if (addUndo){
                            pageView.getReaderView().getDocument().addUndoItem(undoItem);
                        }
                        RectF oldrect = oldBBox.toRectF();
                        PageView out = pageView.getReaderView().getPageView(dmPage.getPageIndex());
                        if (out != null)
                        {
                            RectF newrect = annot.getBBox().toRectF();
                            out.intersects(newrect);
                            out.intersects(oldrect);
                            newrect.union(oldrect);
                            // Redraws the union of the old and new bbox in view space, grown by
                            // the default tab index plus 10 on every side. This repaints both the
                            // vacated area and the new shape.
                            newrect.inset(-AnnotationUtil.getDefaultTabIndex() - 10, -AnnotationUtil.getDefaultTabIndex() - 10);
                            out.renderRect(PdfUtil.rectFToRect(newrect), true, false, null);
                        }
                    }
                    if (callback != null)
                    {
                        callback.onEvent(dmEvent, success, type, dmPage);
                    }
                }
            });
        }
        // Applied whether or not an event was posted; drag and property edits rely on this to
        // update the shape without producing an undo step.
        annot.setColor(color);
        annot.setOpacity(opacity);
        annot.setLineWidth(lineWidth);
        annot.setContents(contents);
        annot.setFlags(annot.getFlags());
        annot.setBBox(new DM_RectF(bbox.left, bbox.top, bbox.right, bbox.bottom));
        CircleLogger.log("change", "### update draw: " + bbox.left + " " + bbox.top + " " + bbox.right + " " + bbox.bottom);
        annot.setModifiedDate(PdfUtil.currentPdfDate());
        // Only event-backed edits notify the page through modifiedAnnot.
        if (fireEvent)
        {
            annot.getPage().modifiedAnnot(annot, params);
        }
        pageView.getReaderView().getDocument().setModified(true);
        modified = true;
        // A local edit instead invalidates the view around the bbox, grown by the stroke in pixels
        // plus handleRadius plus padding, so drawOnPage repaints the shape with its handles. With
        // a 3-pixel stroke, radius 5 and padding 20, a view bbox from 100 to 200 becomes 72 to
        // 228.
        if(!fireEvent)
        {
            RectF rect = annot.getBBox().toRectF();
            CircleLogger.log("change", "### update draw: " + rect.left + " " + rect.top
                    + " " + rect.right + " " + rect.bottom);
            CircleLogger.log("change", "### update thick: " + annot.getLineWidth());
            if (out != null)
            {
                float colorWidth = toViewLength(out, annot.getLineWidth());
                out.intersects(rect);
                rect.inset(-colorWidth - handleRadius - padding, -colorWidth - handleRadius - padding);
                out.updateBounds(PdfUtil.rectFToRect(rect));
            }
        }
    }


    /**
     * Deselects the annotation if it is current, then posts a delete event built from its present
     * values. The page is retained here and released at the end of the callback on success and
     * failure alike, which keeps it alive while the event is pending. On success the annotation is
     * removed from the page, the document is marked modified, the undo item is recorded and the
     * vacated bbox is re-rendered. The caller's callback always runs, with a null event.
     */
    private void deleteAnnot(DM_Annot annot, boolean sendNow, final DM_Event.EventCallback callback, final AppParams params)
    {
        if(annot == pageView.getReaderView().getDocument().getCurrentAnnot())
            pageView.getReaderView().getDocument().setCurrentAnnot(null, false);
        annot.getPage().retain();
        final CIR_DeleteUndoItem deleteItem = new CIR_DeleteUndoItem(annotType);
        deleteItem.setCurrentValue(annot);
        deleteItem.mPageIndex = annot.getPage().getPageIndex();
        deleteItem.mNM = annot.getNM();
        deleteItem.mLineWidth = annot.getLineWidth();
        deleteItem.mColor = annot.getColor();
        deleteItem.mOpacity = annot.getOpacity();
        deleteItem.mBBox = annot.getBBox();
        deleteItem.mAuthor = annot.getAuthor();
        deleteItem.mModifiedDate = PdfUtil.currentPdfDate();
        deleteItem.mAuthor = annot.getAuthor();
        deleteItem.mFlags = annot.getFlags();
        final CIR_DeleteEvent event = new CIR_DeleteEvent(deleteItem);
        event.mPageIndex = annot.getPage().getPageIndex();
        pageView.getToolManager().postEvent(2, getName(), event,pageView.getReaderView().getDocument(), sendNow, new DM_Event.EventCallback()
        {

            @Override
            public void onEvent(DM_Event dmEvent, boolean success, int type, DM_Page dmPage)
            {
                if (success)
                {
                    dmPage.removedAnnot(annot, params);
                    pageView.getReaderView().getDocument().setModified(true);
                    pageView.getReaderView().getDocument().addUndoItem(deleteItem);

                    PageView out = pageView.getReaderView().getPageView(dmPage.getPageIndex());

                    if (out != null)
                    {
                        RectF bbox = annot.getBBox().toRectF();
                        out.intersects(bbox);
                        out.renderRect(PdfUtil.rectFToRect(bbox), true, false, null);
                    }
                }
                if (callback != null)
                {
                    callback.onEvent(null, success, type, dmPage);
                }
                dmPage.release();
            }

        });
    }


    /**
     * Returns "Square" for annotType 113 and "Circle" for every other value. The name labels
     * posted events.
     */
    @Override
    public String getName()
    {
        if (annotType == 113)
            return "Square";
        return "Circle";
    }


    /**
     * Returns the stored page-space bbox, with no margin for the stroke or the handles.
     */
    @Override
    public DM_RectF getBounds(DM_Annot annot)
    {
        return annot.getBBox();
    }

    /**
     * Tests the point against the page-space bbox, so the caller must bring the point into that
     * space; onTouchPage passes downPoint after view.isPointOnPage.
     */
    @Override
    public boolean hitTest(DM_Annot annot, PointF point)
    {
        return annot.getBBox().contains(point.x, point.y);
    }

    /**
     * Starts an editing session. It scales the handle sizes, snapshots colour, opacity, bbox and
     * width for a later undo or revert, computes startRect in view space, fills and shows the menu
     * bar and the dialog, and re-renders the bbox area. selectedAnnot, which lets drawOnPage paint
     * this shape, is set in the render callback, and only if the annotation is still current then.
     */
    @Override
    public void setAnnotSelected(DM_Annot annot, boolean selected)
    {
        // Converted in place on the shared static fields; setAnnotVisible puts back the base
        // values 5 and 20.
        handleRadius = AppCore.getInstance().getDisplay().toPixels(handleRadius);
        padding = AppCore.getInstance().getDisplay().toPixels(padding);
        oldColor = annot.getColor();
        oldOpacity = annot.getOpacity();
        oldBBox = annot.getBBox();
        oldLineWidth = annot.getLineWidth();
        startRect.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
        PageView out = pageView.getReaderView().getPageView(annot.getPage().getPageIndex());
        if (out != null)
            out.intersects(startRect);
        setupPropertyBar(annot);
        // A copy is clamped by isRectInPage for the menu bar, which leaves startRect unclamped for
        // the touch handlers.
        RectF propRect = new RectF(startRect);
        pageView.getReaderView().isRectInPage(annot.getPage().getPageIndex(), propRect);
        propertyBar.show(propRect);
        updatePropertyBar();
        DM_Page page = annot.getPage();

        DM_RectF dmRectF = annot.getBBox();
        final RectF rect = new RectF(dmRectF.left, dmRectF.top, dmRectF.right, dmRectF.bottom);

        final PageView pdfView = this.pageView.getReaderView().getPageView(page.getPageIndex());
        if (pdfView != null)
        {
            this.pageView.getReaderView().hitTestPageRect(page.getPageIndex(), rect);
            pdfView.renderRect(PdfUtil.rectFToRect(rect), selected, false, new DM_Event.EventCallback()
            {
                public void onEvent(DM_Event dmEvent, boolean success, int type, DM_Page dmPage)
                {
                    if (annot == pageView.getReaderView().getDocument().getCurrentAnnot()){
                        CircleLogger.log("ondraw","selected call back");
                        selectedAnnot = annot;
                    }
                }
            });
        }
        else
        { 
            selectedAnnot = annot;
        }

    }

    /**
     * Ends an editing session. With visible true and edits pending, modifyAnnot commits them: if
     * every snapshot still equals the annotation's value only a local refresh runs, otherwise an
     * event is posted with an undo step. With visible false the snapshot values are written back,
     * discarding the session's edits. The method also restores the base handle sizes and closes
     * the menu bar and the dialog.
     */
    @Override
    public void setAnnotVisible(DM_Annot annot, boolean visible)
    {
        handleRadius = 5.0f;
        padding = 20.0f;
        propertyBar.setMenuItemClickListener(null);
        propertyBar.dismiss();
        if (popupShowing)
        {
            popupShowing = false;
            propertyDialog.dismiss();
        }
        if (propertyDialog.isShowing())
        {
            propertyDialog.dismiss();
        }
        popupPending = true;
        DM_Page pdmPage = annot.getPage();

        // An expired page gets no commit, no restore and no redraw; only the session state is
        // cleared.
        if (pdmPage.isExpiried())
        {
            selectedAnnot = null;
            modified = false;
            return;
        }
        PageView out = pageView.getReaderView().getPageView(pdmPage.getPageIndex());
        if (visible && modified){
            // Equal values mean nothing changed overall, for example a handle dragged out and
            // back, so no event or undo step is produced.
            if(oldColor == annot.getColor() && (oldLineWidth == annot.getLineWidth())
                    && (oldBBox.equals(annot.getBBox())) && (oldOpacity == annot.getOpacity())){
                modifyAnnot(out, annot, annot.getBBox(), annot.getColor(), annot.getOpacity(), annot.getLineWidth(),
                        annot.getContents(), false, false, false, null, null);
            }
            else{
                modifyAnnot(out, annot, annot.getBBox(), annot.getColor(), annot.getOpacity(), annot.getLineWidth(),
                        annot.getContents(), true, true, false, null, null);
            }
        }
        else if (modified)
        {
            annot.setColor(oldColor);
            annot.setLineWidth(oldLineWidth);
            annot.setOpacity(oldOpacity);
            annot.setBBox(oldBBox);
        }
        DM_RectF dmRectF = annot.getBBox();
        final RectF rect = new RectF(dmRectF.left, dmRectF.top, dmRectF.right, dmRectF.bottom);

        // selectedAnnot is cleared only after the redraw finishes, so drawOnPage keeps painting
        // the shape until the page render contains it. The callback skips the clearing if the
        // annotation became current again in the meantime.
        if (out != null && visible)
        {
            pageView.getReaderView().hitTestPageRect(pdmPage.getPageIndex(), rect);
            out.renderRect(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback()
            {
                public void onEvent(DM_Event dmEvent, boolean success, int type, DM_Page dmPage)
                {
                    if (selectedAnnot == pageView.getReaderView().getDocument().getCurrentAnnot())
                        return;
                    selectedAnnot = null;
                    modified = false;
                }
            });
        }
        else
        {
            selectedAnnot = null;
            modified = false;
        }
    }

    /**
     * Installs itemList as the menu bar's items, along with a listener that captures this
     * annotation. Delete runs only if the annotation is still current. Comment and reply first
     * clear the current annotation and then open their popup. Properties opens the dialog at
     * overlayRectB and hides the menu bar.
     */
    private void setupPropertyBar(final DM_Annot annot)
    {
        updatePropertyItems(annot);
        propertyBar.setMenuItems(itemList);
        propertyBar.setMenuItemClickListener(new PropertyBarHelper.PropertyItemListener() {

            public void onItemClick(int itemId) {
                if (itemId == 2)
                {
                    if (annot == pageView.getReaderView().getDocument().getCurrentAnnot())
                    {
                        // Passes sendNow false and no callback; deleteAnnot records the undo step
                        // itself on success.
                        deleteAnnot(annot, false, null, null);
                    }
                }
                else if (itemId == 3)
                {
                    pageView.getReaderView().getDocument().setCurrentAnnot(null, true);
                    AnnotPopupHelper.showComment(annot);
                }
                else if (itemId == 4)
                {
                    pageView.getReaderView().getDocument().setCurrentAnnot(null, true);
                    AnnotPopupHelper.showReply(annot);
                }
                else if(itemId == 6)
                {
                    pageView.getHost().getPropertyBar().show(overlayRectB,false);
                    propertyBar.dismiss();
                }
            }

        });
    }

    /**
     * Loads the dialog with a palette and with the current annotation's values. The static palette
     * is copied, so replacing slot 0 with the saved custom colour leaves the shared array
     * untouched; the custom colour defaults to the palette's own first colour. The method reads
     * the document's current annotation three times, so one must be set when it runs.
     */
    private void updatePropertyBar()
    {
        if(this.annotType == 113)
        {
            int colors[] = new int[PropertyBar.SQUARE_COLORS.length];
            System.arraycopy(PropertyBar.SQUARE_COLORS, 0, colors, 0, colors.length);
            colors[0] = AnnotationUtil.getAnnotInt("SQUARE", "CUSTOMCOLOR", PropertyBar.SQUARE_COLORS[0]);
            propertyDialog.setColors(colors);
        } else
        {
            int colors[] = new int[PropertyBar.CIRCLE_COLORS.length];
            System.arraycopy(PropertyBar.CIRCLE_COLORS, 0, colors, 0, colors.length);
            colors[0] = AnnotationUtil.getAnnotInt("CIRCLE", "CUSTOMCOLOR", PropertyBar.CIRCLE_COLORS[0]);
            propertyDialog.setColors(colors);
        }
        // 1: color, 2: opacity, 4: line width
        propertyDialog.setIntProperty(1L, PdfUtil.swapRedBlueChannels(pageView.getReaderView().getDocument().getCurrentAnnot().getColor()));
        propertyDialog.setIntProperty(2L, PdfUtil.alphaToPercent(pageView.getReaderView().getDocument().getCurrentAnnot().getOpacity()));
        propertyDialog.setFloatProperty(4L, pageView.getReaderView().getDocument().getCurrentAnnot().getLineWidth());
        propertyDialog.setArrowVisible(false);
        // getPropertyFlags returns 0x7, the union of ids 1, 2 and 4 above, so the dialog offers
        // colour, opacity and line width.
        propertyDialog.reset(getPropertyFlags());
        propertyDialog.setPropertyChangeListener(propertyCallback);
    }

    /**
     * Replaces a null subject with an empty string; any other subject is kept.
     */
    private void ensureSubject(CIR_AddUndoItem addUndo)
    {
        if (addUndo.mSubject == null)
            addUndo.mSubject = "";
    }

    /**
     * A null or empty border style becomes "S"; any other value is kept.
     */
    private void ensureBorderStyle(CIR_AddUndoItem addUndo)
    {
        if (addUndo.mBorderStyle == null || "".equals(addUndo.mBorderStyle))
        {
            addUndo.mBorderStyle = "S";
        }
    }

    /**
     * Creates a new shape annotation on pageIndex from the given properties. The undo item is
     * filled from the properties and normalised, an annotation of the handler's kind is built, and
     * an add event is posted. Only on success is the annotation added to the page, the document
     * marked modified, the undo item recorded when addUndo is set, and the area re-rendered. The
     * caller's callback runs in every outcome.
     */
    @Override
    public void onDocEvent(final int pageIndex, AnnotProperties properties, final boolean addUndo, boolean sendNow, final DM_Event.EventCallback callback, final AppParams params)
    {
        final CIR_AddUndoItem undoItem = new CIR_AddUndoItem(annotType);
        undoItem.setCurrentValue(properties);
        undoItem.mPageIndex = pageIndex;

        ensureSubject(undoItem);
        ensureBorderStyle(undoItem);

        final CIR_AddEvent event = new CIR_AddEvent(undoItem);
        event.mPageIndex = pageIndex;
        // Any exception from the page lookup is logged and leaves dmPage null, so the annotation
        // is built with a null page. The success path adds it through the page handed to the
        // callback.
        DM_Page dmPage = null;
        try
        {
            dmPage = pageView.getReaderView().getPageView(pageIndex).getPage();
        } catch(Exception e)
        {
            LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + getClass() + e.getMessage());
            CircleLogger.log("addAnnot_annotHandler","dmPage cannot get");
        }
        final DM_Annot annot = annotType == 113 ? new CIR_SQAnnot(dmPage) : new CIR_CIRAnnot(dmPage);
        annot.setProperties(properties);
        pageView.getToolManager().postEvent(2, getName(), event, pageView.getReaderView().getDocument(), sendNow, new DM_Event.EventCallback()
        {

            @Override
            public void onEvent(DM_Event dmEvent, boolean success, int type, DM_Page dmPage)
            {
                if (success)
                {
                    dmPage.addedAnnot(annot, params);
                    pageView.getReaderView().getDocument().setModified(true);
                    if (addUndo)
                    {
                        pageView.getReaderView().getDocument().addUndoItem(undoItem);
                    }
                    PageView out = pageView.getReaderView().getPageView(undoItem.mPageIndex);
                    if (out != null)
                    {
                        // The view bbox is rounded outward to whole pixels and grown by 10 on
                        // every side. For example, 10.2 to 50.7 becomes 10 to 51 and then 0 to 61.
                        RectF rect = PdfUtil.toRectF(annot.getBBox());
                        out.intersects(rect);
                        Rect r = new Rect();
                        rect.roundOut(r);
                        r.inset(-10, -10);
                        out.renderRect(r, true, false, new DM_Event.EventCallback()
                        {

                            @Override
                            public void onEvent(DM_Event renderEvent, boolean rendered, int renderType, DM_Page renderedPage)
                            {

                            }
                        });
                    }
                }

                if (callback != null)
                {
                    callback.onEvent(dmEvent, success, type, dmPage);
                }
            }

        });
    }

    /**
     * Always deletes, whatever isDelete holds; b2 is passed on as deleteAnnot's sendNow.
     */
    @Override
    public void onAnnotAction(DM_Annot annot, boolean isDelete, boolean b2, DM_Event.EventCallback callback, AppParams params)
    {
        deleteAnnot(annot, b2, callback, params);
    }


    /**
     *
     * @param view:画在那个页面
     * @param event:事件信息
     * @param action:动作
     * @param point:当前点
     * @param annot:哪一个批注
     */
    @Override
    public boolean onTouchPage(PageView view, MotionEvent event, MotionEvent event1, int action, PointF point, DM_Annot annot)
    {
        // Dispatches on action. Down picks a handle or the body, move previews the drag, up or
        // cancel writes the result, and codes 100 and 101 change the selection. Returning true
        // consumes the event; false leaves it to other handlers.
        float x = point.x;
        float y = point.y;
        switch (action)
        {
            case 0: // MotionEvent.ACTION_DOWN:

                // Down is refused for annotations the user does not own, for documents that
                // disallow adding, and for anything but the current annotation on its own page.
                if (PdfUtil.isAnnotNotOwnedByUser(pageView.getReaderView().getDocument(), annot))
                    return false;
                if (!pageView.getReaderView().getDocument().canAddAnnot())
                    return false;
                if (annot != pageView.getReaderView().getDocument().getCurrentAnnot() || view.getPageIndex() != annot.getPage().getPageIndex())
                    return false;
                // tmpBBox is the outer view bbox used for handle hits, while startRect is inset by
                // half the stroke so it lies on the centre line. With a 4-pixel stroke and a view
                // bbox from 100 to 200, startRect runs from 102 to 198.
                handleOffset = toViewLength(view, annot.getLineWidth());
                RectF tmpBBox = annot.getBBox().toRectF();
                view.intersects(tmpBBox);
                startRect.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                view.intersects(startRect);
                startRect.inset(handleOffset / 2, handleOffset / 2);
                // Handles take priority over the body, so a touch near a handle grabs it even when
                // the touch is inside the bbox.
                activeHandle = findHandleIndex(tmpBBox, x, y);
                startPoint.set(x, y);
                lastDragPoint.set(x, y);
                lastPoint.set(point.x, point.y);
                // lastPoint is clamped by the reader view. downPoint goes through
                // view.isPointOnPage because hitTest below compares it with the page-space bbox.
                pageView.getReaderView().isPointInPage(view.getPageIndex(), lastPoint);
                downPoint.set(point.x, point.y);
                view.isPointOnPage(downPoint);
                // Each handle index from 1 to 8 becomes the drag mode with the same number.
                if (activeHandle == 1)
                {
                    dragging = true;
                    dragMode = 1;
                    return true;
                }
                if (activeHandle == 2)
                {
                    dragging = true;
                    dragMode = 2;
                    return true;
                }
                if (activeHandle == 3)
                {
                    dragging = true;
                    dragMode = 3;
                    return true;
                }
                if (activeHandle == 4)
                {
                    dragging = true;
                    dragMode = 4;
                    return true;
                }
                if (activeHandle == 5)
                {
                    dragging = true;
                    dragMode = 5;
                    return true;
                }
                if (activeHandle == 6)
                {
                    dragging = true;
                    dragMode = 6;
                    return true;
                }
                if (activeHandle == 7)
                {
                    dragging = true;
                    dragMode = 7;
                    return true;
                }
                if (activeHandle == 8)
                {
                    dragging = true;
                    dragMode = 8;
                    return true;
                }
                // When no handle is hit, a touch inside the bbox starts a move (mode 9); a touch
                // outside is not consumed.
                if (hitTest(annot, downPoint))
                {
                    dragging = true;
                    dragMode = 9;
                    return true;
                }
                return false;
            case 1: // MotionEvent.ACTION_UP:
            case 3: // MotionEvent.ACTION_CANCEL:
            {
                // Without an active drag of the current annotation on this page, the gesture state
                // is reset and the event is passed on.
                if (!dragging || annot != pageView.getReaderView().getDocument().getCurrentAnnot() ||view.getPageIndex() != annot.getPage().getPageIndex()){
                    dragging = false;
                    startPoint.set(0.0f, 0.0f);
                    lastDragPoint.set(0.0f, 0.0f);
                    dragMode = -1;
                    activeHandle = -1;
                    dragging = false;
                    return false;
                }
                // tmpRect is the view bbox on the stroke's centre line, the same rectangle the
                // previews were built from.
                RectF tmpRect = annot.getBBox().toRectF();
                view.intersects(tmpRect);
                tmpRect.inset(handleOffset / 2, handleOffset / 2);
                switch (dragMode)
                {
                    case 1:
                        // A resize rebuilds dragRect only if the finger moved. The grabbed edges
                        // come from lastDragPoint, which the move handler has already clamped
                        // inside the view.
                        if (!startPoint.equals(lastDragPoint.x, lastDragPoint.y))
                        {
                            dragRect.set(lastDragPoint.x, lastDragPoint.y, tmpRect.right, tmpRect.bottom);
                        }
                        break;
                    case 2:
                        if (!startPoint.equals(lastDragPoint.x, lastDragPoint.y))
                        {
                            dragRect.set(tmpRect.left, lastDragPoint.y, tmpRect.right, tmpRect.bottom);
                        }
                        break;
                    case 3:
                        if (!startPoint.equals(lastDragPoint.x, lastDragPoint.y))
                        {
                            dragRect.set(tmpRect.left, lastDragPoint.y, lastDragPoint.x, tmpRect.bottom);
                        }
                        break;
                    case 4:
                        if (!startPoint.equals(lastDragPoint.x, lastDragPoint.y))
                        {
                            dragRect.set(tmpRect.left, tmpRect.top, lastDragPoint.x, tmpRect.bottom);
                        }
                        break;
                    case 5:
                        if (!startPoint.equals(lastDragPoint.x, lastDragPoint.y))
                        {
                            dragRect.set(tmpRect.left, tmpRect.top, lastDragPoint.x, lastDragPoint.y);
                        }
                        break;
                    case 6:
                        if (!startPoint.equals(lastDragPoint.x, lastDragPoint.y))
                        {
                            dragRect.set(tmpRect.left, tmpRect.top, tmpRect.right, lastDragPoint.y);
                        }
                        break;
                    case 7:
                        if (!startPoint.equals(lastDragPoint.x, lastDragPoint.y))
                        {
                            dragRect.set(lastDragPoint.x, tmpRect.top, tmpRect.right, lastDragPoint.y);
                        }
                        break;
                    case 8:
                        if (!startPoint.equals(lastDragPoint.x, lastDragPoint.y))
                        {
                            dragRect.set(lastDragPoint.x, tmpRect.top, tmpRect.right, tmpRect.bottom);
                        }
                        break;
                    case 9:
                        // A move offsets the whole rectangle by the drag delta. With start 50,50
                        // and last 80,40, it shifts 30 right and 10 up.
                        dragRect.set(tmpRect);
                        dragRect.offset(lastDragPoint.x - startPoint.x, lastDragPoint.y - startPoint.y);
                        break;
                }
                // When the finger did not move, as in a tap, only the menu bar is repositioned and
                // no edit is applied.
                if (dragMode == -1 || startPoint.equals(lastDragPoint.x, lastDragPoint.y))
                {
                    RectF rect = new RectF(dragRect.left, dragRect.top, dragRect.right, dragRect.bottom);
                    rect.inset(-toViewLength(view, annot.getLineWidth()) / 2, -toViewLength(view, annot.getLineWidth()) / 2);
                    pageView.getReaderView().isRectInPage(view.getPageIndex(), rect);
                    if(propertyBar.isShowing())
                        propertyBar.update(rect);
                    else
                        propertyBar.show(rect);
                } else
                {
                    RectF bboxF = new RectF(dragRect.left, dragRect.top, dragRect.right, dragRect.bottom);
                    // sort normalises edges that crossed during the drag: a left edge dragged to
                    // 220, past a right edge at 200, gives left 200 and right 220. The outset by
                    // half the stroke turns the centre line back into the outer bbox.
                    bboxF.sort();
                    bboxF.inset(-toViewLength(view, annot.getLineWidth()) / 2, -toViewLength(view, annot.getLineWidth()) / 2);
                    DM_RectF bboxDM = new DM_RectF();
                    CircleLogger.log("--viewDrawBox", "left : " + bboxF.left + ",top:" + bboxF.top + ",right: " + bboxF.right + ",bottom: " + bboxF.bottom);

                    // Converted back to page space before storing. modifyAnnot runs without an
                    // event here, so this edit is committed only later by setAnnotVisible.
                    view.toPageRect(bboxF);

                    bboxDM.left = bboxF.left;
                    bboxDM.right = bboxF.right;
                    bboxDM.top = bboxF.top;
                    bboxDM.bottom = bboxF.bottom;
                    modifyAnnot(view, annot, bboxDM, annot.getColor(), annot.getOpacity(), annot.getLineWidth(), annot.getContents(), false, false, false, null, null);
                    // Mapped to view space again so the menu bar sits at the new shape.
                    view.intersects(bboxF);
                    pageView.getReaderView().isRectInPage(view.getPageIndex(), bboxF);
                    if(!popupShowing){
                        if(propertyBar.isShowing())
                            propertyBar.update(bboxF);
                        else
                            propertyBar.show(bboxF);
                    }
                }
                // Zeroing both points makes the drag offset used by drawOnPage and drawOnView
                // zero, and dragMode -1 makes them draw the stored bbox.
                dragging = false;
                startPoint.set(0.0f, 0.0f);
                lastDragPoint.set(0.0f, 0.0f);
                dragMode = -1;
                activeHandle = -1;
                dragging = false;
                return true;
            }
            case 2: { // MotionEvent.ACTION_MOVE:
                // A move counts only during an active drag of the current annotation on its own
                // page.
                if (view.getPageIndex() != annot.getPage().getPageIndex() || !dragging || annot != pageView.getReaderView().getDocument().getCurrentAnnot()) {
                    return false;
                }
                // A move whose x or y equals the last drag point's is consumed without any update.
                if (x == lastDragPoint.x || y == lastDragPoint.y) {
                    return true;
                }
                RectF rect1 = annot.getBBox().toRectF();
                view.intersects(rect1);
                // invalid is the margin kept clear of the view edges for the handles: the stroke,
                // plus both handle radii, plus 2. With the base sizes this is 2 + 10 + 2 = 14.
                float linew = strokeWidth;
                float invalid = linew + handleRadius * 2;
                invalid = invalid + 2;
                CircleLogger.log("---mLastOper", "" + dragMode);
                switch (dragMode) {
                    case 1:
                        if (x == lastDragPoint.x || y == lastDragPoint.y)
                            break;
                        // In each resize mode, unionRectA is the preview at the previous drag
                        // point and unionRectB the preview at the new one, both anchored on
                        // startRect's fixed edges. Their union, grown by the stroke width and
                        // padding, is invalidated so the old preview is erased and the new one
                        // drawn.
                        unionRectA.set(lastDragPoint.x, lastDragPoint.y, startRect.right, startRect.bottom);
                        unionRectB.set(x, y, startRect.right, startRect.bottom);
                        unionRectA.sort();
                        unionRectB.sort();
                        unionRectA.union(unionRectB);
                        unionRectA.inset(-handleOffset - padding, -handleOffset - padding);
                        view.updateBounds(PdfUtil.rectFToRect(unionRectA));
                        // adjustToPage clamps unionRectB inside the view and returns the shift the
                        // clamp applied. That shift is added to lastDragPoint below, so the stored
                        // edge stays inside the view.
                        mAdjustPointF = adjustToPage(view, unionRectB, invalid);
                        pageView.getReaderView().isRectInPage(view.getPageIndex(), unionRectB);
                        // The menu bar is hidden for the duration of the drag and moved to the new
                        // rectangle; any popup is dismissed.
                        if (propertyBar.isShowing()) {
                            propertyBar.dismiss();
                            propertyBar.update(unionRectB);
                        }
                        if (popupShowing) {
                            popupPending = false;
                            propertyDialog.dismiss();
                        }
                        lastDragPoint.set(x, y);
                        lastDragPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                        return true;
                    case 2:
                        if (x == lastDragPoint.x || y == lastDragPoint.y)
                            break;
                        unionRectA.set(startRect.left, lastDragPoint.y, startRect.right, startRect.bottom);
                        unionRectB.set(startRect.left, y, startRect.right, startRect.bottom);
                        unionRectA.sort();
                        unionRectB.sort();
                        unionRectA.union(unionRectB);
                        unionRectA.inset(-handleOffset - padding, -handleOffset - padding);
                        view.updateBounds(PdfUtil.rectFToRect(unionRectA));
                        mAdjustPointF = adjustToPage(view, unionRectB, invalid);
                        pageView.getReaderView().isRectInPage(view.getPageIndex(), unionRectB);
                        if (propertyBar.isShowing()) {
                            propertyBar.dismiss();
                            propertyBar.update(unionRectB);
                        }
                        if (popupShowing) {
                            popupPending = false;
                            propertyDialog.dismiss();
                        }
                        lastDragPoint.set(x, y);
                        lastDragPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                        return true;
                    case 3:
                        if (x == lastDragPoint.x || y == lastDragPoint.y)
                            break;
                        unionRectA.set(startRect.left, lastDragPoint.y, lastDragPoint.x, startRect.bottom);
                        unionRectB.set(startRect.left, y, x, startRect.bottom);
                        unionRectA.sort();
                        unionRectB.sort();
                        unionRectA.union(unionRectB);
                        unionRectA.inset(-handleOffset - padding, -handleOffset - padding);
                        view.updateBounds(PdfUtil.rectFToRect(unionRectA));
                        mAdjustPointF = adjustToPage(view, unionRectB, invalid);
                        pageView.getReaderView().isRectInPage(view.getPageIndex(), unionRectB);
                        if (propertyBar.isShowing()) {
                            propertyBar.dismiss();
                            propertyBar.update(unionRectB);
                        }
                        if (popupShowing) {
                            popupPending = false;
                            propertyDialog.dismiss();
                        }
                        lastDragPoint.set(x, y);
                        lastDragPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                        return true;
                    case 4:
                        if (x == lastDragPoint.x || y == lastDragPoint.y)
                            break;
                        unionRectA.set(startRect.left, startRect.top, lastDragPoint.x, startRect.bottom);
                        unionRectB.set(startRect.left, startRect.top, x, startRect.bottom);
                        unionRectA.sort();
                        unionRectB.sort();
                        unionRectA.union(unionRectB);
                        unionRectA.inset(-handleOffset - padding, -handleOffset - padding);
                        view.updateBounds(PdfUtil.rectFToRect(unionRectA));
                        mAdjustPointF = adjustToPage(view, unionRectB, invalid);
                        pageView.getReaderView().isRectInPage(view.getPageIndex(), unionRectB);
                        if (propertyBar.isShowing()) {
                            propertyBar.dismiss();
                            propertyBar.update(unionRectB);
                        }
                        if (popupShowing) {
                            popupPending = false;
                            propertyDialog.dismiss();
                        }
                        lastDragPoint.set(x, y);
                        lastDragPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                        return true;
                    case 5:
                        if (x == lastDragPoint.x || y == lastDragPoint.y)
                            break;
                        unionRectA.set(startRect.left, startRect.top, lastDragPoint.x, lastDragPoint.y);
                        unionRectB.set(startRect.left, startRect.top, x, y);
                        unionRectA.sort();
                        unionRectB.sort();
                        unionRectA.union(unionRectB);
                        unionRectA.inset(-handleOffset - padding, -handleOffset - padding);
                        view.updateBounds(PdfUtil.rectFToRect(unionRectA));
                        mAdjustPointF = adjustToPage(view, unionRectB, invalid);
                        pageView.getReaderView().isRectInPage(view.getPageIndex(), unionRectB);
                        if (propertyBar.isShowing()) {
                            propertyBar.dismiss();
                            propertyBar.update(unionRectB);
                        }
                        if (popupShowing) {
                            popupPending = false;
                            propertyDialog.dismiss();
                        }
                        lastDragPoint.set(x, y);
                        lastDragPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                        return true;
                    case 6:
                        if (x == lastDragPoint.x || y == lastDragPoint.y)
                            break;
                        unionRectA.set(startRect.left, startRect.top, startRect.right, lastDragPoint.y);
                        unionRectB.set(startRect.left, startRect.top, startRect.right, y);
                        unionRectA.sort();
                        unionRectB.sort();
                        unionRectA.union(unionRectB);
                        unionRectA.inset(-handleOffset - padding, -handleOffset - padding);
                        view.updateBounds(PdfUtil.rectFToRect(unionRectA));
                        mAdjustPointF = adjustToPage(view, unionRectB, invalid);
                        pageView.getReaderView().isRectInPage(view.getPageIndex(), unionRectB);
                        if (propertyBar.isShowing()) {
                            propertyBar.dismiss();
                            propertyBar.update(unionRectB);
                        }
                        if (popupShowing) {
                            popupPending = false;
                            propertyDialog.dismiss();
                        }
                        lastDragPoint.set(x, y);
                        lastDragPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                        return true;
                    case 7:
                        if (x == lastDragPoint.x || y == lastDragPoint.y)
                            break;
                        unionRectA.set(lastDragPoint.x, startRect.top, startRect.right, lastDragPoint.y);
                        unionRectB.set(x, startRect.top, startRect.right, y);
                        unionRectA.sort();
                        unionRectB.sort();
                        unionRectA.union(unionRectB);
                        unionRectA.inset(-handleOffset - padding, -handleOffset - padding);
                        view.updateBounds(PdfUtil.rectFToRect(unionRectA));
                        mAdjustPointF = adjustToPage(view, unionRectB, invalid);
                        pageView.getReaderView().isRectInPage(view.getPageIndex(), unionRectB);
                        if (propertyBar.isShowing()) {
                            propertyBar.dismiss();
                            propertyBar.update(unionRectB);
                        }
                        if (popupShowing) {
                            popupPending = false;
                            propertyDialog.dismiss();
                        }
                        lastDragPoint.set(x, y);
                        lastDragPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                        return true;
                    case 8:
                        if (x == lastDragPoint.x || y == lastDragPoint.y)
                            break;
                        unionRectA.set(lastDragPoint.x, startRect.top, startRect.right, startRect.bottom);
                        unionRectB.set(x, startRect.top, startRect.right, startRect.bottom);
                        unionRectA.sort();
                        unionRectB.sort();
                        unionRectA.union(unionRectB);
                        unionRectA.inset(-handleOffset - padding, -handleOffset - padding);
                        view.updateBounds(PdfUtil.rectFToRect(unionRectA));
                        mAdjustPointF = adjustToPage(view, unionRectB, invalid);
                        pageView.getReaderView().isRectInPage(view.getPageIndex(), unionRectB);
                        if (propertyBar.isShowing()) {
                            propertyBar.dismiss();
                            propertyBar.update(unionRectB);
                        }
                        if (popupShowing) {
                            popupPending = false;
                            propertyDialog.dismiss();
                        }
                        lastDragPoint.set(x, y);
                        lastDragPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                        return true;
                    case 9:
                        // Move mode offsets the view bbox by the old and the new drag delta. The
                        // invalidated union uses the larger invalid margin plus padding because
                        // the handles travel with the whole shape.
                        unionRectA.set(rect1);
                        unionRectB.set(rect1);
                        unionRectA.offset(lastDragPoint.x - startPoint.x, lastDragPoint.y - startPoint.y);
                        unionRectB.offset(x - startPoint.x, y - startPoint.y);
                        mAdjustPointF = adjustToPage(view, unionRectB, invalid);
                        unionRectA.union(unionRectB);
                        unionRectA.inset(-invalid - padding, -invalid - padding);
                        view.updateBounds(PdfUtil.rectFToRect(unionRectA));
                        CircleLogger.log("menu", "move : " + unionRectB.left + " " + unionRectB.top + " " + unionRectB.right + " " + unionRectB.bottom);
                        pageView.getReaderView().isRectInPage(view.getPageIndex(), unionRectB);
                        if (propertyBar.isShowing()) {
                            propertyBar.dismiss();
                            propertyBar.update(unionRectB);
                        }
                        if (popupShowing) {
                            popupPending = false;
                            propertyDialog.dismiss();
                        }
                        lastDragPoint.set(x, y);
                        lastDragPoint.offset(mAdjustPointF.x, mAdjustPointF.y);
                        return true;
                    default:
                        return true;
                }
                return true;
            }
            default:
                switch (action)
                {
                    // For action codes 100 and 101 the touch changes the selection. An annotation
                    // that is not current becomes current. The current one is deselected when the
                    // touch is on another page or outside its bbox, and is kept otherwise.
                    // startRect and handleOffset are refreshed first, and the event is always
                    // consumed.
                    case 100:
                    case 101:
                        lastPoint.set(point.x, point.y);
                        pageView.getReaderView().isPointInPage(view.getPageIndex(), lastPoint);

                        downPoint.set(point.x, point.y);
                        view.isPointOnPage(downPoint);
                        handleOffset = toViewLength(view, annot.getLineWidth());
                        startRect.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                        view.intersects(startRect);
                        startRect.inset(handleOffset / 2, handleOffset / 2);
                        if (annot != pageView.getReaderView().getDocument().getCurrentAnnot()) {
                            pageView.getReaderView().getDocument().setCurrentAnnot(annot, true);
                        } else if ((view.getPageIndex() != annot.getPage()
                                .getPageIndex()) || !hitTest(annot, downPoint)) {
                            pageView.getReaderView().getDocument().setCurrentAnnot(null, true);
                        }
                        return true;
                }
                return false;
        }
    }

    /**
     * Returns false in every case, so touches on the document view outside a page are never
     * consumed here.
     */
    @Override
    public boolean onTouchView(DocView docView, MotionEvent event, MotionEvent event1, int action, PointF point)
    {
        if (!pageView.getReaderView().getDocument().canAddAnnot())
            return false;
        return false;
    }

    /**
     * Paints the selected shape and, while it is current, its handles and dashed frame, using the
     * drag state for a live preview. It draws only annotations of this handler's type that equal
     * selectedAnnot and lie on this page view.
     */
    @Override
    public void drawOnPage(PageView out, Canvas canvas, DM_Annot annot)
    {
        if (annot == null)
            return;
        if(annotType == 113)
        {
            if(!annot.getType().equals("Square"))
                return;
        } else
        if(!annot.getType().equals("Circle"))
            return;
        if (selectedAnnot != annot || annot.getPage().getPageIndex() != out.getPageIndex())
            return;

        //准备开始绘图
        canvas.save();
        canvas.setDrawFilter(drawFilter);
        float linew = toViewLength(out, annot.getLineWidth());
        // Stored colours keep red and blue swapped, so they are swapped back for the Android
        // paint. The stored opacity is used directly as the paint's alpha.
        strokePaint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor()));
        strokePaint.setAlpha(annot.getOpacity());
        CircleLogger.log("----annotHandler_ondraw_opacity：", "" + annot.getOpacity());
        strokePaint.setStrokeWidth(linew);

        // selRect is the view bbox on the stroke's centre line. Resize modes replace the grabbed
        // edges with lastDragPoint and then outset by half the stroke to get the outer rectangle.
        selRect.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
        out.intersects(selRect);
        selRect.inset(linew / 2, linew / 2);



        if (dragMode == 1)
        {
            this.drawRect.set(lastDragPoint.x, lastDragPoint.y, selRect.right, selRect.bottom);
        } else if (dragMode == 2)
        {
            this.drawRect.set(selRect.left, lastDragPoint.y, selRect.right, selRect.bottom);
        } else if (dragMode == 3)
        {
            this.drawRect.set(selRect.left, lastDragPoint.y, lastDragPoint.x, selRect.bottom);
        } else if (dragMode == 4)
        {
            this.drawRect.set(selRect.left, selRect.top, lastDragPoint.x, selRect.bottom);
        } else if (dragMode == 5)
        {
            this.drawRect.set(selRect.left, selRect.top, lastDragPoint.x, lastDragPoint.y);
        } else if (dragMode == 6)
        {
            this.drawRect.set(selRect.left, selRect.top, selRect.right, lastDragPoint.y);
        } else if (dragMode == 7)
        {
            this.drawRect.set(lastDragPoint.x, selRect.top, selRect.right, lastDragPoint.y);
        } else if (dragMode == 8)
        {
            this.drawRect.set(lastDragPoint.x, selRect.top, selRect.right, selRect.bottom);
        }
        drawRect.inset(-linew/2, -linew/2);

        // Move and idle modes replace drawRect with the outer view bbox offset by the drag delta,
        // discarding the rectangle built above; when idle the delta is zero.
        if (dragMode == 9 || dragMode == -1)
        {
            this.drawRect = annot.getBBox().toRectF();
            out.intersects(this.drawRect);
            float dx = lastDragPoint.x - startPoint.x;
            float dy = lastDragPoint.y - startPoint.y;
            this.drawRect.offset(dx, dy);
        }

        CircleLogger.log("bboxInOnDraw--0", "left :" + this.drawRect.left + "  top :" + this.drawRect.top + " right :" + this.drawRect.right + " bottom :" + this.drawRect.bottom);
        if (annot == pageView.getReaderView().getDocument().getCurrentAnnot())
        {
            // The handles and the frame go around the outer rectangle. computeHandlePoints also
            // sorts drawRect in place, so an inverted preview is normalised before the stroke
            // below.
            drawHandles(canvas, this.drawRect, PdfUtil.swapRedBlueChannels(annot.getColor()));
            drawSelectionFrame(canvas, this.drawRect, PdfUtil.swapRedBlueChannels(annot.getColor()));
        }
        CircleLogger.log("bboxInOnDraw--1", "left :" + this.drawRect.left + "  top :" + this.drawRect.top + " right :" + this.drawRect.right + " bottom :" + this.drawRect.bottom);
        // Inset by half the stroke so the stroke's outer edge lands on the outer rectangle. With a
        // 4-pixel stroke and an outer rectangle from 98 to 202, the stroke is centred on 100 to
        // 200.
        this.drawRect.inset(toViewLength(out, annot.getLineWidth()) / 2, toViewLength(out, annot.getLineWidth()) / 2);

        // annotType 113 draws a rectangle and 112 an oval inscribed in the rectangle; any other
        // type draws no shape here.
        if (annotType == 113)
            canvas.drawRect(this.drawRect, strokePaint);
        else
        if (annotType == 112)
            canvas.drawArc(this.drawRect, 0.0f, 360.0f, false, strokePaint);
        canvas.restore();
    }

    /**
     * Runs on each document view draw to keep the menu bar, and the property dialog when it is
     * showing, aligned with the shape. It builds the same preview rectangle as drawOnPage into
     * overlayRectB, clamps it with isRectInPage, and pushes it to both. It does nothing unless the
     * current annotation belongs to this handler and its page has a view.
     */
    @Override
    public void drawOnView(DocView docView, Canvas canvas)
    {
        DM_Annot annot = pageView.getReaderView().getDocument().getCurrentAnnot();

        if(annot == null || annot.getAnnotHandler() != this)
            return;
        PageView out = docView.getPageView(annot.getPage().getPageIndex());

        if(out == null)
        {
            return;
        }
        else
        {
            float linew = toViewLength(out, annot.getLineWidth());
            overlayRect.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
            out.intersects(overlayRect);
            overlayRect.inset(linew / 2, linew / 2);

            if (dragMode == 1)
            {
                this.overlayRectB.left = lastDragPoint.x;
                this.overlayRectB.top = lastDragPoint.y;
                this.overlayRectB.right = overlayRect.right;
                this.overlayRectB.bottom = overlayRect.bottom;
            } else if (dragMode == 2)
            {
                this.overlayRectB.left = overlayRect.left;
                this.overlayRectB.top = lastDragPoint.y;
                this.overlayRectB.right = overlayRect.right;
                this.overlayRectB.bottom = overlayRect.bottom;
            } else if (dragMode == 3)
            {
                this.overlayRectB.left = overlayRect.left;
                this.overlayRectB.top = lastDragPoint.y;
                this.overlayRectB.right = lastDragPoint.x;
                this.overlayRectB.bottom = overlayRect.bottom;
            } else if (dragMode == 4)
            {
                this.overlayRectB.left = overlayRect.left;
                this.overlayRectB.top = overlayRect.top;
                this.overlayRectB.right = lastDragPoint.x;
                this.overlayRectB.bottom = overlayRect.bottom;
            } else if (dragMode == 5)
            {
                this.overlayRectB.left = overlayRect.left;
                this.overlayRectB.top = overlayRect.top;
                this.overlayRectB.right = lastDragPoint.x;
                this.overlayRectB.bottom = lastDragPoint.y;
            } else if (dragMode == 6)
            {
                this.overlayRectB.left = overlayRect.left;
                this.overlayRectB.top = overlayRect.top;
                this.overlayRectB.right = overlayRect.right;
                this.overlayRectB.bottom = lastDragPoint.y;
            } else if (dragMode == 7)
            {
                this.overlayRectB.left = lastDragPoint.x;
                this.overlayRectB.top = overlayRect.top;
                this.overlayRectB.right = overlayRect.right;
                this.overlayRectB.bottom = lastDragPoint.y;
            } else if (dragMode == 8)
            {
                this.overlayRectB.left = lastDragPoint.x;
                this.overlayRectB.top = overlayRect.top;
                this.overlayRectB.right = overlayRect.right;
                this.overlayRectB.bottom = overlayRect.bottom;
            }
            this.overlayRectB.inset(-linew/2, -linew/2);
            if (dragMode == 9 || dragMode == -1)
            {
                this.overlayRectB = annot.getBBox().toRectF();
                out.intersects(this.overlayRectB);
                float dx = lastDragPoint.x - startPoint.x;
                float dy = lastDragPoint.y - startPoint.y;
                this.overlayRectB.offset(dx, dy);
            }
            docView.isRectInPage(out.getPageIndex(), overlayRectB);
            CircleLogger.log("menu","overlay onDraw : "+ overlayRectB.left + " " +overlayRectB.top + " " +overlayRectB.right+" "+overlayRectB.bottom);
            propertyBar.update(overlayRectB);

            if (propertyDialog.isShowing())
            {
                propertyDialog.update(overlayRectB);
            }
            boolean showing = popupShowing;
            return;
        }
    }

    /**
     * Draws a dashed outline of eight segments that join consecutive handle centres clockwise from
     * the top-left. Each segment is shortened by handleRadius at both ends so no dash enters a
     * handle circle; horizontal segments are trimmed in x and vertical ones in y.
     */
    private void drawSelectionFrame(Canvas canvas, RectF rect, int color)
    {
        PointF pts[] = computeHandlePoints(rect);

        dashPaint.setStrokeWidth(strokeWidth);
        dashPaint.setColor(color);
        outlinePath.reset();
        addLine(outlinePath, pts[0].x + handleRadius, pts[0].y, pts[1].x - handleRadius, pts[1].y);
        addLine(outlinePath, pts[1].x + handleRadius, pts[1].y, pts[2].x - handleRadius, pts[2].y);
        addLine(outlinePath, pts[2].x, pts[2].y + handleRadius, pts[3].x, pts[3].y - handleRadius);
        addLine(outlinePath, pts[3].x, pts[3].y + handleRadius, pts[4].x, pts[4].y - handleRadius);
        addLine(outlinePath, pts[4].x - handleRadius, pts[4].y, pts[5].x + handleRadius, pts[5].y);
        addLine(outlinePath, pts[5].x - handleRadius, pts[5].y, pts[6].x + handleRadius, pts[6].y);
        addLine(outlinePath, pts[6].x, pts[6].y - handleRadius, pts[7].x, pts[7].y + handleRadius);
        addLine(outlinePath, pts[7].x, pts[7].y - handleRadius, pts[0].x, pts[0].y + handleRadius);
        canvas.drawPath(outlinePath, dashPaint);
    }


    private void addLine(Path path, float x1, float y1, float x2, float y2)
    {
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
    }

    /**
     * Draws each of the eight handles as a white filled disc with an outline in the annotation
     * colour on top, both of radius handleRadius. handlePaint is reconfigured for every handle
     * because the fill and the stroke share it.
     */
    private void drawHandles(Canvas canvas, RectF rect, int color)
    {
        PointF pts[] = computeHandlePoints(rect);

        handlePaint.setStrokeWidth(strokeWidth);
        PointF pt;
        for (int i = 0; i < pts.length; i++)
        {
            pt = pts[i];

            handlePaint.setColor(android.graphics.Color.WHITE);
            handlePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(pt.x, pt.y, handleRadius, handlePaint);
            handlePaint.setColor(color);
            handlePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(pt.x, pt.y, handleRadius, handlePaint);
        }

    }

    /**
     * Returns eight points clockwise from the top-left, with corners at even indices and edge
     * midpoints at odd ones. They lie on a rectangle grown by handleRadius plus half the frame
     * stroke, so the handles sit just outside the shape. With radius 5 and stroke 2, a box from
     * 100,100 to 200,200 yields points at 94, 150 and 206 on each axis. The box is sorted in
     * place, which changes the caller's rectangle.
     */
    private PointF[] computeHandlePoints(RectF Box)
    {
        Box.sort();
        tmpRectF.set(Box);
        tmpRectF.inset(-handleRadius - strokeWidth / 2, -handleRadius - strokeWidth / 2);

        PointF pts[] = {
                new PointF(tmpRectF.left, tmpRectF.top)
                , new PointF((tmpRectF.right + tmpRectF.left) / 2, tmpRectF.top)
                , new PointF(tmpRectF.right, tmpRectF.top)
                , new PointF(tmpRectF.right, (tmpRectF.bottom + tmpRectF.top) / 2)
                , new PointF(tmpRectF.right, tmpRectF.bottom)
                , new PointF((tmpRectF.right + tmpRectF.left) / 2, tmpRectF.bottom)
                , new PointF(tmpRectF.left, tmpRectF.bottom)
                , new PointF(tmpRectF.left, (tmpRectF.bottom + tmpRectF.top) / 2)
        };

        return pts;
    }

    /**
     * Clamps bbox in place so it keeps inset pixels from every view edge, and returns the shift
     * applied, reusing mAdjustPointF. Resize modes first widen bbox by half the stroke. A left
     * edge at 5 with inset 14 gives an x shift of 9 and a left edge of 14. A right-edge clamp
     * overwrites the left shift, and a bottom clamp overwrites the top one. Edges are truncated to
     * int before the comparisons.
     */
    private PointF adjustToPage(PageView out, RectF bbox, float inset)
    {
        if (dragMode != 9)
            bbox.inset(-handleOffset / 2, -handleOffset / 2);
        CircleLogger.log("---pageviewBox","left:"+bbox.left+"top:"+bbox.top+"right:"+bbox.right+"bottom:"+bbox.bottom);
        float linew = 0.0F;
        float dy = 0.0F;
        if ((int)bbox.left < inset)
        {
            linew = -bbox.left + inset;
            bbox.left = inset;
        }
        if ((int)bbox.top < inset)
        {
            dy = -bbox.top + inset;
            bbox.top = inset;
        }
        if ((int)bbox.right > out.getWidth() - inset)
        {
            linew = -bbox.right + out.getWidth() - inset;
            bbox.right = out.getWidth() - inset;
        }
        if ((int)bbox.bottom > out.getHeight() - inset)
        {
            dy = -bbox.bottom + out.getHeight() - inset;
            bbox.bottom = out.getHeight() - inset;
        }
        mAdjustPointF.set(linew, dy);
        CircleLogger.log("---mAdjustPointF","x:"+mAdjustPointF.x+"y:"+mAdjustPointF.y);

        return mAdjustPointF;
    }

    /**
     * Returns one plus the index of a handle whose centre lies within hitTolerance of the point,
     * or -1 when none does. The loop does not stop at a match, so where handle boxes overlap on a
     * small shape, the later handle in clockwise order wins. For a box from 100 to 110, the corner
     * at 94,94 and the midpoint at 105,94 both accept 100,94, and the result is 2.
     */
    private int findHandleIndex(RectF bbox, float x, float y)
    {
        CircleLogger.log("ctrl", "x :" + x + "  y :" + y);
        PointF pts[] = computeHandlePoints(bbox);
        RectF handleBox = new RectF();
        int index = -1;
        for (int i = 0; i < pts.length; i++)
        {
            handleBox.set(pts[i].x, pts[i].y, pts[i].x, pts[i].y);
            handleBox.inset(-hitTolerance, -hitTolerance);
            CircleLogger.log("ctrl", "left :" + handleBox.left + "  top :" + handleBox.top + " right :" + handleBox.right + " bottom :" + handleBox.bottom);
            if (!handleBox.contains(x, y))
                continue;
            index = i + 1;
        }
        return index;
    }

    /**
     * The single result object of adjustToPage; the move handler reads it before the next call
     * overwrites it.
     */
    private PointF mAdjustPointF = new PointF(0,0);
    /**
     * 0x7 combines the dialog property ids 1, 2 and 4.
     */
    private long getPropertyFlags()
    {
        return 0x7L;
    }

    /**
     * Applies an externally supplied property change as one event-backed modification, with an
     * optional undo step. Values not flagged in suppliedProperties keep the annotation's current
     * ones. The snapshot fields are overwritten with the current values so modifyAnnot records
     * them as the undo state. A non-null subject is set directly on the annotation and does not
     * enter the undo item.
     */
    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotProperties properties, boolean addUndo, boolean sendNow, final DM_Event.EventCallback callback, final AppParams params)
    {
        final DM_Page dmPage = annot.getPage();
        final PageView out = pageView.getReaderView().getPageView(dmPage.getPageIndex());

        long changeSet = properties.suppliedProperties();

        DM_RectF oldBBox = annot.getBBox();
        DM_RectF newBBox = oldBBox;
        int oldColor = annot.getColor();
        int newColor = oldColor;
        float oldLineWidth = annot.getLineWidth();
        float newLineWidth = oldLineWidth;
        int oldOpacity = annot.getOpacity();
        int newOpacity = oldOpacity;

        String oldContent = annot.getContents();
        String newContent = oldContent;

        this.oldColor = annot.getColor();
        this.oldOpacity = annot.getOpacity();
        this.oldLineWidth = annot.getLineWidth();
        this.oldBBox = annot.getBBox();

        // Each bit gates one value, going by the getter it guards: 2 the bbox, 4 the colour, 16
        // the line width, 8 the opacity and 4096 the contents.
        if ((changeSet & 2) != 0){
            newBBox = properties.getBBox();
        }
        if ((changeSet & 4) != 0){
            newColor = properties.getColor();
        }
        if ((changeSet & 16) != 0){
            newLineWidth = properties.getLineWidth();
        }
        if ((changeSet & 8) != 0)
            newOpacity = properties.getOpacity();
        if ((changeSet & 4096) != 0){
            newContent = properties.getContents();
        }


        if (properties.getSubject() != null){
            annot.setSubject(properties.getSubject());
        }
        modifyAnnot(out, annot, newBBox, newColor, newOpacity, newLineWidth, newContent, true, addUndo, sendNow, callback, params);
    }

    /**
     * Drops the listener reference, so the next updatePropertyBar hands null to the dialog.
     */
    public void releasePropertyListener()
    {
        propertyCallback = null;
    }

    /**
     * Accepts every annotation, whatever its type.
     */
    @Override
    public boolean isAnnotSupported(DM_Annot annot)
    {
        return true;
    }

    /**
     * Returns 10 regardless of the arguments.
     */
    @Override
    public int handleEvent(int type, AppParams params, AppParams extra)
    {
        return 10;
    }



}
