/*
 * Opens a web page whose address arrives in an intent extra, inside a Tencent X5 WebView, after
 * adding an agent channel parameter to that address. If the page's host is one of three filter
 * hosts, doCreateToken first trades the account's tgt for a token on a background request.
 * mHandler then loads the page through an SSO login URL, or loads it plainly if the token step
 * failed. The WebViewClient sends payment and app-launch schemes to external apps. The
 * WebChromeClient tracks progress and the title, keeps tempWebUrl set to the latest page, and
 * stores file-chooser callbacks that onActivityResult later completes. JsInterface, exposed as
 * "AndroidWebView", lets the page close, log in or log out; it shares the isJsFastClick debounce
 * and the exitTime double-press timer with the back-key handling.
 */
package com.ralderia.view.webview;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.BaseActivity;
import com.ralderia.common.ConfigUtil;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.status.ConfigHolder;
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
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

//-------------------------------------------------------------------------------------
// 创建软件访问运营网站的webview，此webview中涉及和app进行交互的h5操作
//-------------------------------------------------------------------------------------
public class WebViewApplicationActivity extends BaseActivity implements DownloadListener {
    /**
     * Message codes posted to mHandler by doCreateToken; every attempt to get a token ends in
     * exactly one of them, and both lead to a page load.
     */
    private static final int CREATE_TOKEN_SUCCESS = 0;
    private static final int CREATE_TOKEN_FAIL = 1;
    private ProgressBar progressBar;
    TextView mLeftTv;
    private WebView mWebView;
    /**
     * Latest title from onReceivedTitle; it is copied into mLeftTv only when progress reaches 100,
     * so a title arriving mid-load shows up once loading finishes.
     */
    private String webtitle = "";
    /**
     * Read from the intent in onCreate before initHead runs, because initHead uses it to decide
     * whether the header bar is visible.
     */
    public boolean isShowHead = false;//是否显示头
    /**
     * Intent extra keys: the page address, and a boolean for showing the header, which defaults to
     * false.
     */
    public static final String APPLICATION_URL = "UMENG_URL";
    public static final String APPLICATION_SHOW_HEAD = "WEBVIEW_SHOW_HEAD";
    /**
     * Starting address after addAgent has added the agent parameter; back handling compares the
     * current WebView URL against this exact string to decide between closing and going back.
     */
    String webUrl = null;
    /**
     * Starts as a copy of webUrl and is overwritten with the WebView's current URL while pages
     * load or before logout and registration; it is the address reloaded after token results,
     * chooser failures and login.
     */
    String tempWebUrl = null;
    /**
     * Request code used both when opening the file chooser and when routing its result in
     * onActivityResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 31;
    /**
     * Hosts that need an SSO token before loading; isFilterHost accepts an exact match or any
     * subdomain of these.
     */
    private String filterUrl1="reader-portal.example";//过滤地址
    private String filterUrl2="docs-portal.example";//过滤地址
    private String filterUrl3="cloud-portal.example";//过滤地址

    /**
     * Values returned to JavaScript by webviewRegistOrLogin: zalteroStr when a stored access token
     * already exists, zalteroNetStr when registration or login has been started instead.
     */
    private String zalteroStr="brand";//固定字符串，app首次连网过程中
    private String zalteroNetStr="brandNet";//app首次连网过程中
    /**
     * Time in milliseconds of the last "press again to quit" toast; a second request within 2000
     * ms of it closes the activity, and starting at 0 means the first request always shows the
     * toast.
     */
    private long exitTime =0;//back按钮限制第一次执行时间
    /**
     * Account tgt sent as the "tgt" query parameter in the token request; it may be empty, and the
     * request is still sent.
     */
    private String tgtStr = null;//web登陆后交互token
    /**
     * Token from the "obj" field of the server reply; it is written in the xUtils callback before
     * the result is checked, and only the CREATE_TOKEN_SUCCESS path reads it.
     */
    private String tokenStr = null;//token令牌,后端返回用于阅读器键入链接地址
    /**
     * Request code for the login screen; it is also passed to that screen as an extra so it can
     * tell where it was opened from.
     */
    public static final int WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN = 2222;//web页面跳转app登录页面，activityforresult请求码
    /**
     * A single GET_CONTENT intent reused by every openFile call, so the category and type are set
     * again on the same object each time.
     */
    Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
    /**
     * Debounce flag for the JavaScript bridge: an accepted call sets it, and while it is true
     * further bridge calls do nothing. URL overrides, progress updates, load errors and onResume
     * clear it.
     */
    private boolean isJsFastClick;//防快速双击按钮

