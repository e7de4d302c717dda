/*
 * A horizontal ProgressBar, 3 dp tall, is laid over the web view's top edge and driven from the
 * chrome client's progress callback.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * Web view with a thin loading bar along its top edge; the bar follows the page progress and
 * hides when the page is loaded.
 */
public class HM_ProgressWebView extends WebView
{
	private ProgressBar mProgressBar;

	public HM_ProgressWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setMax(100);
		// Absolute layout params at x 0, y 0 pin the bar to the top-left of the web view.
		mProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HM_ViewHolder.dp(context, 3), 0, 0));
		addView(mProgressBar);
		// This call goes through the override below, so the bar is updated even when no caller
		// installs a client.
		setWebChromeClient(new WebChromeClient());
	}

	@Override
	public void setWebChromeClient(final WebChromeClient client)
	{
		// The given client is wrapped, and only its onProgressChanged is forwarded, after the bar
		// has been updated.
		super.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				mProgressBar.setProgress(newProgress);
				mProgressBar.setVisibility(newProgress >= 100 ? GONE : VISIBLE);
				if (client != null)
					client.onProgressChanged(view, newProgress);
			}
		});
	}
}
