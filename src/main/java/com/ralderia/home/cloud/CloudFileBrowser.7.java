package com.ralderia.home.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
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
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.CloudHomeListener;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.local.BottomPopupMenu;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFileBrowser implements AppModule, CloudListener, CloudViewHolder, CloudHomeListener {
    public static final String cloudDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/FxNet cloud/";
    public static int selectedIndex = -1;
    private static ArrayList<CloudTask> taskList = new ArrayList<>(0);
    static boolean downloadIdle = true;
    public static String ipKey = "IP";
    public static String haveNewTaskKey = "foxitnet_havenewtask";
    private Context context;
    private ToolbarItem mSortItem;
    private ToolbarItem refreshButton;
    private ToolbarItem addServerButton;
    private ToolbarItem backupButton;
    private ToolbarItem taskListButton;
    private ToolbarItem backButton;
    private RelativeLayout bottomRoot;
    private ArrayList<ProgressBar> progressBars = new ArrayList<>(0);
    private ArrayList<TextView> mTextViews = new ArrayList<>(0);
    private ArrayList<ImageView> deleteButtons = new ArrayList<>();
    private CloudTask currentTask = null;
    private int taskCount;
    BottomPopupMenu.FolderMenu callback;
    RelativeLayout rootLayout;
    DM_Event.EventCallback eventCallback;
    private boolean listVisible = false;
    private boolean pendingRefresh = false;
    private ScrollView downloadScrollView;
    private ScrollView mListScroll;
    private TextView downloadNoTask;
    private TextView mStatusText;
    private LinearLayout uploadList;
    private LinearLayout downloadList;
    private BaseSelectView taskListDialog;
    public ImageView statusIcon = null;

    private boolean hasUploadTasks() {
        for (int i = 0; i < taskList.size(); i++) {
            CloudTask task = taskList.get(i);
            if (task.actionType == 1 || task.actionType == 2) {
                return true;
            }
        }
        return false;
    }

    private boolean hasDownloadTasks() {
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).actionType == 0) {
                return true;
            }
        }
        return false;
    }

    private CloudTask findTaskById(int xmlTag) {
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).retryCount == xmlTag) {
                return taskList.get(i);
            }
        }
        return null;
    }

    private void showTaskList() {
        taskListButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklist));
        // Opening the list clears the stored new-task flag.
        AppCore.getInstance().getFileHelper().putBoolean(HomeStateKeys.newTaskKey(), haveNewTaskKey, false);
        // These lists are rebuilt for every showing, with one entry per row in pendingTasks order.
        this.progressBars.clear();
        this.mTextViews.clear();
        RelativeLayout view = (RelativeLayout) View.inflate(this.context, R.layout._30500_cloud_task_list, null);
        RelativeLayout lv = (RelativeLayout) view.findViewById(R.id.upload_rl);
        RelativeLayout lv2 = (RelativeLayout) view.findViewById(R.id.download_rl);
        TextView downloadNum = (TextView) view.findViewById(R.id.tasklist_download_btn);
        TextView uploadNum = (TextView) view.findViewById(R.id.tasklist_upload_btn);
        ImageView uploadline = (ImageView) view.findViewById(R.id.tasklist_upload_btn_line);
        ImageView downloadline = (ImageView) view.findViewById(R.id.tasklist_download_btn_line);
        final RelativeLayout relativeLayout = lv;
        final ImageView imageView = uploadline;
        final RelativeLayout relativeLayout2 = lv2;
        final ImageView imageView2 = downloadline;
        uploadNum.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                // The value 0 is View.VISIBLE and 8 is View.GONE. The color -1 is opaque white
                // (0xFFFFFFFF). Tapping this tab shows the upload panel and hides the download
                // panel.
                relativeLayout.setVisibility(0);
                imageView.setBackgroundColor(-1);
                relativeLayout2.setVisibility(8);
                imageView2.setBackgroundColor(CloudFileBrowser.this.context.getResources().getColor(R.color.ui_color_blue_ff179cd8));
            }
        });
        final ImageView imageView3 = uploadline;
        final ImageView imageView4 = downloadline;
        final RelativeLayout relativeLayout3 = lv2;
        final RelativeLayout relativeLayout4 = lv;
        downloadNum.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                imageView3.setBackgroundColor(CloudFileBrowser.this.context.getResources().getColor(R.color.ui_color_blue_ff179cd8));
                relativeLayout3.setVisibility(0);
                imageView4.setBackgroundColor(-1);
                relativeLayout4.setVisibility(8);
            }
        });
        this.uploadList = (LinearLayout) view.findViewById(R.id.upload_list);
        this.downloadList = (LinearLayout) view.findViewById(R.id.download_list);
        this.downloadNoTask = (TextView) view.findViewById(R.id.download_notask);
        this.mStatusText = (TextView) view.findViewById(R.id.upload_notask);
        this.downloadScrollView = (ScrollView) view.findViewById(R.id.download_sv);
        this.mListScroll = (ScrollView) view.findViewById(R.id.upload_sv);
        // Each panel shows its scroll list when it has at least one task, and otherwise shows its
        // "no task" text.
        if (hasDownloadTasks()) {
            this.downloadScrollView.setVisibility(0);
            this.downloadNoTask.setVisibility(8);
        } else {
            this.downloadScrollView.setVisibility(8);
            this.downloadNoTask.setVisibility(0);
        }
        if (hasUploadTasks()) {
            this.mListScroll.setVisibility(0);
            this.mStatusText.setVisibility(8);
        } else {
            this.mListScroll.setVisibility(8);
            this.mStatusText.setVisibility(0);
        }
        // pendingTasks is rebuilt in reverse order of taskList, so the most recently added entries
        // appear at the top of each list.
        this.pendingTasks.clear();
        // For example, a taskList of A, B, C gives rows in the order C, B, A.
        for (int i = taskList.size() - 1; i >= 0; i--) {
            this.pendingTasks.add(taskList.get(i));
        }
        for (int i2 = 0; i2 < this.pendingTasks.size(); i2++) {
            int layoutId = R.layout._30500_cloud_task_list_item_phone;
            if (AppCore.getInstance().getDataHelper().isPad()) {
                layoutId = R.layout._30500_cloud_task_list_item_pad;
            }
            View convertView = View.inflate(this.context, layoutId, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    // Row tags carry the task's retryCount plus 20000, so subtracting 20000 gives
                    // back the id that findTaskById matches on. For example, a tag of 20007 gives
                    // id 7.
                    int xmlTag = ((Integer) v.getTag()).intValue() - 20000;
                    CloudTask task = CloudFileBrowser.this.findTaskById(xmlTag);
                    if (task != null) {
                        // Only download tasks (actionType 0) in mode 0 are ignored when tapped.
                        // All other entries try to open the local file.
                        if (task.actionType != 0 || task.mode != 0) {
                            File file = new File(task.localPath);
                            if (file.exists()) {
                                // The extension check runs on the lower-cased path, so names such
                                // as FILE.PDF also match. Files ending in pdf or ofd open in the
                                // home module, and anything else goes to the system opener.
                                String filePath = file.getPath().toLowerCase();
                                if (filePath.endsWith("pdf")) {
                                    AppCore.getInstance().getHomeModule().openDocument(filePath);
                                } else if (filePath.endsWith("ofd")) {
                                    AppCore.getInstance().getHomeModule().openDocument(filePath);
                                } else {
                                    AppFileUtil.openFiles(AppCore.getInstance().getHomeModule().getActivity(), filePath);
                                }
                            } else {
                                AppCore.getInstance().getViewHelper().showMessage(CloudFileBrowser.this.context.getString(R.string.string_zaltero_cloud_delete_tip));
                            }
                        }
                    }
                }
            });
            // Item rows are tagged with the task id + 20000, delete buttons with the task id + 25000.
            convertView.setTag(Integer.valueOf(this.pendingTasks.get(i2).retryCount + 20000));
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.networkprogressbar);
            this.progressBars.add(progressBar);
            AppLog.debug("Progress", "setProgress 0000");
            TextView size = (TextView) convertView.findViewById(R.id.networkfilesize);
            // The size label starts as zero out of the task's index value, formatted by
            // CloudUtils.formatFileSize.
            size.setText("0/" + CloudUtils.formatFileSize(String.valueOf(this.pendingTasks.get(i2).index)));
            this.mTextViews.add(size);
            TextView serverName = (TextView) convertView.findViewById(R.id.networkpath);
            serverName.setText(this.pendingTasks.get(i2).serverName);
            serverName.setVisibility(8);
            TextView accountToken = (TextView) convertView.findViewById(R.id.networkusername);
            accountToken.setText(this.pendingTasks.get(i2).accountToken);
            accountToken.setVisibility(8);
            TextView fileName = (TextView) convertView.findViewById(R.id.networkfilename);
            // If the path has no slash, lastIndexOf returns -1 and the whole path is used as the
            // name.
            String name = this.pendingTasks.get(i2).localPath.substring(this.pendingTasks.get(i2).localPath.lastIndexOf("/") + 1);
            fileName.setText(name);
            ImageView fileIcon = (ImageView) convertView.findViewById(R.id.networkimg);
            // The icon is chosen from the extension, ignoring case. Unlisted extensions get the
            // generic icon.
            if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("xls") || AppFileUtil.getFileExtension(name).equalsIgnoreCase("xlsx")) {
                fileIcon.setImageResource(R.drawable._30500_fb_file_xls);
            } else if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("png")) {
                fileIcon.setImageResource(R.drawable._30500_fb_file_png);
            } else if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("jpg")) {
                fileIcon.setImageResource(R.drawable._30500_fb_file_jpg);
            } else if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("ppt") || AppFileUtil.getFileExtension(name).equalsIgnoreCase("pptx")) {
                fileIcon.setImageResource(R.drawable._30500_fb_file_ppt);
            } else if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("txt")) {
                fileIcon.setImageResource(R.drawable._30500_fb_file_txt);
            } else if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("doc") || AppFileUtil.getFileExtension(name).equalsIgnoreCase("docx")) {
                fileIcon.setImageResource(R.drawable._30500_fb_file_doc);
            } else if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("xml")) {
                fileIcon.setImageResource(R.drawable._30500_fb_file_xml);
            } else if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("pdf")) {
                fileIcon.setImageResource(R.drawable._30500_fb_file_pdf);
            } else if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("ppdf")) {
                fileIcon.setImageResource(R.drawable._30500_fb_file_ppdf);
            } else if (AppFileUtil.getFileExtension(name).equalsIgnoreCase("ofd")) {
                fileIcon.setImageResource(R.drawable._30800_fb_file_ofd);
            } else {
                fileIcon.setImageResource(R.drawable._30500_fb_file_other);
            }
            ImageView delete = (ImageView) convertView.findViewById(R.id.networkdelete);
            delete.setTag(Integer.valueOf(this.pendingTasks.get(i2).retryCount + 25000));
            this.deleteButtons.add(delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    boolean isUploadList;
                    try {
                        // This turns the delete tag (id + 25000) into the row tag (id + 20000).
                        // For example, 25007 becomes 20007. The upload list is searched first, and
                        // the download list only if no row there has that tag.
                        View uploadView = CloudFileBrowser.this.uploadList.findViewWithTag(Integer.valueOf((((Integer) v.getTag()).intValue() - 25000) + 20000));
                        if (uploadView == null) {
                            uploadView = CloudFileBrowser.this.downloadList.findViewWithTag(Integer.valueOf((((Integer) v.getTag()).intValue() - 25000) + 20000));
                            isUploadList = false;
                        } else {
                            isUploadList = true;
                        }
                        int j = 0;
                        while (true) {
                            if (j >= CloudFileBrowser.taskList.size()) {
                                break;
                            }
                            // Only an entry whose retryCount matches and whose finished flag is
                            // false is removed. If no entry matches, the loop ends without
                            // changing the list or the store.
                            if (CloudFileBrowser.taskList.get(j).retryCount != ((Integer) v.getTag()).intValue() - 25000 || CloudFileBrowser.taskList.get(j).finished) {
                                j++;
                            } else {
                                CloudFileBrowser.taskList.remove(j);
                                CloudFileBrowser.this.progressBars.remove(j);
                                CloudFileBrowser.this.mTextViews.remove(j);
                                if (isUploadList) {
                                    CloudFileBrowser.this.uploadList.removeView(uploadView);
                                    if (CloudFileBrowser.this.hasUploadTasks()) {
                                        CloudFileBrowser.this.mListScroll.setVisibility(0);
                                        CloudFileBrowser.this.mStatusText.setVisibility(8);
                                    } else {
                                        CloudFileBrowser.this.mListScroll.setVisibility(8);
                                        CloudFileBrowser.this.mStatusText.setVisibility(0);
                                    }
                                } else {
                                    CloudFileBrowser.this.downloadList.removeView(uploadView);
                                    if (CloudFileBrowser.this.hasDownloadTasks()) {
                                        CloudFileBrowser.this.downloadScrollView.setVisibility(0);
                                        CloudFileBrowser.this.downloadNoTask.setVisibility(8);
                                    } else {
                                        CloudFileBrowser.this.downloadScrollView.setVisibility(8);
                                        CloudFileBrowser.this.downloadNoTask.setVisibility(0);
                                    }
                                }
                                // The stored table is rewritten after each removal, so a deleted
                                // entry does not come back from storage.
                                CloudFileBrowser.this.saveTasks();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.log("fx_cloud_delete", "\u4e0a\u4f20\u4e0b\u8f7d\u5217\u8868\u5728\u5220\u9664\u7684\u65f6\u5019\u62a5\u9519\u4e86" + e.toString());
                    }
                }
            });
            final ImageView circle = (ImageView) convertView.findViewById(R.id.networkstartstop);
            // The start/stop control is tagged with the bare retryCount, with no offset.
            circle.setTag(Integer.valueOf(this.pendingTasks.get(i2).retryCount));
            ProgressBar progressBar2 = (ProgressBar) convertView.findViewById(R.id.networkprogressbar);
            TextView sizeText = (TextView) convertView.findViewById(R.id.networkfilesize);
            progressBar2.setVisibility(8);
            // Mode-1 tasks show no start/stop control, progress bar or size text.
            if (this.pendingTasks.get(i2).mode == 1) {
                circle.setVisibility(8);
                progressBar2.setVisibility(8);
                sizeText.setVisibility(8);
            }
            // Controls for tasks whose finished flag is set use the normal icon, and the others
            // use the pressed icon. Upload tasks (actionType 1 or 2) get the upload variant, and
            // the rest get the download variant.
            if (this.pendingTasks.get(i2).finished) {
                if (this.pendingTasks.get(i2).actionType == 1 || this.pendingTasks.get(i2).actionType == 2) {
                    circle.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
                } else {
                    circle.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
                }
            } else if (this.pendingTasks.get(i2).actionType == 1 || this.pendingTasks.get(i2).actionType == 2) {
                circle.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_pressed);
            } else {
                circle.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_pressed);
            }
            circle.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    try {
                        // Nothing happens while the current task has its finished flag set. Flows
                        // that start a task in this class set that flag before starting it.
                        if (CloudFileBrowser.this.currentTask != null && CloudFileBrowser.this.currentTask.finished) {
                            return;
                        }
                        // Tapping the control of the task that is already current only changes its
                        // icon to the pressed state and sets selectedIndex to 1. It does not
                        // restart the task.
                        if (CloudFileBrowser.this.currentTask != null && ((Integer) v.getTag()).intValue() == CloudFileBrowser.this.currentTask.retryCount) {
                            if (CloudFileBrowser.this.currentTask.actionType == 1 || CloudFileBrowser.this.currentTask.actionType == 2) {
                                v.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_pressed);
                            } else {
                                v.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_pressed);
                            }
                            CloudFileBrowser.selectedIndex = 1;
                        } else if (CloudFileBrowser.this.currentTask == null) {
                            for (int j = 0; j < CloudFileBrowser.taskList.size(); j++) {
                                if (((Integer) v.getTag()).intValue() == CloudFileBrowser.taskList.get(j).retryCount) {
                                    CloudFileBrowser.this.currentTask = CloudFileBrowser.taskList.get(j);
                                    break;
                                }
                            }
                            if (CloudFileBrowser.this.currentTask == null) {
                                return;
                            }
                            if (CloudFileBrowser.this.currentTask.actionType == 1 || CloudFileBrowser.this.currentTask.actionType == 2) {
                                v.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
                            } else {
                                v.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
                            }
                            // A task cannot be started twice, so a fresh copy replaces the cancelled one.
                            CloudTask restartedTask = new CloudTask(CloudFileBrowser.this.currentTask.actionType, CloudFileBrowser.this.currentTask.serverName, CloudFileBrowser.this.currentTask.localPath, CloudFileBrowser.this.currentTask.path, CloudFileBrowser.this.currentTask.parentId, CloudFileBrowser.this.currentTask.fileId, CloudFileBrowser.this.currentTask.index, CloudFileBrowser.this.currentTask.accountId, CloudFileBrowser.this.currentTask.accountKey, CloudFileBrowser.this.currentTask.accountToken, CloudFileBrowser.this.currentTask.refreshToken, CloudFileBrowser.this.currentTask.eTag, CloudFileBrowser.this.currentTask.mode);
                            // The copy keeps the old retryCount so the row, delete and control
                            // tags built from it still find this task.
                            restartedTask.retryCount = CloudFileBrowser.this.currentTask.retryCount;
                            if (CloudFileBrowser.this.currentTask != null) {
                                CloudFileBrowser.this.currentTask.cancel(true);
                            }
                            CloudFileBrowser.this.currentTask = restartedTask;
                            // The flag is set before startTask so further taps return early at the
                            // check above.
                            CloudFileBrowser.this.currentTask.finished = true;
                            LogUtil.log("fx_cloud", "\u5faa\u73af\u8fd0\u884c\u4e8666666" + CloudFileBrowser.this.taskCount);
                            CloudFileBrowser.this.currentTask.startTask(CloudFileBrowser.this.taskHandler, CloudFileBrowser.this.taskListener);
                            CloudFileBrowser.selectedIndex = 0;
                            // accountId is replaced with the connected account's access token only
                            // after the task has been started.
                            CloudFileBrowser.this.currentTask.accountId = AppCore.getInstance().getConnectAccount().getAccessToken();
                            if (com.sohu.snsbridge.a.c(CloudFileBrowser.this.currentTask.accountId)) {
                                AppCore.getInstance().getMetrics().addTask(CloudFileBrowser.this.currentTask);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        LogUtil.log("fx_cloud_delete", "\u4e0a\u4f20\u4e0b\u8f7d\u5217\u8868\u5728\u6682\u505c\u7684\u65f6\u5019\u62a5\u9519\u4e86" + e.toString());
                    }
                }
            });
            // Upload tasks (actionType 1 or 2) go into the upload list, and every other task goes
            // into the download list.
            if (this.pendingTasks.get(i2).actionType == 1 || this.pendingTasks.get(i2).actionType == 2) {
                this.uploadList.addView(convertView);
            } else {
                this.downloadList.addView(convertView);
            }
        }
        taskListDialog = new BaseSelectView(AppCore.getInstance().getHomeModule().getActivity(), R.style.rd_dialog_fullscreen_style, false);
        taskListDialog.initView();
        taskListDialog.setDialogMode(1);
        taskListDialog.setHeaderTitle(this.context.getResources().getString(R.string.fm_menu_tasklist));
        taskListDialog.setBackVisible(false);
        taskListDialog.setHeaderMode(0);
        taskListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override // android.content.DialogInterface.OnDismissListener
            public void onDismiss(DialogInterface dialog) {
                // A refresh requested while the dialog was open is run once, when it closes.
                CloudFileBrowser.this.listVisible = false;
                if (CloudFileBrowser.this.pendingRefresh) {
                    CloudFileBrowser.this.refreshList(false);
                    CloudFileBrowser.this.pendingRefresh = false;
                }
            }
        });
        taskListDialog.setContentView(view);
        taskListDialog.showDialog();
    }

    ArrayList<CloudTask> pendingTasks = new ArrayList<>();

    /**
     * Only mode-0 entries from startIndex on are looked at, and the first one decides the result.
     * When downloadIdle is true, it is returned only if it is an upload (actionType 1 or 2). When
     * downloadIdle is false, it is returned only if it is a download (actionType 0). Any other
     * case gives null. A returned entry has its finished flag set before it is handed back. An
     * empty list, or a startIndex at or past the end, also gives null.
     */
    private CloudTask nextPendingTask(int startIndex) {
        if (taskList.size() > 0 && startIndex < taskList.size()) {
            for (int i = startIndex; i < taskList.size(); i++) {
                if (taskList.get(i).mode == 0) {
                    if (downloadIdle) {
                        if (taskList.get(i).actionType == 1 || taskList.get(i).actionType == 2) {
                            taskList.get(i).finished = true;
                            return taskList.get(i);
                        }
                        return null;
                    } else if (taskList.get(i).actionType == 0) {
                        taskList.get(i).finished = true;
                        return taskList.get(i);
                    } else {
                        return null;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Every stored row is deleted first, then one row is inserted per list entry in list order.
     * The stored table therefore always mirrors taskList exactly, including when taskList is
     * empty. Numeric fields are stored as strings. The column names do not all match the field
     * names: modifyTime holds parentId, ID holds fileId, size holds index, ViewID holds
     * retryCount, and isFinish holds mode.
     */
    private void saveTasks() {
        AppCore.getInstance().getContextHelper().deleteAll("foxitnet_cloudtask");
        ContentValues initialValues = new ContentValues();
        for (int j = 0; j < taskList.size(); j++) {
            // A single ContentValues is reused for every row, so it is cleared each time to keep
            // one row's values out of the next.
            initialValues.clear();
            initialValues.put("isUpload", String.valueOf(taskList.get(j).actionType));
            initialValues.put("serverName", taskList.get(j).serverName);
            initialValues.put("localPath", taskList.get(j).localPath);
            initialValues.put("serverPath", taskList.get(j).path);
            initialValues.put("modifyTime", taskList.get(j).parentId);
            initialValues.put("ID", taskList.get(j).fileId);
            initialValues.put("size", String.valueOf(taskList.get(j).index));
            initialValues.put("ViewID", String.valueOf(taskList.get(j).retryCount));
            initialValues.put("accesstoken", taskList.get(j).accountId);
            initialValues.put("accesssecret", taskList.get(j).accountKey);
            initialValues.put("user_id", taskList.get(j).accountToken);
            initialValues.put("refreshtoken", taskList.get(j).refreshToken);
            initialValues.put("eTag", taskList.get(j).eTag);
            initialValues.put("isFinish", String.valueOf(taskList.get(j).mode));
            AppCore.getInstance().getContextHelper().insert("foxitnet_cloudtask", initialValues);
        }
    }

    private class DownloadTask implements Runnable {
        private DM_Event.EventCallback callback;
        private String fileName;
        private String fileName2;
        private String localPath;

        public DownloadTask(String localPath, String serverPath, String name, DM_Event.EventCallback callback) {
            this.localPath = localPath;
            this.fileName = serverPath;
            this.fileName2 = name;
            this.callback = callback;
        }

        @Override // java.lang.Runnable
        public void run() {
            // The steps run in order: resolve the folder, fetch the file info, then download only
            // if needsDownload says so. A null folder or a non-zero info result reports failure.
            // If no download is needed, success is reported without downloading.
            CloudFileBrowser.this.currentFolder = CloudFileBrowser.this.queryServer(this.localPath, this.fileName2);
            if (CloudFileBrowser.this.currentFolder == null) {
                this.callback.onEvent(null, false, 0, null);
            } else if (CloudFileBrowser.this.fetchFileInfo(this.fileName, this.fileName2, this.localPath) != 0) {
                this.callback.onEvent(null, false, 0, null);
            } else if (CloudFileBrowser.this.needsDownload(this.fileName)) {
                CloudFileBrowser.this.downloadFromDelegate(this.fileName, this.localPath, this.callback);
            } else {
                this.callback.onEvent(null, true, 0, null);
            }
        }
    }

    public interface ResultCallback {
        void onResult(boolean success, int code, String message);
    }

    private class FileListTask implements Runnable {
        private int result;
        private List<HM_CloudFileItem> items;

        FileListTask(List<HM_CloudFileItem> fileList) {
            this.items = fileList;
        }

        @Override // java.lang.Runnable
        public void run() {
            // The client's result code is passed unchanged as msg.what for listHandler to
            // interpret.
            this.result = CloudFileBrowser.this.activeServer.client.listFiles(CloudFileBrowser.this.activeServer, this.items);
            Message msg = new Message();
            msg.what = this.result;
            CloudFileBrowser.this.listHandler.sendMessage(msg);
        }
    }

    private class FetchUrlTask implements Runnable {
        private HM_CloudFileItem item;
        private String url;
        private int what;

        public FetchUrlTask(int what, HM_CloudFileItem file) {
            this.what = what;
            this.item = file;
        }

        @Override // java.lang.Runnable
        public void run() {
            // The URL travels in the message's Bundle under the key "url". The item goes in obj,
            // and the caller's code goes in what.
            this.url = CloudFileBrowser.this.activeServer.client.getFileUrl(CloudFileBrowser.this.activeServer, this.item);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putCharSequence("url", this.url);
            msg.what = this.what;
            msg.obj = this.item;
            msg.setData(data);
            CloudFileBrowser.this.mShareHandler.sendMessage(msg);
        }
    }

    private class RenameTask implements Runnable {
        private HM_CloudFileItem item;
        private String newName;
        private int result;

        public RenameTask(String newName, HM_CloudFileItem file) {
            this.newName = newName;
            this.item = file;
        }

        @Override // java.lang.Runnable
        public void run() {
            this.result = CloudFileBrowser.this.activeServer.client.renameFile(CloudFileBrowser.this.activeServer, this.item, this.newName);
            Message msg = new Message();
            msg.what = this.result;
            CloudFileBrowser.this.mRenameHandler.sendMessage(msg);
        }
    }

    private class CreateFolderTask implements Runnable {
        private String folderName;
        private int result;

        public CreateFolderTask(String folderName) {
            this.folderName = folderName;
        }

        @Override // java.lang.Runnable
        public void run() {
            // The folder is created under currentItem. The result code goes in what and the folder
            // name in obj.
            this.result = CloudFileBrowser.this.activeServer.client.createFolder(CloudFileBrowser.this.activeServer, CloudFileBrowser.this.currentItem, this.folderName);
            Message msg = new Message();
            msg.what = this.result;
            msg.obj = this.folderName;
            CloudFileBrowser.this.fileHandler.sendMessage(msg);
        }
    }
}
