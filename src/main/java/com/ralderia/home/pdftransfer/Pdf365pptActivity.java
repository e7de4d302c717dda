/*
 * Runs a PDF-to-PPT conversion web page inside a WebView, after a storage permission check, a PDF
 * path check and a login and VIP rights check. onCreate reads the intent extras and calls
 * initRxPermission. Once permission is granted, that callback resolves the PDF path and entry URL,
 * then chooses login, a rights check, an upload or showing the page. doUploadFileTask sends the
 * file through VipManager and keeps the server's reply in uploadSuccessStr. showPdf365 either asks
 * the SSO server for a token (doCreateToken) or loads tempWebUrl directly; mHandler wraps
 * tempWebUrl, and on the first success after an upload also that reply, in an SSO login URL.
 * tempWebUrl, webUrl, filePathStr and isJsFastClick are shared by the page callbacks, the result
 * handlers and the JsInterface bridge.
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
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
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
import org.xutils.http.RequestParams;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * As the WebView's DownloadListener, the activity hands every download URL to an external
 * ACTION_VIEW handler instead of saving the file itself.
 */
public class Pdf365pptActivity extends BaseActivity implements DownloadListener {
    /**
     * The three entry URLs differ only in the MD query value: it records whether the PDF came from
     * a folder (ACTION_VIEW), a share (ACTION_SEND) or a path passed in by the app. They are built
     * once, at field initialisation, from ConfigUtil values.
     */
    private String OPEN_FILE_URL_FOLDER = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2PPT?MD=adof";//文件夹打开
    private String OPEN_FILE_URL_SHARE = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2PPT?MD=adsf";//分享打开
    private String OPEN_FILE_URL_APP = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2PPT?MD=ckdzhpp";//从app打开
    /**
     * String resource id for the header title that is shown while the conversion page or PDF info
     * is on screen.
     */
    private int transferPdfStr = R.string.fx_string_pdf365_transfer_pdf_to_ppt;
    View head;
    private WebView mWebView;
    TextView mLeftTv;
    /**
     * Kept so anonymous listeners and the bridge can reach the activity without qualifying
     * Pdf365pptActivity.this.
     */
    private Activity mActivity = this;
    private String webtitle = "";
    private boolean isShowHead = true;//是否显示头部标题
    private ProgressBar progressBar;
    Intent mIntent;
    /**
     * webUrl is the entry page. The back-key paths and closeCurrentWebView compare the current URL
     * against it to decide between going back and offering to exit.
     */
    private String webUrl = null;//打开的url
    /**
     * tempWebUrl starts as webUrl and then follows each page the WebView loads. It is the URL that
     * showPdf365 loads or wraps in an SSO login, and the one reloaded after file chooser problems.
     */
    private String tempWebUrl = null;//当前网页的url
    /**
     * Intent extra keys read in onCreate; APPLICATION_URL and APPLICATION_SHOW_HEAD are also set
     * on the intent that opens the VIP purchase page.
     */
    public static final String APPLICATION_FILE_PATH = "FILE_PATH";
    public static final String APPLICATION_URL = "UMENG_URL";
    public static final String APPLICATION_SHOW_HEAD = "WEBVIEW_SHOW_HEAD";
    public static final String APPLICATION_OUTEROPEN = "isOuterOpen";

    /**
     * showPdf365 checks whether any of these host strings appears anywhere in tempWebUrl; a match
     * sends the load through the token login instead of loading the URL directly.
     */
    private String filterUrl1 = ConfigUtil.getValue("url_pdfio");//需要自动登录的过滤URL
    private String filterUrl2 = "pdf365.cn";//需要自动登录的过滤URL
    private String filterUrl3 = "foxitcloud.cn";//需要自动登录的过滤URL
    /**
     * Values returned to page script by webviewRegistOrLogin: the first when a stored access token
     * already exists, the second when a token fetch has been started.
     */
    private String zalteroStr = "zaltero";
    private String zalteroNetStr = "zalteroNet";

    private String filePathStr;//本地文件路径
    private String fileNameStr;//文件名
    /**
     * Read on the calling thread in doCreateToken before the worker thread starts, and refreshed
     * by the retry loop in webviewRegistOrLogin.
     */
    private String tgtStr = null;//登录的tgt

    private String tokenStr;//根据tgt生成的Token
    /**
     * Message codes sent to mHandler by doCreateToken. They are distinct from the VIP codes 5 to 7
     * that the same handler accepts.
     */
    private static final int CREATE_TOKEN_SUCCESS = 0;//生成Token成功
    private static final int CREATE_TOKEN_FAIL = 1;//生成Token失败

