/*
 * Places a new stamp where the user taps, and also creates stamps from properties handed in by
 * other code. Both paths fill an STP_AddUndoItem and send it through post. post fills the undo
 * user id and dispatches the add event. On success it builds the STP_Annot from the item, adds it
 * to the page, marks the document modified, records the undo step when asked and redraws the
 * stamp's box. The toolbar button activates the tool. After a tap adds a stamp, the tool is
 * deactivated unless the StampAnnot setting is on.
 */
package com.ralderia.annot.stamp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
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
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Tool that puts a stamp of the chosen standard type where the page is tapped; the stamp handler
 * hands it the stamps that other modules create from properties.
 */
class StampTool implements Tool {
    /** Size of a new stamp, in page units. */
    private static final float STAMP_WIDTH = 150;
    /**
     * Together with STAMP_WIDTH, this fixes every tapped stamp at 150 by 50. The tap code clamps
     * with these values, so on a page narrower than 150 the left edge becomes 0.
     */
    private static final float STAMP_HEIGHT = 50;

    /**
     * Read module taken once when the tool is constructed and used for all later calls.
     */
    private ReaderCore reader = AppCore.getInstance().getReadModule();
    /**
     * Null until initialize runs; onToolChanged returns early in that case.
     */
    private ToolBarImageItem toolButton;
    /**
     * Last chosen stamp type from the annotation defaults; a negative value is raised to 0 when a
     * stamp is placed.
     */
    private int stampType;

