/*
 * Runs a PDF-to-Word conversion screen that checks storage permission, resolves a local PDF path
 * from the launching intent, confirms the user's login and membership, uploads the file, and then
 * opens a conversion web page in an X5 WebView, usually behind an SSO token login. Control runs
 * from onCreate to initRxPermission, then to checkFileType or setImageIconAndUrl, which fill
 * filePathStr and webUrl. A login or membership branch follows, then doUploadFileTask, whose
 * handler calls showPdf365, then doCreateToken, mHandler and finally loadWebvieUrl. The UI thread,
 * the upload and membership handlers, the token thread and the JavaScript bridge all share the
 * mutable fields filePathStr, tempWebUrl, uploadSuccessStr, tokenStr and isJsFastClick. Back keys,
 * header buttons and bridge calls all end in chooseJumpTypeDialog or showUploadExitDialog.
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
import android.provider.Settings;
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
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.home.photo2pdf.utils.FileUtils;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.permission.PermissionUtil;
import com.ralderia.status.ConfigHolder;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.readdle.PDFExpert5.R;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tbruyelle.rxpermissions2.Permission;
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
 * Implements DownloadListener so that loadWebvieUrl can register this activity and receive every
 * download the page starts, in onDownloadStart.
 */
public class Pdf365WordActivity extends BaseActivity implements DownloadListener {
    /**
     * Extra keys read in onCreate. The file path selects the upload flow, the URL becomes the
     * starting webUrl, and the head flag decides whether the header is shown once permission is
     * granted.
     */
    public static final String APPLICATION_FILE_PATH = "FILE_PATH";
    public static final String APPLICATION_URL = "UMENG_URL";
    public static final String APPLICATION_SHOW_HEAD = "WEBVIEW_SHOW_HEAD";
    /**
     * Message codes with their own cases in mHandler. The overtime case marks the account as
     * non-member before opening the membership page, and the fail case only opens that page.
     */
    public static final int ZALTERO_VIP_SUCCESS = 5;// 会员鉴权成功
    public static final int ZALTERO_VIP_OVERTIME = 6;// 会员鉴权超时
    public static final int ZALTERO_VIP_FAIL = 7;// 鉴权失败
    /**
     * Extra read into isOuterOpen, with true as the default when it is missing.
     * chooseJumpTypeDialog uses it to decide between a confirmation dialog and finishing at once.
     */
    public static final String APPLICATION_OUTEROPEN = "isOuterOpen";
    /**
     * 获取token成功
     */
    private static final int CREATE_TOKEN_SUCCESS = 0;
    /**
     * 拿取token失败
     */
    private static final int CREATE_TOKEN_FAIL = 1;
    /**
     * Header container. initHead hides it, and the permission callback shows it only when
     * isShowHead is true, so the header stays hidden until storage permission has been granted.
     */
    View head;
    private TextView mFileNameTxt, mFileSizeTxt;
    private ImageView mFileTypeImg;
    private LinearLayout mFileUploadLayout, mFileUploadingLayout, mFileUploadResultLayout;
    private RelativeLayout mWebViewLayout;
    private ProgressBar progressBar;
    private WebView mWebView;
    private ProgressBar mUploadProgressBar;

    /**
     * Built from filePathStr on the first upload attempt and reused by later retries. Once it is
     * set, a later change to filePathStr does not change which file gets uploaded.
     */
    private File uploadFile;
    private TextView mFileUploadTipTxt, mFileUploadRetryTxt;

    /**
     * Entry URLs built from configuration values once, when the activity object is constructed.
     * checkFileType picks the folder or share URL by intent action, and setImageIconAndUrl picks
     * the in-app URL when the path arrives as an extra.
     */
    private String OPEN_FILE_URL_FOLDER = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Word?MD=adof";// 从文件夹中打开
    private String OPEN_FILE_URL_SHARE = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Word?MD=adsf";// 从分享菜单打开
    private String OPEN_FILE_URL_APP = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Word?MD=ckdzhpp";// PDF阅读器内打开

    /**
     * String resource id for the conversion title. mLeftTv shows it whenever a PDF is accepted and
     * when showPdf365 switches to the web layout.
     */
    private int transferPdfStr = R.string.fx_string_pdf365_transfer_pdf_to_word;

    private Activity mActivity = this;

    /**
     * Serves as the visible title. It shows the upload title while a file is uploading or a result
     * tip is shown, is blanked while a page loads, and shows webtitle once progress reaches 100.
     */
    TextView mLeftTv;// 左上角文字

    /**
     * Set by onReceivedTitle and shown only when page progress reaches 100, so a title received
     * mid-load waits until the load completes.
     */
    private String webtitle = "";

    private boolean isShowHead = true;

    private String filePathStr;
    private String fileNameStr;
    /**
     * webUrl is the entry page, and the back handlers compare the current URL with it to decide
     * whether to leave or go back. tempWebUrl is the page to reload or to wrap in an SSO login. It
     * is seeded from webUrl after the file is accepted and then follows the WebView's current URL
     * during loads.
     */
    private String webUrl = null, tempWebUrl = null;// 窗口显示的url，首次带有&MD=adof等
    /**
     * Host fragments that send showPdf365 through the token login. The check uses contains on the
     * whole URL, so a fragment found anywhere in tempWebUrl, including the query, takes that path.
     */
    private String filterUrl1 = ConfigUtil.getValue("url_pdfio");// 过滤的URL
    private String filterUrl2 = "pdf365.cn";// 过滤的URL
    private String filterUrl3 = "foxitcloud.cn";// 过滤的URL