    /**
     * Built during activity construction, so it runs on the main thread and can touch views. It
     * turns token results into page loads and VIP results into the next screen.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StringBuffer stringBuffer = null;
            switch (msg.what) {
                case CREATE_TOKEN_SUCCESS://生成Token成功
                    try {
                        // Only an http or https URL is loaded; an empty or other URL shows the
                        // error-page toast instead.
                        if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                            stringBuffer = new StringBuffer();
                            stringBuffer.append(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?");
                            stringBuffer.append("token=").append(tokenStr);
                            stringBuffer.append("&service=").append(URLEncoder.encode(tempWebUrl, "utf-8"));
                            // A pending upload result is passed to the page only this once, by
                            // adding agent, fileInfo and usrId to the service URL before encoding
                            // it.
                            if (StringUtil2.isNotEmpty(uploadSuccessStr)) {//服务器转换命令
                                if (tempWebUrl != null && tempWebUrl.contains("?")) {
                                    // When tempWebUrl already carries a service= parameter,
                                    // nothing is loaded here and the page on screen stays.
                                    if (tempWebUrl.contains("service=")) {//已包含service参数，直接显示网页，不再跳转
                                    } else {//重新跳转
                                        stringBuffer.delete(0, stringBuffer.length());
                                        stringBuffer.append(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?");
                                        stringBuffer.append("token=").append(tokenStr);
                                        stringBuffer.append("&service=").append(URLEncoder.encode(tempWebUrl + "&agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()) + "&fileInfo=" + uploadSuccessStr + "&usrId=" + AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
                                        loadWebvieUrl(stringBuffer.toString());
                                    }
                                } else {
                                    if (tempWebUrl.contains("service=")) {//已包含service参数，直接显示网页，不再跳转
                                    } else {//重新跳转
                                        stringBuffer.delete(0, stringBuffer.length());
                                        stringBuffer.append(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?");
                                        stringBuffer.append("token=").append(tokenStr);
                                        // Same as the branch above, but "?" opens the query
                                        // because tempWebUrl has none.
                                        stringBuffer.append("&service=").append(URLEncoder.encode(tempWebUrl + "?agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()) + "&fileInfo=" + uploadSuccessStr + "&usrId=" + AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
                                        loadWebvieUrl(stringBuffer.toString());
                                    }
                                }
                                // Cleared so later token successes take the plain branch and do
                                // not add the file info again.
                                uploadSuccessStr = "";
                            } else {
                                // No upload pending: load the SSO URL that wraps tempWebUrl
                                // unchanged.
                                loadWebvieUrl(stringBuffer.toString());
                            }
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                    break;

                // Without a token the page is loaded directly, so the user still reaches it and
                // can sign in there.
                case CREATE_TOKEN_FAIL://生成Token失败，直接加载网页
                    try {
                        if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                            loadWebvieUrl(tempWebUrl);
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                    break;

                // Handles VIP codes 5 to 7 with the same steps doGetVipInfoTask uses for 10000 to
                // 10002, storing the vipValidTime and signOut fields into the account.
                case ZALTERO_VIP_SUCCESS://权益校验成功
                    AppCore.getInstance().getConnectAccount().setVipUser(true);//是VIP用户
                    AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
                    AppCore.getInstance().getConnectAccount().setSignOut(signOut);
                    // isVip is read back from the account rather than assumed from
                    // setVipUser(true), and it alone picks between the page or upload and the
                    // purchase page.
                    if (AppCore.getInstance().getConnectAccount().isVip()) {//是VIP服务
                        if (StringUtil2.isEmpty(filePathStr)) {//显示文件转换页面
                            showPdf365();
                        } else {
                            doUploadFileTask();
                        }
                    } else {//非VIP服务，跳转到vip页面
                        jumpVipWebView();
                    }
                    break;

                // Timeout marks the account as non-VIP, stores the "not VIP" tip text as its valid
                // time, and opens the purchase page.
                case ZALTERO_VIP_OVERTIME://权益校验超时
                    AppCore.getInstance().getConnectAccount().setVipUser(false);//为非VIP用户
                    AppCore.getInstance().getConnectAccount().setVipValidTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                    jumpVipWebView();
                    break;

                case ZALTERO_VIP_FAIL://权益校验失败，跳转到vip页面
                    jumpVipWebView();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Conversion type sent to the server with each upload.
     */
    private String fileTransferTypeStr = "PDF2PPT";//上传文件接口转换类型
    private long exitTime = 0;
    /**
     * Set from the upload-success message and consumed once by the CREATE_TOKEN_SUCCESS branch; an
     * empty value means no upload result is waiting.
     */
    private String uploadSuccessStr;//上传成功时，返回的成功参数

    /**
     * Defaults to true when the extra is absent. It selects between the two-button exit dialog and
     * the quiet exit in chooseJumpTypeDialog.
     */
    private boolean isOuterOpen = true;

