/*
 * Edits line annotations on a page: it picks what a touch grabs, drags the whole line or one end
 * point, draws the live preview, and turns add, modify and delete requests into undoable document
 * events. All line geometry is delegated to a LineArrowGeometry: bounds, paths per intent, handle
 * hits and drawing, end trimming and clamping. Whole-line drags go to the base class. On
 * ACTION_DOWN the handler records mHitMode, mHitIndex and mDownPoint. ACTION_MOVE advances
 * mLastPoint and repaints, and ACTION_UP or ACTION_CANCEL writes the new end point and sets
 * mModified. A later setAnnotVisible call then pushes a modify undo item against mAnnotSnapshot.
 * invalidateView and drawOnView keep the property bar and its buttons placed at the selected
 * annotation.
 */
package com.ralderia.annot.line;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.AnnotPropertyEditor;
import com.ralderia.doc.model.BaseAnnotHandler;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.ralderia.view.annot.AnnotRectUtil;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper;

import java.util.ArrayList;

/**
 * Handler for the "Line" annotation type, whose drag state (mHitMode, mHitIndex, mDownPoint,
 * mLastPoint, mTouching) is shared between onTouchPage and drawOnPage.
 */
class LineAnnotHandler extends BaseAnnotHandler {
    /**
     * Geometry and per-intent helper that every bounds, path, handle and property lookup in this
     * class goes through.
     */
    protected LineArrowGeometry lineHelper;
    /**
     * Button ids for the property bar helper; refilled by updateToolbarButtons each time
     * invalidateView runs.
     */
    protected ArrayList<Integer> toolbarButtons;

    public LineAnnotHandler(LineArrowGeometry helper) {
        super("Line");
        lineHelper = helper;

        // Defaults come from getPropertyListener, which picks the editor for the current line
        // annotation's intent, or the one for the empty intent otherwise.
        mColor = getPropertyListener().getColor();
        mOpacity = getPropertyListener().getOpacity();
        mLineWidth = getPropertyListener().getLineWidth();

        toolbarButtons = new ArrayList<Integer>();
    }

    @Override
    protected AnnotPropertyEditor getPropertyListener() {
        // The intent-specific editor is used only when a document is open and its current
        // annotation has this handler's type; every other case falls back to the editor for the
        // empty intent.
        if (mDocManager.getDocument() != null) {
            DM_Annot annot = mDocManager.getDocument().getCurrentAnnot();
            if (annot != null && annot.getType().equals(mType))
                return lineHelper.getHandler(annot.getIntent());
        }
        return lineHelper.getHandler("");
    }

    @Override
    public void setLineWidth(float lineWidth) {
        super.setLineWidth(lineWidth);
        if (mEditAnnot != null) {
            LINE_Annot annot = (LINE_Annot) mEditAnnot;
            // The bounding box is rebuilt from the unchanged end points with the new width, so a
            // wider stroke enlarges the stored box.
            RectF rect = lineHelper.computeBounds(
                    annot.getStartPoint(),
                    annot.getStopPoint(),
                    lineWidth);
            // Top and bottom are swapped when bottom is greater, e.g. top 10 and bottom 50 become
            // top 50 and bottom 10, which is the same ordering onDocEvent produces by passing
            // bottom and top crosswise.
            if (rect.bottom > rect.top) {
                float t = rect.top; rect.top = rect.bottom; rect.bottom = t;
            }
            annot.setBBox(new DM_RectF(rect));
        }
    }

    @Override
    public boolean hitTest(DM_Annot annot, PointF point) {
        LINE_Annot lineAnnot = (LINE_Annot) annot;
        PointF p1 = lineAnnot.getStartPoint();
        PointF p2 = lineAnnot.getStopPoint();
        float d = PdfUtil.distanceToLinePoints(point, p1, p2);
        boolean onSegment = PdfUtil.isProjectionOnSegmentPoints(point, p1, p2);
        // A hit needs the point to lie within half of lineWidth times arrowLengthScale of the line
        // through both ends (with width 2 that is arrowLengthScale itself). Its projection must
        // also fall on the segment, unless the segment is shorter than that threshold, which keeps
        // very short lines selectable.
        float threshold = annot.getLineWidth() * LineArrowGeometry.arrowLengthScale / 2.0F;
        return d < threshold &&
                (onSegment || PdfUtil.distance(p1, p2) < annot.getLineWidth() * LineArrowGeometry.arrowLengthScale / 2.0F);
    }

