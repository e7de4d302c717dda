/*
 * Drives a PDF-to-image flow. Once storage permission is granted, it resolves a local PDF path
 * from the launching intent, checks login and VIP status, uploads the file, and then shows a
 * conversion page in the smtt WebView, optionally signed in through a service ticket. Control runs
 * onCreate → initRxPermission → login screen, VIP check or direct start → doUploadFileTask →
 * showPdf365 → doCreateToken → mHandler → loadWebvieUrl. The asynchronous steps share state
 * through fields: filePathStr, webUrl, tempWebUrl, uploadSuccessStr, tokenStr and tgtStr. Login
 * and VIP screens report back through onActivityResult with request code 7006, VIP broadcasts
 * arrive through Broadcasts, and the page calls back through JsInterface.
 */
package com.ralderia.home.pdftransfer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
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

import com.ralderia.app.AppMain;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.BaseActivity;
import com.ralderia.common.ConfigUtil;
import com.ralderia.config.AppConfig;
import com.ralderia.home.photo2pdf.utils.FileUtils;
import com.ralderia.permission.PermissionUtil;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.status.ConfigHolder;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tbruyelle.rxpermissions2.Permission;
import com.readdle.PDFExpert5.R;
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

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;

/**
 * Implements DownloadListener so the WebView hands every download link to onDownloadStart, which
 * passes it on to another app instead of saving anything here.
 */
public class Pdf365ImgActivity extends BaseActivity implements DownloadListener{
    /**
     * Intent extra keys read in onCreate. APPLICATION_URL and APPLICATION_SHOW_HEAD are also
     * written when WebViewVipActivity is launched, so both screens share these names.
     */
    public final static String APPLICATION_URL = "UMENG_URL";// 要加载的网页地址
    public static final String APPLICATION_SHOW_HEAD = "WEBVIEW_SHOW_HEAD";
    public static final String APPLICATION_OUTEROPEN = "isOuterOpen";// 跳转的方式，内部或外部打开
    public static final String APPLICATION_FILE_PATH = "FILE_PATH";

    /**
     * Message codes handled by mHandler. They record VIP state on the connect account and then
     * either continue the flow or open the VIP page; no sender of them appears in this class.
     */
    public final static int ZALTERO_VIP_SUCCESS = 5;// VIP成功
    public final static int ZALTERO_VIP_OVERTIME = 6;// VIP失效
    public final static int ZALTERO_VIP_FAIL = 7;// VIP失败

    /**
     * Outcomes of doCreateToken, delivered to mHandler. Both lead to a page load: success through
     * the SSO wrapper, failure with the plain tempWebUrl.
     */
    private final static int CREATE_TOKEN_SUCCESS = 0;
    private final static int CREATE_TOKEN_FAIL = 1;
    /**
     * Request code for the system file chooser opened by openFile; matched in onActivityResult and
     * again in onActivityResultAboveL.
     */
    private static final int FILECHOOSER_RESULTCODE = 31;
    /**
     * Three variants of the conversion page URL built from config values, differing only in the MD
     * query value. ACTION_VIEW selects the first, ACTION_SEND the second, and a path passed in the
     * FILE_PATH extra the third.
     */
    private String OPEN_FILE_URL_FOLDER = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2JPG?MD=adof";
    private String OPEN_FILE_URL_SHARE = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2JPG?MD=adsf";
    private String OPEN_FILE_URL_APP = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2JPG?MD=ckdzhpp";
    /**
     * A string resource id, not text; it is resolved each time the header switches back to the
     * conversion page.
     */
    private int transferPdfStr = R.string.fx_string_pdf365_transfer_pdf_to_img;
    /**
     * Held so anonymous listeners, callbacks and the JS bridge can reach the activity without
     * qualifying this.
     */
    private Activity mActivity = this;
    /**
     * Last title from onReceivedTitle; it is shown in the header only once a load reaches 100
     * percent.
     */
    private String webtitle = "";
    View head;
    /**
     * Set from the WEBVIEW_SHOW_HEAD extra. initHead always starts the header hidden, and this
     * flag is applied only after the storage permission is granted.
     */
    private boolean isShowHead = true;

    /**
     * Starting page URL. Back handling compares it with mWebView.getUrl() to decide between
     * stepping back in history and offering to exit, so it must match what the WebView reports for
     * the first page.
     */
    private String webUrl = null; // 加载的网址
    /**
     * Most recent URL seen while a page loads. It is the page showPdf365 opens, the service value
     * wrapped into the SSO URL, and the page reloaded after file chooser failures; it is saved
     * across recreation.
     */
    private String tempWebUrl = null;
    /**
     * Service ticket parsed from the last doCreateToken response and placed in the token query
     * parameter of the SSO URL.
     */
    private String tokenStr;
    /**
     * Host substrings. When tempWebUrl contains any of these three, showPdf365 requests a service
     * ticket before loading instead of loading the URL directly.
     */
    private String filterUrl1 = ConfigUtil.getValue("url_pdfio");
    private String filterUrl2 = "pdfconvert.example";
    private String filterUrl3 = "pdfcloud.example";
    /**
     * Value from the upload success message. While non-empty, the SSO URL built in mHandler
     * appends it as fileInfo; it is then cleared so the next ticket load omits it.
     */
    private String uploadSuccessStr;
    /**
     * Return values of JsInterface.webviewRegistOrLogin: the first when a stored access token
     * exists, the second otherwise.
     */
    private String zalteroStr = "zaltero";
    private String zalteroNetStr = "zalteroNet";
    /**
     * Login ticket read from the connect account. doCreateToken sends it as the tgt parameter, and
     * webviewRegistOrLogin polls it before deciding whether to open the login screen.
     */
    private String tgtStr = null;
    /**
     * 防止JS接口被重复调用
     */
    private boolean isJsFastClick;
    /**
     * 文件传输类型
     */
    private String fileTransferTypeStr = "PDF2JPG"; // 默认是PDF转图片
    private long exitTime = 0;
    /**
     * Read from the isOuterOpen extra. When true, exiting shows a leave-or-stay dialog; when
     * false, the screen finishes at once after posting ConfigHolder.
     */
    private boolean isOuterOpen = true; // 默认是外部打开
    /**
     * Launching intent, kept because jumpVipWebView, jumpVipLogin and the JS bridge read its
     * action later to choose MD values and pdf modes.
     */
    Intent mIntent;
    /**
     * Header label used as the screen title. Upload, web and error states all overwrite it, so its
     * text reflects whichever state was set last.
     */
    TextView mLeftTv;
    // 文件选择所用的Intent
    Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
    /**
     * Built from filePathStr on the first upload attempt and reused by every retry, so a later
     * change to filePathStr does not change which file is uploaded.
     */
    private File uploadFile;
    /**
     * Expiry text from the VIP check, copied into the account. The ZALTERO_VIP_SUCCESS case reuses
     * whatever value was stored here last.
     */
    private String vipValidTime = "";
    /**
     * Only assigned at its declaration in this class, and passed to setSignOut wherever VIP
     * success is recorded.
     */
    private boolean signOut = false;

