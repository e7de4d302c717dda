/*
 * Annotation handler for the pins of one PinToolHandler, named after its plugin. It sizes each
 * pin's box from the normal icon, centered on the pin point, and hit-tests touches against the
 * tool's pin list. A hit pin becomes the document's current annotation, and the owning
 * JSCorePinTool is told when a pin is activated or deactivated. Most other overrides are empty or
 * return null, 0 or false.
 */
package com.ralderia.module.jscore;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.AnnotPropertyEditor;
import com.ralderia.doc.model.BaseAnnotHandler;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.annot.AnnotRectUtil;

import java.util.ArrayList;

class PinAnnotHandler extends BaseAnnotHandler
{

    JSCorePinTool owner;
    PinToolHandler pinTool;

    PinAnnotHandler(JSCorePinTool _owner, PinToolHandler _pinTool) {
        // The handler is registered under the plugin name, the same String that getName returns
        // and that each pin's getType returns.
        super(_pinTool.pluginName);
        owner = _owner;
        pinTool = _pinTool;
    }

    @Override
    public String getName() {
        return pinTool.pluginName;
    }

    @Override
    public void drawOnView(DocView docView, Canvas canvas) {

    }

    @Override
    protected ArrayList<Path> createPaths(PageView pageView, DM_Annot annot) {
        return null;
    }

    @Override
    protected void transformPaths(PageView pv, DM_Annot annot, Matrix toScreen) {
    }

    @Override
    public boolean onTouchView(DocView docView, MotionEvent motionEvent, MotionEvent motionEvent1, int i, PointF pointF) {
        return false;
    }

    @Override
    protected AnnotPropertyEditor getPropertyListener() {
        return null;
    }

    @Override
    protected void invalidateView() {
    }

    @Override
    protected void endAnnotEdit() {
    }

    @Override
    protected void restoreAnnotView() {
    }

    @Override
    protected long getPropertyMask() {
        return 0;
    }

    @Override
    public DM_RectF getBounds(DM_Annot annot) {
        // Every annotation passed here is cast to JSC_PinAnnot, so any other kind throws
        // ClassCastException.
        JSC_PinAnnot pin = (JSC_PinAnnot) annot;
        // the box has the icon's size, centered on the pin point

        BitmapDrawable bitmapDrawable = pinTool.getNormalIcon();
        // getNormalIcon returns null until its background load has finished, so until then the box
        // is empty and hitTest matches nothing.
        if(bitmapDrawable == null || bitmapDrawable.getBitmap() == null)
            return  new DM_RectF();

        int bw = bitmapDrawable.getBitmap().getWidth();
        int bh = bitmapDrawable.getBitmap().getHeight();
        RectF r = new RectF(0, 0, bw, bh);
        int p = annot.getPage().getPageIndex();
        // r is passed through mDocManager.hitTestScreenRect for the pin's page before it is
        // placed, so the box takes whatever size that call leaves in r.
        mDocManager.hitTestScreenRect(p, r);
        DM_RectF m = new DM_RectF(r);
        m.offsetTo(pin.mX, pin.mY);
        m.offset(-m.width()/2, -m.height()/2);
        return m;
    }

    @Override
    public boolean hitTest(DM_Annot annot, PointF pt) {
        return getBounds(annot).contains(pt.x, pt.y);
    }

    @Override
    public boolean isAnnotSupported(DM_Annot annot) {
        return true;
    }

    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotProperties properties, boolean flag, boolean otherFlag, DM_Event.EventCallback callback, AppParams params) {
    }

    @Override
    public void onAnnotAction(DM_Annot annot, boolean flag, boolean otherFlag, DM_Event.EventCallback callback, AppParams params) {
    }

    @Override
    public void setAnnotSelected(DM_Annot annot, boolean flag) {
        // The flag is ignored: the annotation is remembered as mEditAnnot, the whole view is
        // invalidated, and the owner learns which pin became active, by page index and point.
        mEditAnnot = annot;
        mDocManager.invalidate(null);

        JSC_PinAnnot pin = (JSC_PinAnnot) mEditAnnot;
        PointF pt = new PointF(pin.mX, pin.mY);

        owner.fireActivePin(pinTool, pin.mPageObjNum, pt);
    }

    @Override
    public void setAnnotVisible(DM_Annot annot, boolean flag) {
        // This reads the pin stored by setAnnotSelected rather than the argument, clears it, and
        // reports that pin to the owner as inactive.
        JSC_PinAnnot pin = (JSC_PinAnnot) mEditAnnot;

        mEditAnnot = null;
        PointF pt = new PointF(pin.mX, pin.mY);

        owner.fireUnActivePin(pinTool, pin.mPageObjNum, pt);
    }

    @Override
    public void onDocEvent(int type, AnnotProperties properties, boolean flag, boolean otherFlag, DM_Event.EventCallback callback, AppParams params) {
    }

    @Override
    public boolean onTouchPage(PageView pageView, MotionEvent motionEvent, MotionEvent motionEvent1, int eventAction, PointF point, DM_Annot annot) {
        // Only actions 100 and 101 are handled; any other action returns false without touching
        // the selection.
        final int ACTION_START = 100;
        final int ACTION_BEFORE_UP = 101;
        switch (eventAction) {
            case ACTION_START:
            case ACTION_BEFORE_UP: {
                // pt is a copy, so isPointOnPage cannot change the caller's point.
                PointF pt = new PointF(point.x, point.y);
                pageView.isPointOnPage(pt);
                JSC_PinAnnot pin = hitTestPin(pageView, pt);
                if (pin != null) {
                    // A hit pin becomes current only if it is not current already, and returning
                    // true consumes the touch.
                    if (pin != mDocManager.getDocument().getCurrentAnnot())
                        mDocManager.getDocument().setCurrentAnnot(pin, true);
                    return true;
                } else {
                    DM_Annot currentAnnot = mDocManager.getDocument().getCurrentAnnot();
                    // A miss clears the selection only when the current annotation is one of this
                    // plugin's pins. The reference comparison works because pins report the very
                    // String this handler returns from getName.
                    if (currentAnnot != null)
                        if (currentAnnot.getType() == getName())
                            mDocManager.getDocument().setCurrentAnnot(null, true);

                }
                break;
            }
        }

        return false;
    }

    JSC_PinAnnot hitTestPin(PageView pageView, PointF pt) {
        // Pins are tried in the order they were added, and the first whose box contains the point
        // wins.
        ArrayList<JSC_PinAnnot> pins = pinTool.pins;
        for (int i = 0; i < pins.size(); ++i) {
            JSC_PinAnnot p = pins.get(i);
            if (hitTest(p, pt)) {
                return p;
            }

        }
        return null;
    }

    @Override
    public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
        // Null annotations and those of other plugins are skipped; the rest runs only for the pin
        // in mEditAnnot on the page shown by pageView.
        if (annot == null)
            return;
        if (!annot.getType().equals(getName()))
            return;

        if (mEditAnnot == annot) {
            if (annot.getPage().getPageIndex() != pageView.getPageIndex())
                return;

            pageView.intersects(annot.getBBox().toRectF());

            AnnotRectUtil.getTransformedAnnotRect(pageView, annot, 0, 6, 0f, 0f);

            if (annot == mDocManager.getDocument().getCurrentAnnot()) {
                PdfUtil.swapRedBlueChannels(annot.getColor() | 0xff000000);
                annot.getOpacity();
            }
        }
    }

    @Override
    public int handleEvent(int type, AppParams source, AppParams result) {
        return 0;
    }
}
