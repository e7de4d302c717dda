/*
 * Handles squiggly text-markup annotations once they exist. It selects them on tap, draws a dashed
 * frame and a wavy underline for the selected one, and edits their color and opacity through a
 * property bar. Modify and delete go through the tool manager, which records undo items. The path
 * is: onTouchPage sets the current annot, setAnnotSelected snapshots its undo values and prepares
 * paints and menu items, and drawOnPage draws only for editingAnnot. setColor/setOpacity change
 * the annot live and raise colorChanged, and setAnnotVisible later commits through modifyAnnot or
 * restores the snapshot. Document-level events, including creation, are passed to the SquigglyTool
 * set by setListener.
 */
package com.ralderia.annot.textmarkup.squiggly;

import com.ralderia.annot.tm.Quad;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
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
import com.ralderia.doc.model.DM_Event.EventCallback;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBar.PropertyBarListener;
import com.ralderia.view.propertybar.PropertyBarHelper.PropertyItemListener;
import com.ralderia.view.propertybar.imp.PropertyBarImp;

import java.util.ArrayList;

public class SquigglyHandler implements AnnotHandler
{

    /**
     * Receives creation and selection-commit work from onDocEvent, which does nothing while this
     * is still null.
     */
    private SquigglyTool			listener;

    /**
     * The annot whose selection frame and squiggle drawOnPage paints. It is set only after the
     * selection render completes and cleared after the deselection render, so a stale value cannot
     * outlive a deselect.
     */
    private DM_Annot				editingAnnot;
    private Context					context	= AppCore.getInstance().getAppContext();
    /**
     * Pending edit values built by setColor/setOpacity. argbColor is rgbColor with opacity in the
     * top byte, and setAnnotVisible reads them when it commits.
     */
    private int						opacity;
    private String					undoContents;
    private String					author;
    /**
     * Sized to the built-in palette. Slot 0 is overwritten with the stored custom color each time
     * the color item is opened.
     */
    private int[]					colorValues							= new int[PropertyBar.colors.length];
    private int						rgbColor;
    /**
     * Values captured at selection (or in onAnnotEvent) that modifyAnnot writes into the undo
     * item. They also let setAnnotVisible restore an uncommitted change, so they must be set
     * before either runs.
     */
    private int						undoColor, undoOpacity;
    private int						argbColor;
    /**
     * True once setColor or setOpacity has actually changed the annot. setAnnotVisible resets it
     * after committing or reverting.
     */
    private boolean					colorChanged;
    /**
     * Used as the pixel expansion around the bounding box when the selection frame is drawn and
     * when the refresh area is computed.
     */
    private int						scale									= AnnotationUtil.getDefaultTabIndex();

    /**
     * True while the color/opacity bar opened from the menu is showing. drawOnView then keeps the
     * bar positioned, and setAnnotVisible dismisses it.
     */
    private boolean					propertyChanging;

    /**
     * Dashed outline for the selection frame. Its color is always forced fully opaque where set
     * from an edit.
     */
    private Paint					strokePaint							= new Paint();

    /**
     * Scratch objects reused by the draw methods to avoid allocating on every frame. Each call
     * overwrites them, so they hold nothing between calls.
     */
    private RectF					tempRect;
    private Rect					tempClipRect;
    private PointF					startPoint, endPoint, stepPoint, offsetPointA, offsetPointB;

    /**
     * Shared by every drawSquiggle call and rewound after each draw. Its paint carries the
     * annotation's own alpha, unlike strokePaint.
     */
    private Path					squigglePath;
    private Paint					squigglePaint;

    private ArrayList<Integer>		propertyItems;
    private PropertyBarImp			propertyBarImp;
    private PropertyBar				propertyBar;

    private ReaderCore				readManager;

    /**
     * Listener handed to the property bar when the color item opens. It is supplied from outside
     * through setSelectedColor and dropped by clearSelectedColor.
     */
    private PropertyBarListener		selectedColor;

