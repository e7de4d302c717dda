/*
 * Base for the app's activities: on creation it records device and app version details into public
 * string fields, and it offers two independent loading dialogs, a platform ProgressDialog and a
 * CustomProgressDialog, each kept in its own field and reused while set. Subclasses supply head,
 * view and data setup through three abstract methods. setWindowSize resizes the custom dialog, so
 * startProgressDialog must run before it. clearWebViewCache wipes cookies, caches, cache folders
 * and databases for a given WebView.
 */
package com.ralderia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.module.connectpdf.account.AccountPrefs;
import com.ralderia.view.dialog.CustomProgressDialog;
import com.readdle.PDFExpert5.R;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.lang.reflect.Field;

public abstract class BaseActivity extends Activity {


	/**
	 * Appended to the files directory path to name a folder that clearWebViewCache deletes.
	 */
	protected static final String APP_CACAHE_DIRNAME = "/webcache";
	/**
	 *  webview缓存目录
	 */
	protected static final String WEBVIEW_CACHE_DIRNAME = "/webviewCache";

	protected String uploadSuccessStr = "";
	
    public abstract void initHead(); 
	public abstract void initView();
	public abstract void initData();
	public ProgressDialog mProgressDialog;
	public CustomProgressDialog progressDialog;
	/**
	 * All six info fields start empty and keep that value when collectDeviceInfo fails before
	 * assigning them.
	 */
	public String model = "";//手机型号
    public String manufacture = "";//手机品牌
    public String versionName = "";//应用程序当前版本名称
    public String versionCode = "";//应用程序当前版本号
    public String androidSystem = "";//手机操作系统版本
    public String deviceUniqueId = "";//设备的唯一标识
    
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs right after the platform setup, so the info fields are filled before any subclass
		// code that follows its own super call.
		collectDeviceInfo();
	}
	
	public void showProgressDialog(String message){
		try {
			// The dialog is built and given its message only once, so a later call with another
			// message still shows the first text.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(BaseActivity.this, R.style.Theme_progress_dialog);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMessage(message);
			}
			// Skips show when the activity is finishing or the dialog is already up, so repeated
			// calls do not show it again.
			if (!this.isFinishing() && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！"+this.getClass()+e.getMessage());
			e.printStackTrace();
		}
	}

	public void dismissProgressDialog(){
		try {
			// The field is kept after dismissal, so the next showProgressDialog reuses the same
			// dialog.
			if (!this.isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！"+this.getClass()+e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void startProgressDialog(String message,Drawable mLoadingDrawable) {
		try {
			// Message and drawable are applied only when a new dialog is created;
			// stopProgressDialog clears the field so the next start takes new values.
			if (progressDialog == null) {
				progressDialog = CustomProgressDialog.create(this);
				progressDialog.setMessage(message);
				progressDialog.setLoadingDrawable(mLoadingDrawable);
			}
			// Unlike showProgressDialog there is no isShowing check; show is called again on an
			// existing dialog.
			if (!this.isFinishing()) {
				progressDialog.show();
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！"+this.getClass()+e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void stopProgressDialog() {
		try {
			// While the activity is finishing, the dialog is neither dismissed nor cleared, so the
			// field keeps its reference.
			if (progressDialog != null && !this.isFinishing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！"+this.getClass()+e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void setWindowSize(String windowSize) {
		
		// progressDialog must be non-null here, which holds between startProgressDialog and
		// stopProgressDialog; otherwise this line throws.
		Window dialogWindow = progressDialog.getWindow();
		Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		dialogWindow.setGravity(Gravity.CENTER);
		// windowSize is compared with three string resources; each match sets 60% of display
		// height and 70% of width, e.g. a display 1080 wide and 1920 high gives height
		// (int)(1920*0.6)=1152 and width (int)(1080*0.7)=756, while any other value leaves the
		// size as it was.
		if(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_control_pc_progress_small_size).equals(windowSize)){
			lp.height = (int) (d.getHeight() * 0.6); // 高度设置为屏幕的0.6
			lp.width = (int) (d.getWidth() * 0.7); // 宽度设置为屏幕的0.7
		}else if(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_control_pc_progress_middle_size).equals(windowSize)){
			lp.height = (int) (d.getHeight() * 0.6); // 高度设置为屏幕的0.6
			lp.width = (int) (d.getWidth() * 0.7); // 宽度设置为屏幕的0.7
		}else if(AppCore.getInstance().getAppContext().getResources().getString(R.string.fx_string_control_pc_progress_big_size).equals(windowSize)){
			lp.height = (int) (d.getHeight() * 0.6); // 高度设置为屏幕的0.6
			lp.width = (int) (d.getWidth() * 0.7); // 宽度设置为屏幕的0.7
		}
		dialogWindow.setAttributes(lp);
		
		
		
	}
	
	
	//获取系统相关信息apk版本号信息
	public void collectDeviceInfo() {
		try {
			//当前软件版本号
			PackageManager pm = AppCore.getInstance().getAppContext().getPackageManager();  
	        // Reads info for the app's own package; if that lookup throws, the catch leaves every
	        // field empty.
	        PackageInfo pinfo = pm.getPackageInfo(AppCore.getInstance().getAppContext().getPackageName(),  
	                PackageManager.GET_ACTIVITIES);  
	        if(pinfo != null){  
	            // These locals shadow the fields of the same name; a null versionName becomes the
	            // text "null".
	            String versionName = pinfo.versionName == null ? "null":pinfo.versionName;  
	            String versionCode = pinfo.versionCode +"";   
		            
			// MODEL and MANUFACTURER are static fields read by reflection, so the object passed to
			// get is ignored.
			Field field=Build.class.getDeclaredField("MODEL"); 
			field.setAccessible(true);
			Field field2=Build.class.getDeclaredField("MANUFACTURER"); 
			field2.setAccessible(true);			

			// Fields are assigned in this order, so an exception partway leaves the earlier ones
			// set and the rest empty.
			this.model = field.get(Build.class).toString();
			this.manufacture = field2.get(Build.class).toString();//手机品牌
			this.versionName = versionName;//应用程序当前版本名称
			this.versionCode = versionCode;//应用程序当前版本号
			this.androidSystem = Build.VERSION.RELEASE;//手机操作系统版本
			this.deviceUniqueId = AccountPrefs.getDeviceId(this);
	        }  
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！"+this.getClass()+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 清除WebView缓存 
	 * */
	public void clearWebViewCache(WebView web) {
		
		// A null web returns without touching cookies or files.
		if(web != null ){
            //清理Webview缓存数据库  
            try {  
				// The sync manager is created before getInstance is asked for it; then all cookies
				// are removed, not only those of this WebView.
				CookieSyncManager.createInstance(this);
				CookieSyncManager.getInstance().sync();
				CookieManager.getInstance().removeAllCookie(); 
				
				// Detaching both clients and turning off JavaScript stops the page from calling
				// back into app code through them while its data is removed.
				web.setWebChromeClient(null);
				web.setWebViewClient(null);
				web.getSettings().setJavaScriptEnabled(false);
				
	            web.clearCache(true);  

	            //WebView 缓存文件  
	            File appCacheDir = new File(getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME);  
	            File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + WEBVIEW_CACHE_DIRNAME);  
	    
	            // Each folder, under the cache directory and the files directory, is deleted only
	            // if present, with true passed to deleteFolder.
	            if (webviewCacheDir.exists()) {  
	                AppFileUtil.deleteFolder(webviewCacheDir,true);  
	            }  
	            
	            if (appCacheDir.exists()) {  
	                AppFileUtil.deleteFolder(appCacheDir,true);  
	            }  
				 // Database deletion has its own try so its failure is logged on its own; an
				 // exception in any earlier step goes to the outer catch and skips every later
				 // step.
				 try {
	 				deleteDatabase("webview.db");
	 				deleteDatabase("webviewCache.db");
	 			} catch (Exception e) {
	 				LogUtil.log("Exception", "报错啦1！！！"+this.getClass()+e.getMessage());
	 				e.printStackTrace();
	 			}
				
            } catch (Exception e) {  
            	LogUtil.log("Exception", "报错啦1！！！"+this.getClass()+e.getMessage());
				e.printStackTrace();
            }  
		
		}
		
	}


	/**
	 * 检查文件名的扩展名，始终返回空字符串
	 * @param fileName
	 * @return
	 */
	private String getFileType(String fileName){
		if(com.sohu.snsbridge.StringUtil2.isNotEmpty(fileName) && !fileName.toLowerCase().endsWith("pdf")
				&& !fileName.toLowerCase().endsWith("xls") && !fileName.toLowerCase().endsWith("ppt")
				&& !fileName.toLowerCase().endsWith("pdf") && !fileName.toLowerCase().endsWith("pdf")){
			fileName.toLowerCase().endsWith("pdf");
		}
		return "";
	}
	
}
