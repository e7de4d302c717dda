/*
 * Lets a user turn a chosen PDF into a spreadsheet by uploading it and then showing a conversion
 * web page in an embedded WebView. onCreate reads the launch extras and asks for storage
 * permission. The grant callback resolves the file path, rejects non-PDF files, and checks login
 * and membership. It then starts doUploadFileTask, whose handler hands the server's file info to
 * showPdf365. showPdf365 either loads tempWebUrl directly or fetches a token in doCreateToken,
 * whose result reaches mHandler, which builds a single-sign-on URL and calls loadWebvieUrl. The
 * back key, the JavaScript bridge, VIP broadcasts and activity results feed back into the same
 * fields: filePathStr, webUrl, tempWebUrl, uploadSuccessStr and isJsFastClick.
 */
package com.ralderia.home.pdftransfer;

import android.Manifest;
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

import com.ralderia.app.AppCore;
import com.ralderia.app.AppMain;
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
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.permission.PermissionUtil;
import com.ralderia.status.ConfigHolder;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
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

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * pdf转excel UI界面
 */
public class Pdf365ExcelActivity extends BaseActivity implements DownloadListener {
    /**
     * Intent extra keys read in onCreate; APPLICATION_URL and APPLICATION_SHOW_HEAD are also
     * written when this screen opens WebViewVipActivity.
     */
    public static final String APPLICATION_URL = "UMENG_URL";
    public static final String APPLICATION_SHOW_HEAD = "WEBVIEW_SHOW_HEAD";
    public static final String APPLICATION_FILE_PATH = "FILE_PATH";//来源文件路径
    /**
     * Defaults to true when the extra is absent; chooseJumpTypeDialog shows the exit/stay dialog
     * only while this is true, otherwise it closes silently.
     */
    public static final String APPLICATION_OUTEROPEN = "isOuterOpen";//true:外部打开；false:应用内部打开
    public static final int ZALTERO_VIP_SUCCESS = 5;
    public static final int ZALTERO_VIP_OVERTIME = 6;
    public static final int ZALTERO_VIP_FAIL = 7;
    /**
     * Launching intent kept for later: its action decides the pdf mode (4 for ACTION_VIEW, 5
     * otherwise) and the VIP page suffix.
     */
    Intent mIntent;
    View head;

    TextView mLeftTv;

    private ImageView mFileTypeImg;//文件类型图标
    private TextView mFileNameTxt;//文件名称
    private TextView mFileSizeTxt;//文件大小
    private ProgressBar mUploadProgressBar;//上传进度

    private LinearLayout mFileUploadLayout;//文件上传布局
    private LinearLayout mFileUploadingLayout;//文件上传中布局
    private LinearLayout mFileUploadResultLayout;//文件上传结果布局
    private TextView mFileUploadTipTxt;//错误提示
    private TextView mFileUploadRetryTxt;//重试

    private RelativeLayout mWebViewLayout;//webview布局
    private ProgressBar progressBar;
    private WebView mWebView;


    private File uploadFile;//上传的文件
    /**
     * Handle of the running upload, taken from VipManager after the upload starts; every exit path
     * cancels it when it is non-null.
     */
    private org.xutils.common.Callback.Cancelable xutilsPost;

    /**
     * The three entry pages differ only in the MD query value: checkFileType picks FOLDER for
     * ACTION_VIEW launches and SHARE for ACTION_SEND launches, and setImageIconAndUrl picks APP
     * when the path arrived as an extra.
     */
    private String OPEN_FILE_URL_FOLDER = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Excel?MD=adof";//文件管理器打开
    private String OPEN_FILE_URL_SHARE = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Excel?MD=adsf";//文件分享
    private String OPEN_FILE_URL_APP = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Excel?MD=ckdzhpp";//转功能对话框

    /**
     * String resource id, not text; it is resolved with getString wherever the header title is
     * set.
     */
    private int transferPdfStr = R.string.fx_string_pdf365_transfer_pdf_to_excel;//PDF转换成的格式文字标题

    private Activity mActivity = this;
    /**
     * Filled by onReceivedTitle and shown in the header only once page progress reaches 100.
     */
    private String webtitle = ""; // webview title
    private boolean isShowHead = true;
    /**
     * webUrl is the entry page, compared with the current URL by the back handlers to decide
     * between leaving and going back. tempWebUrl is the latest page seen; it is reloaded after
     * token fetches, chooser results and errors, and it is saved across instance state.
     */
    private String webUrl = null;// webview 路径
    private String tempWebUrl = null;// webview 路径
    /**
     * Keeps only the part before the first colon, so a configured "files.example:8080" becomes
     * "files.example". isTokenHost matches hosts against this value and the next two.
     */
    private String filterUrl1 = ConfigUtil.getValue("url_pdfio").split(":")[0];// 需原生获取token的域名
    private String filterUrl2 = "convertdocs.example";// 需原生获取token的域名
    private String filterUrl3 = "acmepdfcloud.example";// 需原生获取token的域名

    /**
     * Returned to page JavaScript by webviewRegistOrLogin: the first when a stored access token
     * exists, the second when a native login attempt has been started.
     */
    private String zalteroStr = "acmepdf";
    private String zalteroNetStr = "acmepdfNet";

