/*
 * Lifecycle and input callbacks for a watermark editing tool: show, hide and reset; draw, select
 * or update the current watermark; and handle touches given a view, page ratio and page x.
 */
package com.ralderia.security.rms.watermark;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface WatermarkTool {

    void onShow();

    void onDraw(Canvas canvas, WatermarkItem currentWatermark);

    void onSelect(WatermarkItem currentWatermark);

    boolean onTouchEvent(WatermarkView view, MotionEvent event, int action, float pageRatio, float pageX);

    void onUpdate(WatermarkItem currentWatermark);

    void onReset();

    void onHide();
}