    @Override
    public void setAnnotSelected(DM_Annot annot, boolean reRender) {
        // The handler's working color, opacity and width are copied from the annotation before the
        // base class runs. Red and blue channels are swapped, and opacity is turned into a
        // percentage.
        mColor = PdfUtil.swapRedBlueChannels(annot.getColor());
        mOpacity = PdfUtil.alphaToPercent(annot.getOpacity());
        mLineWidth = annot.getLineWidth();

        super.setAnnotSelected(annot, reRender);
    }

    @Override
    public void setAnnotVisible(DM_Annot annot, boolean reRender) {
        // Without an edit, the default behavior applies. Otherwise the edit is recorded as a
        // modify undo item from mAnnotSnapshot to mEditAnnot. reRender is passed as the sync flag,
        // and the new annotation is not selected.
        if (!mModified) super.setAnnotVisible(annot, reRender);
        else {
            pushModifyUndo(mEditAnnot, mAnnotSnapshot, reRender, true, false, new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event event, boolean result, int eventType, DM_Page result_page) {
                    // Edit state is cleared only if selection has already moved to another
                    // annotation when the modify finishes.
                    if (mEditAnnot != mDocManager.getDocument().getCurrentAnnot())
                        restoreAnnotView();
                }
            });
            endAnnotEdit();
            hidePropertyBar();
        }
    }

    // Hit modes: 0 drags the whole line, 1 drags one end point (mHitIndex 0 = start, otherwise stop).
    @Override
    public boolean onTouchPage(PageView pageView, MotionEvent motionEvent, MotionEvent motionEvent1, int motionEventType, PointF point, DM_Annot annot) {
        LINE_Annot lineAnnot = (LINE_Annot) annot;
        switch (motionEventType) {
            case MotionEvent.ACTION_DOWN:
                // pageView.getPageIndex() is compared with the annotation's page index here and in
                // every later branch, so a touch on any other page view falls through and returns
                // false.
                if (pageView.getPageIndex() != annot.getPage().getPageIndex()) return false;
                // Only the currently selected annotation can be dragged; touches on other
                // annotations are left to other handlers.
                if (annot != mDocManager.getDocument().getCurrentAnnot()) return false;

                // Copies are taken so the isPointInside calls below work on objects separate from
                // those the annotation returns.
                PointF q1 = new PointF(lineAnnot.getStartPoint().x, lineAnnot.getStartPoint().y);
                PointF q2 = new PointF(lineAnnot.getStopPoint().x, lineAnnot.getStopPoint().y);

                pageView.isPointInside(q1);
                pageView.isPointInside(q2);

                // End-point handles are tested first, so a touch near an end always adjusts that
                // end rather than moving the whole line.
                mHitIndex = lineHelper.hitTestHandle(q1, q2, point);
                if (mHitIndex != -1) {
                    mTouching = true;
                    mHitMode = 1;
                    mDownPoint.set(point);
                    mLastPoint.set(point);
                    return true;
                }

                // hitTest gets a copy passed through isPointOnPage, the same call used on end
                // points before they are stored back. The handle test above instead compares the
                // raw point with end points passed through isPointInside.
                PointF pt = new PointF(point.x, point.y);
                pageView.isPointOnPage(pt);

                if (hitTest(annot, pt)) {
                    mTouching = true;
                    mHitMode = 0;
                    mDownPoint.set(point);
                    mLastPoint.set(point);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                // Only gestures that started with a successful ACTION_DOWN on this handler are
                // continued.
                if (!mTouching) return false;
                if (pageView.getPageIndex() != annot.getPage().getPageIndex()) return false;
                if (annot != mDocManager.getDocument().getCurrentAnnot()) return false;

                // When the annotation belongs to another user or annotations can't be added, the
                // gesture is consumed but nothing moves. On release the drag state is reset and
                // the property bar shown again.
                if (PdfUtil.isAnnotNotOwnedByUser(mDocManager.getDocument(), annot) || !mDocManager.getDocument().canAddAnnot()) {
                    if (motionEventType == MotionEvent.ACTION_UP || motionEventType == MotionEvent.ACTION_CANCEL) {
                        mTouching = false;
                        mDownPoint.set(0, 0);
                        mLastPoint.set(0, 0);

                        mHitMode = -1;
                        mHitIndex = -1;

                        if (mEditAnnot == mDocManager.getDocument().getCurrentAnnot()) {
                            // mHitMode and mHitIndex are already -1 and both points are zero here,
                            // so the offsets are 0 and the rect is the annotation's unmoved one.
                            RectF rect = AnnotRectUtil.getTransformedAnnotRect(pageView, annot, mHitMode, mHitIndex, mLastPoint.x-mDownPoint.x, mLastPoint.y-mDownPoint.y);
                            mDocManager.isRectInPage(pageView.getPageIndex(), rect);
                            mPropertyBarHelper.show(rect);
                        }
                    }
                    return true;
                }

                // Whole-line moves are handled entirely by the base class, which also reads
                // mDownPoint and mLastPoint.
                if (mHitMode == 0)
                    return super.onTouchPage(pageView, motionEvent, motionEvent1, motionEventType, point, lineAnnot);

                if (mHitMode == 1) {
                    // The stored width is converted to view scale so bounds and clamping match
                    // what is drawn on screen.
                    float lineWidth = pageView.convertScale(annot.getLineWidth());
                    PointF pf = new PointF(point.x, point.y);

                    // The drag point goes through clampToPage with the scaled width before it is
                    // compared with the last point.
                    lineHelper.clampToPage(pageView, pf, lineWidth);

                    // Repainting happens only when the clamped point actually changed, so repeated
                    // MOVE events at one spot cost nothing.
                    if (pf.x != mLastPoint.x || pf.y != mLastPoint.y) {
                        if (mPropertyBarHelper.isShowing())
                            mPropertyBarHelper.dismiss();

                        PointF p1 = new PointF(lineAnnot.getStartPoint().x, lineAnnot.getStartPoint().y);
                        PointF p2 = new PointF(lineAnnot.getStopPoint().x, lineAnnot.getStopPoint().y);

                        pageView.isPointInside(p1);
                        pageView.isPointInside(p2);

                        RectF r1, r2;

                        // r1 covers the line at the previous drag point and r2 the line at the new
                        // one. Dragging the start from (10,10) to (20,20) with the stop at
                        // (100,100) repaints the union of both spans, so no stale stroke is left
                        // behind.
                        if (mHitIndex == 0) {
                            r1 = lineHelper.computeBounds(mLastPoint, p2, lineWidth);
                            r2 = lineHelper.computeBounds(pf, p2, lineWidth);
                        } else {
                            r1 = lineHelper.computeBounds(p1, mLastPoint, lineWidth);
                            r2 = lineHelper.computeBounds(p1, pf, lineWidth);
                        }

                        r2.union(r1);
                        // The repaint area is widened for the handle markers that drawOnPage draws
                        // at both ends.
                        lineHelper.expandBoundsForHandles(r2);

                        pageView.invalidateRect(r2);
                        mLastPoint.set(pf);
                    }

                    if (motionEventType == MotionEvent.ACTION_UP || motionEventType == MotionEvent.ACTION_CANCEL) {
                        // A handle that is pressed and released without moving leaves the
                        // annotation and mModified untouched.
                        if (!mLastPoint.equals(mDownPoint)) {
                            PointF p1 = new PointF(lineAnnot.getStartPoint().x, lineAnnot.getStartPoint().y);
                            PointF p2 = new PointF(lineAnnot.getStopPoint().x, lineAnnot.getStopPoint().y);

                            pageView.isPointInside(p1);
                            pageView.isPointInside(p2);

                            RectF rect;

                            if (mHitIndex == 0) {
                                // The new end comes from trimLineEnd with the fixed opposite end,
                                // as in drawOnPage, so the stored line matches the preview. The
                                // rect is built before the end point goes through isPointOnPage.
                                p1.set(lineHelper.trimLineEnd(p2, mLastPoint));
                                rect = lineHelper.computeBounds(p1, p2, lineWidth);

                                pageView.isPointOnPage(p1);
                                lineAnnot.setStartPoint(p1);
                            } else {
                                p2.set(lineHelper.trimLineEnd(p1, mLastPoint));
                                rect = lineHelper.computeBounds(p1, p2, lineWidth);

                                pageView.isPointOnPage(p2);
                                lineAnnot.setStopPoint(p2);
                            }

                            // The bounds pass through intersectsView before becoming the BBox,
                            // mirroring the isPointOnPage step applied to the end point.
                            pageView.intersectsView(rect);
                            lineAnnot.setBBox(new DM_RectF(rect));

                            // This flag makes the next setAnnotVisible call record a modify undo
                            // item instead of taking the default path.
                            mModified = true;
                        }

                        // The drag state is reset on every release or cancel, whether or not
                        // anything moved.
                        mTouching = false;
                        mDownPoint.set(0, 0);
                        mLastPoint.set(0, 0);

                        mHitMode = -1;
                        mHitIndex = -1;

                        if (mEditAnnot == mDocManager.getDocument().getCurrentAnnot()) {
                            // As above, the reset state gives zero offsets, so the property bar is
                            // placed at the annotation's stored bounds.
                            RectF rect = AnnotRectUtil.getTransformedAnnotRect(pageView, annot, mHitMode, mHitIndex, mLastPoint.x-mDownPoint.x, mLastPoint.y-mDownPoint.y);
                            mDocManager.isRectInPage(pageView.getPageIndex(), rect);
                            mPropertyBarHelper.show(rect);
                        }
                    }
                }
                return true;
            default:
                // Event types 100 and 101 go to the base class; any other type is not handled
                // here.
                switch (motionEventType) {
                    case 100:
                    case 101:
                        return super.onTouchPage(pageView, motionEvent, motionEvent1, motionEventType, point, annot);
                    default:
                        return false;
                }
        }
    }

    @Override
    public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
        // Only the annotation being edited is drawn here, and only on its own page view.
        if (annot == null || !annot.getType().equals(mType)) return;

        if (mEditAnnot != annot || annot.getPage().getPageIndex() != pageView.getPageIndex()) return;

        LINE_Annot lineAnnot = (LINE_Annot) annot;

        PointF p1 = new PointF(lineAnnot.getStartPoint().x, lineAnnot.getStartPoint().y);
        PointF p2 = new PointF(lineAnnot.getStopPoint().x, lineAnnot.getStopPoint().y);

        pageView.isPointInside(p1);
        pageView.isPointInside(p2);

        // Preview geometry: in mode 0 both ends shift by the drag delta (down at (50,50), last at
        // (60,45) shifts by 10,-5). In mode 1 one end is trimmed toward the drag point, and after
        // a reset neither branch applies.
        if (mHitMode == 0) {
            float dx = mLastPoint.x - mDownPoint.x;
            float dy = mLastPoint.y - mDownPoint.y;

            p1.offset(dx, dy);
            p2.offset(dx, dy);
        } else if (mHitMode == 1) {
            if (mHitIndex == 0)
                p1.set(lineHelper.trimLineEnd(p2, mLastPoint));
            else
                p2.set(lineHelper.trimLineEnd(p1, mLastPoint));
        }

        float lineWidth = pageView.convertScale(annot.getLineWidth());
        Path path = lineHelper.buildPath(annot.getIntent(), p1, p2, lineWidth);

        // Paint style comes from mEditAnnot, so the preview uses the edited annotation's color and
        // width.
        setPaintStyle(pageView, mPaint, mEditAnnot);
        canvas.drawPath(path, mPaint);

        if (annot == mDocManager.getDocument().getCurrentAnnot()) {
            // Handles are drawn only for the selected annotation. The color is made fully opaque
            // with 0xFF000000 before the channel swap, and opacity is passed separately as alpha.
            int color = PdfUtil.swapRedBlueChannels(annot.getColor() | 0xFF000000);
            int alpha = annot.getOpacity();
            lineHelper.drawHandles(canvas, p1, p2, color, alpha);
        }
    }

    @Override
    public void drawOnView(DocView docViewer, Canvas canvas) {
        // Runs on each view redraw to keep the property bar helper, and the property bar if it is
        // showing, placed at the current annotation's converted bounds.
        DM_Annot annot = docViewer.getDocument().getCurrentAnnot();
        if(annot == null) return;
        PageView pageView = docViewer.getPageView(annot.getPage().getPageIndex());
        if (pageView == null) return;
        if((mHitMode == 1) && (mHitIndex == -1)) return;
        // The BBox is converted to page-view coordinates before the page check, so both bars track
        // the annotation while scrolling or zooming.
        RectF rect = annot.getBBox().toRectF();
        mDocManager.convertPdfRectToPageViewRect(annot.getPage().getPageIndex(), rect);
        docViewer.isRectInPage(pageView.getPageIndex(), rect);
        mPropertyBarHelper.update(rect);
        if (mPropertyBar.isShowing())
            mPropertyBar.update(rect);
    }

    @Override
    public void onDocEvent(int event, AnnotProperties prop, boolean sync, boolean register, final DM_Event.EventCallback callback, AppParams params) {
        // A fresh annotation with no backing object is filled from the given properties. Its
        // bounds are derived only when both end points are present.
        LINE_Annot annot = new LINE_Annot(null);
        annot.setProperties(prop);

        if (annot.getStartPoint() != null && annot.getStopPoint() != null) {
            RectF rect = lineHelper.computeBounds(
                    annot.getStartPoint(),
                    annot.getStopPoint(),
                    annot.getLineWidth());

            // Bottom and top are passed crosswise, giving the same ordering setLineWidth enforces
            // by swapping.
            annot.setBBox(new DM_RectF(rect.left, rect.bottom, rect.right, rect.top));
        }

        // The caller's callback, if any, is invoked once the add reports a result, with no event
        // and no page.
        addLineAnnot(event, annot, sync, register,
                new TaggedResultAdapter<DM_Page, DM_Annot, Void>() {
                    @Override
                    public void onResult(boolean success, DM_Page page, DM_Annot annot, Void customData) {
                        if (callback != null)
                            callback.onEvent(null, true, 0, null);
                    }
                }, params);
    }

    protected LINE_Annot createLineAnnot(
            int pageIndex,
            DM_RectF rect,
            int color, int opacity, float lineWidth,
            PointF p1, PointF p2,
            String intent, boolean withUI,
            TaggedResultListener<DM_Page, DM_Annot, Void> callback)
    {
        // The new annotation gets its intent, bounds, style and end points here; its ending styles
        // and subject then come from the geometry helper for that intent.
        LINE_Annot lineAnnot = LINE_Annot.create(mDocManager.getDocument(),
                null, intent,
                rect, color, opacity, lineWidth,
                p1, p2);

        // 4: print flag
        lineAnnot.setFlags(4);

        // Ending styles are set only when the intent has options; otherwise the annotation keeps
        // whatever create gave it.
        ArrayList<String> options = lineHelper.getIntentOptions(intent);
        if (options != null)
            lineAnnot.setEndingStyles(options);

        lineAnnot.setSubject(lineHelper.getTypeLabel(intent));

        // withUI is passed as the sync flag and register is always false for annotations created
        // here.
        addLineAnnot(pageIndex, lineAnnot, withUI, false, callback, null);
        return lineAnnot;
    }

    protected void addLineAnnot(int pageIndex, LINE_Annot annot, boolean sync, boolean register,
                                TaggedResultListener<DM_Page, DM_Annot, Void> callback,
                                AppParams params)
    {
        // The creator id is filled in before the undo item takes the annotation as its current
        // value.
        PdfUtil.fillMissingCuserId(mDocManager.getDocument(), annot);

        // The add undo item holds the annotation so the add can later be reversed; mUseOldValue
        // false means the event applies the new value.
        DM_UndoItem undoItem = new LINE_AddUndoItem(this);
        undoItem.mPageIndex = pageIndex;
        undoItem.setCurrentValue(annot);

        // 101: add event
        DM_Event event = new DM_Event(101);
        event.mPageIndex = pageIndex;
        event.mNM = annot.getNM();
        event.mUndoItem = undoItem;
        event.mUseOldValue = false;

        addAnnot2(pageIndex, annot, event, sync, register, callback, params);
    }

    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotProperties prop, boolean sync, boolean register, final DM_Event.EventCallback callback, AppParams params) {
        // Modify from outside: the properties become the current value and the existing annotation
        // the old value, so undo restores it.
        LINE_ModifyUndoItem undoItem = new LINE_ModifyUndoItem(this);
        undoItem.mPageIndex = prop.getPageIndex();
        undoItem.setCurrentValue(prop);
        undoItem.setOldValue(annot);
        submitModifyEvent(undoItem, false, true, sync, register, callback, params);
    }

    /**
     * Used when an interactive edit ends: newAnnot is the edited annotation and oldAnnot the
     * snapshot taken before editing.
     */
    protected void pushModifyUndo(DM_Annot newAnnot, DM_Annot oldAnnot, boolean sync, boolean register, boolean selectNew, DM_Event.EventCallback callback) {
        DM_UndoItem undoItem = new LINE_ModifyUndoItem(this);
        undoItem.mPageIndex = newAnnot.getPage().getPageIndex();
        undoItem.setOldValue(oldAnnot);
        undoItem.setCurrentValue(newAnnot);
        // The modification date is stamped with the current time in PDF date form.
        undoItem.mModifiedDate = PdfUtil.currentPdfDate();

        submitModifyEvent(undoItem, false, sync, register, selectNew, callback, null);
    }

    /**
     * Shared by both modify paths. bReverse goes into mUseOldValue, so true asks the event to
     * apply the undo item's old value.
     */
    protected void submitModifyEvent(DM_UndoItem undoItem, boolean bReverse, boolean sync, boolean register, boolean select, final DM_Event.EventCallback callback, AppParams params) {
        // 103: modify event
        DM_Event event = new DM_Event(103);
        event.mPageIndex = undoItem.mPageIndex;
        event.mNM = undoItem.mNM;
        event.mUseOldValue = bReverse;
        event.mUndoItem = undoItem;

        // The callback receives the real success flag and page from the modify.
        modifyAnnot(event, sync, register, select, new TaggedResultAdapter<DM_Page, DM_Annot, Void>() {
            @Override
            public void onResult(boolean success, DM_Page page, DM_Annot annot, Void customData) {
                if (callback != null)
                    callback.onEvent(null, success, 0, page);
            }
        }, params);
    }

    @Override
    public void onAnnotAction(DM_Annot annot, boolean sync, boolean register, final DM_Event.EventCallback callback, AppParams params) {
        // Deletion keeps the annotation as the old value so undo can re-add it.
        DM_UndoItem undoItem = new LINE_DeleteUndoItem(this);
        undoItem.mPageIndex = annot.getPage().getPageIndex();
        undoItem.setOldValue(annot);
        submitDeleteEvent(undoItem, sync, register, callback, params);
    }

    protected void submitDeleteEvent(DM_UndoItem undoItem, boolean sync, boolean register, final DM_Event.EventCallback callback, AppParams params) {
        // 102: delete event
        DM_Event event = new DM_Event(102);
        event.mPageIndex = undoItem.mPageIndex;
        event.mNM = undoItem.mNM;
        event.mUseOldValue = false;
        event.mUndoItem = undoItem;

        removeAnnot(event, sync, register, new TaggedResultAdapter<DM_Page, Void, Void>() {
            @Override
            public void onResult(boolean success, DM_Page page, Void unused, Void customData) {
                if (callback != null)
                    callback.onEvent(null, success, 0, page);
            }
        }, params);
    }

    @Override
    protected ArrayList<Path> createPaths(PageView pageView, DM_Annot annot) {
        // One path is built from the scaled width and from copies of the end points passed through
        // isPointInside. Its shape depends on the annotation's intent, for example whether arrow
        // heads are added.
        LINE_Annot lineAnnot = (LINE_Annot) annot;
        float lineWidth = pageView.convertScale(annot.getLineWidth());

        PointF p1 = new PointF();
        PointF p2 = new PointF();

        p1.set(lineAnnot.getStartPoint());
        p2.set(lineAnnot.getStopPoint());

        pageView.isPointInside(p1);
        pageView.isPointInside(p2);

        Path path = lineHelper.buildPath(annot.getIntent(), p1, p2, lineWidth);

        ArrayList<Path> paths = new ArrayList<Path>();
        paths.add(path);
        return paths;
    }

    @Override
    protected void transformPaths(PageView pageView, DM_Annot annot, Matrix matrix) {
        // The bounds are mapped through the matrix, passed through intersectsView and stored as
        // the new BBox.
        RectF rect = getViewRect(pageView, annot);
        matrix.mapRect(rect);
        pageView.intersectsView(rect);
        annot.setBBox(PdfUtil.toDmRectF(rect));

        // Scratch array reused for both end points, since Matrix.mapPoints transforms a float
        // array in place.
        float[] p = new float[]{0,0};
        LINE_Annot lineAnnot = (LINE_Annot) annot;

        PointF pf1 = lineAnnot.getStartPoint();
        PointF pf2 = lineAnnot.getStopPoint();
        pageView.isPointInside(pf1);
        pageView.isPointInside(pf2);

        // Each point goes through isPointInside, the matrix and then isPointOnPage, the same order
        // used when a drag is committed.
        p[0] = pf1.x; p[1] = pf1.y; matrix.mapPoints(p); pf1.set(p[0], p[1]);
        pageView.isPointOnPage(pf1);
        p[0] = pf2.x; p[1] = pf2.y; matrix.mapPoints(p); pf2.set(p[0], p[1]);
        pageView.isPointOnPage(pf2);
    }

    @Override
    protected void restoreAnnotView() {
        // Clearing the snapshot and mModified means a later setAnnotVisible takes the default
        // path.
        mAnnotSnapshot = null;
        mEditAnnot = null;
        mModified = false;
    }

    @Override
    protected void invalidateView() {
        // Only the current line annotation gets the property bar; other types return early.
        DM_Annot annot = mDocManager.getDocument().getCurrentAnnot();
        if (annot == null) return;
        if (!annot.getType().equals("Line")) return;

        // Buttons are rebuilt first so the helper shows the permissions of the annotation selected
        // right now.
        updateToolbarButtons();
        mPropertyBarHelper.setButtons(toolbarButtons);

        RectF rect = annot.getBBox().toRectF();
        mDocManager.convertPdfRectToPageViewRect(annot.getPage().getPageIndex(), rect);
        mDocManager.isRectInPage(annot.getPage().getPageIndex(), rect);

        mPropertyBarHelper.show(rect);
        // Item ids match updateToolbarButtons: 3 comment, 4 reply, 2 delete, 6 edit properties.
        mPropertyBarHelper.setItemListener(new PropertyBarHelper.PropertyItemListener() {
            @Override
            public void onItemSelected(int itemIndex) {
                if (mEditAnnot == null) return;
                switch (itemIndex) {
                    case 3: {
                        // Selection is cleared before the popup opens, while mEditAnnot still
                        // refers to the annotation the popup is for.
                        mDocManager.getDocument().setCurrentAnnot(null, true);
                        AnnotPopupHelper.showComment(mEditAnnot);
                        break;
                    }
                    case 4: {
                        mDocManager.getDocument().setCurrentAnnot(null, true);
                        AnnotPopupHelper.showReply(mEditAnnot);
                        break;
                    }
                    // Delete runs only while the edited annotation is still the current one, so a
                    // stale bar can't remove another annotation.
                    case 2: {
                        if (mEditAnnot != mDocManager.getDocument().getCurrentAnnot())
                            break;
                        onAnnotAction(mEditAnnot, true, false, null, null);
                        break;
                    }
                    // Editing ends and the property bar opens in place of the item bar.
                    case 6: {
                        endAnnotEdit();
                        showPropertyBar(1L);
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void endAnnotEdit() {
        // The listener is removed before dismissing, so no late item selection reaches the old
        // annotation.
        mPropertyBarHelper.setItemListener((PropertyBarHelper.PropertyItemListener) null);
        mPropertyBarHelper.dismiss();
    }

    @Override
    protected long getPropertyMask() {
        // The property mask shown for lines comes straight from the geometry helper.
        return lineHelper.getLineCode();
    }

    @Override
    protected void fillPropertyBar(PropertyBar propBar) {
        // The item arrays are class fields of PropertyBar, so they are copied before slot 0 is
        // replaced with the default color of the current intent's editor.
        if (mDocManager.getDocument() != null && mDocManager.getDocument().getCurrentAnnot() != null) {
            DM_Annot annot = mDocManager.getDocument().getCurrentAnnot();
            if (annot.getIntent().equals("LineArrow")) {
                // "LineArrow" annotations get the arrow item set; any other intent gets the plain
                // line set.
                int []arrowBar = new int[PropertyBar.LINE_ARROW_ITEMS.length];
                System.arraycopy(PropertyBar.LINE_ARROW_ITEMS, 0, arrowBar, 0, arrowBar.length);
                arrowBar[0] = getPropertyListener().getDefaultColor();

                propBar.setItems(arrowBar);
            } else {
                int[] lineBar = new int[PropertyBar.LINE_ITEMS.length];
                System.arraycopy(PropertyBar.LINE_ITEMS, 0, lineBar, 0, lineBar.length);
                lineBar[0] = getPropertyListener().getDefaultColor();

                propBar.setItems(lineBar);
            }
        }
        // The base class runs even when no annotation is current, in which case no items are set
        // here.
        super.fillPropertyBar(propBar);
    }

    // Button ids: 6 edit properties, 3 comment, 4 reply, 2 delete.
    protected void updateToolbarButtons() {
        // Buttons are added in the order edit, comment, reply, delete. Another user's annotation
        // in a document that allows adds gives [3, 4]. An own annotation with add permission gives
        // [6, 3, 4, 2] when the descriptor's page value isn't 3.
        DM_Annot annot = mDocManager.getDocument().getCurrentAnnot();
        if (annot == null) return;
        boolean reply = PdfUtil.isAnnotNotOwnedByUser(mDocManager.getDocument(), annot);
        toolbarButtons.clear();
        // Edit and delete both need the annotation to belong to the user and annotations to be
        // addable.
        if (!reply && mDocManager.getDocument().canAddAnnot()) {
            toolbarButtons.add(6);
        }
        // Comment and reply are offered only when the descriptor's page value isn't 3, and reply
        // also needs add permission.
        if (mDocManager.getDocument().getFileDescriptor().page != 3) {
            toolbarButtons.add(3);
            if (mDocManager.getDocument().canAddAnnot()) {
                toolbarButtons.add(4);
            }
        }
        if (!reply && mDocManager.getDocument().canAddAnnot()) {
            toolbarButtons.add(2);
        }
    }

    /**
     * Empties the button list until updateToolbarButtons refills it on the next invalidateView.
     */
    public void clearToolbarButtons() {
        toolbarButtons.clear();
    }

    @Override
    public boolean isAnnotSupported(DM_Annot annot) {
        // Every annotation passed in is reported as supported, with no check on its type.
        return true;
    }
}
