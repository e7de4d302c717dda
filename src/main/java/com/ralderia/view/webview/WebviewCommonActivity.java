/*
 * Hosts a web page in a Tencent X5 WebView, loading the address passed in the launching Intent
 * after an agent channel parameter is appended to it. onCreate reads the extras, builds the header
 * and calls loadWebvieUrl, which sets up the WebView, registers the JavaScript bridge and installs
 * the page clients. Payment URL schemes are handed to other apps through Intents. A page's file
 * input opens a system chooser whose result returns through onActivityResult to whichever upload
 * callback is pending, and onResume reloads tempWebUrl unless that chooser was just open. The back
 * key, the header button and the bridge share exitTime for a two-second press-again-to-leave rule,
 * and isJsFastClick for dropping repeated bridge calls.
 */
package com.ralderia.view.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
 * 功能：通用webview内容页
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebviewCommonActivity extends BaseActivity implements DownloadListener {
    /**
     * Ties the chooser launched in openFile to the matching branch in onActivityResult; any other
     * request code takes the branch that reloads the page and cancels the pending upload callback.
     */
    private static final int FILECHOOSER_RESULTCODE = 31; // 上传文件标志码
    /**
     * Intent extra keys: UMENG_URL carries the start address, and SHOW_HEAD is a boolean that
     * defaults to false when absent.
     */
    public static final String UMENG_URL = "UMENG_URL";
    public static final String SHOW_HEAD = "WEBVIEW_SHOW_HEAD";
    /**
     * Start address with the agent parameter already added. It is compared with the current page
     * URL to decide whether a back request leaves the activity or steps back in history.
     */
    String webUrl = null;
    /**
     * Last non-empty URL seen while a page was loading. It is reloaded on resume, and after
     * file-chooser results that carry no usable callback.
     */
    String tempWebUrl = null; // 临时地址
    public boolean isShowHead = false;

    private WebView mWebView; // 主页面
    private ProgressBar progressBar;
    /**
     * Time of the last "press again to quit" prompt. A second exit request within 2000 ms of it
     * finishes the activity.
     */
    private long exitTime = 0; // 按下返回键的间隔时间
    TextView mLeftTv; // 顶部栏文字提示

    // 上传文件
    private ValueCallback<Uri> mFileUploadCallbackFirst;
    /**
     * At most one of these callbacks is expected at a time: the single-Uri form comes from the
     * older openFileChooser overloads, and the Uri[] form from onShowFileChooser. Each is nulled
     * once it has been given a value.
     */
    private ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /**
     * One Intent is reused for every chooser launch; categories are a set, so the repeated
     * addCategory calls in openFile do not pile up.
     */
    Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
    /**
     * Set by openFile and cleared by onResume, so that only the resume that follows the chooser
     * skips reloading the page holding the file input.
     */
    private boolean fileChooserPending = false; // 正在选择文件


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除title栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 设置内容界面
        setContentView(R.layout.activity_webview_video);
        // Must follow setContentView because it looks views up by id, and must precede
        // loadWebvieUrl, which uses mWebView.
        initView();
        PushAgent.getInstance(WebviewCommonActivity.this).onAppStart();

        // addAgent must run after webUrl is read. tempWebUrl is copied afterwards so that it also
        // carries the agent parameter. If reading the extras throws, webUrl can stay null and the
        // check below shows the error toast.
        try {
            webUrl = getIntent().getStringExtra(UMENG_URL);
            addAgent();
            tempWebUrl = webUrl;
            // Read before initHead runs, because initHead decides from this flag whether the
            // header is shown.
            isShowHead = getIntent().getBooleanExtra(SHOW_HEAD, false);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
        // 顶部栏
        initHead();
        // The test uses contains, not a prefix check, so "http:" or "https:" anywhere in the
        // string passes; an address without either, or an empty one, only shows the error-page
        // toast and leaves the WebView blank.
        if (StringUtil2.isNotEmpty(webUrl) && (webUrl.contains("http:") || webUrl.contains("https:"))) {
            loadWebvieUrl(webUrl); // 根据地址，加载网页
        } else {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
        }
    }

    /**
     * Leaves when there is no history or the current page is the start address; otherwise it steps
     * back one page.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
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
    public void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mWebView = (WebView) findViewById(R.id.webview_wechat);
        // A failure while clearing is logged and ignored so that the view still gets set up.
        try {
            clearWebViewCache(mWebView);
        } catch (Exception e) {
            LogUtil.log("fx_webview", "清除缓存失败");
        }
    }

    @Override
    public void initData() {
    }


    @Override
    public void initHead() {
        // ----------------顶部栏功能-begin-----------//
        final View headView = findViewById(R.id.activity_webview_head_ll);

        RelativeLayout mContainter = (RelativeLayout) headView
                .findViewById(R.id.common_head_whole_rl);

        // 右侧功能
        LinearLayout llRightLayout = (LinearLayout) headView.findViewById(R.id.common_head_right_ll);
        // The right-hand area and the centred title are hidden; the page title is shown in mLeftTv
        // instead, which onReceivedTitle fills in.
        llRightLayout.setVisibility(View.INVISIBLE);

        // 居中文字
        TextView tvCenterTitle = (TextView) headView.findViewById(R.id.common_head_center_title);
        tvCenterTitle.setVisibility(View.INVISIBLE);

        // 左侧返回功能
        ImageButton mLeftBtn = (ImageButton) headView.findViewById(R.id.common_head_left_btn);
        Drawable mDrawable = AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_rd_sg_back_selector);
        mLeftBtn.setImageDrawable(mDrawable);
        // The header back button finishes straight away and does not apply the two-second
        // press-again rule.
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清除缓存的方法
                clearWebViewCache(mWebView);
                finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
            }
        });
        // 左侧扩展文字
        mLeftTv = (TextView) headView.findViewById(R.id.common_head_left_tv);
        // A blank placeholder until a page title arrives. The header is shown only when isShowHead
        // is true; otherwise it keeps the visibility set by the layout.
        mLeftTv.setText(" ");


        // 根据是否显示顶部栏，控制顶部栏是否显示
        if (isShowHead)
            headView.setVisibility(View.VISIBLE);

        // ----------------顶部栏功能-end-----------//
    }

    /**
     * 根据地址加载网页
     */
    @SuppressWarnings({"unused", "deprecation"})
    private void loadWebvieUrl(String url) {
        // 清除缓存
        try {
            // Clears again before each load; a failure here is logged and does not stop the load.
            clearWebViewCache(mWebView);
        } catch (Exception e) {
            LogUtil.log("fx_webview", "清除缓存失败");
        }
        WebSettings settings = mWebView.getSettings();
        // 1.开启缓存
        String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
        // The database and app caches share one directory, webcache, under the app's files dir.
        mWebView.getSettings().setDatabasePath(cacheDirPath);
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setAppCacheEnabled(true);
        // 2.启用支持JavaScript
        settings.setJavaScriptEnabled(true);
        // 3.支持缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Together with zoom support, the wide viewport lets pages that declare their own viewport
        // width lay out at that width.
        settings.setUseWideViewPort(true);
        // 4.调用JS方法.安卓版本大于17,加上注解 @JavascriptInterface
        mWebView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");
        // Downloads are not saved here: onDownloadStart hands the URL to another app through
        // ACTION_VIEW.
        mWebView.setDownloadListener(this); // 监听下载
        mWebView.loadUrl(url); // 加载地址
        // 5.对WebView事件的一些监听，点击超链接时在WebView内部打开
        mWebView.setWebViewClient(new WebViewClient() {
            /**
             * 重写url跳转方法，判断是否跳转外部应用
             */
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every page callback clears isJsFastClick, so navigation, progress, errors and
                // SSL failures let the next bridge call through.
                isJsFastClick = false;
                // 关于如微信、支付宝等第三方应用的url，单独处理
                // 支付宝旧版Url scheme：alipays://platformapi/startApp?appId=***  alipay://platformapi/startapp?appId=3
                // 微信url scheme："weixin://wap/pay?"开头
                if (url.startsWith("weixin://wap/pay?")) {
                    // The weixin pay scheme is always reported as handled, even when no app can
                    // open it, so the WebView never tries to load that scheme itself; the catch
                    // only shows a toast.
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
                    return true; // 返回true表示由社交工具处理
                } else if (url.contains("alipays://platformapi")) {
                    // Unlike the branch above, this one returns false when starting the activity
                    // fails, which lets the WebView try to load the URL itself.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;// 返回true表示由支付宝处理
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查支付宝是否安装登录");
                        return false;
                    }
                } else if (parseScheme(url)) {
                    // 支付宝新版Url scheme
                    try {
                        // Flag 1 is Intent.URI_INTENT_SCHEME. The component and selector are
                        // cleared and BROWSABLE is added, so the parsed Intent resolves only to
                        // activities that accept browsable links, not to a class named inside the
                        // URL.
                        Intent intent =
                                Intent.parseUri(
                                        url, 1);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("未知因素，请重试");
                        return false;
                    }
                } else {
                    // 其他地址交给WebView处理
                    return false;
                }

            }

            // 网页加载失败
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Hides the progress bar and turns JavaScript back on after a failed load; the
                // legacy overload below does the same and also shows a toast.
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

            // 兼容api 21以前
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older error callback, kept for pre-API-21 engines; unlike the newer overloads it
                // also tells the user the page failed.
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);
                AppCore.getInstance().getToast().showToast("网页加载失败");
            }

            /**
             * 网页证书错误时取消加载
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler aborts the load of a page whose certificate failed.
                isJsFastClick = false;
                handler.cancel();
            }
        });
        // 自适应提示-加载进度
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                isJsFastClick = false;
                // At 100 the bar is hidden. Below 100 the current URL, when non-empty, is saved as
                // tempWebUrl, the title is cleared and the bar shows the value; for example,
                // progress 40 shows the bar at 40.
                if (newProgress == 100) {// 加载完毕
                    progressBar.setVisibility(View.GONE); // 隐藏掉;
                } else {// 加载中
                    if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
                        tempWebUrl = mWebView.getUrl();
                    }

                    mLeftTv.setText(""); // 加载中，不显示title
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress); // 加载进度
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title replaces the blank placeholder set in initHead.
                mLeftTv.setText(title);
            }

            // 上传文件方法重写
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // The three openFileChooser overloads serve older engines; each stores a
                // single-Uri callback that onActivityResult answers with one Uri or null.
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                mFileUploadCallbackFirst = valueCallback;
                openFile();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mFileUploadCallbackFirst = valueCallback;
                openFile();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the engine the app will answer filePathCallback, which
                // onActivityResultAboveL does.
                mFileUploadCallbackSecond = filePathCallback;
                openFile();
                return true;
            }
        });
    }


    /**
     * @descrition 调用文件浏览对话框
     */
    private void openFile() {
        // Any file type is offered, and only sources that can be opened as streams are listed.
        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooserIntent.setType("*/*");
        fileChooserPending = true;
        startActivityForResult(Intent.createChooser(chooserIntent, "File Browser"), FILECHOOSER_RESULTCODE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed only if initView found it.
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key goes to the superclass.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            // 按下获取上一个界面
            if (mWebView.getUrl().equals(webUrl)) {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app), 100);
                    exitTime = System.currentTimeMillis();
                    return false;
                } else {
                    clearWebViewCache(mWebView);
                    finish();
                    overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                }
            } else {
                mWebView.goBack();
            }
            return true;
        }
        // With no history the same two-press rule applies to every back press.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app), 100);
            exitTime = System.currentTimeMillis();
            return false;
        } else {
            clearWebViewCache(mWebView);
            finish();
            overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
        }
        return true;

    }

    // 支持下载功能
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The download URL is opened by whichever app handles ACTION_VIEW for it; the other
        // parameters are not used.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result clears the bridge guard, including results from payment or chooser
        // activities.
        isJsFastClick = false;
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // With neither callback pending there is nothing to answer, so the page is reloaded
            // from tempWebUrl instead.
            if (mFileUploadCallbackFirst == null && mFileUploadCallbackSecond == null) {
                AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                mWebView.loadUrl(tempWebUrl);
                return;
            }
            // Null when the user cancelled or the chooser returned no Intent; otherwise the single
            // picked Uri.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

            // The Uri[] callback takes precedence when both are set.
            if (mFileUploadCallbackSecond != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (mFileUploadCallbackFirst != null) {
                mFileUploadCallbackFirst.onReceiveValue(result);
                mFileUploadCallbackFirst = null;
            } else if (mFileUploadCallbackFirst == null && mFileUploadCallbackFirst == null) {
                AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                mWebView.loadUrl(tempWebUrl);
            }
        } else {
            // Results for any other request code reload the page and give a pending callback null,
            // checking the single-Uri callback first.
            mWebView.loadUrl(tempWebUrl);
            if (mFileUploadCallbackFirst != null) {
                mFileUploadCallbackFirst.onReceiveValue(null);
                mFileUploadCallbackFirst = null;
            } else if (mFileUploadCallbackSecond != null) {
                mFileUploadCallbackSecond.onReceiveValue(null);
                mFileUploadCallbackSecond = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Returns without answering when the code does not match or no callback is pending; the
        // toast and reload happen only when both are true.
        if (requestCode != FILECHOOSER_RESULTCODE || mFileUploadCallbackSecond == null) {
            if (requestCode != FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond == null) {
                AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                mWebView.loadUrl(tempWebUrl);
            }
            return;
        }
        // Stays null unless the chooser returned RESULT_OK, so a cancel answers the page with
        // null.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == intent) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                } else {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    // Multiple selection arrives as ClipData and fills one Uri per item. A
                    // non-null data string then replaces that array with a single element; for
                    // example, three clip items plus a data string deliver one Uri.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
        }
        // Every call that passes the guard delivers a value, possibly null, and then drops the
        // callback so that it is answered only once.
        mFileUploadCallbackSecond.onReceiveValue(results);
        mFileUploadCallbackSecond = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isJsFastClick = false;
        // Each resume reloads the last known URL, including when returning from WeChat or
        // Alipay, but not when returning from the file chooser.
        if (tempWebUrl != null && !fileChooserPending) {
            mWebView.loadUrl(tempWebUrl);
        }
        // Cleared on every resume, so only the first resume after openFile skips the reload.
        fileChooserPending = false;
    }


    /**
     * @param intentUrl
     * @return true 返回scheme拦截成功 false 拦截不成功
     * @Description: 支付宝的scheme中含有platformapi/startapp时才需要拦截跳转，否则不拦截
     */
    public boolean parseScheme(String intentUrl) {
        try {
            if (intentUrl.contains("platformapi/startapp")) {
                return true;
            } else {
                if (Build.VERSION.SDK_INT > 23 && intentUrl.contains("platformapi") && intentUrl.contains("startapp")) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }

        return false;
    }


    /**
     * 给地址中拼接agent=渠道名称
     */
    private void addAgent() {
        // Appends agent= with the URL-encoded channel, using "&" if the address already has "?"
        // and "?" otherwise: "page?a=1" becomes "page?a=1&agent=<channel>" and "page" becomes
        // "page?agent=<channel>". An address already containing "agent=" anywhere is left as is.
        String addString = "agent=";
        if (StringUtil2.isNotEmpty(webUrl)) {
            if (webUrl != null && webUrl.contains("?")) {
                if (!webUrl.contains(addString)) {
                    try {
                        webUrl = webUrl + "&" + addString + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (!webUrl.contains(addString)) {
                    try {
                        webUrl = webUrl + "?" + addString + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // ********************** 以下是js调用java的方法 **********
    private boolean isJsFastClick = false; // 避免js连续调用接口


    public void sendInfoToJs(final View view) {
    }

    /**
     * js调用方法
     */
    private class JsInterface {
        private Context mContext;

        public JsInterface(Context context) {
            this.mContext = context;
        }


        /**
         * webview通用返回方法
         */
        @JavascriptInterface
        public void closeWebView(String msgString) {
            // Bridge methods are called off the UI flow, so the work is posted to mWebView. The
            // guard drops a call when AppUtil reports a repeated click or isJsFastClick is set;
            // after one accepted call, further calls are dropped until a page callback, onResume
            // or onActivityResult clears the flag.
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return;
            }
            isJsFastClick = true;

            mWebView.post(new Runnable() {

                @Override
                public void run() {
                    // Applies the two-second rule without checking history: the first accepted
                    // call shows the prompt, and a later accepted one within 2000 ms finishes.
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app), 100);
                        exitTime = System.currentTimeMillis();
                    } else {
                        clearWebViewCache(mWebView);
                        finish();
                        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                    }
                }
            });

        }


        /**
         * js返回上一级webview
         */
        @JavascriptInterface
        public void closeCurrentWebView(String msgString) {
            // Same guard as closeWebView.
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return;
            }
            isJsFastClick = true;
            mWebView.post(new Runnable() {

                @Override
                public void run() {
                    // 按下获取上一个界面
                    if (mWebView.getUrl().equals(webUrl)) {
                        if ((System.currentTimeMillis() - exitTime) > 2000) {
                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app), 100);
                            exitTime = System.currentTimeMillis();
                        } else {
                            clearWebViewCache(mWebView);
                            finish();
                            overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                        }
                    } else {
                        mWebView.goBack();
                    }
                }
            });

        }
    }


}