    /**
     * One chooser intent is reused for every file request; openFile sets its category and type
     * before each launch.
     */
    Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
    /**
     * Request code that onActivityResult uses to tell file chooser results apart from the 7006
     * login and VIP results.
     */
    private static final int FILECHOOSER_RESULTCODE = 31;
    /**
     * Only one of these callbacks is set for a given chooser request: the first by the
     * openFileChooser overloads, the second by onShowFileChooser. The result path answers the one
     * that is set and then nulls it.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;

    private LinearLayout mFileUploadLayout;//上传文件显示布局
    private LinearLayout mFileUploadingLayout;//上传中布局
    private ImageView mFileTypeImg;//文件类型图标
    private TextView mFileNameTxt;//文件名称
    private TextView mFileSizeTxt;//文件大小
    private ProgressBar mUploadProgressBar;//上传进度条

    private LinearLayout mFileUploadResultLayout;//上传结果布局
    private TextView mFileUploadTipTxt;//上传提示
    private TextView mFileUploadRetryTxt;//重试按钮

    private RelativeLayout mWebViewLayout;//网页显示布局

    /**
     * Created from filePathStr on the first upload attempt and reused on retries, so later changes
     * to filePathStr do not change the uploaded file.
     */
    private File uploadFile;
    private String vipValidTime = "";
    /**
     * Handle to the running upload, taken from VipManager right after the upload starts; the exit
     * dialogs cancel it.
     */
    private Callback.Cancelable xutilsPost;
    /**
     * Copied into the account together with the VIP data on every successful rights check.
     */
    private boolean signOut = false;

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy.
     */
    IntentFilter intentFilter;
    Broadcasts broadcast;
    public static final int ZALTERO_VIP_SUCCESS = 5;//VIP服务成功
    public static final int ZALTERO_VIP_OVERTIME = 6;//VIP服务超时
    public static final int ZALTERO_VIP_FAIL = 7;//VIP服务失败
    // 显示广播接受者
    class Broadcasts extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            String mAction = mIntent.getAction();
            // Gaining VIP continues the flow the same way the other VIP paths do: with no file
            // path it shows the page, otherwise it uploads.
            if ("BROADCAST_ACTION_VIP".equals(mAction)) {//获取VIP信息
                if (AppCore.getInstance().getConnectAccount().isVip()) {//已为VIP
                    if (StringUtil2.isEmpty(filePathStr)) {//显示文件转换页面
                        showPdf365();
                    } else {
                        doUploadFileTask();
                    }
                }
            } else if ("BROADCAST_ACTION_ISNOT_VIP".equals(mAction)) {//VIP退出
                // Losing VIP offers the exit dialog, but only if the account really reports
                // non-VIP.
                if (!AppCore.getInstance().getConnectAccount().isVip()) {//为非VIP
                    chooseJumpTypeDialog(true);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Must run before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//方法来去除标题栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 设置页面常亮
        setContentView(R.layout._73000_pdf365ppt);
        PushAgent.getInstance(Pdf365pptActivity.this).onAppStart();

        // 注册接收
        intentFilter = new IntentFilter();
        // Registered before the permission and login flow starts, so VIP broadcasts sent during
        // login reach this screen.
        intentFilter.addAction("BROADCAST_ACTION_VIP");
        intentFilter.addAction("BROADCAST_ACTION_ISNOT_VIP");
        broadcast = new Broadcasts();
        registerReceiver(broadcast, intentFilter);

        // Views and header are bound before any callback in initRxPermission can use them.
        initView();
        initHead();
        try {
            mIntent = getIntent();
            // When the extras are missing, the defaults are: outer open true, show head true, no
            // URL and no file path.
            isOuterOpen = mIntent.getBooleanExtra(APPLICATION_OUTEROPEN, true);
            webUrl = mIntent.getStringExtra(APPLICATION_URL);
            isShowHead = mIntent.getBooleanExtra(APPLICATION_SHOW_HEAD, true);
            filePathStr = mIntent.getStringExtra(APPLICATION_FILE_PATH);
            // Adds the agent parameter only to the URL from the extra. If checkFileType or
            // setImageIconAndUrl later replaces webUrl, the new URL is used as it stands.
            addAgent();
            initRxPermission(mIntent);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen re-enables the JS bridge, whose guard may have been left set
        // by an earlier call.
        isJsFastClick = false;
    }

    /**
     * 上传文件
     */
    private void doUploadFileTask() {
        //先判断网络
        if (!AppCore.getInstance().isNetworkAvailable()) {
            // Upload entry point, used when a file path is known and the account is VIP, and by
            // the retry button. With no network it shows the retryable tip and sends nothing.
            showUploadResultTip(3);
            return;
        }

        // The retry button is hidden while an attempt is running and comes back only with tip 3.
        mFileUploadRetryTxt.setVisibility(View.GONE);
        if (uploadFile == null) {
            uploadFile = new File(filePathStr);
        }
        // The limit is 100 * 1024 * 1024 = 104,857,600 bytes. A file of exactly that size is
        // uploaded; one byte more shows tip 1, which has no retry.
        if (uploadFile.exists() && uploadFile.length() > 100 * 1024 * 1024) {
            showUploadResultTip(1);
            return;
        }
        // A file that exists swaps the web layout for the uploading layout; a missing file shows
        // tip 4 instead.
        if (uploadFile.exists()) {
            mFileUploadLayout.setVisibility(View.VISIBLE);
            mFileUploadingLayout.setVisibility(View.VISIBLE);
            mWebViewLayout.setVisibility(View.GONE);
            mFileUploadResultLayout.setVisibility(View.GONE);
            mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
            // This handler is created on the main thread and receives the upload outcome and
            // progress. Success stores the server reply and moves on to showPdf365, which starts
            // the token login that passes the reply to the page.
            VipManager.getInstance().uploadDocument(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 10007://上传文件成功
                            uploadSuccessStr = (String) msg.obj;
                            // Progress is reset on every outcome because the back paths treat
                            // progress above 0 as an upload still running.
                            mUploadProgressBar.setProgress(0);
                            showPdf365();
                            break;

                        case 10008:
                            // Code 10008 clears any stored reply and shows the retryable tip 3.
                            uploadSuccessStr = "";
                            showUploadResultTip(3);
                            mUploadProgressBar.setProgress(0);
                            break;

                        case 10009:
                            // Code 10009 shows tip 2, which offers no retry.
                            uploadSuccessStr = "";
                            showUploadResultTip(2);
                            mUploadProgressBar.setProgress(0);
                            break;

                        case 10010:
                            // Code 10010 only resets the stored reply and the progress and leaves
                            // the layout as it is.
                            uploadSuccessStr = "";
                            mUploadProgressBar.setProgress(0);
                            break;

                        case 10011://上传进度
                            Bundle bundleMsg = msg.getData();
                            long current = bundleMsg.getLong("current");
                            long total = bundleMsg.getLong("total");
                            // A zero total is skipped to avoid dividing by zero. The long
                            // arithmetic gives, for example, current 25,000,000 of total
                            // 50,000,000 → 2,500,000,000 / 50,000,000 = 50.
                            if (total != 0) {
                                int progress = (int) (current * 100 / total);
                                mUploadProgressBar.setProgress(progress);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }, uploadFile, fileTransferTypeStr);
            // Read right after uploadDocument so the exit dialogs can cancel this upload.
            xutilsPost = VipManager.getInstance().getUploadTask();
        } else {
            showUploadResultTip(4);
        }
    }


    /**
     * 获取传入的文件路径，并设置文件图标和网页地址
     *
     * @param intent
     */
    private void checkFileType(Intent intent) {
        if (Build.VERSION.SDK_INT >= 16) {
            ClipData clip = intent.getClipData();
            String print = null;
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    print = print + item.getUri().getPath();
                }
                System.out.print(print);
            }
        }

        // The launch action decides where the path comes from: ACTION_VIEW is a folder open and
        // ACTION_SEND is a share. Any other action leaves filePathStr empty, so the .pdf check in
        // initRxPermission closes the screen.
        String acionStr = intent.getAction();
        if (acionStr != null && Intent.ACTION_VIEW.equals(acionStr)) {//文件夹打开
            filePathStr = AppFileUtil.getFilePathFromGaleryUri(this, intent);
            if (filePathStr != null && !"".equals(filePathStr)) {
                File file = new File(filePathStr);
                // A file that exists but lacks a .pdf name is copied into the external cache under
                // its own name plus the suffix that getMIME_MapTableNew gives for the intent's
                // MIME type. filePathStr switches to the copy only when the copy callback reports
                // success.
                if (file.exists() && !file.getName().toLowerCase().endsWith(".pdf")) {//后缀名不为pdf
                    String path = AppCore.getInstance().getAppContext().getExternalCacheDir().getPath();
                    final String newPath = path + "/" + file.getName() + AppFileUtil.getMIME_MapTableNew(intent.getType());
                    FileUtils.copyFile(filePathStr, newPath, true, new TaggedResultAdapter<Object, Void, Void>() {
                        @Override
                        public void onResult(boolean b, Object tag, Void aVoid, Void aVoid2) {
                            if (b) {
                                filePathStr = newPath;
                            }
                        }
                    });
                }
            }
            // Only a path ending in .pdf (any letter case) sets the PDF icon, the folder entry URL
            // and the title; otherwise webUrl keeps its earlier value.
            if (filePathStr != null && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {//显示pdf图标
                mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
                webUrl = OPEN_FILE_URL_FOLDER;
                mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
            }
        } else if (acionStr != null && Intent.ACTION_SEND.equals(acionStr)) {//分享打开
            // A shared file is resolved through a different helper than a folder open, and no copy
            // step is tried.
            filePathStr = AppFileUtil.getFilePath(this, intent);
            if (filePathStr != null && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {//显示pdf图标
                mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
                webUrl = OPEN_FILE_URL_SHARE;
                mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
            }
        }
    }

    /**
     * 传入文件路径时，设置文件图标和网页地址
     */
    private void setImageIconAndUrl() {
        // Used when the path came in as an extra: it picks the in-app entry URL under the same
        // .pdf rule as checkFileType.
        if (filePathStr != null && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {//显示pdf图标
            mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
            webUrl = OPEN_FILE_URL_APP;
            mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
        }
    }

    /**
     * Takes the text between the last "/" and the last "." as the name. For "/sdcard/docs/a.b.pdf"
     * that is substring(13, 16) = "a.b". With no dot, or a dot only before the last slash, the end
     * falls below the start, the exception is caught and "" is returned.
     */
    private String getFileName() {
        String contentUri = "";
        try {
            if (StringUtil2.isNotEmpty(filePathStr)) {
                int length = filePathStr.lastIndexOf("/");
                int length1 = filePathStr.lastIndexOf(".");
                return filePathStr.substring(length + 1, length1);
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
        return contentUri;
    }


    private String getFilePath() {
        return filePathStr;
    }

    /**
     * Returns the formatted size of the file, or "0" when the file is missing. A null path makes
     * new File throw, which is caught and also gives "0".
     */
    private String getFileSize() {
        try {
            File file = new File(filePathStr);
            if (file.exists()) {
                return AppFileUtil.getFormatSize(file.length());
            } else {
                return "0";
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
        return "0";
    }

    /**
     * 关于token的请求
     */
    private void doCreateToken() {
        // Asks the SSO server to swap the account's tgt for a one-time token, then lets mHandler
        // load the page. Every failure path (offline, HTTP error, cancel, bad JSON, an exception)
        // sends CREATE_TOKEN_FAIL, so some page load always follows.
        try {
            if (AppCore.getInstance().isNetworkAvailable()) {
                tgtStr = "";
                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                // The thread only starts the asynchronous GET; the result arrives in the xUtils
                // callbacks below, which hand it back through mHandler.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(ConfigUtil.getValue("url_protocol"))
                                    .append("://")
                                    .append(ConfigUtil.getValue("url_sso"))
                                    .append("/")
                                    .append(ConfigUtil.getValue("url_application_webview_notlogin"));
                            RequestParams params = ApiUtil.buildRequestParams(stringBuffer.toString());
                            // The tgt goes as a query parameter, and the connect timeout is 6000
                            // ms.
                            params.addParameter("tgt", tgtStr);
                            params.setConnectTimeout(6000);
                            org.xutils.x.http().get(params, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        if (StringUtil2.isNotEmpty(result)) {
                                            JSONTokener jsonTokener = new JSONTokener(result);
                                            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                            // The reply must be a JSON object with "ret" and
                                            // "obj". {"ret":200,"obj":"t1"} stores "t1" and
                                            // reports success. A non-200 ret, an empty obj or a
                                            // missing key (getString throws) reports failure.
                                            int ret = jsonObject.getInt("ret");
                                            tokenStr = jsonObject.getString("obj");
                                            if (ret == 200 && StringUtil2.isNotEmpty(tokenStr)) {//token创建成功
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
                                public void onCancelled(Callback.CancelledException e) {
                                    mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                }

                                // Nothing to do here, because each of the other three callbacks
                                // has already sent its message.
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

    /**
     * 页面初始化和赋值
     */

    @Override
    public void initView() {
        //上传布局
        mFileUploadLayout = (LinearLayout) findViewById(R.id._73000_fileupload_layout);
        // Binds and hides the upload and result layouts, wires retry to doUploadFileTask, and
        // leaves the web layout visible as the starting state.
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
        mFileUploadRetryTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUploadFileTask();
            }
        });

        //网页布局
        mWebViewLayout = (RelativeLayout) findViewById(R.id._73000_webviewlayout);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mWebView = (WebView) findViewById(R.id.webview_wechat);

        //隐藏上传布局，显示网页布局
        mFileUploadLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.VISIBLE);

        try {
            // The WebView cache is cleared at start; a failure is only logged and does not stop
            // the screen.
            clearWebViewCache(mWebView);
        } catch (Exception e) {
            LogUtil.log("fx_webview", "清除缓存失败");
        }
    }

    public void sendInfoToJs(View paramView) {
    }

    /**
     * 标题
     */

    @Override
    public void initHead() {
        // The header starts hidden; the permission callback shows it only when
        // APPLICATION_SHOW_HEAD is true.
        head = findViewById(R.id.activity_webview_head_ll);
        head.setVisibility(View.GONE);

        RelativeLayout head_whole_rl = (RelativeLayout) head.findViewById(R.id.common_head_whole_rl);
        LinearLayout common_head_right_ll = (LinearLayout) head.findViewById(R.id.common_head_right_ll);
        common_head_right_ll.setVisibility(View.GONE);

        TextView common_head_center_title = (TextView) head.findViewById(R.id.common_head_center_title);
        common_head_center_title.setVisibility(View.GONE);

        ImageButton common_head_left_btn = (ImageButton) head.findViewById(R.id.common_head_left_btn);
        common_head_left_btn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_rd_sg_back_selector));
        common_head_left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header back button follows the back key: a running upload (progress above 0)
                // asks first, otherwise the exit dialog opens.
                if (mUploadProgressBar.getProgress() > 0) {//上传过程中，弹出提示是否退出
                    showUploadExitDialog();
                } else {
                    chooseJumpTypeDialog(true);
                }
            }
        });
        mLeftTv = (TextView) head.findViewById(R.id.common_head_left_tv);
        // The title stays blank until a file is resolved, an upload starts or a page finishes
        // loading.
        mLeftTv.setText("");
    }

    @Override
    public void initData() {
        // Called after the path is resolved in the permission callback, so the name and size
        // reflect the final filePathStr.
        mFileNameTxt.setText(getFileName());
        mFileSizeTxt.setText(getFileSize());
    }

    /**
     * 配置WebView并加载网页
     *
     * @param postEventUrl
     */
    private void loadWebvieUrl(String postEventUrl) {
        // Sets up the WebView, including settings, download listener, JS bridge and both clients,
        // then loads the given URL. It runs on every load made by the token and fallback paths, so
        // these settings are applied again each time.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Database and app cache files go to a "webcache" folder under the app's private files
        // directory.
        String dir = getFilesDir().getAbsolutePath() + "/webcache";
        mWebView.getSettings().setDatabasePath(dir);
        mWebView.getSettings().setAppCachePath(dir);
        mWebView.getSettings().setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        mWebView.setDownloadListener(this);
        // Page script reaches JsInterface's methods through the global name AndroidWebView.
        mWebView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation clears the bridge guard, so the next script call on the new page
                // is accepted.
                isJsFastClick = false;
                // Payment links with this scheme go to an external app. Returning true stops the
                // WebView from loading them, even when no app could start them.
                if (url.startsWith("weixin://wap/pay?")) {  //微信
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
                } else if (url.contains("alipays://platformapi")) { //支付宝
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
                } else if (url.contains("admin.qidian.qq.com")) { //QQ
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
                        // Parses an intent: URI. The BROWSABLE category and the cleared component
                        // and selector make the intent resolve only by its action and data, not
                        // name a specific component.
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

                // Every other URL loads normally inside the WebView.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                isJsFastClick = false;
                // A failed load hides the progress bar and keeps JavaScript on; this overload also
                // blanks the title, since no finished page title applies.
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

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                isJsFastClick = false;
                // The load is cancelled when the certificate check fails.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 转义文件路径中的反斜杠和单引号，保证脚本参数完整
                String jsFilePath = String.valueOf(filePathStr).replace("\\", "\\\\").replace("'", "\\'");
                view.loadUrl("javascript:sendFilePath('" + jsFilePath + "')");
            }

        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                isJsFastClick = false;
                // At 100 the title saved by onReceivedTitle is shown. Before that, each progress
                // step records the current URL in tempWebUrl, which is how tempWebUrl follows
                // navigation.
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
                // Only stored here; it appears on screen the next time progress reaches 100.
                webtitle = title;
            }

            // These openFileChooser overloads serve older WebView versions; each stores the
            // single-Uri callback and opens the chooser.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                mFileUploadCallbackFirst = valueCallback;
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

            // For Android 5.0+
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true promises the WebView that filePathCallback will be answered,
                // which onActivityResultAboveL does.
                mFileUploadCallbackSecond = filePathCallback;
                openFile();
                return true;
            }
        });
        mWebView.loadUrl(postEventUrl);
    }