    /**
     * Return values of the bridge method webviewRegistOrLogin. The first is returned when a stored
     * access token exists, the second when a network login has been scheduled.
     */
    private String zalteroStr = "zaltero", zalteroNetStr = "zalteroNet";
    /**
     * tgtStr is read from the account and sent as the tgt parameter of the token request. tokenStr
     * receives the obj field of the response and is placed into the SSO login URL.
     */
    private String tokenStr, tgtStr = null;//id_token

    Intent mIntent;

    /**
     * Transfer type passed with the file to VipManager.uploadDocument.
     */
    private String fileTransferTypeStr = "PDF2Word";

    private long exitTime = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy. It listens only for the two membership
     * actions added to intentFilter.
     */
    Broadcasts broadcast;
    IntentFilter intentFilter;
    private boolean isOuterOpen = true;
    /**
     * Debounce flag for the JavaScript bridge. Each bridge method sets it, and while it is true
     * further bridge calls return early. It is cleared on resume, on URL overrides, on load
     * progress, on load errors and on activity results.
     */
    private boolean isJsFastClick;
    /**
     * Handle of the running upload request, fetched right after the upload starts so that the exit
     * dialogs can cancel it.
     */
    private Callback.Cancelable xutilsPost;

    //注册广播要接收的消息
    class Broadcasts extends BroadcastReceiver {

        /**
         * Reacts to membership broadcasts sent while this screen is open. Each action re-checks
         * the account's live state before acting: a member continues to the page when there is no
         * file path, or uploads when there is one, and a non-member gets the exit handling of
         * chooseJumpTypeDialog.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BROADCAST_ACTION_VIP".equals(action)) {//vip
                if (AppCore.getInstance().getConnectAccount().isVip()) {
                    if (StringUtil2.isEmpty(filePathStr)) {
                        showPdf365();
                    } else {
                        doUploadFileTask();
                    }
                }
            } else if ("BROADCAST_ACTION_ISNOT_VIP".equals(action)) {//not_vip
                if (!AppCore.getInstance().getConnectAccount().isVip()) {
                    chooseJumpTypeDialog(true);
                }
            }
        }
    }

    /**
     * Pending WebView file-chooser callbacks. The array form comes from onShowFileChooser and the
     * single form from the openFileChooser overloads. onActivityResult answers whichever is set
     * and then nulls it, so each pick is answered once.
     */
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    /**
     * Request code that links openFile's chooser to the chooser branch of onActivityResult and to
     * onActivityResultAboveL.
     */
    private static final int FILECHOOSER_RESULTCODE = 31;


    /**
     * A single intent object reused by every openFile call. Intent categories form a set, so
     * adding CATEGORY_OPENABLE again on later picks adds nothing new.
     */
    Intent openFileIntent = new Intent(Intent.ACTION_GET_CONTENT);

