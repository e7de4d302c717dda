/*
 * Handles signature-field annotations in the reader. It decides which annotations it accepts,
 * selects and deselects them on tap, outlines the selected one and shows a property bar with
 * verify and cancel actions. A tap with tool 100 in onTouchPage changes the document manager's
 * current annotation. setAnnotSelected posts an event whose asynchronous callback fills the
 * property bar, records selectedAnnot and repaints the box, and setAnnotVisible clears that state
 * again. drawOnPage paints the outline for selectedAnnot, and drawOnView moves the property bar to
 * the current annotation on every view draw.
 */
package com.ralderia.security.dsignature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.annot.widget.WG_Annot;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.PropertyBarHelper;

import java.util.ArrayList;

class DigitalSignatureAnnotHandler implements AnnotHandler {
    private Context context;
    private DigitalSignatureHandler callback;
    private ReaderCore reader;
    private Paint paint;
    /**
     * Set in the post-event callback just before the bar is shown, and cleared in setAnnotVisible;
     * drawOnPage outlines only this annotation.
     */
    private DM_Annot selectedAnnot;
    private PropertyBarHelper propertyBar;
    /**
     * Item ids handed to the property bar; the list is cleared and refilled each time a selection
     * succeeds.
     */
    private ArrayList<Integer> propertyIds;
    private int borderInset;
    private final int highlightColor = 0xFF4E4D4D;

    public DigitalSignatureAnnotHandler(Context context, DigitalSignatureHandler callback) {
        this.context = context;
        this.callback = callback;
        init();
    }

    private void init() {
        reader = AppCore.getInstance().getReadModule();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke uses the annotation scale and a dashed effect, so the selection outline is a
        // thin dashed box in highlightColor.
        paint.setStrokeWidth(AnnotationUtil.getScale());
        paint.setPathEffect(AnnotationUtil.getDashEffect());
        paint.setColor(highlightColor);

        propertyBar = reader.getHost().getPropertyBarHelper();
        propertyIds = new ArrayList<Integer>();
        // These two entries last only until the first successful selection, which clears the list
        // and adds ids 16 and 15.
        propertyIds.add(0, AnnotationUtil.verifyRes);
        propertyIds.add(1, AnnotationUtil.cancelRes);
    }

    @Override
    public String getName() {
        // Matches the "Widget2" type that drawOnView accepts alongside "Widget".
        return "Widget2";
    }

    @Override
    public boolean isAnnotSupported(DM_Annot annot) {
        // Only WG_Annot objects are filtered: a widget with any field type other than 7 is
        // rejected, while annotations of any other class are accepted.
        if (annot instanceof WG_Annot) {
            // only signature fields (field type 7)
            if (((WG_Annot) annot).getFieldType() != 7)
                return false;
        } else
            return true;

        return true;
    }

    @Override
    public DM_RectF getBounds(DM_Annot annot) {
        return annot.getBBox();
    }

