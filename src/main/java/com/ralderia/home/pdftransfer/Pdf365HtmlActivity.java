/*
 * Takes a PDF path from the FILE_PATH extra or from a VIEW or SEND intent, gets storage
 * permission, checks the account's sign-in and VIP state, uploads the file and then shows a
 * PDF-to-HTML page in an embedded WebView. Control runs from onCreate to initRxPermission, which
 * sends the user to login (jumpVipLogin), to a VIP check (doGetVipInfoTask), or straight to
 * doUploadFileTask or showPdf365. A successful upload calls showPdf365. That method either starts
 * doCreateToken for the configured service hosts or loads tempWebUrl directly. mHandler brings the
 * background token result back to the main thread and builds the final SSO URL. Login and VIP
 * screens report back through onActivityResult with request code 7006 and through the Broadcasts
 * receiver.
 */
package com.ralderia.home.pdftransfer;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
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

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.x;
import org.xutils.common.Callback;
import org.xutils.common.Callback.Cancelable;
import org.xutils.http.RequestParams;

import pub.devrel.easypermissions.EasyPermissions;

public class Pdf365HtmlActivity extends BaseActivity implements DownloadListener{
	/**
	 * Intent extra keys read in onCreate and reused when starting WebViewVipActivity; a caller
	 * sets them to pick the path, the start URL, the header and the exit behaviour.
	 */
	public static final String APPLICATION_FILE_PATH = "FILE_PATH";
	public static final String APPLICATION_SHOW_HEAD = "WEBVIEW_SHOW_HEAD";
	public static final String APPLICATION_URL = "UMENG_URL";
	public static final String APPLICATION_OUTEROPEN = "isOuterOpen";

	/**
	 * Message codes handled by mHandler; on success the VIP flag is set and the flow resumes, and
	 * the other two codes end on the VIP purchase page.
	 */
	public static final int ZALTERO_VIP_SUCCESS = 5;
	public static final int ZALTERO_VIP_OVERTIME = 6;
	public static final int ZALTERO_VIP_FAIL = 7;

	private ImageView mFileTypeImg;
	private TextView mFileNameTxt;
	private TextView mFileSizeTxt;
	private LinearLayout mFileUploadLayout;
	private LinearLayout mFileUploadingLayout;
	private LinearLayout mFileUploadResultLayout;
	private ProgressBar mUploadProgressBar;
	private RelativeLayout mWebViewLayout;
	
	private TextView mFileUploadTipTxt;
	private TextView mFileUploadRetryTxt;
	
	private ProgressBar progressBar;
	private WebView mWebView;
	/**
	 * Handle to the running upload task, fetched from VipManager after the upload starts; both
	 * exit dialogs cancel it so leaving the screen stops the transfer.
	 */
	private Cancelable xutilsPost;

	/**转化PDF*/
	private String OPEN_FILE_URL_FOLDER = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Html?MD=adof";
	/**分享PDF*/
	private String OPEN_FILE_URL_SHARE = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Html?MD=adsf";
	/**打开PDF*/
	private String OPEN_FILE_URL_APP = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Html?MD=adsf";
	private String fileNameStr;
	private String filePathStr;
	/**
	 * A string resource id, not text; it is resolved with getString each time the header title is
	 * set to the transfer caption.
	 */
	private int transferPdfStr = R.string.fx_string_pdf365_transfer_pdf_to_html;
	private Activity mActivity = this;
	private String webtitle = "";
	/**
	 * Pending file-input callbacks from the page: First holds the single-Uri form from the
	 * openFileChooser overloads, Second holds the array form from onShowFileChooser; each is
	 * cleared once a value is delivered.
	 */
	protected ValueCallback<Uri> mFileUploadCallbackFirst;
	protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
	private boolean isShowHead = true;
	/**
	 * webUrl is the entry page, taken from the UMENG_URL extra or replaced by a conversion URL;
	 * back navigation treats reaching it as the point to offer leaving.
	 */
	private String webUrl = null;
	/**
	 * tempWebUrl tracks the latest page URL (from progress updates, JS calls and the initial
	 * webUrl) and is the page that showPdf365, mHandler and the file-chooser error paths load
	 * again.
	 */
	private String tempWebUrl = null;

	/**
	 * Host fragments: when tempWebUrl contains any of these, showPdf365 asks for an SSO token
	 * before loading instead of loading the URL directly.
	 */
	private String filterUrl1 = ConfigUtil.getValue("url_pdfio");
	private String filterUrl2 = "fileconv.example";
	private String filterUrl3 = "storesvc.example";
	/**
	 * Return values of webviewRegistOrLogin: zalteroStr when an access token is already stored,
	 * zalteroNetStr when a login or token request was started instead.
	 */
	private String zalteroStr = "docapp";
	private String zalteroNetStr = "docappNet";

	/**子线程创建token标识*/
	private static final int CREATE_TOKEN_SUCCESS = 0;
	/**
	 * CREATE_TOKEN_SUCCESS (0) and CREATE_TOKEN_FAIL (1) are what doCreateToken sends to mHandler;
	 * FAIL still loads the page, only without a token.
	 */
	private static final int CREATE_TOKEN_FAIL = 1;
	/**
	 * Value from the upload's success message (msg.obj for 10007); mHandler appends it as fileInfo
	 * to the service URL once and then empties it.
	 */
	private String uploadSuccessStr;
	/**
	 * Ticket from the connect account, read on the main thread and sent as the tgt parameter of
	 * the token request.
	 */
	private String tgtStr = null;
	/**SSO接口获取的token*/
	private String tokenStr;

	/**PDF2HTML*/
	private String fileTransferTypeStr = "PDF2Html";

	/**
	 * Request code for the system file picker started by openFile; onActivityResult routes it to
	 * the WebView file callbacks.
	 */
	private static final int FILECHOOSER_RESULTCODE=31;
	private long exitTime = 0;

	/**
	 * Debounce flag for the JS bridge: set when a bridge call is accepted, and cleared by
	 * onResume, onActivityResult and every WebView client or progress callback, so a page can't
	 * trigger the same action twice before anything happens.
	 */
	private boolean isJsFastClick;

	/**是否外部打开*/
	private boolean isOuterOpen = true;

	Intent mIntent;
	TextView mLeftTv;
	IntentFilter intentFilter;
	Broadcasts broadcast;

	/**
	 * One GET_CONTENT intent reused for every pick; openFile sets its category and type before
	 * each launch.
	 */
	Intent fileChooserIntent = new Intent("android.intent.action.GET_CONTENT"); //文件
	