    /**
     * Sets up both paints and the scratch geometry. The squiggle paint gets its color only on
     * selection, and propertyBarImp is bound to the same propertyItems list that
     * updatePropertyItems refills.
     */
    public SquigglyHandler()
    {
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(AnnotationUtil.getScale());
        // The dash effect marks the selection frame as distinct from the solid underline drawn
        // with squigglePaint.
        strokePaint.setPathEffect(AnnotationUtil.newDashEffect());
        tempRect = new RectF();
        tempClipRect = new Rect();
        startPoint = new PointF();
        endPoint = new PointF();
        stepPoint = new PointF();
        offsetPointA = new PointF();
        offsetPointB = new PointF();

        squigglePath = new Path();
        squigglePaint = new Paint();
        squigglePaint.setStyle(Paint.Style.STROKE);
        squigglePaint.setAntiAlias(true);
        propertyItems = new ArrayList<Integer>();
        propertyBarImp = PropertyBarImp.getInstance();
        propertyBarImp.setItems(propertyItems);

        readManager = AppCore.getInstance().getReadModule();
    }

    public void setListener(SquigglyTool listener)
    {
        this.listener = listener;
    }

    @Override
    public String getName()
    {
        return "Squiggly";
    }

    @Override
    public boolean isAnnotSupported(DM_Annot mAnnot)
    {
        return true;
    }

    @Override
    public DM_RectF getBounds(DM_Annot annot)
    {
        return annot.getBBox();
    }

    @Override
    public boolean hitTest(DM_Annot annot, PointF point)
    {
        return getBounds(annot).contains(point.x, point.y);
    }

    /**
     * Must be called before the color item is used, or setListener receives null.
     */
    void setSelectedColor(PropertyBarListener l)
    {
        this.selectedColor = l;
    }

    /**
     * A stored value of 0 is read as "no custom color" and falls back to the first palette entry.
     */
    private int getCustomColor()
    {
        int i = AnnotationUtil.getAnnotIntDefault("Squiggly", "CUSTOMCOLOR");
        return i == 0 ? PropertyBar.colors[0] : i;
    }

