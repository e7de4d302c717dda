package com.ralderia.security.rms.watermark;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Interaction tool on a WatermarkView: shown, drawn, fed touch events and hidden over its
 * lifetime.
 */
public interface WatermarkTool {

    void onShow();

    void onDraw(Canvas canvas, WatermarkParams2 currentWatermark);

    void onSelect(WatermarkParams2 currentWatermark);

    /**
     * Returns whether the touch event was consumed.
     */
    boolean onTouchEvent(WatermarkView view, MotionEvent event, int action, float pageRatio, float pageX);

    void onUpdate(WatermarkParams2 currentWatermark);

    void onReset();

    void onHide();
}