    /**
     * tgtStr is read from the account and sent as the "tgt" request parameter. tokenStr holds the
     * "obj" field of the reply and is put into the SSO URL by mHandler.
     */
    private String tgtStr = null;
    private String tokenStr;
    /**
     * Conversion type passed to VipManager.uploadDocument along with the file.
     */
    private String fileTransferTypeStr = "PDF2Excel";
    private long exitTime = 0L;
    private boolean isOuterOpen = true;
    /**
     * Debounce flag for the JavaScript bridge: the first accepted call sets it. onResume,
     * navigation, page progress, load errors and onActivityResult clear it. Until then, later
     * bridge calls are ignored.
     */
    private boolean isJsFastClick;
    /**
     * Server reply for a finished upload; mHandler appends it once as the fileInfo parameter and
     * then clears it so later token loads do not send it again.
     */
    private String uploadSuccessStr;//文件上传成功返回的文件信息
    private String fileNameStr;
    private String filePathStr;//来源文件路径
    /**
     * Runs on the main thread and receives the CREATE_TOKEN_SUCCESS or CREATE_TOKEN_FAIL message
     * posted from doCreateToken's network callback, so all WebView loading happens off the worker
     * thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CREATE_TOKEN_SUCCESS:
                    try {
                        // The token route needs three things: a non-empty tempWebUrl, an http: or
                        // https: scheme text in it, and a host accepted by isTokenHost. Such pages
                        // are wrapped in the SSO login URL, with tempWebUrl URL-encoded as
                        // service.
                        if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:")) && isTokenHost(tempWebUrl)) {
                            String jumpTempWebUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl, "utf-8");

                            if (StringUtil2.isNotEmpty(uploadSuccessStr)) {
                                if (tempWebUrl != null && tempWebUrl.contains("?")) {
                                    // A tempWebUrl that already carries service= is not wrapped
                                    // again, but the upload info below is still cleared.
                                    if (!tempWebUrl.contains("service=")) {
                                        loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl + "&agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()) +
                                                "&fileInfo=" + uploadSuccessStr + "&usrId=" + AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
                                    }
                                    uploadSuccessStr = "";
                                } else {
                                    if (!tempWebUrl.contains("service=")) {
                                        loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl + "?agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()) +
                                                "&fileInfo=" + uploadSuccessStr + "&usrId=" + AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
                                    }
                                    uploadSuccessStr = "";
                                }
                            } else {
                                // Without upload info the service parameter is just the encoded
                                // current page.
                                loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl, "utf-8"));
                            }
                        } else if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                            loadWebvieUrl(tempWebUrl);
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                    break;
                // A failed token fetch falls back to loading tempWebUrl unauthenticated, so the
                // user still gets the page.
                case CREATE_TOKEN_FAIL:
                    try {
                        if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                            loadWebvieUrl(tempWebUrl);
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the receiver is registered before the permission flow because VIP
        // broadcasts can start the upload, and views and header are bound before the extras are
        // read because the permission callback touches them.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//禁止系统锁屏
        setContentView(R.layout._73000_pdf365excel);
        PushAgent.getInstance(this).onAppStart();
        intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_ACTION_VIP");
        intentFilter.addAction("BROADCAST_ACTION_ISNOT_VIP");
        broadcast = new Broadcasts();
        registerReceiver(broadcast, intentFilter);
        initView();
        initHead();
        try {
            mIntent = getIntent();
            // Extras are read before initRxPermission because its grant callback decides on the
            // file from filePathStr and copies webUrl into tempWebUrl.
            isOuterOpen = mIntent.getBooleanExtra(APPLICATION_OUTEROPEN, true);
            webUrl = mIntent.getStringExtra(Pdf365ExcelActivity.APPLICATION_URL);
            isShowHead = mIntent.getBooleanExtra(Pdf365ExcelActivity.APPLICATION_SHOW_HEAD, true);
            filePathStr = mIntent.getStringExtra(Pdf365ExcelActivity.APPLICATION_FILE_PATH);
            // addAgent runs on the extra URL only; checkFileType or setImageIconAndUrl later
            // replace webUrl whenever the file is a PDF.
            addAgent();
            initRxPermission(mIntent);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from another screen re-enables the JavaScript bridge.
        isJsFastClick = false;
    }


    /**
     * 上传文件
     */
    private void doUploadFileTask() {
        // Offline goes straight to tip 3, the only tip that shows the retry link, which calls this
        // method again.
        if (!AppCore.getInstance().isNetworkAvailable()) {
            showUploadResultTip(3);
            return;
        }
        mFileUploadRetryTxt.setVisibility(View.GONE);
        // The File is built once from filePathStr and reused on every retry, so later changes to
        // filePathStr do not reach a retry.
        if (uploadFile == null) {
            uploadFile = new File(filePathStr);
        }
        // The limit is 100*1024*1024 = 104,857,600 bytes; a 120 MB file shows tip 1 with no retry
        // link. A missing file skips this check and reaches tip 4.
        if (uploadFile.exists() && uploadFile.length() > 100 * 1024 * 1024) {
            showUploadResultTip(1);
            return;
        } else if (uploadFile.exists()) {
            // Shows the uploading panel and hides the web view until showPdf365 swaps them back.
            mFileUploadLayout.setVisibility(View.VISIBLE);
            mFileUploadingLayout.setVisibility(View.VISIBLE);
            mWebViewLayout.setVisibility(View.GONE);
            mFileUploadResultLayout.setVisibility(View.GONE);
            mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
            // Receives VipManager's upload events. 10007 stores the reply and moves on to the web
            // page. 10008 offers a retry. 10009 shows the failure tip. 10010 only resets. 10011
            // reports progress.
            Handler mUploadHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 10007:
                            // The reply string is what mHandler later adds as fileInfo.
                            uploadSuccessStr = (String) msg.obj;
                            // Progress is reset because the back handlers treat any progress above
                            // 0 as an upload still running and ask before leaving.
                            mUploadProgressBar.setProgress(0);
                            showPdf365();
                            break;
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
                        case 10010:
                            uploadSuccessStr = "";
                            mUploadProgressBar.setProgress(0);
                            break;
                        case 10011:
                            Bundle bundle = msg.getData();
                            long current = (long) bundle.getLong("current");
                            long total = (long) bundle.getLong("total");
                            // Percent is worked out in long arithmetic before the int cast:
                            // 3,000,000 of 12,000,000 bytes gives 25. A total of 0 is skipped to
                            // avoid dividing by zero.
                            if (total != 0) {
                                mUploadProgressBar.setProgress((int) (current * 100 / total));
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            VipManager.getInstance().uploadDocument(mUploadHandler, uploadFile, fileTransferTypeStr);
            // Fetched after the upload starts so the exit dialogs can cancel it.
            xutilsPost = VipManager.getInstance().getUploadTask();
        } else {
            showUploadResultTip(4);
        }
    }


    /**
     * 根据Intent获取文件路径，pdf文件设置图标、网址和标题
     */
    private void checkFileType(Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData data = intent.getClipData();
            String url = null;
            if (data != null) {
                for (int i = 0; i < data.getItemCount(); i++) {
                    url += data.getItemAt(i).getUri().getPath();
                }
                System.out.print(url);
            }
        }

        String tempAction = intent.getAction();
        // For ACTION_VIEW the path is resolved from the intent's URI with AppFileUtil's gallery
        // helper.
        if (tempAction != null && Intent.ACTION_VIEW.equals(tempAction)) {
            filePathStr = AppFileUtil.getFilePathFromGaleryUri(this, intent);

            if (filePathStr != null && !"".equals(filePathStr)) {
                File file = new File(filePathStr);
                // 非pdf文件按MIME类型补全扩展名后复制到外部缓存目录
                if (file.exists() && !file.getName().toLowerCase().endsWith(".pdf")) {
                    // The copy goes to the external cache directory under the original name plus a
                    // suffix looked up from the intent's MIME type. filePathStr switches to it
                    // only when the copy callback reports success, and the .pdf test below sees
                    // the copy only if that callback has already run.
                    String newPath = AppCore.getInstance().getAppContext().getExternalCacheDir().getPath() + "/" + file.getName() + AppFileUtil.getMIME_MapTableNew(intent.getType());
                    FileUtils.copyFile(filePathStr, newPath, true, new TaggedResultAdapter<Object, Void, Void>() {
                        @Override
                        public void onResult(boolean result, Object tag, Void resource, Void err) {
                            if (result) {
                                filePathStr = newPath;
                            }
                        }
                    });
                }
            }
            // Only a path ending in .pdf (in any case) sets the icon, entry URL and title; any
            // other path leaves webUrl alone, and initRxPermission then rejects the file.
            if (filePathStr != null && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
                mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
                webUrl = OPEN_FILE_URL_FOLDER;
                mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
            }
        } else if (tempAction != null && Intent.ACTION_SEND.equals(tempAction)) {
            // For ACTION_SEND the shared stream is resolved with AppFileUtil.getFilePath and
            // paired with the share entry URL.
            filePathStr = AppFileUtil.getFilePath(this, intent);
            if (filePathStr != null && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
                mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
                webUrl = OPEN_FILE_URL_SHARE;
                mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
            }
        }
    }