    // 控件初始化
    private LinearLayout mFileUploadLayout;
    private LinearLayout mFileUploadingLayout;// UI
    private ImageView mFileTypeImg; //文件前面的图标
    private TextView mFileNameTxt;// 文件名称(不包括后缀名)
    private TextView mFileSizeTxt;// 文件大小（正在上传的pdf文件大小）

    private ProgressBar mUploadProgressBar; // 文件上传进度
    private LinearLayout mFileUploadResultLayout;// 文件上传结果布局，显示上传结果（失败，文件大小超过100M等）
    private TextView mFileUploadTipTxt; // 提示文件上传结果
    private TextView mFileUploadRetryTxt; // 错误而重新上传

    private RelativeLayout mWebViewLayout; // webview的加载布局
    private ProgressBar progressBar;
    private WebView mWebView;
    private String filePathStr;
    private String fileNameStr;

    /**
     * Handle to the running upload taken from VipManager. The exit dialogs cancel it so leaving
     * the screen stops the transfer; it is null until the first upload starts.
     */
    private Callback.Cancelable xutilsPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 保持屏幕高亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout._73000_pdf365img);
        PushAgent.getInstance(this).onAppStart();

        // The receiver is registered before any flow starts, so a VIP broadcast sent while the
        // login or payment screen is in front is still delivered; onDestroy unregisters it.
        intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_ACTION_VIP");
        intentFilter.addAction("BROADCAST_ACTION_ISNOT_VIP");
        broadcast = new Broadcasts();
        registerReceiver(broadcast, intentFilter);

        // Both view setups run before the extras are read because checkFileType,
        // setImageIconAndUrl and initData write into the views these methods look up.
        initView();
        initHead();

        try {
            mIntent = this.getIntent();
            // Missing extras keep the defaults: outer open and header shown.
            isOuterOpen = mIntent.getBooleanExtra(APPLICATION_OUTEROPEN, true);
            webUrl = mIntent.getStringExtra(APPLICATION_URL);
            isShowHead = mIntent.getBooleanExtra(APPLICATION_SHOW_HEAD, true);
            filePathStr = mIntent.getStringExtra(APPLICATION_FILE_PATH);
            // addAgent rewrites webUrl before the permission step. checkFileType and
            // setImageIconAndUrl may later replace webUrl with an OPEN_FILE_URL value when the
            // path is a PDF.
            addAgent(); // 添加渠道来源
            // Everything after this waits for the permission result; nothing is loaded or uploaded
            // until the callback in initRxPermission runs.
            initRxPermission(mIntent);
        } catch (Exception e) {
            // Any failure while reading the intent leaves the screen open and shows only the
            // generic error toast.
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clears the JS double-call guard, so after coming back from a login, VIP or chooser
        // screen the page can call the bridge again.
        isJsFastClick = false;
    }

    // 走上传文件的流程
    private void doUploadFileTask() {
        // Reached from the VIP and login results, the VIP broadcast, onActivityResult and the
        // retry link. The network check comes first, so an offline device gets tip 3, whose retry
        // link calls back here.
        if (!AppCore.getInstance().isNetworkAvailable()) {
            showUploadResultTip(3);
            return;
        }
        // Hides a retry link left over from an earlier network failure before the new attempt.
        mFileUploadRetryTxt.setVisibility(View.GONE);
        if (uploadFile == null) {
            uploadFile = new File(filePathStr);
        }
        // The limit is 100 * 1024 * 1024 = 104,857,600 bytes; a file of 104,857,601 bytes gets tip
        // 1 and is not uploaded. A missing file skips this test and ends in tip 4 below.
        if ((uploadFile.exists() && uploadFile.length() > 100 * 1024 * 1024)) { // 文件超过100M
            showUploadResultTip(1);
            return;
        }
        if (uploadFile.exists()) {
            // Switches to the uploading panel. The web layout stays hidden until showPdf365 shows
            // it again.
            mFileUploadLayout.setVisibility(View.VISIBLE);
            mFileUploadingLayout.setVisibility(View.VISIBLE);
            mWebViewLayout.setVisibility(View.GONE);
            mFileUploadResultLayout.setVisibility(View.GONE);
            mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
            // This handler is created on the UI thread, so every upload message updates views
            // there. Each terminal code resets the progress bar to 0, which the back button and
            // back key read as "no upload running".
            VipManager.getInstance().uploadDocument(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 10011: // 上传进度
                            Bundle data = msg.getData();
                            long current = data.getLong("current");
                            long total = data.getLong("total");
                            if (total != 0) {
                                // Multiplying before dividing keeps integer precision: 25 MB sent
                                // of 50 MB gives 25*100/50 = 50, and 1 of 3 bytes gives 33 rather
                                // than 0. A total of 0 skips the update instead of dividing by
                                // zero.
                                mUploadProgressBar.setProgress((int) (current * 100 / total));
                            }
                            break;
                        case 10009:
                            // Clearing uploadSuccessStr keeps a stale fileInfo from being attached
                            // to a later ticket load.
                            uploadSuccessStr = "";
                            showUploadResultTip(2);// 上传失败，结果提示
                            mUploadProgressBar.setProgress(0);
                            break;
                        case 10007: // 上传成功
                            // The message object becomes the fileInfo value that mHandler appends
                            // to the SSO service URL.
                            uploadSuccessStr = (String) msg.obj;
                            mUploadProgressBar.setProgress(0);
                            // Continues to the web page. When tempWebUrl is on a filtered host, a
                            // ticket is requested first.
                            showPdf365();
                            break;
                        case 10010:
                            // This code only resets state; no tip is shown and the uploading panel
                            // stays as it is.
                            uploadSuccessStr = "";
                            mUploadProgressBar.setProgress(0);
                            break;
                        case 10008:
                            uploadSuccessStr = "";
                            // Tip 3 is the only tip with a retry link, so this failure can be
                            // retried from the panel.
                            showUploadResultTip(3);
                            mUploadProgressBar.setProgress(0);
                            break;
                    }
                }
            }, uploadFile, fileTransferTypeStr);
            // Read right after uploadDocument so the exit dialogs can cancel this transfer.
            xutilsPost = VipManager.getInstance().getUploadTask();
        } else {
            // The file at filePathStr does not exist, so tip 4 is shown and nothing is uploaded.
            showUploadResultTip(4);
        }
    }

    /**
     * 检查文件类型
     */
    private void checkFileType(Intent intent) {
        if (Build.VERSION.SDK_INT >= 16) {
            ClipData clipData = intent.getClipData(); // URI链接
            if (clipData != null) {
                String clipDataStr = null;
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    clipDataStr = clipDataStr + clipData.getItemAt(i).getUri().getPath();
                }
                System.out.print(clipDataStr);
            }
        }
        // 支持文件浏览器选择文件进行浏览
        String action = intent.getAction();
        // ACTION_VIEW covers opening a file from a file browser and ACTION_SEND covers sharing.
        // Any other action leaves filePathStr blank, which makes initRxPermission show the file
        // type error and finish.
        if (null != action && Intent.ACTION_VIEW.equals(action)) {
            // The path is resolved from the intent's content or file URI by AppFileUtil; an empty
            // result skips the copy step below.
            filePathStr = AppFileUtil.getFilePathFromGaleryUri(this, intent);
            if (null != filePathStr && !"".equals(filePathStr)) {
                // 非PDF文件复制到缓存目录，并按MIME类型补上后缀名
                File fileUrl = new File(filePathStr);
                if (fileUrl.exists()) {// 文件路径存在
                    if (!fileUrl.getName().toLowerCase().endsWith(".pdf")) {
                        // A name without .pdf is copied into the external cache under the original
                        // name plus the suffix getMIME_MapTableNew returns for intent.getType(),
                        // so the suffix test below can pass for the copy.
                        String newPath = AppCore.getInstance().getAppContext().getExternalCacheDir().getPath() + "/" + fileUrl.getName() + AppFileUtil.getMIME_MapTableNew(intent.getType());
                        FileUtils.copyFile(filePathStr, newPath, true, new TaggedResultAdapter<Object, Void, Void>() {
                            @Override
                            public void onResult(boolean success, Object tag, Void progress, Void data) {
                                if (success) {
                                    // filePathStr moves to the copy only when the copy reports
                                    // success; otherwise the original path stays and fails the
                                    // .pdf test.
                                    filePathStr = newPath;
                                }
                            }
                        });
                    }
                }
            }
            // Only a path ending in .pdf, in any letter case, sets the icon, the FOLDER conversion
            // URL and the header; any other path leaves webUrl as addAgent left it.
            if (null != filePathStr && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
                // pdf转图片
                mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
                webUrl = OPEN_FILE_URL_FOLDER;
                mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
            }
            // 分享打开文件
        } else if (null != action && Intent.ACTION_SEND.equals(action)) {
            filePathStr = AppFileUtil.getFilePath(this, intent);
            // Same .pdf rule as the ACTION_VIEW branch, but shared files select
            // OPEN_FILE_URL_SHARE.
            if (null != filePathStr && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
                mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
                webUrl = OPEN_FILE_URL_SHARE;
                mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
            }
        }
    }

    // 显示文件类型图片以及设置webview加载地址
    private void setImageIconAndUrl() {
        // Used when the path came in the FILE_PATH extra. It applies the same case-insensitive
        // .pdf test as checkFileType but selects OPEN_FILE_URL_APP.
        if (null != filePathStr && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
            // pdf转图片
            mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
            webUrl = OPEN_FILE_URL_APP;
            mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
        }
    }

    // 获取文件名称
    private String getFileName() {
        try {
            // Takes the text between the last '/' and the last '.': /sdcard/Docs/report.final.pdf
            // gives report.final. A path with no dot makes end -1, substring throws, and the catch
            // returns an empty name.
            if (com.sohu.snsbridge.StringUtil2.isNotEmpty(filePathStr)) {
                int start = filePathStr.lastIndexOf("/");
                int end = filePathStr.lastIndexOf(".");
                return filePathStr.substring(start + 1, end);
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
        return "";
    }

    // 获取文件路径
    private String getFilePath() {
        // Returns the raw field, which may be null or a cached copy's path after checkFileType.
        return filePathStr;
    }

    // 获取文件大小
    private String getFileSize() {
        try {
            // Returns the formatted size for display, or "0" when the file is missing. A null path
            // makes new File throw, which the catch also turns into "0".
            File file = new File(filePathStr);
            if (file.exists()) {
                return AppFileUtil.getFormatSize(file.length());
            } else {
                return "0";
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            return "0";
        }
    }

    /**
     * 创建服务票据
     */
    private void doCreateToken() {
        Thread doCreateTokenTask;
        try {
            // Every path ends with a CREATE_TOKEN_SUCCESS or CREATE_TOKEN_FAIL message to
            // mHandler, including offline and exception paths. The page is therefore loaded by one
            // of the handler branches in any case.
            if (AppCore.getInstance().isNetworkAvailable()) {
                // The tgt is read on the calling thread before the worker starts; the worker only
                // reads the field.
                tgtStr = "";
                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                doCreateTokenTask = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // 1.请求创建服务票据.
                            String createTokenUrlStr = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/"
                                    + ConfigUtil.getValue("url_application_webview_notlogin");
                            // The GET goes to the SSO host's not-logged-in path from config, with
                            // the tgt as its only added parameter.
                            org.xutils.http.RequestParams params = ApiUtil.buildRequestParams(createTokenUrlStr);
                            params.addParameter("tgt", tgtStr);
                            // Connect timeout of 6000 ms; a timeout arrives in onError and becomes
                            // CREATE_TOKEN_FAIL.
                            params.setConnectTimeout(6000);
                            org.xutils.x.http().get(params, new Callback.CommonCallback<String>() {

                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(result)) {
                                            // Expects a JSON object with an int ret and a string
                                            // obj. A missing key or a non-object body throws and
                                            // is caught as failure.
                                            JSONObject jsonResult = (JSONObject) new JSONTokener(result).nextValue();
                                            int resultCode = jsonResult.getInt("ret");
                                            tokenStr = jsonResult.getString("obj");
                                            // Success needs ret 200 and a non-empty obj. tokenStr
                                            // is overwritten with obj even when ret is not 200,
                                            // but only the success message leads to its use.
                                            if (resultCode == 200 && com.sohu.snsbridge.StringUtil2.isNotEmpty(tokenStr)) {
                                                mHandler.sendEmptyMessage(CREATE_TOKEN_SUCCESS);
                                            } else {
                                                mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                            }
                                        } else {
                                            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                        }
                                    } catch (Exception e) {
                                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                                        e.printStackTrace();
                                        mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                    }
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    // Network errors and cancellation are treated like a bad
                                    // response, so the page still loads unsigned.
                                    mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {
                                    mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        } catch (Exception e) {
                            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                        }
                    }
                };
                doCreateTokenTask.start();
            } else {
                mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
        }
    }

    /**
     * Created as a field during construction on the main thread, so messages sent from the token
     * worker and callbacks are handled on the UI thread, where WebView calls are allowed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CREATE_TOKEN_SUCCESS:
                    try {
                        // A ticket is used only when tempWebUrl looks like an http or https URL;
                        // otherwise only the generic error toast is shown.
                        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                            String usreWebUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl, "utf-8");
                            // After an upload, the service URL also carries agent, fileInfo and
                            // usrId. They are joined with & when tempWebUrl already has a query
                            // and with ? when it does not, and everything is encoded as one
                            // parameter value.
                            if (com.sohu.snsbridge.StringUtil2.isNotEmpty(uploadSuccessStr)) {
                                if (tempWebUrl != null && tempWebUrl.contains("?")) { // 加载的tempWebUrl上有携带参数
                                    // When tempWebUrl already contains service=, this branch loads
                                    // nothing; uploadSuccessStr is still cleared afterwards.
                                    if (!tempWebUrl.contains("service=")) { //拿到上传成功的地址加上 agent
                                        loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl + "&agent="
                                                + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()) + "&fileInfo=" + uploadSuccessStr + "&usrId=" + AppCore.getInstance().getConnectAccount().getUserId(),
                                                "utf-8"));
                                    }
                                    uploadSuccessStr = "";
                                } else {
                                    if (!tempWebUrl.contains("service=")) { //拿到上传成功的地址加上 agent
                                        loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl + "?agent="
                                                + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()) + "&fileInfo=" + uploadSuccessStr + "&usrId=" + AppCore.getInstance().getConnectAccount().getUserId(),
                                                "utf-8"));
                                    }
                                    uploadSuccessStr = "";
                                }
                            } else {
                                // Without an upload result, the plain ticket URL built above is
                                // loaded.
                                loadWebvieUrl(usreWebUrl);
                            }
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }

                    break;
                case CREATE_TOKEN_FAIL:
                    try {
                        // Without a ticket, the page is loaded directly and unsigned, as long as
                        // tempWebUrl is http or https.
                        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                            loadWebvieUrl(tempWebUrl);
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }


                    break;
                case ZALTERO_VIP_SUCCESS:
                    // Stores VIP state, then reads isVip back. It continues with showPdf365 when
                    // there is no local file or doUploadFileTask when there is, and opens the VIP
                    // page if isVip reads false.
                    AppCore.getInstance().getConnectAccount().setVip(true);
                    AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
                    AppCore.getInstance().getConnectAccount().setSignOut(signOut);
                    // 有VIP的权限去上传文件，无VIP的跳支付界面
                    if (AppCore.getInstance().getConnectAccount().isVip()) {
                        if (com.sohu.snsbridge.StringUtil2.isBlank(filePathStr)) { // 没有本地文件，直接加载网页
                            showPdf365();
                        } else {
                            doUploadFileTask();
                        }
                    } else {
                        jumpVipWebView(); // 跳支付界面
                    }
                    break;

                case ZALTERO_VIP_OVERTIME: // 会员过期
                    // Marks the account as not VIP and stores the not-VIP tip text in place of an
                    // expiry time, then opens the VIP page.
                    AppCore.getInstance().getConnectAccount().setVip(false);
                    AppCore.getInstance().getConnectAccount().setVipValidTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip)); // 不是VIP会员
                    jumpVipWebView();
                    break;
                case ZALTERO_VIP_FAIL: // 会员接口访问异常
                    // No account state is changed in this case; only the VIP page is opened.
                    jumpVipWebView();
                    break;
            }
        }
    };

    /**
     * 初始化控件
     */
    @Override
    public void initView() {

        // The screen starts in web mode, with both upload panels hidden and the web layout
        // visible. doUploadFileTask and showUploadResultTip switch the panels later.
        mFileUploadLayout = (LinearLayout) findViewById(R.id._73000_fileupload_layout);
        mFileUploadLayout.setVisibility(View.GONE);

        mFileUploadingLayout = (LinearLayout) findViewById(R.id._73000_fileupload_ing_layout);
        mFileUploadingLayout.setVisibility(View.GONE);
        mFileTypeImg = (ImageView) findViewById(R.id._73000_filetype_img);
        mFileNameTxt = (TextView) findViewById(R.id._73000_filename_txt);
        mFileSizeTxt = (TextView) findViewById(R.id._73000_filesize_txt);
        mUploadProgressBar = (ProgressBar) findViewById(R.id._73000_upload_progressBar);

        mFileUploadResultLayout = (LinearLayout) findViewById(R.id._73000_fileupload_result_layout);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mFileUploadTipTxt = (TextView) findViewById(R.id._73000_fileupload_result_tip_txt);
        mFileUploadRetryTxt = (TextView) findViewById(R.id._73000_fileupload_result_retry_txt);
        mFileUploadRetryTxt.setVisibility(View.GONE);
        // The retry link is shown only by tip 3, so a tap here repeats the upload after a network
        // failure.
        mFileUploadRetryTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击重试
                doUploadFileTask();
            }
        });
        mWebViewLayout = (RelativeLayout) findViewById(R.id._73000_webviewlayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mWebView = (WebView) findViewById(R.id.webview_wechat);
        mFileUploadLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.VISIBLE);
        try {
            // Clears cache left by an earlier session before anything loads; a failure is only
            // logged.
            clearWebViewCache(mWebView);
        } catch (Exception e) {
            LogUtil.log("fx_webview", "清除缓存失败");
        }
    }

    /**
     * 初始化Head
     */
    @Override
    public void initHead() {
        head = this.findViewById(R.id.activity_webview_head_ll);
        // The header starts hidden; initRxPermission shows it after permission is granted if
        // isShowHead is set.
        head.setVisibility(View.GONE);
        RelativeLayout head_rl = (RelativeLayout) head.findViewById(R.id.common_head_whole_rl);
        LinearLayout rightLl = (LinearLayout) head.findViewById(R.id.common_head_right_ll);
        rightLl.setVisibility(View.GONE);
        TextView titleTv = (TextView) head.findViewById(R.id.common_head_center_title);
        titleTv.setVisibility(View.GONE);

        final ImageButton backBtn = (ImageButton) head.findViewById(R.id.common_head_left_btn);
        backBtn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_rd_sg_back_selector));
        // The back arrow follows the same rule as the hardware key: progress above 0 means an
        // upload is running, so the upload exit prompt comes first.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 上传界面处于上传中，应该提示不让用户点掉
                if (mUploadProgressBar.getProgress() > 0) {
                    showUploadExitDialog();
                } else {
                    chooseJumpTypeDialog(true);
                }
            }
        });
        mLeftTv = (TextView) head.findViewById(R.id.common_head_left_tv);
        mLeftTv.setText("");
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        // Fills the upload panel from filePathStr. It is called after the path is resolved, so it
        // shows the final path, which may be the cached copy.
        mFileNameTxt.setText(getFileName());
        mFileSizeTxt.setText(getFileSize()); // 获取文件的大小，方便显示
    }

    /**
     * 加载链接
     */
    private void loadWebvieUrl(String usreWebUrl) {
        // Each call reapplies the settings and replaces both clients and the JS bridge. Every load
        // path (ticket success, ticket failure, direct load) therefore ends with a fully set up
        // WebView.
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Database and app cache live under files/webcache in app-private storage; the exit paths
        // and onDestroy clear the WebView cache.
        String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
        mWebView.getSettings().setDatabasePath(cacheDirPath);
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setAppCacheEnabled(true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 是否支持缩放
        // 设置内置的缩放控件。
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);
        settings.setAllowFileAccess(true); // 设置可以访问文件
        settings.setBuiltInZoomControls(true); // 设置支持缩放
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        mWebView.setDownloadListener(this);
        // Exposes JsInterface to page scripts as window.AndroidWebView; the name must match what
        // the page calls.
        mWebView.addJavascriptInterface(new JsInterface(this),
                "AndroidWebView"); // "AndroidWebView"前后台的一致性
        mWebView.setWebViewClient(new WebViewClient() { //Web视图

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation clears the JS guard so the next page can call the bridge.
                isJsFastClick = false;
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
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查支付宝是否安装登录");
                    }
                    return false;
                } else if (url.contains("admin.qidian.qq.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查QQ是否安装登录");
                    }
                    return false;
                } else if (parseScheme(url)) {
                    try {
                        // intent: URIs are parsed into an Intent. Adding BROWSABLE and clearing
                        // component and selector means only activities that accept browsable
                        // intents can receive it, not a component named inside the URL.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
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
                }
                // Any other URL is loaded inside the WebView.
                return false;
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // Load errors hide the progress bar, reset the guard and blank the header so the
                // user can act on the page again.
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mLeftTv.setText("");
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);

            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // On a certificate error the load is cancelled rather than continued.
                isJsFastClick = false;
                // 证书校验失败时不继续加载
                sslErrorHandler.cancel();
            }


        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                isJsFastClick = false;
                // At 100 the saved title replaces the blank header. While loading, the current URL
                // is kept in tempWebUrl, which is reloaded after chooser failures and wrapped by
                // the ticket step.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    mLeftTv.setText(webtitle + "");
                } else {
                    if (com.sohu.snsbridge.StringUtil2.isNotEmpty(mWebView.getUrl())) {
                        tempWebUrl = mWebView.getUrl();
                    }
                    mLeftTv.setText("");
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override//网页标题
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                webtitle = title;
            }

            //The undocumented magic method override
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // Older WebView builds call these unannotated overloads. Each stores the
                // single-Uri callback and opens the picker; the answer comes back through
                // onActivityResult.
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }

            //The undocumented magic method override
            public void openFileChooser(ValueCallback uploadMsg,
                                        String acceptType) {
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Newer builds call this. Returning true promises the callback will be answered,
                // which onActivityResultAboveL does, with null when nothing was picked.
                mFileUploadCallbackSecond = filePathCallback;
                openFile();
                return true;
            }
        });
        // The page load is requested first, then the JS call right after it; both go through
        // loadUrl.
        mWebView.loadUrl(usreWebUrl);
        // 转义后再拼入JS字符串，避免路径中的引号破坏脚本
        String jsFilePath = String.valueOf(filePathStr).replace("\\", "\\\\").replace("'", "\\'");
        // Passes the escaped local path to the page's sendFilePath function as a single-quoted
        // string.
        mWebView.loadUrl("javascript:sendFilePath(" + "'" + jsFilePath + "'" + ")");

    }

    /**
     * Pending WebView file chooser callbacks: First for the single-Uri overloads, Second for
     * onShowFileChooser. Each is set to null once answered, so the next chooser request starts
     * fresh.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;

    // 打开系统文件选择
    private void openFile() {
        // Accepts any file type; the result returns to onActivityResult under
        // FILECHOOSER_RESULTCODE.
        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooserIntent.setType("*/*");
        Pdf365ImgActivity.this.startActivityForResult(
                Intent.createChooser(chooserIntent, "File Browser"),
                FILECHOOSER_RESULTCODE);
    }

    /**
     * 捕获物理回退按键
     */
    @Override
    public void onBackPressed() {
        // Leaves the screen when the WebView is on webUrl or has no history; on any other page it
        // steps back one page.
        if (mWebView.canGoBack()) {
            String url = mWebView.getUrl();
            if(url.equals(webUrl)){
                super.onBackPressed();
            }else{
                mWebView.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 销毁页面
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removes the receiver registered in onCreate first, then clears the cache and
            // destroys the WebView. Any exception is only logged.
            unregisterReceiver(broadcast);
            if (mWebView != null) {
                // 清除缓存
                clearWebViewCache(mWebView);
                mWebView.destroy();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());

        }
    }


    /***
     * 重写手机返回键实现
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with web history: with no webUrl, or on webUrl itself, it offers to exit; on any
        // other page it goes back one step. Returning true keeps the key from default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            if(com.sohu.snsbridge.StringUtil2.isBlank(webUrl)){
                // 直接退出逻辑
                chooseJumpTypeDialog(true);
            }else{
                String url = mWebView.getUrl();
                if(url.equals(webUrl)){
                    chooseJumpTypeDialog(true);
                }else{
                    mWebView.goBack();
                }
            }
            return true; // 表示不继续下发按键
        }
        // Keys other than back get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // 上传界面处于上传中，应该提示不让用户点掉
        if (mUploadProgressBar.getProgress() > 0) {
            showUploadExitDialog();
        } else {
            chooseJumpTypeDialog(true);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from any screen resets the JS guard before the result is examined.
        isJsFastClick = false;
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            // 7006 is the request code used for the login and VIP screens, and only result 7005
            // continues the flow. Any other result from them falls to the last branch, which
            // reloads tempWebUrl.
            if (requestCode == 7006 && resultCode == 7005) { // 跳会员界面或登录页面返回结果
                if (com.sohu.snsbridge.StringUtil2.isBlank(filePathStr)) { // 直接走pdf转图片
                    showPdf365();
                } else {
                    doUploadFileTask();
                }
            } else if (requestCode == FILECHOOSER_RESULTCODE) { // 手机选择文件后返回路径的结果
                // A chooser result with no pending callback cannot be delivered, so the page is
                // reloaded from tempWebUrl.
                if (mFileUploadCallbackFirst == null
                        && mFileUploadCallbackSecond == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                    return;
                }
                // A cancelled or empty result becomes null, which the single-Uri callback receives
                // as "no file".
                Uri result = (intent == null || resultCode != RESULT_OK) ? null
                        : intent.getData();
                // The array callback takes priority and is answered in onActivityResultAboveL; the
                // single-Uri callback is answered here and cleared.
                if (mFileUploadCallbackSecond != null) {
                    onActivityResultAboveL(requestCode, resultCode, intent);
                } else if (mFileUploadCallbackFirst != null) {

                    mFileUploadCallbackFirst.onReceiveValue(result);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackFirst == null && mFileUploadCallbackFirst == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                    return;
                }
            } else {
                // Results for other request codes reload the page and answer any pending chooser
                // callback with null, so the page is not left waiting.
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
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            mWebView.loadUrl(tempWebUrl);
            return;
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {

        try {
            // Proceeds only for the chooser request with a pending array callback. If neither
            // holds, the error toast shows and the page reloads; in other cases it just returns.
            if (requestCode != FILECHOOSER_RESULTCODE
                    || mFileUploadCallbackSecond == null) {

                if (requestCode != FILECHOOSER_RESULTCODE
                        && mFileUploadCallbackSecond == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                }
                return;
            }

            Uri[] results = null;

            // A result other than RESULT_OK leaves results null, which tells the page no file was
            // chosen.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (intent != null) {
                        String dataString = intent.getDataString();
                        ClipData clipData = intent.getClipData();
                        // Multiple picks fill one Uri per ClipData item. A non-null data string
                        // then replaces them with a single Uri, so two picks plus a data string
                        // give a one-entry array.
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
                    } else {
                        AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                        mWebView.loadUrl(tempWebUrl);
                    }
                }
            }

            // Answers the page and clears the field so a later onShowFileChooser can store a new
            // callback.
            mFileUploadCallbackSecond.onReceiveValue(results);
            mFileUploadCallbackSecond = null;
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            mWebView.loadUrl(tempWebUrl);
        }

    }

    /**
     * 文件下载
     */
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        // Download links open through ACTION_VIEW, so another app handles the file.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void sendInfoToJs(View view) {
    }

    /**
     * Bridge exposed as AndroidWebView. Its methods are called from the page's script thread, so
     * view work is posted to mWebView. All four share isJsFastClick: a call sets it, and later
     * calls return at once until navigation, a load error, a progress change, a resume or an
     * activity result clears it.
     */
    public class JsInterface {
        public Context mContext; // app的Context

        public JsInterface(Context c) {
            mContext = c;
        }


        /**
         * 关闭网页
         */
        @JavascriptInterface
        public void closeWebView(String str) {
            // Also sets the guard when AppUtil reports a repeated click, so a rejected call still
            // blocks the next one.
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return;
            }
            isJsFastClick = true;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // 直接退出的逻辑
                    chooseJumpTypeDialog(true);
                }
            });

        }

        /**
         * 关闭当前Webview
         */
        @JavascriptInterface
        public void closeCurrentWebView(String str) {
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return;
            }
            isJsFastClick = true;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // 直接退出的逻辑
                    String url = mWebView.getUrl();
                    // On the start page this offers to exit; elsewhere it steps back in history.
                    if(url.equals(webUrl)){
                        chooseJumpTypeDialog(true);
                    }else{
                        mWebView.goBack();
                    }
                }
            });

        }

        /**
         * 登录和注册
         *
         * @return 已有账号信息时返回 zalteroStr，否则返回 zalteroNetStr；重复调用时返回 null
         */
        @JavascriptInterface
        public String webviewRegistOrLogin(String
                                                   usreName) { // webviewRegistOrLogin就是HTML里定义的函数名，前后台对应

            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                // Returns null to the page when the call is rejected as a repeat.
                return null;
            }
            isJsFastClick = true;
            // A stored access token means zalteroStr is returned at once, with no ticket request
            // and no login screen.
            String json = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
            if (com.sohu.snsbridge.StringUtil2.isNotEmpty(json)) {
                return zalteroStr;
            }
            try {
                // The runnable runs on the UI thread after this method has already returned
                // zalteroNetStr to the page.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(mWebView.getUrl())) {
                            tempWebUrl = mWebView.getUrl();
                        }
                        // Checked again inside the runnable; a token stored in the meantime skips
                        // the ticket and login steps.
                        String json = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
                        if (!com.sohu.snsbridge.StringUtil2.isNotEmpty(json)) {
                            // 获取tgtStr后创建服务票据
                            try {
                                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                // Polls the account's tgt: checks at i = 0..3, sleeping 300 ms
                                // after each empty read, so up to five reads and 1.2 s of sleep.
                                // The first non-empty tgt starts doCreateToken.
                                for (int i = 0; i <= 3; i++) {
                                    if (com.sohu.snsbridge.StringUtil2.isNotEmpty(tgtStr)) {
                                        doCreateToken(); // 重新请求创建服务票据
                                        break;
                                    }
                                    tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                    Thread.sleep(300);
                                }
                            } catch (Exception e) {
                                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                            }
                            // 没有tgtStr且需要登录时，跳转到登录界面
                            if (com.sohu.snsbridge.StringUtil2.isBlank(tgtStr) && AppCore.getInstance().getConnectAccount().needsLogin()) {
                                if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
                                    AppCore.getInstance().setPdfMode(4);
                                } else {
                                    AppCore.getInstance().setPdfMode(5);
                                }
                                Intent intent = new Intent(mActivity, VipLoginActivity.class);
                                intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
                                mActivity.startActivityForResult(intent, 7006);
                            }
                        }
                    }
                });


            } catch (Exception e) {
                // Fallback if posting fails: the same tgt polling and login launch run directly on
                // the bridge thread.
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                e.printStackTrace();
                // 调用接口，创建服务票据
                try {
                    tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                    for (int i = 0; i <= 3; i++) {
                        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(tgtStr)) {
                            doCreateToken(); // 重新请求创建服务票据
                            break;
                        }
                        tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                        Thread.sleep(300);
                    }
                } catch (Exception ee) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + ee.getMessage());
                }
                // 没有tgtStr且需要登录时，跳转到登录界面
                if (com.sohu.snsbridge.StringUtil2.isBlank(tgtStr) && AppCore.getInstance().getConnectAccount().needsLogin()) {
                    if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
                        AppCore.getInstance().setPdfMode(4);
                    } else {
                        AppCore.getInstance().setPdfMode(5);
                    }
                    Intent intent = new Intent(mActivity, VipLoginActivity.class);
                    intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
                    mActivity.startActivityForResult(intent, 7006);
                }
            }
            // Returned whenever no access token was found, whether or not a ticket or login was
            // started.
            return zalteroNetStr;
        }

        /**
         * 退出登录并加载指定网页
         */
        @JavascriptInterface
        public void webviewLogOut(final String url) {

            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return;
            }
            isJsFastClick = true;
            // Logout runs on the bridge thread before any page change. The URL passed by the page
            // is loaded on the UI thread after tempWebUrl records the current page.
            AppCore.getInstance().getConnectAccount().logout();
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (com.sohu.snsbridge.StringUtil2.isNotEmpty(mWebView.getUrl())) {
                        tempWebUrl = mWebView.getUrl();
                    }
                    mWebView.loadUrl(url);
                }
            });

        }
    }

    /**
     * 判断链接是否需要交给外部应用打开
     */
    public boolean
    parseScheme(String url) {
        try {
            // Matches platformapi/startapp anywhere in the URL. From API 24 the two words may also
            // appear apart: ...platformapi?x=1&startapp matches on API 24 but not on API 23.
            if (url.contains("platformapi/startapp")) {
                return true;
            } else if (Build.VERSION.SDK_INT > 23 && url.contains("platformapi") && url.contains("startapp")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            return false;
        }
    }

    /**
     * 弹出退出 确认的对话框
     */
    private void chooseJumpTypeDialog(boolean isExit) {
        // Outside taps dismiss the dialog only for a logged-in VIP account; everyone else must
        // pick a button.
        boolean cancelable = AppCore.getInstance().getConnectAccount().isVip()
                && !AppCore.getInstance().getConnectAccount().needsLogin();
        // Outer open shows a leave-or-stay dialog. Inner open cancels the upload, clears the
        // cache, posts ConfigHolder on EventBus and finishes with no prompt.
        if (isOuterOpen) {
            // 新建对话框对象
            final CommonDialog rmDialog = new CommonDialog(Pdf365ImgActivity.this);
            // 设置对话框显示的标题
            rmDialog.setTitle(R.string.fx_string_information);
            // 初始化
            rmDialog.initLayout();
            // 设置提示信息
            rmDialog.getPromptView().setText(R.string.fx_string_pdf365_transfer_exit);
            // 设置确定按钮的文字
            rmDialog.getOkButton().setText(R.string.fx_string_pdf365_transfer_exit_exit);
            // 设置按钮颜色
            rmDialog.getOkButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
            rmDialog.getCancelButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
            // 让提示文字居中显示
            rmDialog.getPromptView().setGravity(Gravity.CENTER_HORIZONTAL);
            // 设置留下按钮的文字
            rmDialog.getCancelButton().setText(R.string.fx_string_pdf365_transfer_exit_stay);
            rmDialog.getDividerView().setVisibility(View.GONE);
            // 点击对话框周围是否可取消
            rmDialog.getDialog().setCancelable(cancelable);
            rmDialog.show();
            // 对话框确定按钮的点击事件
            rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leave: cancels any upload, clears the cache and closes every activity
                    // through AppMain before finishing this one.
                    rmDialog.dismiss();

                    if (xutilsPost != null) {
                        xutilsPost.cancel();
                    }
                    // 清除网页缓存
                    clearWebViewCache(mWebView);
                    AppMain.instance.finishAllActivities();
                    finishActivity();
                }
            });
            // 对话框留下按钮的点击事件
            rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stay: also cancels the upload and finishes this screen, but first starts
                    // PermissionActivity by class name in a new task, so the user lands elsewhere
                    // in the app.
                    if (xutilsPost != null) {
                        xutilsPost.cancel();
                    }
                    rmDialog.dismiss();
                    // 清除网页缓存
                    clearWebViewCache(mWebView);
                    Intent MainIntent = new Intent();
                    MainIntent.setComponent(new ComponentName(getPackageName(), "com.ralderia.home.imp.PermissionActivity"));
                    MainIntent.setAction("android.intent.action.VIEW");
                    MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(MainIntent);
                    finishActivity();
                }
            });
        } else {
            if (xutilsPost != null) {
                xutilsPost.cancel();
            }
            // 清除网页缓存
            clearWebViewCache(mWebView);
            org.greenrobot.eventbus.EventBus.getDefault().post(new ConfigHolder());
            finishActivity();
        }
    }

    /**
     * 弹出退出 提示框 针对上传没有完成点了退出时
     */
    private void showUploadExitDialog() {
        // 新建对话框对象
        final CommonDialog rmDialog = new CommonDialog(Pdf365ImgActivity.this);
        // 设置对话框显示的标题
        rmDialog.setTitle(R.string.fx_string_information);
        // 设置提示信息
        rmDialog.getPromptView().setText(R.string.fx_string_pdf365_transfer_fileupload_exit);
        rmDialog.getDividerView().setVisibility(View.GONE);
        // 点击对话框周围不消失
        rmDialog.getDialog().setCancelable(false);
        rmDialog.show();
        // 对话框确定按钮的点击事件
        rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm cancels the upload and posts ConfigHolder, then opens the normal exit
                // dialog. Leaving during an upload therefore takes two confirmations when
                // isOuterOpen is true.
                if (xutilsPost != null) {
                    xutilsPost.cancel();
                }
                rmDialog.dismiss();
                // 清除网页缓存
                clearWebViewCache(mWebView);
                try {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ConfigHolder());
                } catch (
                        Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                }

                chooseJumpTypeDialog(true);
            }
        });
        // 对话框取消按钮的点击事件
        rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the prompt; the upload keeps running and the progress bar
                // keeps blocking a plain exit.
                rmDialog.dismiss();
            }
        });
    }


    /**
     * 开始pdf转图片
     */
    private void showPdf365() {
        // Switches to the web layout, then loads tempWebUrl. On a host matched by filterUrl1..3 a
        // ticket is requested first and the handler loads the signed URL; other http(s) URLs load
        // directly; blank or non-http values show the error toast.
        mFileUploadLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(tempWebUrl)) {
            if (tempWebUrl != null && (tempWebUrl.contains(filterUrl1) || tempWebUrl.contains(filterUrl2) || tempWebUrl.contains(filterUrl3))) {
                doCreateToken(); // 创建服务票据后再加载网页
            } else {
                try {
                    if (com.sohu.snsbridge.StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                        loadWebvieUrl(tempWebUrl);
                    } else {
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                }
            }
        } else {
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
        }
    }

    /**
     * Set in onCreate and used by onDestroy to unregister the receiver.
     */
    IntentFilter intentFilter;
    Broadcasts broadcast;

    /**
     * 申请SD卡读写权限
     */
    private void initRxPermission(final Intent intent) {
        // requestEach emits one Permission per requested name, so accept runs once for
        // WRITE_EXTERNAL_STORAGE. A grant continues the flow, a denial that may be explained shows
        // a dialog that asks again, and a permanent denial offers the app settings page.
        RxPermissions permissionRequest = new RxPermissions(mActivity);
        permissionRequest.setLogging(false);
        permissionRequest.requestEach(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permissionResult) throws Exception {
                if (permissionResult.granted) {
                    // 权限已全部同意
                    String[] kk = PermissionUtil.getDeniedPermissions(mActivity);
                    // Continues only when PermissionUtil reports no denied permissions and
                    // EasyPermissions confirms its full list. If either check fails after a grant,
                    // nothing further happens.
                    if (kk.length == 0 && pub.devrel.easypermissions.EasyPermissions.hasPermissions(mActivity, PermissionUtil.PERMISSIONS)) {
                        try {
                            if (isShowHead) {
                                head.setVisibility(View.VISIBLE);
                            } else {
                                head.setVisibility(View.GONE);
                            }
                            try {
                                // 没有传入文件路径时，从Intent中解析
                                if (com.sohu.snsbridge.StringUtil2.isBlank(filePathStr)) {
                                    checkFileType(intent);
                                } else {
                                    setImageIconAndUrl();
                                }
                                // Only a .pdf path continues; tempWebUrl takes the chosen
                                // conversion URL so showPdf365 and the ticket step have a target.
                                // Anything else shows the file type error and closes the screen.
                                if (com.sohu.snsbridge.StringUtil2.isNotEmpty(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) { //pdf文件
                                    tempWebUrl = webUrl;
                                } else { //其他如OFFICE、图片文件
                                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("string_zaltero_file_type_error", R.string.string_zaltero_file_type_error));
                                    finishActivity();
                                    return;
                                }
                            } catch (Exception e) {
                                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                                e.printStackTrace();
                                AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                            }
                            // Runs after the path is final, so the upload panel shows the file
                            // that will be uploaded.
                            initData();
                            // 是否登录判断。需要登录先去登录，已登录再判断VIP
                            if (AppCore.getInstance().getConnectAccount().needsLogin()) {
                                // Login comes first, and VIP state is checked only for a logged-in
                                // account; a logged-in VIP goes straight to the page or the
                                // upload. Results of the login and VIP screens come back to
                                // onActivityResult.
                                jumpVipLogin(); // 跳登录
                            } else if (!AppCore.getInstance().getConnectAccount().needsLogin()
                                    && !AppCore.getInstance().getConnectAccount().isVip()) {
                                // Asks the server about VIP rights; the reply is handled in the
                                // handler inside doGetVipInfoTask.
                                doGetVipInfoTask(); // -> 请求服务器进行VIP权限验证
                            } else if (!AppCore.getInstance().getConnectAccount().needsLogin()
                                    && AppCore.getInstance().getConnectAccount().isVip()) {
                                // 有VIP的权限去上传文件
                                if (com.sohu.snsbridge.StringUtil2.isBlank(filePathStr)) { // 直接走pdf转图片流程
                                    showPdf365();
                                } else {
                                    doUploadFileTask();
                                }
                            }

                        } catch (Exception e) {
                            // Any failure in the granted path clears the cache, shows the error
                            // toast, posts ConfigHolder and closes the screen.
                            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                            clearWebViewCache(mWebView);
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                            try {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new ConfigHolder());
                            } catch (Exception ee) {
                                LogUtil.log("Exception", "报错啦1！！！" + getClass() + ee.getMessage());
                            }
                            finishActivity();
                        }
                    }
                } else if (permissionResult.shouldShowRequestPermissionRationale) {
                    //权限未全部同意
                    final CommonDialog rmDialog = new CommonDialog(mActivity);
                    rmDialog.setTitle(R.string.fx_string_power_check_title);
                    rmDialog.getPromptView().setText(R.string.fx_string_power_sd_check_apply);
                    rmDialog.getDividerView().setVisibility(View.GONE);
                    rmDialog.getCancelButton().setVisibility(View.GONE);
                    rmDialog.getOkButton().setText("允许");
                    rmDialog.getDialog().setCancelable(false);
                    rmDialog.show();
                    rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After the user acknowledges, the request is made again with the same
                            // intent, so this dialog can repeat until the user grants or
                            // permanently denies.
                            rmDialog.dismiss();
                            // 重新申请
                            initRxPermission(intent);
                        }
                    });
                } else {
                    // 权限被拒绝且不再询问
                    final CommonDialog rmDialog = new CommonDialog(mActivity);
                    rmDialog.setTitle(R.string.fx_string_power_check_title);
                    rmDialog.getPromptView().setText(R.string.fx_string_power_sd_setting_apply);
                    rmDialog.getDividerView().setVisibility(View.GONE);
                    rmDialog.getCancelButton().setVisibility(View.GONE);
                    rmDialog.getOkButton().setText("设置");
                    rmDialog.getDialog().setCancelable(false);
                    rmDialog.show();
                    rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rmDialog.dismiss();
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // When AppConfig.SDK_INT is 9 or more, the app details screen opens by
                            // action and package URI. At 8 or less an explicit settings component
                            // and extra are used; both start in a new task.
                            if (AppConfig.SDK_INT >= 9) {
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));

                            } else if (AppConfig.SDK_INT <= 8) {
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                intent.putExtra("com.android.settings.ApplicationPkgName", mActivity.getPackageName());
                            }
                            mActivity.startActivity(intent);
                        }
                    });

                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        }, new Action() {
            @Override
            public void run() throws Exception {

            }
        });
    }

    /**
     * 退出activity
     */
    public void finishActivity() {
        // Used by the dialog and error exits to close with the slide-right transition.
        mActivity.finish();
        mActivity.overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
    }

    /**
     * 跳会员页面
     */
    private void jumpVipWebView() {
        // Opens the VIP page for request code 7006, with an MD value chosen by whether this screen
        // was opened with ACTION_VIEW. A 7005 result restarts the page or upload in
        // onActivityResult.
        Intent intentWebView = new Intent(mActivity, WebViewVipActivity.class);
        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
            intentWebView.putExtra(APPLICATION_URL, ApiUtil.getVipUrl() + "&MD=adof");
        } else {
            intentWebView.putExtra(APPLICATION_URL, ApiUtil.getVipUrl() + "&MD=adsf");
        }
        intentWebView.putExtra(APPLICATION_SHOW_HEAD, true); // 标题显示
        startActivityForResult(intentWebView, 7006);
    }

    /**
     * 跳登录界面
     */
    private void jumpVipLogin() {
        // Same pdf mode rule as the JS bridge: 4 for ACTION_VIEW, 5 otherwise; the login result
        // returns under request code 7006.
        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
            AppCore.getInstance().setPdfMode(4);
        } else {
            AppCore.getInstance().setPdfMode(5);
        }
        Intent intent = new Intent(mActivity, VipLoginActivity.class);
        intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
        startActivityForResult(intent, 7006);
    }

    /**
     * 下面两个方法是为了屏幕旋转后数据不丢失。
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.log("pdf365word", "保存数据");
        // Only the two URLs are kept; the file path, ticket and upload state are not saved.
        outState.putString("tempWebUrl", tempWebUrl);
        outState.putString("webUrl", webUrl);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.log("pdf365word", "回复");
        // A null bundle leaves the current values as they are.
        if (savedInstanceState == null) {
            return;
        }
        tempWebUrl = savedInstanceState.getString("tempWebUrl");
        webUrl = savedInstanceState.getString("webUrl");
    }


    /**
     * 广播接收  （Receive broadcast）
     */
    class Broadcasts extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The VIP broadcast continues the flow only if the account now reports VIP, and the
            // not-VIP broadcast offers to exit only if it does not. Both can arrive while another
            // screen is in front, since the receiver stays registered until onDestroy.
            String action = intent.getAction();
            if ("BROADCAST_ACTION_VIP".equals(action)) { // 请求VIP权限
                if (AppCore.getInstance().getConnectAccount().isVip()) {//判断是否是VIP会员
                    if (com.sohu.snsbridge.StringUtil2.isBlank(filePathStr)) { // 直接走pdf转图片流程
                        showPdf365();
                    } else {
                        doUploadFileTask();
                    }
                }
            } else if ("BROADCAST_ACTION_ISNOT_VIP".equals(action)) { // 请求非VIP权限
                if (!AppCore.getInstance().getConnectAccount().isVip()) {
                    chooseJumpTypeDialog(true);
                }
            }
        }
    }

    /**
     * 请求VIP权限验证
     */
    private void doGetVipInfoTask() {
        Log.i("ssc_vip", "VIP会员鉴权中...");
        // The handler runs on the UI thread. 10000 stores VIP with the expire_time extra and
        // continues, 10001 stores non-VIP and opens the VIP page, 10002 only opens the VIP page,
        // and other codes do nothing.
        VipManager.getInstance().checkVipRights(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10000:
                        AppCore.getInstance().getConnectAccount().setVip(true);
                        vipValidTime = msg.getData().getString("expire_time", "");
                        AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
                        AppCore.getInstance().getConnectAccount().setSignOut(signOut);
                        if (AppCore.getInstance().getConnectAccount().isVip()) {
                            if (com.sohu.snsbridge.StringUtil2.isBlank(filePathStr)) {
                                showPdf365(); // 直接走pdf转图片的流程
                            } else {
                                doUploadFileTask();
                            }
                        } else {
                            jumpVipWebView();
                        }
                        break;
                    case 10001:
                        AppCore.getInstance().getConnectAccount().setVip(false);
                        AppCore.getInstance().getConnectAccount().setVipValidTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                        jumpVipWebView();
                        break;
                    case 10002:
                        jumpVipWebView();
                        break;
                }
            }
        }, "pdfio");
    }

    /**
     * tipType = 1 显示文件超过100M以上
     * tipType = 2 上传失败的逻辑
     * tipType = 3 网络异常
     * tipType = 4 本地文件不存在
     *
     * @param tipType
     */
    private void showUploadResultTip(int tipType) {

        // Shows the result panel in place of the progress panel and the web view. Only tip 3 shows
        // the retry link; an unknown tip value switches panels but leaves the old text.
        mFileUploadLayout.setVisibility(View.VISIBLE);
        mFileUploadingLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
        if (tipType == 1) { // 文件超过100M
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_over_100", R.string.fx_string_sp16_uploadfile_over_100));
        } else if (tipType == 2) { // 上传失败
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error0", R.string.fx_string_sp16_uploadfile_error0));
        } else if (tipType == 3) { // 网络连接异常
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.VISIBLE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error1", R.string.fx_string_sp16_uploadfile_error1));
        } else if (tipType == 4) {// 本地文件不存在
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("cloud_file_no_exist", R.string.cloud_file_no_exist));
        }
    }

    // 加入agent
    private void addAgent() {
        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(webUrl)) {
            if (null != webUrl && webUrl.contains("?")) {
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
}
