package com.ralderia.home.cloud;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.local.BottomPopupMenu;
import com.ralderia.view.dialog.select.BaseSelectView;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudManager implements AppModule, CloudListener, CloudViewHolder, HomeModule {
	List<CloudFileManager> menuItems;
	public static final String googleDrivePath = Environment.getExternalStorageDirectory() + File.separator + "Acme/Public Cloud/Google Drive/";
	public static final String zalteroCloudPath = Environment.getExternalStorageDirectory() + File.separator + "Acme/Acme cloud/";
	public static int taskState = -1;
	private static ArrayList<CloudFileTransferWorker> taskList = new ArrayList<CloudFileTransferWorker>(0);
	public static String ipKey = "IP";
	public static String newTaskKey = "havenewtask";
	private ToolbarItem backItem;
	private ToolbarItem addItem;
	private ToolbarItem uploadItem;
	private ToolbarItem newFolderItem;
	private RelativeLayout contentLayout;
	private LinearLayout downloadListLayout;
	private LinearLayout downloadList;
	private TextView downloadEmptyText;
	private TextView subtitleView;
	private ScrollView leftScrollView;
	private ScrollView downloadScroll;
	private BaseSelectView loadingDialog;
	BottomPopupMenu.FolderMenu listener;
	private ToolbarItem editItem;
	private ToolbarItem moreItem2;
	private ToolbarItem refreshItem;
	private ToolbarItem sortItem;
	public final int cloudType;
	private CloudFileTransferWorker currentTask;
	private ArrayList<ProgressBar> progressBars;
	private ArrayList<TextView> fileSizeViews;
	private ArrayList<ImageView> iconViews;
	private boolean hasFooter;
	private boolean canRename;
	private Handler taskHandler;
	private CloudFileManager.CloudAuthCallback accountProvider;

	public ImageView iconView;

	private class DownloadTask implements Runnable {
		private String serverName;
		private String localPath;
		private String remotePath;
		private DM_Event.EventCallback listener;

		public DownloadTask(String serverName, String localPath, String remotePath, DM_Event.EventCallback listener) {
			this.serverName = serverName;
			this.localPath = localPath;
			this.remotePath = remotePath;
			this.listener = listener;
		}

		@Override
		public void run() {
			// currentFolder2 is shared state written from this runnable. Failures are reported
			// through the callback with success false, and a missing local token reports success
			// true without downloading.
			currentFolder2 = findServer(serverName, remotePath);
			if (currentFolder2 == null) {
				this.listener.onEvent(null, false, 0, null);
			} else {
				int error = fetchFileInfo(localPath, remotePath, serverName);
				if (error != 0) {
					this.listener.onEvent(null, false, 0, null);
				} else {
					if (hasLocalToken(localPath)) {
						downloadFile(localPath, serverName, listener);
					} else {
						this.listener.onEvent(null, true, 0, null);
					}

				}
			}
		}
	}

	public interface ResultCallback {
		public void onResult(boolean success, int resultCode, String serverName);
	}

	private class UrlFetchTask implements Runnable {
		private String url;
		private int requestCode;
		private HM_CloudFileItem fileItem;

		public UrlFetchTask(int requestCode, HM_CloudFileItem fileItem) {
			this.requestCode = requestCode;
			this.fileItem = fileItem;
		}

		@Override
		public void run() {
			// The share link is fetched off the UI thread, then delivered to shareHandler with the
			// request code as msg.what and the file item as msg.obj.
			url = currentServer.provider.getShareLink(currentServer, fileItem);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putCharSequence("url", url);
			msg.what = requestCode;
			msg.obj = fileItem;
			msg.setData(data);
			shareHandler.sendMessage(msg);
		}
	}

	private class DeleteTask implements Runnable {
		private int resultCode;
		private List<HM_CloudFileItem> items;

		DeleteTask(List<HM_CloudFileItem> items) {
			this.items = items;
		}

		@Override
		public void run() {
			// The provider's result code is sent as msg.what, so syncHandler branches on it
			// directly.
			resultCode = currentServer.provider.deleteFiles(currentServer, items);
			Message msg = new Message();
			msg.what = resultCode;
			syncHandler.sendMessage(msg);
		}

	}

	private class RenameTask implements Runnable {
		private int resultCode;
		private String newName;
		private HM_CloudFileItem fileItem;

		public RenameTask(String newName, HM_CloudFileItem fileItem) {
			this.newName = newName;
			this.fileItem = fileItem;
		}

		@Override
		public void run() {
			resultCode = currentServer.provider.renameFile(currentServer, fileItem, newName);
			Message msg = new Message();
			msg.what = resultCode;
			renameHandler.sendMessage(msg);
		}
	}

	private class CreateFolderTask implements Runnable {
		private int result;
		private String folderName;

		public CreateFolderTask(String folder) {
			this.folderName = folder;
		}

		@Override
		public void run() {
			// Runs off the UI thread; the result code is posted to createHandler as msg.what, so
			// success or failure is decided by that handler, not here.
			result = currentServer.provider.createFolder(currentServer, currentFile2, folderName);
			Message msg = new Message();
			msg.what = result;
			createHandler.sendMessage(msg);
		}
	}

	private class ItemClickListener implements View.OnClickListener {
		private int index;

		ItemClickListener(int idx) {
			index = idx;
		}

		@Override
		public void onClick(View v) {
			menuItems.get(index).login(activity, actionBarLayout, new CloudFileManager.ProgressListener() {
				@Override
				public void onProgress(int progress) {
					// A progress value of 0 means login succeeded. The last entry of the rebuilt
					// path stack is then opened, or the view resets to state 0 when the stack is
					// empty or login fails.
					if (progress == 0) {
						accountList = buildPathStack();
						if (accountList.size() > 0) {
							navigateTo(accountList.get(accountList.size() - 1));
						} else {
							setViewState(0);
						}
					} else {
						setViewState(0);
					}
				}
			});
		}

	}

	private void showTaskList() {
		moreItem2.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist",
				R.drawable._30500_cloud_tasklist));
		// Opening the list clears the new-task flag, and the toolbar icon is reset to the plain
		// task-list image.
		AppCore.getInstance().getFileHelper().putBoolean(HomeStateKeys.newTaskKey(), newTaskKey, false);

		// These lists are rebuilt below in taskList order; clearing them first keeps position i
		// matched to task i.
		progressBars.clear();
		fileSizeViews.clear();
		RelativeLayout view = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_cloud_task_list, null);
		final RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.upload_rl);
		final RelativeLayout rl2 = (RelativeLayout) view.findViewById(R.id.download_rl);
		final TextView upload = (TextView) view.findViewById(R.id.tasklist_upload_btn);
		final TextView download = (TextView) view.findViewById(R.id.tasklist_download_btn);
		final ImageView uploadLine = (ImageView) view.findViewById(R.id.tasklist_upload_btn_line);
		final ImageView downloadLine = (ImageView) view.findViewById(R.id.tasklist_download_btn_line);
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rl1.setVisibility(View.VISIBLE);
				uploadLine.setBackgroundColor(0xffffffff);
				rl2.setVisibility(View.GONE);
				downloadLine.setBackgroundColor(AppCore.getInstance().getAppContext().getResources()
						.getColor(R.color.ui_color_blue_ff179cd8));
			}
		});

		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rl1.setVisibility(View.GONE);
				uploadLine.setBackgroundColor(AppCore.getInstance().getAppContext().getResources()
						.getColor(R.color.ui_color_blue_ff179cd8));
				rl2.setVisibility(View.VISIBLE);
				downloadLine.setBackgroundColor(0xffffffff);
			}
		});
		downloadListLayout = (LinearLayout) view.findViewById(R.id.upload_list);
		downloadList = (LinearLayout) view.findViewById(R.id.download_list);
		downloadEmptyText = (TextView) view.findViewById(R.id.download_notask);
		subtitleView = (TextView) view.findViewById(R.id.upload_notask);
		downloadScroll = (ScrollView) view.findViewById(R.id.download_sv);
		leftScrollView = (ScrollView) view.findViewById(R.id.upload_sv);
		if (hasDownloadTasks()) {
			downloadScroll.setVisibility(View.VISIBLE);
			downloadEmptyText.setVisibility(View.GONE);
		} else {
			downloadScroll.setVisibility(View.GONE);
			downloadEmptyText.setVisibility(View.VISIBLE);
		}

		if (hasUploadTasks()) {
			leftScrollView.setVisibility(View.VISIBLE);
			subtitleView.setVisibility(View.GONE);
		} else {
			leftScrollView.setVisibility(View.GONE);
			subtitleView.setVisibility(View.VISIBLE);
		}

		// Each row is tagged with its task's view id + 20000, its delete button with the view id + 25000.
		for (int i = 0; i < taskList.size(); i++) {
			int res = AppCore.getInstance().getDataHelper().isPad() ? R.layout._30500_cloud_task_list_item_pad
					: R.layout._30500_cloud_task_list_item_phone;
			View view3 = View.inflate(AppCore.getInstance().getAppContext(), res, null);
			view3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rows are tagged with retryCount + 20000, so subtracting 20000 yields the
					// task's view id; for example a tag of 20007 gives 7. The index is passed to
					// createOperationMenu as a list position, so a view id other than that
					// position may pick a different task.
					int index = ((Integer) v.getTag()).intValue() - 20000;
					CloudFileTransferWorker local = createOperationMenu(index);
					if (local != null) {
						// Tasks with actionType 0 and mode 0 do nothing when tapped; every other
						// task tries to open its local file.
						if (local.actionType == 0 && local.mode == 0) {
							return;
						}
						File file = new File(local.localPath);
						if (file.exists()) {
							String path = file.getPath().toLowerCase();
							if (path.endsWith("pdf")) {
								AppCore.getInstance().getHomeModule().openDocument(path);
							} else if (path.endsWith("ofd")) {
								AppCore.getInstance().getHomeModule().openDocument(path);
							} else {
								AppFileUtil.openFiles(AppCore.getInstance().getHomeModule().getActivity(), path);
							}
						} else {
							AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_file_no_exist));
						}
					}
				}
			});
			// Tags are offset by 20000 for rows and 25000 for delete buttons so the two ranges
			// don't collide; the start button uses the raw view id.
			view3.setTag(Integer.valueOf(taskList.get(i).retryCount + 20000));
			final ProgressBar progressBar = (ProgressBar) view3.findViewById(R.id.networkprogressbar);
			progressBars.add(progressBar);
			final TextView fileSize = (TextView) view3.findViewById(R.id.networkfilesize);
			AppLog.debug("Progress", "setProgress 0000");
			// The size text starts at zero transferred out of the task's stored size, which is
			// formatted from its index field.
			fileSize.setText("0/" + CloudFormatUtil.formatFileSize(String.valueOf(taskList.get(i).index)));
			fileSizeViews.add(fileSize);
			TextView serverTV = (TextView) view3.findViewById(R.id.networkpath);
			serverTV.setText(taskList.get(i).providerName);
			TextView usernameTV = (TextView) view3.findViewById(R.id.networkusername);
			usernameTV.setText(taskList.get(i).accountToken);
			TextView fileNameTV = (TextView) view3.findViewById(R.id.networkfilename);
			final String fileName = taskList.get(i).localPath.substring(taskList.get(i).localPath.lastIndexOf("/") + 1);
			fileNameTV.setText(fileName);
			ImageView finish = (ImageView) view3.findViewById(R.id.networkimg);
			if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("xls")
					|| AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("xlsx")) {
				finish.setImageResource(R.drawable._30500_fb_file_xls);
			} else if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("png")) {
				finish.setImageResource(R.drawable._30500_fb_file_png);
			} else if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("jpg")) {
				finish.setImageResource(R.drawable._30500_fb_file_jpg);
			} else if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("ppt")
					|| AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("pptx")) {
				finish.setImageResource(R.drawable._30500_fb_file_ppt);
			} else if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("txt")) {
				finish.setImageResource(R.drawable._30500_fb_file_txt);
			} else if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("doc")
					|| AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("docx")) {
				finish.setImageResource(R.drawable._30500_fb_file_doc);
			} else if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("xml")) {
				finish.setImageResource(R.drawable._30500_fb_file_xml);
			} else if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("pdf")) {
				finish.setImageResource(R.drawable._30500_fb_file_pdf);
			} else if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("ppdf")) {
				finish.setImageResource(R.drawable._30500_fb_file_ppdf);
			} else if (AppFileUtil.getFileExtension(fileName).equalsIgnoreCase("ofd")) {
				finish.setImageResource(R.drawable._30800_fb_file_ofd);
			} else {
				finish.setImageResource(R.drawable._30500_fb_file_other);
			}
			ImageView deleteI = (ImageView) view3.findViewById(R.id.networkdelete);
			deleteI.setTag(Integer.valueOf(taskList.get(i).retryCount + 25000));
			iconViews.add(deleteI);
			deleteI.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete buttons are tagged with retryCount + 25000; for example 25007 gives
					// view id 7, and the row to remove is then found by tag 20007.
					int taskId = ((Integer) v.getTag()).intValue() - 25000;
					View view = downloadListLayout.findViewWithTag(taskId + 20000);
					boolean isUpload = true;
					// The row lives in the upload list or the download list. When it is not under
					// the upload list, the download list is searched instead, and the
					// upload/download flag follows from which list held it.
					if (view == null) {
						isUpload = false;
						view = downloadList.findViewWithTag(taskId + 20000);
					}
					for (int i = 0; i < taskList.size(); i++) {
						if (taskList.get(i).retryCount == taskId) {
							// Only tasks with finished == false are removed. In the start/stop
							// handler, finished is set to true when a task starts and to false
							// when it is stopped, so a running task's row stays in place.
							if (!taskList.get(i).finished) {

								// taskList, progressBars and fileSizeViews were filled in the same
								// loop, so removing the same index from each keeps them aligned.
								// Both progressBars and fileSizeViews must be cleared and rebuilt
								// together whenever the list is redrawn.
								taskList.remove(i);
								progressBars.remove(i);
								fileSizeViews.remove(i);
								if (isUpload) {
									downloadListLayout.removeView(view);
									if (hasUploadTasks()) {
										leftScrollView.setVisibility(View.VISIBLE);
										subtitleView.setVisibility(View.GONE);
									} else {
										leftScrollView.setVisibility(View.GONE);
										subtitleView.setVisibility(View.VISIBLE);
									}
								} else {
									downloadList.removeView(view);
									if (hasDownloadTasks()) {
										downloadScroll.setVisibility(View.VISIBLE);
										downloadEmptyText.setVisibility(View.GONE);
									} else {
										downloadScroll.setVisibility(View.GONE);
										downloadEmptyText.setVisibility(View.VISIBLE);
									}

								}
								// The stored table is rewritten from taskList after every removal,
								// so the deletion survives a restart.
								saveTaskList();
								break;
							}

						}
					}
				}
			});
			final ImageView startBT = (ImageView) view3.findViewById(R.id.networkstartstop);
			startBT.setTag(Integer.valueOf(taskList.get(i).retryCount));
			ProgressBar pb = (ProgressBar) view3.findViewById(R.id.networkprogressbar);
			TextView fs = (TextView) view3.findViewById(R.id.networkfilesize);
			// Tasks with mode 1 hide their start/stop button, progress bar and size text.
			if (taskList.get(i).mode == 1) {
				startBT.setVisibility(View.GONE);
				pb.setVisibility(View.GONE);
				fs.setVisibility(View.GONE);
			}
			if (!taskList.get(i).finished) {
				if (taskList.get(i).actionType == 1 || taskList.get(i).actionType == 2) {
					startBT.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_pressed);
				} else {
					startBT.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_pressed);
				}
			} else {
				if (taskList.get(i).actionType == 1 || taskList.get(i).actionType == 2) {
					startBT.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
				} else {
					startBT.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
				}
			}
			startBT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tag equal to the current task's view id means this button stops that task:
					// taskState is set to 1 and its finished flag is cleared.
					if (currentTask != null && (Integer) (v.getTag()) == currentTask.retryCount) {
						// stop the running task
						if (currentTask.actionType == 1 || currentTask.actionType == 2) {
							v.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_pressed);
						} else {
							v.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_pressed);
						}
						currentTask.finished = false;
						taskState = 1;
					} else if (currentTask == null) {
						for (int i = 0; i < taskList.size(); i++) {
							if ((Integer) (v.getTag()) == taskList.get(i).retryCount) {
								currentTask = taskList.get(i);
								break;
							}
						}

						// If no task has a matching view id, currentTask stays null and the next
						// line throws.
						if (currentTask.actionType == 1 || currentTask.actionType == 2) {
							v.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
						} else {
							v.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
						}
						// For a running task finished is true, even though the word suggests
						// otherwise. The start/stop icon and the delete guard both read this flag.
						currentTask.finished = true;
						// Callbacks must be attached before the task is handed to startTask, so
						// progress and auth requests have somewhere to go.
						currentTask.setCallbacks(taskHandler, accountProvider);
						taskState = 0;
						AppCore.getInstance().getMetrics().startTask(currentTask);
					}
				}
			});

			// actionType 1 or 2 puts a row in the upload list; any other value puts it in the
			// download list. The same split decides the button icons and the empty-list checks.
			if (taskList.get(i).actionType == 1 || taskList.get(i).actionType == 2) {
				downloadListLayout.addView(view3);
			} else {
				downloadList.addView(view3);
			}
		}

		loadingDialog = new BaseSelectView(AppCore.getInstance().getHomeModule().getActivity(), R.style.rd_dialog_fullscreen_style,
				false);
		loadingDialog.initialize();
		loadingDialog.setViewMode(1);
		loadingDialog.setTitleText(AppCore.getInstance().getAppContext().getResources()
				.getString(R.string.fm_menu_tasklist));
		loadingDialog.setEditable(false);
		loadingDialog.setSelectMode(0);
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// On dismiss, a pending refresh flagged by canRename is run once and then the flag
				// is reset.
				hasFooter = false;
				if (canRename) {
					refreshFileList();
					canRename = false;
				}
			}
		});

		loadingDialog.setContentView(view);
		loadingDialog.showDialog();
	}

	// Returns the first unfinished task at or after the given position.
	private CloudFileTransferWorker createSortMenu(int index) {
		if (taskList.size() > 0) {
			for (int i = index; i < taskList.size(); i++) {
				if (taskList.get(i).mode == 0) {
					return taskList.get(i);
				}
			}
		}
		return null;

	}

	private void saveTaskList() {
		// The table is wiped and then refilled one row per task, so it always mirrors taskList in
		// order. Some columns store fields with different names, such as modifyTime holding
		// parentId and refreshtoken holding serverName, and any loading code must read them back
		// with the same mapping.
		AppCore.getInstance().getContextHelper().clearTable("cloudtask");
		ContentValues vs = new ContentValues();
		for (int i = 0; i < taskList.size(); i++) {
			// A single ContentValues is reused for every row, so it is cleared before each fill.
			vs.clear();
			vs.put("isUpload", String.valueOf(taskList.get(i).actionType));
			vs.put("serverName", taskList.get(i).providerName);
			vs.put("localPath", taskList.get(i).localPath);
			vs.put("serverPath", taskList.get(i).path);
			vs.put("modifyTime", taskList.get(i).parentId);
			vs.put("ID", taskList.get(i).fileId);
			vs.put("size", String.valueOf(taskList.get(i).index));
			vs.put("ViewID", String.valueOf(taskList.get(i).retryCount));
			vs.put("accesstoken", taskList.get(i).accountId);
			vs.put("accesssecret", taskList.get(i).accountKey);
			vs.put("user_id", taskList.get(i).accountToken);
			vs.put("refreshtoken", taskList.get(i).serverName);
			vs.put("eTag", taskList.get(i).eTag);
			vs.put("isFinish", String.valueOf(taskList.get(i).mode));
			AppCore.getInstance().getContextHelper().insert("cloudtask", vs);
		}
	}

}