	/**
	 * Sets up the window and the receiver, reads the extras, and hands the rest of the start-up to
	 * the permission request, so nothing loads until storage access is granted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕点亮
		setContentView(R.layout._73000_pdf365html);
		PushAgent.getInstance(this).onAppStart();
		intentFilter = new IntentFilter();
		// 请求购买VIP分发事件
		intentFilter.addAction("BROADCAST_ACTION_VIP");
		// 不是VIP，底层WebView点击取消返回
		intentFilter.addAction("BROADCAST_ACTION_ISNOT_VIP");
		// Registered here and unregistered in onDestroy, so VIP broadcasts are only handled while
		// this screen exists.
		broadcast = new Broadcasts();
		registerReceiver(broadcast, intentFilter);

		// initView runs before initHead because the header's back listener reads
		// mUploadProgressBar.
		initView();
		initHead();
		try {
			mIntent =getIntent();
			// Defaults when an extra is missing: outer open true, header shown, null URL and path.
			isOuterOpen = mIntent.getBooleanExtra(APPLICATION_OUTEROPEN, true);
			webUrl = mIntent.getStringExtra(APPLICATION_URL);
			isShowHead = mIntent.getBooleanExtra(APPLICATION_SHOW_HEAD,true);
			filePathStr = mIntent.getStringExtra(APPLICATION_FILE_PATH);
			// addAgent only changes a non-empty webUrl; checkFileType and setImageIconAndUrl may
			// later replace webUrl with a conversion URL.
			addAgent();//添加agent参数
			// The intent is passed on so checkFileType can read its action and data once
			// permission is granted.
			initRxPermission(mIntent);
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
			AppCore.getInstance().getToast()
					.showToast(AppResource.resolveResourceId(
							AppResource.R2.string, "fx_string_errpage",R.string.fx_string_errpage));
		}
	}

	/**
	 * Clears the JS debounce when the user comes back from another screen, such as login or the
	 * VIP page.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isJsFastClick = false;
	}

	/**上传文件任务*/
	private void doUploadFileTask(){
		// Checks the network, the size limit and that the file exists, then shows the uploading
		// layout and starts the upload; the handler switches to result tips or to the WebView. No
		// network shows tip 3, the only tip with a retry link.
		if(!AppCore.getInstance().isNetworkAvailable()){
			showUploadResultTip(3);
			return;
		}
		mFileUploadRetryTxt.setVisibility(View.GONE);
		// Created once from filePathStr and kept in the field, so retries reuse the same File.
		if(uploadFile==null)
			uploadFile = new File(filePathStr);
		if(uploadFile.exists()){
			// The limit is 100*1024*1024 = 104,857,600 bytes; a 120 MB file shows tip 1 without a
			// retry link. A missing file skips this check and gets tip 4 below.
			if((uploadFile.length() > (100*1024*1024))){
				showUploadResultTip(1);
				return;
			}
		}
		if(uploadFile.exists()){
			mFileUploadLayout.setVisibility(View.VISIBLE);
			mFileUploadingLayout.setVisibility(View.VISIBLE);
			mWebViewLayout.setVisibility(View.GONE);
			mFileUploadResultLayout.setVisibility(View.GONE);
			mLeftTv.setText(AppCore.getInstance().getAppContext().getString(
					R.string.fx_string_sp16_uploadfile_title));
			// Each terminal code empties uploadSuccessStr and resets the bar to 0, which the back
			// handlers read as no upload running; 10009 and 10008 show tips 2 and 3.
			VipManager.getInstance().uploadDocument(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 10010:
						uploadSuccessStr = "";
						mUploadProgressBar.setProgress(0);//进度条归零
						break;
					case 10009:
						uploadSuccessStr = "";
						showUploadResultTip(2);
						mUploadProgressBar.setProgress(0);//进度条归零
						break;
					case 10008:
						uploadSuccessStr = "";
						showUploadResultTip(3);
						mUploadProgressBar.setProgress(0);//进度条归零
						break;
					case 10007:
						// The success payload is kept for mHandler, which sends it as fileInfo
						// after the token step that showPdf365 may start.
						uploadSuccessStr = (String)msg.obj;
						mUploadProgressBar.setProgress(0);//进度条归零
						showPdf365();
						break;
					case 10011:
						// 上传进度
						Bundle bundle = msg.getData();
						// Progress comes as byte counts in the message bundle; e.g. current
						// 3,000,000 of total 12,000,000 gives 3,000,000*100/12,000,000 = 25. The
						// multiply is done in long, and total 0 is skipped to avoid dividing by
						// zero.
						long current = bundle.getLong("current");
						long total = bundle.getLong("total");
						if(total!=0){
							mUploadProgressBar.setProgress((int)(current*100/total));
						}
						break;
					}
				}
			}, uploadFile,fileTransferTypeStr);
			// Read after uploadDocument so it refers to the task that was just started.
			xutilsPost = VipManager.getInstance().getUploadTask();
		}else{// 文件不存在
			showUploadResultTip(4);
		}
	}

	/**
	 *该方法是为了区分分享文件或打开文件，以便获取不同的文件路径 
	 */
	private void checkFileType(Intent intent){
		// Gets the file path for external opens: VIEW intents go through the gallery-URI resolver,
		// SEND intents through getFilePath. Only a path ending in .pdf sets the icon, the header
		// and the matching conversion URL. The ClipData paths collected here are only printed and
		// not used further.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			ClipData clipData = intent.getClipData();
			String uriPaths = null;
			if(clipData!=null){
				for(int i=0;i<clipData.getItemCount();i++){
					ClipData.Item item = clipData.getItemAt(i);
					Uri uri = item.getUri();
					uriPaths += uri.getPath();
				}
				 System.out.print(uriPaths);
			}
		}
		String action = intent.getAction();
		if((action!=null)&&Intent.ACTION_VIEW.equals(action)){
			// A non-PDF name is copied into the external cache under the same name plus the suffix
			// AppFileUtil maps the intent type to. filePathStr switches to the copy only when the
			// copy callback reports success.
			filePathStr = AppFileUtil.getFilePathFromGaleryUri(this,intent);
			if(filePathStr==null||"".equals(filePathStr)){
			}else{
				File file = new File(filePathStr);
				if(file.exists()){
					if(!file.getName().toLowerCase().endsWith(".pdf")){
						final String newPath = AppCore.getInstance().getAppContext().getExternalCacheDir().getPath()+"/"+file.getName()+ AppFileUtil.getMIME_MapTableNew(intent.getType());
						FileUtils.copyFile(filePathStr, newPath, true,new TaggedResultAdapter<Object, Void, Void>() {
							@Override
							public void onResult(boolean success,Object tag, Void param1, Void param2) {
                                if(success){
                                    filePathStr = newPath;
                                }
							}
						});
					}
				}
			}
			// If the path still doesn't end in .pdf, webUrl and the icon stay as they were, and
			// initRxPermission then rejects the file and closes the screen.
			if(filePathStr==null||"".equals(filePathStr)||!filePathStr.toLowerCase().endsWith(".pdf")){
			}else{
				// 设置图标，Url
				mFileTypeImg
						.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
				// VIEW opens use the MD=adof conversion URL; this replaces the webUrl that
				// addAgent prepared in onCreate.
				webUrl = OPEN_FILE_URL_FOLDER;
				mLeftTv.setText(AppCore.getInstance().getAppContext().getString(
						transferPdfStr));
			}
		}else if((action!=null)&&Intent.ACTION_SEND.equals(action)){
			filePathStr = AppFileUtil.getFilePath(this, intent);
			if(filePathStr==null||"".equals(filePathStr)||!filePathStr.toLowerCase().endsWith(".pdf")){
			}else{
				// 设置图标，Url
				mFileTypeImg
						.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
				// SEND shares use the MD=adsf conversion URL.
				webUrl = OPEN_FILE_URL_SHARE;
				mLeftTv.setText(AppCore.getInstance().getAppContext().getString(
						transferPdfStr));
			}
		}
	}

	/**
	 * 应用内打开文件时设置图标和Url
	 */
	private void setImageIconAndUrl() {
		// Same PDF check as checkFileType, used when the caller passed FILE_PATH directly; the
		// in-app open gets the MD=adsf URL.
		if(filePathStr==null||"".equals(filePathStr)||!filePathStr.toLowerCase().endsWith(".pdf")){
		}else{
			// 设置图标，Url
			mFileTypeImg
					.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_pdf);
			webUrl = OPEN_FILE_URL_APP;
			mLeftTv.setText(AppCore.getInstance().getAppContext().getString(
					transferPdfStr));
		}
	}
	
	/**获取文件名称*/
	private String getFileName(){
		// Returns the text between the last '/' and the last '.', e.g. "/sdcard/docs/a.b.pdf"
		// gives "a.b". A path with no dot, such as "/x/file", makes substring(3, -1) throw, and
		// the catch returns "".
		try {
			if(StringUtil2.isNotEmpty(filePathStr)){
				return filePathStr.substring(filePathStr.lastIndexOf("/")+1, filePathStr.lastIndexOf("."));
			}else {
				return "";
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			return "";
		}
	}
	
	/**获取文件路径*/
	private String getFilePath(){
		// Returns the field as is, null included.
		return filePathStr;
	}
	
	/**获取文件大小*/
	private String getFileSize(){
		// Formats the byte length through AppFileUtil; a missing file gives "0", and a null path
		// makes new File throw, which is caught and also gives "0".
		try {
			File file = new File(filePathStr);
			if(file.exists()){
				return AppFileUtil.getFormatSize(file.length());
			}else{
				return "0";
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			return "0";
		}
	}

	/**
	 * 获取token
	 */
	private void doCreateToken() {
		// Requests an SSO token for the current ticket on a background thread and reports to
		// mHandler; every path (offline, bad response, error, cancel, exception) ends with a
		// message, so the page always gets loaded, with or without a token.
		try{
			if (AppCore.getInstance().isNetworkAvailable()) {
				// The ticket is read here on the calling thread, before the worker thread starts,
				// and the worker only sends the stored value.
				tgtStr = "";
				tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
				new Thread() {
					@Override
					public void run() {
						try{
							String createToken = ConfigUtil.getValue("url_protocol")
									+ "://" + ConfigUtil.getValue("url_sso") + "/"
									+ ConfigUtil.getValue("url_application_webview_notlogin");
							RequestParams params = ApiUtil.buildRequestParams(createToken);
							params.addParameter("tgt", tgtStr);
							// A 6000 ms connect timeout; a timeout reaches onError and so becomes
							// CREATE_TOKEN_FAIL.
							params.setConnectTimeout(6000);
							x.http().get(params,
									new Callback.CommonCallback<String>() {
										@Override
										public void onSuccess(String result) {
											try {
												if (StringUtil2.isNotEmpty(result)) {
													// The response must be a JSON object with an int
													// "ret" and a string "obj"; a missing key makes
													// getInt or getString throw, and the catch sends
													// FAIL.
													JSONObject jo = (JSONObject) new JSONTokener(
															result).nextValue();
													int ret = jo.getInt("ret");
													// tokenStr is assigned before the check, so it holds
													// "obj" even when ret isn't 200; only ret 200 with a
													// non-empty obj counts as success.
													tokenStr = jo.getString("obj");
													if (ret == 200&& StringUtil2.isNotEmpty(tokenStr)) {
														mHandler.sendEmptyMessage(CREATE_TOKEN_SUCCESS);
													} else {
														mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
													}
												} else {
													mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
												}
											} catch (Exception e) {
												LogUtil.log("Exception","报错啦1！！！" + getClass() + e.getMessage());
												e.printStackTrace();
												mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
											}
										}

										@Override
										public void onError(Throwable ex, boolean isOnCallback) {
											mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
										}
										@Override
										public void onCancelled(
												Callback.CancelledException cex) {
											mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
										}
										@Override
										public void onFinished() {
										}
									});
						}catch(Exception e1){
							LogUtil.log("Exception","报错啦1！！！" + getClass() + e1.getMessage());
							e1.printStackTrace();
							mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
						}
					}
				}.start();
			}else{
				// Offline goes straight to FAIL, and mHandler then loads tempWebUrl without a
				// token.
				mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
			}
		}catch(Exception e){
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
			mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
		}
	}

	/**
	 * Binds the views and starts in WebView mode with the upload and result panels hidden; the
	 * cache clear is wrapped so a failure only gets logged.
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
		// The retry link is only visible after tip 3 (no network, or upload code 10008) and reruns
		// the whole upload check.
		mFileUploadRetryTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doUploadFileTask();//重试上传
			}
		});

		mWebViewLayout = (RelativeLayout) findViewById(R.id._73000_webviewlayout);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mWebView = (WebView) findViewById(R.id.webview_wechat);

		mFileUploadLayout.setVisibility(View.GONE);
		mFileUploadResultLayout.setVisibility(View.GONE);
		mWebViewLayout.setVisibility(View.VISIBLE);
		
		//清除缓存
		try {
			clearWebViewCache(mWebView);
		} catch (Exception e) {
			LogUtil.log("fx_webview","清除缓存失败");
		}
	}
	
	/**
	 * Header view, kept so initRxPermission can show it once permission is granted and isShowHead
	 * is true.
	 */
	View head;
	/**
	 * Builds the header with only the back button and left title; the back button asks about
	 * stopping the upload while progress is above 0, otherwise it goes to the exit dialog.
	 */
	@Override
	public void initHead() {
		head = findViewById(R.id.activity_webview_head_ll);
		head.setVisibility(View.GONE);
		RelativeLayout headLayout = (RelativeLayout) head
				.findViewById(R.id.common_head_whole_rl);
		LinearLayout headRl = (LinearLayout) head
				.findViewById(R.id.common_head_right_ll);
		headRl.setVisibility(View.GONE);
		TextView headTv = (TextView) head
				.findViewById(R.id.common_head_center_title);
		headTv.setVisibility(View.GONE);
		ImageButton headLeftIb = (ImageButton) head
				.findViewById(R.id.common_head_left_btn);
		headLeftIb.setImageDrawable(AppCore.getInstance().getAppContext()
				.getResources()
				.getDrawable(R.drawable._30500_rd_sg_back_selector));
		headLeftIb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if((mUploadProgressBar.getProgress()>0)){
					showUploadExitDialog();
				}else{
					chooseJumpTypeDialog(true);
				}
			}
		});
		mLeftTv = (TextView) head.findViewById(R.id.common_head_left_tv);
		// The left title later shows the step caption or the page title from the chrome client.
		mLeftTv.setText("");
	}

	/**
	 * Fills the file name and size; called from initRxPermission after the path is final, so it
	 * shows a copied or re-resolved path.
	 */
	@Override
	public void initData() {
		mFileNameTxt.setText(getFileName());
		mFileSizeTxt.setText(getFileSize());
	}

	/**
	 * Configures the WebView (JavaScript, DOM storage, zoom, a private cache directory), installs
	 * the JS bridge, the download listener and both clients, loads url, then calls the page's
	 * sendFilePath with the local path.
	 */
	private void loadWebvieUrl(String url) {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Database and app-cache files go under the app's private files dir in "webcache".
		final String dir = getFilesDir().getAbsolutePath() + "/webcache";//设置缓存位置到私有路径
		mWebView.getSettings().setDatabasePath(dir);
		mWebView.getSettings().setAppCachePath(dir);
		mWebView.getSettings().setAppCacheEnabled(true);
		webSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
		webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
		webSettings.setSupportZoom(true); // 支持缩放 默认为true 是下面那个的前提
		webSettings.setBuiltInZoomControls(true);  //设置支持缩放
		webSettings.setDisplayZoomControls(true);   //显示webview缩放按钮
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);//允许地理位置

		mWebView.setDownloadListener(this);
		// The page reaches JsInterface as window.AndroidWebView; its methods are the only native
		// calls the page can make.
		mWebView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");//javascript监听事件
		mWebView.setWebViewClient(new WebViewClient() {
			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				isJsFastClick = false;
				//  判断是否是微信支付的Url
				if(url.startsWith("weixin://wap/pay?")){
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
				}else if(url.contains("alipays://platformapi")){
					//判断是否是支付宝
					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						e.printStackTrace();
						AppCore.getInstance().getToast().showToast("请检查支付宝是否安装登录");
						return false;
					}
					return true;
				}else if(url.contains("admin.qidian.qq.com")){
					//判断是否是qq
					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						e.printStackTrace();
						AppCore.getInstance().getToast().showToast("请检查QQ是否安装登录");
						return false;
					}
					return true;
				}else if(parseScheme(url)){

					// parseUri with URI_INTENT_SCHEME reads intent: URIs; BROWSABLE is added and
					// the component and selector are cleared, so the intent can only reach
					// activities that accept browsable links.
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory("android.intent.category.BROWSABLE");
						intent.setComponent(null);
						intent.setSelector(null);
						startActivity(intent);
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						e.printStackTrace();
						AppCore.getInstance().getToast().showToast("未知因素，请重试");
						return false;
					}
					return true;
				}else {
					return false;
				}
			}

			@Override
			public void onReceivedError(WebView webView,
					WebResourceRequest request, WebResourceError error) {
				// Each error callback hides the progress bar and resets the debounce; this one
				// also clears the title, since no page title will arrive.
				super.onReceivedError(webView, request, error);
				isJsFastClick = false;
				progressBar.setVisibility(View.GONE);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mLeftTv.setText("");
			}

			@Override
			public void onReceivedHttpError(WebView view,
					WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				isJsFastClick = false;
				progressBar.setVisibility(View.GONE);
				mWebView.getSettings().setJavaScriptEnabled(true);
			}

			@Override
			public void onReceivedError(WebView webView, int errorCode,
					String description, String failingUrl) {
				isJsFastClick = false;
				progressBar.setVisibility(View.GONE);
				mWebView.getSettings().setJavaScriptEnabled(true);
			}

			// handler.cancel() stops the load on any certificate error, and the page is not shown.
			@TargetApi(23)
			@Override
			public void onReceivedSslError(WebView webView,
					SslErrorHandler handler, SslError error) {
				isJsFastClick = false;
				handler.cancel();
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden and the title from onReceivedTitle is shown; below 100
				// the current URL is saved in tempWebUrl so that page can be loaded again after a
				// file pick or login.
				isJsFastClick = false;
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					mLeftTv.setText(""+webtitle);
				} else {
					if(StringUtil2.isNotEmpty(mWebView.getUrl())){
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
			
			// Returning true tells the WebView the app will answer; the answer comes from
			// onActivityResultAboveL after the picker returns.
			@Override
			public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams) {  
				mFileUploadCallbackSecond = filePathCallback;
				// 上传方法
				openFile();
				return true;
			}
			
			@Override  
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
				mFileUploadCallbackFirst = uploadMsg;
				openFile();
			}
			
			// Raw-typed overload for pages that pass only an accept type; like the others it
			// stores the single-Uri callback and opens the picker.
			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {  
				mFileUploadCallbackFirst = uploadMsg;
				// 上传文件方法
				openFile();
			}
			
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mFileUploadCallbackFirst = uploadMsg;
				openFile();
			}
		});

		// The path is escaped for a single-quoted JS string, backslashes first so that the
		// backslashes added before quotes aren't doubled again; e.g. /sdcard/it's.pdf becomes
		// /sdcard/it\'s.pdf. String.valueOf turns a null path into "null".
		mWebView.loadUrl(url);
		//  javascript:sendFilePath('filePath')，路径中的引号和反斜杠需转义
		mWebView.loadUrl("javascript:sendFilePath('"+String.valueOf(filePathStr).replace("\\", "\\\\").replace("'", "\\'")+"')");
	}
	
	/**
	 * 启动系统选择文件
	 */
	private void openFile(){  
        // Any openable file of any MIME type; the chooser's result comes back to onActivityResult
        // with request code 31.
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("*/*");
        startActivityForResult(Intent.createChooser(fileChooserIntent, "File Browser"),FILECHOOSER_RESULTCODE);
    }  
	
	/**
	 * With history, back leaves the screen only when the current URL equals webUrl, otherwise it
	 * steps back in the WebView; with no history it falls through to the default.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			if (mWebView.getUrl().equals(webUrl)) {
				super.onBackPressed();
			} else {
				mWebView.goBack();
			}
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Unregisters the receiver from onCreate and clears and destroys the WebView; errors here are
	 * only logged because the screen is already going away.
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
	 * Takes over every back key press and returns true, so the default back action never runs
	 * here. With WebView history: an empty webUrl or being on webUrl opens the exit dialog, any
	 * other page goes back. With no history: an upload in progress asks first, otherwise the exit
	 * dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null&& mWebView.canGoBack()) {
			if(StringUtil2.isEmpty(webUrl)){
				chooseJumpTypeDialog(true);
				return true;
			}else if (mWebView.getUrl().equals(webUrl)) {
				chooseJumpTypeDialog(true);
			} else {
				mWebView.goBack();
			}
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if((mUploadProgressBar.getProgress()>0)){
				showUploadExitDialog();
			}else{
				chooseJumpTypeDialog(true);
			}
		return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Handles three kinds of result: the login or VIP screen (7006 with 7005) resumes the flow,
	 * the file picker feeds the page's pending callback, and anything else reloads tempWebUrl and
	 * cancels any pending callback with null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		isJsFastClick = false;
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			if((requestCode==7006)&&(resultCode==7005)){
				// An empty path means a plain page view, which goes to showPdf365; a file path
				// restarts the upload now that the account may be VIP.
				if(StringUtil2.isEmpty(filePathStr)){//webview打开
					showPdf365();
				}else {
					doUploadFileTask();
				}
			}else if(requestCode==FILECHOOSER_RESULTCODE){//筛选文件
				// A picker result with no stored callback can't be delivered, so the user gets a
				// toast and the last page is loaded again.
				if (mFileUploadCallbackFirst == null && mFileUploadCallbackSecond == null){
					AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
					mWebView.loadUrl(tempWebUrl);
					return;
				}
				// Null when the picker was cancelled or returned no intent; passing null still
				// ends the page's pending request.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				 // The array callback is served first; each callback takes one value and is then
				 // cleared.
				 if(mFileUploadCallbackSecond != null){
					onActivityResultAboveL(requestCode,resultCode,intent);
				 }else if(mFileUploadCallbackFirst != null){
                     mFileUploadCallbackFirst.onReceiveValue(result);
                     mFileUploadCallbackFirst = null;
                 }else if(mFileUploadCallbackFirst==null&& mFileUploadCallbackFirst==null){
                	 AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
					 mWebView.loadUrl(tempWebUrl);
                	 return;
				 }
			}else{
				mWebView.loadUrl(tempWebUrl);
				if (mFileUploadCallbackFirst != null) {
					mFileUploadCallbackFirst.onReceiveValue(null);
					mFileUploadCallbackFirst = null;
				} else if (mFileUploadCallbackSecond != null) {
					//筛选文件返回第二回调为空处理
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

	/**
	 * Builds the Uri array for the array callback from the picker result. It stays null unless the
	 * result is RESULT_OK with an intent, and null tells the page the pick was cancelled. The
	 * callback is cleared after one delivery.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		try {
			if(requestCode != FILECHOOSER_RESULTCODE || mFileUploadCallbackSecond == null) {
				if(requestCode != FILECHOOSER_RESULTCODE && mFileUploadCallbackSecond == null) {
					AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
					mWebView.loadUrl(tempWebUrl);
				}
				return;
			}
			Uri[] results = null;
			if(resultCode == RESULT_OK) {
				if(requestCode == FILECHOOSER_RESULTCODE) {
					if (intent != null) {
						String dataString = intent.getDataString();
						ClipData clipData = intent.getClipData();
						// Several picked items fill the array in order; a data URI, if present,
						// then replaces it with a single entry, e.g. two clip items plus a data
						// string end as one Uri.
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
			}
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
	 * Downloads aren't handled in the app; the URL goes to an ACTION_VIEW intent so another app
	 * can fetch it.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** js回调接口 */
	public class JsInterface {
		/**
		 * Bridge registered as AndroidWebView. Each method first applies the same debounce
		 * (AppUtil.isRepeatedClick or isJsFastClick) and posts UI work to mWebView so it runs on
		 * the main thread; mContext is only stored.
		 */
		public Context mContext;

		public JsInterface(Context mContext) {
			this.mContext = mContext;
		}

		@JavascriptInterface
		public void closeWebView(String param) {
			// A rejected call sets the flag again, so repeated taps keep being dropped until a
			// WebView callback, onResume or onActivityResult clears it.
			if(AppUtil.isRepeatedClick()||isJsFastClick){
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

		/**
		 * Closes the current view from JS: on the entry page it opens the exit dialog, otherwise
		 * it goes back one page.
		 */
		@JavascriptInterface
		public void closeCurrentWebView(String param) {
			if(AppUtil.isRepeatedClick()||isJsFastClick){
				isJsFastClick = true;
				return;
			}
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
		}

		/**回调获取是否登录接口*/
		@JavascriptInterface
		public String webviewRegistOrLogin(String param) {
			// Returns zalteroStr at once when an access token is stored. Otherwise it posts a task
			// and returns zalteroNetStr before that task runs. The task saves the current URL,
			// re-reads the ticket up to four times with 300 ms waits (at most 1.2 s) and requests
			// a token on the first non-empty ticket. With no ticket and a signed-out account it
			// opens login for request code 7006.
			if(AppUtil.isRepeatedClick()||isJsFastClick){
				isJsFastClick = true;
				return null;
			}
			isJsFastClick = true;
			String tokenStr = AppCore.getInstance().getPreferences().readString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken", null);
			if(StringUtil2.isNotEmpty(tokenStr)){
				return zalteroStr;
			}else{
				try{
					mWebView.post(new Runnable() {
						@Override
						public void run() {
							if(StringUtil2.isNotEmpty(mWebView.getUrl())){
								tempWebUrl = mWebView.getUrl();
							}
							// Read again inside the task, since the token may have been stored
							// between the JS call and the time the posted task runs.
							String tokenStr = AppCore.getInstance().getPreferences().readString("zaltero_hm_foxitaccout","zaltero_hm_accesstoken", null);
							if(StringUtil2.isNotEmpty(tokenStr)){
							}else{
								try {

									tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
									// i runs 0 to 3, so four reads at most; the loop breaks before
									// sleeping, so a ticket found on the first read costs no wait.
									for(int i=0;i<=3;i++){
										if(StringUtil2.isNotEmpty(tgtStr)){
											doCreateToken();
											break;
										}else{
											tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
										}
										Thread.sleep(300);
									}
								}catch(Exception e){
									LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
								}
								if(StringUtil2.isEmpty(tgtStr)){
									if((AppCore.getInstance().getConnectAccount().isSignedOut())){
										// The pdf mode value depends on whether this screen was
										// opened by a VIEW intent; jumpVipLogin makes the same
										// choice.
										if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
											AppCore.getInstance().setPdfMode(4);
										} else {
											AppCore.getInstance().setPdfMode(5);
										}
										Intent intent = new Intent(mActivity, VipLoginActivity.class);
										intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE",7006);
										mActivity.startActivityForResult(intent,7006);
									}
								}
							}
						}
					});
				}catch(Exception e1){
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e1.getMessage());
					e1.printStackTrace();
					// If posting fails, the same ticket retry and login launch run here on the
					// bridge call's own thread.
					try {
						tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
						for(int i=0;i<=3;i++){
							if(StringUtil2.isNotEmpty(tgtStr)){
								doCreateToken();
								break;
							}else{
								tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
							}
							Thread.sleep(300);
						}
					}catch(Exception e){
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
					}
					if(StringUtil2.isEmpty(tgtStr)){
						if((AppCore.getInstance().getConnectAccount().isSignedOut())){
							if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
								AppCore.getInstance().setPdfMode(4);
							} else {
								AppCore.getInstance().setPdfMode(5);
							}
							Intent intent = new Intent(mActivity, VipLoginActivity.class);
							intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE",7006);
							mActivity.startActivityForResult(intent,7006);
						}
					}
				}
			}
			return zalteroNetStr;
		}

		/**注销登录*/
		@JavascriptInterface
		public void webviewLogOut(final String url) {
			// Logs the account out at once, then on the main thread saves the current page URL and
			// loads the URL the page passed.
			if(AppUtil.isRepeatedClick()||isJsFastClick){
				isJsFastClick = true;
				return;
			}
			isJsFastClick = true;
			AppCore.getInstance().getConnectAccount().logout();
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					if(StringUtil2.isNotEmpty(mWebView.getUrl())){
                        tempWebUrl = mWebView.getUrl();
                    }
					mWebView.loadUrl(url);
				}
			});
		}
	}

	/**
	 * 接收Broadcast事件,该内部类作用其实是和Activity交互
	 * 
	 */
	class Broadcasts extends BroadcastReceiver {
		/**
		 * Handles purchase results sent as broadcasts: a VIP action continues to the upload or
		 * page only if the account is VIP now, and a not-VIP action closes through the exit dialog
		 * only if it still isn't.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BROADCAST_ACTION_VIP".equals(action)) {// 请求购买VIP分发事件
				if(AppCore.getInstance().getConnectAccount().isVip()){
					if(StringUtil2.isEmpty(filePathStr)){
						showPdf365();
					}else{
						doUploadFileTask();
					}
				}
			} else if ("BROADCAST_ACTION_ISNOT_VIP".equals(action)) {// 非VIP，底层WebView点击取消事件
				if(!AppCore.getInstance().getConnectAccount().isVip()){
					chooseJumpTypeDialog(true);
				}
			}
		}
	}
	
	/**校验scheme链接*/
	public boolean parseScheme(String url){
		try {
			if (url.contains("platformapi/startapp")){
				return true;
			} else if (android.os.Build.VERSION.SDK_INT > 23 && url.contains("platformapi") && url.contains("startapp")){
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
	 * 对话框
	 */
	private void chooseJumpTypeDialog(boolean isFinish) {
		// Closes the screen. When opened from outside it shows a dialog (not cancellable for
		// non-VIP accounts): exit finishes every activity, stay starts PermissionActivity in a new
		// task. When opened in-app it posts ConfigHolder on EventBus and finishes at once. Every
		// path cancels the upload and clears the cache.
		boolean IsVip = (AppCore.getInstance().getConnectAccount().isVip())&&(!AppCore.getInstance().getConnectAccount().isSignedOut());
		//区分外部打开，或应用内部打开
		if(isOuterOpen){
			final CommonDialog rmDialog = new CommonDialog(Pdf365HtmlActivity.this);
			rmDialog.setTitle(R.string.fx_string_information);
			rmDialog.applyStyle();
			rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_exit);
			rmDialog.getOkButton().setText(R.string.fx_string_pdf365_transfer_exit_exit);
			rmDialog.getOkButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe",R.color.ui_color_blue_ff19b5fe));
			rmDialog.getCancelButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe",R.color.ui_color_blue_ff19b5fe));
			rmDialog.getContentView().setGravity(Gravity.CENTER_HORIZONTAL);
			rmDialog.getCancelButton().setText(R.string.fx_string_pdf365_transfer_exit_stay);
			rmDialog.getExtraView().setVisibility(View.GONE);
			// Back and outside taps dismiss the dialog only for a signed-in VIP; others must pick
			// a button.
			rmDialog.getDialog().setCancelable(IsVip);
			rmDialog.show();
			rmDialog.getOkButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					rmDialog.dismiss();
					if(xutilsPost!=null){
						xutilsPost.cancel();
					}
					clearWebViewCache(mWebView);// 清除缓存
					AppMain.instance.finishAllActivities();
					finishActivity();
				}
			});
			rmDialog.getCancelButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(xutilsPost!=null){
						xutilsPost.cancel();
					}
					rmDialog.dismiss();
					clearWebViewCache(mWebView);// 清除缓存
					Intent intent = new Intent();
					// The target is named by class name, so renaming that activity breaks this
					// link without a compile error.
					intent.setComponent(new ComponentName(getPackageName(), "com.ralderia.home.imp.PermissionActivity"));
					intent.setAction(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finishActivity();
				}
			});
		}else{
			if(xutilsPost!=null){
				xutilsPost.cancel();
			}
			clearWebViewCache(mWebView);// 清除缓存
			EventBus.getDefault().post(new ConfigHolder());
			finishActivity();
		}
	}

	/**
	 * Confirms leaving during an upload; it can't be dismissed by back. Confirming cancels the
	 * upload, posts ConfigHolder and then goes through chooseJumpTypeDialog, which may show a
	 * second dialog. Cancelling only dismisses, and the upload keeps going.
	 */
	private void showUploadExitDialog(){
		final CommonDialog rmDialog = new CommonDialog(Pdf365HtmlActivity.this);
		rmDialog.setTitle(R.string.fx_string_information);
		rmDialog.getContentView().setText(R.string.fx_string_pdf365_transfer_fileupload_exit);
		rmDialog.getExtraView().setVisibility(View.GONE);
		rmDialog.getDialog().setCancelable(false);
		rmDialog.show();
		rmDialog.getOkButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(xutilsPost!=null){
					xutilsPost.cancel();
				}
				rmDialog.dismiss();
				clearWebViewCache(mWebView);// 清除缓存
				try {
					EventBus.getDefault().post(new ConfigHolder());
				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				}
				chooseJumpTypeDialog(true);
			}
		});
		rmDialog.getCancelButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rmDialog.dismiss();
			}
		});
	
	}

	private void showPdf365() {
		mFileUploadLayout.setVisibility(View.GONE);
		mFileUploadResultLayout.setVisibility(View.GONE);
		mWebViewLayout.setVisibility(View.VISIBLE);
		mLeftTv.setText(AppCore.getInstance().getAppContext().getString(
				transferPdfStr));
		if(StringUtil2.isNotEmpty(tempWebUrl)){
            if(tempWebUrl!=null&&(tempWebUrl.contains(filterUrl1)||tempWebUrl.contains(filterUrl2)||tempWebUrl.contains(filterUrl3))){
                doCreateToken();
            }else{
                try {
					if(StringUtil2.isNotEmpty(tempWebUrl)&&(tempWebUrl.contains("http:")||tempWebUrl.contains("https:"))){
						loadWebvieUrl(tempWebUrl);
					}else{
						AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage",R.string.fx_string_errpage));
					}
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage",R.string.fx_string_errpage));
                }
            }
        }else {
            AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage",R.string.fx_string_errpage));
        }
	}

	/**
	 * 请求SD卡权限和WebView方式打开
	 */
	@SuppressLint("CheckResult")
	private void initRxPermission(final Intent intent) {
		// Asks for write storage and drives the start-up from the answer. requestEach emits one
		// Permission per requested name, here one. When granted and no other app permission is
		// missing, it shows the header, fixes the PDF path and URL, fills the file info and
		// branches on account state. When denied it shows a rationale dialog that asks again, or a
		// dialog that opens the app's system settings.
		RxPermissions permissionRequest = new RxPermissions(this);
		permissionRequest.setLogging(false);

		permissionRequest.requestEach(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.subscribe(new Consumer<Permission>() {
					@Override
					public void accept(Permission permission) throws Exception {
						if (permission.granted) {
							String[] lackPermission = PermissionUtil.getLackedPermissions(mActivity);
							// Granted storage alone isn't enough: if PermissionUtil still lists
							// missing permissions, nothing more happens and no dialog is shown.
							if(lackPermission.length==0&&EasyPermissions.hasPermissions(mActivity, PermissionUtil.PERMISSIONS)){
								try{
									if(isShowHead){
										head.setVisibility(View.VISIBLE);
									}else{
										head.setVisibility(View.GONE);
									}
									try{
										// The intent is only inspected when no FILE_PATH extra was
										// given; a given path just gets checked for .pdf.
										if(StringUtil2.isEmpty(filePathStr)){//判断文件路径是否为初始值，此时才需要调用checkFileType方法
                                            checkFileType(intent);
										}else{
                                            setImageIconAndUrl();
                                        }
                                        // Anything that isn't a .pdf path, null included, closes
                                        // the screen with a file-type toast.
                                        if(StringUtil2.isNotEmpty(filePathStr)&&filePathStr.toLowerCase().endsWith(".pdf")){
                                        }else{
                                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("string_zaltero_file_type_error", R.string.string_zaltero_file_type_error));
                                            finishActivity();
                                            return;
                                        }
										// Seeds tempWebUrl with the entry URL, because showPdf365
										// and mHandler load tempWebUrl, not webUrl.
										tempWebUrl = webUrl;
									}catch(Exception e){
										LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
										e.printStackTrace();
										AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage",R.string.fx_string_errpage));
									}
									initData();
									// 1、判断是否是注册用户
									if (AppCore.getInstance().getConnectAccount().isSignedOut()) {
										jumpVipLogin();// 跳转登录页面
										// 2、判断是否是注册用户，但是不是付费用户
									} else if ((!AppCore.getInstance().getConnectAccount().isSignedOut())&&(!AppCore.getInstance().getConnectAccount().isVip())) {
										doGetVipInfoTask();
										// 3、判断是否是注册用户，并且是付费用户
									} else if ((!AppCore.getInstance().getConnectAccount().isSignedOut())&&(AppCore.getInstance().getConnectAccount().isVip())) {
										if(StringUtil2.isEmpty(filePathStr)){//webview打开。
                                            showPdf365();
										}else {
											doUploadFileTask();
                            			}
									}
								}catch(Exception e){
									LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
									clearWebViewCache(mWebView);// 清除缓存
									AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage",R.string.fx_string_errpage));
										try {
											EventBus.getDefault().post(new ConfigHolder());
										} catch (Exception e1) {
											LogUtil.log("Exception", "报错啦1！！！" + getClass() + e1.getMessage());
										}
									finishActivity();
								}
								return;
							}
						}else{
							// True when the user denied without "don't ask again", so asking again
							// can still show the system prompt; otherwise only the settings screen
							// can grant it.
							if(permission.shouldShowRequestPermissionRationale){
								//弹窗提示申请权限
								final CommonDialog rmDialog = new CommonDialog(mActivity);
								rmDialog.setTitle(R.string.fx_string_power_check_title);
								rmDialog.getContentView().setText(R.string.fx_string_power_sd_check_apply);
								rmDialog.getExtraView().setVisibility(View.GONE);
								rmDialog.getCancelButton().setVisibility(View.GONE);
								rmDialog.getOkButton().setText("允许");
								rmDialog.getDialog().setCancelable(false);
								rmDialog.show();
								rmDialog.getOkButton().setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										rmDialog.dismiss();
										initRxPermission(intent);
									}
								});
							}else {
								//权限出错弹窗提示
								final CommonDialog rmDialog = new CommonDialog(mActivity);
								rmDialog.setTitle(R.string.fx_string_power_check_title);
								rmDialog.getContentView().setText(R.string.fx_string_power_sd_setting_apply);
								rmDialog.getExtraView().setVisibility(View.GONE);
								rmDialog.getCancelButton().setVisibility(View.GONE);
								rmDialog.getOkButton().setText("设置");
								rmDialog.getDialog().setCancelable(false);
								rmDialog.show();
								rmDialog.getOkButton().setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										rmDialog.dismiss();
										Intent intent = new Intent();
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										// SDK 9 and up use the app details settings action with a
										// package: URI; 8 and below go by class name to the old
										// settings page.
										if (AppConfig.SDK_INT >= 9) {
											intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
	/**关闭当前界面，带动画*/
	public void finishActivity(){
		// overridePendingTransition is called after finish so the slide-right animation applies to
		// this close.
		mActivity.finish();
		overridePendingTransition(
				R.anim.activity_to_activity_push_right_in,
				R.anim.activity_to_activity_push_right_out);
	}

	/**跳转到VIP界面*/
	private void jumpVipWebView(){//跳转到VIP页面

		// Opens the VIP page with the same MD mode as the conversion URL (adof for VIEW opens,
		// adsf otherwise); its result comes back as request code 7006.
		Intent intent = new Intent(mActivity,WebViewVipActivity.class);
		if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
			intent.putExtra(APPLICATION_URL, ApiUtil.getVipUrl()+"&MD=adof");
		} else {
			intent.putExtra(APPLICATION_URL, ApiUtil.getVipUrl()+"&MD=adsf");
		}
		intent.putExtra(APPLICATION_SHOW_HEAD, true);

		startActivityForResult(intent,7006);

	}

	/**VIP登录*/
	private void jumpVipLogin(){
		// Stores the pdf mode for the login screen, then opens login for request code 7006 so
		// onActivityResult can resume the flow.
		if (Intent.ACTION_VIEW.equals(mIntent.getAction())) {
			AppCore.getInstance().setPdfMode(4);
		} else {
			AppCore.getInstance().setPdfMode(5);
		}
		Intent intent = new Intent(mActivity,VipLoginActivity.class);
		intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE",7006);
		startActivityForResult(intent,7006);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the two URLs are saved and restored; path, token and upload state start again from
		// the intent.
		super.onSaveInstanceState(outState);
		LogUtil.log("pdf365word","保存数据");
		outState.putString("tempWebUrl", tempWebUrl);
		outState.putString("webUrl", webUrl);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		LogUtil.log("pdf365word","回复");
		if(savedInstanceState==null){
			return;
		}
		tempWebUrl = savedInstanceState.getString("tempWebUrl");
		webUrl = savedInstanceState.getString("webUrl");
	}

	/**
	 * Built lazily by doUploadFileTask from filePathStr and kept for retries.
	 */
	private File uploadFile;

	private String vipValidTime = "";
	/**
	 * Stays false in this class, so writing it to the account after a VIP result marks the account
	 * signed in.
	 */
	private boolean signOut = false;

	/**
	 * Asks VipManager about "pdfio" rights. 10000 stores VIP with the expire_time from the bundle
	 * (empty if absent) and continues to the page or upload. 10001 clears VIP, stores the not-VIP
	 * text as the deadline and opens the VIP page. 10002 only opens the VIP page, and other codes
	 * are ignored.
	 */
	private void doGetVipInfoTask() {
		Log.i("ssc_vip","VIP会员鉴权中...");
		VipManager.getInstance().checkVipRights(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10000:
                        AppCore.getInstance().getConnectAccount().setVip(true);
						vipValidTime = msg.getData().getString("expire_time", "");
						AppCore.getInstance().getConnectAccount().setVipDeadline(vipValidTime);
                        AppCore.getInstance().getConnectAccount().setSignedOut(signOut);
                        if(AppCore.getInstance().getConnectAccount().isVip()){
                            if(StringUtil2.isEmpty(filePathStr)){
                                showPdf365();
                            }else{
                                doUploadFileTask();
                            }
                        }else{
                            jumpVipWebView();
                        }
                        break;
                    case 10001:
                        AppCore.getInstance().getConnectAccount().setVip(false);
						AppCore.getInstance().getConnectAccount().setVipDeadline(AppCore.getInstance().getAppContext()
                                .getResources().getString(R.string.string_zaltero_not_vip_tip));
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
	 * Shows the upload panel in result mode with one message: 1 file over 100 MB, 2 and 3 upload
	 * errors, 4 file missing. Only 3 shows the retry link. Any other tag switches the layouts but
	 * leaves the old text.
	 */
	private void showUploadResultTip(int tag){
		mFileUploadLayout.setVisibility(View.VISIBLE);
		mFileUploadingLayout.setVisibility(View.GONE);
		mWebViewLayout.setVisibility(View.GONE);
		mFileUploadResultLayout.setVisibility(View.VISIBLE);
		mLeftTv.setText(AppCore.getInstance().getAppContext().getString(
				R.string.fx_string_sp16_uploadfile_title));
		if(tag==1){
			mFileUploadTipTxt.setVisibility(View.VISIBLE);
			mFileUploadRetryTxt.setVisibility(View.GONE);
			mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_over_100",R.string.fx_string_sp16_uploadfile_over_100));
		}else if(tag==2){
			mFileUploadTipTxt.setVisibility(View.VISIBLE);
			mFileUploadRetryTxt.setVisibility(View.GONE);
			mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error0",R.string.fx_string_sp16_uploadfile_error0));
		}else if(tag==3){
			mFileUploadTipTxt.setVisibility(View.VISIBLE);
			mFileUploadRetryTxt.setVisibility(View.VISIBLE);
			mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error1",R.string.fx_string_sp16_uploadfile_error1));
		}else if(tag==4){
			mFileUploadTipTxt.setVisibility(View.VISIBLE);
			mFileUploadRetryTxt.setVisibility(View.GONE);
			mFileUploadTipTxt.setText(AppResource.getAppStringRes("cloud_file_no_exist",R.string.cloud_file_no_exist));
		}
	}
	
	/**加Agent统计参数*/
	private void addAgent(){
	    if(StringUtil2.isNotEmpty(webUrl)){
            if(webUrl!=null && webUrl.contains("?")){//如果 访问地址 里面已经含有问号
                if(!webUrl.contains("agent=")){//如果 访问地址 里面不含有agent=
                    try {
						webUrl += "&agent="+ URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()),"utf-8");
                    } catch (UnsupportedEncodingException e) {
						e.printStackTrace();
                    }
                }
            }else{//如果 访问地址 没有含有问号
                if(!webUrl.contains("agent=")){//如果 访问地址 里面不含有agent=
                    try {
						webUrl += "?agent="+URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()),"utf-8");
                    } catch (UnsupportedEncodingException e) {
						e.printStackTrace();
                    }
                }
            }
        }
	}
	public void sendInfoToJs(View view){
	}
	
	/**
	 * Created while the activity is built on the main thread, so its messages run there. It turns
	 * token results into page loads and VIP codes into the next step.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CREATE_TOKEN_SUCCESS:// 初始化网页,提交token方式
				try{
					// Only http or https tempWebUrl values load; anything else, or a failure while
					// building the URL, shows the error page toast.
					if(StringUtil2.isNotEmpty(tempWebUrl)&&(tempWebUrl.contains("http:")||tempWebUrl.contains("https:"))){
						String baseUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token="+tokenStr+"&service="+URLEncoder.encode(tempWebUrl, "utf-8");
						if(StringUtil2.isNotEmpty(uploadSuccessStr)){
							if(tempWebUrl!=null&&tempWebUrl.contains("?")){
								if(!tempWebUrl.contains("service=")){
									loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token="+tokenStr+"&service="+URLEncoder.encode(tempWebUrl+"&agent="+AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext())+"&fileInfo="+uploadSuccessStr+"&usrId="+AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
								}
								uploadSuccessStr = "";
							}else{
								if(!tempWebUrl.contains("service=")){
									loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token="+tokenStr+"&service="+URLEncoder.encode(tempWebUrl+"?agent="+AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext())+"&fileInfo="+uploadSuccessStr+"&usrId="+AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
								}
								uploadSuccessStr = "";
							}
						}else{
							// Without upload info, the SSO login URL just wraps the encoded
							// tempWebUrl as the service.
							loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token="+tokenStr+"&service="+URLEncoder.encode(tempWebUrl, "utf-8"));
						}
					}else{
						AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage",R.string.fx_string_errpage));
					}
				}catch(Exception e1){
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e1.getMessage());
					AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage",R.string.fx_string_errpage));
				}
				break;
			// Without a token the page is loaded as is, so the user still gets the page.
			case CREATE_TOKEN_FAIL:// 初始化网页，免费方式
				try{
					if(StringUtil2.isNotEmpty(tempWebUrl)&&(tempWebUrl.contains("http:")||tempWebUrl.contains("https:"))){
						loadWebvieUrl(tempWebUrl);
					}else{
						AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
					}
				}catch(Exception e1){
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e1.getMessage());
					AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage",R.string.fx_string_errpage));
				}
				break;
			//当VIP鉴权通过时使用
			case ZALTERO_VIP_SUCCESS:
				AppCore.getInstance().getConnectAccount().setVip(true);
				AppCore.getInstance().getConnectAccount().setVipDeadline(vipValidTime);
				AppCore.getInstance().getConnectAccount().setSignedOut(signOut);
				if(AppCore.getInstance().getConnectAccount().isVip()){
					if(StringUtil2.isEmpty(filePathStr)){
						showPdf365();
					}else{
						doUploadFileTask();
					}
				}else{
					jumpVipWebView();
				}
				break;
			//未购买VIP或者过期时时使用
			case ZALTERO_VIP_OVERTIME:
				AppCore.getInstance().getConnectAccount().setVip(false);
				AppCore.getInstance().getConnectAccount().setVipDeadline(AppCore.getInstance().getAppContext()
						.getResources().getString(R.string.string_zaltero_not_vip_tip));
				jumpVipWebView();
				break;
			case ZALTERO_VIP_FAIL:
				jumpVipWebView();
				break;
			default:
				break;
			}
		}
	};
}
