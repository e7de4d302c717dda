/*
 * Checks the user's account, can upload a local file first, and then shows a web page in an smtt
 * WebView with a JavaScript bridge. onCreate reads the intent extras and branches. A logged-out
 * user is sent to login, a non-VIP user triggers checkVipRights, and a VIP goes to showPdf365 or,
 * when a file path was given, to doUploadFileTask. The upload handler calls showPdf365 on success.
 * showPdf365 either loads tempWebUrl directly or calls doCreateToken, whose background request
 * reports to mHandler, which wraps the page in an SSO login URL. tempWebUrl, uploadSuccessStr,
 * isJsFastClick and exitTime are shared by all of these paths.
 */
package com.ralderia.view.webview;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.BaseActivity;
import com.ralderia.common.ConfigUtil;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.status.ConfigHolder;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.vip.VipManager;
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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 上传文件并在 webview 中展示
 */
public class WebViewPdf365Activity extends BaseActivity implements DownloadListener {

    /**
     * Intent extra keys read in onCreate. Callers must put the URL under APPLICATION_URL and may
     * add a local file path, title and type; APPLICATION_SHOW_HEAD defaults to true when absent.
     */
    public static final String APPLICATION_SHOW_HEAD = "WEBVIEW_SHOW_HEAD";
    public static final String APPLICATION_URL = "UMENG_URL";
    public static final String APPLICATION_FILE_PATH = "FILE_PATH";
    public static final String APPLICATION_TRANSFER_TITLE = "TRANSFER_TITLE";
    public static final String APPLICATION_TRANSFER_TYPE = "TRANSFER_TYPE";
    /**
     * Request code for the login screen started from webviewRegistOrLogin. onActivityResult does
     * not special-case it, so its result takes the non-chooser branch, which reloads tempWebUrl.
     */
    public static final int WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN = 2222;

    /**
     * Registered in onCreate before any extras are read and unregistered in onDestroy, so the VIP
     * broadcasts are heard for the activity's whole life.
     */
    Broadcasts broadcast;
    IntentFilter intentFilter;
    TextView mLeftTv;


    //上传文件相关
    private LinearLayout mFileUploadLayout;
    /**
     * Views of the upload panel. initView and showUploadResultTip toggle these layouts so that
     * only one of the progress row, the result message and the web layout shows at a time.
     */
    private LinearLayout mFileUploadingLayout;
    private ImageView mFileTypeImg;
    private TextView mFileNameTxt;
    private TextView mFileSizeTxt;
    /**
     * Its progress value also acts as the "upload in progress" flag: the back button and back key
     * show the cancel-upload dialog while it is above zero, so each upload outcome resets it to 0.
     */
    private ProgressBar mUploadProgressBar;
    private LinearLayout mFileUploadResultLayout;
    private TextView mFileUploadTipTxt;
    private TextView mFileUploadRetryTxt;

    private RelativeLayout mWebViewLayout;
    private ProgressBar progressBar;
    private WebView mWebView;
    /**
     * Last title from onReceivedTitle; it is shown in mLeftTv once a page reaches 100% progress
     * and when showPdf365 switches to the web layout.
     */
    private String webtitle = "";

    /**
     * Set to true by each bridge call so that repeated JavaScript calls are ignored. It is cleared
     * again on navigation, page errors, progress updates, onResume and onActivityResult, which
     * lets the page call the bridge again.
     */
    private boolean isJsFastClick;

    private boolean isShowHead = true; // 是否要显示头部
    /**
     * Start URL after addAgent has added the agent parameter. Back handling compares the current
     * page against it to decide between going back and leaving.
     */
    private String webUrl = null;
    /**
     * Most recent page URL, starting as webUrl and refreshed from mWebView.getUrl() during loads
     * and bridge calls. It is reloaded after the file chooser or the login screen returns, and it
     * is the service target wrapped by mHandler.
     */
    private String tempWebUrl = null;
    /**
     * Substrings checked by showPdf365. When tempWebUrl contains any of them, the page is opened
     * through an SSO token first instead of being loaded directly.
     */
    private String filterUrl1 = "portal.example";
    private String filterUrl2 = ConfigUtil.getValue("url_pdfio");
    private String filterUrl3 = "storage.example";
    /**
     * Values returned to the page by webviewRegistOrLogin: zalteroStr when a stored access token
     * blocks login, and zalteroNetStr after a login attempt was started.
     */
    private String zalteroStr = "vendor";
    private String zalteroNetStr = "vendorNet";
    /**
     * Ticket read from the account and sent as the "tgt" parameter by doCreateToken.
     * webviewRegistOrLogin also checks it afterwards to decide whether to open the login screen.
     */
    private String tgtStr = null;

    /**
     * Time of the last "press again to quit" toast. A second request within 2000 ms of it finishes
     * the activity.
     */
    private long exitTime = 0;
    /**
     * Handed to the account when checkVipRights reports code 10000. This class does not reassign
     * either field, so an empty string and false are what get stored.
     */
    private String vipValidTime = "";
    private boolean signOut = false;
    /**
     * Created lazily from filePathStr by doUploadFileTask and then kept, so retries reuse the same
     * File object.
     */
    private File uploadFile;

