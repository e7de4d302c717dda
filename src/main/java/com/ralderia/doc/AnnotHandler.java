/*
 * Contract for a plug-in that handles one kind of annotation. ToolManager registers it under
 * getName. It draws on the view and on pages, answers touches, does hit tests and bounds, and
 * shows, selects and acts on annotations. Events addressed to it by name reach it through
 * handleEvent.
 */
package com.ralderia.doc;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_RectF;

public interface AnnotHandler {
    String getName();

    void onDocEvent(int eventType, AnnotProperties props, boolean async, boolean force, DM_Event.EventCallback callback,
                    AppParams params);

    void drawOnView(DocView docView, Canvas canvas);

    void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot);

    void onAnnotEvent(DM_Annot annot, AnnotProperties props, boolean async, boolean force, DM_Event.EventCallback callback,
                      AppParams params);

    boolean onTouchView(DocView docView, MotionEvent event, MotionEvent downEvent, int pointerIndex, PointF point);

    /**
     * ToolManagerImpl.onTouchPage calls this with a null annot and tries handlers in the order
     * their names were registered; the first true stops the chain.
     */
    boolean onTouchPage(PageView pageView, MotionEvent event, MotionEvent downEvent, int pointerIndex, PointF pagePoint, DM_Annot annot);

    boolean isAnnotSupported(DM_Annot annot);

    boolean hitTest(DM_Annot annot, PointF point);

    DM_RectF getBounds(DM_Annot annot);

    int handleEvent(int eventCode, AppParams input, AppParams output);

    void setAnnotVisible(DM_Annot annot, boolean visible);

    void setAnnotSelected(DM_Annot annot, boolean selected);

    void onAnnotAction(DM_Annot annot, boolean async, boolean force, DM_Event.EventCallback callback, AppParams params);
}
