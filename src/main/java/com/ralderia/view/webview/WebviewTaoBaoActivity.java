/*
 * Shows a web page whose URL arrives in the TAOBAO_URL extra, and sends payment and app-launch
 * links on to other activities. onCreate adds an agent parameter to the URL through addAgent and
 * loads it only when the scheme is http or https. loadWebvieUrl sets up the WebView, exposes
 * JsInterface to page scripts, and installs clients that route links, drive the progress bar and
 * start file choosing through openFile. The chosen file returns through onActivityResult to
 * whichever upload callback is waiting. webUrl acts as the home page: the back key, back press and
 * the JS close methods leave the activity only from that URL, and the key and JS paths need a
 * second request within 2000 ms, sharing exitTime.
 */
package com.ralderia.view.webview;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.BaseActivity;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.message.PushAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Implementing DownloadListener makes onDownloadStart receive every download the page triggers,
 * since loadWebvieUrl registers this activity as the listener.
 */
public class WebviewTaoBaoActivity extends BaseActivity implements DownloadListener {
	/**
	 * Intent extra key for the start URL, read once in onCreate.
	 */
	public static final String TAOBAO_URL = "TAOBAO_URL";
	private WebView mWebView;
	/**
	 * Holds the start URL after addAgent has changed it; back handling compares it by exact string
	 * equality with mWebView.getUrl().
	 */
	String webUrl = null;
	/**
	 * The URL that onResume and the file-chooser failure paths reload; onProgressChanged resets it
	 * to webUrl on every progress event.
	 */
	String tempWebUrl = null;
	private ProgressBar progressBar;
	/**
	 * Time in milliseconds of the last "press again to quit" toast, shared by onKeyDown and both
	 * JS close methods, so a first request on one path and a second on another within 2000 ms also
	 * finishes the activity.
	 */
	private long exitTime = 0;
	/**
	 * One intent reused by each openFile call; categories form a set, so adding CATEGORY_OPENABLE
	 * again does not duplicate it.
	 */
	Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
	private static final int FILECHOOSER_RESULTCODE = 31;
	/**
	 * Filled by the openFileChooser overloads, which deliver a single Uri.
	 */
	protected ValueCallback<Uri> mFileUploadCallbackFirst;