    //上传成功后返回的文件信息
    private String uploadSuccessStr;

    private String fileTypeStr = "";
    private String filePathStr = "";
    private String fileNameStr = "";
    private String fileTitleStr = ""; // 标题

    /**
     * what codes posted to mHandler by doCreateToken; tokenStr holds the token parsed from a
     * successful response.
     */
    private static final int CREATE_TOKEN_SUCCESS = 0;
    private static final int CREATE_TOKEN_FAIL = 1;
    private String tokenStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before the account branch below, so a VIP state broadcast
        // sent while checkVipRights or the login screen is running can still resume the flow.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout._73000_webview_pdf365);
        PushAgent.getInstance(this).onAppStart();
        intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_ACTION_VIP");
        intentFilter.addAction("BROADCAST_ACTION_ISNOT_VIP");
        broadcast = new Broadcasts();
        registerReceiver(broadcast, intentFilter);
        Intent intent = getIntent();
        initView();
        // The inner try only shows an error toast, so initHead and initData still run when reading
        // the extras fails. The outer catch handles failures in the account branch by clearing the
        // cache, posting ConfigHolder and finishing the activity.
        try {
            try {
                webUrl = intent.getStringExtra(APPLICATION_URL);
                // isShowHead must be read before initHead, which uses it to show or hide the
                // header view.
                isShowHead = intent.getBooleanExtra(APPLICATION_SHOW_HEAD, true);
                filePathStr = intent.getStringExtra(APPLICATION_FILE_PATH);
                fileTitleStr = intent.getStringExtra(APPLICATION_TRANSFER_TITLE);
                fileTypeStr = intent.getStringExtra(APPLICATION_TRANSFER_TYPE);//获取文件类型
                Log.i("docapp_", "" + filePathStr);
                addAgent();
                // tempWebUrl starts from the URL that already has the agent parameter, so later
                // token logins and reloads keep the channel.
                tempWebUrl = webUrl;
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
                AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
            }
            initHead();
            initData();
            // Exactly one branch runs. Logged out goes to login, a non-VIP is checked with the
            // server, and a VIP proceeds at once: with no file path it shows the page, otherwise
            // it uploads first.
            if (AppCore.getInstance().getConnectAccount().isNotLoggedIn()) {
                jumpVipLogin();
            } else if (!AppCore.getInstance().getConnectAccount().isNotLoggedIn() && !AppCore.getInstance().getConnectAccount().isVip()) {
                doGetVipInfoTask();
            } else if (!AppCore.getInstance().getConnectAccount().isNotLoggedIn() && AppCore.getInstance().getConnectAccount().isVip()) {
                if (StringUtil2.isEmpty(filePathStr)) {
                    showPdf365();
                } else {
                    doUploadFileTask();
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦12！！！" + getClass() + e.getMessage());
            clearWebViewCache(mWebView);
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
            try {
                EventBus.getDefault().post(new ConfigHolder());
            } catch (Exception e2) {
                LogUtil.log("Exception", "报错啦13！！！" + getClass() + e2.getMessage());
            }
            finishActivity();
        }
    }

    /** 上传文件 */
    private void doUploadFileTask() {
        // Without a network connection, tip 3 is shown, which is the only tip that shows the retry
        // button.
        if (!AppCore.getInstance().isNetworkAvailable()) {
            showUploadResultTip(3);
        } else {
            mFileUploadRetryTxt.setVisibility(View.GONE);
            if (uploadFile == null) {
                uploadFile = new File(filePathStr);
            }
            // The limit is 100 * 1024 * 1024 = 104,857,600 bytes. A file of exactly that size is
            // still uploaded; one byte more shows tip 1 and no upload starts.
            if (uploadFile.exists() && uploadFile.length() > 100 * 1024 * 1024) {
                showUploadResultTip(1);
            } else if (uploadFile.exists()) {
                mFileUploadLayout.setVisibility(View.VISIBLE);
                mFileUploadingLayout.setVisibility(View.VISIBLE);
                mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
                mWebViewLayout.setVisibility(View.GONE);
                mFileUploadResultLayout.setVisibility(View.GONE);

                // The Handler is bound to the calling thread's looper. Every caller here runs on
                // the main thread, so the view updates in handleMessage are made on the UI thread.
                VipManager.getInstance().uploadDocument(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            // Success: the server's file info string is kept for the service URL
                            // that mHandler builds. The progress is reset so that leaving
                            // afterwards does not ask about cancelling.
                            case 10007:
                                uploadSuccessStr = (String) msg.obj;
                                mUploadProgressBar.setProgress(0);
                                showPdf365();
                                break;

                            // 10008 shows tip 3 with retry, and 10009 shows tip 2 without retry.
                            // Both clear uploadSuccessStr so a stale value cannot reach the
                            // service URL.
                            case 10008:
                                uploadSuccessStr = "";
                                showUploadResultTip(3);
                                mUploadProgressBar.setProgress(0);
                                break;
                            case 10009:
                                uploadSuccessStr = "";
                                showUploadResultTip(2);
                                mUploadProgressBar.setProgress(0);
                                break;
                            // Progress from the Bundle's "current" and "total" byte counts. For
                            // example, current 512 and total 2048 give 512 * 100 / 2048 = 25. The
                            // 100L keeps the multiply in long for large files, and a zero total is
                            // skipped so there is no division by zero.
                            case 10011:
                                Bundle b = msg.getData();
                                long current = b.getLong("current");
                                long total = b.getLong("total");
                                if (total != 0) {
                                    mUploadProgressBar.setProgress((int) (current * 100L / total));
                                }
                                break;
                            // Only clears the stored result and the progress; the panels are left
                            // as they are.
                            case 10010:
                                uploadSuccessStr = "";
                                mUploadProgressBar.setProgress(0);
                                break;
                            default:
                                break;
                        }
                    }
                }, uploadFile, fileTypeStr);
            } else {
                // The path does not exist, so tip 4 is shown.
                showUploadResultTip(4);
            }
        }
    }

    /**
     * Returns the text between the last slash and the last dot, for example
     * "/sdcard/Docs/report.pdf" gives "report". A name without a dot, or a dot only in a folder
     * name, makes the begin index exceed the end, so substring throws and "" is returned.
     */
    private String getFileName() {
        try {
            if (StringUtil2.isNotEmpty(filePathStr)) {
                return filePathStr.substring(filePathStr.lastIndexOf("/") + 1, filePathStr.lastIndexOf("."));
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦14！！！" + getClass() + e.getMessage());
        }
        return "";
    }

    private String getFilePath() {
        return filePathStr;
    }

    /**
     * Formats the file length for the upload panel with AppFileUtil. A missing file gives "0M",
     * and so does any exception, such as a null path in the File constructor.
     */
    private String getFileSize() {
        try {
            File file = new File(filePathStr);
            if (file.exists()) {
                return AppFileUtil.getFormatSize(file.length());
            } else {
                return "0M";
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦15！！！" + getClass() + e.getMessage());
            return "0M";
        }
    }

    /**
     * Trades the account's tgt for a one-time SSO token. The ticket is read on the caller's
     * thread, and the HTTP GET is issued from a new thread. Every failure path, including no
     * network and any exception, posts CREATE_TOKEN_FAIL so that mHandler still loads tempWebUrl
     * without a token.
     */
    private void doCreateToken() {
        try {
            if (AppCore.getInstance().isNetworkAvailable()) {
                // tgtStr is reset and then read again, so a value left over from an earlier call
                // is never reused.
                tgtStr = "";
                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            RequestParams entity = ApiUtil.buildRequestParams(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_application_webview_notlogin"));
                            entity.addParameter("tgt", tgtStr);
                            // 6000 ms connect timeout. If it runs out, onError posts
                            // CREATE_TOKEN_FAIL.
                            entity.setConnectTimeout(6000);
                            x.http().get(entity, new Callback.CommonCallback<String>() {
                                @Override
                                public void onCancelled(CancelledException arg0) {
                                    mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                }

                                @Override
                                public void onError(Throwable arg0, boolean arg1) {
                                    mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                }

                                // Nothing is done here, because each of the other three callbacks
                                // already posts its own message.
                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onSuccess(String result) {
                                    // The response must be a JSON object with an int "ret" and a
                                    // string "obj". Only ret 200 with a non-empty obj counts as
                                    // success. A missing key makes getInt or getString throw,
                                    // which is caught and reported as failure.
                                    try {
                                        if (StringUtil2.isNotEmpty(result)) {
                                            JSONObject obj = (JSONObject) new JSONTokener(result).nextValue();
                                            int ret = obj.getInt("ret");
                                            // tokenStr is written on the callback thread and read
                                            // by mHandler after the message is delivered, so it is
                                            // assigned before the success message is sent.
                                            tokenStr = obj.getString("obj");
                                            if (ret == 200 && StringUtil2.isNotEmpty(tokenStr)) {
                                                mHandler.sendEmptyMessage(CREATE_TOKEN_SUCCESS);
                                            } else {
                                                mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                            }
                                        } else {
                                            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                        }
                                    } catch (Exception e) {
                                        LogUtil.log("Exception", "报错啦16！！！" + getClass() + e.getMessage());
                                        e.printStackTrace();
                                        mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                    }
                                }

                            });
                        } catch (Exception e) {
                            LogUtil.log("Exception", "报错啦17！！！" + getClass() + e.getMessage());
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                        }
                    }
                }.start();
            } else {
                mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦18！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CREATE_TOKEN_SUCCESS:
                    try {
                        if (!StringUtil2.isNotEmpty(tempWebUrl) || !(tempWebUrl.contains("http:")||tempWebUrl.contains("https:"))) {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        } else {
                            String serviceUrl;
                            String loadUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=";
                            if (StringUtil2.isNotEmpty(uploadSuccessStr)) {
                                if (tempWebUrl != null && tempWebUrl.contains("?")) {
                                    // If the URL already carries a service parameter, nothing is
                                    // loaded, but uploadSuccessStr is still cleared below.
                                    if (!tempWebUrl.contains("service=")) {
                                        serviceUrl = tempWebUrl + "&agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext())+"&fileInfo="+uploadSuccessStr+"&usrId="+AppCore.getInstance().getConnectAccount().getUserId();
                                        String loadurl = loadUrl + URLEncoder.encode(serviceUrl, "utf-8");
                                        loadWebvieUrl(loadurl);
                                    }
                                    uploadSuccessStr = "";
                                } else {
                                    if (!tempWebUrl.contains("service=")) {
                                        serviceUrl = tempWebUrl + "?agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext())+"&fileInfo="+uploadSuccessStr+"&usrId="+AppCore.getInstance().getConnectAccount().getUserId();
                                        String loadurl = loadUrl + URLEncoder.encode(serviceUrl, "utf-8");
                                        loadWebvieUrl(loadurl);
                                    }
                                    uploadSuccessStr = "";
                                }
                            } else {
                                // No upload result is pending, so the current page is the service
                                // target unchanged.
                                String loadurl = loadUrl + URLEncoder.encode(tempWebUrl, "utf-8");
                                loadWebvieUrl(loadurl);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦17！！！" + getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                    break;
                // Fallback without a token: the page is opened directly, so the user may have to
                // log in on the site itself.
                case CREATE_TOKEN_FAIL:
                    try {
                        if (!StringUtil2.isNotEmpty(tempWebUrl) || !(tempWebUrl.contains("http:")||tempWebUrl.contains("https:"))) {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        } else {
                            loadWebvieUrl(tempWebUrl);
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦18！！！" + getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initView() {
        //上传文件相关
        mFileUploadLayout = (LinearLayout) findViewById(R.id._73000_webview_pdf365_fileupload_layout);
        mFileUploadLayout.setVisibility(View.VISIBLE);
        mFileUploadingLayout = (LinearLayout) findViewById(R.id._73000_webview_pdf365_fileupload_ing_layout);
        mFileUploadingLayout.setVisibility(View.GONE);
        mFileTypeImg = (ImageView) findViewById(R.id._73000_webview_pdf365_filetype_img);
        mFileNameTxt = (TextView) findViewById(R.id._73000_webview_pdf365_filename_txt);
        mFileSizeTxt = (TextView) findViewById(R.id._73000_webview_pdf365_filesize_txt);
        mUploadProgressBar = (ProgressBar) findViewById(R.id._73000_webview_pdf365_upload_progressBar);
        mFileUploadResultLayout = (LinearLayout) findViewById(R.id._73000_webview_pdf365_fileupload_result_layout);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mFileUploadTipTxt = (TextView) findViewById(R.id._73000_webview_pdf365_fileupload_result_tip_txt);
        mFileUploadRetryTxt = (TextView) findViewById(R.id._73000_webview_pdf365_fileupload_result_retry_txt);
        mFileUploadRetryTxt.setVisibility(View.GONE);
        // The retry button is only made visible by tip 3 (no network or a 10008 result) and simply
        // runs the whole upload again.
        mFileUploadRetryTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUploadFileTask();
            }
        });

        mWebViewLayout = (RelativeLayout) findViewById(R.id._73000_webview_pdf365_webviewlayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mWebView = (WebView) findViewById(R.id.webview_wechat);

        mFileUploadLayout.setVisibility(View.VISIBLE);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.GONE);
        // A failure to clear the cache is only logged, so the view setup is never cut short.
        try {
            clearWebViewCache(mWebView);
        } catch (Exception e) {
            LogUtil.log("fx_webview", "清除缓存失败");
        }
    }

    @Override
    public void initHead() {
        View view = findViewById(R.id.activity_webview_head_ll);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.common_head_whole_rl);
        LinearLayout rightLl = (LinearLayout) view.findViewById(R.id.common_head_right_ll);
        rightLl.setVisibility(View.GONE);
        TextView centerTitle = (TextView) view.findViewById(R.id.common_head_center_title);
        centerTitle.setVisibility(View.GONE);
        ImageButton backImgbtn = (ImageButton) view.findViewById(R.id.common_head_left_btn);
        backImgbtn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_rd_sg_back_selector));
        backImgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A progress value above zero means an upload is running, so the user must confirm
                // before the task is cancelled.
                if (mUploadProgressBar.getProgress() > 0) {
                    showUploadExitDialog();
                } else {
                    clearWebViewCache(mWebView);
                    try {
                        EventBus.getDefault().post(new ConfigHolder());
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦19！！！" + getClass() + e.getMessage());
                    }
                    finishActivity();
                    overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                }
            }
        });
        mLeftTv = (TextView) view.findViewById(R.id.common_head_left_tv);
        mLeftTv.setText("");
        if (isShowHead) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        mLeftTv.setText("");
        mFileNameTxt.setText(getFileName());
        mFileSizeTxt.setText(getFileSize());
        mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
    }

    /**
     * Configures the WebView, attaches the clients and the JavaScript bridge, loads url, and then
     * asks the page to call sendFilePath. It is called again for every token or direct load, which
     * replaces the clients each time.
     */
    private void loadWebvieUrl(String url) {
        // 日志中不输出带 token 的查询参数
        String logUrl = url == null ? null : (url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url);
        LogUtil.log("fx_sp16_loadurl", "webview加载的webview是多少++++++++++++++++++" + logUrl);
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // The database and app cache share one folder under the app's private files directory.
        String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";

        mWebView.getSettings().setDatabasePath(cacheDirPath);
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setAppCacheEnabled(true);

        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        mWebView.setDownloadListener(this);
        // Pages reach the bridge methods as window.AndroidWebView.
        mWebView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                isJsFastClick = false;
                // isJsFastClick is cleared because a navigation ends the page's previous bridge
                // call.
                if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦110！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查微信是否安装登录");
                    }
                    return true;
                } else if (url.contains("alipays://platformapi")) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦11！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查支付宝是否安装登录");
                        return false;
                    }
                    return true;
                } else if (url.contains("admin.qidian.qq.com")) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦12！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查QQ是否安装登录");
                        return false;
                    }
                    return true;
                } else if (parseScheme(url)) {
                    try {
                        // An intent: URI from a page is parsed into an Intent. Clearing the
                        // component and selector and adding the BROWSABLE category keeps the page
                        // from naming a specific target, so only activities that accept browsable
                        // links can be matched.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦13！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("未知因素，请重试");
                        return false;
                    }
                    return true;
                } else if (isOtherSite(url)) {
                    // 别的网站交给浏览器打开，不在带 AndroidWebView 接口的页面里打开
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // 没有能打开这个网址的应用
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest arg1, WebResourceError arg2) {
                super.onReceivedError(view, arg1, arg2);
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
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);
            }

            // 证书校验失败时取消加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                isJsFastClick = false;

                handler.cancel();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                isJsFastClick = false;

                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    mLeftTv.setText("" + webtitle);
                } else {
                    if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
                        tempWebUrl = mWebView.getUrl();
                    }
                    mLeftTv.setText("");
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                webtitle = title;
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mFileUploadCallbackSecond = filePathCallback;
                openFile();
                return true;
            }


            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mFileUploadCallbackFirst = uploadMsg;
                openFile();

            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }
        });

        // The javascript: URL is queued right after the page load and calls sendFilePath with the
        // local path. When filePathStr is null, the page receives the text "null" in quotes.
        mWebView.loadUrl(url);
        // 转义路径中的引号和反斜杠，避免破坏脚本
        String jsFilePath = filePathStr == null ? null : filePathStr.replace("\\", "\\\\").replace("'", "\\'");
        mWebView.loadUrl("javascript:sendFilePath('" + jsFilePath + "')");
    }

    /**
     * Methods the page calls through window.AndroidWebView. closeWebView, closeCurrentWebView and
     * webviewLogOut post their view work through mWebView.post so it runs on the UI thread.
     */
    public class JsInterface {
        public Context mContext;

        public JsInterface(Context mContext) {
            this.mContext = mContext;
        }

        @JavascriptInterface
        public void closeWebView(String url) {
            mWebView.post(new Runnable() {
                public void run() {
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app), 100);
                        exitTime = System.currentTimeMillis();
                    } else {
                        clearWebViewCache(mWebView);
                        try {
                            EventBus.getDefault().post(new ConfigHolder());
                        } catch (Exception e) {
                            LogUtil.log("Exception", "报错啦31！！！" + getClass() + e.getMessage());
                        }
                        finishActivity();
                        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                    }
                }
            });
        }

        @JavascriptInterface
        public void closeCurrentWebView(String url) {
            // Repeated calls are ignored while AppUtil reports a repeated click or an earlier
            // bridge call is still pending; isJsFastClick is cleared again by navigation or
            // progress events.
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
            } else {
                isJsFastClick = true;
                mWebView.post(new Runnable() {
                    public void run() {
                        // On the start page this works like the back key's double-press exit; on
                        // any other page it goes back one step in history.
                        if (mWebView.getUrl().equals(webUrl)) {
                            if (System.currentTimeMillis() - exitTime > 2000) {
                                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app), 100);
                                exitTime = System.currentTimeMillis();
                            } else {
                                try {
                                    EventBus.getDefault().post(new ConfigHolder());
                                } catch (Exception e) {
                                    LogUtil.log("Exception", "报错啦41！！！" + getClass() + e.getMessage());
                                }
                                finishActivity();
                                overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                            }
                        } else {
                            mWebView.goBack();
                        }
                    }
                });
            }
        }

        /** 登录 */
        @JavascriptInterface
        public String webviewRegistOrLogin(String url) {
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return null;
            } else {
                isJsFastClick = true;
                if (StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
                    AppCore.getInstance().getToast().showToast("请退出当前app帐号后重试！");
                    return zalteroStr;
                } else {
                    try {
                        // The page calling the bridge is saved, so the token login and the return
                        // from the login screen reload that page.
                        if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
                            tempWebUrl = mWebView.getUrl();
                        }
                        if (StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
                            AppCore.getInstance().getToast().showToast("请退出当前app帐号后重试！！");
                        } else {
                            try {
                                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                // The loop checks the ticket up to four times. Each empty check
                                // reads it again and sleeps 300 ms, so the calling thread waits at
                                // most 1200 ms. The first non-empty ticket starts doCreateToken
                                // once and ends the loop.
                                for (int i = 0; i <= 3; i++) {//重试获取tgt
                                    if (StringUtil2.isNotEmpty(tgtStr)) {
                                        doCreateToken();
                                        break;
                                    } else {
                                        tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                        Thread.sleep(300);
                                    }
                                }
                            }catch (Exception e){
                                LogUtil.log("Exception", "报错啦51！！！" + getClass() + e.getMessage());
                            }
                            // The login screen opens only if no ticket was found and the account
                            // is logged out. Its result comes back to onActivityResult, which
                            // reloads tempWebUrl.
                            if (StringUtil2.isEmpty(tgtStr) && AppCore.getInstance().getConnectAccount().isNotLoggedIn()) {
                                Intent registIntent = new Intent(WebViewPdf365Activity.this, VipLoginActivity.class);
                                registIntent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN);
                                startActivityForResult(registIntent, WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN);
                            }
                        }
                    } catch (Exception e1) {
                        LogUtil.log("Exception", "报错啦61！！！" + getClass() + e1.getMessage());
                        e1.printStackTrace();
                        try {
                            tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                            for (int i = 0; i <= 3; i++) {//重试获取tgt
                                if (StringUtil2.isNotEmpty(tgtStr)) {
                                    doCreateToken();
                                    break;
                                } else {
                                    tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                    Thread.sleep(300);
                                }
                            }
                        }catch (Exception e){
                            LogUtil.log("Exception", "报错啦71！！！" + getClass() + e.getMessage());
                        }
                        if (StringUtil2.isEmpty(tgtStr) && AppCore.getInstance().getConnectAccount().isNotLoggedIn()) {
                            Intent registIntent = new Intent(WebViewPdf365Activity.this, VipLoginActivity.class);
                            registIntent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN);
                            startActivityForResult(registIntent, WEBVIEWAPPLICATIONACTIVITY_FORRESULT_LOGIN);
                        }
                    }
                    return zalteroNetStr;
                }
            }
        }


        /** 退出登录 */
        @JavascriptInterface
        public void webviewLogOut(String url) {
            // When the call is not a repeat, the app account is logged out first. Then, on the UI
            // thread, the current page is saved and the URL supplied by the page is loaded.
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
            } else {
                isJsFastClick = true;
                /** 退出登录 */
                AppCore.getInstance().getConnectAccount().logout();
                mWebView.post(new Runnable() {
                    public void run() {
                        if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
                            tempWebUrl = mWebView.getUrl();
                        }
                        mWebView.loadUrl(url);
                    }
                });
            }
        }
    }

    /**
     * 打开文件选择器
     */
    private void openFile() {
        // Opens a system chooser for any openable file. The result arrives in onActivityResult
        // with FILECHOOSER_RESULTCODE, which delivers it to whichever WebView callback is pending.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
    }

    /**
     * Pending chooser callbacks: First for the single-Uri openFileChooser overloads, and Second
     * for onShowFileChooser. At most one is answered per result, and each is cleared once it has
     * been answered.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;

    private static final int FILECHOOSER_RESULTCODE = 31;

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
        	if(mWebView.getUrl().equals(webUrl)){
				super.onBackPressed();
			}else{
				mWebView.goBack();
			}
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered to match onCreate. The WebView's cache is cleared before
        // destroy, because the view cannot be used after it.
        super.onDestroy();
        unregisterReceiver(broadcast);
        if (mWebView != null) {
            clearWebViewCache(mWebView);
            mWebView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            // When there is no start URL, any back press with history uses the double-press exit
            // instead of going back.
            if (StringUtil2.isEmpty(webUrl)) {
                if (System.currentTimeMillis() - exitTime > 2000) {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app), 100);
                    exitTime = System.currentTimeMillis();
                    return false;
                } else {
                    clearWebViewCache(mWebView);
                    try {
                        EventBus.getDefault().post(new ConfigHolder());
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦14！！！" + getClass() + e.getMessage());
                    }
                    finishActivity();
                    overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                }
            } else {
                if (mWebView.getUrl().equals(webUrl)) {
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app), 100);
                        exitTime = System.currentTimeMillis();
                        return false;
                    } else {
                        clearWebViewCache(mWebView);
                        try {
                            EventBus.getDefault().post(new ConfigHolder());
                        } catch (Exception e) {
                            LogUtil.log("Exception", "报错啦15！！！" + getClass() + e.getMessage());
                        }
                        finishActivity();
                        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                    }
                } else {
                    mWebView.goBack();
                }
            }
            return true;
        } else {
            // Without history, a running upload first asks for confirmation; otherwise the same
            // double-press exit applies.
            if (mUploadProgressBar.getProgress() > 0) {
                showUploadExitDialog();
            } else {
                if (System.currentTimeMillis() - exitTime > 2000) {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_press_again_quit_app", R.string.fx_string_press_again_quit_app), 100);
                    exitTime = System.currentTimeMillis();
                    return false;
                } else {
                    clearWebViewCache(mWebView);
                    try {
                        EventBus.getDefault().post(new ConfigHolder());
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦16！！！" + getClass() + e.getMessage());
                    }
                    finishActivity();
                    overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
                }
            }
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        isJsFastClick = false;
        try {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == FILECHOOSER_RESULTCODE) {

                // The chooser returned without any pending callback, so the last page is reloaded
                // to recover.
                if (null == mFileUploadCallbackFirst && mFileUploadCallbackSecond == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                    return;
                }
                Uri result = null;

                // A cancelled chooser, or one with no data, leaves result null, which tells the
                // single-Uri callback that nothing was picked.
                if (data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }
                // The Uri[] callback takes priority and is handled separately. The single-Uri
                // callback gets the Uri directly and is cleared so that a later chooser can store
                // a new one.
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
                // Any other request code, such as the login request, reloads the last page. Any
                // pending chooser callback is answered with null so that the WebView is not left
                // waiting.
                mWebView.loadUrl(tempWebUrl);
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log("Exception", "报错啦19！！！" + getClass() + e.getMessage());
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            mWebView.loadUrl(tempWebUrl);
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        try {
            if (requestCode != FILECHOOSER_RESULTCODE || mFileUploadCallbackSecond == null) {
                // The toast and reload happen only when both the request code is foreign and no
                // callback is pending; the other mismatches just return.
                if (requestCode != FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                }
                return;
            }

            Uri[] results = null;

            if (resultCode == RESULT_OK) {
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (intent != null) {
                        results = new Uri[]{intent.getData()};
                    } else {
                        AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                        mWebView.loadUrl(tempWebUrl);
                    }
                }
            }
            mFileUploadCallbackSecond.onReceiveValue(results);
            mFileUploadCallbackSecond = null;
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦21！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            mWebView.loadUrl(tempWebUrl);
        }

    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void sendInfoToJs(View view) {
    }

    @Override
    protected void onResume() {
        // isJsFastClick is cleared so that a bridge call blocked before the activity was paused
        // works again when the user comes back.
        super.onResume();
        isJsFastClick = false;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /** http(s) 网址，主机既不是 webUrl 的，也不是登录页（url_sso）的 */
    private boolean isOtherSite(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && host != null
                && !host.equalsIgnoreCase(Uri.parse(String.valueOf(webUrl)).getHost())
                && !host.equalsIgnoreCase(Uri.parse(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso")).getHost());
    }

    /**
     * True when the URL contains "platformapi/startapp". Above API level 23, it is also true when
     * both substrings appear anywhere in the URL, for example "x/platformapi/y?startapp".
     */
    public boolean parseScheme(String url) {
        try {
            if (url.contains("platformapi/startapp")) {
                return true;
            } else if (android.os.Build.VERSION.SDK_INT > 23 && url.contains("platformapi") && url.contains("startapp")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦81！！！" + getClass() + e.getMessage());
            return false;
        }
    }

    /**
     * Non-cancelable confirmation shown while an upload is running. OK cancels the VipManager
     * upload task, if there is one, and then clears, posts ConfigHolder and finishes. Cancel only
     * closes the dialog, so the upload continues.
     */
    private void showUploadExitDialog() {
        final CommonDialog rmDialog = new CommonDialog(WebViewPdf365Activity.this);
        rmDialog.setTitle(R.string.fx_string_pdf365_transfer_fileupload_cancel);
        rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_fileupload_exit);
        rmDialog.getExtraView().setVisibility(View.GONE);
        rmDialog.getDialog().setCancelable(false);
        rmDialog.show();
        rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VipManager.getInstance().getUploadTask() != null) {
                    VipManager.getInstance().getUploadTask().cancel();
                }
                rmDialog.dismiss();
                clearWebViewCache(mWebView);
                try {
                    EventBus.getDefault().post(new ConfigHolder());
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦91！！！" + getClass() + e.getMessage());
                }
                finishActivity();
                overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
            }
        });
        rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rmDialog.dismiss();
            }
        });
    }

    /**
     * Switches from the upload panel to the web layout and opens tempWebUrl. URLs that match a
     * filter substring go through doCreateToken; other http(s) URLs load directly. An empty URL or
     * one without "http:" or "https:" only shows the error toast.
     */
    private void showPdf365() {
        mFileUploadLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText("" + webtitle);
        if (StringUtil2.isNotEmpty(tempWebUrl)) {
            // && binds tighter than ||, so the null check applies only to the filterUrl1 test;
            // filterUrl2 and filterUrl3 are each checked on their own.
            if (tempWebUrl != null && tempWebUrl.contains(filterUrl1) || tempWebUrl.contains(filterUrl2) || tempWebUrl.contains(filterUrl3)) {
                doCreateToken();
            } else {
                try {
                    if (!StringUtil2.isNotEmpty(tempWebUrl) || !(tempWebUrl.contains("http:")||tempWebUrl.contains("https:"))) {
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    } else {
                        loadWebvieUrl(tempWebUrl);
                    }
                } catch (Exception e2) {
                    LogUtil.log("Exception", "报错啦45！！！" + getClass() + e2.getMessage());
                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                }
            }
        } else {
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
        }
    }


    /**
     * Every exit path in this class except the VIP dialog's close button finishes through this
     * method.
     */
    public void finishActivity() {
        finish();
    }

    public static final int ZALTERO_VIP_SUCCESS = 6;
    public static final int ZALTERO_VIP_OVERTIME = 7;
    public static final int ZALTERO_VIP_FAIL = 8;

    /**
     * Receives the VIP state broadcasts. A VIP message resumes the upload or page flow only if the
     * account is now a VIP, and a non-VIP message shows the membership dialog only if the account
     * is still not a VIP.
     */
    class Broadcasts extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BROADCAST_ACTION_VIP".equals(action)) {
                if (AppCore.getInstance().getConnectAccount().isVip()){
                    if (StringUtil2.isEmpty(filePathStr)) {
                        showPdf365();
                    } else {
                        doUploadFileTask();
                    }
                }
            } else if ("BROADCAST_ACTION_ISNOT_VIP".equals(action)) {
                if(!AppCore.getInstance().getConnectAccount().isVip()) {
                    chooseJumpVipDialog();
                }
            }
        }
    }

    // =====抽选是否开通会员===================================================
    private void chooseJumpVipDialog() {
        final CommonDialog rmDialog = new CommonDialog(WebViewPdf365Activity.this);
        rmDialog.setTitle(R.string.fx_string_information);
        rmDialog.initStyle();
        rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_exit);
        if(AppCore.getInstance().getConnectAccount().isNotLoggedIn()){
            rmDialog.getOkButton().setText("请先登录，并成为会员");
        }else {
            rmDialog.getOkButton().setText("购买会员");
        }
        rmDialog.getOkButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
        rmDialog.getCancelButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
        rmDialog.getContentView().setGravity(Gravity.CENTER_HORIZONTAL);
        rmDialog.getCancelButton().setText("关闭");
        rmDialog.getExtraView().setVisibility(View.GONE);
        rmDialog.getDialog().setCancelable(false);
        rmDialog.show();
        rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppCore.getInstance().getConnectAccount().isNotLoggedIn()) {
                    jumpVipLogin();
                } else if (!AppCore.getInstance().getConnectAccount().isVip()) {
                    jumpVipWebView();
                }
                rmDialog.dismiss();
            }
        });
        rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rmDialog.dismiss();
                finish();
            }
        });
    }

    private void jumpVipWebView() {
        // Opens the VIP purchase page in WebViewVipActivity, with a fixed MD parameter added to
        // ApiUtil's VIP URL and the header shown.
        Intent it1 = new Intent(WebViewPdf365Activity.this, WebViewVipActivity.class);
        it1.putExtra(APPLICATION_URL, ApiUtil.getVipUrl() + "&MD=ckdzhpp");
        it1.putExtra(APPLICATION_SHOW_HEAD, true);
        startActivity(it1);
    }

    private void jumpVipLogin() {
        // Sets pdf mode 6 before opening login with request code extra 6000. It uses
        // startActivity, so onActivityResult never sees its result; the VIP broadcasts are the
        // shown way the flow resumes.
        AppCore.getInstance().setPdfMode(6);
        Intent it = new Intent(WebViewPdf365Activity.this, VipLoginActivity.class);
        it.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 6000);
        startActivity(it);
    }

    /**
     * Asks the server about the "pdfio" rights through checkVipRights. Code 10000 marks the
     * account as VIP and proceeds like onCreate's VIP branch. 10001 marks it non-VIP and stores
     * the not-VIP tip as its valid time. 10001 and 10002 both open the purchase page.
     */
    private void doGetVipInfoTask() {
        Log.i("dev_vip", "VIP会员鉴权中...");
        VipManager.getInstance().checkVipRights(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10000:
                        AppCore.getInstance().getConnectAccount().setVipState(true);
                        AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
                        AppCore.getInstance().getConnectAccount().setSignOut(signOut);
                        // isVip is checked again after setVipState(true), so the purchase page
                        // opens if the account still does not report VIP.
                        if(AppCore.getInstance().getConnectAccount().isVip()){
                            if (StringUtil2.isEmpty(filePathStr)) {
                                showPdf365();
                            } else {
                                doUploadFileTask();
                            }
                        }else{
                            jumpVipWebView();
                        }
                        break;
                    case 10001:
                        AppCore.getInstance().getConnectAccount().setVipState(false);
                        AppCore.getInstance().getConnectAccount().setVipValidTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                        jumpVipWebView();
                        break;
                    case 10002:
                        jumpVipWebView();
                        break;
                    default:
                        break;
                }
            }
        }, "pdfio");
    }

    /**
     * Shows the result message in place of the progress row and the web page. Type 1 is the size
     * limit, 2 and 3 are upload errors, and 4 is a missing file. Only type 3 shows the retry
     * button; any other value just switches the panels.
     */
    private void showUploadResultTip(int tipFromType) {
        mFileUploadLayout.setVisibility(View.VISIBLE);
        mFileUploadingLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));

        if (tipFromType == 1) {
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_over_100", R.string.fx_string_sp16_uploadfile_over_100));
        } else if (tipFromType == 2) {
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error0", R.string.fx_string_sp16_uploadfile_error0));
        } else if (tipFromType == 3) {
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.VISIBLE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error1", R.string.fx_string_sp16_uploadfile_error1));
        } else if (tipFromType == 4) {
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("cloud_file_no_exist", R.string.cloud_file_no_exist));
        }

    }

    private void addAgent() {
        if (StringUtil2.isNotEmpty(webUrl)) {
            if (webUrl != null && webUrl.contains("?")) {
                if (!webUrl.contains("agent=")) {
                    try {
                        webUrl = webUrl + "&agent=" + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (!webUrl.contains("agent=")) {
                    try {
                        webUrl = webUrl + "?agent=" + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void showTransfer(int arg) {

    }
}