    /**
     * Used when the caller passed the path as an extra, so the in-app entry URL is chosen; non-PDF
     * paths change nothing here.
     */
    private void setImageIconAndUrl() {
        if (filePathStr != null && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
            mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
            webUrl = OPEN_FILE_URL_APP;
            mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
        }
    }

    /**
     * 由文件路径截取不带扩展名的文件名
     */
    private String getFileName() {
        // Takes the text between the last '/' and the last '.', so "/sdcard/a/report.pdf" gives
        // "report". A path like "/x.y/file" has its last dot before its last slash; substring
        // throws, and the catch returns "".
        try {
            if (StringUtil2.isNotEmpty(filePathStr)) {
                String tempNameStr = filePathStr.substring(filePathStr.lastIndexOf("/") + 1, filePathStr.lastIndexOf("."));
                return tempNameStr;
            } else {
                return "";
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            return "";
        }
    }

    /**
     * 获取文件路径path
     */
    private String getFilePath() {
        // Returns the resolved source path as stored, possibly null before the permission callback
        // runs.
        return filePathStr;
    }


    /**
     * 获取当前文件大小
     *
     * @return String
     */
    private String getFileSize() {
        // Formats the length with AppFileUtil.getFormatSize. A missing file, or a null path that
        // makes the File constructor throw, yields "0".
        try {
            File tempFile = new File(filePathStr);
            if (tempFile.exists()) {
                return AppFileUtil.getFormatSize(tempFile.length());
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
        return "0";
    }


    private void doCreateToken() {
        // Fetches an SSO token for the stored tgt and reports through mHandler. A success message
        // is sent only for a reply whose ret is 200 and whose obj is non-empty. Offline, error,
        // cancel, empty reply and any exception post CREATE_TOKEN_FAIL, so the page still loads
        // without login.
        try {
            if (AppCore.getInstance().isNetworkAvailable()) {
                tgtStr = "";
                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                // The request is set up on a worker thread; xUtils then delivers the callbacks,
                // which only post messages, so no view is touched here.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            RequestParams params = ApiUtil.buildRequestParams(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/"
                                            + ConfigUtil.getValue("url_application_webview_notlogin"));
                            params.addParameter("tgt", tgtStr);
                            // Caps connection setup at 6000 ms, after which xUtils reports onError
                            // and the fail message follows.
                            params.setConnectTimeout(6000);
                            x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String reslutStr) {
                                    try {
                                        if (StringUtil2.isNotEmpty(reslutStr)) {
                                            JSONTokener jsonTokener = new JSONTokener(reslutStr);
                                            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                            int retInt = jsonObject.getInt("ret");
                                            // tokenStr is assigned before the ret check; a reply
                                            // without "obj" throws, and the catch posts the fail
                                            // message.
                                            tokenStr = jsonObject.getString("obj");
                                            if (retInt == 200 && StringUtil2.isNotEmpty(tokenStr)) {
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
                                public void onError(Throwable throwable, boolean b) {
                                    mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                }

                                @Override
                                public void onCancelled(org.xutils.common.Callback.CancelledException e) {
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
                }.start();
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
    public void initView() {
        // Every upload panel starts hidden and the web view panel visible; doUploadFileTask and
        // showUploadResultTip switch them later.
        mFileUploadLayout = findViewById(R.id._73000_fileupload_layout);
        mFileUploadLayout.setVisibility(View.GONE);
        mFileUploadingLayout = findViewById(R.id._73000_fileupload_ing_layout);
        mFileUploadingLayout.setVisibility(View.GONE);
        mFileTypeImg = findViewById(R.id._73000_filetype_img);
        mFileNameTxt = findViewById(R.id._73000_filename_txt);
        mFileSizeTxt = findViewById(R.id._73000_filesize_txt);
        mUploadProgressBar = findViewById(R.id._73000_upload_progressBar);
        mFileUploadResultLayout = findViewById(R.id._73000_fileupload_result_layout);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mFileUploadTipTxt = findViewById(R.id._73000_fileupload_result_tip_txt);
        mFileUploadRetryTxt = findViewById(R.id._73000_fileupload_result_retry_txt);
        mFileUploadRetryTxt.setVisibility(View.GONE);
        // The retry link reruns the whole upload, including the network and size checks.
        mFileUploadRetryTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUploadFileTask();
            }
        });
        mWebViewLayout = findViewById(R.id._73000_webviewlayout);

        progressBar = findViewById(R.id.progressBar);
        mWebView = (WebView) findViewById(R.id.webview_wechat);

        mFileUploadLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.VISIBLE);
        try {
            // Clears the WebView cache before any page loads; a failure is only logged.
            clearWebViewCache(mWebView);
        } catch (Exception e) {
            LogUtil.log("fx_webview", "清除缓存失败");
        }
    }

    // 头部默认隐藏
    @Override
    public void initHead() {
        head = findViewById(R.id.activity_webview_head_ll);
        // The header stays hidden until the permission callback applies the APPLICATION_SHOW_HEAD
        // extra.
        head.setVisibility(View.GONE);
        RelativeLayout mHeadRl = (RelativeLayout) head.findViewById(R.id.common_head_whole_rl);
        LinearLayout mLeftLl = (LinearLayout) head.findViewById(R.id.common_head_right_ll);
        // The view bound as mLeftLl is the right-hand container and mRightBtn is the left button;
        // the code hides the first and turns the second into the back button.
        mLeftLl.setVisibility(View.GONE);
        TextView mTitleTv = (TextView) head.findViewById(R.id.common_head_center_title);
        mTitleTv.setVisibility(View.GONE);
        ImageButton mRightBtn = (ImageButton) head.findViewById(R.id.common_head_left_btn);
        mRightBtn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_rd_sg_back_selector));
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress above 0 means an upload is running, so the user confirms aborting
                // before the exit flow.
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

    @Override
    public void initData() {
        // Must run after filePathStr is final, which is why the permission callback calls it only
        // after the file checks.
        mFileNameTxt.setText(getFileName());
        mFileSizeTxt.setText(getFileSize());
    }

    private void loadWebvieUrl(String loadUrl) {
        // Settings, clients and the bridge are applied on every call, since each token or reload
        // path goes through here.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 启用JS
        String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
        mWebView.getSettings().setDatabasePath(cacheDirPath);
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。大视图模式
        webSettings.setLoadWithOverviewMode(true); // 和setUseWideViewPort(true)一起解决网页自适应问题
        webSettings.setSupportZoom(true); // 是否可以缩放
        webSettings.setBuiltInZoomControls(true); // 启用内置缩放
        webSettings.setDisplayZoomControls(true); // 显示缩放按钮
        webSettings.setAllowFileAccess(true); // 设置可以访问文件
        webSettings.setBuiltInZoomControls(true); // 设置支持缩放
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//LOAD_DEFAULT：根据cache-control决定是否从网络上取数据
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true); // 启用地理定位
        mWebView.setDownloadListener(this);
        // Exposes JsInterface to page scripts as window.AndroidWebView; its methods run on a
        // WebView thread, not the main one.
        mWebView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            // 拦截 URL 覆盖 WebView 的加载
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                isJsFastClick = false;
                // The pay-scheme link opens in its app; if no app takes it, a toast appears but
                // true is still returned so the WebView does not try the custom scheme.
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
                        return false;
                    }
                } else if (url.contains("admin.qidian.qq.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查QQ是否安装登录");
                        return false;
                    }
                } else if (parseScheme(url)) {
                    try {
                        Intent intent;
                        // parseUri builds the intent from an intent-scheme URL. Clearing component
                        // and selector and adding BROWSABLE leaves the target to be resolved by
                        // data and category only.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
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
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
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
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                isJsFastClick = false;
                handler.cancel();    // 证书错误时不继续加载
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

            // Older single-URI chooser entry points; they all store the one-URI callback and open
            // the same chooser.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mFileUploadCallbackFirst = uploadMsg;
                openFile();
            }
        });

        mWebView.loadUrl(loadUrl);
        // 转义路径中的引号和反斜杠，避免拼接到JS中出错
        String jsFilePath = String.valueOf(filePathStr).replace("\\", "\\\\").replace("'", "\\'");
        mWebView.loadUrl("javascript:sendFilePath('" + jsFilePath + "')");
    }


    /**
     * Only one of these is set per chooser request; each is cleared after it is answered so a
     * stale callback is not reused.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /**
     * Request code that routes system chooser results back to the page's callbacks.
     */
    private static final int FILECHOOSER_RESULTCODE = 31;
    Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);

    private void openFile() {
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("*/*");
        startActivityForResult(Intent.createChooser(fileChooserIntent, "File Browser"),
                FILECHOOSER_RESULTCODE);
    }

    @Override
    public void onBackPressed() {
        // With history present, being on the entry page still leaves the screen instead of
        // stepping back to an earlier page.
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

    IntentFilter intentFilter;
    Broadcasts broadcast;

    @Override
    protected void onDestroy() {
        // The receiver from onCreate is unregistered and the WebView cleared and destroyed; any
        // failure is only logged so teardown continues.
        super.onDestroy();
        try {
            unregisterReceiver(broadcast);
            if (mWebView != null) {
                clearWebViewCache(mWebView);
                mWebView.destroy();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with WebView history: on the entry page, or with no entry URL, the exit flow
        // starts; otherwise it steps back one page. The key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            if (StringUtil2.isEmpty(webUrl)) {
                chooseJumpTypeDialog(true);
            } else if (mWebView.getUrl().equals(webUrl)) {
                chooseJumpTypeDialog(true);
            } else {
                mWebView.goBack();
            }
            return true;
        }
        // Only the back key is handled here; other keys go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back with no history asks to abort a running upload first, else starts the exit flow.
        if (mUploadProgressBar.getProgress() > 0) {
            showUploadExitDialog();
        } else {
            chooseJumpTypeDialog(true);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        isJsFastClick = false;
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            // Request 7006 is used by the login and VIP screens; result 7005 means the user can
            // continue. Without a path the page opens directly, otherwise the upload starts.
            if (requestCode == 7006 && resultCode == 7005) {
                if (StringUtil2.isEmpty(filePathStr)) {
                    showPdf365();
                } else {
                    doUploadFileTask();
                }
            } else if (requestCode == FILECHOOSER_RESULTCODE) {
                // A chooser result with no waiting callback reloads the last page so the page is
                // not stuck.
                if (null == mFileUploadCallbackFirst && null == mFileUploadCallbackSecond) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                    return;
                }
                // A cancelled chooser or one without data yields null, which the one-URI callback
                // receives as "no file".
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                if (null != mFileUploadCallbackSecond) {
                    // The array callback takes precedence and is answered by
                    // onActivityResultAboveL.
                    onActivityResultAboveL(requestCode, resultCode, intent);
                } else if (null != mFileUploadCallbackFirst) {
                    mFileUploadCallbackFirst.onReceiveValue(result);
                    mFileUploadCallbackFirst = null;
                } else if (null == mFileUploadCallbackFirst && null == mFileUploadCallbackFirst) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                }
            } else {
                // Every other result, including request 7006 without result 7005, reloads the last
                // page and answers any waiting chooser callback with null.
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
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            mWebView.loadUrl(tempWebUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        try {
            if (requestCode == FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK && requestCode == FILECHOOSER_RESULTCODE) {
                    if (intent != null) {
                        String tempDataStr = intent.getDataString();
                        ClipData clipData = intent.getClipData();
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                        if (tempDataStr != null) {
                            results = new Uri[]{Uri.parse(tempDataStr)};
                        }
                    } else {
                        AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                        mWebView.loadUrl(tempWebUrl);
                    }
                }
                // Answering and clearing the callback here lets the page open the chooser again
                // later.
                mFileUploadCallbackSecond.onReceiveValue(results);
                mFileUploadCallbackSecond = null;
                return;
            }
            // Reached only when the request code is not the chooser's and no array callback is
            // waiting.
            if (requestCode != FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond == null) {
                AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                mWebView.loadUrl(tempWebUrl);
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            mWebView.loadUrl(tempWebUrl);
        }
    }

    /**
     * 点击网页时的下载
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads are not done in-app; the URL is passed to a system VIEW intent for another app
        // to handle.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 判断是否为启动应用的链接
     *
     * @param url string
     * @return boolean
     */
    public boolean parseScheme(String url) {
        try {
            if (url.contains("platformapi/startapp")) {
                return true;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && url.contains("platformapi") && url.contains("startapp")) {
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
     * 点击返回对话框
     */
    private void chooseJumpTypeDialog(boolean isBackKeyDown) {
        // The dialog can be dismissed by tapping outside or back only for a logged-in account with
        // valid membership; otherwise a button must be pressed.
        boolean isCancel = AppCore.getInstance().getConnectAccount().isVipValid() && !AppCore.getInstance().getConnectAccount().isLoggedOut();//会员且已登录时弹窗可取消
        if (isOuterOpen) {
            final CommonDialog rmDialog = new CommonDialog(this);
            rmDialog.setTitle(R.string.fx_string_information);
            rmDialog.initStyle();
            rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_exit);
            rmDialog.getOkButton().setText(R.string.fx_string_pdf365_transfer_exit_exit);
            rmDialog.getOkButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
            rmDialog.getCancelButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
            rmDialog.getContentView().setGravity(Gravity.CENTER_HORIZONTAL);
            rmDialog.getCancelButton().setText(R.string.fx_string_pdf365_transfer_exit_stay);
            rmDialog.getExtraView().setVisibility(View.GONE);
            rmDialog.getDialog().setCancelable(isCancel);
            rmDialog.show();
            // Exit cancels any upload, clears the cache, closes every activity through AppMain and
            // then this one.
            rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rmDialog.dismiss();
                    if (xutilsPost != null)
                        xutilsPost.cancel();
                    clearWebViewCache(mWebView);
                    AppMain.instance.finishAllActivities();
                    finishActivity();//activity中关闭
                }
            });
            // The second button also cancels the upload and clears the cache, then starts the
            // app's PermissionActivity in a new task before finishing this screen.
            rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (xutilsPost != null)
                        xutilsPost.cancel();
                    rmDialog.dismiss();
                    clearWebViewCache(mWebView);
                    Intent tmMainIntent = new Intent();
                    tmMainIntent.setComponent(new ComponentName(getPackageName(), "com.ralderia.home.imp.PermissionActivity"));
                    tmMainIntent.setAction(Intent.ACTION_VIEW);
                    tmMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(tmMainIntent);
                    finishActivity();//activity中关闭
                }
            });
        } else {//如果从页面内部跳转到当前界面，返回但是不显示提示框
            // Screens opened from inside the app close without asking, after posting a
            // ConfigHolder event on EventBus for listeners elsewhere.
            if (xutilsPost != null) {
                xutilsPost.cancel();
            }
            clearWebViewCache(mWebView);
            EventBus.getDefault().post(new ConfigHolder());
            finishActivity();//activity中关闭
        }
    }

    /**
     * 上传中再次点击返回提示
     */
    private void showUploadExitDialog() {
        // Cannot be cancelled; confirming cancels the upload, clears the cache, posts the
        // ConfigHolder event and then continues into chooseJumpTypeDialog, while the other button
        // only closes the dialog.
        final CommonDialog rmDialog = new CommonDialog(this);
        rmDialog.setTitle(R.string.fx_string_information);
        rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_fileupload_exit);
        rmDialog.getExtraView().setVisibility(View.GONE);
        rmDialog.getDialog().setCancelable(false);
        rmDialog.show();
        rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (xutilsPost != null)
                    xutilsPost.cancel();
                rmDialog.dismiss();
                clearWebViewCache(mWebView);
                try {
                    EventBus.getDefault().post(new ConfigHolder());
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                }
                chooseJumpTypeDialog(true);
            }
        });
        rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rmDialog.dismiss();
            }
        });
    }

    /**
     * 判断网址的主机是否属于需原生获取token的域名
     */
    private boolean isTokenHost(String url) {
        // A null URL or a URL with no host is rejected.
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        // The host must equal a listed domain or end with "." plus it, after lowercasing.
        // "a.convertdocs.example" matches, while "myconvertdocs.example" does not because the dot
        // is required.
        for (String domain : new String[]{filterUrl1, filterUrl2, filterUrl3}) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    private void showPdf365() {
        // Switches back from the upload panels to the web view before loading.
        mFileUploadLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
        if (StringUtil2.isNotEmpty(tempWebUrl)) {
            // Token hosts go through doCreateToken, and the page is loaded later by mHandler;
            // other pages load at once if they look like http or https.
            if (tempWebUrl != null && isTokenHost(tempWebUrl)) {
                doCreateToken();
            } else {
                try {
                    if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                        loadWebvieUrl(tempWebUrl);
                    } else {
                        AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                }
            }
        } else {
            // An empty tempWebUrl only shows the error toast and leaves the blank web view.
            AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
        }
    }

    /**
     * Bridge methods called by page JavaScript off the main thread; work that touches views or the
     * WebView is posted to it with mWebView.post.
     */
    public class JsInterface {
        public Context mContext;

        public JsInterface(Context mContext) {
            this.mContext = mContext;
        }

        @JavascriptInterface
        public void closeWebView(String url) {
            // A call goes through only if AppUtil does not flag a repeated click and the debounce
            // flag is clear. A rejected call still sets the flag, keeping it closed until a reset
            // point.
            if (!AppUtil.isRepeatedClick() && !isJsFastClick) {
                isJsFastClick = true;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        chooseJumpTypeDialog(true);
                    }
                });
            } else {
                isJsFastClick = true;
            }
        }

        @JavascriptInterface
        public void closeCurrentWebView(String url) {
            if (!AppUtil.isRepeatedClick() && !isJsFastClick) {
                isJsFastClick = true;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebView.getUrl().equals(webUrl)) {
                            chooseJumpTypeDialog(true);
                        } else {
                            mWebView.goBack();
                        }
                    }
                });
            } else {
                isJsFastClick = true;
            }
        }

        @JavascriptInterface
        public String webviewRegistOrLogin(String url) {
            if (!AppUtil.isRepeatedClick() && !isJsFastClick) {
                isJsFastClick = true;
                if (StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
                    return zalteroStr;
                } else {
                    try {
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
                                    tempWebUrl = mWebView.getUrl();
                                }
                                if (!StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
                                    try {
                                        tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                        // Up to four reads of tgt, with a 300 ms sleep after each
                                        // empty read, up to 1200 ms in all on the posted
                                        // runnable's thread. If tgt appears on the second read,
                                        // the next pass calls doCreateToken and stops.
                                        for (int i = 0; i <= 3; i++) {
                                            if (StringUtil2.isNotEmpty(tgtStr)) {
                                                doCreateToken();
                                                break;
                                            } else {
                                                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                                Thread.sleep(300);
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                                    }
                                    // The login screen opens only when tgt is still empty and the
                                    // account is logged out. The result returns as request 7006,
                                    // and the pdf mode is 4 for VIEW launches or 5 otherwise.
                                    if (StringUtil2.isEmpty(tgtStr) && AppCore.getInstance().getConnectAccount().isLoggedOut()) {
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
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        try {
                            tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                            for (int i = 0; i <= 3; i++) {
                                if (StringUtil2.isNotEmpty(tgtStr)) {
                                    doCreateToken();
                                    break;
                                } else {
                                    tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                    Thread.sleep(300);
                                }
                            }
                        } catch (Exception e1) {
                            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e1.getMessage());
                        }
                        if (StringUtil2.isEmpty(tgtStr) && AppCore.getInstance().getConnectAccount().isLoggedOut()) {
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
                    return zalteroNetStr;
                }
            } else {
                isJsFastClick = true;
            }
            return null;
        }

        @JavascriptInterface
        public void webviewLogOut(String url) {
            if (!AppUtil.isRepeatedClick() && !isJsFastClick) {
                isJsFastClick = true;
                // The local account is cleared at once on the bridge thread; the URL supplied by
                // the page is loaded on the main thread after the current page is recorded.
                AppCore.getInstance().getConnectAccount().clearAccount();//本地账号信息清空
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
                            tempWebUrl = mWebView.getUrl();
                        }
                        mWebView.loadUrl(url);
                    }
                });
            } else {
                isJsFastClick = true;
            }
        }
    }


    /**
     * vipValidTime holds the expiry from the membership check. signOut is written to the account
     * as is on each success.
     */
    private String vipValidTime = "";
    private boolean signOut = false;

    /**
     * 获取会员VIP信息
     */
    private void doGetVipInfoTask() {
        Log.i("ssc_vip", "VIP会员鉴权中...");
        // The handler runs once per check. 10000 marks the account as a member, stores
        // expire_time, and then proceeds only if isVipValid agrees, else opens the VIP page. 10001
        // marks a non-member with a tip string as its valid time and opens the VIP page. 10002
        // opens the VIP page directly.
        VipManager.getInstance().checkVipRights(new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10000:
                        AppCore.getInstance().getConnectAccount().setVip(true);
                        vipValidTime = msg.getData().getString("expire_time", "");
                        AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
                        AppCore.getInstance().getConnectAccount().setSignOut(signOut);
                        if (AppCore.getInstance().getConnectAccount().isVipValid()) {
                            if (StringUtil2.isEmpty(filePathStr)) {
                                showPdf365();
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
                    default:
                        break;
                }
            }
        }, "pdfio");

    }

    /**
     * 跳转VIP网页
     */
    private void jumpVipWebView() {
        // The VIP page gets the same MD suffix as the launch type, and its result returns as
        // request 7006 so onActivityResult can go on when the result is 7005.
        Intent intent = new Intent(mActivity, WebViewVipActivity.class);
        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
            intent.putExtra(APPLICATION_URL, ApiUtil.getVipUrl() + "&MD=adof");
        } else {
            intent.putExtra(APPLICATION_URL, ApiUtil.getVipUrl() + "&MD=adsf");
        }
        intent.putExtra(APPLICATION_SHOW_HEAD, true);
        startActivityForResult(intent, 7006);
    }


    private void jumpVipLogin() {
        // Sets pdf mode 4 for VIEW launches and 5 otherwise before opening login for request 7006.
        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
            AppCore.getInstance().setPdfMode(4);
        } else {
            AppCore.getInstance().setPdfMode(5);
        }
        Intent intent = new Intent(mActivity, VipLoginActivity.class);
        intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
        startActivityForResult(intent, 7006);
    }

    public void finishActivity() {
        // Finishes with the slide-right animation used on every close path of this screen.
        mActivity.finish();
        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
    }


    /**
     * What mHandler's messages carry: 0 for a usable token, 1 for any failure.
     */
    private static final int CREATE_TOKEN_SUCCESS = 0;
    private static final int CREATE_TOKEN_FAIL = 1;


    /**
     * 数据保存
     *
     * @param outState bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.log("pdf365word", "保存数据");
        // Only the entry and current page URLs are kept; onRestoreInstanceState puts them back.
        outState.putString("tempWebUrl", tempWebUrl);
        outState.putString("webUrl", webUrl);
    }

    /**
     * 数据回复
     *
     * @param savedInstanceState bundle
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.log("pdf365word", "回复");
        // A null bundle leaves both URLs as onCreate and the permission callback set them.
        if (savedInstanceState == null) {
            return;
        }
        tempWebUrl = savedInstanceState.getString("tempWebUrl");
        webUrl = savedInstanceState.getString("webUrl");
    }


    /**
     * 上传结果提示  1:上传文件超过100M  2:上传失败  3:需要重试  4:文件不存在
     *
     * @param tipType 提示类型
     */
    private void showUploadResultTip(int tipType) {
        // Shows the result panel and hides the progress and web views. Tip 3 is the only one with
        // the retry link, and any other type number leaves the tip text unchanged.
        mFileUploadLayout.setVisibility(View.VISIBLE);
        mFileUploadingLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
        if (tipType == 1) {//1:上传文件超过100M
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_over_100", R.string.fx_string_sp16_uploadfile_over_100));
        } else if (tipType == 2) {//2:上传失败
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error0", R.string.fx_string_sp16_uploadfile_error0));
        } else if (tipType == 3) {//3:需要重试
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.VISIBLE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error1", R.string.fx_string_sp16_uploadfile_error1));
        } else if (tipType == 4) {//4:文件不存在
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("cloud_file_no_exist", R.string.cloud_file_no_exist));
        }
    }

    /**
     * Registered in onCreate for the two VIP actions. The member broadcast continues only if the
     * account is valid now, opening the page or starting the upload. The non-member broadcast
     * starts the exit flow only if the account is still not valid.
     */
    class Broadcasts extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BROADCAST_ACTION_VIP".equals(action)) {
                if (AppCore.getInstance().getConnectAccount().isVipValid()) {
                    if (StringUtil2.isEmpty(filePathStr)) {
                        showPdf365();
                    } else {
                        doUploadFileTask();
                    }
                }
            } else if ("BROADCAST_ACTION_ISNOT_VIP".equals(action)) {
                if (!AppCore.getInstance().getConnectAccount().isVipValid()) {
                    chooseJumpTypeDialog(true);
                }
            }
        }
    }

    //动态权限申请
    private void initRxPermission(final Intent intent) {
        // Requests storage write permission and drives the whole start-up from the grant. A grant
        // continues only when PermissionUtil reports no denied permissions and EasyPermissions
        // confirms its required list; otherwise nothing more happens.
        RxPermissions rxPermissionHelper = new RxPermissions(this);
        rxPermissionHelper.setLogging(false);
        rxPermissionHelper.requestEach(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permissionResult) {
                if (permissionResult.granted) {
                    if (PermissionUtil.getDeniedPermissions(mActivity).length == 0 && EasyPermissions.hasPermissions(mActivity, PermissionUtil.requiredPermissions)) {
                        try {
                            if (isShowHead) {
                                head.setVisibility(View.VISIBLE);
                            } else {
                                head.setVisibility(View.GONE);
                            }
                            try {
                                // A path from the extras keeps it and picks the in-app URL;
                                // otherwise the path is resolved from the launch intent.
                                if (StringUtil2.isEmpty(filePathStr)) {
                                    checkFileType(intent);
                                } else {
                                    setImageIconAndUrl();
                                }
                                // Empty paths and non-PDF files end here with a toast and close
                                // the screen.
                                if (!StringUtil2.isNotEmpty(filePathStr) || !filePathStr.toLowerCase().endsWith(".pdf")) {
                                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("string_zaltero_file_type_error", R.string.string_zaltero_file_type_error));
                                    finishActivity();
                                    return;
                                }
                                // Seeds the current page with the entry URL, the page showPdf365
                                // loads after the upload or membership checks.
                                tempWebUrl = webUrl;
                            } catch (Exception e) {
                                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                                e.printStackTrace();
                                AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                            }
                            initData();
                            // Logged-out users go to login first; a member goes straight to upload
                            // or page, and a logged-in non-member is checked with
                            // doGetVipInfoTask.
                            if (AppCore.getInstance().getConnectAccount().isLoggedOut()) {
                                jumpVipLogin();
                            } else {
                                if (!AppCore.getInstance().getConnectAccount().isLoggedOut() && !AppCore.getInstance().getConnectAccount().isVipValid()) {
                                    doGetVipInfoTask();
                                } else if (!AppCore.getInstance().getConnectAccount().isLoggedOut() && AppCore.getInstance().getConnectAccount().isVipValid()) {//已是会员，直接上传或打开网页
                                    if (StringUtil2.isEmpty(filePathStr)) {
                                        showPdf365();
                                    } else {
                                        doUploadFileTask();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                            clearWebViewCache(mWebView);
                            AppCore.getInstance().getToast().showToast(AppResource.getResString(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                            try {
                                EventBus.getDefault().post(new ConfigHolder());
                            } catch (Exception e1) {
                                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e1.getMessage());
                            }
                            finishActivity();
                        }
                    }
                } else if (permissionResult.shouldShowRequestPermissionRationale) {
                    final CommonDialog rmDialog = new CommonDialog(mActivity);
                    rmDialog.setTitle(R.string.fx_string_power_check_title);
                    rmDialog.getContentView().setText(R.string.fx_string_power_sd_check_apply);
                    rmDialog.getExtraView().setVisibility(View.GONE);
                    rmDialog.getCancelButton().setVisibility(View.GONE);
                    rmDialog.getOkButton().setText("允许");
                    rmDialog.getDialog().setCancelable(false);
                    rmDialog.show();
                    rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            rmDialog.dismiss();
                            initRxPermission(intent);
                        }
                    });
                } else {
                    // A denial that can no longer be asked for leads to the system settings page
                    // for this package.
                    final CommonDialog rmDialog = new CommonDialog(mActivity);
                    rmDialog.setTitle(R.string.fx_string_power_check_title);
                    rmDialog.getContentView().setText(R.string.fx_string_power_sd_setting_apply);
                    rmDialog.getExtraView().setVisibility(View.GONE);
                    rmDialog.getCancelButton().setVisibility(View.GONE);
                    rmDialog.getOkButton().setText("设置");
                    rmDialog.getDialog().setCancelable(false);
                    rmDialog.show();
                    rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rmDialog.dismiss();
                            Intent mIntent1 = new Intent();
                            mIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // SDK 9 and above opens the app details settings action with a package
                            // URI; 8 and below uses the older settings class with the package name
                            // as an extra.
                            if (AppConfig.SDK_INT >= 9) {
                                mIntent1.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                mIntent1.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
                            } else if (AppConfig.SDK_INT <= 8) {
                                mIntent1.setAction(Intent.ACTION_VIEW);
                                mIntent1.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                mIntent1.putExtra("com.android.settings.ApplicationPkgName", mActivity.getPackageName());
                            }
                            mActivity.startActivity(mIntent1);
                        }
                    });
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
            }
        }, new Action() {
            @Override
            public void run() {
            }
        });
    }


    /**
     * 为网址添加agent渠道参数
     */
    private void addAgent() {
        try {
            if (StringUtil2.isNotEmpty(webUrl)) {
                if (webUrl != null && webUrl.contains("?")) {
                    if (!webUrl.contains("agent=")) {
                        webUrl = webUrl + "&agent=" + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
                    }
                } else {
                    if (!webUrl.contains("agent=")) {
                        webUrl = webUrl + "?agent=" + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void sendInfoToJs(View view) {
    }
}