    /**
     * Adds the tool's button and reads the last chosen stamp type.
     */
    public void initialize() {
        // The saved default is read only here, not again on later taps.
        stampType = AnnotationUtil.getAnnotIntDefault("Stamp", "StampType");
        toolButton = new ToolBarImageItem(AppCore.getInstance().getAppContext());
        toolButton.setTag(ToolbarIds.ACTION_ID_145);
        toolButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_stamp_selector",
                R.drawable._30500_annot_stamp_selector));
        toolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click activates this tool and switches the reader's read mode.
                reader.getToolManager().activateTool(StampTool.this);
                reader.setReadMode(6);
            }
        });
        reader.getHost().getAnnotToolbar().addItem(toolButton, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    public void onToolChanged(Tool oldTool, Tool newTool) {
        if (toolButton == null)
            return;
        DM_Document doc = reader.getReaderView().getDocument();
        // The button is enabled only when a document is open and allows adding annotations. It
        // shows as selected only while this tool is the new one.
        toolButton.setEnable(doc != null && doc.canAddAnnot());
        toolButton.setSelected(newTool == this);
    }

    /**
     * Posts the add of the stamp that the item describes; on success the stamp is put on the page
     * and the undo step recorded when addUndo is set.
     */
    private void post(final STP_AddUndoItem item, final boolean addUndo, boolean blocking, final DM_Event.EventCallback callback,
            final AppParams params) {
        // The user id is filled into the item before the event is made from it.
        PdfUtil.fillUndoCuserId(reader.getReaderView().getDocument(), item, false);
        STP_AddEvent event = new STP_AddEvent(item);
        final DM_Document doc = reader.getReaderView().getDocument();
        reader.getToolManager().dispatchEventConditional(2, "Stamp", event, doc, blocking, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page page) {
                if (success) {
                    STP_Annot annot = new STP_Annot(page);
                    // The page annotation is built from the item's current values, not the old
                    // ones.
                    annot.setProperties(item, false);
                    page.addedAnnot(annot, params);
                    doc.setModified(true);
                    // The undo step is recorded only after a successful add, so a failed add
                    // leaves no undo entry.
                    if (addUndo)
                        doc.addUndoItem(item);
                    PageView pageView = reader.getReaderView().getPageView(item.mPageIndex);
                    if (pageView != null) {
                        // The redraw uses the item's box rather than the annotation's.
                        RectF rect = item.mBBox.toRectF();
                        pageView.intersects(rect);
                        pageView.renderRect(PdfUtil.rectFToRect(rect), true, false, null);
                    }
                }
                // The caller's callback runs on failure too, with the same success flag and error
                // code.
                if (callback != null)
                    callback.onEvent(event, success, errorCode, page);
            }
        });
    }

    /**
     * Creates a stamp from properties, as the stamp handler receives them.
     */
    public void addAnnot(int pageIndex, AnnotProperties props, boolean addUndo, boolean blocking, DM_Event.EventCallback callback,
            AppParams params) {
        // setCurrentValue copies the given properties first; mType is set afterwards, so the item
        // is always of type Stamp.
        STP_AddUndoItem item = new STP_AddUndoItem();
        item.setCurrentValue(props);
        item.mType = "Stamp";
        // The type follows the subject: "Sign Here" gives 15, and a subject that is no standard
        // name gives -1.
        item.mStampType = StampUtil.getStampType(item.mSubject);
        post(item, addUndo, blocking, callback, params);
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, MotionEvent frameEvent, int action, PointF point) {
        // Only the press places a stamp; other actions are consumed without effect.
        if (action != MotionEvent.ACTION_DOWN)
            return true;
        // On a damaged page the user is told and the tool is turned off instead of placing a
        // stamp.
        if (pageView.getPage().isDamaged()) {
            AppUtil.showDocumentDamagedToast(AppCore.getInstance().getAppContext());
            reader.getToolManager().activateTool(null);
            return true;
        }
        int pageIndex = pageView.getPage().getPageIndex();
        // the stamp is centred on the tap and kept inside the page
        RectF pageRect = new RectF(0, 0, pageView.getPageWidth(), pageView.getPageHeight());
        // The page size goes through hitTestScreenRect. abs keeps the width and height positive
        // whichever way the converted edges run.
        reader.getReaderView().hitTestScreenRect(pageIndex, pageRect);
        float pageWidth = Math.abs(pageRect.width());
        float pageHeight = Math.abs(pageRect.height());
        PointF center = new PointF(point.x, point.y);
        // The tap point is converted the same way as the page rect before the box is computed.
        reader.getReaderView().hitTestScreenPoint(pageIndex, center);
        // Clamping example on a 612 by 792 page: a tap at x 600 gives min(525, 462) = 462, and a
        // tap at y 10 gives max(0, -15) = 0, so the stamp stays inside the page.
        float left = Math.max(0, Math.min(center.x - STAMP_WIDTH / 2, pageWidth - STAMP_WIDTH));
        float bottom = Math.max(0, Math.min(center.y - STAMP_HEIGHT / 2, pageHeight - STAMP_HEIGHT));

        DM_Document doc = reader.getReaderView().getDocument();
        STP_AddUndoItem item = new STP_AddUndoItem();
        item.mPageIndex = pageIndex;
        item.mType = "Stamp";
        // A new random UUID names the stamp; undo items later find it on the page by this mNM.
        item.mNM = PdfUtil.randomUuid(null);
        // The box runs from left to left + 150 and between bottom and bottom + 50. bottom + 50 is
        // given as the second coordinate and bottom as the fourth.
        item.mBBox = new DM_RectF(left, bottom + STAMP_HEIGHT, left + STAMP_WIDTH, bottom);
        // A negative saved type is raised to 0, which getSubject maps to the first standard name.
        item.mStampType = Math.max(0, stampType);
        item.mSubject = StampUtil.getSubject(item.mStampType);
        item.mColor = 0xff0000ff;
        item.mOpacity = 255;
        item.mLineWidth = 2f;
        item.mFlags = 4;
        item.mContents = "";
        item.mAuthor = AnnotationUtil.getAuthorName(doc);
        item.mCreationDate = PdfUtil.currentPdfDate();
        item.mModifiedDate = item.mCreationDate;
        // The text size of the stamp's author and date line, measured as the stamp handler does.
        float sampleWidth = new Paint(Paint.ANTI_ALIAS_FLAG).measureText(item.mAuthor + ", " + "00:00:00" + ", " + "00/00/0000");
        // The sample line is measured with a default anti-aliased Paint, and the size is the fixed
        // constant divided by that width.
        String size = "" + 1059.5066f / sampleWidth;
        // The quotient is kept as text with its last three characters cut off, so a value printed
        // as 7.0612345 is stored as 7.0612.
        item.mTextSize = size.substring(0, size.length() - 3);
        // A tap's add records an undo step, does not block and passes no AppParams to the page.
        post(item, true, false, new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int errorCode, DM_Page page) {
                // After a successful add, the tool turns itself off and the read mode changes. The
                // StampAnnot setting, false by default, keeps the tool on for more stamps.
                if (success && !AppCore.getInstance().getSettings().getBoolean("StampAnnot", false)) {
                    reader.getToolManager().activateTool(null);
                    reader.setReadMode(4);
                }
            }
        }, null);
        return true;
    }

    @Override
    public boolean onTouchEvent(DocView view, MotionEvent event, MotionEvent frameEvent, int pointerIndex, PointF point) {
        // Touches on the document view outside a page are not handled by this tool.
        return false;
    }

    /**
     * The tool draws nothing of its own, either on the document or on a page.
     */
    @Override
    public void onDraw(DocView view, Canvas canvas) {
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public String getName() {
        return "StampTool";
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    /**
     * No display name or icons are supplied.
     */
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
