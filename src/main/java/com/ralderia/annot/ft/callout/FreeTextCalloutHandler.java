/*
 * Edits callout annotations: a text box joined to a leader line that runs from a starting point
 * through a knee point to an ending point. Selecting one snapshots its fields, wraps its text with
 * a FreeTextEditor and opens a property bar. The touch handler records a drag origin and a latest
 * position, drawOnPage and drawOnView preview the drag from their difference, and a release writes
 * the result through applyModification into commitModify as a local change that posts no event. On
 * deselection setAnnotVisible compares the annotation with the snapshot and posts one undoable
 * modify event, rewrites it locally, or restores the snapshot. setAnnotSelected must run before
 * the touch, draw and visibility methods, because it creates the editor and the hidden EditText
 * they use.
 */
package com.ralderia.annot.ft.callout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralderia.annot.ft.freetext.CalloutGeometry;
import com.ralderia.annot.ft.freetext.FreeTextEditor;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper;

import java.util.ArrayList;

/**
 * One handler instance serves whichever callout annotation is current, so the per-selection fields
 * below are overwritten by each setAnnotSelected call and reset by setAnnotVisible, not kept per
 * annotation.
 */
public class FreeTextCalloutHandler implements AnnotHandler {

    /**
     * Record key under which the user's custom colour is stored; refreshPropertyBar reads it to
     * replace the first swatch of the default palette.
     */
    private static final String RECORD_NAME = "FreeTextCalloutModule";

    /**
     * Type string used four ways: drawOnPage skips annotations of any other type, postEvent calls
     * are tagged with it, onDocEvent gives it to new annotations, and applyModification passes it
     * to commitModify as the name, which makes commitModify write the fields immediately instead
     * of inside the event callback.
     */
    private static final String TYPE = "FreeTextCallout";

    /**
     * Set when menu item 5 attaches the hidden EditText and starts the caret. While true, drags
     * are not started on the text box, ACTION_MOVE ignores input, drawOnPage skips the handles and
     * drawOnView returns early. Every teardown path in setAnnotVisible clears it.
     */
    private boolean editing;

    /**
     * Created anew in each setAnnotSelected. deleteAnnot, applyModification and
     * modifyAnnotProperties create one if it is still null, because they can run for an annotation
     * that was never selected through this handler.
     */
    private FreeTextEditor textComposer;

    /**
     * Updated by the editor's onScrollX callback. A resize drag only follows the touch
     * horizontally while the resized box stays wider than this value. Reset to 0 on deselection.
     */
    private float textWidth;

    /**
     * Updated by the editor's onScrollY callback. It is used as the height of the text box when
     * typed text is committed, and it grows the box while typing. Reset to 0 on deselection.
     */
    private float textHeight;
    /**
     * Hidden 1x1 EditText that receives keyboard input. It is attached to the content view only
     * while editing, and its selection end drives the caret index drawn by drawOnPage.
     */
    private EditText editText;
    /**
     * Page-space equivalent of 20 dp, computed at selection. Added to basePadding whenever a dirty
     * rectangle is widened before invalidation, so handle circles drawn outside the box are
     * repainted too.
     */
    private float margin;
    /**
     * True when the editor reported a caret index at or past the text length. drawOnPage then
     * passes selectionEnd + 1 so the caret is drawn after the last character.
     */
    private boolean cursorAtEnd = false;
    /**
     * Caret position in page space. (0, 0) means no caret has been placed: drawOnPage skips the
     * point conversion in that case, and cancel and teardown reset it to (0, 0).
     */
    private PointF lastTouch = new PointF(0, 0);

    /**
     * True from an ACTION_DOWN that hit a handle or the text box until the matching up or cancel.
     * ACTION_UP and ACTION_MOVE do nothing without it.
     */
    private boolean dragging = false;
    private boolean pendingChange = false;

    /**
     * downPoint is where the drag started and movePoint is the last accepted, page-clamped touch
     * position. Every preview and commit uses movePoint - downPoint as its delta; both are reset
     * to (0, 0) after a drag, so the delta is zero when idle.
     */
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    /**
     * Annotation bounding box taken at ACTION_DOWN. A resize drag compares its touch rectangle
     * against it so an edge cannot be dragged past the opposite edge of the starting box.
     */
    private RectF startRect = new RectF();

    /**
     * hitPart holds the handle index from CalloutGeometry.hitTestHandle, or 12 for a press inside
     * the text box, and -1 when idle. dragMode is chosen from it at ACTION_DOWN: 0 text box, 1 for
     * parts 0-7, 2 for part 8, 3 for part 9, 4 for part 11, and -1 when idle.
     */
    private int hitPart = -1;
    private int dragMode = -1;
    /**
     * Screen rectangle that drawOnView recomputes on each draw around the text box. Menu item 6
     * opens the property popup at this rectangle.
     */
    private RectF dirtyRect = new RectF();

    private ReaderCore readManager = AppCore.getInstance().getReadModule();
    private Context context = AppCore.getInstance().getAppContext();
    private AppCore app = AppCore.getInstance();

    /**
     * Wrapped lines of the contents at selection time. applyModification stores them as the undo
     * item's previous composed text.
     */
    private ArrayList<String> composedLines = new ArrayList<String>();
    /**
     * The annotation that drawOnPage actually draws. It is set only once the selection render has
     * finished and the annotation is still current, and it is cleared on deselection, so a stale
     * selection is never drawn.
     */
    private DM_Annot pendingAnnot;
    private int lastPage = -1;
    private Paint strokePaint = new Paint();
    private Paint fillPaint;
    /**
     * List reused by fillMenuItems. It is cleared and refilled on each selection, then handed to
     * the property bar helper.
     */
    private ArrayList<Integer> menuItems;
    /**
     * Default padding read once from AnnotationUtil. It is used to widen the property bar
     * rectangle and the dirty rectangles.
     */
    private int basePadding;
    private boolean needsRedraw;
    private PropertyBarHelper propertyBar;
    private PropertyBar propertyPopup;
    private boolean popupShowing;
    private PropertyBar.PropertyBarListener propertyListener;

    /**
     * Snapshot taken in setAnnotSelected. setAnnotVisible restores it when the selection ends
     * without a committed change, and applyModification copies it into each undo item as the
     * previous values, so undo returns to the state at selection time, not to the previous drag
     * step.
     */
    private int savedTextColor;
    private int savedOpacity;
    private DM_RectF savedBBox;
    private String savedFont;
    private float savedFontSize;
    private String savedContents;
    private DM_PointF savedStartingPt;
    private DM_PointF savedKneePt;
    private DM_PointF savedEndingPt;
    private DM_RectF savedTextBBox;
    private int savedBorderType;
    /**
     * Set by commitModify whenever it writes new values into the annotation. setAnnotVisible reads
     * it to choose between committing and restoring, then clears it.
     */
    private boolean modified;

    /**
     * Sets up two paints: an antialiased stroke paint for the leader, border and arrow, and a fill
     * paint whose stroke width comes from AnnotationUtil.getScale() for the handle circles. It
     * also reads the property bar helper and popup from the host, and keeps the listener that
     * refreshPropertyBar later installs on the popup.
     */
    public FreeTextCalloutHandler(PropertyBar.PropertyBarListener listener) {

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(AnnotationUtil.getScale());
        menuItems = new ArrayList<Integer>();
        basePadding = AnnotationUtil.getDefaultTabIndex();
        propertyBar = readManager.getHost().getPropertyBarHelper();
        propertyPopup = readManager.getHost().getPropertyBar();
        pendingAnnot = null;
        this.propertyListener = listener;

    }

    /**
     * The annotation's own bounding box, which already includes the leader line points and the
     * text box.
     */
    @Override
    public DM_RectF getBounds(DM_Annot annot) {
        return annot.getBBox();
    }

    /**
     * A point inside the text box counts as a hit at once. Otherwise the point must lie inside the
     * bounding box and on one of the two leader segments (start to knee, or knee to end) as tested
     * by CalloutGeometry.
     */
    @Override
    public boolean hitTest(DM_Annot annot, PointF vPt) {
        CO_Annot calloutAnnot = (CO_Annot) annot;
        DM_PointF vStart = calloutAnnot.getStartingPt();
        DM_PointF vKnee = calloutAnnot.getKneePt();
        DM_PointF vEnd = calloutAnnot.getEndingPt();

        if (calloutAnnot.getTextBBox().contains(vPt.x, vPt.y)) {
            // Side effect: a hit on the text while editing brings the soft keyboard back up, so
            // tapping the box after the keyboard was dismissed resumes typing.
            if (editing) AppUtil.showSoftInput2(editText);
            return true;
        }

        DM_RectF vRect = getBounds(annot);
        // The bounding-box test comes first, so the segment tests run only for points near the
        // annotation.
        return vRect.contains(vPt.x, vPt.y) && (CalloutGeometry.isPointOnSegments(vPt.x, vPt.y, vStart.x, vStart.y, vKnee.x, vKnee.y) || CalloutGeometry
                        .isPointOnSegments(vPt.x, vPt.y, vKnee.x, vKnee.y, vEnd.x, vEnd.y));
    }

    /**
     * Prepares a selection in this order: normalise the font, snapshot the fields, wrap the text,
     * show the property bar, create the EditText and its watchers, then render. drawOnPage starts
     * drawing the annotation only after the render callback sets pendingAnnot.
     */
    @Override
    public void setAnnotSelected(final DM_Annot annot, boolean bReRender) {
        textComposer = new FreeTextEditor();

        // normalizes the font name to one of the supported base fonts
        final CO_Annot calloutAnnot = (CO_Annot) annot;
        // Examples: "Helvetica-Bold" becomes "Helvetica" and "Times-Roman" becomes "Times". A name
        // such as "Arial" falls to the last branch and becomes "Courier". The prefix tests are
        // case-sensitive, but the last test is not, so "courier" is left unchanged.
        if (calloutAnnot.getFont().startsWith("Cour") && !"Courier".equals(calloutAnnot.getFont())) {
            calloutAnnot.setFont("Courier");
        } else if (calloutAnnot.getFont().startsWith("Helv") && !"Helvetica".equals(calloutAnnot.getFont())) {
            calloutAnnot.setFont("Helvetica");
        } else if (calloutAnnot.getFont().startsWith("Time") && !"Times".equals(calloutAnnot.getFont())) {
            calloutAnnot.setFont("Times");
        } else if (!calloutAnnot.getFont().equalsIgnoreCase("Courier") && !calloutAnnot.getFont().equalsIgnoreCase("Helvetica") && !calloutAnnot.getFont().equalsIgnoreCase("Times")) {
            calloutAnnot.setFont("Courier");
        }


        // The snapshot is taken after font normalisation, so savedFont holds the normalised name.
        // A later restore therefore keeps the normalised font rather than the one read from the
        // document.
        savedTextColor = calloutAnnot.getTextColor();
        savedOpacity = annot.getOpacity();
        savedBBox = annot.getBBox();
        savedFont = calloutAnnot.getFont();
        savedFontSize = calloutAnnot.getFontSize();
        savedContents = annot.getContents();
        // The three leader points are copied into new DM_PointF objects, so later in-place edits
        // on the points held by the annotation do not change the snapshot.
        savedStartingPt = new DM_PointF(calloutAnnot.getStartingPt());
        savedKneePt = new DM_PointF(calloutAnnot.getKneePt());
        savedEndingPt = new DM_PointF(calloutAnnot.getEndingPt());
        savedTextBBox = calloutAnnot.getTextBBox();
        savedBorderType = calloutAnnot.getBorderType();

        // wraps the current contents into lines
        RectF textBoxRect = savedTextBBox.toRectF();
        PageView pageView = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
        // composedLines is refreshed only when the page has a view. Without one it keeps the lines
        // from the previous selection.
        if (pageView != null) {
            pageView.intersects(textBoxRect);
            composedLines = textComposer.wrapLines(pageView, textBoxRect, savedContents, savedFont, savedFontSize);
        }

        RectF barRect = new RectF(calloutAnnot.getTextBBox().left, calloutAnnot.getTextBBox().top, calloutAnnot.getTextBBox().right, calloutAnnot.getTextBBox().bottom);
        if (pageView != null) pageView.intersects(barRect);

        // The padding is half of 2 dp in page size, made negative so that inset grows the
        // rectangle. For example, if 2 dp maps to 4 units, padding is -2 and the bar's anchor
        // rectangle grows by 2 on each side before the tab-index padding is added.
        float padding = -CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 2) * 0.5f;
        barRect.inset(padding, padding);
        readManager.getReaderView().isRectInPage(annot.getPage().getPageIndex(), barRect);
        barRect.inset(-AnnotationUtil.getDefaultTabIndex(), -AnnotationUtil.getDefaultTabIndex());