    @Override
    public boolean hitTest(DM_Annot annot, PointF point) {
        // The bounding box is in PDF page space, so the point must already be converted, as
        // onTouchPage does with toPdfPoint before calling this.
        DM_RectF bbox = annot.getBBox();
        if (bbox.contains(point.x, point.y))
            return true;

        return false;
    }

    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotProperties properties, boolean undo, boolean redo,
                             DM_Event.EventCallback callback, AppParams params) {

    }

    @Override
    public void onAnnotAction(DM_Annot annot, boolean undo, boolean redo, DM_Event.EventCallback callback, AppParams params) {

    }

    @Override
    public int handleEvent(int eventType, AppParams in, AppParams out) {
        return 1;
    }

    @Override
    public void setAnnotSelected(final DM_Annot annot, final boolean selected) {
        // The page and annotation indexes travel in data slots 0 and 1 of a type-3 event.
        final int pageIndex = annot.getPage().getPageIndex();
        final int annotIndex = annot.getPage().getAnnotIndex(annot);
        DM_Event event = new DM_Event();
        event.mType = 3;
        event.mPageIndex = -1;
        event.mDatas.setValue(0, pageIndex);
        event.mDatas.setValue(1, annotIndex);

        reader.getToolManager().postEvent(3,
                "MelvevelDigitalSignature", event,
                reader.getReaderView().getDocManager(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event result,
                                                        boolean success, int errCode, DM_Page page) {
                        // Slot 2 of the result carries the outcome; -2 ends the callback without
                        // showing the bar or setting selectedAnnot.
                        if ((Integer) result.mDatas.getValue(2) == -2) {
                            AppLog.info("result", "-2");
                            return;
                        }
                        // Without this entitlement the callback also stops here, so no bar,
                        // outline or selectedAnnot is set.
                        if (!BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL)) {
                            return;
                        }
                        AppLog.info("result", "2");
                        propertyIds.clear();
                        // 16: verify, 15: cancel
                        propertyIds.add(0, 16);
                        propertyIds.add(1, 15);
                        propertyBar.setItems(propertyIds);
                        propertyBar.setItemClickListener(new PropertyBarHelper.PropertyItemListener() {
                            @Override
                            public void onItemClick(int id) {
                                // Both items clear the current annotation; verify first records a
                                // statistic and asks the DigitalSignatureHandler to show the
                                // result for this annotation.
                                if (id == 16) {
                                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SIGNATURE_VERIFY");
                                    callback.showVerifyResult(annot);
                                    reader.getReaderView().getDocManager().setCurrentAnnot(null, selected);

                                } else if (id == 15) {

                                    reader.getReaderView().getDocManager().setCurrentAnnot(null, selected);
                                }
                            }
                        });
                        PageView pageView = reader.getReaderView().getPageView(annot.getPage().getPageIndex());
                        selectedAnnot = annot;
                        if (pageView != null) {

                            // rect1 is mapped to page-view and then display coordinates to place
                            // the property bar, while bbox stays in page-view coordinates for
                            // repainting the page.
                            RectF rect1 = new RectF(annot.getBBox().toRectF());
                            new RectF(rect1);
                            reader.getReaderView().getPageView(annot.getPage().getPageIndex()).toPageViewRect(rect1);
                            reader.getReaderView().getPageView(annot.getPage().getPageIndex()).toDisplayRect(rect1);
                            RectF bbox = annot.getBBox().toRectF();
                            pageView.toPageViewRect(bbox);
                            // With an inset of 0, insetRect only rounds the box outward to whole
                            // pixels.
                            pageView.invalidate(insetRect(bbox, 0));
                            propertyBar.show(rect1);
                        }
                    }

                });

    }

    @Override
    public void setAnnotVisible(DM_Annot annot, boolean visible) {
        // Undoes the selection state built in the post-event callback, so drawOnPage stops drawing
        // the outline.
        propertyBar.dismiss();
        propertyIds.clear();
        selectedAnnot = null;
        PageView pageView = reader.getReaderView().getPageView(annot.getPage().getPageIndex());
        RectF bbox;
        if (pageView != null) {
            bbox = annot.getBBox().toRectF();
            pageView.toPageViewRect(bbox);
            // Growing by 10 pixels on each side repaints a margin around the box; for example a
            // page-view box (10.2, 20.7, 50.1, 60.9) rounds out to (10, 20, 51, 61) and becomes
            // (0, 10, 61, 71).
            pageView.invalidate(insetRect(bbox, 10));
        }
    }

    @Override
    public boolean onTouchView(DocView docView, MotionEvent motionEvent,
                               MotionEvent motionEvent2, int tool, PointF point) {
        return false;
    }

    @Override
    public boolean onTouchPage(PageView pageView, MotionEvent motionEvent,
                               MotionEvent motionEvent2, int tool, PointF point, DM_Annot annot) {
        PointF mappedPoint = new PointF(point.x, point.y);
        pageView.toPdfPoint(mappedPoint);
        // Tools 0 to 2 are never handled here, so other handlers can take those touches.
        switch (tool) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                break;
        }
        switch (tool) {
            case 100:
                // Tapping the current annotation again deselects it only when the tap is on
                // another page or outside its box; tapping any other annotation makes it current.
                // In both cases the touch is consumed.
                if (annot == reader.getReaderView().getDocManager().getCurrentAnnot()) {

                    if ((pageView.getPageIndex() != annot.getPage().getPageIndex())
                            || (!hitTest(annot, mappedPoint)))
                        reader.getReaderView().getDocManager().setCurrentAnnot(null, false);
                } else
                    reader.getReaderView().getDocManager().setCurrentAnnot(annot, false);
                return true;
            case 101:
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Scratch rectangles reused across calls; drawOnPage and drawOnView both overwrite tempRectF.
     */
    private RectF tempRectF = new RectF();
    private Rect tempRect = new Rect();

    /**
     * Rounds rect outward, then grows it by i on every side through a negative inset. The result
     * is always the shared tempRect, so each call overwrites the Rect returned by the one before,
     * and callers must use it before calling again.
     */
    private Rect insetRect(RectF rect, int i) {
        rect.roundOut(this.tempRect);
        this.tempRect.inset(-i, -i);
        return this.tempRect;
    }

    @Override
    public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
        // Only the selected annotation, and only on its own page, gets an outline.
        if ((selectedAnnot != annot) || (annot.getPage().getPageIndex() != pageView.getPageIndex()))
            return;

        tempRectF.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right,
                annot.getBBox().bottom);
        // The box is converted from PDF space to page-view pixels before it is rounded and drawn.
        pageView.toPageViewRect(tempRectF);
        Rect pagePuttedInsideRect = insetRect(tempRectF, borderInset);

        canvas.save();
        canvas.drawRect(pagePuttedInsideRect, paint);
        canvas.restore();
    }

    @Override
    public void drawOnView(DocView docView, Canvas canvas) {
        // Each view draw maps the current widget's box to display coordinates and moves the
        // property bar there, so the bar follows the annotation.
        DM_Annot annot = reader.getReaderView().getDocManager().getCurrentAnnot();
        if (annot != null) {
            // Both widget type names are accepted, including the name this handler reports from
            // getName.
            if ("Widget".equals(annot.getType())
                    || "Widget2".equals(annot.getType())) {

                tempRectF.set(annot.getBBox().left, annot.getBBox().top, annot.getBBox().right, annot
                        .getBBox().bottom);
                PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
                if (pageView != null) {
                    pageView.toPageViewRect(tempRectF);
                    // The box is converted to page-view and then display coordinates, the same
                    // mapping used to place the bar when it is first shown.
                    docView.toDisplayRect(pageView.getPageIndex(), tempRectF);
                    propertyBar.update(tempRectF);

                }
            }
        }
    }

    @Override
    public void onDocEvent(int type, AnnotProperties annotProperties, boolean undo, boolean redo,
                           DM_Event.EventCallback callback, AppParams out) {

    }

}
