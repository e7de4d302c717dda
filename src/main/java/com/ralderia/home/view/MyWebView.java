/*
 * Reports the start of each touch on the page to a listener, then lets the web view handle the
 * touch as usual.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Web view that tells a listener when the user touches the page.
 */
class MyWebView extends WebView
{
	interface ITouchListener
	{
		void onTouch();
	}

	private ITouchListener mTouchListener;

	public MyWebView(Context context)
	{
		super(context);
	}

	public void setTouchListener(ITouchListener listener)
	{
		mTouchListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only ACTION_DOWN counts, so one gesture triggers the listener once.
		if (event.getAction() == MotionEvent.ACTION_DOWN && mTouchListener != null)
			mTouchListener.onTouch();
		return super.onTouchEvent(event);
	}
}