    /**
     * Registers the membership receiver before any flow starts, so broadcasts sent from the login
     * or membership screens arrive here. initView and initHead run before initRxPermission because
     * its callback uses head, mLeftTv, mFileTypeImg and the upload views. addAgent runs after
     * webUrl has been read from the intent. Any exception here shows an error toast but leaves the
     * activity open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout._73000_pdf365word);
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
            isOuterOpen = mIntent.getBooleanExtra(APPLICATION_OUTEROPEN, true);

            webUrl = mIntent.getStringExtra(APPLICATION_URL);
            isShowHead = mIntent.getBooleanExtra(APPLICATION_SHOW_HEAD, true);
            filePathStr = mIntent.getStringExtra(APPLICATION_FILE_PATH);
            // Adds the channel as agent to the webUrl that came from the intent. For a PDF path,
            // checkFileType or setImageIconAndUrl later replace webUrl with one of the entry URLs,
            // which carry no agent parameter.
            addAgent();

            initRxPermission(mIntent);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));

        }
    }

    /**
     * Clears the bridge debounce flag so that a page can call the bridge again after the user
     * returns from the login, membership or chooser screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isJsFastClick = false;
    }

    /**
     * 上传文件任务
     */
    private void doUploadFileTask() {
        if (!AppCore.getInstance().isNetworkAvailable()) {
            showUploadResultTip(3);
            return;
        }
        mFileUploadRetryTxt.setVisibility(View.GONE);

        if (uploadFile == null) {
            uploadFile = new File(filePathStr);
        }
        // The limit is 100 × 1024 × 1024 = 104,857,600 bytes and the test is strictly greater. A
        // file of exactly 104,857,600 bytes is uploaded, while a 110,100,480-byte file (105 MB) is
        // rejected with tip 1.
        if (uploadFile.exists() && uploadFile.length() > 100 * 1024 * 1024) {
            showUploadResultTip(1);
            return;
        }
        if (uploadFile.exists()) {
            mFileUploadLayout.setVisibility(View.VISIBLE);
            mFileUploadingLayout.setVisibility(View.VISIBLE);
            mWebViewLayout.setVisibility(View.GONE);
            mFileUploadResultLayout.setVisibility(View.GONE);
            mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
            //上传
            VipManager.getInstance().uploadDocument(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // Code 10007 keeps msg.obj as uploadSuccessStr, which CREATE_TOKEN_SUCCESS
                    // later adds to the service URL as fileInfo, and then opens the page. Codes
                    // 10008 and 10009 show tips 3 and 2, and 10010 only resets. Every case except
                    // progress sets the bar back to 0, because the back handlers read a progress
                    // above 0 as an upload still running.
                    switch (msg.what) {
                        case 10007:
                            uploadSuccessStr = (String) msg.obj;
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
                            Bundle b = msg.getData();
                            long current = b.getLong("current");
                            long total = b.getLong("total");
                            // The total check prevents division by zero. The multiplication is
                            // done in long, so large files cannot overflow. Example: current
                            // 30,000,000 and total 120,000,000 give 3,000,000,000 / 120,000,000 =
                            // 25 percent.
                            if (total != 0) {
                                int per = (int) (current * 100 / total);
                                mUploadProgressBar.setProgress(per);
                            }
                            break;
                    }
                }
            }, uploadFile, fileTransferTypeStr);
            xutilsPost = VipManager.getInstance().getUploadTask();

        } else {
            showUploadResultTip(4);
        }
    }

    /**
     * Sets filePathStr from the intent when no path came as an extra. ACTION_VIEW resolves the
     * path from the intent data, and for a name without .pdf it starts a copy into the external
     * cache dir with the suffix that getMIME_MapTableNew returns for the intent type. ACTION_SEND
     * resolves the path from the shared item. In either case the icon, webUrl and title are set
     * only for a .pdf path. Any other action leaves filePathStr unchanged, and the caller then
     * rejects anything that is not .pdf.
     */
    private void checkFileType(Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                String paths = null;
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    paths += uri.getPath();
                }
                String s = String.valueOf(paths);

                System.out.print(s);
            }
        }

        String action = intent.getAction();
        if (action != null && Intent.ACTION_VIEW.equals(action)) {// 从文件夹点击打开
            filePathStr = AppFileUtil.getFilePathFromGaleryUri(this, intent);

            //非pdf扩展名的文件，先copy到cache文件夹，并按MIME类型补上扩展名
            if (filePathStr != null && !"".equals(filePathStr)) {
                final File f = new File(filePathStr);
                if (f.exists() && !f.getName().toLowerCase().endsWith(".pdf")) {
                    final String newPath = AppCore.getInstance().getAppContext().getExternalCacheDir().getPath() + "/" + f.getName() + AppFileUtil.getMIME_MapTableNew(intent.getType());
                    FileUtils.copyFile(filePathStr, newPath, true, new TaggedResultAdapter<Object, Void, Void>() {
                        @Override
                        public void onResult(boolean success, Object fromClass, Void input1, Void input2) {
                            if (success) {
                                filePathStr = newPath;
                            }
                        }
                    });
                }
            }
            if (filePathStr != null && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
                mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
                webUrl = OPEN_FILE_URL_FOLDER;
                mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
            }
        } else if (action != null && Intent.ACTION_SEND.equals(action)) {// 从分享栏点击打开
            filePathStr = AppFileUtil.getFilePath(this, intent);
            if (filePathStr != null && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
                mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
                webUrl = OPEN_FILE_URL_SHARE;
                mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
            }
        }
    }

    /**
     * Used when the path came as an extra. Only a .pdf path gets the PDF icon, the in-app entry
     * URL and the conversion title. Other paths leave webUrl as read from the intent, and the
     * caller then finishes with a type error.
     */
    private void setImageIconAndUrl() {


        if (filePathStr != null && !"".equals(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
            mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
            webUrl = OPEN_FILE_URL_APP;
            mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
        }
    }

    // 文件名
    private String getFileName() {
        try {
            if (StringUtil2.isNotEmpty(filePathStr)) {
                return filePathStr.substring(filePathStr.lastIndexOf("/") + 1, filePathStr.lastIndexOf("."));
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            return "";
        }
        return "";
    }

    private String getFilePath() {
        return filePathStr;
    }

    // 文件大小
    private String getFileSize() {
        try {
            File file = new File(filePathStr);
            if (file.exists()) {
                return AppFileUtil.getFormatSize(file.length());
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            return "0";
        }
        return "0";
    }

    /**
     * Gets an SSO token for the current tgt and reports the outcome only through mHandler. Without
     * network it sends CREATE_TOKEN_FAIL at once on the calling thread. Otherwise a new thread
     * issues an xUtils GET with a 6-second connect timeout. Only ret == 200 with a non-empty obj
     * counts as success. Empty bodies, JSON errors, other ret values, request errors and
     * cancellation all send CREATE_TOKEN_FAIL, which loads tempWebUrl without a token.
     */
    private void doCreateToken() {

        try {
            if (!AppCore.getInstance().isNetworkAvailable()) {
                mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
            } else {
                tgtStr = "";
                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                new Thread() {
                    @Override
                    public void run() {

                        try {
                            RequestParams params = ApiUtil.buildRequestParams(ConfigUtil.getValue("url_protocol") + "://"
                                    + ConfigUtil.getValue("url_sso") + "/"
                                    + ConfigUtil.getValue("url_application_webview_notlogin"));
                            params.addParameter("tgt", tgtStr);
                            params.setConnectTimeout(6000);
                            x.http().get(params, new Callback.CommonCallback<String>() {

                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        if (StringUtil2.isNotEmpty(result)) {
                                            // 返回的数据
                                            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                                            int ret = jsonObject.getInt("ret");
                                            // tokenStr is assigned before ret is checked, so a
                                            // failing response still replaces the previous token.
                                            // A missing obj key makes getString throw, and the
                                            // catch below turns that into a failure.
                                            tokenStr = jsonObject.getString("obj");
                                            if (ret == 200 && StringUtil2.isNotEmpty(tokenStr)) {

                                                mHandler.sendEmptyMessage(CREATE_TOKEN_SUCCESS);

                                            } else {
                                                mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                            }

                                        } else {

                                            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                        }

                                    } catch (Exception e) {
                                        // 这个异常是返回数据出错
                                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                                        e.printStackTrace();
                                        mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                                    }
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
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
                            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            e.printStackTrace();
            mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
        }


    }

    private String vipValidTime = "";
    private boolean signOut = false;
    /**
     * Created as a field on the thread that builds the activity, the main thread, so token results
     * posted from the request thread are handled where views and the WebView can be used. The
     * member cases repeat the branch used elsewhere: no file path opens the page, and a file path
     * starts the upload.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ZALTERO_VIP_OVERTIME:
                    AppCore.getInstance().getConnectAccount().setVipStatus(false);
                    AppCore.getInstance().getConnectAccount().setVipValidTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                    jumpVipWebView();
                    break;
                case ZALTERO_VIP_FAIL:
                    jumpVipWebView();
                    break;
                case ZALTERO_VIP_SUCCESS:
                    AppCore.getInstance().getConnectAccount().setVipStatus(true);
                    AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
                    AppCore.getInstance().getConnectAccount().setSignOut(signOut);
                    if (AppCore.getInstance().getConnectAccount().isVip()) {
                        if (StringUtil2.isEmpty(filePathStr)) {
                            showPdf365();
                        } else {
                            doUploadFileTask();
                        }
                    } else {
                        jumpVipWebView();
                    }

                    break;

                // Only an http or https tempWebUrl is accepted. Without a pending upload result,
                // the page loads through the SSO login path with the token and the URL-encoded
                // tempWebUrl as service. With a pending result, agent, fileInfo and usrId are
                // first added to the service URL, joined by & when it already has a query and by ?
                // otherwise. A tempWebUrl that already contains service= loads nothing.
                case CREATE_TOKEN_SUCCESS:
                    try {
                        if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                            String urlStr = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr
                                    + "&service=" + URLEncoder.encode(tempWebUrl, "utf-8");
                            if (StringUtil2.isNotEmpty(uploadSuccessStr)) {
                                if (tempWebUrl != null && tempWebUrl.contains("?")) {
                                    if (!tempWebUrl.contains("service=")) {
                                        loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr
                                                + "&service=" + URLEncoder.encode(tempWebUrl + "&agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()) + "&fileInfo=" + uploadSuccessStr + "&usrId=" + AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
                                    }
                                    // Cleared in both branches, so the upload result is sent to
                                    // the page at most once. A later token round then loads the
                                    // plain service URL.
                                    uploadSuccessStr = "";
                                } else {
                                    if (!tempWebUrl.contains("service=")) {
                                        loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr
                                                + "&service=" + URLEncoder.encode(tempWebUrl + "?agent=" + AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()) + "&fileInfo=" + uploadSuccessStr + "&usrId=" + AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
                                    }
                                    uploadSuccessStr = "";
                                }
                            } else {
                                loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr
                                        + "&service=" + URLEncoder.encode(tempWebUrl, "utf-8"));
                            }
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }

                    break;
                // Falls back to loading tempWebUrl directly, without a token, as long as it is an
                // http or https URL. Otherwise it shows the error-page toast.
                case CREATE_TOKEN_FAIL:
                    try {
                        if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                            loadWebvieUrl(tempWebUrl);
                        } else {
                            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                        }
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }

                    break;
            }
        }
    };

    /**
     * Binds the views and starts with the upload panels hidden and the web layout visible. The
     * retry link, visible only after tip 3, runs doUploadFileTask again with the cached
     * uploadFile. A failure to clear the WebView cache is only logged.
     */
    @Override
    public void initView() {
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
        mFileUploadRetryTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            clearWebViewCache(mWebView);
        } catch (Exception e) {
            LogUtil.log("fx_webview", "清除缓存失败");
        }

    }

    /**
     * Sets up the header, which stays hidden here. The back button opens the upload-exit dialog
     * while upload progress is above 0, and the general exit dialog otherwise. mLeftTv is bound
     * here, so initHead must run before any code that sets the title.
     */
    @Override
    public void initHead() {
        head = findViewById(R.id.activity_webview_head_ll);
        head.setVisibility(View.GONE);
        RelativeLayout head1 = (RelativeLayout) head.findViewById(R.id.common_head_whole_rl);
        LinearLayout rightLay = (LinearLayout) head.findViewById(R.id.common_head_right_ll);
        rightLay.setVisibility(View.GONE);
        TextView headTitleTv = (TextView) head.findViewById(R.id.common_head_center_title);
        headTitleTv.setVisibility(View.GONE);
        ImageButton backImg = (ImageButton) head.findViewById(R.id.common_head_left_btn);
        backImg.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_rd_sg_back_selector));
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Fills the file name and size labels. The permission callback calls it only after filePathStr
     * has been resolved and accepted as a PDF.
     */
    @Override
    public void initData() {
        mFileNameTxt.setText(getFileName());
        mFileSizeTxt.setText(getFileSize());
    }

    //webview 加载URL
    private void loadWebvieUrl(String url) {

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        String appCachePath = getFilesDir().getAbsolutePath() + "/webcache";
        mWebView.getSettings().setDatabasePath(appCachePath);
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAppCacheEnabled(true);

        //自适应屏幕
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        //设置可以支持缩放
        webSetting.setSupportZoom(true);
        //设置出现缩放工具
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(true);
        //允许访问文件
        webSetting.setAllowFileAccess(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        mWebView.setDownloadListener(this);
        mWebView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                isJsFastClick = false;
                if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查微信是否安装登录");
                    }
                    return true;
                } else if (url.contains("alipays://platformapi")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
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
                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("请检查QQ是否安装登录");
                        return false;
                    }
                } else if (parseScheme(url)) {
                    try {
                        // Parses intent: URLs, then adds the BROWSABLE category and clears the
                        // component and selector. Resolution then goes to browsable activities,
                        // not to a class named inside the URL.
                        Intent intent = Intent.parseUri(url,
                                Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                        e.printStackTrace();
                        AppCore.getInstance().getToast().showToast("未知因素，请重试");
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                isJsFastClick = false;
                // 页面加载错误
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);// 要设置

                mLeftTv.setText("");
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceError) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceError);
                isJsFastClick = false;
                // 页面加载错误
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);// 要设置
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // 页面加载出错
                isJsFastClick = false;
                progressBar.setVisibility(View.GONE);
                mWebView.getSettings().setJavaScriptEnabled(true);// 要设置

            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Clears the debounce flag as the other error paths do, then cancels, so the load
                // stops at a certificate failure.
                isJsFastClick = false;
                sslErrorHandler.cancel();// 证书校验失败时不继续加载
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

            // Older WebView versions call the openFileChooser overloads and expect a single Uri.
            // They store the callback in mFileUploadCallbackFirst and open the system chooser.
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

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mFileUploadCallbackSecond = filePathCallback;
                openFile();

                return true;
            }
        });

        // 加载需要显示的网页
        mWebView.loadUrl(url);

        // 转义路径中的引号和反斜杠，避免破坏脚本
        String jsFilePath = String.valueOf(filePathStr).replace("\\", "\\\\").replace("'", "\\'");
        mWebView.loadUrl("javascript:sendFilePath('" + jsFilePath + "')");
    }

    /**
     * Opens the system chooser for any openable file type, with FILECHOOSER_RESULTCODE, so the
     * result reaches the chooser branch of onActivityResult.
     */
    private void openFile() {

        openFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openFileIntent.setType("*/*");
        startActivityForResult(Intent.createChooser(openFileIntent, "File Browser"), FILECHOOSER_RESULTCODE);
    }

    // 按手机返回键，回退网页
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            String uRLString = mWebView.getUrl();
            if (uRLString.equals(webUrl)) {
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
        try {
            unregisterReceiver(broadcast);
            if (mWebView != null) {
                clearWebViewCache(mWebView);
                mWebView.destroy();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 点击回退键，网页可后退时后退；回到起始页面时弹出退出确认框
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            if (StringUtil2.isEmpty(webUrl)) {
                chooseJumpTypeDialog(true);
                return true;
            }
            String uRLString = mWebView.getUrl();
            if (uRLString.equals(webUrl)) {
                chooseJumpTypeDialog(true);
            } else {
                mWebView.goBack(); // goBack()表示返回WebView的上一页面
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mUploadProgressBar.getProgress() > 0) {
                showUploadExitDialog();
            } else {

                chooseJumpTypeDialog(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Upload result from handler code 10007. It is empty until an upload succeeds, and
     * CREATE_TOKEN_SUCCESS clears it after adding it to the service URL.
     */
    String uploadSuccessStr = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        isJsFastClick = false;
        try {
            super.onActivityResult(requestCode, resultCode, intent);

            if (requestCode == 7006 && resultCode == 7005) {
                if (StringUtil2.isEmpty(filePathStr)) {
                    showPdf365();
                } else {
                    doUploadFileTask();
                }
            } else if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mFileUploadCallbackFirst && null == mFileUploadCallbackSecond) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                    return;
                }
                // The array callback is checked first, and only one of the two callbacks is set
                // per pick. The single-Uri form gets the intent data only when the result is
                // RESULT_OK and the intent exists, and null otherwise.
                if (mFileUploadCallbackSecond != null) {
                    //Above L
                    onActivityResultAboveL(requestCode, resultCode, intent);
                } else if (mFileUploadCallbackFirst != null) {
                    //    Below L
                    Uri result2 = null;
                    if (null != intent && resultCode == Activity.RESULT_OK) {
                        result2 = intent.getData();
                    }
                    mFileUploadCallbackFirst.onReceiveValue(result2);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackFirst == null && mFileUploadCallbackFirst == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                }
            } else {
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
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            mWebView.loadUrl(tempWebUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {

        try {
            if (requestCode != FILECHOOSER_RESULTCODE || mFileUploadCallbackSecond == null) {
                // Reached only with a mismatched request code or no pending array callback. A
                // toast and reload happen only when both are true, and then the method returns
                // without answering anything.
                if (requestCode != FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond == null) {
                    AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                    mWebView.loadUrl(tempWebUrl);
                }
                return;
            }

            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FILECHOOSER_RESULTCODE) {

                    if (null == intent) {
                        AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
                        mWebView.loadUrl(tempWebUrl);
                    } else {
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
                    }
                }
            }

            mFileUploadCallbackSecond.onReceiveValue(results);
            mFileUploadCallbackSecond = null;

        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            e.printStackTrace();
            AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
            mWebView.loadUrl(tempWebUrl);
        }
    }

    /**
     * Hands every download URL to the system as an ACTION_VIEW intent. The user agent, content
     * disposition, mimetype and length go unused.
     */
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        Intent inn = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(inn);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public boolean parseScheme(String url) {
        try {
            if (url.contains("platformapi/startapp")) {
                return true;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                //解析并获取Intent for url
                if (url.contains("platformapi") && url.contains("startapp")) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            return false;
        }
        return false;
    }


    /**
     * 外部打开时弹出退出确认框，否则直接关闭页面
     */
    private void chooseJumpTypeDialog(boolean isDB) {

        // The confirmation dialog can be dismissed by back or outside touch only for a logged-in
        // member. Everyone else must press one of its buttons.
        boolean isCancelable = false;
        if (AppCore.getInstance().getConnectAccount().isVip() && !AppCore.getInstance().getConnectAccount().isLoggedOut()) {
            isCancelable = true;
        }
        // For an in-app open there is no dialog. It cancels the upload, clears the cache, posts a
        // ConfigHolder event on EventBus and finishes.
        if (!isOuterOpen) {
            if (xutilsPost != null) {
                xutilsPost.cancel();
            }
            clearWebViewCache(mWebView);

            EventBus.getDefault().post(new ConfigHolder());
            finishActivity();
            return;
        }

        final CommonDialog rmDialog = new CommonDialog(this);
        rmDialog.setTitle(R.string.fx_string_information);

        rmDialog.setupButtons();
        rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_exit);
        rmDialog.getOkButton().setText(R.string.fx_string_pdf365_transfer_exit_exit);
        rmDialog.getOkButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
        rmDialog.getCancelButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe", R.color.ui_color_blue_ff19b5fe));
        rmDialog.getContentView().setGravity(Gravity.CENTER_HORIZONTAL);
        rmDialog.getCancelButton().setText(R.string.fx_string_pdf365_transfer_exit_stay);
        rmDialog.getSubContentView().setVisibility(View.GONE);
        rmDialog.getDialog().setCancelable(isCancelable);
        rmDialog.showDialog();

        // Exit cancels any upload, clears the cache and finishes every activity through AppMain
        // before finishing this one, so the whole task closes.
        rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rmDialog.dismiss();
                if (xutilsPost != null) {
                    xutilsPost.cancel();
                }
                clearWebViewCache(mWebView);
                AppMain.instance.finishAllActivities();
                finishActivity();
            }
        });
        // The second button also cancels the upload and leaves this screen. It starts
        // PermissionActivity in a new task, looked up by class name, so renaming that class breaks
        // this only at runtime.
        rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (xutilsPost != null) {
                    xutilsPost.cancel();
                }
                rmDialog.dismiss();
                clearWebViewCache(mWebView);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getPackageName(), "com.ralderia.home.imp.PermissionActivity"));
                intent.setAction("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                finishActivity();
            }
        });
    }

    /**
     * Confirms leaving while an upload runs. The dialog can't be dismissed without a button.
     * Confirming cancels the upload, clears the cache, posts ConfigHolder and then goes through
     * chooseJumpTypeDialog, which finishes at once or asks again. Cancelling only closes the
     * dialog, and the upload keeps running.
     */
    private void showUploadExitDialog() {

        final CommonDialog rmDialog = new CommonDialog(this);
        rmDialog.setTitle(R.string.fx_string_information);
        rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_fileupload_exit);
        rmDialog.getSubContentView().setVisibility(View.GONE);
        rmDialog.getDialog().setCancelable(false);
        rmDialog.showDialog();
        rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (xutilsPost != null) {
                    xutilsPost.cancel();
                }
                rmDialog.dismiss();
                clearWebViewCache(mWebView);
                try {
                    EventBus.getDefault().post(new ConfigHolder());
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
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
     * Switches to the web layout and loads tempWebUrl. An empty tempWebUrl shows the error toast.
     * A URL matching any filter host gets an SSO token first through doCreateToken and mHandler.
     * Other http or https URLs load directly, and anything else shows the error toast.
     */
    private void showPdf365() {

        mFileUploadLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText(AppCore.getInstance().getAppContext().getString(transferPdfStr));
        if (StringUtil2.isNotEmpty(tempWebUrl)) {
            if (tempWebUrl != null && (tempWebUrl.contains(filterUrl1) || tempWebUrl.contains(filterUrl2) || tempWebUrl.contains(filterUrl3))) {
                doCreateToken();
            } else {
                try {
                    if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
                        loadWebvieUrl(tempWebUrl);
                    } else {
                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                }
            }
        } else {
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
        }
    }


    /**
     * Requests storage permission through RxPermissions. A grant continues only when
     * PermissionUtil reports no denied permissions and EasyPermissions confirms
     * REQUIRED_PERMISSIONS. Otherwise nothing further happens and the header stays hidden. A
     * granted run resolves and checks the PDF, fills the labels and branches on login and
     * membership. Any exception clears the cache, shows the error toast, posts ConfigHolder and
     * finishes.
     */
    private void initRxPermission(final Intent intent) {
        final RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.setLogging(false);
        rxPermission
                .requestEach(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission result) {
                        if (result.granted) {
                            if (PermissionUtil.getDeniedPermissions(mActivity).length == 0 && EasyPermissions.hasPermissions(mActivity, PermissionUtil.REQUIRED_PERMISSIONS)) {
                                try {
                                    if (isShowHead) {
                                        head.setVisibility(View.VISIBLE);
                                    } else {

                                        head.setVisibility(View.GONE);
                                    }
                                    try {
                                        if (StringUtil2.isEmpty(filePathStr)) {
                                            checkFileType(intent);
                                        } else {

                                            setImageIconAndUrl();
                                        }
                                        // A file that is not a PDF ends the screen here with a
                                        // type-error toast. For a PDF, tempWebUrl is seeded from
                                        // webUrl and becomes the page that showPdf365 later opens
                                        // or wraps.
                                        if (StringUtil2.isNotEmpty(filePathStr) && filePathStr.toLowerCase().endsWith(".pdf")) {
                                            tempWebUrl = webUrl;
                                        } else {
                                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("string_zaltero_file_type_error", R.string.string_zaltero_file_type_error));
                                            finishActivity();
                                            return;
                                        }

                                    } catch (Exception e) {
                                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                                        e.printStackTrace();
                                        AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                                    }

                                    initData();


                                    // The three conditions cover every combination of login and
                                    // membership. A logged-out user goes to the login screen, a
                                    // logged-in non-member gets a membership check, and a
                                    // logged-in member continues to the upload or the page.
                                    if (AppCore.getInstance().getConnectAccount().isLoggedOut()) {
                                        jumpVipLogin();
                                    } else if (!AppCore.getInstance().getConnectAccount().isLoggedOut() && !AppCore.getInstance().getConnectAccount().isVip()) {
                                        doGetVipInfoTask();
                                    } else if (!AppCore.getInstance().getConnectAccount().isLoggedOut() && AppCore.getInstance().getConnectAccount().isVip()) {
                                        if (StringUtil2.isEmpty(filePathStr)) {
                                            showPdf365();
                                        } else {
                                            doUploadFileTask();
                                        }
                                    }


                                } catch (Exception e) {
                                    LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                                    clearWebViewCache(mWebView);
                                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
                                    try {
                                        EventBus.getDefault().post(new ConfigHolder());
                                    } catch (Exception e2) {
                                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e2.getMessage());
                                    }
                                    finishActivity();
                                }
                            }
                        } else {
                            // When the system still allows a rationale, a dialog that can't be
                            // dismissed asks again by running initRxPermission once more. When it
                            // no longer allows one, the dialog sends the user to the app settings.
                            if (result.shouldShowRequestPermissionRationale) {
                                final CommonDialog rmDialog = new CommonDialog(mActivity);
                                rmDialog.setTitle(R.string.fx_string_power_check_title);
                                rmDialog.getContentView().setText(R.string.fx_string_power_sd_check_apply);
                                rmDialog.getSubContentView().setVisibility(View.GONE);
                                rmDialog.getCancelButton().setVisibility(View.GONE);
                                rmDialog.getOkButton().setText("允许");
                                rmDialog.getDialog().setCancelable(false);
                                rmDialog.showDialog();

                                rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        rmDialog.dismiss();
                                        initRxPermission(intent);
                                    }
                                });
                            } else {
                                final CommonDialog rmDialog = new CommonDialog(mActivity);
                                rmDialog.setTitle(R.string.fx_string_power_check_title);
                                rmDialog.getContentView().setText(R.string.fx_string_power_sd_setting_apply);
                                rmDialog.getSubContentView().setVisibility(View.GONE);
                                rmDialog.getCancelButton().setVisibility(View.GONE);
                                rmDialog.getOkButton().setText("设置");
                                rmDialog.getDialog().setCancelable(false);
                                rmDialog.showDialog();

                                rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        rmDialog.dismiss();
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // sdkVersion 9 and above uses the app-details settings
                                        // action with a package: URI. Version 8 and below opens
                                        // the legacy InstalledAppDetails component with the
                                        // package name as an extra.
                                        if (DeviceInfo.sdkVersion >= 9) {
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
                                        } else if (DeviceInfo.sdkVersion <= 8) {
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                            intent.putExtra("com.android.settings.ApplicationPkgName", mActivity.getPackageName());
                                        }
                                        mActivity.startActivity(intent);
                                    }
                                });

                            }
                        }

                    }
                }, new Consumer<Throwable>() {
                    // Errors and completion of the permission stream are ignored, so a stream
                    // error leaves the screen without starting any flow.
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
     * Finishes with a slide-right transition. Every exit path of this screen ends here.
     */
    public void finishActivity() {

        mActivity.finish();
        overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
    }

    /**
     * Opens the membership page with request 7006, so a result of 7005 resumes the flow in
     * onActivityResult. ACTION_VIEW launches get MD=adof, and every other launch, including share
     * and in-app, gets MD=adsf. The literal extra keys equal this class's APPLICATION_URL and
     * APPLICATION_SHOW_HEAD values.
     */
    private void jumpVipWebView() {
        Intent vipIntent = new Intent(mActivity, WebViewVipActivity.class);
        if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
            vipIntent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adof");
        } else {
            vipIntent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adsf");
        }
        vipIntent.putExtra("WEBVIEW_SHOW_HEAD", true);
        startActivityForResult(vipIntent, 7006);
    }

    /**
     * Sets pdf mode 4 for ACTION_VIEW launches and 5 for all others before the login screen opens.
     * The request code goes both as an extra and as the result request code.
     */
    private void jumpVipLogin() {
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.log("pdf365word", "保存数据");
        outState.putString("tempWebUrl", tempWebUrl);
        outState.putString("webUrl", webUrl);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.log("pdf365word", "回复");
        if (savedInstanceState == null) {
            return;
        }

        this.tempWebUrl = savedInstanceState.getString("tempWebUrl");
        this.webUrl = savedInstanceState.getString("webUrl");
    }


    /**
     * Asks VipManager for membership rights with the service name pdfio. Code 10000 stores member
     * status and the expire_time value, then continues the same way as a member. Code 10001 marks
     * the account as non-member with a tip before opening the membership page, and 10002 only
     * opens that page. Other codes are ignored.
     */
    private void doGetVipInfoTask() {
        Log.i("ssc_vip", "VIP会员鉴权中...");
        VipManager.getInstance().checkVipRights(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10000:
                        AppCore.getInstance().getConnectAccount().setVipStatus(true);
                        vipValidTime = msg.getData().getString("expire_time", "");
                        AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
                        AppCore.getInstance().getConnectAccount().setSignOut(signOut);
                        if (AppCore.getInstance().getConnectAccount().isVip()) {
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
                        AppCore.getInstance().getConnectAccount().setVipStatus(false);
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
     * 显示上传文件的结果
     *
     * @param tipType
     */
    private void showUploadResultTip(int tipType) {

        mFileUploadLayout.setVisibility(View.VISIBLE);
        mFileUploadingLayout.setVisibility(View.GONE);
        mWebViewLayout.setVisibility(View.GONE);
        mFileUploadResultLayout.setVisibility(View.VISIBLE);
        mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));

        if (tipType == 1) {
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);

            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_over_100", R.string.fx_string_sp16_uploadfile_over_100));
        } else if (tipType == 2) {
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.GONE);

            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error0", R.string.fx_string_sp16_uploadfile_error0));
        } else if (tipType == 3) {
            mFileUploadTipTxt.setVisibility(View.VISIBLE);
            mFileUploadRetryTxt.setVisibility(View.VISIBLE);

            mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error1", R.string.fx_string_sp16_uploadfile_error1));
        } else if (tipType == 4) {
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

    public void sendInfoToJs(View view) {
    }

    /**
     * Bridge exposed to pages as AndroidWebView. Its methods run on a WebView background thread,
     * so view and WebView work is posted through mWebView. Each method returns early while AppUtil
     * reports a repeated click or isJsFastClick is set, and sets the flag itself, so one call is
     * accepted until a page event or onResume clears it.
     */
    public class JsInterface {
        public Context mContext;

        public JsInterface(Context context) {
            this.mContext = context;
        }

        @JavascriptInterface
        public void closeWebView(String value) {
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return;
            }
            isJsFastClick = true;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    chooseJumpTypeDialog(true);
                }
            });
        }

        @JavascriptInterface
        public void closeCurrentWebView(String s) {

            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return;
            }
            isJsFastClick = true;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String uRLString = mWebView.getUrl();
                    if (uRLString.equals(webUrl)) {
                        chooseJumpTypeDialog(true);
                    } else {
                        mWebView.goBack(); // goBack()表示返回WebView的上一页面
                    }
                }
            });
        }


        @JavascriptInterface
        public String webviewRegistOrLogin(String usrName) {
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return null;
            }
            isJsFastClick = true;
            String tokenUsr = AppCore.getInstance().getPreferences().readString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
            if (StringUtil2.isNotEmpty(tokenUsr)) {//已登录
                return zalteroStr;
            } else {
                try {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
                                tempWebUrl = mWebView.getUrl();
                            }
                            String tokenUsr = AppCore.getInstance().getPreferences().readString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
                            if (!StringUtil2.isNotEmpty(tokenUsr)) {//未登录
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
                                } catch (Exception e) {
                                    LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                                }
                                if (StringUtil2.isEmpty(tgtStr)) {
                                    if (AppCore.getInstance().getConnectAccount().isLoggedOut()) {
                                        // 注册登录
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

                        }
                    });

                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                    e.printStackTrace();

                    // Runs only if posting to the WebView throws. It repeats the same tgt polling
                    // and login fallback directly on the bridge thread.
                    try {
                        tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                        for (int i = 0; i <= 3; i++) {
                            if (StringUtil2.isNotEmpty(tgtStr)) {
                                doCreateToken();// 得到tokenStr
                                break;
                            } else {
                                tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
                            }
                            Thread.sleep(300);
                        }

                    } catch (Exception e1) {
                        LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e1.getMessage());
                    }

                    if (StringUtil2.isEmpty(tgtStr)) {
                        if (AppCore.getInstance().getConnectAccount().isLoggedOut()) {
                            // 注册登录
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
                return zalteroNetStr;

            }
        }

        @JavascriptInterface
        public void webviewLogOut(final String urlStr) {
            if (AppUtil.isRepeatedClick() || isJsFastClick) {
                isJsFastClick = true;
                return;
            }
            isJsFastClick = true;
            // 注销，清除用户账户数据
            AppCore.getInstance().getConnectAccount().logout();
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
                        tempWebUrl = mWebView.getUrl();
                    }
                    mWebView.loadUrl(urlStr);
                }
            });
        }


    }
}
