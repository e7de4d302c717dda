/*
 * Lets the user convert a shared or opened document or image into PDF through a web service shown
 * in an embedded WebView. onCreate reads the intent extras and asks for storage permission. Once
 * it is granted, checkFileType picks a conversion page from the file extension, and the account
 * state decides between login, a VIP check, or going on directly. The flow then goes to
 * doUploadFileTask and showPdf365, which may fetch an SSO token through doCreateToken before
 * mHandler calls loadWebvieUrl. These steps share filePathStr, webUrl, tempWebUrl,
 * uploadSuccessStr and tokenStr as fields, and initView and initHead must run before any of them,
 * because every later step writes to those views.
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

/**
 * Implements DownloadListener so that download links in the WebView go to onDownloadStart instead
 * of being fetched in place.
 */
public class Pdf365PDFActivity extends BaseActivity implements DownloadListener {

	/**
	 * Result codes that doCreateToken sends to mHandler; SUCCESS loads the SSO login URL and FAIL
	 * loads tempWebUrl directly.
	 */
	private static final int CREATE_TOKEN_FAIL = 1;
	private static final int CREATE_TOKEN_SUCCESS = 0;
	/**
	 * mHandler handles these VIP result codes by updating the account's VIP status and then either
	 * continuing the upload flow or opening the VIP page.
	 */
	public static final int ZALTERO_VIP_FAIL = 7;
	public static final int ZALTERO_VIP_OVERTIME = 6;
	public static final int ZALTERO_VIP_SUCCESS = 5;
	private String OPEN_FILE_URL_FOLDER ="";
	private String OPEN_FILE_URL_SHARE ="";
	private String OPEN_FILE_URL_APP ="";
	private int transferPdfStr = -1;
	/**
	 * Lets the anonymous listeners and inner classes refer to this activity without qualified
	 * this.
	 */
	private Activity mActivity = this;
	/**
	 * Filled in by onReceivedTitle and copied into the header text only when page progress reaches
	 * 100.
	 */
	private String webtitle = "";
	Intent mIntent;
	/**
	 * Read from the intent in onCreate but applied to the header only inside the permission
	 * callback; until then initHead keeps the header hidden.
	 */
	private boolean isShowHead = true;
	View head;
	/**
	 * Start page of the flow: it comes from the intent extra, gains an agent parameter in
	 * addAgent, and checkFileType replaces it with a conversion page. Back handling compares the
	 * WebView's current URL with it to decide between going back and offering to exit.
	 */
	private String webUrl = null;
	/**
	 * URL that the page returns to: it is set from webUrl after classification and updated while
	 * pages load and before JS-triggered logins. Reloads after a chooser result or an error use
	 * it, and it is saved in the instance state.
	 */
	private String tempWebUrl = null;
	private ProgressBar progressBar;
	private WebView mWebView;
	/**
	 * showPdf365 checks whether tempWebUrl contains any of these three host strings; a match sends
	 * the load through doCreateToken so that the page opens already signed in.
	 */
	private String filterUrl1 = ConfigUtil.getValue("url_pdfio");
	private String filterUrl2 = "convert-service.example";
	private String filterUrl3 = "cloud-service.example";
	TextView mLeftTv;
	/**
	 * Upload request handle, taken from VipManager right after the upload starts so the exit
	 * dialogs can cancel it.
	 */
	private Callback.Cancelable xutilsPost;
	/**
	 * The two strings that webviewRegistOrLogin returns to page script, telling it whether a
	 * stored access token exists (first) or a network login was started (second).
	 */
	private String zalteroStr = "zaltero";
	private String zalteroNetStr = "zalteroNet";
	/**
	 * tgtStr is the account ticket sent to the SSO endpoint; tokenStr holds the "obj" value of its
	 * reply, which mHandler puts into the login URL.
	 */
	private String tgtStr = null;
	private String tokenStr;
    private long exitTime = 0;
    /**
     * Request code used by openFile and matched in onActivityResult to route the chooser result
     * back to the page.
     */
    private static final int FILECHOOSER_RESULTCODE = 31;
    /**
     * Debounce flag for the JS bridge: the first accepted call sets it, and it is cleared by
     * onResume, onActivityResult, URL overrides, progress updates and load errors, so page calls
     * are ignored until one of those happens.
     */
    private boolean isJsFastClick;
    /**
     * Defaults to true when the extra is absent; true makes chooseJumpTypeDialog ask before
     * leaving, false makes it finish at once and post a ConfigHolder event.
     */
    private boolean isOuterOpen = true;
	/**
	 * One intent is reused for every chooser request; addCategory stores categories in a set, so
	 * calling it again on each request adds no duplicates.
	 */
	Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
    /**
     * Pending file-chooser callbacks: the single-Uri form comes from the openFileChooser overloads
     * and the Uri[] form from onShowFileChooser. Each is set to null once it has been answered.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /**
     * Created from filePathStr on the first upload attempt and then reused, so a retry uploads the
     * same file even if filePathStr has changed since.
     */
    private File uploadFile;
    private String vipValidTime = "";
	/**
	 * Intent extra keys; jumpVipWebView also uses the first two to configure the VIP page.
	 */
	public static final String APPLICATION_URL = "UMENG_URL";
	public static final String APPLICATION_SHOW_HEAD = "WEBVIEW_SHOW_HEAD";
	public static final String APPLICATION_FILE_PATH = "FILE_PATH";
	public static final String APPLICATION_OUTEROPEN = "isOuterOpen";
	/**
	 * No code here assigns this field, so setSignOut always receives false.
	 */
	private boolean signOut = false;
	private TextView mFileNameTxt;
	private TextView mFileSizeTxt;
	private ImageView mFileTypeImg;
	/**
	 * Conversion name (Word2PDF, Excel2PDF, PPT2PDF or JPG2PDF) chosen by checkFileType and passed
	 * with the file to uploadDocument.
	 */
	private String fileTransferTypeStr;
	private LinearLayout mFileUploadLayout;
	private LinearLayout mFileUploadingLayout;
	private LinearLayout mFileUploadResultLayout;
	private TextView mFileUploadTipTxt;
	private TextView mFileUploadRetryTxt;
	private RelativeLayout mWebViewLayout;
	private ProgressBar mUploadProgressBar;
	private String fileNameStr;
	/**
	 * The receiver is registered in onCreate and unregistered in onDestroy; it restarts the flow
	 * when the VIP state changes elsewhere.
	 */
	IntentFilter intentFilter;
	Broadcasts broadcast;
	private String filePathStr;
	/**
	 * Upload reply taken from the success message; mHandler appends it once as fileInfo to the
	 * service URL and then clears it.
	 */
	private String uploadSuccessStr;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout._73000_pdf365img);
		PushAgent.getInstance(this).onAppStart();
		// Registered before any login or VIP screen can open, so the broadcasts those screens send
		// while this activity is in the background are not lost.
		intentFilter = new IntentFilter();
		intentFilter.addAction("BROADCAST_ACTION_VIP");
		intentFilter.addAction("BROADCAST_ACTION_ISNOT_VIP");
		broadcast = new Broadcasts();
		registerReceiver(broadcast, intentFilter);

		// Views are bound here, before the extras are read, because the permission callback and
		// checkFileType write to mFileTypeImg, mLeftTv and head.
		initView();
		initHead();

		try {
			mIntent = getIntent();
			// An absent APPLICATION_OUTEROPEN or APPLICATION_SHOW_HEAD extra means true.
			isOuterOpen = mIntent.getBooleanExtra(APPLICATION_OUTEROPEN, true);
			webUrl = mIntent.getStringExtra(APPLICATION_URL);
			isShowHead = mIntent.getBooleanExtra(APPLICATION_SHOW_HEAD, true);
			filePathStr = mIntent.getStringExtra(APPLICATION_FILE_PATH);
			addAgent();
			// Everything past reading the extras waits for the storage permission result, so the
			// layout stays on its initial state until then.
			initRxPermission(mIntent);
		} catch (Exception e) {
			// Any failure in reading the extras only shows the error-page toast; the activity
			// stays open on its empty layout.
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
			AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string,"fx_string_errpage",R.string.fx_string_errpage));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from a login, VIP or chooser screen re-enables the JS bridge calls that the
		// debounce flag had blocked.
		isJsFastClick = false;
	}

	/**
	 * Checks the network, the size limit and that the file exists, switches to the uploading
	 * layout, and starts the upload through VipManager. The handler below maps each upload message
	 * to a layout change: success goes on to showPdf365, failures go to showUploadResultTip.
	 */
	private void doUploadFileTask(){
		// Without a network the tip for type 3 is shown, which is the only tip with a retry link.
		if (!AppCore.getInstance().isNetworkAvailable()) {
			showUploadResultTip(3);
			return;
		}
		// The retry link is hidden while an attempt runs; only tip type 3 shows it again.
		mFileUploadRetryTxt.setVisibility(View.GONE);
		if(uploadFile==null)
			uploadFile = new File(filePathStr);
		
		// The limit is 100 * 1024 * 1024 = 104,857,600 bytes: a file of exactly that size goes on,
		// and one more byte gives tip type 1 without starting the upload.
		if (uploadFile.exists() && uploadFile.length() > 100 * 1024 * 1024) {
			// 100M以上文件不能上传
			showUploadResultTip(1);
			return;
		}
		
		if(uploadFile.exists()){
			mFileUploadLayout.setVisibility(View.VISIBLE);
			mFileUploadingLayout.setVisibility(View.VISIBLE);
			mWebViewLayout.setVisibility(View.GONE);
			mFileUploadResultLayout.setVisibility(View.GONE);
			mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
			// This Handler is built on the thread that calls doUploadFileTask, which is the UI
			// thread for every caller here, so handleMessage can change views directly.
			VipManager.getInstance().uploadDocument(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
						case 10007: // 上传成功
							// The success payload is kept for mHandler to append as fileInfo, and
							// the bar is reset to 0 so the back button no longer offers the
							// cancel-upload dialog.
							uploadSuccessStr = (String) msg.obj;
							mUploadProgressBar.setProgress(0);
							showPdf365();
							break;
						case 10008:// 上传出错
							uploadSuccessStr = "";
							showUploadResultTip(3);
							mUploadProgressBar.setProgress(0);
							break;
						case 10009:// 其他情况
							uploadSuccessStr = "";
							showUploadResultTip(2);
							mUploadProgressBar.setProgress(0);
							break;
						case 10010:// 上传取消
							uploadSuccessStr = "";
							mUploadProgressBar.setProgress(0);
							break;
						case 10011:// 上传中
							// Progress percent is current * 100 / total in long arithmetic, so
							// large files do not overflow: 3,000,000 of 12,000,000 bytes gives 25.
							// A total of 0 is skipped to avoid dividing by zero.
							Bundle b = msg.getData();
							long current = b.getLong("current");
							long total = b.getLong("total");
							if (total != 0l) {
								int p = (int) (current * 100l / total);
								mUploadProgressBar.setProgress(p);
							}
							break;
					}
				}
			}, uploadFile, fileTransferTypeStr);
			// Fetched after uploadDocument has started, so that a later cancel from the exit
			// dialogs reaches this request.
			xutilsPost = VipManager.getInstance().getUploadTask();
		}else{
			// The path points to no file, so tip type 4 is shown.
			showUploadResultTip(4);
		}
	}

	/**
	 * Resolves the file path from a VIEW intent through the gallery URI helper, or from a SEND
	 * intent through getFilePath. It then sets the icon, the header text, webUrl and
	 * fileTransferTypeStr from the lower-cased extension. VIEW builds URLs with MD=adof and SEND
	 * with MD=adsf. An unsupported extension empties filePathStr, and other actions leave
	 * filePathStr and webUrl as they were.
	 */
	private void checkFileType(Intent mIntent) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN ) {
			ClipData clipData = mIntent.getClipData();
			String path = null;
			if(clipData != null){
				for (int j = 0;j<clipData.getItemCount();j++) {
					path += clipData.getItemAt(j).getUri().getPath();
				}
				System.out.print(path);
			}
		}
		String action = mIntent.getAction();
		if (action != null && Intent.ACTION_VIEW.equals(action)) {
			filePathStr = AppFileUtil.getFilePathFromGaleryUri(this,mIntent);
			// 不是支持的扩展名时，复制到缓存目录并按MIME类型补上扩展名
			if (filePathStr != null && !"".equals(filePathStr)) {
				File file = new File(filePathStr);
				if(file.exists()){
					// A name without one of the supported extensions is copied into the external
					// cache, with the string that getMIME_MapTableNew returns for the intent's
					// MIME type appended to the full name. filePathStr moves to the copy only when
					// the copy callback reports success.
					if (!file.getName().toLowerCase().endsWith(".doc")&&
							!file.getName().toLowerCase().endsWith(".docx")&&
							!file.getName().toLowerCase().endsWith(".xls")&&
							!file.getName().toLowerCase().endsWith(".xlsx")&&
							!file.getName().toLowerCase().endsWith(".ppt")&&
							!file.getName().toLowerCase().endsWith(".pptx")&&
							!file.getName().toLowerCase().endsWith(".jpg")&&
							!file.getName().toLowerCase().endsWith(".bmp")&&
							!file.getName().toLowerCase().endsWith(".jpeg")&&
							!file.getName().toLowerCase().endsWith(".gif")&&
							!file.getName().toLowerCase().endsWith(".png")) {
						String newPath = AppCore.getInstance().getAppContext().getExternalCacheDir().getPath()+"/"+file.getName() + AppFileUtil.getMIME_MapTableNew(mIntent.getType());
						FileUtils.copyFile(filePathStr, newPath, true, new TaggedResultAdapter<Object, Void, Void>() {
							@Override
							public void onResult(boolean result, Object tag, Void p1, Void p2) {
								if (result) {
									filePathStr = newPath;
								}
							}
						});
					}
				}
			}

			// The checks lower-case the path first, so "Scan.PNG" matches ".png" and selects
			// JPG2PDF; ".docx" matches its own test because endsWith(".doc") fails for it.
			if (filePathStr != null && !"".equals(filePathStr)) {
				if (filePathStr.toLowerCase().endsWith(".doc") || filePathStr.toLowerCase().endsWith(".docx")) {
					mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_word);
					webUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/Word2PDF?MD=adof";
					mLeftTv.setText(R.string.fx_string_pdf365_transfer_word_to_pdf);
					fileTransferTypeStr = "Word2PDF";
				} else if (filePathStr.toLowerCase().endsWith(".xls") || filePathStr.toLowerCase().endsWith(".xlsx")) {
					mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_excel);
					webUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/Excel2PDF?MD=adof";
					mLeftTv.setText(R.string.fx_string_pdf365_transfer_excel_to_pdf);
					fileTransferTypeStr = "Excel2PDF";
				} else if (filePathStr.toLowerCase().endsWith(".ppt") || filePathStr.toLowerCase().endsWith(".pptx")) {
					mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_ppt);
					webUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PPT2PDF?MD=adof";
					mLeftTv.setText(R.string.fx_string_pdf365_transfer_ppt_to_pdf);
					fileTransferTypeStr = "PPT2PDF";
				} else if (filePathStr.toLowerCase().endsWith(".jpg") ||
						filePathStr.toLowerCase().endsWith(".bmp") ||
						filePathStr.toLowerCase().endsWith(".jpeg") ||
						filePathStr.toLowerCase().endsWith(".gif") ||
						filePathStr.toLowerCase().endsWith(".png")) {
					mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_img);
					webUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/JPG2PDF?MD=adof";
					mLeftTv.setText(R.string.fx_string_pdf365_transfer_img_to_pdf);
					fileTransferTypeStr = "JPG2PDF";
				} else {
					// An unsupported extension empties the path; the permission callback then
					// shows the file-type error and finishes.
					filePathStr = "";
				}
			}
		} else if (action != null && Intent.ACTION_SEND.equals(action)) {
			filePathStr = AppFileUtil.getFilePath(this,mIntent);
			if (filePathStr != null && !"".equals(filePathStr)) {
				if (filePathStr.toLowerCase().endsWith(".doc") || filePathStr.toLowerCase().endsWith(".docx")) {
					mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_word);
					webUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/Word2PDF?MD=adsf";
					mLeftTv.setText(R.string.fx_string_pdf365_transfer_word_to_pdf);
					fileTransferTypeStr = "Word2PDF";
				} else if (filePathStr.toLowerCase().endsWith(".xls") || filePathStr.toLowerCase().endsWith(".xlsx")) {
					mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_excel);
					webUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/Excel2PDF?MD=adsf";
					mLeftTv.setText(R.string.fx_string_pdf365_transfer_excel_to_pdf);
					fileTransferTypeStr = "Excel2PDF";
				} else if (filePathStr.toLowerCase().endsWith(".ppt") || filePathStr.toLowerCase().endsWith(".pptx")) {
					mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_ppt);
					webUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PPT2PDF?MD=adsf";
					mLeftTv.setText(R.string.fx_string_pdf365_transfer_ppt_to_pdf);
					mLeftTv.setText(R.string.fx_string_pdf365_transfer_ppt_to_pdf);
					fileTransferTypeStr = "PPT2PDF";
				} else if (filePathStr.toLowerCase().endsWith(".jpg") ||
						filePathStr.toLowerCase().endsWith(".bmp") ||
						filePathStr.toLowerCase().endsWith(".jpeg") ||
						filePathStr.toLowerCase().endsWith(".gif") ||
						filePathStr.toLowerCase().endsWith(".png")) {
					mFileTypeImg.setImageResource(R.drawable._84000_fx_pdf365_upload_transfer_icon_img);
					webUrl = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/JPG2PDF?MD=adsf";
					mLeftTv.setText(R.string.fx_string_pdf365_transfer_img_to_pdf);
					fileTransferTypeStr = "JPG2PDF";
				} else {
					filePathStr = "";
				}
			}
		}
	}

	/**
	 * Runs when the path came in through the FILE_PATH extra: it shows the error-page toast and
	 * finishes the activity.
	 */
	private void setImageIconAndUrl() {
		AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
		finish();
	}

	/**
	 * Returns the text between the last '/' and the last '.', so "/sdcard/a/report.v2.docx" gives
	 * "report.v2". A name with no dot makes substring throw, and the catch returns "".
	 */
	private String getFileName(){
		try{
			String fileName = "";
			if(StringUtil2.isNotEmpty(filePathStr)){
				fileName = filePathStr.substring(filePathStr.lastIndexOf("/")+1,filePathStr.lastIndexOf("."));
			}
		    return fileName;			
		}catch(Exception e){
			 LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			 return "";
		}
	}

	private String getFilePath(){
		return filePathStr;
	}
	
	/**
	 * Returns the formatted size, or "0" when the file is missing or when a null path makes the
	 * File constructor throw.
	 */
	private String getFileSize(){
		try{
			String fileSize = "0";
			File file = new File(filePathStr);
			if(file.exists()){
				fileSize = AppFileUtil.getFormatSize(file.length());
			}
			return fileSize;	
		}catch(Exception e){
			 LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			 return "0";
		}
	}
	
	/**
	 * Reads the account ticket, then asks the SSO endpoint on a worker thread for a token, with a
	 * 6-second connect timeout. A reply that parses as JSON with ret 200 and a non-empty "obj"
	 * sends SUCCESS; every other outcome (no network, empty body, other ret, missing key, error,
	 * cancel) sends FAIL to mHandler, which does the loading on the main thread.
	 */
	private void doCreateToken() {
		try {
			if (AppCore.getInstance().isNetworkAvailable()) {
				tgtStr = "";
				tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
				new Thread() {
					public void run() {
						try {
							String url = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_application_webview_notlogin");
							RequestParams params = ApiUtil.buildRequestParams(url);
							params.addParameter("tgt", tgtStr);
							params.setConnectTimeout(6000);
							org.xutils.x.http().get(params,
									new Callback.CommonCallback<String>() {
										@Override
										public void onSuccess(String result) {
											try {
												if (StringUtil2.isNotEmpty(result)) {
													JSONTokener jsonParser = new JSONTokener(result);
													// A body that is not a JSON object fails the cast,
													// and a missing "ret" or "obj" makes the getter
													// throw; the catch below turns both into FAIL.
													JSONObject mainData = (JSONObject) jsonParser.nextValue();
													int ret = mainData.getInt("ret");
													tokenStr = mainData.getString("obj");
													if (ret == 200 && StringUtil2.isNotEmpty(tokenStr)) {
														mHandler.sendEmptyMessage(CREATE_TOKEN_SUCCESS);
													}else{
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
											mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
										}

										@Override
										public void onCancelled(Callback.CancelledException cex) {
											mHandler.sendEmptyMessage(CREATE_TOKEN_FAIL);
										}

										// Nothing is needed here because onSuccess, onError and
										// onCancelled each send a message already.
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
				// Offline, the token step is skipped, and the FAIL path loads tempWebUrl as it is.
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
			// Clearing fails quietly: an exception here is only logged, so the layout setup above
			// stays in effect.
			clearWebViewCache(mWebView);
		} catch (Exception e) {
			LogUtil.log("fx_webview", "清除缓存失败");
		}
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void initHead() {
		head = findViewById(R.id.activity_webview_head_ll);
		head.setVisibility(View.GONE);
		RelativeLayout headWhole_RL = (RelativeLayout) head
				.findViewById(R.id.common_head_whole_rl);
		LinearLayout rightLL= (LinearLayout) head
				.findViewById(R.id.common_head_right_ll);
		rightLL.setVisibility(View.GONE);
		TextView centerTitle = (TextView) head
				.findViewById(R.id.common_head_center_title);
		centerTitle.setVisibility(View.GONE);
		ImageButton leftBtn = (ImageButton) head
				.findViewById(R.id.common_head_left_btn);
		leftBtn.setImageDrawable(AppCore.getInstance().getAppContext().getResources().getDrawable(R.drawable._30500_rd_sg_back_selector));
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every upload message except progress resets the bar to 0, so a value above 0
				// means an upload has reported progress and has not finished.
				if(mUploadProgressBar.getProgress()>0){
					showUploadExitDialog();
				}else{
					chooseJumpTypeDialog(true);
				}
			}
		});
		
		mLeftTv = (TextView) head.findViewById(R.id.common_head_left_tv);
		mLeftTv.setText("");
	}

	@Override
	public void initData() {
		mFileNameTxt.setText(getFileName());
		mFileSizeTxt.setText(getFileSize());
	}
	
	/**
	 * Sets up the WebView, installs its clients and the JS bridge, loads the URL, and then queues
	 * sendFilePath with the file path. Every caller goes through here, so the clients and bridge
	 * are reinstalled on each load.
	 */
	private void loadWebvieUrl(String url) {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 启用了Application缓存.
		String appCachePath = getFilesDir().getAbsolutePath() + "/webcache";
		mWebView.getSettings().setDatabasePath(appCachePath);
		mWebView.getSettings().setAppCachePath(appCachePath);
		mWebView.getSettings().setAppCacheEnabled(true);
		// ----- 适应屏幕 -----
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// ----- 设置缩放动作 -----
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(true);
		// ----- 设置是否允许访问文件数据 -----
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		// WebSettings.LOAD_DEFAULT:根据HTTP头判断是否从网络获取数据。
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 开启 DOM storage API 功能
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		mWebView.setDownloadListener(this);
		// Exposes the @JavascriptInterface methods of JsInterface to page script under the global
		// name AndroidWebView.
		mWebView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				isJsFastClick = false;
				if (url.startsWith("weixin://wap/pay?")) // 如果是微信支付
				{
					try {
						Intent in = new Intent();
						in.setAction(Intent.ACTION_VIEW);
						in.setData(Uri.parse(url));
						startActivity(in);
					} catch (Exception e) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
						e.printStackTrace();
						AppCore.getInstance().getToast().showToast("请检查微信是否安装登录");
					}
					return true;
				} else if (url.contains("alipays://platformapi")) // 如果是支付宝支付
				{
					try {
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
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
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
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
						// The intent parsed from the URL gets the BROWSABLE category and loses its
						// explicit component and selector, so it resolves only through its action,
						// data and categories.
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
				// Any URL that matches none of the patterns stays inside the WebView.
				return false;
			
			}
			
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Load errors hide the progress bar and clear the debounce flag so the page can
				// call the bridge again; this variant also blanks the header text.
				super.onReceivedError(view, request, error);
				isJsFastClick = false;
				progressBar.setVisibility(View.GONE);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mLeftTv.setText("");
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
				super.onReceivedHttpError(view, request, error);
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
				// 证书无效时不继续加载
				handler.cancel();
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			// 显示网页进度条
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				isJsFastClick = false;
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					mLeftTv.setText(""+webtitle);
				} else {
					if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
						tempWebUrl = mWebView.getUrl();
					}
					mLeftTv.setText("");
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}

			}

			// 获取网页标题
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				webtitle = title;
			}

			//<input type=file>
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				// The openFileChooser overloads keep the single-Uri callback for onActivityResult
				// to answer with the chosen Uri or null.
				mFileUploadCallbackFirst = uploadMsg;
				openFile();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				mFileUploadCallbackFirst = uploadMsg;
				openFile();
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mFileUploadCallbackFirst = uploadMsg;
				openFile();
			}

			@SuppressLint("NewApi")
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Returning true tells the WebView that this activity will answer the callback,
				// which onActivityResultAboveL does with the chosen Uris or null.
				mFileUploadCallbackSecond = filePathCallback;
				openFile();
				return true;
			}
		});
		// The sendFilePath call is queued right after the page load, and String.valueOf turns a
		// null path into the text "null".
		mWebView.loadUrl(url);
		// 转义路径中的引号和反斜杠，避免破坏脚本
		String escapedPath = String.valueOf(filePathStr).replace("\\", "\\\\").replace("'", "\\'");
		mWebView.loadUrl("javascript:sendFilePath('"+escapedPath+"')");
	}


    /**
     * Opens the system chooser for any openable content; the result comes back to onActivityResult
     * under FILECHOOSER_RESULTCODE.
     */
    private void openFile() {
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("*/*");
		startActivityForResult(Intent.createChooser(fileChooserIntent, "File Browser"), FILECHOOSER_RESULTCODE);
    }

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack() ) {
			if(mWebView.getUrl().equals(webUrl)){
				super.onBackPressed();
			}else{
				mWebView.goBack();
			}
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			if(StringUtil2.isEmpty(webUrl)){
				chooseJumpTypeDialog(true);
				return true;
			}
			
			if(mWebView.getUrl().equals(webUrl)){
				chooseJumpTypeDialog(true);
			}else{
				// 返回键退回
				mWebView.goBack();
			}
			return true;
		}
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if(mUploadProgressBar.getProgress()>0){
			showUploadExitDialog();
		}else{
			chooseJumpTypeDialog(true);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		isJsFastClick = false;

		try {
			super.onActivityResult(requestCode, resultCode, intent);
			// 7006 is the request code that jumpVipLogin and jumpVipWebView use, and 7005 is the
			// result code checked on return; together they resume the flow just as the VIP
			// broadcast does.
			if(requestCode == 7006 && resultCode==7005){
				if(StringUtil2.isEmpty(filePathStr)){
					showPdf365();
				}else{
					doUploadFileTask();
				}
			}else if (requestCode == FILECHOOSER_RESULTCODE) {
				// A chooser result with no stored callback cannot reach the page, so the page is
				// reloaded from tempWebUrl.
				if (mFileUploadCallbackFirst == null && mFileUploadCallbackSecond == null) {
					AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
					mWebView.loadUrl(tempWebUrl);
					return;
				}
				// A cancelled chooser or a missing intent gives null, which tells the page that no
				// file was chosen.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				// The Uri[] callback is checked first, and each callback is set to null after use
				// so the next chooser request stores a fresh one.
				if (mFileUploadCallbackSecond != null) {
					// Android L (API 21) +
					onActivityResultAboveL(requestCode, resultCode, intent);
				} else if (mFileUploadCallbackFirst != null) {
					mFileUploadCallbackFirst.onReceiveValue(result);
					mFileUploadCallbackFirst = null;
				} else if (mFileUploadCallbackFirst == null && mFileUploadCallbackFirst == null) {
					AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
					mWebView.loadUrl(tempWebUrl);
				}
			} else {
				// Any other result reloads tempWebUrl and answers a pending chooser callback with
				// null.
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

	/**
	 * Builds the Uri array for onShowFileChooser: multi-select results come from ClipData, and a
	 * non-null data string then replaces the array with that single Uri. The callback always
	 * receives results, which is null when the user cancels, and is then cleared.
	 */
	@TargetApi(21)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		try {
			if (requestCode != FILECHOOSER_RESULTCODE || mFileUploadCallbackSecond == null) {
				if (requestCode == FILECHOOSER_RESULTCODE || mFileUploadCallbackSecond != null) {
					
				}else{
					AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
					mWebView.loadUrl(tempWebUrl);
				}
				return;
			}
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
					// Example: picking 3 files fills three entries from ClipData, but if the
					// intent also carries a data string, the array becomes just that one Uri.
					if (dataString != null)
						results = new Uri[] { Uri.parse(dataString) };
				} else {
					AppCore.getInstance().getToast().showToast("无法获取文件路径，请重试");
					mWebView.loadUrl(tempWebUrl);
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
	
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	/**
	 * When the VIP broadcast arrives and the account now reports VIP, the flow resumes just as
	 * after a 7006 result. When the not-VIP broadcast arrives and the account still reports not
	 * VIP, the exit dialog opens.
	 */
	class Broadcasts extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("BROADCAST_ACTION_VIP".equals(action)) {
				if(AppCore.getInstance().getConnectAccount().isVip()){
					if(StringUtil2.isEmpty(filePathStr)){
						showPdf365();
					}else{
						doUploadFileTask();
					}
				}
			} else if ("BROADCAST_ACTION_ISNOT_VIP".equals(action)) {
				if(!AppCore.getInstance().getConnectAccount().isVip()){
					chooseJumpTypeDialog(true);  
				}
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * True for any URL containing "platformapi/startapp". Above API 23 it is also true when both
	 * words appear anywhere, so "x/platformapi?a=startapp" matches there but not on older
	 * versions.
	 */
	public boolean parseScheme(String url) {
		try {
			if (url.contains("platformapi/startapp")) {
				return true;
			} else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
				// Android 7.0+
				if (url.contains("platformapi") && url.contains("startapp")) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			return false;
		}
	}

    /**
     * When isOuterOpen is set, a dialog lets the user leave all screens or go to the
     * PermissionActivity component named by class name. The dialog can only be dismissed without a
     * choice when the account is VIP and needs no login. Otherwise the activity finishes at once
     * after posting a ConfigHolder event. Every path cancels a running upload first.
     */
    private void chooseJumpTypeDialog(boolean isClickBackBtn) {
		boolean canCancel = AppCore.getInstance().getConnectAccount().isVip() && !AppCore.getInstance().getConnectAccount().isLoginRequired();
		if(isOuterOpen){
	    	final CommonDialog rmDialog = new CommonDialog(this);
	    	rmDialog.setTitle(R.string.fx_string_information);
			rmDialog.applyDefaultStyle();
	    	rmDialog.getPromptView().setText(R.string.fx_string_pdf365_transfer_exit);
	    	rmDialog.getOkButton().setText(R.string.fx_string_pdf365_transfer_exit_exit);
			rmDialog.getOkButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe",R.color.ui_color_blue_ff19b5fe));
			rmDialog.getCancelButton().setTextColor(AppResource.getColor2("ui_color_blue_ff19b5fe",R.color.ui_color_blue_ff19b5fe));
	    	rmDialog.getPromptView().setGravity(Gravity.CENTER_HORIZONTAL);
	    	rmDialog.getCancelButton().setText(R.string.fx_string_pdf365_transfer_exit_stay);
	    	rmDialog.getInputView().setVisibility(View.GONE);
			rmDialog.getDialog().setCancelable(canCancel);
			rmDialog.show();
	    	rmDialog.getOkButton().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					rmDialog.dismiss();
					// The upload is cancelled before the activity finishes, so the request does
					// not keep running after the screen is gone.
					if (xutilsPost != null) {
						xutilsPost.cancel();
					}
					clearWebViewCache(mWebView);
					AppMain.instance.finishAllActivities();
					finishActivity();
				}
	    	});
	    	rmDialog.getCancelButton().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if (xutilsPost != null) {
						xutilsPost.cancel();
					}
					rmDialog.dismiss();
					clearWebViewCache(mWebView);
					Intent intent = new Intent();
					// The target activity is named as a string with the app's own package, so a
					// rename of that class only fails at run time, when startActivity is called.
					intent.setComponent(new ComponentName(getPackageName(),"com.ralderia.home.imp.PermissionActivity"));
					intent.setAction(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finishActivity();
				}
	    	});
		}else{
			if (xutilsPost != null) {
				xutilsPost.cancel();
			}
			clearWebViewCache(mWebView);
			EventBus.getDefault().post(new ConfigHolder());
			finishActivity();
		}
    }

	/**
	 * Asks whether to cancel the running upload, and cannot be dismissed with a tap outside.
	 * Confirming cancels it, posts a ConfigHolder event and opens the exit dialog; staying leaves
	 * the upload running.
	 */
	private void showUploadExitDialog() {
		final CommonDialog rmDialog = new CommonDialog(this);
		rmDialog.setTitle(R.string.fx_string_information);
		rmDialog.getPromptView().setText(R.string.fx_string_pdf365_transfer_fileupload_exit);
		rmDialog.getInputView().setVisibility(View.GONE);
		rmDialog.getDialog().setCancelable(false);
		rmDialog.show();
		rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (xutilsPost != null) {
					xutilsPost.cancel();
				}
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
			public void onClick(View arg0) {
				rmDialog.dismiss();
			}
		});
	}

    /**
     * Shows the web layout and opens tempWebUrl. Conversion pages are built from the url_pdfio
     * value, which is also filterUrl1, so they go through doCreateToken to open signed in; other
     * http or https URLs load directly, and anything else only shows the error toast.
     */
    private void showPdf365(){
    	mFileUploadLayout.setVisibility(View.GONE);
		mFileUploadResultLayout.setVisibility(View.GONE);
		mWebViewLayout.setVisibility(View.VISIBLE);
    	
		if(StringUtil2.isNotEmpty(tempWebUrl)){
			if (tempWebUrl!= null && (tempWebUrl.contains(filterUrl1) || tempWebUrl.contains(filterUrl2) || tempWebUrl.contains(filterUrl3))) {
				doCreateToken();
			} else {
				try {
					if(StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))){
						loadWebvieUrl(tempWebUrl);
					}else{
						AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
					}
				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
					AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
				}
			}
		}else{
			AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
		}
	}

	/**
	 * Requests write-storage access. On grant, and only when every permission in
	 * REQUIRED_PERMISSIONS is also held, it classifies the file and branches on the account state.
	 * A denial that can still show a rationale gets a dialog that asks again, and a permanent
	 * denial gets one that opens the app's settings page. The error and completion handlers do
	 * nothing.
	 */
	private void initRxPermission(final Intent mIntent) {
		RxPermissions mPermissionRequest = new RxPermissions(this);
		mPermissionRequest.setLogging(false);
		mPermissionRequest.requestEach(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.subscribe(new Consumer<Permission>() {
					@Override
					public void accept(Permission permissionResult) {
						if (permissionResult.granted) {
							//允许
							if (PermissionUtil.getDeniedPermissions(mActivity).length == 0 && pub.devrel.easypermissions.EasyPermissions.hasPermissions(mActivity, PermissionUtil.REQUIRED_PERMISSIONS)) {
								try {
									if (isShowHead) {
										head.setVisibility(View.VISIBLE);
									} else {
										head.setVisibility(View.GONE);
									}
									try {
										// A path from the FILE_PATH extra goes to
										// setImageIconAndUrl, and only intent-delivered files are
										// classified.
										if (StringUtil2.isEmpty(filePathStr)) {
											checkFileType(mIntent);
										} else {
											setImageIconAndUrl();
										}
										if (!StringUtil2.isNotEmpty(filePathStr)) {
											AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("string_zaltero_file_type_error", R.string.string_zaltero_file_type_error));
											finishActivity();
											return;
										}
										// tempWebUrl starts as the conversion page that
										// checkFileType chose, and the token and reload steps read
										// it from here.
										tempWebUrl = webUrl;
									} catch (Exception e) {
										LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
										e.printStackTrace();
										AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
									}
									initData();
									// Three account states: login required opens the login screen
									// for a 7006 result, logged in but not VIP runs the VIP check,
									// and VIP goes on to upload, or to showPdf365 when there is no
									// file.
									if(AppCore.getInstance().getConnectAccount().isLoginRequired()){
										jumpVipLogin();
									}else if(!AppCore.getInstance().getConnectAccount().isLoginRequired() && !AppCore.getInstance().getConnectAccount().isVip()){
										//VIP鉴权
										doGetVipInfoTask();
									}else if(!AppCore.getInstance().getConnectAccount().isLoginRequired() && AppCore.getInstance().getConnectAccount().isVip()){
										if(StringUtil2.isEmpty(filePathStr)){
											showPdf365();
										}else{
											doUploadFileTask();
										}
									}
								} catch (Exception e) {
									// Any failure during setup clears the WebView cache, shows the
									// error toast, posts a ConfigHolder event and closes the
									// activity.
									LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
									clearWebViewCache(mWebView);
									AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
									try {
										EventBus.getDefault().post(new ConfigHolder());
									} catch (Exception ex) {
										LogUtil.log("Exception", "报错啦1！！！" + getClass() + ex.getMessage());
									}
									finishActivity();
								}
							}
						} else {
							if (permissionResult.shouldShowRequestPermissionRationale) {
								//拒绝
								final CommonDialog rmDialog = new CommonDialog(mActivity);
								rmDialog.setTitle(R.string.fx_string_power_check_title);
								rmDialog.getPromptView().setText(R.string.fx_string_power_sd_check_apply);
								rmDialog.getInputView().setVisibility(View.GONE);
								rmDialog.getCancelButton().setVisibility(View.GONE);
								rmDialog.getOkButton().setText("允许");
								rmDialog.getDialog().setCancelable(false);
								rmDialog.show();

								rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										rmDialog.dismiss();
										// Asking again restarts the whole request, so a later
										// grant runs the full setup above.
										initRxPermission(mIntent);
									}
								});
							} else {
								//---------------------------------再次提醒-----------------------------------------------
								final CommonDialog rmDialog = new CommonDialog(mActivity);
								rmDialog.setTitle(R.string.fx_string_power_check_title);
								rmDialog.getPromptView().setText(R.string.fx_string_power_sd_setting_apply);
								rmDialog.getInputView().setVisibility(View.GONE);
								rmDialog.getCancelButton().setVisibility(View.GONE);
								rmDialog.getOkButton().setText("设置");
								rmDialog.getDialog().setCancelable(false);
								rmDialog.show();

								rmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										rmDialog.dismiss();
										Intent intentSetting = new Intent();
										intentSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										// From API 9 the app's details page is opened through its
										// package URI; older versions use the legacy settings
										// activity with the package name as an extra.
										if (AppConfig.SDK_INT >= 9) {
											intentSetting.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
											Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
											intentSetting.setData(uri);
										} else if (AppConfig.SDK_INT <= 8) {
											intentSetting.setAction(Intent.ACTION_VIEW);
											intentSetting.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
											intentSetting.putExtra("com.android.settings.ApplicationPkgName", mActivity.getPackageName());
										}
										mActivity.startActivity(intentSetting);
									}
								});
							}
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

	public void finishActivity() {
		// overridePendingTransition is called right after finish so the slide-right animation
		// applies to this exit.
		mActivity.finish();
		overridePendingTransition(R.anim.activity_to_activity_push_right_in, R.anim.activity_to_activity_push_right_out);
	}

	private void jumpVipWebView() {
		// The MD suffix follows the same VIEW/SEND split as checkFileType, and the 7006 request
		// code brings the result back to onActivityResult.
		Intent intent = new Intent(mActivity, WebViewVipActivity.class);
		if(Intent.ACTION_VIEW.equals(mIntent.getAction())){
			intent.putExtra(APPLICATION_URL, ApiUtil.getVipUrl()+"&MD=adof");
		}else{
			intent.putExtra(APPLICATION_URL, ApiUtil.getVipUrl()+"&MD=adsf");
		}
		intent.putExtra(APPLICATION_SHOW_HEAD, true);
		startActivityForResult(intent, 7006);
	}

	private void jumpVipLogin() {
		// Records mode 4 for VIEW intents and 5 for anything else before opening the login screen
		// for a 7006 result.
		if(Intent.ACTION_VIEW.equals(mIntent.getAction())){
			AppCore.getInstance().setPdfMode(4);
		}else{
			AppCore.getInstance().setPdfMode(5);
		}
		Intent i_mall = new Intent(mActivity, VipLoginActivity.class);
		i_mall.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
		startActivityForResult(i_mall, 7006);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtil.log("pdf365word","保存数据");
		outState.putString("tempWebUrl",tempWebUrl);
		outState.putString("webUrl",webUrl);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		LogUtil.log("pdf365word","回复");
		if (savedInstanceState == null)
			return;
		tempWebUrl = savedInstanceState.getString("tempWebUrl");
		webUrl = savedInstanceState.getString("webUrl");
	}

	/**
	 * Checks the "pdfio" rights through VipManager. Code 10000 marks the account VIP, stores
	 * expire_time ("" if absent) and continues if the account then reports VIP; 10001 marks it not
	 * VIP and stores the not-VIP tip as its valid time; 10001, 10002 and a failed 10000 all open
	 * the VIP page. Other codes are ignored.
	 */
	private void doGetVipInfoTask(){
		Log.i("ssc_vip","VIP会员鉴权中...");
		VipManager.getInstance().checkVipRights(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 10000: // 是会员
						AppCore.getInstance().getConnectAccount().setVipStatus(true);
						vipValidTime = msg.getData().getString("expire_time", "");
						AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
						AppCore.getInstance().getConnectAccount().setSignOut(signOut);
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
					case 10001:// 不是会员
						AppCore.getInstance().getConnectAccount().setVipStatus(false);
						AppCore.getInstance().getConnectAccount().setVipValidTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
						jumpVipWebView();
						break;
					case 10002:// 鉴权失败
						jumpVipWebView();
						break;
				}
			}
		}, "pdfio");
	}

	/**
	 * Switches to the result layout. Type 1 is the size limit, 2 and 3 are upload errors, and 4 is
	 * a missing file; only type 3 shows the retry link. Any other value leaves the previous tip
	 * text in place.
	 */
	private void showUploadResultTip(int tipType){
		mFileUploadLayout.setVisibility(View.VISIBLE);
		mFileUploadingLayout.setVisibility(View.GONE);
		mWebViewLayout.setVisibility(View.GONE);
		mFileUploadResultLayout.setVisibility(View.VISIBLE);
		mLeftTv.setText(AppCore.getInstance().getAppContext().getString(R.string.fx_string_sp16_uploadfile_title));
		
		if(tipType == 1){
			mFileUploadTipTxt.setVisibility(View.VISIBLE);
			mFileUploadRetryTxt.setVisibility(View.GONE);
			mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_over_100",R.string.fx_string_sp16_uploadfile_over_100));
		}else if(tipType == 2){
			mFileUploadTipTxt.setVisibility(View.VISIBLE);
			mFileUploadRetryTxt.setVisibility(View.GONE);
			mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error0",R.string.fx_string_sp16_uploadfile_error0));
		}else if(tipType == 3){
			mFileUploadTipTxt.setVisibility(View.VISIBLE);
			mFileUploadRetryTxt.setVisibility(View.VISIBLE);
			mFileUploadTipTxt.setText(AppResource.getAppStringRes("fx_string_sp16_uploadfile_error1",R.string.fx_string_sp16_uploadfile_error1));
		}else if(tipType == 4){
			mFileUploadTipTxt.setVisibility(View.VISIBLE);
			mFileUploadRetryTxt.setVisibility(View.GONE);
			mFileUploadTipTxt.setText(AppResource.getAppStringRes("cloud_file_no_exist",R.string.cloud_file_no_exist));
		}
	}
	
	/**
	 * Page script calls these methods through the AndroidWebView name. Each call is ignored while
	 * AppUtil reports a repeated click or the debounce flag is set, and view work is posted to
	 * mWebView so it runs on the UI thread.
	 */
	public class JsInterface {  
		  
		public Context mContext;  
		  
		public JsInterface(Context mContext) {  
			this.mContext = mContext;  
		}
		
		@JavascriptInterface
		public void closeWebView(String str) {
			// The first accepted call sets the flag, so a second call is ignored until onResume, a
			// page event or an activity result clears it.
			if(AppUtil.isRepeatedClick() || isJsFastClick){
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
		public void closeCurrentWebView(String str) {
			if(AppUtil.isRepeatedClick() || isJsFastClick){
				isJsFastClick = true;
				return;
			}
			isJsFastClick = true;
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					if(mWebView.getUrl().equals(webUrl)){
						chooseJumpTypeDialog(true);
					}else{
						mWebView.goBack();
					}
				}
			});
		}
		
		@JavascriptInterface
		public String webviewRegistOrLogin(String str) {
			if(AppUtil.isRepeatedClick() || isJsFastClick){
				isJsFastClick = true;
				return null;
			}
			isJsFastClick = true;
			if(StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))){
				return zalteroStr;
			}else{
				try{
					mWebView.post(new Runnable() {
						@Override
						public void run() {
							if (StringUtil2.isNotEmpty(mWebView.getUrl())) {
								tempWebUrl = mWebView.getUrl();
							}
								if (!StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
									try {
										tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
										// Up to four checks, from i = 0 to 3: each one without a
										// ticket reads it again and sleeps 300 ms, on the UI
										// thread, so the loop can wait 1,200 ms in all. A ticket
										// found on any check starts doCreateToken and ends the
										// loop.
										for (int i = 0; i <= 3; i++) {
											if (!StringUtil2.isNotEmpty(tgtStr)) {
												tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
												Thread.sleep(300);
											} else {
												doCreateToken();
												break;
											}
										}
									} catch (Exception e) {
										LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
									}
									if (StringUtil2.isEmpty(tgtStr) && AppCore.getInstance().getConnectAccount().isLoginRequired()) {
										if(Intent.ACTION_VIEW.equals(mIntent.getAction())){
											AppCore.getInstance().setPdfMode(4);
										}else{
											AppCore.getInstance().setPdfMode(5);
										}
										Intent i_mall = new Intent(mActivity, VipLoginActivity.class);
										i_mall.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
										mActivity.startActivityForResult(i_mall,7006);
									}
								}
						}
					});
				}catch (Exception e){
					// If queuing the task fails, the same ticket wait and login fallback run on
					// the calling thread instead.
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
					e.printStackTrace();

					try {
						tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
						for (int i = 0; i <= 3; i++) {
							if (!StringUtil2.isNotEmpty(tgtStr)) {
								tgtStr = AppCore.getInstance().getConnectAccount().getTgt();
								Thread.sleep(300);
							} else {
								doCreateToken();
								break;
							}
						}
					} catch (Exception ex) {
						LogUtil.log("Exception", "报错啦1！！！" + getClass() + ex.getMessage());
					}

					if (StringUtil2.isEmpty(tgtStr) && AppCore.getInstance().getConnectAccount().isLoginRequired()) {
						if(Intent.ACTION_VIEW.equals(mIntent.getAction())){
							AppCore.getInstance().setPdfMode(4);
						}else{
							AppCore.getInstance().setPdfMode(5);
						}
						Intent i_mall = new Intent(mActivity, VipLoginActivity.class);
						i_mall.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 7006);
						mActivity.startActivityForResult(i_mall,7006);
					}
				}				
				return zalteroNetStr;
			}
		}
		
		@JavascriptInterface
		public void webviewLogOut(String url) {
			if(AppUtil.isRepeatedClick() || isJsFastClick){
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
	
	@SuppressLint("InlinedApi")
	public void sendInfoToJs(View view) {
	}
	
	private void addAgent(){
		if (StringUtil2.isNotEmpty(webUrl)) {
			if(webUrl!= null && webUrl.contains("?")){
				if(!webUrl.contains("agent=")){
					try{
						webUrl += "&agent=" + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
				}
			}else{
				if(!webUrl.contains("agent=")){
					try{
						webUrl += "?agent=" + URLEncoder.encode(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()), "utf-8");
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Built when the activity is constructed on the main thread, so token results from the network
	 * callbacks are handled on the UI thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// Builds the SSO login URL with the token and the URL-encoded tempWebUrl as service.
			// After a successful upload, agent, fileInfo and usrId are appended to the service URL
			// first, but only when tempWebUrl has no "service=". uploadSuccessStr is then cleared,
			// so a later token result loads the plain login URL.
			case CREATE_TOKEN_SUCCESS:
				try {
					if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
						String url = ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl, "utf-8");
						if(StringUtil2.isNotEmpty(uploadSuccessStr)){
							if(tempWebUrl!= null && tempWebUrl.contains("?")){
								if(!tempWebUrl.contains("service=")){
									loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl+"&agent="+AppCore.getInstance().getUmengChannel(
											AppCore.getInstance().getAppContext())+"&fileInfo="+uploadSuccessStr+"&usrId="+AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
								}
							}else{
								if(!tempWebUrl.contains("service=")){
									loadWebvieUrl(ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/" + ConfigUtil.getValue("url_sso_login_path") + "?token=" + tokenStr + "&service=" + URLEncoder.encode(tempWebUrl+"?agent="+AppCore.getInstance().getUmengChannel(
											AppCore.getInstance().getAppContext())+"&fileInfo="+uploadSuccessStr+"&usrId="+AppCore.getInstance().getConnectAccount().getUserId(), "utf-8"));
								}
							}
							uploadSuccessStr = "";
						}else{
							loadWebvieUrl(url);
						}
					} else {
						AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
					}
				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
					AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
				}
				break;
			// Without a token the page is loaded as it is, so it opens without the SSO login.
			case CREATE_TOKEN_FAIL:
				try{
					if (StringUtil2.isNotEmpty(tempWebUrl) && (tempWebUrl.contains("http:") || tempWebUrl.contains("https:"))) {
						loadWebvieUrl(tempWebUrl);
					}else{
						AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
					}
				}catch(Exception e){
					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
					AppCore.getInstance().getToast().showToast(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_errpage", R.string.fx_string_errpage));
				}
				break;
			// Same branches as doGetVipInfoTask's 10000, 10001 and 10002 cases, but these codes
			// arrive through mHandler, with vipValidTime holding the value stored last.
			case ZALTERO_VIP_SUCCESS:
				AppCore.getInstance().getConnectAccount().setVipStatus(true);
				AppCore.getInstance().getConnectAccount().setVipValidTime(vipValidTime);
				AppCore.getInstance().getConnectAccount().setSignOut(signOut);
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
			case ZALTERO_VIP_OVERTIME:
				AppCore.getInstance().getConnectAccount().setVipStatus(false);
				AppCore.getInstance().getConnectAccount().setVipValidTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
				jumpVipWebView();
				break;
			case ZALTERO_VIP_FAIL:
				jumpVipWebView();
				break;
			}
		}
	};

}
