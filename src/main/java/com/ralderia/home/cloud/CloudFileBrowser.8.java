package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.CloudHomeListener;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.cloud.SortPopupMenu;
import com.ralderia.home.local.BottomPopupMenu;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.select.BaseSelectView;
import com.ralderia.view.dialog.select.listener.DialogCallback;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CloudFileBrowser implements AppModule, CloudListener, CloudViewHolder, CloudHomeListener{
	public interface ResultCallback {
		public void onResult2(boolean isContinue, int result, String parentPath);
	}
	private int sortMode;
	private boolean sortUp;
	public static String ipKey = "IP";
	public static String haveNewTaskKey = "foxitnet_havenewtask";
	public static final String cloudDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/FxNet cloud/";
	public static int selectedIndex = -1;
	private boolean busy = false;
	private RelativeLayout connectPromptLayout;
	private RelativeLayout cloudContent,localContent;
	private FileBrowserPanel fileBrowser;
	private ToolbarItem refreshButton,backButton2,mNewFolderItem;
	RelativeLayout rootLayout;
	private ToolbarItem deleteButton,addToolbar,cancelButton,browseToolbar;
	private ToolbarItem downloadButton,taskListButton;
	private TB_DefaultBar leftToolbar;
	private HM_CloudFileItem currentItem;//当前文件
	ArrayList<CloudTask> pendingTasks = new ArrayList<CloudTask>();
	private static ArrayList<CloudTask> taskList = new ArrayList<CloudTask>(0);
	private static int nextTaskId = 1;
	private int accountStatus = 0;
	private CloudTask currentTask = null;
	private ArrayList<HM_CloudFileItem> fileItems = new ArrayList<HM_CloudFileItem>();
	private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>(0) ;
	private BaseSelectView selectDialog;
	private ResultCallback resultCallback;
	private Activity activity;
	private RelativeLayout footerLayout;
	private FrameLayout decorView;
	private boolean canAnimate = true;
	private int taskCount;
	private ArrayList<FileItem> browserItems = new ArrayList<FileItem>();
	public ImageView iconView = null;
	private Context context;
	private List<CloudEntry> accountList;
	private CloudEntry activeServer;
	static boolean downloadIdle = true;
	BottomPopupMenu bottomMenu;
	DM_Event.EventCallback docEventCallback;
	private class FetchUrlTask implements Runnable{
		private HM_CloudFileItem item;
		private String url;
		private int what;

        public FetchUrlTask(int what, HM_CloudFileItem item){
			this.what = what;
			this.item = item;
		}

		/**
		 * Runs off the UI thread. The link is returned through mShareHandler, with the item in obj
		 * and the link under "url".
		 */
		@Override
		public void run() {
			this.url = (activeServer.file.getShareUrl(activeServer, item));

			Message msg = new Message();
			Bundle b = new Bundle();
			b.putCharSequence("url", url);
			msg.what = what;
			msg.obj = item;
			msg.setData(b);
			mShareHandler.sendMessage(msg);
		}
	}
	private class FileListTask implements Runnable{
		private List<HM_CloudFileItem> items;
		private int result;

		FileListTask(List<HM_CloudFileItem> items){
			this.items = items;
		}

		@Override
		public void run() {
			this.result = (activeServer.file.listFiles(activeServer, items));
			Message msg = new Message();
			msg.what = result;
			listHandler.sendMessage(msg);
		}
	}
	private class CreateFolderTask implements Runnable{
		private String folderName;
		private int result;

        public CreateFolderTask(String folderName){
			this.folderName = folderName;
		}

		@Override
		public void run() {
			result = (activeServer.file.createFolder(activeServer, currentItem, folderName));
			Message msg = new Message();
			msg.what = result;
			// The handler gets the result code as what and the folder name as obj.
			msg.obj = folderName;//obj用于message传参
			fileHandler.sendMessage(msg);
		}
	}
	private class DownloadTask implements Runnable {
		private String fileName;
		private String parentORpath;
		private String ID;
		private DM_Event.EventCallback cb;
		public DownloadTask(String fileName, String fileKey,String ID, DM_Event.EventCallback callback){
			this.fileName = fileName;
			this.parentORpath = fileKey;
			this.ID = ID;
			cb = callback;
		}
		@Override
		public void run() {
			currentFolder = queryServer(fileName,ID);
			if(currentFolder==null ){
				cb.onEvent(null,false,0,null);
			}else{
				if(fetchFileInfo(parentORpath,ID,fileName)!=0){
					cb.onEvent(null,false,0,null);
				}else {
					boolean download = needsDownload(parentORpath);
					if(download){
						downloadFromDelegate(parentORpath,fileName,cb);
					}else{
						cb.onEvent(null,true,0,null);
					}
				}

			}
		}
	}
	private class RenameTask implements Runnable{
		private String newName;
		private HM_CloudFileItem item;
		private int result;
		public RenameTask(String newName, HM_CloudFileItem item){
			this.newName = newName;
			this.item = item;
		}
		@Override
		public void run() {
			result = activeServer.file.rename(activeServer, item, newName);
			Message msg = new Message();
			msg.what = result;
			mRenameHandler.sendMessage(msg);
		}
	}
	/**
	 * Rebuilds the shared task list from the database and reloads the accounts. Stored tasks start
	 * out not running.
	 */
	private void loadTasksFromDb() {
		synchronized (this) {
			taskList.clear();
			accountList = loadServers();
			Cursor cursor =  AppCore.getInstance().getDatabaseHelper().query("foxitnet_cloudtask", null,null, null, null, null, null);
			if(cursor.getCount() != 0){
				int maxTaskId = 0;
				for(int i = 0; i < cursor.getCount(); i++){
					cursor.moveToPosition(i);
					// 只保留账户仍然存在的任务
					int j = 0;
					while(j < accountList.size()){
						if(accountList.get(j).file.getName().equals(cursor.getString(2))){
							if(accountList.get(j).path.equals(cursor.getString(11))){
								break;
							}
						}
						j++;
					}
                    if (j < accountList.size()) {
						cursor.getInt(14);
						CloudTask task = new CloudTask(cursor.getInt(1), cursor.getString(2), cursor.getString(3),
								cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7),
								cursor.getString(9), cursor.getString(10), cursor.getString(11),
								cursor.getString(12), cursor.getString(13), cursor.getInt(14));
						task.taskId = cursor.getInt(8);
						if (task.taskId > maxTaskId) {
							maxTaskId = task.taskId;
						}
						task.running = false;
						task.setCallbacks(taskHandler, taskListener);
						taskList.add(task);

					}

				}

				// The next id is one past the largest id kept. For example, ids 3 and 7 give 8.
				// With an empty table the counter is left as it was.
				nextTaskId = maxTaskId;
				nextTaskId++;
			}
			cursor.close();

		}
	}


	@Override
	public int onProgress(String id, double x, double s, double m,double y) {
		if (progressBars.size() > 0){
			int index;
			// 按任务ID找到对应的进度条
			for(index = 0;index<progressBars.size();index++){
				if(id.equals(String.valueOf(taskList.get(index).taskId)))break;
			}
			if(index<progressBars.size()){
				int maxSize = taskList.get(index).fileSize;
				// Done bytes are y + s, capped at the file size. For example, size 1000 with y 800
				// and s 300 shows 1000/1000.
				int currentSize = (int) (y + s);
				if(currentSize>maxSize)currentSize = maxSize;
				progressBars.get(index).setMax(maxSize);
				progressBars.get(index).setProgress(currentSize);
				Message msg = new Message();
				Point point = new Point();
				point.x = maxSize;
				point.y  = currentSize;
				// The row index goes out as what and the (max, current) pair as obj, so the
				// handler can update the size text of that row.
				msg.what = index;
				msg.obj = point;
				sizeHandler.sendMessage(msg);
			}

		}
		return 0;
	}
	/**
	 * State 0 shows the connect prompt and disables dialog button 128. State 2 browses the cloud
	 * with button 128 enabled. State 3 switches to local selection mode. Any other value is only
	 * recorded.
	 */
	private void applyState(int status) {
		accountStatus = status;
		LogUtil.log("fx_cloud", "状态被改变了" + status);
		if (accountStatus == 0) {
			this.buildInitView(context);
			updateToolBar();
			connectPromptLayout.setClickable(true);
			if (selectDialog!=null && selectDialog.isShowing()){
				selectDialog.setButtonEnabled(false, 128L);
			}

			dismissProgressAndRefresh();
		} else if (accountStatus == 2) {
			if (selectDialog!=null && selectDialog.isShowing()){
				selectDialog.setButtonEnabled(true, 128L);
			}
			initView(context);
			resetToolBar();
			fileBrowser.setSelectMode(false);
			cloudContent.setVisibility(View.VISIBLE);
			localContent.setVisibility(View.GONE);
			dismissProgressAndRefresh();
		} else if ( accountStatus == 3) {
			fileBrowser.setSelectMode(true);
			showSelectionToolBar();
			cloudContent.setVisibility(View.GONE);
			localContent.setVisibility(View.VISIBLE);
			dismissProgressAndRefresh();
		}
	}

	/**
	 * The server id is refreshed from the connected account on every call.
	 */
	public CloudEntry getActiveServer(){
		activeServer.serverId = AppCore.getInstance().getConnectAccount().getUserId();
		return activeServer;
	}

	public void uploadItem(HM_CloudFileItem item){
		activeServer.file.upload(item, activeServer, new CloudProvider.BrowseOptions() {
		}, taskListener);
	}

	/**
	 * Flies a copy of the view's icon into the task-list button. canAnimate stays false until the
	 * animation ends.
	 */
	private void animateToToolbar(View view) {
		canAnimate = false;
		int[] taskOut = new int[2];
		taskListButton.getContentView().getLocationInWindow(taskOut);//测量位置
		decorView =  (FrameLayout) (AppCore.getInstance().getHomeModule().getActivity().getWindow().getDecorView());
		if (decorView != null) {
			int[] loc = new int[2];
			view.getLocationInWindow(loc);//测量view相对窗口位置
			int startX, startY, dsX, dsY;
			startX = loc[0];
			startY = loc[1];
			dsX = taskOut[0];
			dsY = taskOut[1];
			iconView = new ImageView(AppCore.getInstance().getHomeModule().getActivity());
			FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			para.leftMargin = startX;
			para.topMargin = startY;
			if (view instanceof ImageView) {
				iconView.setImageDrawable(((ImageView) view).getDrawable());
			} else {
				iconView.setImageDrawable(context.getResources().getDrawable(R.drawable._30500_fb_file_pdf));
			}
			decorView.addView(iconView, para);
			// The move is the offset between the two window positions. For example, a start at
			// (100,500) and a target at (20,40) give a move of (-80,-460). Over 600 ms the icon
			// also shrinks to a tenth and spins twice about its centre.
			Animation anim = new TranslateAnimation(0, dsX - startX, 0, dsY - startY);
			anim.setDuration(600);
			Animation anim1 = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim1.setDuration(600);
			Animation anim2 = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim2.setDuration(600);
			AnimationSet set = new AnimationSet(true);
			set.setInterpolator(new DecelerateInterpolator(2f));
			set.addAnimation(anim2);
			set.addAnimation(anim1);
			set.addAnimation(anim);
			set.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The tag holds the set from the latest run, so an older animation ending does
					// not remove a newer icon. The tag is set after startAnimation, before the
					// frame that could end it.
					if (iconView != null && iconView.getTag() == animation) {
						decorView.removeView(iconView);
						iconView = null;
						taskListButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));
						AppCore.getInstance().getPreferences().putBoolean(HomeStateKeys.getPrefName(), haveNewTaskKey, true);
					}
					canAnimate = true;
				}
			});
			iconView.startAnimation(set);
			iconView.setTag(set);
		}

	}

	/**
	 * Queues the given files for upload to path without showing the browser.
	 */
	public void uploadFiles(Activity context, String path, List<FileItem> items, ResultCallback result) {
		AppCore.getInstance().getViewHelper().showToast(AppResource.getAppStringRes("string_zaltero_cloud_uploading_tip", R.string.string_zaltero_cloud_uploading_tip));
		this.context = context;
		busy = true;
		downloadIdle = true;
		resultCallback = result;
		browserItems.clear();
		browserItems.addAll(items);
		taskCount = 0;
		try {
			queueUploads(path);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the cloud browser as a dialog so the user can pick a folder for the given files.
	 */
	public void showUploadDialog(Activity activity, List<FileItem> items, ResultCallback result) {
		this.context = activity;
		busy = true;
		downloadIdle = true;
		resultCallback = result;
		browserItems.clear();
		browserItems.addAll(items);
		taskCount = 0;
		this.activity = activity;
		selectDialog = new BaseSelectView(activity);
		this.initBottomBar(activity);
		View view = this.getTopToolbar(activity);
		// A view can have only one parent, so the toolbar and content are detached from any
		// earlier dialog before reuse.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		selectDialog.setTopBar(this.getTopToolbar(activity));
		View contentView = this.getContentView(activity);
		if (contentView.getParent() != null) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		selectDialog.setContentView(contentView);
		selectDialog.setButtons(129L);
		selectDialog.setResultListener(new DialogCallback() {
			@Override
			public void onResult(long which) {
				selectDialog.closeDialog();
				// Button value 1 reports no upload. Any other button queues the files into the
				// current folder and reports success.
				if (which == 1L) {
					if (resultCallback != null) {
						resultCallback.onResult2(false, 0, null);
					}
				} else{
					AppCore.getInstance().getViewHelper().showToast(AppResource.getAppStringRes("string_zaltero_cloud_uploading_tip", R.string.string_zaltero_cloud_uploading_tip));
					try {
						queueUploads(null);
						resultCallback.onResult2(true, 0, null);
					} catch (Exception e) {
					}
				}
				browserItems.clear();
			}
			@Override
			public void onBackClick() {
			}
		});
		selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// On dismiss, control goes back to the home activity, the per-item upload marks
				// are cleared, and the view returns to browsing (2) or the connect prompt (0). The
				// caller then gets onResult2(false) here too, after any result sent from the
				// buttons.
				CloudFileBrowser.this.activity = AppCore.getInstance().getHomeModule().getActivity();
				Iterator<HM_CloudFileItem> iterator = fileItems.iterator();
				while (iterator.hasNext()) {
					HM_CloudFileItem item = iterator.next();
					item.upload = 0;
				}
				if (fileBrowser != null) {
					fileBrowser.notifyDataChanged(true);
					fileBrowser.reset();
				}
				if (activeServer != null) {
					applyState(2);
					LogUtil.log("fx_cloud", "状态改变2");
				} else {
					applyState(0);
					LogUtil.log("fx_cloud", "状态改变3");
				}
				if (resultCallback != null) {
					resultCallback.onResult2(false, 0, null);
				}
			}
		});
		selectDialog.setCancelable(false);
		selectDialog.showDialog();
		refresh();
	}

	/**
	 * Same dialog used as a folder picker. On confirm the caller gets the path of the open folder,
	 * or null at the root.
	 */
	public void showCloudDialog(Activity context,ResultCallback result) {
		resultCallback = result;
		activity = context;
		downloadIdle = true;
		selectDialog = new BaseSelectView(context);
		this.initBottomBar(context);
		View view = this.getTopToolbar(context);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		selectDialog.setTopBar(this.getTopToolbar(context));
		View contentView = this.getContentView(context);
		if (contentView.getParent() != null) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		selectDialog.setContentView(contentView);
		selectDialog.setButtons(129L);
		selectDialog.setResultListener(new DialogCallback() {
			@Override
			public void onResult(long which) {
				selectDialog.closeDialog();
				if (which == 1L) {
					if (resultCallback != null) {
						resultCallback.onResult2( false, 0,null);
					}
				} else if(resultCallback != null) {
					if(currentItem!=null){
						resultCallback.onResult2(true, 0,currentItem.path);
					}else {
						resultCallback.onResult2(true, 0,null);
					}
				}
				browserItems.clear();
			}
			@Override
			public void onBackClick() {
			}
		});
		selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity = AppCore.getInstance().getHomeModule().getActivity();
				Iterator<HM_CloudFileItem> iterator = fileItems.iterator();
				while (iterator.hasNext()) {
					HM_CloudFileItem item = iterator.next();
					item.upload = 0;
				}
				if (fileBrowser != null) {
					fileBrowser.notifyDataChanged(true);
					fileBrowser.reset();
				}
				if (activeServer != null) {
					applyState(2);
					LogUtil.log("fx_cloud", "状态改变4");
				} else {
					applyState(0);
					LogUtil.log("fx_cloud", "状态改变5");
				}
			}
		});
		selectDialog.setCancelable(false);
		selectDialog.showDialog();
		refresh();
		LogUtil.log("fx_cloud", "状态改变6");
	}


	/**
	 * Runs under the instance lock, so two upload batches cannot interleave their task ids or both
	 * start a first task.
	 */
	private synchronized void queueUploads(String uploadPath) {
		showProgress(R.string.cloud_refresh, R.style.Theme_progress_dialog);
		for (int i = 0; i < browserItems.size(); i++) {
			FileItem fileItem = browserItems.get(i);
			if(fileItem == null)continue;
			String filePath = fileItem.path;
			java.io.File file = new java.io.File(filePath);
			int size = (int) file.length();
			String changed = AppUtil.formatTime(fileItem.lastModifyTime);
			CloudTask task = null;
			// With no explicit path the batch goes into the folder being browsed; if no folder is
			// open, the file is skipped and no task is made.
			if (uploadPath == null) {
				if(currentItem!=null)
					task = new CloudTask(1, activeServer.file.getName(), filePath, currentItem.path, changed, currentItem.ID, size, activeServer.serverId, activeServer.parentId, activeServer.path, activeServer.size, currentItem.eTag,0);
			} else {
				task = new CloudTask(1, activeServer.file.getName(), filePath, uploadPath, changed, currentItem.ID, size, activeServer.serverId, activeServer.parentId, activeServer.path, activeServer.size, currentItem.eTag, 0);
			}
			if (task != null) {
				// Ids are handed out from the shared counter and never reused in this run. After a
				// restart they continue past the largest stored id.
				task.taskId = nextTaskId++;
				taskList.add(task);
			}
		}
		if(browserItems.size()>0) {
			taskListButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));
			AppCore.getInstance().getPreferences().putBoolean(HomeStateKeys.getPrefName(), haveNewTaskKey, true);
		}
		saveTasks();
		taskCount = taskList.size();
		// A task is started only when none is running; otherwise the new tasks wait in taskList.
		if (currentTask == null && taskList!=null && taskList.size()>0) {
			currentTask = nextPendingTask(0);
			// If no task can be picked, the caller gets result 1 and the progress shown above
			// stays up.
			if(currentTask==null){
				if(resultCallback!=null)resultCallback.onResult2(false,1,null);
				return;
			}
			// The task that runs is a fresh copy carrying the same taskId, and the stored entry is
			// cancelled first. Progress is still matched by id, so it lands on the same row.
			CloudTask task = new CloudTask(currentTask.actionType, currentTask.providerName, currentTask.localPath, currentTask.path,
					currentTask.modifiedTime, currentTask.fileId, currentTask.fileSize, currentTask.accountId, currentTask.accountKey,
					currentTask.accountToken, currentTask.serverName, currentTask.eTag, currentTask.mode);
			task.taskId = currentTask.taskId;
			if(currentTask!=null)currentTask.cancel(true);
			currentTask = task;
			currentTask.running = true;
			LogUtil.log("fx_cloud", "循环运行了222222"+taskCount);
			currentTask.setCallbacks(taskHandler, taskListener);
			// The first row of the task list is marked as the one in progress.
			selectedIndex = 0;
			currentTask.accountId = AppCore.getInstance().getConnectAccount().getUserId();
			if (com.sohu.snsbridge.a.c(currentTask.accountId)){
				AppCore.getInstance().getTaskManager().startTask( currentTask );
			}
		}
		dismissProgressAndRefresh();
	}

	/**
	 * Picking the current sort item flips the direction. Picking another item keeps the direction
	 * and changes the field.
	 */
	private void showSortMenu(Context context) {
		this.context = context;
		final SortPopupMenu dialog = new SortPopupMenu(AppCore.getInstance().getAppContext());
		dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position == sortMode) {
					sortUp = !sortUp;
				} else {
					sortMode = position;
				}
				saveSortPrefs();
				dialog.setCheckedItem(position, sortUp ? R.drawable._30500_sortbtn_up : R.drawable._30500_sortbtn_down);
				applySort();
				dialog.dismiss();
			}
		});
		dialog.setCheckedItem(sortMode, sortUp ? R.drawable._30500_sortbtn_up : R.drawable._30500_sortbtn_down);
		if (AppCore.getInstance().getDeviceInfo().isTablet()) {
			dialog.showAsDropDown(leftToolbar.getLayout());
		} else {
			dialog.showAsDropDown(browseToolbar.getContentView());
		}
	}

	private void saveSortPrefs(){
		AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, "foxitnet_cloudfile_sort_mode", sortMode);
		AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "foxitnet_cloudfile_sort_up", sortUp);
	}

	/**
	 * Defaults are mode 1, ascending.
	 */
	private void loadSortPrefs(){
		sortMode = AppCore.getInstance().getPreferences().getInt(PreferenceSettings.prefName, "foxitnet_cloudfile_sort_mode" , 1);
		sortUp = AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "foxitnet_cloudfile_sort_up", true);
	}

	/**
	 * Maps the sort mode and direction to comparator types: mode 0 to 2/3, mode 1 to 0/1, mode 2
	 * to 4/5, ascending first. An empty list is not resorted.
	 */
	private synchronized void applySort() {
		if (fileBrowser != null) {
			if (sortMode == 0) {
				if (sortUp) {
					fileBrowser.getComparator().setSortType(2);
				} else {
					fileBrowser.getComparator().setSortType(3);
				}
			} else if (sortMode == 1) {
				if (sortUp) {
					fileBrowser.getComparator().setSortType(0);
				} else {
					fileBrowser.getComparator().setSortType(1);
				}
			} else if (sortMode == 2) {
				if (sortUp) {
					fileBrowser.getComparator().setSortType(4);
				} else {
					fileBrowser.getComparator().setSortType(5);
				}
			}

			if (!fileItems.isEmpty()) {
				Collections.sort(fileItems, fileBrowser.getComparator());
				fileBrowser.notifyDataChanged(true);
			}
		}
	}

	/**
	 * After the cloudDir + "Tmp" prefix is removed the path starts with "/", so dirs[0] is empty.
	 * For "/P/U/a.pdf", dirs[1] is "P" and dirs[2] is "U".
	 */
	private String getFileNameFromPath(String path){
		LogUtil.log("fx_outeropen", "文件路径是：" + path);
		String tmp = path.replace(cloudDir+ "Tmp","");
		String[] dirs = tmp.split("/");
		return dirs[1];
	}
	public static String getUserFromPath(String path){
		String tmp = path.replace(cloudDir+ "Tmp","");
		String[] dirs = tmp.split("/");
		return dirs[2];
	}
	/**
	 * True only under cloudDir + "Tmp/" with more than two segments after it. For example,
	 * "P/U/a.pdf" has 3 segments, so the result is true.
	 */
	private boolean isNestedTmpPath(String path){
		if(path==null)return false;
		if(!path.startsWith(cloudDir+ "Tmp/"))return  false;
		String tmp = path.replace(cloudDir+ "Tmp/","");
		String[] dirs = tmp.split("/");
		return dirs.length>2;
	}
	/**
	 * For such files it asks whether to sync before opening. Either button closes the dialog, and
	 * the dismiss listener then lets opening go on, so the callback fires exactly once with true.
	 */
	public void checkSyncBeforeOpen(DM_Document activeDocument,final DM_Event.EventCallback eventCallback) {
		if (isNestedTmpPath(activeDocument.getDocumentInfo().filePath)){
			AppCore.getInstance().getSettings().setSyncPrompted(false);
			final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReadModule().getMainFrame().getActivity());
			dialog.setTitle(context.getString(R.string.setting_cloudsync));
			dialog.getMessageView().setText(context.getString(R.string.cloudsync_dialog_msg));
			dialog.getExtraView().setVisibility(View.GONE);
			dialog.getDialog().setCanceledOnTouchOutside(false);
			dialog.getDialog().setCancelable(false);
			dialog.showDialog();
			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					downloadIdle = true;
					AppCore.getInstance().getSettings().setCloudSyncEnabled(true);
					// Accepting turns sync on with mode 3. Declining turns it off with mode 1.
					AppCore.getInstance().getSettings().setSyncMode(3);
					if(fileBrowser!=null){
						fileBrowser.reset();
						fileBrowser.notifyDataChanged(true);
					}
					dialog.dismissDialog();
				}
			});
			dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppCore.getInstance().getSettings().setCloudSyncEnabled(false);
					AppCore.getInstance().getSettings().setSyncMode(1);
					dialog.dismissDialog();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					eventCallback.onEvent(null,true,0,null);
				}
			});
		}else {
			eventCallback.onEvent(null,true,0,null);
		}
	}
}