	/**
	 * Filled by onShowFileChooser, which delivers an array and takes priority in onActivityResult.
	 */
	protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
	/**
	 * Set by the JS close methods to drop repeat calls, and cleared by link routing, load errors,
	 * progress events, onResume and onActivityResult.
	 */
	private boolean isJsFastClick;//防止二次点击
	/**
	 * Set in openFile and read once in onResume, so returning from the chooser does not reload the
	 * page and lose the pending upload.
	 */
	private boolean fileChooserPending = false;//正在选择文件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_taobao);
		initView();
		PushAgent.getInstance(this).onAppStart();
		webUrl = getIntent().getStringExtra(TAOBAO_URL);
		addAgent();
		// Copied after addAgent, so reloads keep the agent parameter.
		tempWebUrl = webUrl;
		// A null or empty URL gives a null scheme, and equalsIgnoreCase on null is false, so it
		// falls through to the error toast.
		String scheme = StringUtil2.isNotEmpty(webUrl) ? Uri.parse(webUrl).getScheme() : null;
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			//对微信以及支付宝进行拦截
			loadWebvieUrl(webUrl);
		} else {
			// For any other scheme nothing loads; the activity stays open with an empty WebView.
			AppCore.getInstance().getToast().showToast(AppResource.getResourceString(AppResource.R2.string,
					"fx_string_errpage",R.string.fx_string_errpage));
		}
	}

	@Override
	public void initView() {
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		mWebView = (WebView) findViewById(R.id.webview_wechat);
		try{
			// Runs before anything loads; a failure is only logged so that the view can still be
			// used.
			clearWebViewCache(mWebView);
		}catch (Exception e){
			LogUtil.log("fx_webview","清除缓存失败");
		}
	}

	@Override
	public void initHead() {

	}

	@Override
	public void initData() {

	}

	/**
	 * 加载Web页面
	 *
	 * @param url
	 */
	private void loadWebvieUrl(final String url) {
		WebSettings webSettings = mWebView.getSettings();
		// 设置缓存模式等操作
		String catchDir = getFilesDir().getAbsolutePath() + "/webcache"; // 设置缓存路径
		mWebView.getSettings().setDatabasePath(catchDir);
		mWebView.getSettings().setAppCachePath(catchDir);
		mWebView.getSettings().setAppCacheEnabled(true);
		webSettings.setJavaScriptEnabled(true);//允许使用js
		webSettings.setBlockNetworkImage(false);
		webSettings.setAllowFileAccess(true); // 设置可以访问文件
		webSettings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
		webSettings.setAppCacheMaxSize(8 * 1024 * 1024); // 缓存最多可以有8M
		webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath()); // 设置缓存路径
		webSettings.setAllowFileAccess(true); // 设置可以访问文件
		webSettings.setAppCacheEnabled(true); // 开启 Application Caches 功能
		mWebView.setDownloadListener(this);
		// Page scripts reach JsInterface as the global AndroidWebView, and only its
		// @JavascriptInterface methods can be called.
		mWebView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				isJsFastClick = false;
				// Returns true even when no activity handles the link, so the WebView never tries
				// to load this scheme as a page.
				if (url.startsWith("weixin://wap/pay?")) {
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						e.printStackTrace();
						AppCore.getInstance().getToast().showToast("请检查微信是否安装登录");
					}
					return true;
				} else if (url.contains("alipays://platformapi")) {
					try {
						Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
						startActivity(i);
						return true;
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						e.printStackTrace();
						AppCore.getInstance().getToast().showToast("请检查支付宝是否安装登录");
						return false;
					}
				} else if (parseScheme(url)) {
					try {
						// Parses an intent: URI. BROWSABLE is added and the component and selector
						// cleared so the URI cannot name a specific component directly.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						startActivity(intent);
						return true;
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						e.printStackTrace();
						AppCore.getInstance().getToast().showToast("未知因素，请重试");
						//本地没有安装app无法处理这个请求
						return false;
					}
				} else {
					//其它一般情况网页跳转
					return false;
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				isJsFastClick = false;
				progressBar.setVisibility(View.GONE);
				mWebView.getSettings().setJavaScriptEnabled(true);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				isJsFastClick = false;
				progressBar.setVisibility(View.GONE);
				mWebView.getSettings().setJavaScriptEnabled(true);
			}

			// Of the three error callbacks, only this older overload also shows a toast.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				isJsFastClick = false;
				progressBar.setVisibility(View.GONE);
				mWebView.getSettings().setJavaScriptEnabled(true);
				AppCore.getInstance().getToast().showToast("网页加载失败");
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				isJsFastClick = false;
				// Cancelling aborts the load of any page with a certificate error instead of
				// proceeding.
				handler.cancel();
			}


			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				isJsFastClick = false;
				tempWebUrl = webUrl;
				// The bar shows until progress reaches 100; for example, 40 sets the bar to 40 and
				// keeps it visible.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
			}

			// These overloads carry no @Override and are found by name on older runtimes; each one
			// stores a single-Uri callback.
			public void openFileChooser(ValueCallback<Uri> valueCallback) {
				mFileUploadCallbackFirst = valueCallback;
				openFile();
			}

			public void openFileChooser(ValueCallback valueCallback, String acceptType) {
				mFileUploadCallbackFirst = valueCallback;
				openFile();
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType,
										String capture) {
				mFileUploadCallbackFirst = valueCallback;
				openFile();
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
											 WebChromeClient.FileChooserParams fileChooserParams) {
				mFileUploadCallbackSecond = filePathCallback;
				openFile();
				// Returning true takes ownership of filePathCallback, which onActivityResultAboveL
				// must later invoke once and then clear.
				return true;
			}
		});
	}

	private void openFile() {
		contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentIntent.setType("*/*");
		// Set before the chooser starts, because the onResume that follows the chooser's result
		// checks this flag.
		fileChooserPending = true;
		startActivityForResult(Intent.createChooser(contentIntent, "File Browser"), FILECHOOSER_RESULTCODE);
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			// Only a page whose URL equals webUrl exactly counts as home; any extra fragment or
			// redirect makes the press go back in history instead.
			if (mWebView.getUrl().equals(webUrl)) {
				super.onBackPressed();
			} else {
				mWebView.goBack();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	// 复写onKeyDown方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			if (mWebView.getUrl().equals(webUrl)) {
				// Double-press rule: a press at t=0 shows the toast and records exitTime, a press
				// at t=1500 finishes, and a press at t=2500 shows the toast again.
				if ((System.currentTimeMillis() - exitTime) > 2000L) {
					AppCore.getInstance().getToast().showTimedToast(AppResource.getString("fx_string_press_again_quit_app",
							R.string.fx_string_press_again_quit_app), 100);
					exitTime = System.currentTimeMillis();
					return false;
				} else {
					clearWebViewCache(mWebView);
					finish();
					overridePendingTransition(R.anim.activity_to_activity_push_right_in,
							R.anim.activity_to_activity_push_right_out);
				}
			} else {
				mWebView.goBack();
				return true;
			}
		} else {
			// Reached when there is no history or mWebView is null, and it uses the same
			// double-press timing.
			if ((System.currentTimeMillis() - exitTime) > 2000L) {
				AppCore.getInstance().getToast().showTimedToast(AppResource.getString("fx_string_press_again_quit_app",
						R.string.fx_string_press_again_quit_app), 100);
				exitTime = System.currentTimeMillis();
				return false;
			} else {
				clearWebViewCache(mWebView);
				finish();
				overridePendingTransition(R.anim.activity_to_activity_push_right_in,
						R.anim.activity_to_activity_push_right_out);
			}
		}
		return true;
	}


	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// Downloads are not saved here; the URL goes to any activity that can view it.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		isJsFastClick = false;
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			if (requestCode == FILECHOOSER_RESULTCODE) {
				// A result with no waiting callback reloads the page instead of delivering the
				// file.
				if (null == mFileUploadCallbackFirst && null == mFileUploadCallbackSecond) {
					AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
					mWebView.loadUrl(tempWebUrl);
					return;
				}
				// Null when the chooser was cancelled or returned no intent, and the page then
				// receives null, meaning no file.
				Uri result = (null == intent || resultCode != RESULT_OK) ? null : intent.getData();
				if (null != mFileUploadCallbackSecond) {
					onActivityResultAboveL(requestCode, resultCode, intent);
				} else if (null != mFileUploadCallbackFirst) {
					mFileUploadCallbackFirst.onReceiveValue(result);
					mFileUploadCallbackFirst = null;
				} else if (null == mFileUploadCallbackFirst && null == mFileUploadCallbackFirst) {
					AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
					mWebView.loadUrl(tempWebUrl);
					return;
				}
			} else {
				// Any other request code reloads the page and answers a waiting upload callback
				// with null so the page does not wait forever.
				mWebView.loadUrl(tempWebUrl);
				if (null != mFileUploadCallbackFirst) {
					mFileUploadCallbackFirst.onReceiveValue(null);
					mFileUploadCallbackFirst = null;
				} else if (null != mFileUploadCallbackSecond) {
					mFileUploadCallbackSecond.onReceiveValue(null);
					mFileUploadCallbackSecond = null;
				}
			}

		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + WebviewTaoBaoActivity.this.getClass() + e.getMessage());
			e.printStackTrace();
			AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
			mWebView.loadUrl(tempWebUrl);
			return;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		try {
			if (requestCode == FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond != null) {
				Uri[] results = null;
				if (resultCode == RESULT_OK && requestCode == FILECHOOSER_RESULTCODE) {
					if (intent != null) {
						String dataString = intent.getDataString();
						ClipData clipData = intent.getClipData();
						if (clipData != null) {
							results = new Uri[clipData.getItemCount()];
							for (int i = 0; i < clipData.getItemCount(); i++) {
								ClipData.Item item = clipData.getItemAt(i);
								results[i] = item.getUri();
							}
						}
						if (dataString != null)
							results = new Uri[]{Uri.parse(dataString)};
					} else {
						AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
						mWebView.loadUrl(tempWebUrl);
					}
				}
				mFileUploadCallbackSecond.onReceiveValue(results);
				// Cleared after delivery so a later result cannot deliver twice to the same
				// callback.
				mFileUploadCallbackSecond = null;
			} else if (requestCode != FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond == null) {
				AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
				mWebView.loadUrl(tempWebUrl);
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + WebviewTaoBaoActivity.this.getClass() + e.getMessage());
			e.printStackTrace();
			AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
			mWebView.loadUrl(tempWebUrl);
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isJsFastClick = false;
		// Every return to the activity reloads tempWebUrl, including return from an external
		// payment app, but not return from the file chooser.
		if (tempWebUrl != null && !fileChooserPending) {
			mWebView.loadUrl(tempWebUrl);
		}
		fileChooserPending = false;
	}

	/**
	 * True when the URL contains "platformapi/startapp", or, on SDK above 23, when "platformapi"
	 * and "startapp" both appear anywhere; for example, "x/platformapi?a=startapp" matches only on
	 * SDK 24 and later.
	 */
	public boolean parseScheme(String url) {
		try {
			if (url.contains("platformapi/startapp")) {
				return true;
			} else if (Build.VERSION.SDK_INT > 23 && url.contains("platformapi") && url.contains("startapp")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + WebviewTaoBaoActivity.this.getClass() + e.getMessage());
		}
		return false;
	}

	private void addAgent() {
		if (StringUtil2.isNotEmpty(webUrl)) {
			if (webUrl != null && webUrl.contains("?")) {
				if (!webUrl.contains("agent=")) {
					try {
						webUrl += "&agent=" + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (!webUrl.contains("agent=")) {
					try {
						webUrl += "?agent=" + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Bridge exposed to page scripts; its methods run off the UI thread, so all view work is
	 * posted to mWebView.
	 */
	private class JsInterface {

		private Context mContext;

		public JsInterface(Context context) {
			this.mContext = context;
		}

		@JavascriptInterface
		public void closeWebView(String url) {
			// A repeated or already flagged call is dropped and leaves the flag set until a
			// WebView or activity callback clears it.
			if (AppUtil.isRepeatedClick() || isJsFastClick) {
				isJsFastClick = true;
				return;
			}
			isJsFastClick = true;
			// Same double-press exit as the back key, whatever page is showing.
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					if ((System.currentTimeMillis() - exitTime) > 2000L) {
						AppCore.getInstance().getToast().showTimedToast(AppResource.getString("fx_string_press_again_quit_app",
								R.string.fx_string_press_again_quit_app), 100);
						exitTime = System.currentTimeMillis();
					} else {
						clearWebViewCache(mWebView);
						finish();
						overridePendingTransition(R.anim.activity_to_activity_push_right_in,
								R.anim.activity_to_activity_push_right_out);
					}
				}
			});

		}

		@JavascriptInterface
		public void closeCurrentWebView(String url) {
			if (AppUtil.isRepeatedClick() || isJsFastClick) {
				isJsFastClick = true;
				return;
			}
			isJsFastClick = true;
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					// Acts like the back key: it exits only from webUrl, with the double-press
					// timing, and otherwise goes back one page.
					if (mWebView.getUrl().equals(webUrl)) {
						if ((System.currentTimeMillis() - exitTime) > 2000L) {
							AppCore.getInstance().getToast().showTimedToast(AppResource.getString("fx_string_press_again_quit_app",
									R.string.fx_string_press_again_quit_app), 100);
							exitTime = System.currentTimeMillis();
						} else {
							clearWebViewCache(mWebView);
							finish();
							overridePendingTransition(R.anim.activity_to_activity_push_right_in,
									R.anim.activity_to_activity_push_right_out);
						}
					}else {
						mWebView.goBack();
					}
				}
			});

		}
	}

	public void sendInfoToJs(View view) {
	}
}
