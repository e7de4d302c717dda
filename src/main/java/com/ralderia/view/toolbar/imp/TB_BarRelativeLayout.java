/*
 * Root container of a TB_DefaultBar. It forwards its measure and layout passes to the bar, so the
 * bar can respace its items once the real size is known. By default it also swallows touches.
 * Measure and layout need the bar, and only the constructor that takes a TB_DefaultBar sets it.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TB_BarRelativeLayout extends RelativeLayout {
    /**
     * True from the start, so a new bar consumes every touch until setConsumeTouch(false) is
     * called.
     */
    private boolean consumeTouch = true;
    private TB_DefaultBar bar;

    public TB_BarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TB_BarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TB_BarRelativeLayout(Context context, TB_DefaultBar defaultBar) {
        super(context);
        bar = defaultBar;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure, so the bar's own measured size is available to the hook.
        bar.onBarMeasured(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Called before super.onLayout, so changes the bar makes to the center section come before
        // the children are positioned.
        bar.onBarLayout(left, top, right, bottom);
        super.onLayout(changed, left, top, right, bottom);
    }

    // Swallows touches so they don't reach views below the bar.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (consumeTouch) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * False hands touches to RelativeLayout's default handling, letting them through.
     */
    public void setConsumeTouch(boolean consume) {
        consumeTouch = consume;
    }
}
