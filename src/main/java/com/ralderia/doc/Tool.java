/*
 * Contract for an interactive tool that ToolManager keeps by getName. It draws on the view and on
 * pages, takes touches, and receives onActivate and onDeactivate when it becomes or stops being
 * current. ToolManagerImpl sets the read mode to its correspondingReadState when that is above 0.
 */
package com.ralderia.doc;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;

import java.util.ArrayList;

public interface Tool {
    void onDraw(DocView view, Canvas canvas);

    void onDraw(PageView pageView, Canvas canvas);

    boolean onTouchEvent(DocView view, MotionEvent event, MotionEvent frameEvent,
                         int pointerIndex, PointF point);

    boolean onTouchEvent(PageView pageView, MotionEvent event, MotionEvent frameEvent,
                         int pointerIndex, PointF point);

    String getName();

    int correspondingReadState();

    void onActivate();

    void onDeactivate();

    String getDisplayName();

    ArrayList<Integer> getDisplayIcons();

    int handleEventFromJni(int eventCode, AppParams input, AppParams output);
}
