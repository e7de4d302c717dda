/*
 * Feeds every touch to a GestureDetector before normal paging. A single tap calls performClick, so
 * an OnClickListener on the pager fires while swipes still turn pages.
 */
package com.ralderia.home.photo2pdf.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The pager of one document row (the document, then its actions). A tap on it is a click of the
 * pager, which a plain ViewPager never reports.
 */
public class BrowserViewPager extends ViewPager {

    private GestureDetector mTapDetector;

    public BrowserViewPager(Context context) {
        super(context);
        init(context);
    }

    public BrowserViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // performClick returns whether a click listener ran.
                return performClick();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector's result is ignored and super always handles the event, so a tap never
        // interrupts paging.
        mTapDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