    /**
     * Pending chooser callbacks: First holds single-Uri callbacks from the openFileChooser
     * variants, Second holds the Uri[] callback from onShowFileChooser. Each is cleared to null
     * after it receives a value so it is never answered twice.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;//文件选择器上传
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window will not
        // accept it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_web_view_application);
        // Reports app start to the Umeng push agent for this activity.
        PushAgent.getInstance(WebViewApplicationActivity.this).onAppStart();

        try {
            try {
                //获取webview被指定url
                webUrl = this.getIntent().getStringExtra(APPLICATION_URL);
                // addAgent changes webUrl in place, so the copy made into tempWebUrl on the next
                // line already holds the agent parameter.
                addAgent();
                tempWebUrl = webUrl;
                //注意是否显示头
                isShowHead = this.getIntent().getBooleanExtra(APPLICATION_SHOW_HEAD, false);
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                e.printStackTrace();
                // A failure reading the extras only shows a toast; setup goes on, and the
                // empty-address check below then shows the error toast again and leaves the
                // WebView blank.
                AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
            }

            // initView must run before any load, because it looks up mWebView, and loadWebvieUrl
            // and the handler both use that field.
            initView();
            initHead();

            // Three outcomes: a filter-host address waits for the token result, a plain http(s)
            // address loads at once, and anything else only shows the error-page toast while the
            // activity stays open.
            if(StringUtil2.isNotEmpty(tempWebUrl)){
                // No page is loaded on this path; mHandler loads tempWebUrl once doCreateToken
                // reports success or failure, so an address on a filter host still opens even
                // without a token.
                if(tempWebUrl!=null && isFilterHost(tempWebUrl)){
                    // 如果是过滤地址
                    //创建token值
                    doCreateToken();
                }else{
                    //正常处理
                    try{
                        //网页不为空时，并且该网页为网络地址的时候
                        if(StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:")  || tempWebUrl.contains("https:"))) {
                            //正常的网络地址，则加载url
                            loadWebvieUrl(tempWebUrl);
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    }catch(Exception e){
                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                }
            } else {
                AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
            }
        } catch (Exception e) {
            // Setup failures outside the inner blocks run the full close sequence: clear the
            // cache, post ConfigHolder on EventBus, then finish.
            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
            clearWebViewCache(mWebView);
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));

            try{
                EventBus.getDefault().post(new ConfigHolder());
            }catch(Exception ex){
                LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + ex.getMessage());
            }

            finish();
        }
    }

    @Override
    public void initData() {

    }

    //创建token令牌
    private void doCreateToken(){
        // Ends every path with one message to mHandler: failure right away on the calling thread
        // when the network is down or setup throws, otherwise the result of an asynchronous GET.
        // Success needs a non-empty reply, "ret" equal to 200 and a non-empty "obj"; anything
        // else, including a timeout or cancellation, counts as failure.
        try {
            if (AppCore.getInstance().isNetworkAvailable()) {
                // The tgt is read again on every call, so a token request made after login picks
                // up the new session's tgt.
                tgtStr = "";
                //获取tgt
                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();

                //创建线程创建token
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // 创建请求
                            RequestParams params = ApiUtil.buildRequestParams(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_application_webview_notlogin"));
                            params.addParameter("tgt", tgtStr);
                            // Connect timeout of 6000 ms; a timeout reaches onError and is
                            // reported as CREATE_TOKEN_FAIL.
                            params.setConnectTimeout(6000);
                            x.http().get(params, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    try {
                                        if (StringUtil2.isNotEmpty(s)) {
                                            // 返回内容不为空,转换为JSONObject
                                            JSONObject json = (JSONObject) new JSONTokener(s).nextValue();
                                            // getInt and getString throw when "ret" or "obj" is
                                            // missing, which also ends in CREATE_TOKEN_FAIL.
                                            int retString = json.getInt("ret");
                                            tokenStr = json.getString("obj");
                                            if ((retString == 200) && StringUtil2.isNotEmpty(tokenStr)) {
                                                //成功状态
                                                mHandler.sendEmptyMessage(CREATE_TOKEN_SUCCESS);
                                            } else {
                                                //失败状态
                                                mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                            }
                                        } else {
                                            //失败状态
                                            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                        }
                                    } catch (Exception e) {
                                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                                        e.printStackTrace();
                                        //失败状态
                                        mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable, boolean b) {
                                    //失败状态
                                    mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException e) {
                                    //失败状态
                                    mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        } catch (Exception e) {
                            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                            e.printStackTrace();
                            //失败状态
                            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                        }
                    }
                }.start();
            }else{
                //失败状态
                mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
            e.printStackTrace();
            //失败状态
            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
        }
    }

    @Override
    public void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The layout's WebView is the single instance that every later load, callback and close
        // path uses.
        mWebView = (WebView) findViewById(R.id.webview_wechat);

        try {
            // Clears the cache before any page is loaded; a failure here is only logged and does
            // not stop setup.
            clearWebViewCache(mWebView);
        }catch(Exception e){
            LogUtil.log("fx_webview", "清除缓存失败");
        }
    }

    @Override
    public void initHead() {
        // Reuses the shared header layout but shows only the back button and the left text; the
        // right block and the centre title are hidden.
        View headLayout = findViewById(R.id.activity_webview_head_ll);

        RelativeLayout wholeHead=(RelativeLayout)headLayout.findViewById(R.id.common_head_whole_rl);//整体
        LinearLayout rightLl=(LinearLayout)headLayout.findViewById(R.id.common_head_right_ll);//右
        rightLl.setVisibility(View.GONE);
        TextView centerTv=(TextView)headLayout.findViewById(R.id.common_head_center_title);//中间
        centerTv.setVisibility(View.GONE);
        ImageButton leftBtn=(ImageButton) headLayout.findViewById(R.id.common_head_left_btn);
        Drawable drawable= AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_rd_sg_back_selector);
        leftBtn.setImageDrawable(drawable);
        // The header back button closes at once with no double-press check, after clearing the
        // WebView cache and posting ConfigHolder.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清除webview的缓存
                clearWebViewCache(mWebView);

                try{
                    EventBus.getDefault().post(new ConfigHolder());
                }catch(Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                }

                finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
            }
        });
        mLeftTv=(TextView)headLayout.findViewById(R.id.common_head_left_tv);
        // Left text starts empty; the WebChromeClient fills it with the page title when loading
        // reaches 100.
        mLeftTv.setText("");

        /***** 注意是否显示头文件 *****/
        if(isShowHead){
            headLayout.setVisibility(View.VISIBLE);
        }else{
            headLayout.setVisibility(View.GONE);
        }
    }

    private void loadWebvieUrl(String url){
        // Called again each time mHandler loads a page, so settings, clients and the JavaScript
        // interface are set up again before every loadUrl made through this method.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //设置缓存路径
        String appCachePath=getFilesDir().getAbsolutePath()+"/webcache";
        mWebView.getSettings().setDatabasePath(appCachePath);
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAppCacheEnabled(true);

        //支持屏幕缩放
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setBuiltInZoomControls(true);
        //不缓存
        //设置 缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // DOM Storage
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        mWebView.setDownloadListener(this);
        // Pages reach the bridge methods as window.AndroidWebView.<method>.
        mWebView.addJavascriptInterface(new JsInterface(WebViewApplicationActivity.this), "AndroidWebView");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation clears the JavaScript debounce, so the new page can call the
                // bridge again.
                isJsFastClick = false;

                // Checks run in order: the WeChat pay prefix, the Alipay scheme, the QQ login
                // host, then parseScheme. Returning true stops the WebView from loading the URL;
                // returning false lets it load the URL itself.
                if (url.startsWith("weixin://wap/pay?")) {//微信支付
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查微信是否安装登录");
                    }
                    // Returns true even when no app handles the intent, so the WebView never tries
                    // to load the weixin: scheme itself.
                    return true;
                } else if(url.contains("alipays://platformapi")){ //支付宝
                    try {
                        Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }catch (Exception e){
                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查支付宝是否安装登录");
                        // Unlike the WeChat branch, a failed launch returns false, and the WebView
                        // then tries to load the URL itself.
                        return false;
                    }
                } else if(url.contains("admin.qidian.qq.com")){  //QQ唤醒登录跳转
                    try {
                        Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }catch (Exception e){
                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查QQ是否安装登录");
                        return false;
                    }
                } else if(parseScheme(url)) {  //唤醒应用跳转
                    try {
                        Intent intent;
                        // parseUri with URI_INTENT_SCHEME turns an intent: style URL into an
                        // Intent. Adding BROWSABLE and clearing the component and selector means
                        // only apps that accept browser launches for that data can receive it, not
                        // a component named inside the URL.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    }catch(Exception e){
                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("未知因素，请重试");
                        return false;
                    }
                }

                // Any other URL stays in this WebView.
                return false;   //表示web没有处理，事件传递
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Both newer error callbacks reset the UI the same way: they clear the debounce,
                // hide the progress bar, blank the title and turn JavaScript back on.
                super.onReceivedError(view, request, error);
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mLeftTv.setText("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mLeftTv.setText("");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mLeftTv.setText("");
                // Only the older error callback shows a toast, so a failure reported through both
                // paths shows one toast.
                AppCore.getInstance().getToast().showToast("网页加载失败");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                isJsFastClick = false;
                //证书错误时不继续加载
                handler.cancel();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                isJsFastClick = false;
                // At 100 the bar hides and the saved title appears. Before that, each update
                // stores the current URL into tempWebUrl, so later reloads return to the latest
                // page rather than the starting one.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    mLeftTv.setText(webtitle);
                } else {
                    if(StringUtil2.isNotEmpty(mWebView.getUrl())){
                        //刚刚进入到该页面时，将网址地址保存起来
                        tempWebUrl=mWebView.getUrl();
                    }
                    mLeftTv.setText("");
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title is only stored here; onProgressChanged shows it when loading
                // completes.
                webtitle=title;
            }

            // 文件选择回调
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mFileUploadCallbackSecond = filePathCallback;
                openFile();
                // Returning true promises to answer filePathCallback later, which
                // onActivityResultAboveL does with the chosen URIs or with null.
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mFileUploadCallbackFirst=uploadMsg;
                openFile();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mFileUploadCallbackFirst=uploadMsg;
                openFile();
            }
        });

        mWebView.loadUrl(url);
    }

    private void openFile() {
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        // The result comes back in onActivityResult under FILECHOOSER_RESULTCODE, where the
        // pending callback is filled in.
        startActivityForResult(Intent.createChooser(contentIntent, "File Browser"), FILECHOOSER_RESULTCODE);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            if(mWebView.getUrl().equals(webUrl)){
                //退出应用
                super.onBackPressed();
            }else{
                //返回上一页
                mWebView.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The cache is cleared and the WebView destroyed only if initView found it; after destroy
        // the instance must not be used.
        super.onDestroy();
        if (mWebView != null) {
            clearWebViewCache(mWebView);
            mWebView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key goes to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back-key cases: history with no webUrl uses the double press; history on the starting
        // page uses the double press; history elsewhere goes back; no history uses the double
        // press. For example, with exitTime 0, a press at 10000 ms shows the toast and stores
        // 10000, and a press at 11500 ms (1500 ms later, not over 2000) closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            if(StringUtil2.isEmpty(webUrl)){
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    AppCore.getInstance().getToast().showTimedToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app),100);
                    exitTime = System.currentTimeMillis();
                    // After the toast the method returns false, so the first press neither closes
                    // nor goes back.
                    return false;
                } else {
                    //清除webview的缓存
                    clearWebViewCache(mWebView);

                    try{
                        EventBus.getDefault().post(new ConfigHolder());
                    }catch(Exception e){
                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                    }

                    finish();
                    overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                }
                return true;
            }else{
                if(mWebView.getUrl().equals(webUrl)){
                    //退出当前页面
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        AppCore.getInstance().getToast().showTimedToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app),100);
                        exitTime = System.currentTimeMillis();
                        return false;
                    } else {
                        //清除webview的缓存
                        clearWebViewCache(mWebView);

                        try{
                            EventBus.getDefault().post(new ConfigHolder());
                        }catch(Exception e){
                            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        }

                        finish();
                        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                    }
                }else{
                    //返回上一页面
                    mWebView.goBack();
                }
                return true;
            }
        } else {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                AppCore.getInstance().getToast().showTimedToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app),100);
                exitTime = System.currentTimeMillis();
                return false;
            } else {
                //清除webview的缓存
                clearWebViewCache(mWebView);

                try{
                    EventBus.getDefault().post(new ConfigHolder());
                }catch(Exception e){
                    LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                }

                finish();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
            }
            return true;
        }
    }

    // 注意  这里的第一个参数是 requestCode，第二个参数是 resultCode
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // The superclass gets the result first, then the request code decides between the
            // login path, the chooser path and the fallback.
            super.onActivityResult(requestCode, resultCode, intent);

            //启动登录页面返回，如果登录成功，则刷新webview中的表单状态
            if (requestCode == WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN) {
                boolean isLoginSuccess = false;
                //最多检查4次，每次间隔0.3秒
                int i=0;
                while(i<=3){
                    if(!AppCore.getInstance().getConnectAccount().needsLogin()){
                        isLoginSuccess=true;
                        break;
                    }
                    Thread.sleep(300);
                    i++;
                }

                if(isLoginSuccess){
                    //再次创建token
                    doCreateToken();
                }
            } else if (requestCode == FILECHOOSER_RESULTCODE) {//文件选择器
                // A chooser result with no pending callback cannot be delivered, so the page is
                // reloaded to get back to a working state.
                if (null == mFileUploadCallbackFirst && mFileUploadCallbackSecond == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    //没有选中文件，再次加载webview
                    mWebView.loadUrl(tempWebUrl);
                    return;
                }

                //已选中文件
                Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

                // A pending multi-file callback is answered first, and onActivityResultAboveL
                // builds its Uri array.
                if (mFileUploadCallbackSecond != null) {
                    onActivityResultAboveL(requestCode, resultCode, intent);
                } else if (null != mFileUploadCallbackFirst) {
                    mFileUploadCallbackFirst.onReceiveValue(result);
                    mFileUploadCallbackFirst = null;
                } else if (null == mFileUploadCallbackFirst && mFileUploadCallbackFirst == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    //没有选中文件，再次加载webview
                    mWebView.loadUrl(tempWebUrl);
                }
            } else {
                //没有选中文件，再次加载webview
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
            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            //没有选中文件，再次加载webview
            mWebView.loadUrl(tempWebUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        try {
            if(requestCode == FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond != null){//有选中文件
                Uri[] results = null;
                // When the result is not OK, results stays null, and that null is still delivered
                // below as a cancellation.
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
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }else{
                        // An OK result with no intent shows a toast and reloads, but the callback
                        // still receives null right after.
                        AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                        //没有选中文件，再次加载webview
                        mWebView.loadUrl(tempWebUrl);
                    }
                }
                mFileUploadCallbackSecond.onReceiveValue(results);
                // Cleared after delivery, so a later onActivityResult cannot answer the same
                // callback twice.
                mFileUploadCallbackSecond = null;
            } else if(requestCode != FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond == null){
                AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                //没有选中文件，再次加载webview
                mWebView.loadUrl(tempWebUrl);
                return;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            //没有选中文件，再次加载webview
            mWebView.loadUrl(tempWebUrl);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads are not handled in the app; the URL is handed to any app that can view it, and
        // startActivity throws if none is installed.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


    public void sendInfoToJs(View view) {
    }


    /**
     * Methods the page calls through "AndroidWebView". Every method first checks the shared
     * debounce (AppUtil.isRepeatedClick or isJsFastClick) and does nothing if either says to
     * ignore the call. UI work is posted to mWebView so it runs on the view's thread.
     */
    public class JsInterface {
        public Context mContext;
        public JsInterface(Context context) {
            this.mContext = context;
        }

        @JavascriptInterface
        public void closeWebView(String url) {
            // When the call is ignored, the flag is set to true again, so the debounce stays on
            // until a navigation, error, progress update or onResume clears it.
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
            } else {
                isJsFastClick = true;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Closing from the page uses the same 2000 ms double-request rule as the
                        // back key; the first accepted call only shows the toast. The url argument
                        // is not used.
                        if ((System.currentTimeMillis() - exitTime) > 2000) {
                            AppCore.getInstance().getToast().showTimedToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app),100);
                            exitTime = System.currentTimeMillis();
                        } else {
                            //清除webview的缓存
                            clearWebViewCache(mWebView);

                            try{
                                EventBus.getDefault().post(new ConfigHolder());
                            }catch(Exception e){
                                LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                            }
                            finish();
                            overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void closeCurrentWebView(String url) {
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
            } else {
                isJsFastClick = true;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // On the starting address this follows the double-request close rule, and
                        // elsewhere it goes back one page. Unlike closeWebView, its close path
                        // does not call clearWebViewCache.
                        if(mWebView.getUrl().equals(webUrl)){
                            //退出应用
                            if ((System.currentTimeMillis() - exitTime) > 2000) {
                                AppCore.getInstance().getToast().showTimedToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app),100);
                                exitTime = System.currentTimeMillis();
                            } else {
                                try{
                                    EventBus.getDefault().post(new ConfigHolder());
                                }catch(Exception ex){
                                    LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + ex.getMessage());
                                }
                                finish();
                                overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                            }
                        }else{
                            //返回上一页
                            mWebView.goBack();
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public String webviewRegistOrLogin(String url) {
            // Returns null when the call is ignored by the debounce, zalteroStr when a stored
            // access token exists, and otherwise zalteroNetStr after starting token creation or
            // the login screen. The return value does not wait for either of those to finish.
            String result=null;//注册返回
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
            } else {
                isJsFastClick = true;
                //此接口是为了进行免注册登录
                //判断是否登录网站或者申请web服务器签发的token
                String zalteroAccessToken= AppCore.getInstance().getPreferences().readString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);//尝试进行处理
                // The stored access token is read from the app preferences; it is only checked for
                // being non-empty, never sent anywhere here.
                if(StringUtil2.isNotEmpty(zalteroAccessToken)){
                    //已经登录进入
                    result=zalteroStr;
                }else{
                    //注册
                    try{
                        //将page地址保存起来
                        if(StringUtil2.isNotEmpty(mWebView.getUrl())){
                            //刚刚进入到该页面时，将网址地址保存起来
                            tempWebUrl=mWebView.getUrl();
                        }

                        zalteroAccessToken= AppCore.getInstance().getPreferences().readString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);//尝试进行处理
                        if(!StringUtil2.isNotEmpty(zalteroAccessToken)) {
                            //未登录进入
                            try{
                                //获取tgt
                                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();

                                //创建token
                                int i=0;
                                // Up to four checks of the tgt, with a 300 ms sleep between them,
                                // block the calling thread for up to 1200 ms. The first non-empty
                                // tgt starts doCreateToken. For example, if it is empty at first
                                // and present on the second read, the token is requested after one
                                // 300 ms sleep.
                                while(i<=3){
                                    if(StringUtil2.isNotEmpty(tgtStr)){
                                        //创建token
                                        doCreateToken();
                                        break;
                                    } else {
                                        //拿tgt
                                        tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                    }
                                    Thread.sleep(300);
                                    i++;
                                }
                            }catch(Exception e){
                                LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                            }

                            // A login screen opens only when the tgt is still empty and the
                            // account reports needsLogin; its result goes to onActivityResult
                            // under WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN. A tgt that shows
                            // up only on the last read inside the loop skips both the token
                            // request and the login screen.
                            if(StringUtil2.isEmpty(tgtStr)){
                                //转到到登录页面
                                boolean needLogin=AppCore.getInstance().getConnectAccount().needsLogin();//判断是否需要登录
                                if(needLogin){
                                    //未登录，则跳转到登录页面
                                    Intent activityIntent = new Intent(WebViewApplicationActivity.this, VipLoginActivity.class);
                                    //该请求码，区分比如跳转到到登录页面
                                    activityIntent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN);
                                    startActivityForResult(activityIntent, WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN);
                                }
                            }
                        }
                    }catch(Exception e){
                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        e.printStackTrace();
                        // If anything above threw, the same tgt retry, token request and login
                        // fallback run once more before zalteroNetStr is returned.
                        try{
                            //获取tgt
                            tgtStr = AppCore.getInstance().getConnectAccount().getTgt();

                            //创建token
                            int i=0;
                            while(i<=3){
                                if(StringUtil2.isNotEmpty(tgtStr)){
                                    //创建token
                                    doCreateToken();
                                    break;
                                } else {
                                    //拿tgt
                                    tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                }
                                Thread.sleep(300);
                                i++;
                            }
                        }catch(Exception ex){
                            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + ex.getMessage());
                        }

                        if(StringUtil2.isEmpty(tgtStr)){
                            //转到到登录页面
                            boolean needLogin=AppCore.getInstance().getConnectAccount().needsLogin();//判断是否需要登录
                            if(needLogin){
                                //未登录，则跳转到登录页面
                                Intent activityIntent = new Intent(WebViewApplicationActivity.this, VipLoginActivity.class);
                                //该请求码，区分比如跳转到到登录页面
                                activityIntent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN);
                                startActivityForResult(activityIntent, WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN);
                            }
                        }
                    }

                    result=zalteroNetStr;
                }
            }

            return result;
        }

        @JavascriptInterface
        public void webviewLogOut(String url) {
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
            } else {
                isJsFastClick = true;
                //此接口是为了退出帐号
                AppCore.getInstance().getConnectAccount().logout();//退出登录
                //登出成功刷新当前页面
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(StringUtil2.isNotEmpty(mWebView.getUrl())){
                            //刚刚进入到该页面时，将网址地址保存起来
                            tempWebUrl=mWebView.getUrl();
                        }
                        //登出成功刷新当前页面
                        mWebView.loadUrl(url);
                    }
                });
            }
        }

        @JavascriptInterface
        public void webviewLogOutVip() {
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
            } else {
                isJsFastClick = true;
                //vip特殊页面退出登录
                AppCore.getInstance().getConnectAccount().logout();
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        //清除webview的缓存
                        clearWebViewCache(mWebView);

                        try{
                            EventBus.getDefault().post(new ConfigHolder());
                        }catch(Exception e){
                            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        }

                        finish();
                    }
                });
            }
        }
    }

    /**
     * 1、判断url的格式是否正确
     * 2、是否允许继续跳转
     */
    public boolean parseScheme(String url) {
        try{
            if(url.contains("platformapi/startapp")){
                return true;
            }else if(Build.VERSION.SDK_INT > 23 && url.contains("platformapi") && url.contains("startapp")){
                return true;
            }
        }catch(Exception e){
            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the login screen, the chooser or an external app clears the debounce,
        // so the page can use the bridge again.
        isJsFastClick = false;
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity (the main
     * thread), so both token outcomes load pages on the UI thread, whatever thread sent them.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CREATE_TOKEN_SUCCESS:
                {
                    try{
                        //成功状态
                        //网页不为空的时候，并且该网页为网络地址的时候
                        if(StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:")  || tempWebUrl.contains("https:"))){
                            //正常的网络地址，则加载url
                            if (isFilterHost(tempWebUrl)) {
                                String requestUrl=ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token="+tokenStr+"&service="+URLEncoder.encode(tempWebUrl, "utf-8");
                                loadWebvieUrl(requestUrl);
                            } else {
                                loadWebvieUrl(tempWebUrl);
                            }
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                    break;
                }
                // Failure still loads the page, just without a token, so the user sees the site's
                // own login state instead of a blank view.
                case CREATE_TOKEN_FAIL:
                {
                    try{
                        //失败状态
                        //网页不为空的时候，并且该网页为网络地址的时候
                        if(StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:")  || tempWebUrl.contains("https:"))){
                            //正常的网络地址，则加载url
                            loadWebvieUrl(tempWebUrl);
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                    break;
                }
            }
        }
    };

    private boolean isFilterHost(String url) {
        // A URL with no host, such as one without a scheme, returns false, so it never takes the
        // token path.
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String filter : new String[]{filterUrl1, filterUrl2, filterUrl3}) {
            if (host.equals(filter) || host.endsWith("." + filter)) {
                return true;
            }
        }
        return false;
    }

    private void addAgent() {
        try {
            if(StringUtil2.isNotEmpty(webUrl)){
                if(webUrl==null || !webUrl.contains("?")){
                    if(!webUrl.contains("agent=")){
                        // The channel is URL-encoded as UTF-8, so characters that have a meaning
                        // in a query string cannot break the address.
                        webUrl += "?agent="+ URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
                    }
                }else {
                    if(!webUrl.contains("agent=")) {
                        webUrl += "&agent="+URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()),"utf-8");
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // An encoding failure only prints the stack trace, and webUrl keeps its original value
            // without the agent parameter.
            e.printStackTrace();
        }
    }
}