        // setupPropertyBar must run before show so the menu items and their listener are in place.
        // refreshPropertyBar then fills the popup from the current annotation, and it clears the
        // selection if the current annotation is not a callout.
        setupPropertyBar(annot);
        propertyBar.show(barRect);
        refreshPropertyBar();

        RectF bboxRect = new RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
        margin = CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 20f);

        // The EditText is created here but is not added to the view hierarchy until menu item 5 is
        // chosen. Its 1x1 layout keeps it invisible while it takes keyboard input.
        editText = new EditText(context);
        editText.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        editText.setText(annot.getContents());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke writes straight into the annotation's contents without an undo
                // item. Only a later commit or restore in setAnnotVisible makes the change
                // permanent or reverts it.
                annot.setContents(String.valueOf(s));
                RectF boundingBox = annot.getBBox().toRectF();
                readManager.getReaderView().hitTestPageRect(annot.getPage().getPageIndex(), boundingBox);
                // The dirty area is anchored at the bounding box's top-left corner and sized from
                // the last reported text extent, textWidth by textHeight.
                RectF textBox = new RectF(boundingBox.left, boundingBox.top, boundingBox.left + textWidth, boundingBox.top + textHeight);
                DM_RectF textBBox = new DM_RectF(textBox.left, textBox.top, textBox.left + textWidth, textBox.top + textHeight);
                Rect textRect = new Rect((int) textBBox.left, (int) textBBox.top,
                        (int) textBBox.right, (int) textBBox.bottom);
                PageView textView = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
                if (textView != null) {
                    textView.updateBounds(textRect);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The editor reports layout and caret changes through these callbacks. They update the
        // width and height fields, the caret point and the EditText selection that the next
        // drawOnPage reads back.
        textComposer.setListener(new FreeTextEditor.EditCallback() {
            @Override
            public void onScrollX(float scrollX) {
                if (textWidth != scrollX)
                    textWidth = scrollX;
            }

            @Override
            public void onScrollY(float scrollY) {
                // Work happens only when the reported height changes, and the box is changed only
                // when the text now needs more height than the stored text box has. A shorter text
                // never shrinks the box here.
                if (textHeight != scrollY) {
                    textHeight = scrollY;

                    RectF textRect = calloutAnnot.getTextBBox().toRectF();
                    readManager.getReaderView().hitTestPageRect(annot.getPage().getPageIndex(), textRect);
                    PageView currentView = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());

                    if (currentView != null) {
                        if (textHeight > textRect.height()) {
                            DM_PointF startPt = calloutAnnot.getStartingPt();
                            DM_PointF kneePt = calloutAnnot.getKneePt();
                            DM_PointF endPt = calloutAnnot.getEndingPt();
                            currentView.containsPagePoint(startPt);
                            currentView.containsPagePoint(kneePt);
                            currentView.containsPagePoint(endPt);
                            // The text box keeps its left, top and right edges and takes the new
                            // height. The leader points are then constrained to the taller box and
                            // the bounding box is recomputed as the leader's extent joined with
                            // the text box.
                            textRect.set(textRect.left, textRect.top, textRect.right, textRect.top + textHeight);
                            CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(),
                                    textRect, startPt, kneePt, endPt);
                            RectF bbox = CalloutGeometry.boundingRect(startPt.x, startPt.y, kneePt.x, kneePt.y, endPt.x, endPt.y);
                            bbox.union(textRect);
                            RectF bboxCopy = new RectF(bbox);
                            RectF textRectCopy = new RectF(textRect);
                            currentView.intersectsView(textRect);
                            currentView.intersectsView(bbox);

                            currentView.containsDMPoint(startPt);
                            currentView.containsDMPoint(kneePt);
                            currentView.containsDMPoint(endPt);
                            // These writes go straight to the annotation without an event or undo
                            // item. setAnnotVisible later treats the result as a change against
                            // the snapshot.
                            calloutAnnot.setStartingPt(startPt);
                            calloutAnnot.setKneePt(kneePt);
                            calloutAnnot.setEndingPt(endPt);
                            calloutAnnot.setTextBBox(PdfUtil.toDmRectF(textRect));
                            annot.setBBox(PdfUtil.toDmRectF(bbox));
                            // bbox was changed in place by intersectsView just before, so the copy
                            // made earlier is restored before widening it for invalidation.
                            bbox = new RectF(bboxCopy);
                            bbox.inset(-basePadding - margin, -basePadding - margin);
                            currentView.updateBounds(PdfUtil.rectFToRect(bbox));

                            if (propertyBar.isShowing()) {
                                RectF formerTextRect = textRectCopy;
                                currentView.intersects(formerTextRect);
                                readManager.getReaderView().isRectInPage(currentView.getPageIndex(), formerTextRect);
                            }

                        }
                    }
                }
            }

            @Override
            public void onCaretMoved(float x, float y) {
                PageView currentView = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
                PointF ptCarotRel = new PointF(x, y);

                currentView.isPointOnPage(ptCarotRel);
                lastTouch.set(ptCarotRel.x, ptCarotRel.y);
            }

            @Override
            public void onCaretIndexChanged(int index) {
                // Clamps the reported index to the text length. For example, with 5 characters an
                // index of 7 becomes 5 and sets cursorAtEnd, while an index of 3 is used as is and
                // clears it.
                if (index >= editText.getText().length()) {
                    int newLen = editText.getText().length();
                    index = newLen;
                    cursorAtEnd = true;
                } else cursorAtEnd = false;

                editText.setSelection(index);
            }
        });


        // The render area is the bounding box grown by 40 on each side. pendingAnnot is set in the
        // callback only if the annotation is still current, so a selection that changed during the
        // render is never drawn. With no page view, drawing is enabled at once.
        if (pageView != null) {
            readManager.getReaderView().hitTestPageRect(annot.getPage().getPageIndex(), bboxRect);
            bboxRect.inset(-40f, -40f);
            pageView.renderRect(PdfUtil.rectFToRect(bboxRect), bReRender, false, new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
                    if (annot == readManager.getReaderView().getDocument().getCurrentAnnot()) {
                        pendingAnnot = annot;
                    }
                }
            });
        } else {
            pendingAnnot = annot;
        }

    }

    /**
     * Ends a selection. It dismisses the bar and popup, commits typed text that differs from the
     * snapshot, then either commits against the snapshot or restores it, and finally tears down
     * the editing state, directly or after a render.
     */
    @Override
    public void setAnnotVisible(final DM_Annot annot, boolean bVisible) {

        // The item listener is detached before dismissing, so a late click cannot act on an
        // annotation that is no longer selected.
        propertyBar.setItemListener((PropertyBarHelper.PropertyItemListener) null);
        propertyBar.dismiss();

        if (popupShowing) {
            popupShowing = false;
            propertyPopup.dismiss();
        }

        needsRedraw = true;
        DM_Page docPage = annot.getPage();

        // For an expired page every commit and restore step is skipped, and only the editing state
        // is torn down in the final branch.
        if (!docPage.isExpiried()) {
            DM_RectF bbox = annot.getBBox();
            RectF textBox = new RectF(bbox.left, bbox.top, bbox.right, bbox.bottom);


            final PageView pageView = readManager.getReaderView().getPageView(docPage.getPageIndex());


            // Typed text that was never committed is applied here. The text box keeps its left,
            // top and right edges and takes textHeight as its height, the leader points are
            // constrained to it, and the result is written locally with applyModification(false).
            if (editText != null && !editText.getText().toString().equals(savedContents)) {
                CO_Annot calloutAnnot = (CO_Annot) annot;
                RectF textRect = calloutAnnot.getTextBBox().toRectF();
                readManager.getReaderView().hitTestPageRect(annot.getPage().getPageIndex(), textRect);

                RectF newTextRect = new RectF(textRect.left, textRect.top, textRect.right, textRect.top + textHeight);
                PointF startPt = new PointF(calloutAnnot.getStartingPt().x, calloutAnnot.getStartingPt().y);
                PointF kneePt = new PointF(calloutAnnot.getKneePt().x, calloutAnnot.getKneePt().y);
                PointF endPt = new PointF(calloutAnnot.getEndingPt().x, calloutAnnot.getEndingPt().y);

                // The points go through hitTestPagePoint before the geometry and through
                // hitTestScreenPoint afterwards, the same bracketing applied to the rectangles, so
                // the values stored are in the annotation's own space.
                readManager.getReaderView().hitTestPagePoint(annot.getPage().getPageIndex(), startPt);
                readManager.getReaderView().hitTestPagePoint(annot.getPage().getPageIndex(), kneePt);
                readManager.getReaderView().hitTestPagePoint(annot.getPage().getPageIndex(), endPt);

                DM_PointF dmStartPt = new DM_PointF(startPt.x, startPt.y);
                DM_PointF dmKneePt = new DM_PointF(kneePt.x, kneePt.y);
                DM_PointF dmEndPt = new DM_PointF(endPt.x, endPt.y);

                CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(), newTextRect,
                        dmStartPt, dmKneePt, dmEndPt);

                RectF newBBox = CalloutGeometry.boundingRect(dmStartPt.x, dmStartPt.y, dmKneePt.x, dmKneePt.y,
                        dmEndPt.x, dmEndPt.y);
                newBBox.union(newTextRect);
                readManager.getReaderView().hitTestScreenRect(annot.getPage().getPageIndex(), newTextRect);
                readManager.getReaderView().hitTestScreenRect(annot.getPage().getPageIndex(), newBBox);

                startPt = new PointF(dmStartPt.x, dmStartPt.y);
                kneePt = new PointF(dmKneePt.x, dmKneePt.y);
                endPt = new PointF(dmEndPt.x, dmEndPt.y);

                readManager.getReaderView().hitTestScreenPoint(annot.getPage().getPageIndex(), startPt);
                readManager.getReaderView().hitTestScreenPoint(annot.getPage().getPageIndex(), kneePt);
                readManager.getReaderView().hitTestScreenPoint(annot.getPage().getPageIndex(), endPt);

                dmStartPt = new DM_PointF(startPt.x, startPt.y);
                dmKneePt = new DM_PointF(kneePt.x, kneePt.y);
                dmEndPt = new DM_PointF(endPt.x, endPt.y);

                applyModification(pageView, annot,
                        PdfUtil.toDmRectF(newBBox), PdfUtil.toDmRectF(newTextRect),
                        dmStartPt, dmKneePt, dmEndPt,
                        calloutAnnot.getTextColor(),
                        annot.getOpacity(),
                        calloutAnnot.getFont(),
                        calloutAnnot.getFontSize(),
                        editText.getText().toString(),
                        calloutAnnot.getBorderType(),
                        false
                );
            }

            // Reached only when the annotation stays visible and something was committed during
            // this selection. If any field differs from the snapshot, applyModification(true)
            // posts a modify event and records an undo item. Otherwise the same values are only
            // rewritten locally.
            if (bVisible && modified) {
                if (savedTextColor != ((CO_Annot) annot).getTextColor()
                        || savedOpacity != annot.getOpacity()
                        || !savedBBox.equals(annot.getBBox())
                        || !savedContents.equals(annot.getContents())
                        || savedFontSize != ((CO_Annot) annot).getFontSize()
                        || savedFont != ((CO_Annot) annot).getFont()
                        || savedStartingPt != ((CO_Annot) annot).getStartingPt()
                        || savedKneePt != ((CO_Annot) annot).getKneePt()
                        || savedEndingPt != ((CO_Annot) annot).getEndingPt()
                        || savedTextBBox != ((CO_Annot) annot).getTextBBox()
                        || savedBorderType != ((CO_Annot) annot).getBorderType()) {
                    // applyModification passes its last argument to commitModify as updateLocal.
                    // Only this call posts the modify event, and the undo item it records uses the
                    // snapshot as its previous values.
                    applyModification(pageView, annot,
                            annot.getBBox(),
                            ((CO_Annot) annot).getTextBBox(),
                            ((CO_Annot) annot).getStartingPt(),
                            ((CO_Annot) annot).getKneePt(),
                            ((CO_Annot) annot).getEndingPt(),
                            ((CO_Annot) annot).getTextColor(),
                            annot.getOpacity(),
                            ((CO_Annot) annot).getFont(),
                            ((CO_Annot) annot).getFontSize(),
                            annot.getContents(),
                            ((CO_Annot) annot).getBorderType(),
                            true);
                } else {
                    applyModification(pageView, annot,
                            annot.getBBox(),
                            ((CO_Annot) annot).getTextBBox(),
                            ((CO_Annot) annot).getStartingPt(),
                            ((CO_Annot) annot).getKneePt(),
                            ((CO_Annot) annot).getEndingPt(),
                            ((CO_Annot) annot).getTextColor(),
                            annot.getOpacity(),
                            ((CO_Annot) annot).getFont(),
                            ((CO_Annot) annot).getFontSize(),
                            annot.getContents(),
                            ((CO_Annot) annot).getBorderType(),
                            false);
                }
            } else {
                ((CO_Annot) annot).setTextColor(savedTextColor);
                // Text opacity is restored from the same saved value as the annotation opacity,
                // matching commitModify, which also sets both from one value.
                annot.setOpacity(savedOpacity);
                ((CO_Annot) annot).setTextOpacity(savedOpacity);
                annot.setBBox(savedBBox);
                ((CO_Annot) annot).setFont(savedFont);
                ((CO_Annot) annot).setFontSize(savedFontSize);
                annot.setContents(savedContents);
                ((CO_Annot) annot).setStartingPt(savedStartingPt);
                ((CO_Annot) annot).setKneePt(savedKneePt);
                ((CO_Annot) annot).setEndingPt(savedEndingPt);
                ((CO_Annot) annot).setTextBBox(savedTextBBox);
                ((CO_Annot) annot).setBorderType(savedBorderType);
            }

            if (pageView != null && bVisible) {

                readManager.getReaderView().hitTestPageRect(docPage.getPageIndex(), textBox);
                // The render area is the old bounding box grown by 200 on each side, so the area
                // around it is repainted as the annotation returns to plain rendering.
                textBox.inset(-200f, -200f);
                pageView.renderRect(PdfUtil.rectFToRect(textBox), bVisible, false, new DM_Event.EventCallback() {
                    public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
                        // Teardown runs in the render callback only if pendingAnnot is no longer
                        // the current annotation, so a selection made again before the render
                        // finished is not undone.
                        if (pendingAnnot != readManager.getReaderView().getDocument().getCurrentAnnot()) {
                            pendingAnnot = null;
                            AppUtil.hideSoftInput(editText);
                            readManager.getHost().getContentView().removeView(editText);
                            editing = false;
                            textComposer.getCaretBlinker().removeCallbacks((Runnable) textComposer.getCaretBlinker());
                            textWidth = 0f;
                            textHeight = 0f;
                            lastTouch.set(0, 0);

                            readManager.getReaderView().setCurrentPage(0);

                            if (pageView != null) {
                                // The scroll check applies only when this page is the current page
                                // and is either the last page or viewed in layout mode 1. It
                                // compares the page bottom on screen, less the editor's scroll
                                // offset, with the screen height.
                                if ((pageView.getPageIndex() == readManager.getReaderView().getDocument().getPageCount() - 1 || readManager.getReaderView().getViewState().layoutMode == 1) && pageView.getPageIndex() == readManager.getReaderView().getCurrentPage()) {
                                    PointF pageScrollPoint = new PointF(pageView.getPageWidth(), pageView.getPageHeight());
                                    readManager.getReaderView().isPointInPage(pageView.getPageIndex(), pageScrollPoint);
                                    // Example: a page bottom at 1800 with a scroll offset of 300
                                    // gives bottom = 1500. On a 2000-pixel screen 2000 - 1500 =
                                    // 500 > 0, so the offset is reset and the view scrolls back to
                                    // the annotation's top-left corner.
                                    float bottom = pageScrollPoint.y - textComposer.getScrollOffset();
                                    if (app.getDisplay().getScreenHeight() - bottom > 0) {
                                        readManager.getReaderView().setCurrentPage(0);
                                        textComposer.setScrollOffset(0);
                                        RectF screenBox = annot.getBBox().toRectF();
                                        PointF upperPoint = new PointF(screenBox.left, screenBox.top);
                                        readManager.getReaderView().hitTestPagePoint(pageView.getPageIndex(), upperPoint);
                                        readManager.getReaderView().scrollToPoint(pageView.getPageIndex(), textComposer.convertPoint(pageView, upperPoint.x, upperPoint.y).x, textComposer.convertPoint(pageView, upperPoint.x, upperPoint.y).y, false);
                                    }
                                }
                            }

                        }
                    }
                });
            } else {
                // Hidden annotation or no page view: the same teardown as the render callback, run
                // at once.
                readManager.getReaderView().setCurrentPage(0);
                pendingAnnot = null;
                AppUtil.hideSoftInput(editText);
                readManager.getHost().getContentView().removeView(editText);
                editing = false;
                textComposer.getCaretBlinker().removeCallbacks((Runnable) textComposer.getCaretBlinker());
                textWidth = 0f;
                textHeight = 0f;
                lastTouch.set(0, 0);
            }
        } else {
            // Expired page: teardown only, with no commit or restore because the page's annotation
            // can no longer be edited.
            readManager.getReaderView().setCurrentPage(0);
            pendingAnnot = null;
            AppUtil.hideSoftInput(editText);
            readManager.getHost().getContentView().removeView(editText);
            editing = false;
            textComposer.getCaretBlinker().removeCallbacks((Runnable) textComposer.getCaretBlinker());
            textWidth = 0f;
            textHeight = 0f;
            lastTouch.set(0, 0);
        }
        // Cleared last, after the commit decision above used it, so the next selection starts with
        // no recorded change.
        modified = false;

    }

    /**
     * Fills the property popup from the current annotation. The palette is the default colours
     * with the first entry replaced by the stored custom colour, the colour has its red and blue
     * channels swapped, and the opacity is converted to a percentage.
     */
    private void refreshPropertyBar() {
        CO_Annot annot;
        if (readManager.getReaderView().getDocument().getCurrentAnnot() instanceof CO_Annot)
            annot = (CO_Annot) readManager.getReaderView().getDocument().getCurrentAnnot();
        else annot = null;


        // A current annotation that is not a callout clears the selection instead of filling the
        // popup.
        if (annot == null) {
            readManager.getReaderView().getDocument().setCurrentAnnot(null, true);
            return;
        }

        int[] arrColors = new int[PropertyBar.DEFAULT_COLORS.length];
        System.arraycopy(PropertyBar.DEFAULT_COLORS, 0, arrColors, 0, arrColors.length);
        int colorDefault = AnnotationUtil.getAnnotInt(RECORD_NAME, "CUSTOMCOLOR", PropertyBar.DEFAULT_COLORS[0]);
        arrColors[0] = colorDefault;
        propertyPopup.setColors(arrColors);
        propertyPopup.setProperty(PropertyBar.PROPERTY_COLOR, PdfUtil.swapRedBlueChannels(annot.getColor()));
        propertyPopup.setProperty(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(annot.getOpacity()));
        propertyPopup.setProperty(PropertyBar.PROPERTY_FONTNAME, annot.getFont());
        propertyPopup.setProperty(PropertyBar.PROPERTY_FONTSIZE, annot.getFontSize());
        propertyPopup.setArrowVisible(false);

        long id = getDefaultId();
        // The popup is reset with the id from getDefaultId before the change listener is attached,
        // so the listener receives only changes made after the reset.
        propertyPopup.reset(id);
        propertyPopup.setPropertyChangeListener(propertyListener);

    }

    /**
     * Puts the menu into the property bar and handles its clicks: item 2 deletes the annotation if
     * it is still current, item 5 starts text editing, and item 6 opens the property popup at
     * dirtyRect and hides the bar.
     */
    private void setupPropertyBar(final DM_Annot annot) {
        fillMenuItems(annot);
        propertyBar.setMenuItems(menuItems);
        propertyBar.setItemListener(new PropertyBarHelper.PropertyItemListener() {
            @Override
            public void onItemClick(int type) {
                if (type == 2) {
                    if (annot == readManager.getReaderView().getDocument().getCurrentAnnot()) {
                        deleteAnnot(annot, true, false, null, null);
                    }
                } else if (type == 5) {
                    propertyBar.dismiss();
                    // Starting edit mode attaches the EditText, starts the caret blinker after 500
                    // ms, moves the selection to the end of the text and shows the keyboard. The
                    // box is then invalidated so the handles disappear.
                    readManager.getHost().getContentView().addView(editText);
                    textComposer.getCaretBlinker().postDelayed((Runnable) textComposer.getCaretBlinker(), 500);
                    editText.setSelection(editText.getText().length());
                    AppUtil.showSoftInput2(editText);
                    editing = true;

                    DM_Page page = annot.getPage();
                    RectF bboxRect = new RectF(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot.getBBox().bottom);
                    final PageView pageView = readManager.getReaderView().getPageView(page.getPageIndex());
                    if (pageView != null) {
                        pageView.intersects(bboxRect);
                        pageView.updateBounds(PdfUtil.rectFToRect(bboxRect));
                    }
                } else if (type == 6) {
                    readManager.getHost().getPropertyBar().show(dirtyRect, false);
                    propertyBar.dismiss();
                }
            }
        });

    }

    /**
     * The menu has three entries only when the annotation belongs to the user and the document
     * allows adding annotations. Otherwise the list stays empty and the bar shows no items.
     */
    private void fillMenuItems(DM_Annot annot) {
        menuItems.clear();

        if (!PdfUtil.isAnnotNotOwnedByUser(readManager.getReaderView().getDocument(), annot)
                && readManager.getReaderView().getDocument().canAddAnnot()) {
            menuItems.add(5);
            menuItems.add(6);
            menuItems.add(2);
        }
    }

    /**
     * Creates a callout from attributes. It wraps the text, fits the box height unless the
     * contents are a single space, and grows the bounding box around the text and leader. It then
     * posts an add event; on success it adds the annotation to the page, marks the document
     * modified, optionally records undo and re-renders. The caller's callback receives the outcome
     * either way.
     */
    @Override
    public void onDocEvent(int docEvent, AnnotProperties props, boolean recordUndo, boolean toServer, DM_Event.EventCallback callback, AppParams params) {
        final CalloutAttributes attrs = (CalloutAttributes) props;
        final CO_AddUndoItem item = new CO_AddUndoItem();
        item.setCurrentValue(attrs);

        PageView pageView = readManager.getReaderView().getPageView(item.mPageIndex);
        // Falls back to the current page's view when the target page has none, so the text can
        // still be measured for wrapping.
        if (pageView == null) pageView = readManager.getReaderView().getPageView(readManager.getReaderView().getCurrentPage());
        RectF bbox = item.mTextBBox.toRectF();
        pageView.intersects(bbox);

        FreeTextEditor composer = new FreeTextEditor();
        // Emoji are stripped before wrapping, so the stored contents and the line count are
        // computed from the same text.
        item.mContents = FreeTextEditor.stripEmoji(item.mContents);
        item.mComposedText = composer.wrapLines(pageView, bbox, item.mContents, item.mFont, item.mFontSize);
        item.mTextLineCount = item.mComposedText.size();

        // Contents equal to a single space skip fitting, so the text and bounding boxes are kept
        // exactly as given.
        if (!item.mContents.equals(" ")) {
            RectF textAdjusted = new RectF(bbox);
            composer.fitRectHeight(pageView, item.mFont, item.mFontSize, textAdjusted, item.mComposedText);
            pageView.intersectsView(textAdjusted);
            RectF bounds = item.mBBox.toRectF();
            CalloutGeometry.expandRectToFit(bounds, textAdjusted,
                    item.mStartingPt, item.mKneePt, item.mEndingPt);
            item.mBBox = new DM_RectF(bounds);
            item.mTextBBox = new DM_RectF(textAdjusted);
        }

        CO_AddAnnotEvent event = new CO_AddAnnotEvent(item);
        // The event page index is set from the item.
        event.mPageIndex = item.mPageIndex;
        // The annotation object is built before the event is posted, but it joins the page only in
        // the success callback.
        final CO_Annot annot = new CO_Annot(null, TYPE,
                item.mBBox, item.mColor, item.mFont,
                item.mFontSize, item.mStartingPt, item.mKneePt,
                item.mEndingPt, item.mTextBBox, item.mBorderType);

        annot.setProperties(attrs);
        readManager.getToolManager().postEvent(2, TYPE, event, readManager.getReaderView().getDocument(), toServer, new DM_Event.EventCallback() {
            public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
                if (success) {
                    page.addedAnnot(annot, params);
                    readManager.getReaderView().getDocument().setModified(true);
                    if (recordUndo)
                        readManager.getReaderView().getDocument().addUndoItem(item);

                    PageView pageView = readManager.getReaderView().getPageView(item.mPageIndex);
                    if (pageView != null) {
                        RectF viewRect = PdfUtil.toRectF(annot.getBBox());
                        pageView.intersects(viewRect);

                        Rect rc = new Rect();
                        viewRect.roundOut(rc);
                        // The view rectangle is rounded outward to whole pixels, then grown by 30
                        // on each side so the leader's arrow and border are repainted.
                        rc.inset(-30, -30);
                        pageView.renderRect(rc, true, false, new DM_Event.EventCallback() {
                            public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
                            }
                        });
                    }
                }
                if (callback != null) callback.onEvent(event, success, error, page);
            }
        });

    }

    /**
     * The annotation action for this handler is deletion, passing the undo, server and callback
     * choices straight through.
     */
    @Override
    public void onAnnotAction(DM_Annot annot, boolean recordUndo, boolean toServer, DM_Event.EventCallback callback, AppParams params) {
        deleteAnnot(annot, recordUndo, toServer, callback, params);
    }

    /**
     * Handles drags of the selected callout. ACTION_DOWN picks a drag mode, ACTION_MOVE only moves
     * movePoint and invalidates for the preview, ACTION_UP writes the final geometry locally, and
     * actions 100 and 101 place the caret, commit typed text, deselect or select. Nothing happens
     * when the document does not allow adding annotations.
     */
    @Override
    public boolean onTouchPage(final PageView pv, MotionEvent downEvent, MotionEvent moveEvent, int action, PointF point, DM_Annot annot) {
        if (!readManager.getReaderView().getDocument().canAddAnnot()) return false;

        // Two converted copies of the touch are made: pdfPtLRel for text-box hit tests and
        // docViewPoint for the hit test at 1200. The raw x and y are what the drag records.
        PointF pdfPtLRel = new PointF(point.x, point.y);
        pv.isPointOnPage(pdfPtLRel);

        PointF docViewPoint = new PointF(point.x, point.y);
        readManager.getReaderView().isPointInPage(pv.getPageIndex(), docViewPoint);

        final float x = point.x;
        float y = point.y;
        float offsetY = 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Drags start only on the current annotation and on its own page. Handle hits are
                // checked before the text-box test, so a handle on the box edge wins over moving
                // the box.
                if (annot == readManager.getReaderView().getDocument().getCurrentAnnot() && pv.getPageIndex() == annot.getPage().getPageIndex()) {
                    hitPart = CalloutGeometry.hitTestHandle(readManager.getReaderView(), annot.getPage().getPageIndex(), annot, x, y);
                    startRect = annot.getBBox().toRectF();
                    pv.intersects(startRect);
                    if (hitPart == 11) {
                        dragMode = 4;
                        dragging = true;
                        downPoint.set(x, y);
                        movePoint.set(x, y);
                        return true;
                    } else if (hitPart == 8) {
                        dragMode = 2;
                        dragging = true;
                        downPoint.set(x, y);
                        movePoint.set(x, y);
                        return true;
                    } else if (hitPart == 9) {
                        dragMode = 3;
                        dragging = true;
                        downPoint.set(x, y);
                        movePoint.set(x, y);
                        return true;
                    } else
                        if ((hitPart >= 0) && (hitPart <= 7)) {
                        dragMode = 1;
                        dragging = true;
                        downPoint.set(x, y);
                        movePoint.set(x, y);
                        return true;
                    } else if (((CO_Annot) annot).getTextBBox().contains(pdfPtLRel.x, pdfPtLRel.y) && !editing) {
                        hitPart = 12;
                        dragMode = 0;
                        dragging = true;
                        downPoint.set(x, y);
                        movePoint.set(x, y);
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                // A drag is committed only if it started here, the annotation is still current and
                // on this page, and it belongs to the user. Otherwise the state is just reset and
                // false is returned.
                if (dragging && annot == readManager.getReaderView().getDocument().getCurrentAnnot() && pv.getPageIndex() == annot.getPage().getPageIndex() && !PdfUtil.isAnnotNotOwnedByUser(readManager.getReaderView().getDocument(), annot)) {
                    RectF viewRect = annot.getBBox().toRectF();
                    RectF viewTextRect = ((CO_Annot) annot).getTextBBox().toRectF();
                    pv.intersects(viewRect);
                    pv.intersects(viewTextRect);

                    // The leader points are copied before the page-view calls change them in
                    // place, so the annotation's own points stay untouched until applyModification
                    // writes the results.
                    DM_PointF pageStart = new DM_PointF(((CO_Annot) annot).getStartingPt());
                    DM_PointF pageKnee = new DM_PointF(((CO_Annot) annot).getKneePt());
                    DM_PointF pageEnd = new DM_PointF(((CO_Annot) annot).getEndingPt());
                    pv.containsPagePoint(pageStart);
                    pv.containsPagePoint(pageKnee);
                    pv.containsPagePoint(pageEnd);

                    switch (dragMode) {
                        case 0:
                            // A release with no movement commits nothing in any mode, which keeps
                            // a plain tap from creating a change.
                            if (!downPoint.equals(movePoint.x, movePoint.y)) {
                                RectF dirtyText = new RectF(viewTextRect);
                                // Box move: the text box, knee and end move by the delta while the
                                // start stays fixed. The points are then constrained to the moved
                                // box, and the bounding box becomes the moved box joined with the
                                // leader's extent.
                                dirtyText.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                RectF updateRect = new RectF(dirtyText);
                                pageKnee.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                pageEnd.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(),
                                        dirtyText, pageStart, pageKnee, pageEnd);
                                updateRect.union(CalloutGeometry.boundingRect(pageStart.x, pageStart.y, pageKnee.x, pageKnee.y, pageEnd.x, pageEnd.y));
                                RectF panelRect = new RectF(dirtyText);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (popupShowing) needsRedraw = true;
                                else propertyBar.show(panelRect);

                                pv.intersectsView(dirtyText);
                                pv.intersectsView(updateRect);
                                pv.containsDMPoint(pageStart);
                                pv.containsDMPoint(pageKnee);
                                pv.containsDMPoint(pageEnd);

                                applyModification(pv, annot,
                                        PdfUtil.toDmRectF(updateRect), PdfUtil.toDmRectF(dirtyText),
                                        pageStart, pageKnee, pageEnd,
                                        ((CO_Annot) annot).getTextColor(),
                                        annot.getOpacity(),
                                        ((CO_Annot) annot).getFont(),
                                        ((CO_Annot) annot).getFontSize(),
                                        ((CO_Annot) annot).getContents(),
                                        ((CO_Annot) annot).getBorderType(),
                                        false);


                            }
                            break;
                        case 1:
                            if (!downPoint.equals(movePoint.x, movePoint.y)) {
                                // Resize: the text box is scaled by the matrix for the dragged
                                // handle, then the end is moved to the middle of the box edge
                                // facing the knee, and the knee is placed 30 dp beyond it.
                                Matrix scaleMatrix = CalloutGeometry.createResizeMatrix(hitPart, viewTextRect,
                                        movePoint.x - downPoint.x,
                                        movePoint.y - downPoint.y);
                                RectF updateRect = new RectF(viewTextRect);
                                RectF dirtyText = new RectF(viewTextRect);
                                scaleMatrix.mapRect(updateRect);
                                scaleMatrix.mapRect(dirtyText);
                                // newEndPt and newKneePt are the same objects as pageEnd and
                                // pageKnee, so the constrain call below, which is given pageEnd,
                                // also moves the point stored as the new end.
                                DM_PointF newEndPt = pageEnd;
                                DM_PointF newKneePt = pageKnee;

                                // Example: with the knee left of the end and a box from 100 to 300
                                // by 50 to 150, the end becomes (100, 100) and the knee (100 - 30
                                // dp, 100). When the knee equals the end on both axes no branch
                                // runs and both points stay.
                                if (pageKnee.x < pageEnd.x) {
                                    newEndPt.set(dirtyText.left, (dirtyText.top + dirtyText.bottom) / 2);
                                    newKneePt.set(newEndPt.x - CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30),
                                            newEndPt.y);
                                } else if (pageKnee.x > pageEnd.x) {
                                    newEndPt.set(dirtyText.right, (dirtyText.top + dirtyText.bottom) / 2);
                                    newKneePt.set(newEndPt.x + CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30),
                                            newEndPt.y);
                                } else if (pageKnee.y < pageEnd.y) {
                                    newEndPt.set((dirtyText.left + dirtyText.right) / 2, dirtyText.top);
                                    newKneePt.set(newEndPt.x, newEndPt.y - CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30));
                                } else if (pageKnee.y > pageEnd.y) {
                                    newEndPt.set((dirtyText.left + dirtyText.right) / 2, dirtyText.bottom);
                                    newKneePt.set(newEndPt.x, newEndPt.y + CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30));
                                }

                                CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(), dirtyText, pageStart, newKneePt, pageEnd);
                                updateRect.union(CalloutGeometry.boundingRect(pageStart.x, pageStart.y, newKneePt.x, newKneePt.y, newEndPt.x, newEndPt.y));

                                RectF panelRect = new RectF(dirtyText);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (popupShowing) needsRedraw = true;
                                else propertyBar.show(panelRect);

                                pv.intersectsView(updateRect);
                                pv.intersectsView(dirtyText);
                                pv.containsDMPoint(pageStart);
                                pv.containsDMPoint(newKneePt);
                                pv.containsDMPoint(pageEnd);

                                applyModification(pv, annot,
                                        PdfUtil.toDmRectF(updateRect), PdfUtil.toDmRectF(dirtyText),
                                        pageStart, newKneePt, newEndPt,
                                        ((CO_Annot) annot).getTextColor(),
                                        annot.getOpacity(),
                                        ((CO_Annot) annot).getFont(),
                                        ((CO_Annot) annot).getFontSize(),
                                        ((CO_Annot) annot).getContents(),
                                        ((CO_Annot) annot).getBorderType(),
                                        false);
                            }
                            break;
                        case 2:
                            if (!downPoint.equals(movePoint.x, movePoint.y)) {
                                RectF updateRect = new RectF(viewTextRect);
                                RectF dirtyText = new RectF(viewTextRect);
                                // Start-point drag: only the start moves. The leader is
                                // constrained against the unchanged text box, and the text box
                                // itself is committed unchanged.
                                pageStart.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(),
                                        viewTextRect, pageStart, pageKnee, pageEnd);
                                updateRect.union(CalloutGeometry.boundingRect(pageStart.x, pageStart.y, pageKnee.x, pageKnee.y, pageEnd.x, pageEnd.y));
                                RectF panelRect = new RectF(dirtyText);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (popupShowing) needsRedraw = true;
                                else propertyBar.show(panelRect);

                                pv.intersectsView(updateRect);
                                pv.intersectsView(dirtyText);
                                pv.containsDMPoint(pageStart);
                                pv.containsDMPoint(pageKnee);
                                pv.containsDMPoint(pageEnd);

                                applyModification(pv, annot,
                                        PdfUtil.toDmRectF(updateRect), PdfUtil.toDmRectF(dirtyText),
                                        pageStart, pageKnee, pageEnd,
                                        ((CO_Annot) annot).getTextColor(),
                                        annot.getOpacity(),
                                        ((CO_Annot) annot).getFont(),
                                        ((CO_Annot) annot).getFontSize(),
                                        ((CO_Annot) annot).getContents(),
                                        ((CO_Annot) annot).getBorderType(),
                                        false);
                            }
                            break;
                        case 3:
                            if (!downPoint.equals(movePoint.x, movePoint.y)) {
                                RectF updateRect = new RectF(viewTextRect);
                                RectF dirtyText = new RectF(viewTextRect);
                                // Knee drag: a knee level with the end moves only horizontally,
                                // and a knee directly above or below it moves only vertically. For
                                // example, knee (50, 80) and end (100, 80) with delta (20, 15)
                                // give a knee of (70, 80). A knee off both axes does not move.
                                if (pageKnee.x == pageEnd.x) {
                                    pageKnee.offset(0, movePoint.y - downPoint.y);
                                } else if (pageKnee.y == pageEnd.y) {
                                    pageKnee.offset(movePoint.x - downPoint.x, 0);
                                }

                                updateRect.union(CalloutGeometry.boundingRect(pageStart.x, pageStart.y, pageKnee.x, pageKnee.y, pageEnd.x, pageEnd.y));
                                RectF panelRect = new RectF(dirtyText);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (popupShowing) needsRedraw = true;
                                else propertyBar.show(panelRect);

                                pv.intersectsView(updateRect);
                                pv.intersectsView(dirtyText);
                                pv.containsDMPoint(pageStart);
                                pv.containsDMPoint(pageKnee);
                                pv.containsDMPoint(pageEnd);

                                applyModification(pv, annot,
                                        PdfUtil.toDmRectF(updateRect), PdfUtil.toDmRectF(dirtyText),
                                        pageStart, pageKnee, pageEnd,
                                        ((CO_Annot) annot).getTextColor(),
                                        annot.getOpacity(),
                                        ((CO_Annot) annot).getFont(),
                                        ((CO_Annot) annot).getFontSize(),
                                        ((CO_Annot) annot).getContents(),
                                        ((CO_Annot) annot).getBorderType(),
                                        false);
                            }
                            break;
                        case 4:
                            if (!downPoint.equals(movePoint.x, movePoint.y)) {
                                // Whole-callout move: the bounding box, text box and all three
                                // points shift by the same delta. No constraint runs, because the
                                // shape does not change.
                                RectF updateRect = new RectF(viewRect);
                                RectF dirtyText = new RectF(viewTextRect);
                                updateRect.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                dirtyText.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                DM_PointF newPageStart = new DM_PointF(pageStart);
                                DM_PointF newPageKnee = new DM_PointF(pageKnee);
                                DM_PointF newPageEnd = new DM_PointF(pageEnd);
                                newPageStart.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                newPageKnee.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                newPageEnd.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                RectF panelRect = new RectF(dirtyText);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (popupShowing) needsRedraw = true;
                                else if (!propertyBar.isShowing()) propertyBar.show(panelRect);
                                else propertyBar.update(panelRect);

                                pv.intersectsView(updateRect);
                                pv.intersectsView(dirtyText);
                                pv.containsDMPoint(newPageStart);
                                pv.containsDMPoint(newPageKnee);
                                pv.containsDMPoint(newPageEnd);

                                applyModification(pv, annot,
                                        PdfUtil.toDmRectF(updateRect), PdfUtil.toDmRectF(dirtyText),
                                        newPageStart, newPageKnee, newPageEnd,
                                        ((CO_Annot) annot).getTextColor(),
                                        annot.getOpacity(),
                                        ((CO_Annot) annot).getFont(),
                                        ((CO_Annot) annot).getFontSize(),
                                        ((CO_Annot) annot).getContents(),
                                        ((CO_Annot) annot).getBorderType(),
                                        false);
                            }
                            break;
                    }


                    // The drag state is reset on both exits, so the delta seen by drawOnPage and
                    // drawOnView returns to zero after the commit.
                    downPoint.set(0, 0);
                    movePoint.set(0, 0);
                    dragMode = -1;
                    hitPart = -1;
                    dragging = false;
                    return true;
                }

                downPoint.set(0, 0);
                movePoint.set(0, 0);
                dragMode = -1;
                hitPart = -1;
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored while editing or when the annotation is not the user's. The
                // branch only updates movePoint and invalidates the area; the annotation keeps its
                // stored geometry until ACTION_UP.
                if (dragging && pv.getPageIndex() == annot.getPage().getPageIndex() && annot == readManager.getReaderView().getDocument().getCurrentAnnot() && !editing && !PdfUtil.isAnnotNotOwnedByUser(readManager.getReaderView().getDocument(), annot)) {
                    // Repeated events at the same position cause no work but still return true, so
                    // the view keeps sending the gesture here.
                    if (x != movePoint.x || y != movePoint.y) {
                        RectF viewRect = annot.getBBox().toRectF();
                        RectF viewTextRect = ((CO_Annot) annot).getTextBBox().toRectF();
                        pv.intersects(viewRect);
                        pv.intersects(viewTextRect);

                        DM_PointF pageStart = new DM_PointF(((CO_Annot) annot).getStartingPt());
                        DM_PointF pageKnee = new DM_PointF(((CO_Annot) annot).getKneePt());
                        DM_PointF pageEnd = new DM_PointF(((CO_Annot) annot).getEndingPt());
                        pv.containsPagePoint(pageStart);
                        pv.containsPagePoint(pageKnee);
                        pv.containsPagePoint(pageEnd);

                        switch (dragMode) {
                            case 0: {
                                RectF oldBounds = new RectF(viewRect);
                                RectF newBounds = new RectF(viewRect);
                                RectF textRect = new RectF(viewTextRect);
                                // The old preview position uses movePoint and the new one uses the
                                // raw touch, so the union below repaints both where the box was
                                // drawn and where it will be drawn.
                                oldBounds.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                textRect.offset(x - downPoint.x, y - downPoint.y);
                                pageKnee.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                pageEnd.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(),
                                        textRect, pageStart, pageKnee, pageEnd);
                                newBounds.union(CalloutGeometry.boundingRect(pageStart.x, pageStart.y, pageKnee.x, pageKnee.y, pageEnd.x, pageEnd.y));
                                // keeps the dragged rectangle a small margin inside the page
                                float limit = CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 2);
                                float offsetX;
                                // Example: with a limit of 4 and a dragged box at left -10,
                                // offsetX = 14 moves it back to left 4. A box whose right edge is
                                // past the page width minus 4 is pulled left by the overshoot
                                // instead.
                                if (textRect.left < limit) {
                                    offsetX = -textRect.left + limit;
                                } else {
                                    offsetX = 0;
                                }
                                if (textRect.top < limit) {
                                    offsetY = -textRect.top + limit;
                                }
                                if (textRect.right > pv.getPageWidth() - limit) {
                                    offsetX = pv.getPageWidth() - textRect.right - limit;
                                }
                                if (textRect.bottom > pv.getPageHeight() - limit) {
                                    offsetY = pv.getPageHeight() - textRect.bottom - limit;
                                }
                                textRect.offset(offsetX, offsetY);
                                oldBounds.union(newBounds);
                                oldBounds.union(textRect);
                                oldBounds.inset(-basePadding - margin, -basePadding - margin);
                                pv.updateBounds(PdfUtil.rectFToRect(oldBounds));
                                RectF panelRect = new RectF(textRect);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (propertyBar.isShowing()) {
                                    propertyBar.dismiss();
                                    propertyBar.update(panelRect);
                                }
                                if (popupShowing) {
                                    needsRedraw = false;
                                    propertyPopup.dismiss();
                                }
                                // The clamp correction is folded into movePoint, so the next delta
                                // already keeps the box inside the page and the preview never
                                // shows it past the margin.
                                movePoint.set(x, y);
                                movePoint.offset(offsetX, offsetY);
                                break;
                            }
                            case 1: {
                                // Two matrices are built: one from the last accepted movePoint for
                                // the drawn preview, and one from the raw touch so clampRect can
                                // compute how far the touched rectangle overshoots the page.
                                Matrix matrix = CalloutGeometry.createResizeMatrix(hitPart, viewTextRect,
                                        movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                Matrix touchMatrix = CalloutGeometry.createResizeMatrix(hitPart, viewTextRect,
                                        x - downPoint.x, y - downPoint.y);
                                RectF invalidRect = new RectF(viewTextRect);
                                RectF textRect = new RectF(viewTextRect);
                                RectF touchRect = new RectF(viewTextRect);
                                touchMatrix.mapRect(touchRect);
                                matrix.mapRect(invalidRect);
                                matrix.mapRect(textRect);
                                RectF oldPointsRect = CalloutGeometry.boundingRect(pageStart.x, pageStart.y, pageKnee.x, pageKnee.y, pageEnd.x, pageEnd.y);
                                if (pageKnee.x < pageEnd.x) {
                                    pageEnd.set(textRect.left, (textRect.top + textRect.bottom) / 2);
                                    pageKnee.set(pageEnd.x - CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30),
                                            pageEnd.y);
                                } else if (pageKnee.x > pageEnd.x) {
                                    pageEnd.set(textRect.right, (textRect.top + textRect.bottom) / 2);
                                    pageKnee.set(pageEnd.x + CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30),
                                            pageEnd.y);
                                } else if (pageKnee.y < pageEnd.y) {
                                    pageEnd.set((textRect.left + textRect.right) / 2, textRect.top);
                                    pageKnee.set(pageEnd.x, pageEnd.y - CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30));
                                } else if (pageKnee.y > pageEnd.y) {
                                    pageEnd.set((textRect.left + textRect.right) / 2, textRect.bottom);
                                    pageKnee.set(pageEnd.x, pageEnd.y + CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30));
                                }
                                CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(),
                                        textRect, pageStart, pageKnee, pageEnd);
                                RectF newPointsRect = CalloutGeometry.boundingRect(pageStart.x, pageStart.y, pageKnee.x, pageKnee.y, pageEnd.x, pageEnd.y);
                                // The handle radius, 8 dp in page size, is used both as the clamp
                                // margin for clampRect and as the extra invalidation around every
                                // rectangle involved.
                                float handleSize = CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 8);
                                PointF correction = CalloutGeometry.clampRect(hitPart, pv, touchRect, handleSize);
                                invalidRect.union(oldPointsRect);
                                invalidRect.union(textRect);
                                invalidRect.union(newPointsRect);
                                invalidRect.union(touchRect);
                                float inset = -handleSize;
                                invalidRect.inset(inset, inset);
                                pv.updateBounds(PdfUtil.rectFToRect(invalidRect));
                                RectF panelRect = new RectF(textRect);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (propertyBar.isShowing()) {
                                    propertyBar.dismiss();
                                    propertyBar.update(panelRect);
                                }
                                if (popupShowing) {
                                    needsRedraw = false;
                                    propertyPopup.dismiss();
                                }
                                // only follows the touch while the resized box stays larger than its text
                                if (touchRect.width() > textWidth && touchRect.left + 1 < startRect.right && touchRect.right > startRect.left + 1) {
                                    movePoint.set(x, movePoint.y);
                                    movePoint.offset(correction.x, 0);
                                }
                                // The vertical axis follows the same rule as the horizontal one
                                // above it. For example, with a start box from top 100 to bottom
                                // 300, the touched top must stay below 299 and the touched bottom
                                // above 101, and the height must exceed textHeight.
                                if (touchRect.height() > textHeight && touchRect.top + 1 < startRect.bottom && touchRect.bottom > startRect.top + 1) {
                                    movePoint.set(movePoint.x, y);
                                    movePoint.offset(0, correction.y);
                                }
                                break;
                            }
                            case 2: {
                                RectF invalidRect = new RectF(viewRect);
                                // Start-point preview: the clamp is applied to the bounding box of
                                // all three leader points, and the resulting offset is folded into
                                // movePoint just as for a box move.
                                pageStart.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(),
                                        viewTextRect, pageStart, pageKnee, pageEnd);
                                RectF pointsRect = CalloutGeometry.boundingRect(pageStart.x, pageStart.y, pageKnee.x, pageKnee.y, pageEnd.x, pageEnd.y);
                                float limit = CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 2);
                                float offsetX;
                                if (pointsRect.left < limit) {
                                    offsetX = -pointsRect.left + limit;
                                } else {
                                    offsetX = 0;
                                }
                                if (pointsRect.top < limit) {
                                    offsetY = -pointsRect.top + limit;
                                }
                                if (pointsRect.right > pv.getPageWidth() - limit) {
                                    offsetX = pv.getPageWidth() - pointsRect.right - limit;
                                }
                                if (pointsRect.bottom > pv.getPageHeight() - limit) {
                                    offsetY = pv.getPageHeight() - pointsRect.bottom - limit;
                                }
                                pointsRect.offset(offsetX, offsetY);
                                invalidRect.union(pointsRect);
                                invalidRect.inset(-basePadding - margin, -basePadding - margin);
                                pv.updateBounds(PdfUtil.rectFToRect(invalidRect));
                                RectF panelRect = new RectF(pointsRect);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (propertyBar.isShowing()) {
                                    propertyBar.dismiss();
                                    propertyBar.update(panelRect);
                                }
                                if (popupShowing) {
                                    needsRedraw = false;
                                    propertyPopup.dismiss();
                                }
                                movePoint.set(x, y);
                                movePoint.offset(offsetX, offsetY);
                                break;
                            }
                            case 3: {
                                RectF invalidRect = new RectF(viewRect);
                                // Knee preview with the same one-axis rule as the commit, followed
                                // by the page-margin clamp on the leader's bounding box.
                                if (pageKnee.x == pageEnd.x) {
                                    pageKnee.offset(0, movePoint.y - downPoint.y);
                                } else if (pageKnee.y == pageEnd.y) {
                                    pageKnee.offset(movePoint.x - downPoint.x, 0);
                                }
                                RectF pointsRect = CalloutGeometry.boundingRect(pageStart.x, pageStart.y, pageKnee.x, pageKnee.y, pageEnd.x, pageEnd.y);
                                float limit = CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 2);
                                float offsetX;
                                if (pointsRect.left < limit) {
                                    offsetX = -pointsRect.left + limit;
                                } else {
                                    offsetX = 0;
                                }
                                if (pointsRect.top < limit) {
                                    offsetY = -pointsRect.top + limit;
                                }
                                if (pointsRect.right > pv.getPageWidth() - limit) {
                                    offsetX = pv.getPageWidth() - pointsRect.right - limit;
                                }
                                if (pointsRect.bottom > pv.getPageHeight() - limit) {
                                    offsetY = pv.getPageHeight() - pointsRect.bottom - limit;
                                }
                                pointsRect.offset(offsetX, offsetY);
                                invalidRect.union(pointsRect);
                                invalidRect.inset(-basePadding - margin, -basePadding - margin);
                                pv.updateBounds(PdfUtil.rectFToRect(invalidRect));
                                RectF panelRect = new RectF(pointsRect);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (propertyBar.isShowing()) {
                                    propertyBar.dismiss();
                                    propertyBar.update(panelRect);
                                }
                                if (popupShowing) {
                                    needsRedraw = false;
                                    propertyPopup.dismiss();
                                }
                                movePoint.set(x, y);
                                movePoint.offset(offsetX, offsetY);
                                break;
                            }
                            case 4: {
                                RectF oldBounds = new RectF(viewRect);
                                RectF newBounds = new RectF(viewRect);
                                // Whole-callout preview: the clamp applies to the whole bounding
                                // box, so no part of the callout is dragged past the page margin.
                                oldBounds.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                                newBounds.offset(x - downPoint.x, y - downPoint.y);
                                float limit = CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 2);
                                float offsetX;
                                if (newBounds.left < limit) {
                                    offsetX = -newBounds.left + limit;
                                } else {
                                    offsetX = 0;
                                }
                                if (newBounds.top < limit) {
                                    offsetY = -newBounds.top + limit;
                                }
                                if (newBounds.right > pv.getPageWidth() - limit) {
                                    offsetX = pv.getPageWidth() - newBounds.right - limit;
                                }
                                if (newBounds.bottom > pv.getPageHeight() - limit) {
                                    offsetY = pv.getPageHeight() - newBounds.bottom - limit;
                                }
                                newBounds.offset(offsetX, offsetY);
                                oldBounds.union(newBounds);
                                oldBounds.inset(-basePadding - margin, -basePadding - margin);
                                pv.updateBounds(PdfUtil.rectFToRect(oldBounds));
                                RectF panelRect = new RectF(newBounds);
                                readManager.getReaderView().isRectInPage(pv.getPageIndex(), panelRect);
                                if (propertyBar.isShowing()) {
                                    propertyBar.dismiss();
                                    propertyBar.update(panelRect);
                                }
                                if (popupShowing) {
                                    needsRedraw = false;
                                    propertyPopup.dismiss();
                                }
                                movePoint.set(x, y);
                                movePoint.offset(offsetX, offsetY);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return true;
                }
                return false;
            // Cancel drops the drag without committing anything and also clears the caret
            // position.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                downPoint.set(0, 0);
                movePoint.set(0, 0);
                lastTouch.set(0, 0);
                dragMode = -1;
                hitPart = -1;
                return false;
            // Actions 100 and 101 are handled alike. A touch on a non-current annotation selects
            // it. On the current one, a touch on the text while editing places the caret, a touch
            // elsewhere after typing commits the text and deselects, and any other touch
            // deselects.
            case 100:
            case 101:
                if (annot == readManager.getReaderView().getDocument().getCurrentAnnot()) {

                    if (pv.getPageIndex() == annot.getPage().getPageIndex() && hitTest(annot, pdfPtLRel) && editing) {
                        PointF caretPoint = new PointF(x, y);
                        pv.isPointOnPage(caretPoint);
                        lastTouch.set(caretPoint.x, caretPoint.y);
                        // The caret is only stored and the box invalidated. The editor works out
                        // the caret index from lastTouch during the next drawOnPage layout, after
                        // resetCaretPlaced.
                        textComposer.resetCaretPlaced();
                        RectF dirty = annot.getBBox().toRectF();
                        pv.intersects(dirty);
                        readManager.getReaderView().invalidate(PdfUtil.rectFToRect(dirty));
                        return true;
                    } else if (pv.getPageIndex() == annot.getPage().getPageIndex() && !hitTest(annot, docViewPoint) && editText != null && !editText.getText().toString().equals(annot.getContents())) {
                        CO_Annot calloutAnnot = (CO_Annot) annot;
                        RectF textRect = calloutAnnot.getTextBBox().toRectF();
                        pv.intersects(textRect);

                        // The committed text box keeps its left, top and right edges and takes
                        // textHeight, the height last reported by the editor, as its height.
                        RectF newTextRect = new RectF(textRect.left, textRect.top, textRect.right, textRect.top + textHeight);


                        DM_PointF startPt = calloutAnnot.getStartingPt();
                        DM_PointF kneePt = calloutAnnot.getKneePt();
                        DM_PointF endPt = calloutAnnot.getEndingPt();

                        pv.containsPagePoint(startPt);
                        pv.containsPagePoint(kneePt);
                        pv.containsPagePoint(endPt);

                        CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(), newTextRect,
                                startPt, kneePt, endPt);

                        RectF newBBox = CalloutGeometry.boundingRect(startPt.x, startPt.y, kneePt.x, kneePt.y,
                                endPt.x, endPt.y);

                        newBBox.union(newTextRect);
                        pv.intersectsView(newTextRect);
                        pv.intersectsView(newBBox);

                        pv.containsDMPoint(startPt);
                        pv.containsDMPoint(kneePt);
                        pv.containsDMPoint(endPt);

                        applyModification(pv, annot,
                                PdfUtil.toDmRectF(newBBox), PdfUtil.toDmRectF(newTextRect),
                                startPt, kneePt, endPt,
                                calloutAnnot.getTextColor(),
                                annot.getOpacity(),
                                calloutAnnot.getFont(),
                                calloutAnnot.getFontSize(),
                                editText.getText().toString(),
                                calloutAnnot.getBorderType(),
                                false
                        );
                        // The selection is cleared right after the local commit. setAnnotVisible
                        // then finds the EditText matching the contents and decides on the
                        // undoable commit against the snapshot.
                        readManager.getReaderView().getDocument().setCurrentAnnot(null, true);
                        return true;
                    } else {
                        readManager.getReaderView().getDocument().setCurrentAnnot(null, true);
                        return true;
                    }
                } else {
                    readManager.getReaderView().getDocument().setCurrentAnnot(annot, true);
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Touches outside a page are never handled here, whatever the document's permission.
     */
    @Override
    public boolean onTouchView(DocView dv, MotionEvent downEvent, MotionEvent moveEvent, int action, PointF point) {
        if (!readManager.getReaderView().getDocument().canAddAnnot()) return false;
        return false;
    }


    /**
     * Draws the live state of the selected callout: the stored geometry with the current drag
     * delta applied by the same rules as ACTION_UP, the wrapped text with its caret, the leader
     * and border, the arrow, and the handles. It draws only pendingAnnot, and only on that
     * annotation's page.
     */
    @Override
    public void drawOnPage(PageView pv, Canvas canvas, DM_Annot annot) {
        if (annot == null) return;
        if (!annot.getType().equals(TYPE)) return;
        if (pendingAnnot == annot && annot.getPage().getPageIndex() == pv.getPageIndex()) {
            final CO_Annot calloutAnnot = (CO_Annot) annot;
            canvas.save();

            RectF textArea = new RectF(calloutAnnot.getTextBBox().toRectF());
            pv.intersects(textArea);

            DM_PointF startPt = new DM_PointF(calloutAnnot.getStartingPt());
            DM_PointF kneePt = new DM_PointF(calloutAnnot.getKneePt());
            DM_PointF endPt = new DM_PointF(calloutAnnot.getEndingPt());

            pv.containsPagePoint(startPt);
            pv.containsPagePoint(kneePt);
            pv.containsPagePoint(endPt);

            Matrix mat = new Matrix();

            switch (dragMode) {
                case 0:
                    mat.preTranslate(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                    kneePt.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                    endPt.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                    mat.mapRect(textArea);

                    // Constraining the leader to the box is skipped for annotations not owned by
                    // the user, so their preview shows the raw offset, matching the commit path,
                    // which never writes them.
                    if (!PdfUtil.isAnnotNotOwnedByUser(readManager.getReaderView().getDocument(), annot)) {
                        CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(), textArea, startPt, kneePt, endPt);
                    }
                    break;
                case 1:
                    Matrix matrix = CalloutGeometry.createResizeMatrix(hitPart,
                            textArea, movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                    matrix.mapRect(textArea);

                    if (kneePt.x < endPt.x) {
                        endPt.set(textArea.left, (textArea.top + textArea.bottom) / 2);
                        kneePt.set(endPt.x - CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30),
                                endPt.y);
                    } else if (kneePt.x > endPt.x) {
                        endPt.set(textArea.right, (textArea.top + textArea.bottom) / 2);
                        kneePt.set(endPt.x + CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30),
                                endPt.y);

                    } else if (kneePt.y < endPt.y) {
                        endPt.set((textArea.left + textArea.right) / 2, textArea.top);
                        kneePt.set(endPt.x, endPt.y - CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30));
                    } else if (kneePt.y > endPt.y) {
                        endPt.set((textArea.left + textArea.right) / 2, textArea.bottom);
                        kneePt.set(endPt.x, endPt.y + CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 30));
                    }

                    if (!PdfUtil.isAnnotNotOwnedByUser(readManager.getReaderView().getDocument(), annot)) {
                        CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(), textArea, startPt, kneePt, endPt);
                    }

                    break;
                case 2:
                    startPt.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                    if (!PdfUtil.isAnnotNotOwnedByUser(readManager.getReaderView().getDocument(), annot))
                        CalloutGeometry.constrainPointsToRect(readManager.getReaderView(), annot.getPage().getPageIndex(), textArea, startPt, kneePt, endPt);
                    break;
                case 3:
                    if (kneePt.x == endPt.x) {
                        kneePt.offset(0, movePoint.y - downPoint.y);
                    } else if (kneePt.y == endPt.y) {
                        kneePt.offset(movePoint.x - downPoint.x, 0);
                    }
                    break;
                case 4:
                    mat.preTranslate(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                    startPt.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                    kneePt.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                    endPt.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                    mat.mapRect(textArea);
                    break;
            }

            // A caret point of (0, 0) means no caret has been placed and is passed through
            // unconverted.
            final PointF caretPoint = new PointF(lastTouch.x, lastTouch.y);
            if (caretPoint.x != 0 || caretPoint.y != 0)
                readManager.getReaderView().hitTestPagePoint(pv.getPageIndex(), caretPoint);
            // The editor is reconfigured on every frame from the annotation and the preview box
            // before layout. Layout may then report new width, height, caret point or index
            // through the callbacks set at selection.
            textComposer.setContent(pv, annot.getContents(), editing);
            textComposer.setOrigin(new PointF(textArea.left, textArea.top));
            textComposer.setCaretPoint(caretPoint);
            textComposer.setBoxSize(textArea.width(), textArea.height());
            textComposer.setTextStyle(PdfUtil.swapRedBlueChannels(calloutAnnot.getTextColor()), annot.getOpacity());
            textComposer.setFont(calloutAnnot.getFont(), calloutAnnot.getFontSize());
            if (cursorAtEnd) {
                textComposer.setCaretIndex(editText.getSelectionEnd() + 1);
            } else {
                textComposer.setCaretIndex(editText.getSelectionEnd());
            }

            textComposer.layout();
            textComposer.draw(canvas);

            strokePaint.setColor(0xffff0000);
            // The stroke is 1 dp wide in page size. Its dash effect follows the border type, so
            // the leader and border share one dash pattern.
            strokePaint.setStrokeWidth(CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 1));
            strokePaint.setPathEffect(CalloutGeometry.createDashEffect(readManager.getReaderView(),
                    annot.getPage().getPageIndex(), calloutAnnot.getBorderType(), true));

            canvas.drawLine(startPt.x, startPt.y, kneePt.x, kneePt.y, strokePaint);
            canvas.drawLine(kneePt.x, kneePt.y, endPt.x, endPt.y, strokePaint);

            RectF rectText = new RectF();
            rectText.set(textArea);
            // The border rectangle is inset by half the stroke width so the stroke stays inside
            // the text area.
            rectText.inset(CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 1) / 2,
                    CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 1) / 2);

            // Border type 7 is drawn as a cloud path around the box. Every other type is drawn as
            // a plain rectangle.
            if (calloutAnnot.getBorderType() == 7) {
                canvas.drawPath(CalloutGeometry.createCloudPath(pv, rectText, 0), strokePaint);
            } else {
                canvas.drawRect(rectText, strokePaint);
            }

            // The arrow path is built from the knee toward the start, so the arrow sits at the
            // start point, the free end of the leader.
            canvas.drawPath(CalloutGeometry.createArrowPath(readManager.getReaderView(),
                    annot.getPage().getPageIndex(), kneePt.x, kneePt.y,
                    startPt.x, startPt.y), strokePaint);

            if (!editing) {
                fillPaint.setColor(0xffffffff);
                fillPaint.setStyle(Paint.Style.FILL);


                // The handle positions come from toHandlePoints as flat x, y pairs. Each handle is
                // filled white and then outlined, with a radius of 5 converted to pixels by the
                // display helper.
                float[] pts = CalloutGeometry.toHandlePoints(rectText);
                float controlRadius = app.getDisplay().toPixels(5);
                for (int i = 0; i < pts.length; i += 2) {
                    canvas.drawCircle(pts[i], pts[i + 1], controlRadius, fillPaint);
                    canvas.drawCircle(pts[i], pts[i + 1], controlRadius, fillPaint);
                }
                canvas.drawCircle(startPt.x, startPt.y, controlRadius, fillPaint);
                canvas.drawCircle(kneePt.x, kneePt.y, controlRadius, fillPaint);

                fillPaint.setColor(0xffff0000);
                fillPaint.setStyle(Paint.Style.STROKE);

                for (int i = 0; i < pts.length; i += 2) {
                    canvas.drawCircle(pts[i], pts[i + 1], controlRadius, fillPaint);
                    canvas.drawCircle(pts[i], pts[i + 1], controlRadius, fillPaint);
                }
                canvas.drawCircle(startPt.x, startPt.y, controlRadius, fillPaint);
                canvas.drawCircle(kneePt.x, kneePt.y, controlRadius, fillPaint);

            }
            canvas.restore();
        }
    }

    /**
     * Keeps the property bar, and the popup when it is showing, next to the text box during a
     * drag. The resulting rectangle is stored in dirtyRect for menu item 6. It does nothing while
     * editing or when another handler owns the current annotation.
     */
    @Override
    public void drawOnView(DocView dv, Canvas canvas) {

        if (readManager.getReaderView() == null) return;
        DM_Annot annot = readManager.getReaderView().getDocument().getCurrentAnnot();

        if (annot == null) return;
        if (annot.getAnnotHandler() != this) return;
        if (editing) return;

        dirtyRect = ((CO_Annot) annot).getTextBBox().toRectF();
        PageView pageView = dv.getPageView(annot.getPage().getPageIndex());
        if (pageView == null) return;

        pageView.intersects(dirtyRect);
        dirtyRect.offset(movePoint.x - downPoint.x, movePoint.y - downPoint.y);

        Matrix matrix = new Matrix();
        switch (dragMode) {
            case 0:
                matrix.preTranslate(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                matrix.mapRect(dirtyRect);
                break;
            case 1:
                matrix = CalloutGeometry.createResizeMatrix(hitPart, dirtyRect,
                        movePoint.x - downPoint.x,
                        movePoint.y - downPoint.y);
                matrix.mapRect(dirtyRect);
                break;
            case 4:
                matrix.preTranslate(movePoint.x - downPoint.x, movePoint.y - downPoint.y);
                matrix.mapRect(dirtyRect);
                break;
        }

        // Half of 2 dp is made negative so the inset grows the rectangle, as in setAnnotSelected,
        // before the tab-index padding is added.
        float offset = CalloutGeometry.dpToPageSize(readManager.getReaderView(), annot.getPage().getPageIndex(), 2);
        offset *= -0.5f;
        dirtyRect.inset(offset, offset);
        dv.isRectInPage(pageView.getPageIndex(), dirtyRect);

        dirtyRect.inset(-AnnotationUtil.getDefaultTabIndex(), -AnnotationUtil.getDefaultTabIndex());

        propertyBar.update(dirtyRect);
        if (propertyPopup.isShowing()) propertyPopup.update(dirtyRect);
    }

    /**
     * The incoming colour has its red and blue channels swapped to match the stored text colour
     * before comparing. An equal colour returns early; otherwise the change is applied locally and
     * made undoable at deselection.
     */
    public void setColor(int color) {
        DM_Annot annot = readManager.getReaderView().getDocument().getCurrentAnnot();
        if (annot == null || annot.getAnnotHandler() != this) return;

        color = PdfUtil.swapRedBlueChannels(color);
        if (color == ((CO_Annot) annot).getTextColor()) return;

        PageView pageView = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());

        applyModification(pageView, annot, annot.getBBox(),
                (((CO_Annot) annot).getTextBBox()),
                (((CO_Annot) annot).getStartingPt()),
                (((CO_Annot) annot).getKneePt()),
                (((CO_Annot) annot).getEndingPt()),
                color,
                annot.getOpacity(),
                ((CO_Annot) annot).getFont(),
                ((CO_Annot) annot).getFontSize(),
                annot.getContents(),
                ((CO_Annot) annot).getBorderType(),
                false);
    }

    public void setOpacity(int opacity) {
        DM_Annot annot = readManager.getReaderView().getDocument().getCurrentAnnot();
        if (annot == null || annot.getAnnotHandler() != this) return;

        // The property bar supplies a percentage, which is converted to the stored alpha before
        // comparing, so the same value sent twice makes no change.
        opacity = PdfUtil.percentToAlpha(opacity);
        if (opacity == annot.getOpacity()) return;

        PageView pageView = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
        applyModification(pageView, annot,
                annot.getBBox(),
                (((CO_Annot) annot).getTextBBox()),
                (((CO_Annot) annot).getStartingPt()),
                (((CO_Annot) annot).getKneePt()),
                (((CO_Annot) annot).getEndingPt()),
                (((CO_Annot) annot).getTextColor()),
                opacity,
                ((CO_Annot) annot).getFont(),
                ((CO_Annot) annot).getFontSize(),
                annot.getContents(),
                ((CO_Annot) annot).getBorderType(),
                false
        );
    }

    /**
     * Changes the font and widens the text box to at least one line height in the new font. For
     * example, a box 10 wide with a line height of 24 becomes 24 wide. The area is invalidated
     * before the local commit.
     */
    public void setFont(String font) {
        DM_Annot annot = readManager.getReaderView().getDocument().getCurrentAnnot();
        if (annot == null || annot.getAnnotHandler() != this) return;

        if (font == ((CO_Annot) annot).getFont()) return;
        PageView pv = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
        RectF bbox1 = annot.getBBox().toRectF();
        pv.intersects(bbox1);
        RectF bbox = ((CO_Annot) annot).getTextBBox().toRectF();
        pv.intersects(bbox);
        if (bbox.width() < textComposer.getLineHeight(pv, font, ((CO_Annot) annot).getFontSize())) {
            bbox.set(bbox.left, bbox.top, bbox.left + textComposer.getLineHeight(pv, font, ((CO_Annot) annot).getFontSize()), bbox.bottom);
        }

        final RectF dirtyText = new RectF(bbox);
        bbox1.union(dirtyText);
        bbox1.inset(-basePadding - margin, -basePadding - margin);
        pv.updateBounds(PdfUtil.rectFToRect(bbox1));
        pv.intersectsView(dirtyText);

        applyModification(pv, annot,
                annot.getBBox(),
                PdfUtil.toDmRectF(dirtyText),
                (((CO_Annot) annot).getStartingPt()),
                (((CO_Annot) annot).getKneePt()),
                (((CO_Annot) annot).getEndingPt()),
                (((CO_Annot) annot).getTextColor()),
                annot.getOpacity(),
                font,
                ((CO_Annot) annot).getFontSize(),
                annot.getContents(),
                ((CO_Annot) annot).getBorderType(),
                false
        );

    }

    /**
     * Same as setFont but for the size: the box is widened to one line height at the new size so
     * at least one character fits across it.
     */
    public void setFontSize(float fontSize) {
        DM_Annot annot = readManager.getReaderView().getDocument().getCurrentAnnot();
        if (annot == null || annot.getAnnotHandler() != this) return;

        if (fontSize == ((CO_Annot) annot).getFontSize()) return;
        PageView pv = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
        RectF boundingBox = annot.getBBox().toRectF();
        pv.intersects(boundingBox);
        RectF textBox = ((CO_Annot) annot).getTextBBox().toRectF();
        pv.intersects(textBox);
        if (textBox.width() < textComposer.getLineHeight(pv, ((CO_Annot) annot).getFont(), fontSize)) {
            textBox.set(textBox.left, textBox.top, textBox.left + textComposer.getLineHeight(pv, ((CO_Annot) annot).getFont(), fontSize), textBox.bottom);
        }
        RectF dirtyText = new RectF(textBox);
        boundingBox.union(dirtyText);
        boundingBox.inset(-basePadding - margin, -basePadding - margin);
        pv.updateBounds(PdfUtil.rectFToRect(boundingBox));
        pv.intersectsView(dirtyText);

        applyModification(pv, annot,
                annot.getBBox(),
                PdfUtil.toDmRectF(dirtyText),
                (((CO_Annot) annot).getStartingPt()),
                (((CO_Annot) annot).getKneePt()),
                (((CO_Annot) annot).getEndingPt()),
                (((CO_Annot) annot).getTextColor()),
                annot.getOpacity(),
                ((CO_Annot) annot).getFont(),
                fontSize,
                annot.getContents(),
                ((CO_Annot) annot).getBorderType(),
                false
        );

    }

    /**
     * Deletes a callout. If it is selected, it is first deselected and the keyboard, EditText and
     * caret blinker are shut down. A delete undo item holding the full state and the wrapped text
     * is built, a delete event is posted, and on success the annotation is removed and its area
     * re-rendered.
     */
    private void deleteAnnot(final DM_Annot annot, boolean recordUndo, boolean toServer, DM_Event.EventCallback callback, final AppParams params) {
        if (annot == readManager.getReaderView().getDocument().getCurrentAnnot()) {
            readManager.getReaderView().getDocument().setCurrentAnnot(null, false);
            AppUtil.hideSoftInput(editText);
            readManager.getHost().getContentView().removeView(editText);
            textComposer.getCaretBlinker().removeCallbacks((Runnable) textComposer.getCaretBlinker());
        }

        // The page is retained before the asynchronous event and released at the end of its
        // callback on both success and failure, so the page stays loaded while the event runs.
        annot.getPage().retain();
        final CO_DelUndoItem item = new CO_DelUndoItem();
        item.setCurrentValue(annot);
        item.mPageIndex = annot.getPage().getPageIndex();
        item.mNM = annot.getNM();
        item.mNM = annot.getNM();
        item.mColor = ((CO_Annot) annot).getTextColor();
        item.mOpacity = annot.getOpacity();
        item.mBBox = annot.getBBox();
        item.mAuthor = annot.getAuthor();
        item.mContents = annot.getContents();
        item.mFont = ((CO_Annot) annot).getFont();
        item.mFontSize = ((CO_Annot) annot).getFontSize();
        item.mModifiedDate = PdfUtil.currentPdfDate();
        item.mStartingPt = ((CO_Annot) annot).getStartingPt();
        item.mKneePt = ((CO_Annot) annot).getKneePt();
        item.mEndingPt = ((CO_Annot) annot).getEndingPt();
        item.mTextBBox = ((CO_Annot) annot).getTextBBox();
        RectF bbox = item.mTextBBox.toRectF();
        PageView pv = readManager.getReaderView().getPageView(item.mPageIndex);
        if (pv == null) pv = readManager.getReaderView().getPageView(readManager.getReaderView().getCurrentPage());
        pv.intersects(bbox);
        if (textComposer == null) {
            textComposer = new FreeTextEditor();
        }
        item.mComposedText = textComposer.wrapLines(pv, bbox, item.mContents, item.mFont, item.mFontSize);
        item.mTextLineCount = item.mComposedText.size();
        final CO_DelAnnotEvent event = new CO_DelAnnotEvent(item);
        event.mPageIndex = annot.getPage().getPageIndex();
        readManager.getToolManager().postEvent(2, TYPE, event, readManager.getReaderView().getDocument(), toServer, new DM_Event.EventCallback() {
            public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
                if (success) {
                    page.removedAnnot(annot, params);
                    readManager.getReaderView().getDocument().setModified(true);
                    if (recordUndo)
                        readManager.getReaderView().getDocument().addUndoItem(item);

                    PageView pageView = readManager.getReaderView().getPageView(item.mPageIndex);
                    if (pageView != null) {
                        RectF bbox = annot.getBBox().toRectF();
                        pageView.intersects(bbox);
                        pageView.renderRect(PdfUtil.rectFToRect(bbox), true, false, null);
                    }

                    // On success the caller's callback gets a null event and page; on failure it
                    // gets the event and page from the posted event.
                    if (callback != null) callback.onEvent(null, success, error, null);
                } else if (callback != null) {
                    callback.onEvent(event, success, error, page);
                }
                page.release();
            }
        });
    }

    /**
     * Builds a modify undo item from the given values, wrapping the text and fitting the box
     * height unless the contents are a single space. The previous values come from the selection
     * snapshot. It then calls commitModify with updateLocal taken from recordUndo and TYPE as the
     * name, so false writes only locally and true also posts an event that records undo.
     */
    private void applyModification(final PageView pageView, final DM_Annot annot, DM_RectF bbox, DM_RectF textBBox,
                                   DM_PointF startPt, DM_PointF kneelPt, DM_PointF endPt, int color, int opacity,
                                   String font, float fontSize, String contents, int borderType, boolean recordUndo) {

        CO_ModifyUndoItem item = new CO_ModifyUndoItem();
        item.mPageIndex = annot.getPage().getPageIndex();
        item.setCurrentValue(annot);
        item.mNM = annot.getNM();
        item.mAuthor = annot.getAuthor();
        item.mModifiedDate = PdfUtil.currentPdfDate();
        item.mColor = color;
        item.mOpacity = opacity;
        item.mFont = font;
        item.mFontSize = fontSize;
        item.mContents = contents;

        // New rectangle and point objects are created, so the undo item does not share them with
        // the caller, which may keep changing its own objects.
        item.mBBox = new DM_RectF(bbox.left, bbox.top, bbox.right, bbox.bottom);
        item.mTextBBox = new DM_RectF(textBBox.left, textBBox.top, textBBox.right, textBBox.bottom);
        item.mStartingPt = new DM_PointF(startPt.x, startPt.y);
        item.mKneePt = new DM_PointF(kneelPt.x, kneelPt.y);
        item.mEndingPt = new DM_PointF(endPt.x, endPt.y);

        item.mBorderType = borderType;

        RectF bbox_text = item.mTextBBox.toRectF();
        pageView.intersects(bbox_text);

        if (textComposer == null) {
            textComposer = new FreeTextEditor();
        }
        item.mComposedText = textComposer.wrapLines(pageView, bbox_text, contents, font, fontSize);
        item.mTextLineCount = item.mComposedText.size();

        // As in onDocEvent, contents of a single space skip height fitting, so the box stays at
        // the size given.
        if (!item.mContents.equals(" ")) {
            RectF textAdjusted = new RectF(bbox_text);
            textComposer.fitRectHeight(pageView, item.mFont, item.mFontSize, textAdjusted, item.mComposedText);
            pageView.intersectsView(textAdjusted);
            RectF bounds = item.mBBox.toRectF();
            CalloutGeometry.expandRectToFit(bounds, textAdjusted,
                    item.mStartingPt, item.mKneePt, item.mEndingPt);

            item.mBBox = new DM_RectF(bounds);
            item.mTextBBox = new DM_RectF(textAdjusted);
        }

        item.mLastColor = savedTextColor;
        item.mLastOpacity = savedOpacity;
        item.mLastBBox = savedBBox;
        item.mLastFont = savedFont;
        item.mLastFontSize = savedFontSize;
        item.mLastContent = savedContents;
        item.mLastTextBBox = savedTextBBox;
        item.mLastStartingPt = savedStartingPt;
        item.mLastKneePt = savedKneePt;
        item.mLastEndingPt = savedEndingPt;
        item.mLastBorderType = savedBorderType;
        item.mLastComposedText = composedLines;

        // With TYPE as the name, commitModify writes the fields at once; the posted event, if any,
        // only records the undo item.
        commitModify(pageView, (CO_Annot) annot, item, recordUndo, true, TYPE, false, null, null);
    }

    /**
     * Without properties the caller's callback is told of failure with error 0 and nothing is
     * changed.
     */
    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotProperties props, boolean recordUndo, boolean toServer, DM_Event.EventCallback callback, AppParams params) {
        if (props == null) {
            if (callback != null) callback.onEvent(null, false, 0, null);
            return;
        } else {
            modifyAnnotProperties(annot, (CalloutAttributes) props, recordUndo, toServer, callback, params);
        }
    }

    /**
     * Applies properties that arrive as an annotation event. Previous values are read from the
     * annotation as it is now, not from the snapshot, the new contents are wrapped and fitted, and
     * commitModify is called with an empty name, so the fields change only once the posted event
     * succeeds.
     */
    private void modifyAnnotProperties(final DM_Annot annot, CalloutAttributes attrs, boolean recordUndo, boolean toServer, final DM_Event.EventCallback callback, final AppParams params) {
        final CO_Annot calloutAnnot = (CO_Annot) annot;

        PageView pv = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
        if (pv == null) pv = readManager.getReaderView().getPageView(readManager.getReaderView().getCurrentPage());

        final CO_ModifyUndoItem item = new CO_ModifyUndoItem();
        item.mNM = annot.getNM();
        item.setCurrentValue(attrs);
        item.mLastColor = annot.getColor();
        item.mLastOpacity = annot.getOpacity();
        item.mLastBBox = new DM_RectF(annot.getBBox());
        item.mLastTextBBox = new DM_RectF(calloutAnnot.getTextBBox());
        item.mLastContent = annot.getContents();
        item.mLastFont = calloutAnnot.getFont();
        item.mLastFontSize = calloutAnnot.getFontSize();
        item.mLastBorderType = calloutAnnot.getBorderType();
        item.mLastStartingPt = calloutAnnot.getStartingPt();
        item.mLastKneePt = calloutAnnot.getStartingPt();
        item.mLastKneePt = calloutAnnot.getKneePt();
        item.mLastEndingPt = calloutAnnot.getEndingPt();

        // A missing subject becomes an empty string before the item is posted.
        if (item.mSubject == null) item.mSubject = "";

        RectF bbox_text = item.mTextBBox.toRectF();
        pv.intersects(bbox_text);
        if (textComposer == null) {
            textComposer = new FreeTextEditor();
        }
        item.mContents = FreeTextEditor.stripEmoji(item.mContents);
        // The previous composed text wraps the annotation's current contents with the new font and
        // size, inside the new text box.
        item.mLastComposedText = textComposer.wrapLines(pv, bbox_text, calloutAnnot.getContents(), item.mFont, item.mFontSize);
        item.mComposedText = textComposer.wrapLines(pv, bbox_text, item.mContents, item.mFont, item.mFontSize);
        item.mTextLineCount = item.mComposedText.size();

        // The author is set on the annotation at once, before the event is posted, unlike the
        // other fields, which wait for the event's success callback.
        calloutAnnot.setAuthor(attrs.getAuthor());

        if (!item.mContents.equals(" ")) {
            RectF textAdjusted = new RectF(bbox_text);
            textComposer.fitRectHeight(pv, item.mFont, item.mFontSize, textAdjusted, item.mComposedText);
            pv.intersectsView(textAdjusted);
            RectF bounds = item.mBBox.toRectF();
            CalloutGeometry.expandRectToFit(bounds, textAdjusted,
                    item.mStartingPt, item.mKneePt, item.mEndingPt);
            item.mBBox = new DM_RectF(bounds);
            item.mTextBBox = new DM_RectF(textAdjusted);
        }


        commitModify(pv, calloutAnnot, item, true, recordUndo, "", toServer, callback, params);

    }

    /**
     * Writes a modify item in one of two ways. With an empty name the fields are applied inside
     * the event's success callback, which only runs when updateLocal posts the event. With any
     * other name they are applied immediately, whatever the event's result. updateLocal alone
     * decides whether an event is posted.
     */
    protected void commitModify(final PageView pv, final CO_Annot annot, final CO_ModifyUndoItem item, boolean updateLocal,
                                final boolean recordUndo, String name, boolean toServer, final DM_Event.EventCallback callback, final AppParams params) {
        if (updateLocal) {
            final CO_ModifyAnnotEvent event = new CO_ModifyAnnotEvent(item);
            event.mPageIndex = annot.getPage().getPageIndex();
            readManager.getToolManager().postEvent(2, TYPE, event, readManager.getReaderView().getDocument(), toServer, new DM_Event.EventCallback() {
                public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
                    if (success) {
                        if (recordUndo)
                            readManager.getReaderView().getDocument().addUndoItem(item);
                        // The area before the change is captured before the fields are
                        // overwritten, so the repaint covers both the old and the new position.
                        RectF dirtyText = annot.getBBox().toRectF();

                        if (name.equals("")) {

                            annot.setTextColor(item.mColor);
                            annot.setOpacity(item.mOpacity);
                            annot.setTextOpacity(item.mOpacity);
                            annot.setFont(item.mFont);
                            annot.setFontSize(item.mFontSize);
                            annot.setBBox(new DM_RectF(item.mBBox));

                            annot.setTextBBox(new DM_RectF(item.mTextBBox));
                            annot.setContents(item.mContents);
                            annot.setBorderType(item.mBorderType);

                            annot.setStartingPt(item.mStartingPt);
                            annot.setKneePt(item.mKneePt);
                            annot.setEndingPt(item.mEndingPt);

                            annot.setModifiedDate(PdfUtil.currentPdfDate());

                            annot.getPage().modifiedAnnot(annot, params);
                            readManager.getReaderView().getDocument().setModified(true);
                            modified = true;
                        }

                        PageView pv = readManager.getReaderView().getPageView(annot.getPage().getPageIndex());
                        if (pv != null) {
                            // In the callback path a repaint follows only when no undo item was
                            // recorded. An undoable change leaves the repaint to the page's own
                            // handling.
                            if (!recordUndo) {
                                RectF bbox = annot.getBBox().toRectF();
                                pv.intersects(bbox);
                                pv.intersects(dirtyText);
                                bbox.union(dirtyText);
                                bbox.inset(-40f, -40f);
                                pv.renderRect(PdfUtil.rectFToRect(bbox), true, false, null);
                            }
                        }
                    }
                    if (callback != null) callback.onEvent(event, success, error, page);
                }
            });
        }

        // Immediate path used by applyModification. The fields are written before, and whether or
        // not, any posted event completes.
        if (!name.equals("")) {

            RectF dirtyText = annot.getBBox().toRectF();

            annot.setTextColor(item.mColor);
            annot.setOpacity(item.mOpacity);
            annot.setTextOpacity(item.mOpacity);
            annot.setFont(item.mFont);
            annot.setFontSize(item.mFontSize);
            annot.setBBox(new DM_RectF(item.mBBox));

            annot.setTextBBox(new DM_RectF(item.mTextBBox));
            annot.setContents(item.mContents);
            annot.setBorderType(item.mBorderType);

            annot.setStartingPt(item.mStartingPt);
            annot.setKneePt(item.mKneePt);
            annot.setEndingPt(item.mEndingPt);

            annot.setModifiedDate(PdfUtil.currentPdfDate());

            // The page is notified, with null parameters, only when an event was posted as well. A
            // purely local write just marks the document modified.
            if (updateLocal) annot.getPage().modifiedAnnot(annot, null);
            readManager.getReaderView().getDocument().setModified(true);
            modified = true;
            if (!updateLocal) {
                RectF bbs = annot.getBBox().toRectF();
                if (pv != null) {
                    pv.intersects(bbs);
                    pv.intersects(dirtyText);
                    bbs.union(dirtyText);
                    // The repaint grows the union of old and new areas by the padding, the margin
                    // and 40 more units on each side, enough to clear the handles drawn outside
                    // the box.
                    bbs.inset(-basePadding - margin, -basePadding - margin);
                    bbs.inset(-40f, -40f);
                    pv.renderRect(PdfUtil.rectFToRect(bbs), true, false, null);
                }
            }
        }
    }

    /**
     * After this, refreshPropertyBar installs a null listener on the popup.
     */
    public void releasePropertyListener() {
        propertyListener = null;
    }


    /**
     * Always returns 27, the id that refreshPropertyBar passes to the popup's reset.
     */
    private long getDefaultId() {
        return 27L;
    }

    /**
     * Returns 10 for every parameter, ignoring both parameter objects.
     */
    @Override
    public int handleEvent(int param, AppParams a, AppParams b) {
        return 10;
    }

    @Override
    public String getName() {
        return TYPE;
    }

    /**
     * Accepts every annotation it is asked about; type checks are done where the handler acts,
     * such as the type test in drawOnPage.
     */
    @Override
    public boolean isAnnotSupported(DM_Annot annot) {
        return true;
    }

}
