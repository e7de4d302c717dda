package com.ralderia.home.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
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
		mProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HM_ViewHolder.dp(context, 3), 0, 0));
		addView(mProgressBar);
		setWebChromeClient(new WebChromeClient());
	}

	@Override
	public void setWebChromeClient(final WebChromeClient client)
	{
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

			// the caller's client also gets the page's title, script dialogs, file chooser and console messages
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				if (client != null)
					client.onReceivedTitle(view, title);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				return client != null && client.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
			{
				return client != null && client.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
			{
				return client != null && client.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
			{
				return client != null && client.onJsBeforeUnload(view, url, message, result);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
			{
				return client != null && client.onShowFileChooser(view, filePathCallback, fileChooserParams);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				return client != null && client.onConsoleMessage(consoleMessage);
			}
		});
	}
}