    private void openFile() {
        // Asks for any type of openable content and returns under request code 31.
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);//表示用户可以选择文件
        fileChooserIntent.setType("*/*");
        startActivityForResult(
                Intent.createChooser(fileChooserIntent, "File Browser"),
                FILECHOOSER_RESULTCODE);
    }

    @Override
    public void onBackPressed() {
        // With history, back at the entry page falls through to the default finish, and on any
        // other page it steps back; with no history it finishes.
        if ((mWebView.canGoBack())) {
            if (mWebView.getUrl().equals(webUrl)) {
                super.onBackPressed();
            } else {
                mWebView.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 释放资源
     */
    @Override
    protected void onDestroy() {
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

    /**
     * 返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back key press is handled here and returns true. With WebView history, an empty
        // webUrl or being on the entry page opens the exit dialog, and any other page steps back.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            if (StringUtil2.isEmpty(webUrl)) {
                chooseJumpTypeDialog(true);
                return true;
            } else if (mWebView.getUrl().equals(webUrl)) {
                chooseJumpTypeDialog(true);
            } else {
                mWebView.goBack();
            }
            return true;
        }
        // Other keys keep their default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // With no WebView history, a running upload asks before leaving; otherwise the exit dialog
        // opens.
        if (mUploadProgressBar.getProgress() > 0) {//上传过程中，弹出提示是否退出
            showUploadExitDialog();
        } else {
            chooseJumpTypeDialog(true);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        isJsFastClick = false;
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Request 7006 is used by the login and VIP purchase screens, and result 7005 means
            // they succeeded. The flow then continues the same way as after a rights check.
            if (requestCode == 7006 && resultCode == 7005) {
                if (StringUtil2.isEmpty(filePathStr)) {//显示文件转换页面
                    showPdf365();
                } else {
                    doUploadFileTask();
                }
            } else if (requestCode == FILECHOOSER_RESULTCODE) {
                // A chooser result with no pending callback cannot be passed to the page, so the
                // page is reloaded.
                if (mFileUploadCallbackFirst == null && mFileUploadCallbackSecond == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                    return;
                }
                // null is sent when the user cancels or no data comes back, which tells the page
                // that no file was chosen.
                Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
                if (mFileUploadCallbackSecond != null) {
                    // The array callback is handled by onActivityResultAboveL, which builds a
                    // Uri[] that can also hold multiple selections.
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(result);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackFirst == null && mFileUploadCallbackFirst == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                }
            } else {
                // Any other result, such as 7006 returned without 7005, reloads tempWebUrl and
                // answers a pending file callback with null.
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
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode != FILECHOOSER_RESULTCODE || mFileUploadCallbackSecond == null) {
                // Reached only when the callback is already gone; the toast and reload happen only
                // when the request code also differs.
                if (requestCode != FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                }

                return;
            }

            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (data != null) {
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            // Each clip item becomes one entry, so a multi-select of three files
                            // gives three Uris.
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                        // A data string replaces any clip list. With two clip items and a data
                        // string, the page receives just the one Uri from the data string.
                        if (dataString != null)
                            results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                        mWebView.loadUrl(tempWebUrl);
                    }
                }
            }
            // It is answered even with null, such as on cancel, so the page's file input is
            // released and later clicks can open the chooser again.
            mFileUploadCallbackSecond.onReceiveValue(results);
            mFileUploadCallbackSecond = null;
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            mWebView.loadUrl(tempWebUrl);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The download is not saved by the app; an external viewer gets the URL.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
    }

    /**
     * 支付宝
     *
     * @param url
     * @return
     */
    public boolean parseScheme(String url) {
        try {
            if (url.contains("platformapi/startapp")) {
                return true;
            } else {
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                    if (url.contains("platformapi") && url.contains("startapp")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
        return false;
    }

    /**
     * 返回向导
     */
    private void chooseJumpTypeDialog(final boolean isFromPdf365) {
        // The exit dialog can be dismissed by tapping outside it only for a VIP account that does
        // not need login.
        boolean isplying = false;
        if (AppCore.getInstance().getConnectAccount().isVip() && !AppCore.getInstance().getConnectAccount().needsLogin()) {
            isplying = true;
        }
        // When the screen was opened from outside, the user chooses between exiting everything and
        // staying in the app; otherwise the screen closes quietly after posting an exit event.
        if (isOuterOpen) {
            final CommonDialog rmDialog = new CommonDialog(this);
            rmDialog.setTitle(R.string.fx_string_information);
            rmDialog.applyStyle();
            rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_exit);
            rmDialog.getOkButton().setText(R.string.fx_string_pdf365_transfer_exit_exit);
            rmDialog.getOkButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
            rmDialog.getCancelButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
            rmDialog.getContentView().setGravity(Gravity.CENTER_HORIZONTAL);
            rmDialog.getCancelButton().setText(R.string.fx_string_pdf365_transfer_exit_stay);
            rmDialog.getExtraView().setVisibility(View.GONE);
            rmDialog.getDialog().setCancelable(isplying);
            rmDialog.show();

            rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rmDialog.dismiss();
                    // A running upload is cancelled before every activity is finished.
                    if (xutilsPost != null) xutilsPost.cancel();
                    clearWebViewCache(mWebView);
                    AppMain.instance.finishAllActivities();
                    finishActivity();
                }
            });
            rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (xutilsPost != null) xutilsPost.cancel();
                    rmDialog.dismiss();
                    Intent intent0 = new Intent();
                    clearWebViewCache(mWebView);
                    // "Stay" opens the app's PermissionActivity in a new task by class name and
                    // then closes this screen.
                    intent0.setComponent(new ComponentName(getPackageName(), "com.ralderia.home.imp.PermissionActivity"));
                    intent0.setAction(Intent.ACTION_VIEW);
                    intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent0);
                    finishActivity();
                }
            });
        } else {
            // The quiet path cancels any upload, clears the cache, posts a ConfigHolder on
            // EventBus and finishes.
            if (xutilsPost != null) xutilsPost.cancel();
            clearWebViewCache(mWebView);
            ConfigHolder configHolder = new ConfigHolder();
            org.greenrobot.eventbus.EventBus.getDefault().post(configHolder);//发送退出事件
            finishActivity();
        }
    }

    /**
     * 上传过程中返回提示
     */
    private void showUploadExitDialog() {
        // Asks before leaving while an upload runs, and the dialog cannot be dismissed. Confirming
        // cancels the upload, posts the exit event and then goes on to chooseJumpTypeDialog;
        // declining leaves the upload running.
        final CommonDialog rmDialog = new CommonDialog(this);
        rmDialog.setTitle(R.string.fx_string_information);
        rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_fileupload_exit);
        rmDialog.getExtraView().setVisibility(View.GONE);
        rmDialog.getDialog().setCancelable(false);
        rmDialog.show();

        rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (xutilsPost != null) xutilsPost.cancel();
                rmDialog.dismiss();
                clearWebViewCache(mWebView);
                try {
                    ConfigHolder configHolder = new ConfigHolder();
                    org.greenrobot.eventbus.EventBus.getDefault().post(configHolder);//发送退出事件
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                }
                chooseJumpTypeDialog(true);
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
     * 显示PDF365文件转换
     */
    private void showPdf365() {
        // Switches to the web layout and loads tempWebUrl, so it needs tempWebUrl to have been
        // seeded from webUrl first.
        mFileUploadLayout.setVisibility(View.GONE);//上传进度隐藏
        mFileUploadResultLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));

        if (StringUtil2.isNotEmpty(tempWebUrl)) {
            // The filter strings are plain substring checks, so a match anywhere, the query
            // included, selects the token login.
            if (tempWebUrl != null && (tempWebUrl.contains(filterUrl1) || tempWebUrl.contains(filterUrl2) || tempWebUrl.contains(filterUrl3))) {//需要自动登录的域名
                doCreateToken();
            } else {
                try {
                    if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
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
            // An empty tempWebUrl, such as a call made before the permission callback seeds it,
            // shows the error-page toast and loads nothing.
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
        }
    }

    /**
     * 检查SD卡权限
     */
    private void initRxPermission(final Intent intent) {
        // requestEach delivers one Permission result for the storage permission. All setup after
        // the grant happens inside this callback, so it only runs once permission is given.
        RxPermissions request = new RxPermissions(this);
        request.setLogging(false);
        request.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
            @Override//请求SD卡权限
            public void accept(Permission result) {
                if (result.granted) {//同意授予权限
                    String[] permissions = PermissionUtil.getDeniedPermissions(mActivity);
                    // Beyond this grant, the app's full required permission set must also be held;
                    // if not, this callback does nothing further.
                    if (permissions.length == 0 && EasyPermissions.hasPermissions(mActivity, PermissionUtil.REQUIRED_PERMISSIONS)) {//已授权
                        try {
                            if (isShowHead) {//显示标题
                                head.setVisibility(View.VISIBLE);
                            } else {
                                head.setVisibility(View.GONE);
                            }
                            try {
                                if (StringUtil2.isEmpty(filePathStr)) {
                                    checkFileType(intent);
                                } else {//传入文件路径时
                                    setImageIconAndUrl();
                                }
                                // The path must end in .pdf in any letter case: "/x/a.PDF" passes,
                                // "/x/a.docx" shows the type-error toast and closes the screen.
                                if (!StringUtil2.isNotEmpty(filePathStr) || !filePathStr.toLowerCase().endsWith(".pdf")) {
                                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("string_zaltero_file_type_error", R.string.string_zaltero_file_type_error));
                                    finishActivity();
                                    return;
                                } else {
                                    // Seeds tempWebUrl with the entry URL chosen above, for
                                    // showPdf365 and the token flow.
                                    tempWebUrl = webUrl;
                                }
                            } catch (Exception e) {
                                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                                e.printStackTrace();
                                AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                            }

                            // Runs even when the inner catch swallowed a path error, in which case
                            // the name and size show "" and "0".
                            initData();

                            // needsLogin opens the login screen, and its 7006/7005 result resumes
                            // the flow. A logged-in non-VIP account runs the rights check, and a
                            // VIP account goes straight to the page or the upload.
                            if (AppCore.getInstance().getConnectAccount().needsLogin()) {//需要登录时进入登录
                                jumpVipLogin();
                            } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().isVip()) {//未确认是否vip服务
                                doGetVipInfoTask();//权益校验
                            } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().isVip()) {//是vip服务
                                if (StringUtil2.isEmpty(filePathStr)) {//显示文件转换页面
                                    showPdf365();
                                } else {
                                    doUploadFileTask();
                                }
                            }
                        } catch (Exception e) {
                            // Any other setup failure clears the cache, posts the exit event and
                            // closes the screen.
                            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                            clearWebViewCache(mWebView);
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                            try {
                                ConfigHolder configHolder = new ConfigHolder();
                                org.greenrobot.eventbus.EventBus.getDefault().post(configHolder);//发送退出事件
                            } catch (Exception e2) {
                                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e2.getMessage());
                            }
                            finishActivity();
                        }
                    }
                } else if (result.shouldShowRequestPermissionRationale) {//拒绝
                    // 弹窗提醒用户是否同意,重新请求权限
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
                        public void onClick(View v) {
                            rmDialog.dismiss();
                            initRxPermission(intent);//重新请求权限
                        }
                    });

                } else {
                    // 弹窗提醒用户是否同意,需要去设置里开启权限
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
                            Intent intent0 = new Intent();
                            intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (AppConfig.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                intent0.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                                intent0.setData(uri);
                            } else if (AppConfig.SDK_INT <= Build.VERSION_CODES.FROYO) {
                                intent0.setAction(Intent.ACTION_VIEW);
                                intent0.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                intent0.putExtra("com.android.settings.ApplicationPkgName", mActivity.getPackageName());
                            }
                            mActivity.startActivity(intent0);
                        }
                    });
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {

            }
        }, new Action() {
            @Override
            public void run() {
            }
        });
    }

    public void finishActivity() {
        // The slide-right animation set after finish() applies to this screen's exit.
        mActivity.finish();
        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
    }

    /**
     * 跳转vip购买页面
     */
    private void jumpVipWebView() {
        Intent vipIntent = new Intent(mActivity, WebViewVipActivity.class);
        // The MD value follows the launch action: adof for ACTION_VIEW and adsf for anything else.
        // It is appended with "&", so the purchase page returns under request 7006.
        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
            vipIntent.putExtra(APPLICATION_URL, ApiUtil.getVipUrl() + "&MD=adof");
        } else {
            vipIntent.putExtra(APPLICATION_URL, ApiUtil.getVipUrl() + "&MD=adsf");
        }
        vipIntent.putExtra(APPLICATION_SHOW_HEAD, true);
        startActivityForResult(vipIntent, 7006);
    }

    /**
     * 跳转登录处理
     */
    private void jumpVipLogin() {
        // Records the entry type in AppCore: mode 4 for a folder open, 5 for anything else. The
        // request code is also sent as an extra so the login screen can answer under 7006.
        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
            AppCore.getInstance().setPdfMode(4);
        } else {
            AppCore.getInstance().setPdfMode(5);
        }
        Intent vipIntent = new Intent(mActivity, VipLoginActivity.class);
        vipIntent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
        startActivityForResult(vipIntent, 7006);
    }

    @Override
    protected void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        LogUtil.log("pdf365word", "保存数据");
        // Only the two URLs are saved. onRestoreInstanceState puts them back so that reloads and
        // back handling use the same pages after recreation.
        paramBundle.putString("tempWebUrl", tempWebUrl);
        paramBundle.putString("webUrl", webUrl);
    }

    @Override
    public void onRestoreInstanceState(Bundle paramBundle) {
        LogUtil.log("pdf365word", "回复");
        // Restore is skipped when there is no saved state.
        if (paramBundle == null) {
            return;
        }
        tempWebUrl = paramBundle.getString("tempWebUrl");
        webUrl = paramBundle.getString("webUrl");
    }

    /**
     * 获取vip服务
     */
    private void doGetVipInfoTask() {
        // Runs the rights check for the "pdfio" service. The handler maps 10000 to the page or
        // upload, and 10001 and 10002 to the purchase page.
        Log.i("ssc_vip", "VIP会员鉴权中...");
        VipManager.getInstance().checkVipRights(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10000://校验成功
                        AppCore.getInstance().getConnectAccount().setVipUser(true);
                        // The expiry comes from the message's "expire_time" and defaults to ""
                        // when absent.
                        vipValidTime = msg.getData().getString("expire_time", "");
                        AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
                        AppCore.getInstance().getConnectAccount().setSignOut(signOut);
                        if (AppCore.getInstance().getConnectAccount().isVip()) {
                            if (StringUtil2.isEmpty(filePathStr)) {//显示文件转换页面
                                showPdf365();
                            } else {
                                doUploadFileTask();
                            }
                        } else {
                            jumpVipWebView();
                        }
                        break;
                    // Code 10001 marks the account non-VIP with the "not VIP" tip text as its
                    // valid time before opening the purchase page.
                    case 10001:
                        AppCore.getInstance().getConnectAccount().setVipUser(false);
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
     * 上传失败时显示提示
     *
     * @param tipType
     */
    private void showUploadResultTip(int tipType) {
        // Replaces the web and uploading views with the result view; tipType picks the message.
        // Only type 3 shows retry, and any other value leaves the previous tip text.
        mFileUploadLayout.setVisibility(View.VISIBLE);
        mFileUploadingLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
        if (tipType == 1) {//超出100M限制
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_over_100", R.string.fx_string_sp16_uploadfile_over_100));
        } else if (tipType == 2) {
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error0", R.string.fx_string_sp16_uploadfile_error0));
        } else if (tipType == 3) {//可重试
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.VISIBLE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error1", R.string.fx_string_sp16_uploadfile_error1));
        } else if (tipType == 4) {//文件不存在
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);
            mFileUploadTipTxt.setText(AppResource.getAppStringRes("cloud_file_no_exist", R.string.cloud_file_no_exist));
        }
    }

    /**
     * Url拼接渠道参数
     */
    private void addAgent() {
        if (StringUtil2.isNotEmpty(webUrl)) {
            if (webUrl != null && (webUrl.contains("?"))) {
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

    /**
     * Guard for the bridge: a call sets it, and navigation, load errors, progress, onResume and
     * activity results clear it. While it is set, further bridge calls are ignored.
     */
    private boolean isJsFastClick;

    /**
     * Methods page script calls through AndroidWebView. Each one runs only when neither
     * AppUtil.isRepeatedClick nor the guard rejects it, and work that touches views is posted to
     * mWebView.
     */
    public class JsInterface {
        public Context mContext;

        public JsInterface(Context c) {
            this.mContext = c;
        }

        @JavascriptInterface
        public void closeWebView(String serialized) {
            // The serialized argument is not read; the call just opens the exit dialog.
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
        public void closeCurrentWebView(String serialized) {
            if (!AppUtil.isRepeatedClick() && !isJsFastClick) {
                isJsFastClick = true;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Closing on the entry page offers to exit; on any other page it steps
                        // back one page.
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
        public String webviewRegistOrLogin(String serialized) {
            // Returns zalteroStr when a stored access token exists and does nothing more.
            // Otherwise it returns zalteroNetStr at once and posts the login work. A guarded call
            // returns null.
            if (!AppUtil.isRepeatedClick() && !isJsFastClick) {
                isJsFastClick = true;
                if (StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null)))
                    return zalteroStr;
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
                                    // Up to four reads (i = 0 to 3), 300 ms apart, wait for a tgt.
                                    // The first non-empty one starts doCreateToken and ends the
                                    // loop, so if all four reads fail, the wait is 4 × 300 = 1200
                                    // ms.
                                    for (int i = 0; i <= 3; i++) {
                                        if (StringUtil2.isNotEmpty(tgtStr)) {
                                            doCreateToken();
                                            break;
                                        } else {
                                            tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                                        }
                                        Thread.sleep(300);
                                    }
                                } catch (Exception e) {
                                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                                }
                                //tgt获取失败且需要登录
                                if (StringUtil2.isEmpty(tgtStr) && AppCore.getInstance().getConnectAccount().needsLogin()) {
                                    //跳登录
                                    if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
                                        AppCore.getInstance().setPdfMode(4);
                                    } else {
                                        AppCore.getInstance().setPdfMode(5);
                                    }
                                    Intent vipIntent = new Intent(mActivity, VipLoginActivity.class);
                                    vipIntent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
                                    mActivity.startActivityForResult(vipIntent, 7006);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    // If posting itself throws, the same tgt wait, token fetch and login fallback
                    // run on the calling thread.
                    try {
                        tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                        for (int i = 0; i <= 3; i++) {
                            if (StringUtil2.isNotEmpty(tgtStr)) {
                                doCreateToken();
                                break;
                            } else {
                                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                            }
                            Thread.sleep(300);
                        }
                    } catch (Exception e2) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e2.getMessage());
                    }
                    //tgt获取失败且需要登录
                    if (StringUtil2.isEmpty(tgtStr) && AppCore.getInstance().getConnectAccount().needsLogin()) {
                        //跳登录
                        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
                            AppCore.getInstance().setPdfMode(4);
                        } else {
                            AppCore.getInstance().setPdfMode(5);
                        }
                        Intent vipIntent = new Intent(mActivity, VipLoginActivity.class);
                        vipIntent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
                        mActivity.startActivityForResult(vipIntent, 7006);
                    }
                }
                return zalteroNetStr;
            } else {
                isJsFastClick = true;
            }
            return null;
        }


        @JavascriptInterface
        public void webviewLogOut(final String url) {
            // The account is logged out right away. The posted step records the current page in
            // tempWebUrl and then loads the URL the page gave.
            if (!AppUtil.isRepeatedClick() && !isJsFastClick) {
                isJsFastClick = true;
                AppCore.getInstance().getConnectAccount().logout();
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
}
