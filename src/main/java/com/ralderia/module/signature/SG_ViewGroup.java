/*
 * Lays out its children as pages, each one full view height, stacked top to bottom, and moves
 * between them with an animated vertical scroll. scrollToPage starts a Scroller run, computeScroll
 * applies each step while drawing, and onScrollChanged notifies a one-shot listener when the
 * offset lands on the first or second page.
 */
package com.ralderia.module.signature;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

class SG_ViewGroup extends ViewGroup {
	private Context context;
	private Scroller scroller;
	private int currentPage;
	private ScrollFinishListener scrollFinishListener;

	public SG_ViewGroup(Context context) {
		this(context, null);
	}

	public SG_ViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initScroller();
	}

	private void initScroller() {
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
		scroller = new Scroller(context);
	}

	/**
	 * Returns early from scrollToPage when currentPage is already 0, which is its starting value.
	 */
	public void showFirstPage(int totalLength, int visibleLength) {
		scrollToPage(0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = getChildAt(i);
			childView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			invalidate();
		}
	}

	// Stacks the children vertically, one full view height each
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childTop;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = getChildAt(i);

			// Each page is one view height tall, so with a height of 600, child 2 spans 1200 to
			// 1800.
			childTop = getHeight() * i;
			int childRight = r;
			int childBottom = childTop + getHeight();
			childView.layout(l, childTop, childRight, childBottom);
		}
	}

	private void scrollToPage(int page) {
		if (currentPage == page) {
			return;
		}
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
 
		// Example: with a height of 600, page 1 and scrollY 0, dy is 600 and the scroll lasts 600
		// ms, one millisecond per pixel.
		int dy = getHeight() * page - getScrollY();
		scroller.startScroll(0, getScrollY(), 0, dy, Math.abs(dy));
		invalidate();
		currentPage = page;
	}

	@Override
	public void computeScroll() {
		// The framework calls this while drawing. postInvalidate requests another frame until the
		// Scroller reports it has finished.
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener fires at most once, when the offset is exactly 0 or one view height, and is
		// then cleared.
		if (scrollFinishListener != null && (getScrollY() == 0 || getScrollY() == getHeight())) {
			scrollFinishListener.onScrollFinished();
			scrollFinishListener = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claims every touch that reaches this group, so gestures that no child handles stop here.
		return true;
	}

	public interface ScrollFinishListener {
		public void onScrollFinished();
	}

}
