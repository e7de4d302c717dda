package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.local.BottomPopupMenu;
import com.ralderia.home.view.HM_SearchingView;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudFileBrowser implements AppModule, CloudListener, CloudViewHolder, HomeModule{
	/**
	 * Local root for this browser's downloads: the external storage directory plus "Zaltero/FxNet
	 * cloud/", always ending in a separator.
	 */
	public static final String cloudDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero" + "/" + "FxNet cloud/";
	public static int selectedIndex = -1;
	/**
	 * Static, so the task list is shared by every instance and outlives any one browser. The
	 * removal loops below index progressBars and mTextViews by the same position as this list.
	 */
	private static ArrayList<CloudTask> cloudTasks = new ArrayList<CloudTask>(0);
	public static String ipKey = "IP";
	private RelativeLayout containerLayout, bottomBarLayout;
	private RelativeLayout contentLayout;
	private RelativeLayout initView;
	/**
	 * Static login guard shared by both login entry points. It is set before provider login starts
	 * and cleared in both branches of the progress callback, so a second tap while a login is
	 * running only logs.
	 */
	public static boolean loading = false;

	private ToolbarItem backButton2, mSortItem;
	private RelativeLayout mSortLayout;
	private HM_SearchingView mSearchingView;
	private List<CloudEntry> accountList;

	private CloudEntry activeServer;

	private boolean busy = false;

	private BaseSelectView progressDialog2;
	private Activity activity;
	BottomPopupMenu.FolderMenu callback;
	RelativeLayout rootLayout;
	DM_Event.EventCallback eventCallback;
	private Context context;
	private TextView hintView;
	private LinearLayout mLoginLayout, mFooterLayout;
	private TextView mLoginText;
	ArrayList<CloudTask> pendingTasks = new ArrayList<CloudTask>();
	List<CloudProvider> delegates = new ArrayList<CloudProvider>();
	private ArrayList<HM_CloudFileItem> fileItems = new ArrayList<HM_CloudFileItem>();
	private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>(0);
	private ArrayList<TextView> mTextViews = new ArrayList<TextView>(0);
	public ImageView iconView = null;


	/**
	 * Returns the loading container (mSortLayout), not the searching view, so callers can hide the
	 * whole area. It returns null if anything throws, and the login callbacks call setVisibility
	 * on the result directly.
	 */
	RelativeLayout showSearchingView() {
		try {
			if (mSearchingView == null) {
				mSearchingView = new HM_SearchingView(context);
			}
			mSearchingView.startAnimation();
			return mSortLayout;
		} catch (Exception e) {
			LogUtil.log("Exception", "getSearchingView空指针异常" + e.getMessage());
		}
		return null;
	}
	/**
	 * 初始化版本
	 */
	private void buildInitView(final Context context) {
		this.context = context;

		if (bottomBarLayout != null) {
			bottomBarLayout.setVisibility(View.GONE);
		}
		if (initView == null) {
			initView = (RelativeLayout) View.inflate(context, R.layout._30500_cloud_foxitnet_initview, null);
			initView.setClickable(true);
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			initView.setLayoutParams(rp);

			//登陆ing
			mSortLayout = (RelativeLayout) initView.findViewById(R.id._30500_cloud_foxitnet_iniview_loading);
			// Clears the loading container before adding a fresh searching view, so inflating
			// again never stacks two of them.
			mSortLayout.removeAllViews();
			mSearchingView = new HM_SearchingView(this.context);
			RelativeLayout.LayoutParams layoutParamsContent = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParamsContent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParamsContent.addRule(RelativeLayout.START_OF);
			mSortLayout.addView(mSearchingView.getContentView(), layoutParamsContent);
			mSearchingView.startAnimation();

			//点击立即使用
			RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			mLoginLayout = (LinearLayout) initView.findViewById(R.id._30500_cloud_foxitnet_nintview_layout2);
			mLoginLayout.setLayoutParams(rp2);
			mLoginText = (TextView) initView.findViewById(R.id._30500_cloud_foxitnet_iniview_use2);
			mLoginText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (AppUtil.isRepeatedClick()){
						return;
					}
					// The stored access token decides between the new-user message and starting a
					// login.
					String token = AppCore.getInstance().getFileHelper().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
					if (com.sohu.snsbridge.a.c(token)) {
						AppCore.getInstance().getViewHelper().showMessage(AppResource.getAppStringRes("fx_string_newuser_only",R.string.fx_string_newuser_only));
					}else{
						if(loading == false){
							// Only the provider named "全部文件" is logged in. All other delegates are
							// skipped.
							for (CloudProvider n : delegates) {
								if (n.getName().equals("全部文件")) {
									LogUtil.log("fx_cloud", "login77的mDelegateList" + delegates.size());
									loading = true;
									LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
									showSearchingView();
									n.login(activity, containerLayout, new CloudProvider.ProgressListener() {
										@Override
										public void onProgress(int state) {
											showSearchingView().setVisibility(View.INVISIBLE);
											if (state == 0) {
												loading = false;
												LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
												// The user id goes into the serverName parameter,
												// which saveAccount ignores. The email is stored as
												// user_id, and the hideProgress() result is stored
												// as the access token.
												saveAccount(AppCore.getInstance().getConnectAccount().getUserId(), AppCore.getInstance().getConnectAccount().getUserEmail(), AppCore.getInstance().getConnectAccount().hideProgress());
												accountList = loadServers();
												LogUtil.log("fx_cloud", "点击立即使用的时候" + accountList.size());
												// After a successful login, the first saved entry
												// whose path equals the account email is opened. If
												// no entries are saved, the view falls back to state
												// 0.
												if (accountList.size() > 0) {
													for (CloudEntry server : accountList) {
														if (server != null && server.path.equals(AppCore.getInstance().getConnectAccount().getUserEmail())) {
															openAccount(server);
															break;
														}
													}
												} else {
													applyState(0);
													LogUtil.log("fx_cloud", "状态改变27");
												}
											} else {
												loading = false;
												LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
												LogUtil.log("fx_cloud", "点击立即使用的时候失败了" + accountList.size());
												// On a failed login the token is cleared, so the
												// next tap goes through the whole login again.
												AppCore.getInstance().getConnectAccount().setToken("");
												applyState(0);
												LogUtil.log("fx_cloud", "刷新失败了，返回码是？" + state);
											}
										}
									});
								} else {
									continue;
								}
							}
						}else{
							LogUtil.log("fx_cloud", "还在请求中，没有任何反应");
						}
						// This runs right after login is requested, not after it finishes, so it
						// uses whatever accountList holds at that moment. The catch also covers
						// accountList still being null.
						try {
							for (CloudEntry server : accountList) {
								if (server != null && server.path.equals(AppCore.getInstance().getConnectAccount().getUserEmail())) {
									activeServer = server;
									activeServer.serverId = AppCore.getInstance().getConnectAccount().hideProgress();
									break;
								}
							}
						} catch (Exception e) {
							LogUtil.log("Exception", "报错啦5！！！" + getClass() + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			});

			mFooterLayout = (LinearLayout) initView.findViewById(R.id._30500_cloud_foxitnet_nintview_layout1);
			hintView = (TextView) initView.findViewById(R.id._30500_cloud_foxitnet_iniview_use);
			hintView.requestFocus();
			hintView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtil.isRepeatedClick()){
						return;
					}
					String token = AppCore.getInstance().getFileHelper().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
					if (com.sohu.snsbridge.a.c(token)) {
						AppCore.getInstance().getViewHelper().showMessage(AppResource.getAppStringRes("fx_string_newuser_only",R.string.fx_string_newuser_only));
					}else{
						if(loading == false){
							for (CloudProvider n : delegates) {
								if (n.getName().equals("全部文件")) {
									LogUtil.log("fx_cloud", "login77的mDelegateList" + delegates.size());
									loading = true;
									LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
									showSearchingView();
									n.login(activity, containerLayout, new CloudProvider.ProgressListener() {
										@Override
										public void onProgress(int state) {
											showSearchingView().setVisibility(View.INVISIBLE);
											if (state == 0) {
												loading = false;
												LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
												saveAccount(AppCore.getInstance().getConnectAccount().getUserId(), AppCore.getInstance().getConnectAccount().getUserEmail(), AppCore.getInstance().getConnectAccount().hideProgress());
												accountList = loadServers();
												LogUtil.log("fx_cloud", "点击立即使用的时候" + accountList.size());
												if (accountList.size() > 0) {
													for (CloudEntry server : accountList) {
														if (server != null && server.path.equals(AppCore.getInstance().getConnectAccount().getUserEmail())) {
															openAccount(server);
															break;
														}
													}
												} else {
													applyState(0);
													LogUtil.log("fx_cloud", "状态改变27");
												}
											} else {
												loading = false;
												LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
												LogUtil.log("fx_cloud", "点击立即使用的时候失败了" + accountList.size());
												AppCore.getInstance().getConnectAccount().setToken("");
												applyState(0);
												LogUtil.log("fx_cloud", "状态改变28");
											}
										}
									});
								} else {
									continue;
								}
							}
						}else{
							LogUtil.log("fx_cloud", "还在请求中，没有任何反应");
						}
						try {
							for (CloudEntry server : accountList) {
								if (server != null && server.path.equals(AppCore.getInstance().getConnectAccount().getUserEmail())) {
									activeServer = server;
									activeServer.serverId = AppCore.getInstance().getConnectAccount().hideProgress();
									break;
								}
							}
						} catch (Exception e) {
							LogUtil.log("Exception", "报错啦5！！！" + getClass() + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			initView.setClickable(true);
		}

		// Attaches only when the view has no parent, and clears the container first so the init
		// view is its only child.
		if (initView != null && initView.getParent() == null) {
			if (containerLayout != null) {
				if (containerLayout.getChildCount() > 0) {
					containerLayout.removeAllViews();
				}
				containerLayout.addView(initView);
			}
		}
		// While the progress dialog is showing, the login status is checked and the login layout
		// replaces the footer.
		if (progressDialog2 != null && progressDialog2.isShowing()) {
			AppCore.getInstance().getConnectAccount().checkLoginStatus();
			mFooterLayout.setVisibility(View.GONE);
			mLoginLayout.setVisibility(View.VISIBLE);
		} else {
			mFooterLayout.setVisibility(View.VISIBLE);
			mLoginLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public List<CloudEntry> getAccountList() {
		accountList = loadServers();
		return accountList;
	}

	/**
	 * 清除指定服务商的账户信息
	 */
	@Override
	public void removeAccount(int index) {
		// Removal is refused while the progress dialog is visible.
		if (progressDialog2 != null && progressDialog2.isShowing()) {
			return;
		}
		String serverName = accountList.get(index).file.getName();
		String key = accountList.get(index).path;
		// These two providers are stored with the title as user_id. All others use path.
		if (accountList.get(index).file.getName().equals("OneDrive Business") || accountList.get(index).file.getName().equals("Google Drive")) {
			key = accountList.get(index).title;
		}
		// Removing the "全部文件" account also clears its file cache and the account held by the
		// foxitaccount module.
		if (accountList.get(index).file.getName().equals("全部文件")) {
			accountList.get(index).file.clearCache();
			ZalteroAccountModule mZalteroAccountModule = (ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount");
			mZalteroAccountModule.clearAccount();
		}
		// Only the first row matching provider name and key is deleted. The cursor is closed only
		// when a row was found.
		Cursor cursor = AppCore.getInstance().getContextHelper().query("cloud_zaltero_net_server", null, "servername = ? AND user_id = ?", new String[]{serverName, key}, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			ContentValues cv = new ContentValues();
			cv.put("_id", String.valueOf(serverId));
			AppCore.getInstance().getContextHelper().deleteRow("cloud_zaltero_net_server", cv);
			cursor.close();
			//这里同时也要删除UI界面上相对应的item
			for (int i = 0; i < cloudTasks.size(); i++) {
				// Tasks with actionType 2 are never removed here. For finished tasks, the matching
				// progress bar and text view at the same index are removed too, so the three lists
				// stay aligned.
				if (cloudTasks.get(i).actionType != 2) {
					if (cloudTasks.get(i).accountToken.equals(key)) {
						if(cloudTasks.get(i).providerName.equals(serverName)){
							if (cloudTasks.get(i).finished == true) {
								selectedIndex = 1;
								if (progressBars.size() > 0) {
									progressBars.remove(i);
									mTextViews.remove(i);
								}
							}
							cloudTasks.remove(i);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isProgressShowing() {
		return progressDialog2 != null && progressDialog2.isShowing();
	}

	/**
	 * 移除账户
	 * 这里判断是否为全部文件，如果为全部文件，需要清除内存和数据库中的数据
	 */
	private void removeFullAccountEntries() {
		accountList = loadServers();
		if (accountList == null) {
			return;
		}
		for (CloudEntry server : accountList) {
			if (server.file.getName().equals("全部文件")) {
				String serverName=server.file.getName();
				String key=server.path;
				Cursor cursor = AppCore.getInstance().getContextHelper().query("cloud_zaltero_net_server", null, "servername = ? AND user_id = ?", new String[] {serverName,key}, null, null, null);
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					ContentValues cv = new ContentValues();
					cv.put("_id", String.valueOf(serverId));
					AppCore.getInstance().getContextHelper().deleteRow("cloud_zaltero_net_server", cv);
					cursor.close();

					for (int i = 0; i < cloudTasks.size(); i++) {
						if (cloudTasks.get(i).actionType != 2) {
							if (cloudTasks.get(i).accountToken.equals(key)) {
								if(cloudTasks.get(i).providerName.equals(serverName)){
									if (cloudTasks.get(i).finished == true) {
										selectedIndex = 1;
										if (progressBars.size() > 0) {
											progressBars.remove(i);
											mTextViews.remove(i);
										}
									}
									cloudTasks.remove(i);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The serverName parameter is unused, and the row is always written under "全部文件". Any existing
	 * row for the same user_id is deleted before inserting, so each user keeps a single row.
	 */
	private void saveAccount(String serverName, String accessToken, String backAccessToken) {
		if(!AppCore.getInstance().getContextHelper().isOpen()){
			AppCore.getInstance().getContextHelper().open();
		}
		// The database is opened and the tables are created before the query, so the first save
		// works on a fresh install.
		createTables();
		ContentValues cv = new ContentValues();
		cv.put("servername", "全部文件");
		cv.put("accesstoken", backAccessToken);
		cv.put("refreshtoken", "");
		cv.put("user_id",accessToken);
		// The lastlog pattern ends with a space. The same pattern is used in openAccount, so
		// stored values stay comparable.
		cv.put("lastlog", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis())));
		Cursor cursor = AppCore.getInstance().getContextHelper().query("cloud_zaltero_net_server", null, "servername = ? AND user_id = ?", new String[]{"全部文件", accessToken}, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			AppCore.getInstance().getContextHelper().delete("cloud_zaltero_net_server", "_id", new String[]{String.valueOf(serverId)});
		}
		AppCore.getInstance().getContextHelper().insert("cloud_zaltero_net_server", cv);
		cursor.close();

	}

	private void openAccount(CloudEntry entry) {
		// The progress dialog is shown before loading. While it shows, removeAccount does nothing.
		showProgress(R.string.fx_string_apk_update_progress_msg, R.style.Theme_progress_dialog);
		try {
			activeServer = entry;
			activeServer.serverId = AppCore.getInstance().getConnectAccount().hideProgress();
			HM_CloudFileItem item = new HM_CloudFileItem();
			// Listing always starts at the root "/".
			item.path = "/";
			item.encodePath = "/";

			String name = activeServer.file.getDisplayName();
			String path = item.path;
			LogUtil.log("fx_cloud", "进入网盘的时候当前的path地址getDisplayName" + name);
			LogUtil.log("fx_cloud", item.encodePath + "encodePath" + "进入网盘的时候当前的path地址path" + path);
			LogUtil.log("fx_cloud", "进入网盘的时候当前的userId" + activeServer.path);
			LogUtil.log("fx_cloud", item.encodePath + "encodePath" + "进入网盘的时候当前的userToken" + activeServer.serverId);
			// The list task gets its own copy of fileItems taken under the class lock, so later
			// changes to fileItems do not affect the running load.
			synchronized (CloudFileBrowser.class) {
				ArrayList<HM_CloudFileItem> items = new ArrayList<>();
				items.clear();
				for (HM_CloudFileItem i : fileItems) {
					items.add(i);
				}
				AppCore.getInstance().getMetrics().execute(new LoadFileListTask(activeServer, item, false, items));
			}

			// Looks up the row by provider name and title. If no row matches, getInt throws and
			// the empty catch swallows it, so lastlog is left unchanged.
			Cursor cursor = AppCore.getInstance().getContextHelper().query("cloud_zaltero_net_server", null, "servername = ? AND user_id = ?", new String[]{activeServer.file.getName(), activeServer.title}, null, null, null);
			cursor.moveToFirst();
			int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
			java.util.Date curDate = new Date(System.currentTimeMillis());
			String date_s = simpleDateFormat.format(curDate);
			ContentValues cv = new ContentValues();
			cv.put("lastlog", date_s);
			String[] serverIdS = new String[]{String.valueOf(serverId)};
			AppCore.getInstance().getContextHelper().update("cloud_zaltero_net_server", cv, "_id", serverIdS);
			cursor.close();
		} catch (Exception e) {
		}
	}

	@Override
	public CloudProvider getProvider(String name) {
		for (CloudProvider n : delegates) {
			if (n.getName().equals(name)) {
				return n;
			}
		}
		return null;
	}

	@Override
	public boolean connect(CloudProvider provider) {
		// Every connect is followed by keepAllFilesOnly(), which may prune the delegate list right
		// after adding.
		boolean b = delegates.add(provider);
		keepAllFilesOnly();
		return b;
	}

	@Override
	public boolean disconnect(CloudProvider provider) {
		return delegates.remove(provider);
	}

	/**
	 * Reports the provider's result code as message.what and the folder name as message.obj to
	 * fileHandler.
	 */
	private class CreateFolderTask implements Runnable {
		private String fileName;
		private int result;

		public CreateFolderTask(String fileName) {
			super();
			this.fileName = fileName;
		}

		public void run() {
			result = activeServer.file.createFolder(activeServer, currentItem, fileName);
			Message message = new Message();
			message.what = result;
			message.obj = fileName;
			fileHandler.sendMessage(message);
		}

	}

	private class DownloadTask implements Runnable {
		private String cloudPath;
		private String path;
		private String fileName;
		private DM_Event.EventCallback callback;

		public DownloadTask(String cloudPath, String localPath, String fileName, DM_Event.EventCallback callback) {
			this.cloudPath = cloudPath;
			this.path = localPath;
			this.fileName = fileName;
			this.callback = callback;
		}

		/**
		 * Steps run in order: resolve the folder, fetch file info (0 means success), then download
		 * only if needed. Every early exit still calls the callback once. A file that needs no
		 * download reports success.
		 */
		public void run() {
			currentFolder=queryServer(cloudPath, fileName);
			if(currentFolder==null){
				callback.onEvent(null, false, 0,null);
				return;
			}
			int result=fetchFileInfo(path, fileName, cloudPath);
			if (result!= 0) {
				callback.onEvent(null, false, 0, null);
				return;
			}

			if (!needsDownload(path)) {
				callback.onEvent(null, true, 0,null);
				return;
			}

			downloadFromDelegate(path, cloudPath, callback);
		}
	}

	/**
	 * The share link travels in the message data under "url", with the item as message.obj and the
	 * caller's what code.
	 */
	private class FetchUrlTask implements Runnable {
		private HM_CloudFileItem item;
		private String url;
		private int what;

		public FetchUrlTask(int what, HM_CloudFileItem item) {
			super();
			this.what = what;
			this.item = item;
		}

		@Override
		public void run() {
			url = activeServer.file.getShareLink(activeServer, item);

			Message msg = new Message();
			Bundle b = new Bundle();
			b.putCharSequence("url", url);
			msg.what = what;
			msg.obj = item;
			msg.setData(b);
			mShareHandler.sendMessage(msg);
		}

	}

	/**
	 * Only the result code is sent to mRenameHandler. The new name is not included in the message.
	 */
	private class RenameTask implements Runnable {
		private HM_CloudFileItem item;
		private String newName;
		private int result;

		public RenameTask(String newName, HM_CloudFileItem item) {
			this.newName = newName;
			this.item = item;
		}

		@Override
		public void run() {
			result = activeServer.file.renameFile(activeServer, item, newName);
			Message message = new Message();
			message.what = result;
			mRenameHandler.sendMessage(message);
		}

	}

	/**
	 * Despite its name, this task deletes the given items and posts the provider's result code to
	 * listHandler.
	 */
	private class FileListTask implements Runnable {

		private int result;
		private List<HM_CloudFileItem> items;

		FileListTask(List<HM_CloudFileItem> items) {
			this.items = items;
		}

		public void run() {
			result = activeServer.file.deleteFiles(activeServer, items);
			Message message = new Message();
			message.what = result;
			listHandler.sendMessage(message);
		}
	}

}
