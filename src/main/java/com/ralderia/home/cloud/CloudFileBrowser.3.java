package com.ralderia.home.cloud;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppResource.R2;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeConfig;
import com.ralderia.home.HomeModule;
import com.ralderia.home.cloud.MorePopupMenu;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_BottomBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFileBrowser implements AppModule, CloudListener, CloudService, HomeModule {

	public static final String cloudDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/FxNet cloud/";
	
	RelativeLayout rootLayout;
	
	static boolean downloadIdle = true;
	public static int selectedIndex = -1;
	private Context context;
	private boolean busy = false;
	ArrayList<CloudTask> pendingTasks = new ArrayList<CloudTask>();
	private ArrayList<HM_CloudFileItem> fileItems = new ArrayList<HM_CloudFileItem>();
	private CloudEntry activeServer;
	private RelativeLayout contentLayout;
	private FileBrowserPanel fileBrowser;
	private TB_DefaultBar bottomBar;
	private ToolbarItem backButton2;
	private ToolbarItem searchButton;
	private ToolbarItem uploadButton;
	private ToolbarItem deleteButton;
	private ToolbarItem downloadButton;
	private ToolbarItem refreshButton;
	private ToolbarItem browseToolbar;
	private ToolbarItem addToolbar;
	private ToolbarItem downloadButton2;
	private ToolbarItem mSortItem;
	private ToolbarItem addServerButton;
	private ToolbarItem mRenameItem;
	private ToolbarItem backupButton;
	private ToolbarItem taskListButton;
	private ToolbarItem divider;
	private View cloudView;
	private ToolbarItem cancelButton;
	private MorePopupMenu fileDialog;
	DM_Event.EventCallback callback;
	
	private CloudTask currentTask = null;
	private boolean listVisible = false;
	private static ArrayList<CloudTask> taskList = new ArrayList<CloudTask>(0);
	private static int nextTaskId = 1;
	private int taskCount;
	private int accountStatus = 0;
	private boolean canAnimate = true;
	private boolean canExit = true;
	private boolean hasCheckedExit = false;
	public static String ipKey="IP";
	public static String haveNewTaskKey = "foxitnet_havenewtask";
	public ImageView iconView = null;

	com.ralderia.home.local.BottomPopupMenu.FolderMenu callback2;

	/** 当home整个退出的时候 **/
	@Override
	public boolean onWillDestroy() {
		// A running task and a live activity make exit wait for the user: confirming clears the
		// access token and finishes the activity, cancelling sets canExit back to true.
		if(currentTask!=null&&com.ralderia.app.AppCore.getInstance().getHomeModule().getActivity() != null){
			final CommonDialog dialog = new CommonDialog(com.ralderia.app.AppCore.getInstance().getHomeModule().getActivity());
			dialog.setTitle(R.string.cloud_exit_title);
			dialog.getDialog().setCancelable(false);
			dialog.getMessageView().setText(R.string.cloud_exit_tips);
			dialog.getHintView().setVisibility(View.GONE);
			dialog.getPositiveButton().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					AppCore.getInstance().getConnectAccount().setAccessToken("");
					AppCore.getInstance().getHomeModule().getActivity().finish();
				}
				
			});
			dialog.getNegativeButton().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					canExit = true;
				}

			});
			dialog.show();
		}else{
			// Tasks are saved on the first exit check or after the user chose to stay, so a second
			// exit without any change does not write them again.
			if(canExit == false || hasCheckedExit == false){
				saveTasks();
			}
			// With no running task the method always returns false here; the first branch instead
			// leaves canExit as it was and waits for the dialog.
			canExit = false;
		}
		// Set on every call, so later calls know the first check has already happened.
		hasCheckedExit = true;
		return canExit;
	}

	private void initToolbar(final Context context) {

		// Each item is created only if missing, but its image, text and listener are set again on
		// every call.
		if (backButton2 == null) {
			backButton2 = new ToolbarItem(context);
		}
		backButton2.setImageResource(R.drawable._30500_cloud_back);
		backButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyState(2);
				LogUtil.log("fx_cloud", "状态改变24");
			}
		});

		if (divider == null) {
			divider = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		View v = new View(com.ralderia.app.AppCore.getInstance().getAppContext());
		v.setLayoutParams(new ViewGroup.LayoutParams(com.ralderia.app.AppCore.getInstance().getDataHelper().dpToPx(1), com.ralderia.app.AppCore.getInstance().getDataHelper().dpToPx(24)));
		v.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
		divider.setContentView(v);

		if (mSortItem == null) {
			mSortItem = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		mSortItem.setTextColor(context.getResources().getColor(R.color.ui_color_white));
		mSortItem.setTextSize(com.ralderia.app.AppCore.getInstance().getDataHelper().pxToSp(context.getResources().getDimensionPixelOffset(AppResource.resolveResourceId(R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));

		if (addServerButton == null) {
			addServerButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		addServerButton.setText(AppResource.getStringRes(context, "cloud_add_server",R.string.cloud_add_server));
		addServerButton.setTextColor(Color.WHITE);
		addServerButton.setTextSize(com.ralderia.app.AppCore.getInstance().getDataHelper().pxToSp(context.getResources().getDimensionPixelOffset(AppResource.resolveResourceId(R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
		addServerButton.setImageResource(AppResource.resolveResourceId(R2.drawable, "cloud_back", R.drawable._30500_cloud_back));
		addServerButton.setRelation(12);
		addServerButton.setInterval(com.ralderia.app.AppCore.getInstance().getDataHelper().dpToPx(20));
		addServerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppCore.getInstance().getHomeModule().getActivity() != null) {
					InputMethodManager mImm = (InputMethodManager) AppCore.getInstance().getHomeModule().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mImm.hideSoftInputFromWindow(AppCore.getInstance().getHomeModule().getActivity().getWindow().getDecorView().getWindowToken(), 0);
				}
				applyState(0);
				LogUtil.log("fx_cloud", "状态改变25");
			}
		});
		if (backupButton == null) {
			backupButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		backupButton.setText(AppResource.getStringRes(context, "cloud_modeltitle",R.string.cloud_modeltitle));
		backupButton.setTextColor(Color.WHITE);
		backupButton.setTextSize(com.ralderia.app.AppCore.getInstance().getDataHelper().pxToSp(context.getResources().getDimensionPixelOffset(AppResource.resolveResourceId(R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
		boolean isNeedShow =AppCore.getInstance().getFileHelper().getBoolean(HomeConfig.newTaskKey(), haveNewTaskKey, false);
		if(taskListButton ==null){
			taskListButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		// The task list icon shows the new-task image when the saved flag under haveNewTaskKey is
		// true.
		if(isNeedShow==true){//有新任务
			taskListButton.setImageResource(AppResource.resolveResourceId(R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));//有了新的任务更换背景
		}else{
			taskListButton.setImageResource(AppResource.resolveResourceId(R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklist));
		}
		
		taskListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTaskList();
				listVisible = true;
			}

		});

		if (refreshButton == null) {
			refreshButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		refreshButton.setImageResource(R.drawable._30500_hm_share_selector);
		refreshButton.setText(R.string.fx_string_share);
		refreshButton.setRelation(13);
		refreshButton.setEnable(false);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			/**
			 * 云文档分享item
			 */
			@Override
			public void onClick(View v) {
				// Sharing uses only the first selected item; the button starts disabled, so a
				// selection is assumed once it is enabled.
				final HM_CloudFileItem item = (HM_CloudFileItem) fileBrowser.getSelectedItems().get(0);
				AlertDialog.Builder builder = new AlertDialog.Builder(AppCore.getInstance().getHomeModule().getActivity());
				builder.setItems(new String[] { context.getString(R.string.cloud_share_mail), context.getString(R.string.cloud_share_clip) }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						showProgress(R.string.cloud_share, R.style.Theme_progress_dialog);
						// The list position picked, 0 for mail and 1 for clipboard, becomes the
						// message code that FetchUrlTask sends to the share handler.
						FetchUrlTask fetchTask = new FetchUrlTask(which, item);
						AppCore.getInstance().getThreadManager().execute(fetchTask);
					}

				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}

		});
		if (addToolbar == null) {
			addToolbar = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}

		addToolbar.setImageResource(R.drawable._30500_fb_delete_selector);
		addToolbar.setText(R.string.fx_string_delete);
		addToolbar.setRelation(13);
		addToolbar.setEnable(false);
		addToolbar.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				// A failed cast or dialog error is logged and swallowed, so the click does nothing
				// visible.
				try{
					List<HM_CloudFileItem> items = new ArrayList<HM_CloudFileItem>(0);
					for (FileItem item : fileBrowser.getSelectedItems()) {
						items.add((HM_CloudFileItem)item);
					}
					deleteDialog(items, true).show();
				}catch (Exception e){
					LogUtil.log("Exception","云文档创建错误了");
				}

			}

		});

		if (downloadButton2 == null) {
			downloadButton2 = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}

		downloadButton2.setImageResource(R.drawable._30500_cloud_download);
		downloadButton2.setText(R.string.cloud_toolbar_download);
		downloadButton2.setRelation(13);
		downloadButton2.setEnable(false);

		downloadButton2.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unused")
			@Override
			public void onClick(View v) {

				AppCore.getInstance().getViewHelper().showToast(AppResource.getAppStringRes("string_zaltero_cloud_downloading_tip", R.string.string_zaltero_cloud_downloading_tip));
				
				// downloadIdle is static, so this flag is shared by every instance of the browser.
				downloadIdle = false;
				List<FileItem> items = fileBrowser.getSelectedItems();
				// Once canAnimate is false, the click returns here, after the toast and after
				// downloadIdle is cleared, so no task is queued.
				if(!canAnimate){
					return;
				}
				animateToToolbar(downloadButton2.getContentView());
				for (int i = 0; i < items.size(); i++) {
					HM_CloudFileItem item = (HM_CloudFileItem) items.get(i);

					// The local path is the provider id with the item path appended, so the same
					// remote path on two providers maps to two different local entries.
					CloudTask task = new CloudTask(0, activeServer.file.getName(), activeServer.file.getProviderId() + item.path, item.path, CloudUtil.formatTime(item.lastModifyTime), item.ID, item.sizel, activeServer.serverId, activeServer.parentId, activeServer.path, activeServer.size, item.eTag, 0);
					// retryCount is filled from the class-wide counter nextTaskId, so each queued
					// task gets a number one higher than the last: the first click's tasks get 1,
					// 2, 3 and the next click continues at 4.
					task.retryCount = nextTaskId++;
					taskList.add(task);
				}
				// The queue is saved right after the new tasks are added, before any of them
				// starts.
				saveTasks();
				
				// Only one task runs at a time: a new one is started here only when none is
				// current; later tasks wait in taskList until nextPendingTask picks them.
				if (currentTask == null){
					currentTask = nextPendingTask(0);
					if (currentTask == null){
						return;
					}else{
						// A fresh CloudTask is built from the fields of the pending one, so the
						// object that gets run is always new; retryCount is copied by hand because
						// the constructor does not take it.
						CloudTask copy = new CloudTask(currentTask.actionType, currentTask.providerName, currentTask.localPath, currentTask.path, currentTask.parentId, currentTask.fileId, currentTask.index, currentTask.accountId, currentTask.accountKey, currentTask.accountToken, currentTask.serverName, currentTask.eTag, currentTask.mode);
						copy.retryCount = currentTask.retryCount;
						// currentTask was just checked as non-null two lines up, so this cancel
						// always runs and stops the old task object before it is replaced by the
						// copy.
						if (currentTask != null){
							currentTask.cancel(true);
						}
						currentTask = copy;
						currentTask.finished = true;
						LogUtil.log("fx_cloud", "循环运行了333333"+taskCount);
						currentTask.setCallbacks(taskHandler, taskListener);
						selectedIndex = 0;
						// The account id from the connected account replaces the one copied from
						// the pending task just before the task is run.
						currentTask.accountId = AppCore.getInstance().getConnectAccount().getAccountId();
						if(com.sohu.snsbridge.a.c(currentTask.accountId)){
							AppCore.getInstance().getThreadManager().execute(currentTask);
						}
					}
				}
			}

		});

		if (mRenameItem == null) {
			mRenameItem = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}

		
		mRenameItem.setImageResource(AppResource.resolveResourceId(R2.drawable, "hm_edit_selector", R.drawable._30500_hm_edit_selector));
		mRenameItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyState(3);
				LogUtil.log("fx_cloud", "状态改变26");
			}

		});

		if (uploadButton == null) {
			uploadButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}

		uploadButton.setImageResource(AppResource.resolveResourceId(R2.drawable, "cloud_newfloder", R.drawable._30500_cloud_newfloder));
		uploadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// A new folder can be made only when accountStatus is non-zero and the network
					// is up; otherwise the click is ignored.
					if(accountStatus !=0 && AppCore.getInstance().isNetworkAvailable()){
						createFolderDialog().show();
					}
				}catch (Exception e){

				}
								
			}
		});

		if (downloadButton == null) {
			downloadButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		downloadButton.setImageResource(AppResource.resolveResourceId(R2.drawable, "cloud_sync", R.drawable._30500_cloud_sync));
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshList(false);
			}
		});

		if (cancelButton == null) {
			cancelButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		cancelButton.setImageResource(AppResource.resolveResourceId(R2.drawable, "_30500_fb_sort_selector", R.drawable._30500_fb_sort_selector));
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSortMenu(com.ralderia.app.AppCore.getInstance().getAppContext());
			}

		});
		if (deleteButton == null) {
			deleteButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		deleteButton.setText(R.string.cloud_uploadfile_title);
		if ( cloudView == null ) {
			cloudView = new ImageView(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		cloudView.setBackgroundResource(AppResource.resolveResourceId(R2.drawable , "cloud_upload_pad" , R.drawable._30500_cloud_upload_pad));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = com.ralderia.app.AppCore.getInstance().getDataHelper().dpToPx(16);
		params.bottomMargin = com.ralderia.app.AppCore.getInstance().getDataHelper().dpToPx(16);
		cloudView.setLayoutParams(params);
		cloudView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Repeated quick taps are dropped so the upload dialog opens once.
				if ( AppUtil.isRepeatedClick() ) {
					return;
				}
				try{
					showUploadDialog(true);
				}catch (Exception e){
					AppCore.getInstance().getViewHelper().showToast(context.getResources().getString(R.string.string_zaltero_cloud_upload_file_error));
					LogUtil.log("Exception","云文档上传文件失败");
				}
			}
		});

		if (searchButton == null) {
			searchButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		

		searchButton.setImageResource(AppResource.resolveResourceId(R2.drawable, "hm_search_selector", R.drawable._30500_hm_search_selector));
		searchButton.setText(R.string.rv_panel_annot_loading_start);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CloudSearchPanel dialog = new CloudSearchPanel();
				dialog.setItems(fileItems);
				dialog.showSearch();
			}
		});
		if (browseToolbar == null) {
			browseToolbar = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}

		browseToolbar.setId(R.id.fb_local_item_more);
		browseToolbar.setImageResource(R.drawable._30500_hm_more_selector);
		browseToolbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					showMoreMenu();
				} catch (Exception e) {
				}

			}

		});
		if(fileDialog == null){
			fileDialog = new MorePopupMenu(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		
		// The bottom bar and its three items are made once; later calls reuse it and do not add
		// the buttons again.
		if (bottomBar == null) {
			bottomBar = new TB_BottomBar(context);
			if (com.ralderia.app.AppCore.getInstance().getDataHelper().isTablet()) {
				bottomBar.setFullWidth(true);
			} else {
				bottomBar.setButtonSpacing(context.getResources().getDimensionPixelSize(AppResource.resolveResourceId(R2.dimen, "rd_bottombar_button_space", R.dimen.rd_bottombar_button_space)));
			}

		
			bottomBar.addItem(downloadButton2, ITB_BaseBar.TB_Position.Position_CENTER);
			bottomBar.addItem(refreshButton, ITB_BaseBar.TB_Position.Position_CENTER);
			bottomBar.addItem(addToolbar, ITB_BaseBar.TB_Position.Position_CENTER);
		}
		

	}

	private void showMoreMenu() {
		// activeServer must be set before the menu opens, since its provider name is read here.
		fileDialog.setServerName(activeServer.file.getName());
		fileDialog.setOnItemClickListener2(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				fileDialog.dismiss();
				// Two menu ids both open the upload dialog.
				if (id == R.id.hm_local_cloud_upload || id == R.id.hm_popup_upload) {
					showUploadDialog(true);
				}else if(id== R.id.hm_popup_refresh){
					refreshList(false);
				}else if(id == R.id.hm_popup_tasklist){
					showTaskList();
					listVisible = true;
				}
				else if(id == R.id.hm_popup_newfolder){
					createFolderDialog().show();
				}else if (id == R.id.hm_popup_search) {
					final CloudSearchPanel dialog = new CloudSearchPanel();
					dialog.setItems(fileItems);
					dialog.showSearch();
				}else if (id == R.id.hm_popup_sort){
					showSortMenu(com.ralderia.app.AppCore.getInstance().getAppContext()); 
				}else if (id==R.id.hm_popup_updatadress){
					applyState(3);
					LogUtil.log("fx_cloud", "状态改变26");
				}

			}
		});
		fileDialog.showAsDropDown(browseToolbar.getContentView());
	}

	private List<CloudEntry> loadServers() {
		List<CloudEntry> entries = new ArrayList<CloudEntry>(0);
		Cursor cursor = com.ralderia.app.AppCore.getInstance().getContextHelper().query("cloud_zaltero_net_server", null, null, null, null, null, null);
		// Columns are read by index 1 to 7, so this code depends on the column order of the
		// cloud_zaltero_net_server table.
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			CloudEntry entry = new CloudEntry();
			entry.file = getProvider(cursor.getString(1));
			entry.serverId = cursor.getString(2);
			entry.parentId = cursor.getString(3);
			entry.title = cursor.getString(4);
			entry.date = cursor.getString(5);
			entry.size = cursor.getString(6);
			entry.path = cursor.getString(7);
			// Rows with no stored path fall back to the title, so the path comparison above does
			// not meet a null path.
			if(entry.path == null){
				entry.path = entry.title;
			}
			// If the saved server shares the active server's path, the fresh row replaces it and
			// its serverId is reset to the connected account's id; this happens even for rows that
			// are skipped below for having no provider.
			if(activeServer != null && activeServer.path.equals(entry.path)){
				activeServer = entry;
				activeServer.serverId = com.ralderia.app.AppCore.getInstance().getConnectAccount().getAccountId();
			}
			// Rows whose provider name does not resolve are left out of the returned list.
			if(entry.file==null){
				continue;
			}else{
				entries.add(entry);
			}
		}
		cursor.close();
		return entries;
	}



	private class CreateFolderTask implements Runnable {
		private String folderName;
		private int result;

		public CreateFolderTask(String name) {
			folderName = name;
		}

		@Override
		public void run() {
			// Runs off the UI thread; the provider's result code goes to fileHandler as msg.what
			// and the folder name as msg.obj.
			result = activeServer.file.createFolder(activeServer, currentItem, folderName);
			Message msg = new Message();
			msg.what = result;
			msg.obj = folderName;
			fileHandler.sendMessage(msg);
		}
	}

	

	private class FetchUrlTask implements Runnable {
		private int what;
		private HM_CloudFileItem item;
		private String url;

		public FetchUrlTask(int what, HM_CloudFileItem item) {
			this.what = what;
			this.item = item;
		}

		@Override
		public void run() {
			// The share link is put into the message bundle under "url", the item goes in msg.obj
			// and the chosen share way in msg.what.
			url = activeServer.file.getShareLink(activeServer, item);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putCharSequence("url", url);
			msg.what = what;
			msg.obj = item;
			msg.setData(data);
			mShareHandler.sendMessage(msg);
		}

	}

	
	private class DownloadTask implements Runnable {

		private String fileName;
		private String localPath;
		private String path;
		private DM_Event.EventCallback callback;

		public DownloadTask(String fileName, String localPath, String path, DM_Event.EventCallback callback) {

			this.fileName = fileName;
			this.localPath = localPath;
			this.path = path;
			this.callback = callback;
		}

		@Override
		public void run() {
			// Each failing step reports false through the callback and stops; a file that does not
			// need downloading reports true without a download.
			targetServer = queryServer(fileName, path);
			if (targetServer == null) {
				callback.onEvent(null, false, 0, null);
				return;
			}
			int result = fetchFileInfo(localPath, path, fileName);
			// Any non-zero result from fetchFileInfo counts as a failure.
			if (result != 0) {
				callback.onEvent(null, false, 0, null);
				return;
			}
			if (needsDownload(localPath)) {
				downloadFromDelegate(localPath, fileName, callback);
			} else {
				callback.onEvent(null, true, 0, null);
			}
		}
	}

	public interface ResultCallback{
		void onResult2(boolean result, int resultCode, String name);
	}

	
	private class RenameTask implements Runnable {

		private int result;
		private String newName;
		private HM_CloudFileItem item;

		public RenameTask(String newName, HM_CloudFileItem item) {
			this.newName = newName;
			this.item = item;
		}

		@Override
		public void run() {
			// Only the provider's result code reaches mRenameHandler; the new name is not sent
			// with it.
			result = activeServer.file.renameFile(activeServer, item, newName);
			Message msg = new Message();
			msg.what = result;
			mRenameHandler.sendMessage(msg);
		}

	}
	
	private class FileListTask implements Runnable {

		private List<HM_CloudFileItem> items;
		private int result;

		FileListTask(List<HM_CloudFileItem> items) {
			this.items = items;
		}

		@Override
		public void run() {
			// Deletes the whole list in one provider call and sends one result code to
			// listHandler.
			result = activeServer.file.deleteFiles(activeServer, items);
			Message msg = new Message();
			msg.what = result;
			listHandler.sendMessage(msg);
		}

	}

}
