/*
 * Forwards each scroll offset change to an optional listener, passing the new offsets l and t and
 * the previous ones oldl and oldt.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view that reports every scroll position change to a listener.
 */
public class ObserveScrollView extends ScrollView
{
	public interface ScrollListener
	{
		void scrollOritention(int l, int t, int oldl, int oldt);
	}

	private ScrollListener mScrollListener;

	public ObserveScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScrollListener(ScrollListener listener)
	{
		mScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Called after super, so the view's own scroll handling is done before the listener runs.
		if (mScrollListener != null)
			mScrollListener.scrollOritention(l, t, oldl, oldt);
	}
}