    /**
     * Called when the annot is selected. The order matters: undo values are snapshotted before any
     * edit can touch the annot, the menu items are rebuilt for this annot's permissions, and only
     * then is the area re-rendered.
     */
    @Override
    public void setAnnotSelected(final DM_Annot annot, final boolean selected)
    {
        final DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        // These three values become the undo side of any later modifyAnnot or the revert in
        // setAnnotVisible.
        undoColor = annot.getColor();
        undoOpacity = annot.getOpacity();
        undoContents = annot.getContents();

        strokePaint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor()));
        // Rebuilds ARGB from the RGB bits and the separate opacity. For example, color 0x00336699
        // with opacity 0x80 gives 0x80336699 before the channel swap.
        int backupColor = annot.getColor() & 0x00FFFFFF;
        backupColor = backupColor | (annot.getOpacity() << 24);
        backupColor = PdfUtil.swapRedBlueChannels(backupColor);
        squigglePaint.setColor(backupColor);

        propertyBar = AppCore.getInstance().getReadModule().getHost().getPropertyBar();
        // The bar stays disabled until the color item explicitly fills and shows it.
        propertyBar.setEnabled(false);

        author = annot.getAuthor();

        updatePropertyItems(annot);
        propertyBarImp.setItems(propertyItems);
        propertyBarImp.setItemListener(new PropertyItemListener()
        {
            // item ids: 1 copy, 2 delete, 6 color and opacity, 3 comment, 4 reply
            @Override
            public void onPropertyItemClick(int id)
            {
                if (id == 1)
                {
                    ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(annot.getContents());
                    AnnotationUtil.showCopyToast(context);
                    // Copying ends the selection, which in turn runs setAnnotVisible.
                    doc.setCurrentAnnot(null, true);
                }
                else if (id == 2)
                {
                    deleteAnnot(annot, true, false, null, null);
                }
                else if (id == 6)
                {
                    // Hides the item menu so only the color/opacity bar is shown.
                    propertyBarImp.clear();

                    propertyChanging = true;
                    // Copies the palette into the reused array rather than passing
                    // PropertyBar.colors, so overwriting slot 0 leaves the shared palette
                    // untouched.
                    System.arraycopy(PropertyBar.colors, 0, colorValues, 0, colorValues.length);
                    colorValues[0] = getCustomColor();
                    propertyBar.setItemValues(colorValues);
                    int rgbColor = PdfUtil.swapRedBlueChannels(annot.getColor());
                    propertyBar.setItemValue(1L, rgbColor);
                    // The bar shows opacity as a percentage, so the stored alpha goes through
                    // alphaToPercent first.
                    int opacity = PdfUtil.alphaToPercent(annot.getOpacity());
                    propertyBar.setItemValue(2L, opacity);
                    propertyBar.showItem(3L);
                    RectF barRect = annot.getBBox().toRectF();
                    final PageView pv = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
                    // The bar is positioned from the box after the same in-place calls on the page
                    // view that the other methods apply before drawing. Without a page view the
                    // raw bounding box is used.
                    if (pv != null)
                    {
                        pv.intersects(barRect);
                        DocView view = AppCore.getInstance().getReadModule().getReaderView();
                        view.isRectInPage(pv.getPageIndex(), barRect);
                    }
                    propertyBar.showBar(barRect, false);
                    // Any change the user makes arrives through this listener, which is expected
                    // to call setColor or setOpacity.
                    propertyBar.setListener(selectedColor);
                }
                else if (id == 3)
                {
                    doc.setCurrentAnnot(null, true);
                    // Repeats the deselect through a fresh lookup of the document before showing
                    // the popup.
                    AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, true);
                    AnnotPopupHelper.showComment(annot);
                }
                else if (id == 4)
                {
                    doc.setCurrentAnnot(null, true);
                    AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, true);
                    AnnotPopupHelper.showReply(annot);
                }
            }
        });

        // Re-renders the annot's box so the selected look appears.
        RectF rect = annot.getBBox().toRectF();
        final PageView pv = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
        if (pv != null)
        {
            pv.intersects(rect);
            Rect r = toExpandedRect(rect, 0);
            DocView view = AppCore.getInstance().getReadModule().getReaderView();
            view.isRectInPage(pv.getPageIndex(), rect);
            // The render is asynchronous. editingAnnot is set only if the annot is still current
            // when it finishes, so a selection dropped in the meantime never gets a frame drawn.
            pv.renderRect(r, selected, false, new EventCallback()
            {
                @Override
                public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page page)
                {
                    if (annot == doc.getCurrentAnnot())
                    {
                        editingAnnot = annot;
                    }
                }
            });
        }
        else
        {
            // With no page view there is nothing to wait for, so drawing state is set at once.
            editingAnnot = annot;
        }
        propertyBarImp.updateRect(rect);
    }

    /**
     * Called when selection ends. visible says whether an edit should be kept (true) or thrown
     * away (false).
     */
    @Override
    public void setAnnotVisible(DM_Annot annot, boolean visible)
    {
        DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        propertyBarImp.clear();

        author = "";
        // Closes the color bar only if the menu's color item opened it.
        if (propertyChanging)
        {
            propertyChanging = false;
            propertyBar.dismiss();
        }

        // On an expired page the annot is neither committed nor re-rendered. Only the local state
        // is dropped.
        if (annot.getPage().isExpiried())
        {
            colorChanged = false;
            editingAnnot = null;
            return;
        }

        // Commits only a real change. Picking a color and then returning to the original leaves
        // colorChanged set, but the undo comparison skips the modify.
        if (colorChanged && visible)
        {
            if (undoColor != argbColor || undoOpacity != opacity)
            {
                modifyAnnot(annot, rgbColor, opacity, null, true, false, null, null);
            }
        }
        else if (colorChanged)
        {
            // A discarded edit is rolled back in memory from the values captured at selection.
            annot.setColor(undoColor);
            annot.setOpacity(undoOpacity);
        }
        colorChanged = false;

        if (visible)
        {
            PageView pv = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
            if (pv != null)
            {
                RectF pvRect = annot.getBBox().toRectF();
                pv.intersects(pvRect);
                Rect pvExpRect = toExpandedRect(pvRect, 0);
                // editingAnnot is cleared in the render callback, so the frame remains until the
                // re-render that removes it has finished.
                pv.renderRect(pvExpRect, visible, false, new EventCallback()
                {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page page)
                    {
                        editingAnnot = null;
                    }
                });
            }
        }
        else
        {
            editingAnnot = null;
        }
    }

    @Override
    public void onDocEvent(int eventType, AnnotProperties properties, boolean addUndoItem, boolean fromServer, EventCallback callback, AppParams
	    docEventExtras)
    {
        // Without a SquigglyTool nothing can be created, so the event is dropped.
        if (listener == null)
        {
            return;
        }
        // Properties that carry quad points create a squiggly. Anything else is assumed to be a
        // TextMarkupBase, whose text selection is committed.
        if (properties instanceof QuadPointsProvider)
        {
            listener.addSquigglyAnnotFromData(eventType, addUndoItem, properties, null, properties.getBBox(), null, fromServer, callback, docEventExtras);
        }
        else
        {
            // Class.cast throws ClassCastException when properties is neither a QuadPointsProvider
            // nor a TextMarkupBase.
            TextMarkupBase tmAnnot = TextMarkupBase.class.cast(properties);
            PageView pv = AppCore.getInstance().getReadModule().getReaderView().getPageView(properties.getPageIndex());
            listener.commitSelection(pv, tmAnnot.getSelector(), callback);
        }
    }

    /**
     * Applies properties from an external event (undo/redo or server) to an existing annot. Null
     * properties mean there is nothing to apply.
     */
    @Override
    public void onAnnotEvent(final DM_Annot annot, AnnotProperties properties, boolean addUndoItem, boolean fromServer, EventCallback callback, AppParams
	    docEventExtras)
    {
        if (properties == null)
        {
            return;
        }

        // The undo snapshot is taken before contents and author are overwritten, so the undo item
        // holds the values from before this event.
        undoColor = annot.getColor();
        undoOpacity = annot.getOpacity();
        undoContents = annot.getContents();
        annot.setContents(properties.getContents());
        annot.setAuthor(properties.getAuthor());
        // Paints are refreshed only for the annot currently being drawn, so an edit to another
        // squiggly cannot recolor the selected one.
        if (editingAnnot == annot)
        {
            int backupColor = properties.getColor();
            backupColor = backupColor | (properties.getOpacity() << 24);
            // The frame is forced opaque by OR-ing 0xFF into the top byte, while the squiggle
            // keeps the event's opacity.
            strokePaint.setColor(PdfUtil.swapRedBlueChannels(backupColor) | (0xFF << 24));
            squigglePaint.setColor(PdfUtil.swapRedBlueChannels(backupColor));
        }
        modifyAnnot(annot, properties.getColor(), properties.getOpacity(), properties.getModifiedDate(), addUndoItem, fromServer, callback, docEventExtras);
    }

    /**
     * The only annot action handled is deletion.
     */
    @Override
    public void onAnnotAction(DM_Annot annot, boolean addUndoItem, boolean fromServer, EventCallback callback, AppParams docEventExtras)
    {
        deleteAnnot(annot, addUndoItem, fromServer, callback, docEventExtras);
    }

    /**
     * Writes the new color onto the annot and hands a modify event to the tool manager. A null
     * modifiedDate marks a local edit: the current date is used and argbColor (from
     * setColor/setOpacity) is applied, while color and opacity only feed the redo values. A
     * non-null date marks an event replay, where color and opacity are applied directly.
     */
    private void modifyAnnot(final DM_Annot annot, int color, int opacity, String modifiedDate, final boolean addUndoItem, final boolean fromServer,
	    final EventCallback callback, final AppParams docEventExtras)
    {
        final DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        // An annot with no page cannot be modified, and no callback is made in that case.
        if (annot.getPage() == null)
        {
            return;
        }

        String newModifiedDate;
        if (modifiedDate == null)
        {
            newModifiedDate = PdfUtil.currentPdfDate();
            annot.setColor(argbColor);
        }
        else
        {
            newModifiedDate = modifiedDate;
            // The replay path builds ARGB by placing opacity in the top byte. For example, color
            // 0x0000FF00 with opacity 0xFF gives 0xFF00FF00.
            int backupColor = color;
            backupColor = backupColor | (opacity << 24);
            annot.setColor(backupColor);
            annot.setOpacity(opacity);
        }
        annot.setModifiedDate(newModifiedDate);

        // Redo comes from the arguments and undo from the fields captured earlier, so
        // undoColor/undoOpacity/undoContents must already describe the previous state.
        final SQG_ModifyUndoItem undoItem = new SQG_ModifyUndoItem();
        undoItem.setCurrentValue(annot);
        undoItem.mRedoColor = color;
        undoItem.mRedoOpacity = opacity;
        undoItem.mRedoContents = annot.getContents();
        undoItem.mUndoColor = undoColor;
        undoItem.mUndoOpacity = undoOpacity;
        undoItem.mUndoContents = undoContents;

        final SQG_ModifyEvent event = new SQG_ModifyEvent(undoItem);
        // Event type 2 under the "Squiggly" name; the page view and undo stack are only updated
        // once the tool manager reports the result.
        readManager.getToolManager().executeEvent(2, "Squiggly", event, doc, fromServer, new EventCallback()
        {
            @Override
            public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page page)
            {
                // The page is retained while it is notified and released afterwards, so its
                // reference count is balanced on the success path.
                if (success)
                {
                    page.retain();
                    doc.setModified(true);
                    page.modifiedAnnot(annot, docEventExtras);
                    // When no undo item is recorded (for example an undo/redo replay), the area is
                    // re-rendered here instead.
                    if (addUndoItem)
                    {
                        doc.addUndoItem(undoItem);
                    }
                    else
                    {
                        final com.ralderia.doc.PageView pv = AppCore.getInstance().getReadModule().getReaderView().getPageView(page.getPageIndex());
                        if (pv != null)
                        {
                            RectF rect = annot.getBBox().toRectF();
                            pv.intersects(rect);
                            final android.graphics.Rect r = PdfUtil.rectFToRect(rect);
                            pv.renderRect(r, true, false, null);
                        }
                    }
                    page.release();
                }
                // The caller's callback runs whether or not the event succeeded.
                if (callback != null)
                {
                    callback.onEvent(event, success, errorCode, page);
                }
            }
        });
    }

    /**
     * Deletes through the tool manager and records an undo item that can rebuild the annot. The
     * annot is deselected first so no selection state points at a removed annot.
     */
    private void deleteAnnot(final DM_Annot annot, final Boolean addUndoItem, final boolean fromServer, final EventCallback callback, final AppParams docEventExtras)
    {
        final DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        if (annot == doc.getCurrentAnnot())
        {
            // unselect the annot before deleting it
            doc.setCurrentAnnot(null, false);
        }

        // The cast requires a squiggly annot object; the rectangles and quad points read from it
        // are what undo needs to restore the annot's geometry.
        final SQG_Annot sqgAnnot = (SQG_Annot) annot;

        final DM_Page page = annot.getPage();
        // This retain covers only the synchronous setup. It is released after executeEvent
        // returns, and the callback takes its own retain on eventPage.
        page.retain();
        final SQG_DeleteUndoItem undoItem = new SQG_DeleteUndoItem();
        undoItem.setCurrentValue(annot);
        undoItem.mPageIndex = page.getPageIndex();
        undoItem.mRectCount = sqgAnnot.mRectCount;
        undoItem.setRectFs(sqgAnnot.getRectFs());
        undoItem.setQuadPoints(sqgAnnot.getQuadPoints());

        final SQG_DeleteEvent event = new SQG_DeleteEvent(undoItem);

        readManager.getToolManager().executeEvent(2, "Squiggly", event, doc, fromServer, new EventCallback()
        {
            @Override
            public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page eventPage)
            {
                // Retained before the success check and released after the caller's callback, so
                // the count is balanced on both success and failure.
                eventPage.retain();
                if (success)
                {
                    eventPage.removedAnnot(annot, docEventExtras);
                    doc.setModified(true);
                    if (addUndoItem)
                    {
                        doc.addUndoItem(undoItem);
                    }
                    final com.ralderia.doc.PageView pv = AppCore.getInstance().getReadModule().getReaderView().getPageView(annot.getPage().getPageIndex());
                    if (pv != null)
                    {
                        RectF pvRect = annot.getBBox().toRectF();
                        pv.intersects(pvRect);
                        android.graphics.Rect r = PdfUtil.rectFToRect(pvRect);
                        pv.renderRect(r, true, false, null);
                    }
                }

                if (callback != null)
                {
                    callback.onEvent(event, success, errorCode, eventPage);
                }
                eventPage.release();
            }
        });
        page.release();
    }

    /**
     * Returns true only when a tap (action 100) was handled. Actions 0, 1, 2 and 101 are left for
     * other handlers.
     */
    @Override
    public boolean onTouchPage(PageView pageView, MotionEvent mv, MotionEvent down, int action, PointF pointF, final DM_Annot annot)
    {
        // A copy is passed, so any change isPointOnPage makes to its argument does not reach the
        // caller's pointF.
        PointF pvPoint = new PointF(pointF.x, pointF.y);
        pageView.isPointOnPage(pvPoint);

        switch (action)
        {
        case 0:
            return false;
        case 1:
            return false;
        case 2:
            return false;
        default:
            break;
        }

        switch (action)
        {
        case 101:
            return false;
        case 100:
            // toggle the selection of the tapped annot
            if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot())
            {
                // A tap on the already-selected annot keeps it selected only when it lands inside
                // its box on the same page. Anything else deselects it.
                if (pageView.getPageIndex() != annot.getPage().getPageIndex() || !hitTest(annot, pvPoint))
                {
                    AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, true);
                }
            }
            else
            {
                // Tapping a different squiggly switches the selection to it, which leads into
                // setAnnotSelected.
                AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(annot, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Rounds outward to whole pixels, then grows each side by expand. For example, (10.2, 5.7,
     * 20.1, 15.3) rounds to (10, 5, 21, 16), and expand 2 gives (8, 3, 23, 18).
     */
    private Rect toExpandedRect(RectF rectF, int expand)
    {
        Rect rect = new Rect();
        rectF.roundOut(rect);
        rect.inset(-expand, -expand);
        return rect;
    }

    /**
     * Draws nothing unless annot is editingAnnot and lies on this page. The frame uses
     * strokePaint, and each visible text rectangle gets a squiggle from its matching quad.
     */
    @Override
    public void drawOnPage(com.ralderia.doc.PageView pageView, Canvas canvas, DM_Annot annot)
    {
        if (annot == null)
        {
            return;
        }
        if (annot.getPage().getPageIndex() != pageView.getPageIndex())
        {
            return;
        }

        if (editingAnnot == annot)
        {
            RectF annotAppRect = annot.getBBox().toRectF();
            pageView.intersects(annotAppRect);
            // The frame is grown by scale pixels so it sits outside the marked text.
            android.graphics.Rect appRect = toExpandedRect(annotAppRect, scale);
            canvas.save();
            canvas.drawRect(appRect, strokePaint);
            canvas.restore();

            // Rectangles outside the canvas clip are skipped, so only the part being repainted
            // draws squiggles.
            Rect clipRect = canvas.getClipBounds();
            ArrayList<RectF> rects = ((SQG_Annot) editingAnnot).getRectFs();
            ArrayList<Quad> quads = ((SQG_Annot) editingAnnot).getQuadPoints();

            // index pairs each rectangle with the quad at the same position. It advances for
            // skipped rectangles too, and drawing stops if there are fewer quads than rectangles.
            int index = 0;
            for (RectF rect : rects)
            {
                tempRect.set(rect);
                pageView.intersects(tempRect);
                tempRect.round(tempClipRect);
                if (tempClipRect.intersect(clipRect))
                {
                    if (index >= quads.size())
                    {
                        break;
                    }
                    Quad quad = quads.get(index);
                    // Stroke width is set from the quad's height before the line is placed, so
                    // drawSquiggle's step size follows the text size.
                    PointMath.applyStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, squigglePaint, quad.topLeft.y, quad.bottomLeft.y);
                    // Equal bottom y values mean the text runs horizontally. Either way the
                    // underline sits one eighth of the line height in from the bottom edge, toward
                    // the top.
                    if (quad.bottomLeft.y == quad.bottomRight.y)
                    {
                        // text is horizontally direct.
                        if (quad.topLeft.y > quad.bottomLeft.y)
                        {
                            startPoint.x = quad.bottomLeft.x;
                            startPoint.y = quad.bottomLeft.y + (quad.topLeft.y - quad.bottomLeft.y) / 8;
                            endPoint.x = quad.bottomRight.x;
                            endPoint.y = startPoint.y;
                        }
                        else
                        {
                            // For example, topLeft.y 100 and bottomLeft.y 120 give 120 - 20/8 =
                            // 117.5. The mirrored branch above, with top 120 and bottom 100, gives
                            // 100 + 20/8 = 102.5.
                            startPoint.x = quad.bottomLeft.x;
                            startPoint.y = quad.bottomLeft.y - (quad.bottomLeft.y - quad.topLeft.y) / 8;
                            endPoint.x = quad.bottomRight.x;
                            endPoint.y = startPoint.y;
                        }
                    }
                    else
                    {
                        // Otherwise the text runs vertically: the line is offset in x by one
                        // eighth of the width and spans from bottomLeft.y to bottomRight.y.
                        if (quad.topLeft.x < quad.bottomLeft.x)
                        {
                            startPoint.x = quad.bottomLeft.x - (quad.bottomLeft.x - quad.topLeft.x) / 8;
                            startPoint.y = quad.bottomLeft.y;
                            endPoint.x = startPoint.x;
                            endPoint.y = quad.bottomRight.y;
                        }
                        else
                        {
                            startPoint.x = quad.bottomLeft.x + (quad.topLeft.x - quad.bottomLeft.x) / 8;
                            startPoint.y = quad.bottomLeft.y;
                            endPoint.x = startPoint.x;
                            endPoint.y = quad.bottomRight.y;
                        }
                    }
                    // The endpoints get the same in-place page-view call that the rectangles get
                    // from intersects before drawing.
                    pageView.isPointInside(startPoint);
                    pageView.isPointInside(endPoint);
                    canvas.save();
                    drawSquiggle(canvas, startPoint.x, startPoint.y, endPoint.x, endPoint.y, squigglePaint);
                    canvas.restore();
                }
                index++;
            }
        }
    }

    /**
     * Builds a zigzag along the segment from (x1, y1) to (x2, y2). Vertices are two steps apart
     * and alternate between the two perpendicular offsets.
     */
    private void drawSquiggle(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint)
    {
        // The step starts as one eighth of the segment and is then rescaled by PointMath.setLength
        // using the stroke width, so tooth size follows the pen rather than the segment length.
        stepPoint.set((x2 - x1) / 8, (y2 - y1) / 8);
        PointMath.setLength(stepPoint, paint.getStrokeWidth());
        offsetPointA.set(stepPoint);
        offsetPointB.set(stepPoint);
        // The two offsets are the step turned a quarter turn each way, giving the two sides of the
        // zigzag.
        PointMath.rotate(PointMath.PI / 2, offsetPointA);
        PointMath.rotate(-PointMath.PI / 2, offsetPointB);

        float startX, startY, toX, toY, minX, maxX, minY, maxY;
        startX = x1;
        startY = y1;
        toX = x2;
        toY = y2;
        // The path starts on the A side. The loop begins at i = 1, so the first lineTo goes to the
        // B side and later vertices alternate.
        squigglePath.moveTo(startX + offsetPointA.x, startY + offsetPointA.y);
        minX = startX < toX ? startX : toX;
        maxX = startX > toX ? startX : toX;
        minY = startY < toY ? startY : toY;
        maxY = startY > toY ? startY : toY;
        int i = 1;
        // A vertical segment advances in y; any other segment advances in x. Either way the other
        // coordinate is shifted once by two steps before the loop.
        if (x1 == x2)
        {
            startX += stepPoint.x * 2;
            // The bounds test runs before each advance, so the last vertex can lie one double step
            // past the end. For example, with a step of (2, 0) from x = 0 to 80, vertices fall at
            // 4, 8, ... 80 and then 84, and the loop stops at 84.
            while (startX >= minX && startX <= maxX && startY >= minY && startY <= maxY)
            {
                startY += stepPoint.y * 2;
                squigglePath.lineTo(startX + (i % 2 == 0 ? offsetPointA : offsetPointB).x, startY + (i % 2 == 0 ? offsetPointA : offsetPointB).y);
                i++;
            }
        }
        else
        {
            startY += stepPoint.y * 2;
            while (startX >= minX && startX <= maxX && startY >= minY && startY <= maxY)
            {
                startX += stepPoint.x * 2;
                squigglePath.lineTo(startX + (i % 2 == 0 ? offsetPointA : offsetPointB).x, startY + (i % 2 == 0 ? offsetPointA : offsetPointB).y);
                i++;
            }
        }

        // The path is rewound after drawing because the same path object is reused for every
        // segment.
        canvas.drawPath(squigglePath, paint);
        squigglePath.rewind();
    }

    /**
     * Runs for the whole document view and keeps the item menu and any open color bar aligned with
     * the current annot's box as the view changes. Annots owned by other handlers are ignored.
     */
    @SuppressLint("WrongCall")
    @Override
    public void drawOnView(DocView docView, Canvas canvas)
    {
        DM_Annot annot = AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot();
        if (annot != null && annot.getAnnotHandler() == this)
        {
            tempRect.set(annot.getBBox().toRectF());
            PageView pv = docView.getPageView(annot.getPage().getPageIndex());
            if (pv != null)
            {
                pv.intersects(tempRect);
                docView.isRectInPage(pv.getPageIndex(), tempRect);

                // The color bar exists and is showing only while propertyChanging is set.
                if (propertyChanging)
                {
                    propertyBar.updatePosition(tempRect);
                }
                propertyBarImp.layoutRect(tempRect);
            }
        }
    }

    @Override
    public boolean onTouchView(DocView docView, MotionEvent e, MotionEvent down, int action, PointF pointF)
    {
        return false;
    }

    /**
     * Rebuilds the menu items shown on selection, in display order: copy, then color, comment and
     * reply, then delete. Which ones appear depends on copy and add-annot permission, and on
     * whether this is a shared review file with an annot the user does not own.
     */
    public void updatePropertyItems(DM_Annot annot)
    {
        DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
        propertyItems.clear();
        // Copy depends only on the document's copy permission and is independent of the branches
        // below.
        if (AppCore.getInstance().getReadModule().getReaderView().getDocument().canCopy())
        {
            // copy
            propertyItems.add(1);
        }
        if (!doc.canAddAnnot())
        {
            // In every branch, a file descriptor page value of 3 suppresses the comment and reply
            // items.
            if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3)
            {
                propertyItems.add(3);
            }
        }
        else
        {
            // In a shared review, another user's annot offers only comment and reply, never color
            // or delete.
            if (doc.isShareReviewFile() && PdfUtil.isAnnotNotOwnedByUser(AppCore.getInstance().getReadModule().getReaderView().getDocument(), annot))
            {
                if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3)
                {
                    propertyItems.add(3);
                    propertyItems.add(4);
                }
            }
            else
            {
                // color and opacity
                propertyItems.add(6);
                if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileDescriptor().page != 3)
                {
                    propertyItems.add(3);
                    propertyItems.add(4);
                }
                // delete
                propertyItems.add(2);
            }
        }
    }

    /**
     * Back deselects the annot and consumes the key, but only while the tool manager's view state
     * is this handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (AppCore.getInstance().getReadModule().getToolManager().getViewState() == this)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, true);
                return true;
            }
        }
        return false;
    }

    @Override
    public int handleEvent(int eventType, AppParams docEventExtras, AppParams eventExtras)
    {
        return 10;
    }

    /**
     * Applies a picked color to the current annot at once, keeping its opacity. The change is only
     * in memory and not recorded for undo; setAnnotVisible commits or reverts it when selection
     * ends.
     */
    public void setColor(int color)
    {
        DM_Annot annot = readManager.getReaderView().getDocument().getCurrentAnnot();
        if (annot == null)
        {
            return;
        }
        // The color is passed through the same swap used for drawing and then reduced to its low
        // 24 bits, so any alpha in the picked color is dropped.
        this.rgbColor = PdfUtil.swapRedBlueChannels(color) & 0x00FFFFFF;
        this.opacity = annot.getOpacity();
        this.argbColor = this.rgbColor | (this.opacity << 24);
        // Picking the same color changes nothing and leaves colorChanged as it was.
        if (annot.getColor() != this.argbColor)
        {
            colorChanged = true;
            annot.setColor(argbColor);
            annot.setOpacity(opacity);

            strokePaint.setColor(PdfUtil.swapRedBlueChannels(argbColor) | (0xff << 24));
            squigglePaint.setColor(PdfUtil.swapRedBlueChannels(argbColor));
            refreshAnnotRect(annot);
        }
    }

    /**
     * Asks the page view to repaint the frame area: the same box drawOnPage uses, widened by one
     * more pixel on each side.
     */
    private void refreshAnnotRect(DM_Annot annot)
    {
        com.ralderia.doc.PageView pv = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
        if (pv == null)
        {
            return;
        }
        android.graphics.RectF annotAppRect = annot.getBBox().toRectF();
        pv.intersects(annotAppRect);
        Rect appRect = toExpandedRect(annotAppRect, scale);
        appRect.inset(-1, -1);
        pv.updateBounds(appRect);
    }

    /**
     * Counterpart of setColor for opacity. It keeps the annot's RGB bits and marks the change only
     * when the opacity differs.
     */
    public void setOpacity(int op)
    {
        DM_Annot annot = readManager.getReaderView().getDocument().getCurrentAnnot();
        if (annot == null)
        {
            return;
        }
        // Masking strips the old alpha before the new opacity is shifted into the top byte. For
        // example, 0xFF112233 with op 0x40 gives 0x40112233.
        this.rgbColor = annot.getColor() & 0x00FFFFFF;
        this.opacity = op;
        this.argbColor = this.rgbColor | (this.opacity << 24);
        if (annot.getOpacity() != this.opacity)
        {
            colorChanged = true;
            annot.setColor(argbColor);
            annot.setOpacity(opacity);

            strokePaint.setColor(PdfUtil.swapRedBlueChannels(argbColor) | (0xff << 24));
            squigglePaint.setColor(PdfUtil.swapRedBlueChannels(argbColor));
            refreshAnnotRect(annot);
        }
    }

    /**
     * Drops the listener so the next color bar opening passes null until setSelectedColor is
     * called again.
     */
    public void clearSelectedColor()
    {
        selectedColor = null;
    }

}
