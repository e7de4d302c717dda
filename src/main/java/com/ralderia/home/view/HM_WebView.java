/*
 * Wraps a JavaScript-enabled web view and a small bottom-right icon in a relative layout, and
 * reports toolbar and page events to one registered listener. On phones, a touch on the page shows
 * the icon and tells the listener to hide its toolbar. Tapping the icon hides it again and asks
 * the listener to show the toolbar, so the two events alternate. On tablets both paths are skipped
 * and the icon stays hidden. Page starts are forwarded to the listener whenever one is set.
 */
package com.ralderia.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralderia.app.logger.AppLog;
import com.readdle.PDFExpert5.R;

public class HM_WebView extends RelativeLayout {
	private ImageView mToolbarIcon;
	/**
	 * Receives toolbar and page events. The touch and icon-click paths call it directly, so on
	 * phones it must be set through setLoadWebListener before the first touch or tap.
	 */
	private IWebViewEventListener mEventListener;

	public interface IWebViewEventListener {
		public void onToolbarShow();

		public void onToolbarHide();

		public void onPageStarted(String url);
	}

	public void setHomeUrl(String mHomeUrl) {
		this.mHomeUrl = mHomeUrl;
	}

	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public void goBack() {
		mWebView.goBack();
		resetBtnState();
	}

	public void resetBtnState() {

	}

	private MyWebView mWebView;
	private Context mContext;
	private String mHomeUrl;
	private boolean isPad;

	public HM_WebView(Context context, final boolean isPad) {
		super(context);
		mContext = context;
		this.isPad = isPad;
		mWebView = new MyWebView(mContext);
		mWebView.setId(R.id.migu_webview_webview);
		initWebview();

		mToolbarIcon = new ImageView(mContext);
		LayoutParams layoutparams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Keeps the icon 20 pixels in from the right and bottom edges; these margins are raw
		// pixels, not density-independent units.
		layoutparams.rightMargin = 20;
		layoutparams.bottomMargin = 20;
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mToolbarIcon.setLayoutParams(layoutparams);
		mToolbarIcon.setImageResource(R.drawable._future_migu_show);
		mToolbarIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!isPad) {
					mToolbarIcon.setVisibility(View.GONE);
					mEventListener.onToolbarShow();
				}
			}

		});
		// Starts hidden; only a touch on the web view on a phone makes it visible.
		mToolbarIcon.setVisibility(View.GONE);
		addView(mToolbarIcon);
		resetBtnState();
	}

	private void initWebview() {
		final boolean isPads = isPad;
		android.widget.RelativeLayout.LayoutParams webview_params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		webview_params.addRule(RelativeLayout.ABOVE, R.id.migu_webview_toolbar);
		webview_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mWebView.setLayoutParams(webview_params);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setTouchListener(new MyWebView.ITouchListener() {

			@Override
			public void onTouch() {
				if (!isPads) {
					mToolbarIcon.setVisibility(View.VISIBLE);
					mEventListener.onToolbarHide();
				}
			}

		});
		// JavaScript is enabled, and scripts may open windows without a user gesture.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		addView(mWebView);
	}

	protected class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Logs each URL, then forwards it; unlike the touch paths, this callback also works
			// when no listener is set.
			AppLog.debug("url", url);
			if(mEventListener!=null){
				mEventListener.onPageStarted(url);
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			resetBtnState();

		}

	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	public void setLoadWebListener(IWebViewEventListener listener) {
		mEventListener = listener;
	}

}
