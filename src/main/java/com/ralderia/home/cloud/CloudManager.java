/*
 * Runs the cloud storage screen of the home view. It lists the signed-in accounts stored in the
 * cloudserver table, lets the user add a provider, browse a provider's folders, and queue
 * downloads, uploads and save-backs of edited files. Long operations run as Runnables on the app's
 * thread managers and report back through Handlers made on the main thread, which update the
 * shared fields currentServer, browsedFolder and fileItems and the toolbars. setViewState switches
 * four screens: 0 account list, 1 provider picker, 2 folder listing, 3 multi-select. Transfers sit
 * in the static taskList, run one at a time as currentTask, are chained by taskHandler and
 * mirrored to the cloudtask table.
 */
package com.ralderia.home.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.home.HomeModule;
import com.ralderia.home.view.HM_PathView;
import com.ralderia.home.view.HM_ViewHolder;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.text.ClipboardManager;
import android.widget.Toast;
import com.ralderia.app.AppCore;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.readdle.PDFExpert5.R;
import java.util.Iterator;
import android.content.res.Configuration;
import android.view.KeyEvent;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.TripleListener;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.application.ApplicationModule;
import com.ralderia.home.cloud.box.ZalteroDriveStorage;
import com.ralderia.home.cloud.PopupMenu.MorePopupMenu;
import com.ralderia.home.local.BottomPopupMenu;
import com.ralderia.view.toolbar.imp.TB_BottomBar;
import com.sohu.snsbridge.StringUtil2;
import android.database.Cursor;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.content.ContentValues;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListAdapter;
import com.ralderia.app.data.DatabaseHelper;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.statistic.Statistics;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import android.view.Gravity;
import com.ralderia.app.data.DatabaseHelper.DbColumn;
import com.ralderia.app.event.CurrentActivityHolder;
import com.ralderia.view.filebrowser.list.FileListPanel;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.home.local.BottomPopupMenu.FolderMenu;
import com.ralderia.view.dialog.base.RateDialog.DialogCallback;
import com.ralderia.view.dialog.base.RateDialog.DialogDismissListener;
import com.ralderia.view.selectfile.CloudSelectFileView;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.home.cloud.PopupMenu.SortPopupMenu;
import java.util.Collections;
import android.widget.PopupWindow;
import com.sohu.snsbridge.StringUtil;
import com.ralderia.doc.model.DM_Page;

public class CloudManager implements AppModule, CloudListener, CloudService, HomeModule {

    public final int cloudType = 100;
    public final int sortOrder = 101;
    /**
     * Each provider folder is built from the external storage root and ends with a separator, so a
     * file or account name can be appended directly without adding another slash.
     */
    public static final String kuaiPanDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/KuaiPan/";
    public static final String boxDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/Box/";
    public static final String dropboxDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/Dropbox/";
    public static final String oneDriveDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/OneDrive/";
    public static final String googleDrivePath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/Google Drive/";
    /**
     * This path sits under "Zaltero" directly, not under "Public Cloud" like the other providers.
     */
    public static final String zalteroCloudPath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Zaltero cloud/";
    public static final String oneDriveBusinessDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/OneDrive Business/";
    public static final String baiduYunDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/BaiduYun/";
    /**
     * Set to 0 whenever a worker is started and to 1 when the user stops the running task,
     * confirms exit, or removes the account that owns it. Being static, it is shared by every
     * instance of this class.
     */
    public static int taskState = -1;

    /**
     * Transfer queue in the order tasks were added. showTaskList builds progressBars and
     * fileSizeViews in this same order, so updateProgress and the delete handlers treat one index
     * as naming the same task in all three lists.
     */
    private static ArrayList<CloudFileTransferWorker> taskList = new ArrayList<>(0);
    /**
     * Next id to hand to a new task. Ids start at 1, and restoreTasks resets this to the largest
     * stored id plus one, so restored and new tasks never share an id.
     */
    private static int nextTaskId = 1;
    private int viewState;

    /**
     * Registered providers, kept in the fixed order of sortServerList. getProvider, the picker
     * grids and the task handler all look providers up here by their name.
     */
    List<CloudProvider> menuItems = new ArrayList<CloudProvider>();
    public static String stateKey = "foxitcloudstate";
    public static String ipKey = "IP";
    public static String newTaskKey = "havenewtask";
    public ImageView iconView;
    private boolean forceUpdate;
    private boolean dialogDismissed;

    private RelativeLayout addServerView;
    private RelativeLayout listLayout;
    private CloudListAdapter cloudAdapter;
    private TextView downloadEmptyText;
    private TextView subtitleView;
    private HM_CloudFileItem currentFile;
    private HM_CloudFileItem currentFolder;
    private HM_CloudFileItem browsedFolder;

    private boolean isOnline;
    private CloudEntry currentServer;

    private boolean canUpload = false;
    private boolean canDownload = false;

    /**
     * Last key value accepted from the triple event in loadModule; empty means signed out.
     * showAddServerView shows the add button only while this is empty.
     */
    private String currentPath = "";
    private String targetPath;

    /**
     * Gates the download button: tasks are queued only while this is true.
     */
    private boolean animating = true;

    /**
     * Set once onWillDestroy has run, so a later call without a running task skips saving when
     * enabled is still true.
     */
    private boolean exitHandled = false;
    private boolean pendingUpdate;
    /**
     * The task-list dialog from showTaskList; the pause callback closes it.
     */
    private BaseSelectView loadingDialog;

    /**
     * Receives each worker's outcome on the main thread. what 0 is success and anything else
     * failure; 50 adds a storage-full toast, 1 shows the size-limit popup, and 51 stops the chain.
     * It updates the task row, starts the next pending task and saves the queue.
     */
    private Handler taskHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // initState counts the replies still expected from a batch; only the reply that brings
            // it to zero reaches resultCallback. For example, three queued uploads set it to 3,
            // and the third reply reports success or failure.
            initState--;
            if (initState <= 0 && resultCallback != null) {
                resultCallback.onResult(msg.what == 0, msg.what, null);
            }

            if (msg.what == 0) {
                CloudProvider provider = null;
                // The loop keeps scanning, so the last provider with the task's name wins; its id
                // fills the third placeholder of the download message.
                for (int i = 0; i < menuItems.size(); i++) {
                    if (menuItems.get(i).getName().equals(currentTask.providerName)) {
                        provider = menuItems.get(i);
                    }
                }
                String message = null;
                // task types 1 and 2 are uploads, all others are downloads
                if (currentTask.actionType != 1 && currentTask.actionType != 2) {
                    String tmp = provider.getProviderId();
                    // Placeholders are replaced by hand: %1$s becomes the account, %2$s the file
                    // name after the last slash. For example, a localPath of "/sdcard/x/a.pdf"
                    // gives "a.pdf".
                    message = AppCore.getInstance().getAppContext().getString(R.string.cloud_downloadtaskfinishsuccess).replace("%1$s", currentTask.accountToken)
                            .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length())).replace("%3$s", tmp);
                } else {
                    message = AppCore.getInstance().getAppContext().getString(R.string.cloud_uploadtaskfinishsuccess).replace("%1$s", currentTask.accountToken)
                            .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()));
                }

                AppCore.getInstance().getToast().showToast(message, 6000L);
                // Clearing finished marks that no worker is running any more; start buttons and
                // onItemClick read this flag.
                currentTask.finished = false;
                ImageView img = null;
                View view = null;
                // The index is kept so the next scan resumes at this task's position. Because its
                // mode becomes 1 below, createSortMenu(index) steps past it to the next pending
                // task.
                int index = taskList.indexOf(currentTask);
                if (index != -1) {
                    // Rows are touched only while the task-list dialog is open (hasFooter) and has
                    // rows; otherwise only the task's data changes.
                    if (hasFooter && ((downloadListLayout != null && downloadListLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0))) {
                        if (taskState == 0) {
                            if (taskList.get(index).actionType != 1 && taskList.get(index).actionType != 2) {
                                view = downloadList.findViewWithTag(taskList.get(index).taskId + 20000);
                            } else {
                                view = downloadListLayout.findViewWithTag(taskList.get(index).taskId + 20000);
                            }
                            img = (ImageView) view.findViewWithTag(taskList.get(index).taskId);
                            img.setVisibility(View.GONE);

                            ProgressBar progress = (ProgressBar) view.findViewById(R.id.networkprogressbar);
                            progress.setVisibility(View.GONE);
                            TextView fileSize = (TextView) view.findViewById(R.id.networkfilesize);
                            fileSize.setVisibility(View.GONE);
                        }
                    }
                    // mode 1 marks the task done. saveTaskList stores it as isFinish, and
                    // createSortMenu never picks it again.
                    taskList.get(index).mode = 1;
                } else {
                    // If the task is no longer in the queue, for example deleted from the list,
                    // the scan for the next task starts from the top.
                    index = 0;
                }
                // When no reader is open and this module is showing, a finished upload into the
                // folder on screen reloads the listing at once.
                if (AppCore.getInstance().getReadModule().getActivity() == null && !hasFooter && currentTask.actionType == 1
                        && (AppCore.getInstance().getHomeModule().getCurrentFragment() instanceof CloudManager)) {
                    if (currentTask.accountToken.equals(currentServer.path) && currentTask.path.equals(browsedFolder.path)) {
                        //刷新当前文件夹列表
                        refreshFileList();
                    }
                }
                // With the task list open, the reload is postponed: canRename makes the dialog's
                // dismiss listener refresh the folder instead.
                if (AppCore.getInstance().getReadModule().getActivity() == null && hasFooter && currentTask.actionType == 1
                        && (AppCore.getInstance().getHomeModule().getCurrentFragment() instanceof CloudManager)) {
                    if (currentTask.accountToken.equals(currentServer.path) && currentTask.path.equals(browsedFolder.path)) {
                        canRename = true;
                    }
                }

                currentTask = null;
                // Picks the first pending task at or after the finished one's position and starts
                // it with the same handler and account callback.
                currentTask = createSortMenu(index);
                if (currentTask != null) {
                    if (hasFooter && ((downloadListLayout != null && downloadListLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0))) {
                        if (currentTask.actionType != 1 && currentTask.actionType != 2) {
                            view = downloadList.findViewWithTag(Integer.valueOf(currentTask.taskId + 20000));
                        } else {
                            view = downloadListLayout.findViewWithTag(Integer.valueOf(currentTask.taskId + 20000));
                        }
                        img = (ImageView) view.findViewWithTag(currentTask.taskId);

                        if (currentTask.actionType != 1 && currentTask.actionType != 2) {
                            img.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
                        } else {
                            img.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
                        }
                    }

                    // finished marks the task now running; it is cleared again when the task ends
                    // or is stopped.
                    currentTask.finished = true;
                    currentTask.setCallbacks(taskHandler, accountProvider);
                    taskState = 0;
                    AppCore.getInstance().getThreadManager().execute(currentTask);
                }
            } else {
                if (msg.what == 50) {
                    AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_mem_full));
                }
                if (null != currentTask) {
                    String message = null;
                    if (currentTask.actionType != 1 && currentTask.actionType != 2) {
                        // A failed download leaves no partial file behind, so the next attempt
                        // starts from an empty destination.
                        File tempFile = new File(currentTask.localPath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        message = AppCore.getInstance().getAppContext().getString(R.string.cloud_downloadtaskfinishfaild).replace("%1$s", currentTask.accountToken)
                                .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()));
                    } else {
                        message = AppCore.getInstance().getAppContext().getString(R.string.cloud_uploadtaskfinishfaild).replace("%1$s", currentTask.accountToken)
                                .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()));
                    }

                    // The size-limit popup is created once and reused; it has only an OK button
                    // and closes on an outside touch.
                    if (progressPopup == null) {
                        progressPopup = new CommonDialog(activity);
                        progressPopup.setTitleRes(R.string.cloud_upload_tasklist);
                        progressPopup.getMessageView().setText(R.string.cloud_foxitcloud_uploadfile_maxsize);
                        progressPopup.getTitleView().setVisibility(View.GONE);
                        progressPopup.getNegativeButton().setVisibility(View.GONE);
                        progressPopup.getDialog().setCanceledOnTouchOutside(true);
                        progressPopup.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressPopup.dismiss();
                            }
                        });
                    }

                    // Only what 1 shows the size-limit popup, and only when it is not already
                    // visible.
                    if (msg.what == 1) {
                        if (!progressPopup.isShowing()) {
                            progressPopup.show();
                        }
                    }

                    // The failure toast shows only while taskState is still 0. A user stop or
                    // account removal sets it to 1 first, so those failures stay silent.
                    if (taskState == 0) {
                        AppCore.getInstance().getToast().showToast(message, 6000L);
                    }
                    ImageView img = null;
                    View view = null;

                    if (hasFooter && ((downloadListLayout != null && downloadListLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0))) {
                        if (currentTask.actionType != 1 && currentTask.actionType != 2) {
                            view = downloadList.findViewWithTag(currentTask.taskId + 20000);
                        } else {
                            view = downloadListLayout.findViewWithTag(currentTask.taskId + 20000);
                        }
                        if (view != null) {
                            img = (ImageView) view.findViewWithTag(currentTask.taskId);

                            if (currentTask.actionType != 1 && currentTask.actionType != 2) {
                                img.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_pressed);
                            } else {
                                img.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_pressed);
                            }
                        }
                    }

                    // The failed worker is replaced at the same position by a fresh one with the
                    // same fields and id, so it can be started again. Its mode stays 0, so it
                    // stays pending.
                    int index = taskList.indexOf(currentTask);
                    if (index != -1) {
                        if (taskList.size() > index) {
                            taskList.remove(index);
                        }
                        CloudFileTransferWorker task = new CloudFileTransferWorker(currentTask.actionType, currentTask.providerName, currentTask.localPath, currentTask.path, currentTask.modifyTime, currentTask.fileId,
                                currentTask.fileSize, currentTask.accountId, currentTask.accountKey, currentTask.accountToken, currentTask.serverName, currentTask.eTag, currentTask.mode);
                        task.taskId = currentTask.taskId;
                        taskList.add(index, task);
                    }

                    currentTask = null;
                    // The scan restarts one past the failed task, so the chain does not retry it
                    // at once. what 51 ends the chain here.
                    if (taskList.size() > index + 1 && msg.what != 51) {
                        currentTask = createSortMenu(index + 1);
                        if (currentTask == null) {
                            return;
                        }
                        // Rows are updated only when the dialog holds exactly one row per queued
                        // task, so the tag lookups below find a row.
                        if (hasFooter && ((downloadListLayout != null && downloadListLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0)) && downloadListLayout.getChildCount() + downloadList.getChildCount() == taskList.size()) {
                            if (currentTask.actionType != 1 && currentTask.actionType != 2) {
                                view = downloadList.findViewWithTag(Integer.valueOf(currentTask.taskId + 20000));
                            } else {
                                view = downloadListLayout.findViewWithTag(Integer.valueOf(currentTask.taskId + 20000));
                            }
                            img = (ImageView) view.findViewWithTag(currentTask.taskId);

                            if (currentTask.actionType != 1 && currentTask.actionType != 2) {
                                img.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
                            } else {
                                img.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
                            }
                        }

                        currentTask.finished = true;
                        currentTask.setCallbacks(taskHandler, accountProvider);
                        taskState = 0;
                        AppCore.getInstance().getThreadManager().execute(currentTask);
                    }
                }
            }
            // The queue is saved after every outcome, so a restart sees the latest modes and
            // order.
            saveTaskList();
            super.handleMessage(msg);
        }

    };
    private Handler refreshHandler;
    private Handler loginHandler;
    private Handler downloadHandler;
    private Handler uploadHandler;
    private Handler deleteHandler;

    /**
     * Reports the result of RenameTask: a positive what is a failure code, and zero or below
     * counts as success and reloads the folder.
     */
    private Handler renameHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            int result = msg.what;

            // The progress dialog may belong to a window that is gone; the
            // IllegalArgumentException is logged and the result is still shown.
            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (result > 0) {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_renamefailed));
            } else {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_renamesuccess));
                refreshFileList();
            }
        }
    };

    /**
     * Gets the UrlFetchTask result: the link in the "url" bundle entry, the file in obj and the
     * chosen share option in what.
     */
    private Handler shareHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            String url = (String) msg.getData().getCharSequence("url");
            HM_CloudFileItem file = (HM_CloudFileItem) msg.obj;
            int which = msg.what;

            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // A null link means the provider could not give one, and only the failure toast is
            // shown.
            if (url == null) {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_sharefailed));
            } else {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_sharesuccess));
                // Option 0 sends a share with a title built from the account and a text holding
                // the file name, the provider's root path and the link; option 1 copies the link
                // to the clipboard.
                if (which == 0) {
                    String title = currentServer.path + " share.";
                    String content = "Hi, Here's a link to \"" + file.name + "\" in my " + currentServer.file.getRootPath() + ":" + url;
                    AppCore.getInstance().getShareManager().share(AppCore.getInstance().getHomeModule().getActivity(),null,null,null,null,title,content);

                } else if (which == 1) {
                    ClipboardManager cmb = (ClipboardManager) AppCore.getInstance().getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(url);
                }
            }
        }
    };
    private Handler folderHandler;
    /**
     * Writes "transferred/total" into the size label of a task row. what is the row index and the
     * Point holds x as the total and y as the bytes done, as posted by updateProgress.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            int index = msg.what;
            Point point = (Point) msg.obj;
            try {
                // If the rows were rebuilt or one was removed since the message was posted, the
                // index can be out of range; the exception is logged and the update dropped.
                TextView textView = fileSizeViews.get(index);
                textView.setText(CloudFormatUtil.formatFileSize(String.valueOf(point.y)) + "/" + CloudFormatUtil.formatFileSize(String.valueOf(point.x)));
            } catch (Exception e) {
                LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + getClass() + e.getMessage());
            }
        }
    };
    private Activity activity;
    private RelativeLayout contentView2;
    private TB_DefaultBar topToolbar;
    private FileBrowserPanel fileBrowser;
    private CommonDialog progressPopup;
    private View contentView;
    private ListView addServerList;
    private LifecycleListener activityCallback;
    private CloudEntry openedFileServer;
    /**
     * Files handed in by showUploadDialog or showForFolder; createUploadTasks turns each one into
     * an upload task.
     */
    private ArrayList<com.ralderia.view.filebrowser.list.FileItem> browserEntries = new ArrayList<com.ralderia.view.filebrowser.list.FileItem>();

    /**
     * Per-item actions of the file list panel, passed in through setCurrentFolder. Most actions
     * are ignored while the destination picker is open.
     */
    private FileBrowserListener browserCallback = new FileBrowserListener() {

        @Override
        public void onAdClick() {
            // A user who needs to log in goes to the login screen first; the VIP check runs only
            // for a user who is logged in but lacks valid rights.
            if (AppCore.getInstance().getConnectAccount().needsLogin()) {
                AppCore.getInstance().setPdfMode(2);
                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
            } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().isVipValid()) {
                VipManager.getInstance().checkVipRights(new Handler() {
                    @Override
                    public void handleMessage(android.os.Message message) {
                        super.handleMessage(message);
                        switch (message.what) {
                            // 10000 stores the VIP flag and expiry from the reply. If the rights
                            // are still not valid after that, the VIP page opens; otherwise the
                            // list is redrawn.
                            case 10000:
                                Bundle bundle = message.getData();
                                AppCore.getInstance().getConnectAccount().setVip(true);
                                AppCore.getInstance().getConnectAccount().setExpireDate(bundle.getString("expire_time", ""));
                                AppCore.getInstance().getConnectAccount().setNeedsRefresh(false);
                                if (AppCore.getInstance().getConnectAccount().isVipValid()) {
                                    fileBrowser.notifyDataChanged(true);
                                } else {
                                    Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                }
                                break;
                            // 10001 clears the VIP flag and puts the not-VIP text in place of the
                            // expiry, then opens the VIP page; 10002 only opens the page.
                            case 10001:
                                AppCore.getInstance().getConnectAccount().setVip(false);
                                AppCore.getInstance().getConnectAccount().setExpireDate(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                break;
                            case 10002:
                                Intent intent1 = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                intent1.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                intent1.putExtra("WEBVIEW_SHOW_HEAD", true);
                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent1);
                                break;
                            default:
                                break;
                        }
                    }
                }, "");
            } else {
                fileBrowser.notifyDataChanged(true);
            }
        }

        @Override
        public void onDeleteClick(FileItem item) {
            if (popupDialog != null && popupDialog.isShowing()) {
                return;
            }
            // busy stops a second dialog from opening; the dialog's dismiss listener clears it
            // again.
            if (!busy) {
                List<HM_CloudFileItem> items = new ArrayList<HM_CloudFileItem>(0);
                items.add((HM_CloudFileItem) item);
                createFileListView(items).show();
                busy = true;
            }
        }

        @Override
        public void onRenameClick(FileItem item) {
            if (popupDialog != null && popupDialog.isShowing()) {
                return;
            }
            if (!busy) {
                createFileItemView((HM_CloudFileItem) item).show();
                busy = true;
            }
        }

        @Override
        public void onShareClick(final FileItem item) {
            if (popupDialog != null && popupDialog.isShowing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(AppCore.getInstance().getHomeModule().getActivity());
            // The two labels map to option 0 (share) and 1 (clipboard), and the index is passed to
            // UrlFetchTask as its what, which shareHandler reads back.
            builder.setItems(new String[]{
                            AppCore.getInstance().getAppContext().getString(R.string.cloud_share_mail),
                            AppCore.getInstance().getAppContext().getString(R.string.cloud_share_clip)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            showProgressDialog(R.string.cloud_share);

                            AppCore.getInstance().getThreadManager().execute(new UrlFetchTask(which, (HM_CloudFileItem) item));
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

        @Override
        public void onItemLongClick(FileItem item) {

        }

        @Override
        public void onMoreClick(FileItem item) {
            showPopup(AppCore.getInstance().getHomeModule().getActivity(), item);
        }

        @Override
        public void onDownloadClick(FileItem e) {

        }

        @Override
        public void onMoveClick(FileItem e) {

        }

        @Override
        public void onCopyClick(FileItem e) {

        }

        @Override
        public void onItemClick(FileItem e) {

        }
    };
    private ActivityListener keyListener;
    private HM_ViewHolder.AllSelectView selectAllView;
    private PopupMenu.MorePopupMenu cloudConfig;
    /**
     * Callback of the current picker or queue session; taskHandler and the dialog handlers report
     * to it.
     */
    private ResultCallback resultCallback;

    /**
     * Mirrors viewState; setViewState writes both, and the back key and popups read this copy.
     */
    private int viewMode = 0;
    com.ralderia.home.local.BottomPopupMenu.FolderMenu listener;
    /**
     * The dialog set up by showUploadDialog or showDialog. While it is showing, the screen acts as
     * a destination picker: toolbars shrink, item actions are blocked, and the confirm button
     * follows the view state.
     */
    private BaseSelectView popupDialog;
    /**
     * Account rows built by buildPathStack. The account list adapter indexes it by row position,
     * and many methods rebuild it after a login or removal.
     */
    private List<CloudEntry> accountList;
    private HM_PathView pathView;
    /**
     * Set when a file is opened through the provider's browse call; stopping the activity hides
     * the spinner and clears it.
     */
    private boolean isRefreshing;
    private ToolbarItem backButton;
    private ToolbarItem sortButton;
    private ToolbarItem addItem;
    private ToolbarItem moreItem2;
    private RelativeLayout bottomBarLayout;
    private TB_DefaultBar bottomBar;
    private RelativeLayout fileListView;
    private ToolbarItem menuBar;
    private ToolbarItem closeBar;
    private ToolbarItem moreButton;
    private FrameLayout decorView;
    private ProgressDialog progressDialog;
    private RelativeLayout actionBarLayout;
    private RelativeLayout bottomToolbarLayout;
    private ToolbarItem backButton2;
    private ToolbarItem backToolItem;
    private ToolbarItem addButtonItem;
    private ToolbarItem selectedCountItem;
    private ToolbarItem searchItem;
    private ToolbarItem addServerButton;
    private ToolbarItem downloadToolbar;
    private ToolbarItem moreItem;
    private ToolbarItem searchButton;
    private ScrollView downloadScroll;
    private RelativeLayout rootLayout;
    private ScrollView leftScrollView;
    private ArrayList<HM_CloudFileItem> fileItems2 = new ArrayList<HM_CloudFileItem>();
    private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>(0);
    private ArrayList<TextView> fileSizeViews = new ArrayList<TextView>(0);
    private ArrayList<HM_CloudFileItem> clipboardItems = new ArrayList<HM_CloudFileItem>();
    private LinearLayout addServerMainLayout;
    private LinearLayout addServerLayout;
    private ArrayList<ImageView> iconViews = new ArrayList<ImageView>();
    /**
     * True while the task-list dialog is open. taskHandler then updates its rows, and the dialog's
     * dismiss listener clears it.
     */
    private boolean hasFooter = false;
    private int retryCount;
    /**
     * Shared guard for the create, rename and delete dialogs, so only one of them is open at a
     * time.
     */
    private boolean busy = false;

    /**
     * The one worker running at a time, or null. Each start path checks it first, so a second task
     * is never started while one runs.
     */
    private CloudFileTransferWorker currentTask = null;
    /**
     * Set when an upload into the folder on screen finishes while the task list is open. The
     * dialog's dismiss reloads the folder and clears the flag.
     */
    private boolean canRename = false;

    /**
     * Value returned by onWillDestroy. The exit dialog's buttons change it after the call has
     * already returned.
     */
    private boolean enabled = true;
    private LinearLayout downloadListLayout;
    private LinearLayout downloadList;
    /**
     * Number of worker replies still expected before resultCallback hears the outcome; set from
     * the queue size when a batch is added.
     */
    private int initState;
    /**
     * Listing of browsedFolder. AuthTask replaces it, applySort sorts it in place, and the file
     * panel reads it through getFileItems.
     */
    private ArrayList<HM_CloudFileItem> fileItems = new ArrayList<HM_CloudFileItem>();

    /**
     * Handles the listing result of AuthTask: what 0 opens the folder in obj, 13 returns to the
     * account list, and anything else shows a failure toast.
     */
    private Handler mainHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                if (viewMode == 1 || viewMode == 0) {
                    setViewState(2);
                }
                // browsedFolder changes only on success, so a failed load keeps the previous
                // folder for refresh and going up.
                browsedFolder = (HM_CloudFileItem) msg.obj;
                applySort();
                if (popupDialog != null && popupDialog.isShowing()) {
                    Iterator<HM_CloudFileItem> it = fileItems.iterator();
                    while (it.hasNext()) {
                        HM_CloudFileItem item = it.next();
                        // 65553 marks every item while the picker is open; the picker's dismiss
                        // listener sets it back to 0.
                        item.upload = 65553;
                    }
                }

                fileBrowser.notifyDataChanged(true);
                fileBrowser.refresh();

                // The title shows the drive title for the provider matched by this name and the
                // generic cloud title for all others.
                if (currentServer.file.getName().equals("Zaltero Drive")) {
                    downloadToolbar.setText(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "fx_string_fxdrive_title", R.string.fx_string_fxdrive_title));
                } else {
                    downloadToolbar.setText(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "cloud_modeltitle", R.string.cloud_modeltitle));
                }
                // The path bar shows "/", the provider's root path and the folder path, for
                // example "/" + root + "/docs/".
                pathView.setPath("/" + currentServer.file.getRootPath() + ((HM_CloudFileItem) msg.obj).path);
                // For the three providers named here the share item is added at the bar's default
                // position; for the rest it is centred.
                if (currentServer.file.getName().equals("Zaltero Drive") || currentServer.file.getName().equals("OneDrive Business") || currentServer.file.getName().equals("Baidu")) {
                    bottomBar.addItem(menuBar);
                } else {
                    bottomBar.addItem(menuBar, ITB_BaseBar.TB_Position.Position_CENTER);
                }
            } else if (msg.what == 13) {
                downloadToolbar.setText(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "cloud_modeltitle", R.string.cloud_modeltitle));
                showAddServerView();
            } else {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_refreshfailed));
            }
            // The spinner hides in every branch, success or not.
            hideProgressDialog();
        }

    };

    /**
     * Reports CreateFolderTask results: a positive code shows the failure toast, and anything else
     * shows success and reloads the folder.
     */
    private Handler createHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            int result = msg.what;

            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (result > 0) {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_createfailed));
            } else {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_createsuccess));
                refreshFileList();
            }
        }
    };
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(AppCore.getInstance().getAppContext(), AppResource.getAppStringRes("rv_document_open_failed", R.string.rv_document_open_failed), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Extension cut off by createFileItemView and added back by its OK button. It is a field, so
     * the most recent rename dialog decides its value.
     */
    private String fileExtension = null;

    private Handler operationHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            refreshFileList();
        }
    };

    /**
     * Runs the add-server UI on the main thread for checkAndDownload, which runs in the
     * background. State 1 carries a provider and a callback, state 2 only a callback.
     */
    private Handler addServerHandler = new Handler() {

        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            int state = msg.what;
            if (state == 1) {
                ArrayList<Object> args = (ArrayList<Object>) msg.obj;
                final CloudProvider provider = (CloudProvider) args.get(0);
                final DM_Event.EventCallback callback = (DM_Event.EventCallback) args.get(1);
                // A full-screen dialog on the reader's activity hosts the provider's login view.
                final BaseSelectView dialog = new BaseSelectView(AppCore.getInstance().getReadModule().getActivity(), R.style.rd_dialog_fullscreen_style, false);
                dialog.setupLayout();
                dialog.setTitle(R.string.cloud_add_server);
                dialog.setContentType(0);
                dialog.setStyle(1);
                dialog.setBackButtonVisible(false);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // dialogDismissed is true when the login itself closed the dialog and
                        // already reported; only a dismiss by the user reports failure here.
                        if (dialogDismissed) {
                            return;
                        }

                        callback.onEvent(null, false, 0, null);
                    }
                });
                provider.login(AppCore.getInstance().getReadModule().getActivity(), dialog.getContentView(),
                        new CloudProvider.ProgressListener() {
                            @Override
                            public void onProgress(int state) {
                                // The flag is set before dismiss, so the dismiss listener does not
                                // send a second report.
                                dialogDismissed = true;
                                dialog.dismiss();
                                if (state == 0) {
                                    callback.onEvent(null, true, 0, null);
                                } else {
                                    callback.onEvent(null, false, 0, null);
                                }
                            }
                        });
                // Reset before showing, so a dismiss by the user before the login ends counts as a
                // failure.
                dialogDismissed = false;
                dialog.show();
            }
            // A yes/no dialog whose buttons report true or false to the callback.
            if (state == 2) {
                final DM_Event.EventCallback callback = (DM_Event.EventCallback) msg.obj;
                final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReadModule().getActivity());
                dialog.setTitle("xxx");
                dialog.getTitleView().setVisibility(View.GONE);
                dialog.getMessageView().setText("xxxxxx ?");
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callback.onEvent(null, true, 0, null);
                    }
                });
                dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callback.onEvent(null, false, 0, null);
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * Reports DeleteTask results: a positive code is a failure, and anything else shows success
     * and reloads the folder.
     */
    private Handler syncHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            int result = msg.what;

            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (result > 0) {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_deletefailed));
            } else {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_deletesuccess));
                refreshFileList();
            }
        }
    };
    private boolean filePickerShowing = false;

    /**
     * Account callback given to providers and workers: onFinished rebuilds the account list from
     * the table, and createAccount finds a stored account by provider name and path, or returns
     * null if none matches.
     */
    private CloudProvider.CloudAuthCallback accountProvider = new CloudProvider.CloudAuthCallback() {
        @Override
        public void onFinished() {
            accountList = buildPathStack();
        }

        @Override
        public CloudEntry createAccount(String name, String path) {
            for (int i = 0; i < accountList.size(); i++) {
                if (name.equals(accountList.get(i).file.getName()) && path.equals(accountList.get(i).path)) {
                    return accountList.get(i);
                }
            }
            return null;
        }
    };

    public ImageView iconImageView = null;
    private RelativeLayout extraLayout;
    private ToolbarItem editButton;
    private RelativeLayout headerLayout;
    FolderMenu folderMenu; // bool
    
    private RelativeLayout contentLayout;
	private ToolbarItem backItem;
	private ToolbarItem uploadItem;
	private ToolbarItem newFolderItem;
	private ToolbarItem editItem;
	private ToolbarItem refreshItem;
    private View rootView;
    private int sortMode;
    private boolean sortAscending;
    private ToolbarItem selectItem;
    private ToolbarItem doneItem;
    private boolean animationFinished;

    /**
     * Registers this module with the home module and listens for triple events, which sign the
     * drive account in or out.
     */
    @Override
    public boolean loadModule() {
        AppCore.getInstance().getHomeModule().addModule(this);
        AppCore.getInstance().getEventManager().addTripleListener(new TripleListener() {
            @Override
            public void onTripleEvent(String token, String uid, String imagePath) {
                // An empty imagePath is treated as a sign-out. The Zaltero Drive provider cache and
                // entries are cleared, the view returns to the account list, and currentPath is
                // reset. That way the next non-empty value is seen as new.
                if (AppUtil.isEmpty((CharSequence) imagePath)) {
                    for (CloudProvider provider : menuItems) {
                        if (provider.getName().equals("Zaltero Drive")) {
                            provider.clearCache();
                        }
                    }
                    removeZalteroDriveAccounts();
                    if (viewMode != 0) {
                        setViewState(0);
                    }

                    currentPath = "";

                } else if (!imagePath.equals(currentPath)) {
                    // A new non-empty key logs in each provider with that name. On success the
                    // event's token is stored as user_id and imagePath as accesstoken, and the
                    // account list is rebuilt.
                    for (CloudProvider provider : menuItems) {
                        if (provider.getName().equals("Zaltero Drive")) {
                            provider.login(activity, null, new CloudProvider.ProgressListener() {
                                @Override
                                public void onProgress(int errCode) {
                                    if (errCode == 0) {
                                        saveZalteroDriveAccount(token, uid, imagePath);
                                        accountList = buildPathStack();

                                        // currentPath moves only on success, so after a failed
                                        // login the same value is tried again on the next event.
                                        currentPath = imagePath;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean unloadModule() {
        return AppCore.getInstance().getHomeModule().removeModule(this);
    }

    /**
     * Builds the back button and bar once. Each call then reapplies the items of the current view
     * state, since other screens may have changed them.
     */
    @Override
    public View getTopToolbar(Context context) {
        if (backButton == null) {
            backButton = new ToolbarItem(AppCore.getInstance().getAppContext());
            backButton.setImageResource(com.readdle.PDFExpert5.R.drawable._30500_cloud_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back leaves this module through the application module's goBack.
                    ApplicationModule home = (ApplicationModule) AppCore.getInstance().findModule("application");
                    home.goBack();
                }
            });
        }
        if (topToolbar == null) {
            topToolbar = new TB_DefaultBar(AppCore.getInstance().getAppContext());
            topToolbar.addItem(backButton, ITB_BaseBar.TB_Position.Position_LT);
            topToolbar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(com.readdle.PDFExpert5.R.color.ui_color_blue_ff179cd8));
        }
        setViewState(viewMode);
        return topToolbar.getContentView();
    }

    /**
     * Inflates the content once and shows the account list in it; later calls return the same
     * view.
     */
    @Override
    public View getContentView(Context context) {
        if (contentView2 == null) {
            contentView2 = (RelativeLayout) View.inflate(AppCore.getInstance()
                    .getAppContext(), com.readdle.PDFExpert5.R.layout._30500_cloud_contentview, null);
            actionBarLayout = (RelativeLayout) contentView2.findViewById(com.readdle.PDFExpert5.R.id.filebrowser);
            bottomToolbarLayout = (RelativeLayout)contentView2.findViewById(com.readdle.PDFExpert5.R.id.bottom_toolbar);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomToolbarLayout.getLayoutParams();
            // The bottom bar height comes from the tablet or phone list-item height.
            if(AppCore.getInstance().getDisplay().isTablet()) {
                layoutParams.height = (int)AppCore.getInstance().getAppContext().getResources().getDimension(com.readdle.PDFExpert5.R.dimen.ux_list_item_height_2l_pad);
            } else {
                layoutParams.height = (int)AppCore.getInstance().getAppContext().getResources().getDimension(com.readdle.PDFExpert5.R.dimen.ux_list_item_height_2l_phone);
            }
            bottomToolbarLayout.setLayoutParams(layoutParams);
            // bottomBar must already exist: onActivated or ensureBottomToolbar creates it before
            // the content is first requested.
            bottomToolbarLayout.addView(bottomBar.getContentView());
            showAddServerView();
        }
        return contentView2;
    }

    /**
     * Sets up the module before it is shown: the toolbar items, the two tables, the lifecycle and
     * key listeners, the stored cloud flag, the document listener that queues save-backs, and the
     * sort settings.
     */
    @Override
    public void loadHomeModule(Context context) {

        this.activity = AppCore.getInstance().getHomeModule().getCurrentActivity();

        // The toolbar items are created here; onActivated and getContentView use them later.
        initToolbarButtons();

        // The helper is started if needed before createDatabaseTables issues its create
        // statements.
        if (!AppCore.getInstance().getDatabaseHelper().isInitialized()) {
            AppCore.getInstance().getDatabaseHelper().init();
        }
        this.createDatabaseTables();
        AppCore.getInstance().getRDPermissions().reload();
        AppCore.getInstance().getHomeModule().addLifecycleListener(activityCallback = new ActivityLifecycleAdapter() {

            @Override
            public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResume(Activity activity) {
            }

            @Override
            public void onActivityPause(Activity activity) {
                if (loadingDialog != null && loadingDialog.isShowing())
                   loadingDialog.dismiss();
            }

            @Override
            public void onActivityStop(Activity activity) {
                // A spinner started by opening a file through the provider's browse call is closed
                // when the activity stops.
                if (isRefreshing) {
                    isRefreshing = false;
                    CloudManager.this.hideProgressDialog();
                }
            }

            @Override
            public void onActivityStart(Activity activity) {
                // Open popups are closed when the activity starts again.
                if(listener != null)
                    listener.dismiss();

                if(cloudConfig != null)
                    cloudConfig.dismiss();
            }

            @Override
            public void onActivityRestart(Activity activity) {

            }
        });
        AppCore.getInstance().getHomeModule().addActivityListener(keyListener = new DefaultActivityListener() {
            @Override
            public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
                // Keys are handled only while this module is the current one; otherwise false lets
                // other listeners have them.
                if (AppCore.getInstance().getHomeModule().getCurrentModule().equals(CloudManager.this)) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        // Swallow back while the selection dialog is showing
                        if(popupDialog != null && popupDialog.isShowing()){
                            return true;
                        }

                        // Back in the folder view goes up one folder, or to the account list at
                        // the root. From the picker it goes to the account list, from selection to
                        // the folder view, and from the account list it leaves the module.
                        if (viewMode == 2) {
                            // Going up one level means rebuilding the parent item from
                            // browsedFolder's parent fields. The new item's own parent is then
                            // derived by string trimming, and "/" is treated as the root that has
                            // no parent.
                            if (!browsedFolder.encodePath.equals("/")) {
                                HM_CloudFileItem item = new HM_CloudFileItem();
                                item.encodePath = browsedFolder.parentEncodePath;
                                item.path = browsedFolder.parentPath;
                                item.parentEncodePath = item.encodePath;
                                if (!item.parentEncodePath.equals("/")) {
                                    // Two cuts drop the last path part. For "/ab/cd/", lastIndexOf
                                    // is 6, so substring(0, 5) gives "/ab/c"; then the last "/" is
                                    // at 3, so substring(0, 4) gives "/ab/". "/a/" gives "/".
                                    item.parentEncodePath = item.parentEncodePath.substring(0,
                                            item.parentEncodePath.lastIndexOf("/") - 1);
                                    item.parentEncodePath = item.parentEncodePath.substring(0,
                                            item.parentEncodePath.lastIndexOf("/") + 1);
                                }
                                item.parentPath = item.path;
                                if (!item.parentPath.equals("/")) {
                                    item.parentPath = item.parentPath.substring(0,
                                            item.parentPath.lastIndexOf("/") - 1);
                                    item.parentPath = item.parentPath.substring(0,
                                            item.parentPath.lastIndexOf("/") + 1);
                                }
                                showProgressDialog(com.readdle.PDFExpert5.R.string.cloud_refresh);
                                // The parent listing loads in the background; mainHandler then
                                // sets browsedFolder to this rebuilt item.
                                AppCore.getInstance().getThreadManager().execute(new AuthTask(currentServer, item));
                            } else {
                                setViewState(0);
                            }
                        } else if (viewMode == 1) {
                            setViewState(0);
                        } else if (viewMode == 3) {
                            setViewState(2);
                        } else {
                            if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof ApplicationModule) {
                                AppCore.getInstance().getHomeModule().popModule();
                            }
                        }
                        return true;
                    }
                }
                return false;
            }


            @Override
            public boolean onPrepareOptionsMenu(Activity activity) {
                return false;
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

            }

            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            }

            @Override
            public void onLanguageChanged(Activity activity) {
            }

            @Override
            public void onUserInteraction(Activity activity) {
            }
        });

        // Reads the stored cloud flag; false is used when nothing is stored.
        boolean enabled = AppCore.getInstance().getPreferences().getBooleanState(HomeStateKeys.cloudStateKey(),
                stateKey, false);
        // When the stored cloud state is on, the Zaltero Drive storage module is registered and
        // loaded, but only if no module with that name exists, so loading twice does not duplicate
        // it.
        if (enabled) {
            HomeStateKeys.enableZalteroDrive = enabled;
            if (AppCore.getInstance().findModule("Zaltero Drive") == null) {
                AppModule module = new ZalteroDriveStorage();
                AppCore.getInstance().addModule(module);
                module.loadModule();
            }
        }
        AppCore.getInstance().getEventManager().addDocListener(new DocListener() {

            @Override
            public void onDocPrepared(DM_Document doc) {

            }

            @Override
            public void onDocReleased(DM_Document doc) {

            }

            @Override
            public void onDocLoaded(DM_Document doc) {

            }

            @Override
            public void onDocOpened(DocumentSettings docSettings) {

            }

            @Override
            public void onDocAttached(DM_Document doc) {

            }

            @Override
            public void onDocWillSave(DM_Document doc) {

            }

            @Override
            public void onDocSaved(DM_Document doc) {

            }

            @Override
            public void onDocClosed(DM_Document doc) {

            }

            @Override
            public void onPageAdded(DM_Document doc, int pageIndex) {

            }

            @Override
            public void onPageRemoved(DM_Document doc, int pageIndex) {

            }

            @Override
            public void onPageRangeInserted(DM_Document doc, int startIndex, int endIndex) {
                // Inserting a page range turns off auto sync in the settings.
                AppCore.getInstance().getSettings().setAutoSyncEnabled(false);

            }

            @Override
            public void onPageRangeRemoved(DM_Document doc, int startIndex, int endIndex) {

                // Documents without a path cannot be in the cloud cache and are skipped.
                if (doc == null || doc.getDocumentInfo() == null || StringUtil2.isBlank(doc.getDocumentInfo()
                        .filePath))
                    return;

                String sourceFilePath = doc.getDocumentInfo().filePath;
                // Only files under the cache folder, with provider and account segments, are sent
                // back to a server.
                if (!CloudManager.this.isCloudTmpFile(sourceFilePath)) {
                    return;
                }
                // For security type 2 only the auto-sync setting triggers a save-back, while other
                // documents also go back when modified. Both need openedFileServer, which is set
                // when a cloud file is opened.
                if (doc.getSecurityType() == 2) {

                    if (AppCore.getInstance().getSettings()
                            .isAutoSyncEnabled()
                            && openedFileServer != null) {

                        addSaveBackTask(sourceFilePath);
                    }
                } else {
                    if ((doc.isModified() || AppCore.getInstance().getSettings().isAutoSyncEnabled())
                            && openedFileServer != null) {

                        addSaveBackTask(sourceFilePath);
                    }
                }
            }

            @Override
            public void onPageRangeUpdated(DM_Document doc, int startIndex, int endIndex,
                                           int pageCount) {

            }

            @Override
            public void onDocRangeChanged(DocumentSettings docSettings, int startIndex, int endIndex) {

            }
        });
        // Sort settings load last; applySort uses them the first time a folder is shown.
        loadSortSettings();
    }

    @Override
    public void unloadHomeModule(Context context) {
        // Removes the key and lifecycle listeners added in loadHomeModule.
        AppCore.getInstance().getHomeModule().removeActivityListener(keyListener);
        AppCore.getInstance().getHomeModule().removeLifecycleListener(activityCallback);
    }

    /**
     * Creates the bottom bar once with the download, share and delete items, which
     * initToolbarButtons must already have created; restores the saved queue; and shows the
     * floating upload button where it applies.
     */
    @Override
    public void onActivated() {
        if (null == bottomBar) {
            bottomBar = new TB_BottomBar(AppCore.getInstance().getAppContext());
            // Tablets use a full-width bar; phones space the buttons by a dimension resource.
            if (AppCore.getInstance().getDisplay().isTablet()) {
                bottomBar.setFullWidthMode(true);
            } else {
                bottomBar.setButtonInterval(AppCore.getInstance().getAppContext().getResources()
                        .getDimensionPixelSize(
                                AppResource.getResourceId(AppResource.R2.dimen, "rd_bottombar_button_space",
                                        com.readdle.PDFExpert5.R.dimen.rd_bottombar_button_space)));
            }

            bottomBar.addItem(closeBar, ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(menuBar, ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(backToolItem, ITB_BaseBar.TB_Position.Position_CENTER);
        }

        // restoreTasks runs only while initState is 0 and no transfer is running.
        if (initState == 0 && currentTask == null) {
            restoreTasks();
        }

        // The floating upload button is visible in the folder view or on any tablet.
        if (viewMode == 2 || AppCore.getInstance().getDisplay().isTablet()) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same bottom-bar setup as onActivated, plus a fresh initToolbarButtons. The picker entry
     * points call it because they can run before the module is activated.
     */
    private void ensureBottomToolbar(){
        if (null == bottomBar) {
            bottomBar = new TB_BottomBar(AppCore.getInstance().getAppContext());
            if (AppCore.getInstance().getDisplay().isTablet()) {
                bottomBar.setFullWidthMode(true);
            } else {
                bottomBar.setButtonInterval(AppCore.getInstance().getAppContext().getResources()
                        .getDimensionPixelSize(
                                AppResource.getResourceId(AppResource.R2.dimen, "rd_bottombar_button_space",
                                        com.readdle.PDFExpert5.R.dimen.rd_bottombar_button_space)));
            }

            bottomBar.addItem(closeBar, ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(menuBar, ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(backToolItem, ITB_BaseBar.TB_Position.Position_CENTER);
        }
        initToolbarButtons();
    }

    /**
     * With a transfer running, a dialog asks before exit: yes drops the current task, sets
     * taskState to 1 and finishes the activity, and no keeps enabled true. The dialog is not
     * modal, so the value returned reflects enabled before the user answers.
     */
    @Override
    public boolean onWillDestroy() {
        if (currentTask != null) {
            final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule()
                    .getCurrentActivity());
            dialog.setTitle(com.readdle.PDFExpert5.R.string.cloud_exit_title);
            dialog.getMessageView().setText(com.readdle.PDFExpert5.R.string.cloud_exit_tips);
            dialog.getExtraView().setVisibility(View.GONE);
            dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    currentTask = null;
                    taskState = 1;
                    enabled = false;
                    AppCore.getInstance().getHomeModule().getCurrentActivity().finish();
                }
            });
            dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    enabled = true;
                }
            });
            dialog.show();
        } else {
            // With nothing running, the queue is saved on the first call, or whenever enabled is
            // already false.
            if (!enabled || !exitHandled) {
                saveTaskList();
            }
            enabled = false;
        }
        exitHandled = true;
        return enabled;
    }

    /**
     * Fills the more menu for the current provider's name and tells rows apart by the id the menu
     * gives each one.
     */
    private void showMoreMenu() {
        cloudConfig.updateItems(currentServer.file.getName());
        cloudConfig.setOnItemClickListener2(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                cloudConfig.dismiss();

                // The rows are told apart by their title, the id the menu gives them.
                if (id == R.string.cloud_toolbar_more_upload) {
                    showUploadFilePicker();
                } else if (id == R.string.cloud_toolbar_more_sync) {
                    refreshFileList();
                } else if (id == R.id.popup_menu_item_taskcenter) {
                    showTaskList();
                    // hasFooter is set after the dialog is shown, so taskHandler updates its rows.
                    hasFooter = true;
                } else if (id == R.string.fm_new_folder) {
                    if (!busy) {
                        createEmptyView().show();
                        busy = true;
                    }
                } else if (id == R.string.fm_search) {
                    CloudFileDialog panel = new CloudFileDialog();
                    panel.setItems(fileItems);
                    panel.showSearch();
                } else if (id == R.string.fm_menu_sort) {
                    showSortMenu(AppCore.getInstance().getAppContext());
                }
            }
        });

        cloudConfig.showAsDropDown(moreButton.getContentView());
    }

    /**
     * Creates each toolbar item once and on every call resets its image, text and click listener.
     * It is run again by ensureBottomToolbar, and each run also creates a new more menu.
     */
    private void initToolbarButtons() {
        if (backButton2 == null) {
            backButton2 = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        backButton2.setImageResource(R.drawable._30500_cloud_back);
        backButton2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                setViewState(2);
            }
        });

        if (addButtonItem == null) {
            addButtonItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        // A 1dp by 24dp white bar fills addButtonItem, placed between the back arrow and the count
        // in the selection toolbar.
        View view = new View(AppCore.getInstance().getAppContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(AppCore.getInstance().getDisplay().dpToPx(1.0F), AppCore.getInstance()
            .getDisplay().dpToPx(24.0F)));
        view.setBackgroundColor(AppCore.getInstance().getAppContext().getResources()
            .getColor(R.color.ui_color_white));

        addButtonItem.setContentView(view);

        if (selectedCountItem == null) {
            selectedCountItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        selectedCountItem.setTextColor(AppCore.getInstance().getAppContext().getResources()
            .getColor(R.color.ui_color_white));
        // The title size is a pixel dimension turned into dp before it is handed to the item.
        selectedCountItem.setTextSize(AppCore.getInstance().getDisplay().pxToDp(
            AppCore
                .getInstance()
                .getAppContext()
                .getResources()
                .getDimensionPixelOffset(
                    AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));

        if (addServerButton == null) {
            addServerButton = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        addServerButton.setText(AppResource
            .getString(AppCore.getInstance().getAppContext(), "cloud_add_server", R.string.cloud_add_server));
        addServerButton.setTextColor(0xFFFFFFFF);
        addServerButton.setTextSize(AppCore.getInstance().getDisplay().pxToDp(
            AppCore
                .getInstance()
                .getAppContext()
                .getResources()
                .getDimensionPixelOffset(
                    AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
        addServerButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_back",
            R.drawable._30500_cloud_back));
        addServerButton.setRelation(12);
        addServerButton.setInterval(AppCore.getInstance().getDisplay().dpToPx(20.0F));
        // Hides the keyboard before going back to the account list, so it does not stay over the
        // list.
        addServerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (AppCore.getInstance().getHomeModule().getActivity() != null) {
                    InputMethodManager inputManager = (InputMethodManager) AppCore.getInstance().getHomeModule()
                        .getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                        AppCore.getInstance().getHomeModule().getActivity().getWindow().getDecorView()
                            .getWindowToken(), 0);
                }

                setViewState(0);
            }
        });

        if (downloadToolbar == null) {
            downloadToolbar = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        downloadToolbar.setText(AppResource.getString(AppCore.getInstance().getAppContext(), "cloud_modeltitle",
            R.string.cloud_modeltitle));
        downloadToolbar.setTextColor(0xFFFFFFFF);
        downloadToolbar.setTextSize(AppCore.getInstance().getDisplay().pxToDp(
            AppCore
                .getInstance()
                .getAppContext()
                .getResources()
                .getDimensionPixelOffset(
                    AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));

        // The task-list icon shows its new-task badge while the stored flag is true; showTaskList
        // clears the flag.
        boolean isNewTask = AppCore.getInstance().getPreferences()
            .readBoolean(HomeStateKeys.newTaskKey(), newTaskKey, false);

        if (moreItem2 == null) {
            moreItem2 = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        if (isNewTask) {
            moreItem2.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_tasklist",
                R.drawable._30500_cloud_tasklistnew));
        } else {
            moreItem2.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_tasklist",
                R.drawable._30500_cloud_tasklist));
        }

        moreItem2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showTaskList();
                hasFooter = true;
            }
        });

        if (menuBar == null) {
            menuBar = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        // menuBar is the share button. It starts disabled and is enabled only when exactly one
        // item is selected.
        menuBar.setImageResource(R.drawable._30500_hm_share_selector);
        menuBar.setText(R.string.fx_string_share);
        menuBar.setRelation(13);
        menuBar.setEnable(false);
        menuBar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view1) {
                // Shares the first selected item, which is the only one while the button is
                // enabled.
                final HM_CloudFileItem fileItem = (HM_CloudFileItem) fileBrowser.getSelectedItems().get(0);
                AlertDialog.Builder builder = new AlertDialog.Builder(AppCore.getInstance().getHomeModule()
                    .getActivity());
                builder.setItems(new String[] {
                    AppCore.getInstance().getAppContext().getString(R.string.cloud_share_mail),
                    AppCore.getInstance().getAppContext().getString(R.string.cloud_share_clip) },
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int type) {
                            dialogInterface.cancel();
                            showProgressDialog(R.string.cloud_share);

                            AppCore.getInstance().getThreadManager().execute(new UrlFetchTask(type, fileItem));
                        }
                    });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        if (backToolItem == null) {
            backToolItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        // backToolItem is the delete button, enabled while anything is selected; it asks before
        // deleting all selected items.
        backToolItem.setImageResource(R.drawable._30500_fb_delete_selector);
        backToolItem.setText(R.string.fx_string_delete);
        backToolItem.setRelation(13);
        backToolItem.setEnable(false);
        backToolItem.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (!busy) {
                    List<HM_CloudFileItem> list = new ArrayList<HM_CloudFileItem>(0);
                    for (FileItem file : fileBrowser.getSelectedItems()) {
                        list.add((HM_CloudFileItem) file);
                    }

                    createFileListView(list).show();
                    busy = true;
                }
            }
        });

        if (closeBar == null) {
            closeBar = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        // closeBar is the download button, enabled only when the selection holds documents and no
        // folders.
        closeBar.setImageResource(R.drawable._30500_cloud_download);
        closeBar.setText(R.string.cloud_toolbar_download);
        closeBar.setRelation(13);
        closeBar.setEnable(false);
        closeBar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                final List<FileItem> fileList = fileBrowser.getSelectedItems();

                if (animating) {
                    playAddTaskAnimation(closeBar.getContentView());

                    // Queue every selected file, then start the first pending task if none is running.
                    for (int i = 0; i < fileList.size(); i++) {
                        HM_CloudFileItem cloudFileItem = (HM_CloudFileItem) fileList.get(i);
                        // Download tasks use action type 0. The local path is the provider's id
                        // string followed by the remote path, and the account fields come from
                        // currentServer with mode 0, so the task is pending.
                        CloudFileTransferWorker task = new CloudFileTransferWorker(0, currentServer.file.getName(),
                            currentServer.file.getProviderId() + cloudFileItem.path, cloudFileItem.path,
                            CloudFormatUtil.formatTime(cloudFileItem.lastModifyTime), cloudFileItem.ID,
                            cloudFileItem.sizel, currentServer.serverId, currentServer.parentId, currentServer.path,
                            currentServer.size, cloudFileItem.eTag, 0);
                        // Each task gets the next id, which later tags its rows in the task list.
                        task.taskId = nextTaskId++;
                        taskList.add(task);
                    }

                    // The queue is saved before any worker starts, so the new tasks survive a
                    // restart.
                    saveTaskList();

                    if (currentTask == null) {
                        currentTask = createSortMenu(0);
                        if (currentTask == null) {
                            return;
                        }
                        currentTask.finished = true;
                        currentTask.setCallbacks(taskHandler, accountProvider);
                        taskState = 0;
                        AppCore.getInstance().getThreadManager().execute(currentTask);
                        return;
                    }
                }
            }
        });

        // The edit button switches to selection mode.
        if (editButton == null) {
            editButton = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        editButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "hm_edit_selector",
            R.drawable._30500_hm_edit_selector));
        editButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                setViewState(3);
            }
        });

        if (addItem == null) {
            addItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        // The add item opens the new-folder dialog under the busy guard.
        addItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_newfloder",
            R.drawable._30500_cloud_newfloder));
        addItem.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (!busy) {
                    createEmptyView().show();
                    busy = true;
                }
            }
        });

        if (searchItem == null) {
            searchItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        // searchItem carries the sync icon and reloads the folder on screen.
        searchItem.setImageResource(AppResource
            .getResourceId(AppResource.R2.drawable, "cloud_sync", R.drawable._30500_cloud_sync));
        searchItem.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                refreshFileList();
            }
        });

        if (sortButton == null) {
            sortButton = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        sortButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_fb_sort_selector",
            R.drawable._30500_fb_sort_selector));
        sortButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showSortMenu(AppCore.getInstance().getAppContext());
            }
        });

        if (moreItem == null) {
            moreItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        moreItem.setText(R.string.cloud_uploadfile_title);

        // contentView is the floating upload button in the bottom-right corner, 16dp in from each
        // edge.
        if (contentView == null) {
            contentView = new ImageView(AppCore.getInstance().getAppContext());
        }

        contentView.setBackgroundResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_upload_pad",
            R.drawable._30500_cloud_upload_pad));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = AppCore.getInstance().getDisplay().dpToPx(16.0F);
        params.bottomMargin = AppCore.getInstance().getDisplay().dpToPx(16.0F);

        contentView.setLayoutParams(params);
        contentView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }

                showUploadFilePicker();
            }
        });

        if (searchButton == null) {
            searchButton = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        searchButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "hm_search_selector",
            R.drawable._30500_hm_search_selector));
        // Search opens a dialog over the current listing, fileItems.
        searchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CloudFileDialog panel = new CloudFileDialog();
                panel.setItems(fileItems);
                panel.showSearch();
            }
        });

        if (moreButton == null) {
            moreButton = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        moreButton.setId(R.id.fb_local_item_more);
        moreButton.setImageResource(R.drawable._30500_hm_more_selector);
        moreButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showMoreMenu();

            }
        });

        cloudConfig = new MorePopupMenu(AppCore.getInstance().getAppContext());
    }

    /**
     * Reads every cloudserver row by column position: 1 provider name, 2 to serverId, 3 to
     * parentId, 4 to title, 5 to date, 6 to size, 7 to path.
     */
    private List<CloudEntry> buildPathStack() {
        List<CloudEntry> pathList = new ArrayList<CloudEntry>(0);
        Cursor cursor = AppCore.getInstance().getDatabaseHelper()
            .query("cloudserver", null, null, null, null, null, null);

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

            // Rows without a path use the title, so lookups by path still find them.
            if (entry.path == null) {
                entry.path = entry.title;
            }

            // currentServer is swapped for the fresh entry with the same path, so it carries the
            // latest stored values.
            if (currentServer != null && currentServer.path.equals(entry.path)) {
                currentServer = entry;
            }

            // Rows whose provider is not registered in menuItems are left out.
            if (entry.file != null) {
                pathList.add(entry);
            }
        }

        cursor.close();

        return pathList;
    }

  /**
   * Builds the account list view once and attaches it to the content area if it is not attached,
   * then updates whether the adapter shows its add button.
   */
  private void showAddServerView()
  {
    if (addServerView == null)
    {
      addServerView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(),
          com.readdle.PDFExpert5.R.layout._30500_cloud_add_view, null);

      addServerList = (ListView) addServerView.findViewById(com.readdle.PDFExpert5.R.id.cloud_add_list);
      cloudAdapter = new CloudListAdapter(AppCore.getInstance().getAppContext(), this);
      addServerList.setAdapter(cloudAdapter);
      addServerList.setCacheColorHint(AppCore.getInstance().getAppContext().getResources()
          .getColor(com.readdle.PDFExpert5.R.color.ui_color_translucent));
      addServerList.setDivider(new ColorDrawable(AppCore.getInstance().getAppContext()
          .getResources().getColor(com.readdle.PDFExpert5.R.color.ui_color_grey_ffe1e1e1)));
      addServerList
          .setDividerHeight(AppCore.getInstance().getDisplay().dp2px(1.0F));
      addServerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l)
        {
          // The add row opens the provider picker, and the drive row logs in directly. Any other
          // row is an account whose position is used as an index into accountList.
          if (view.getId() == com.readdle.PDFExpert5.R.id.fb_cloud_item_addcloud)
          {
            setViewState(1);
          }
          else if (view.getId() == com.readdle.PDFExpert5.R.id.fb_cloud_item_foxitcloud)
          {
            for (CloudProvider cloudProvider : menuItems)
            {
              // Every provider named "Zaltero Drive" is asked to log in, not just the first one.
              if (cloudProvider.getName().equals("Zaltero Drive"))
              {
                cloudProvider.login(activity, actionBarLayout,
                    new CloudProvider.ProgressListener() {
                      @Override
                      public void onProgress(int state)
                      {
                        if (state == 0)
                        {
                          accountList = buildPathStack();
                          if (accountList.size() > 0)
                          {
                            // After a login, the last row in table order is opened, since saving
                            // an account inserts a new row.
                            navigateTo(accountList.get(accountList.size() - 1));
                          }
                          else
                          {
                            setViewState(0);
                          }
                        }
                        else
                        {
                          setViewState(0);
                        }
                      }
                    });
              }
            }
          }
          else if (accountList.get(i).file.getName().equals("OneDrive Business"))
          {
            // Opening a OneDrive Business account first needs the subscription purchase; the
            // account opens only when the purchase reports success.
            BillingFacade.purchase(AppUtil.getTopActivity(), AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback() {
              @Override
              public void onResult(boolean isSuccess)
              {
                if (isSuccess)
                {
                  showProgressDialog(com.readdle.PDFExpert5.R.string.cloud_refresh);
                  currentServer = accountList.get(i);
                  HM_CloudFileItem fileItem = new HM_CloudFileItem();
                  fileItem.path = "/";
                  fileItem.encodePath = "/";
                  AppCore.getInstance().getThreadManager().runTask(new AuthTask(accountList.get(i), fileItem));
                  // Stamps lastlog on the account's row, found by provider name and title, as
                  // year-month-day hours:minutes:seconds followed by a space. The cursor is read
                  // without a count check, so the row must exist.
                  Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("cloudserver", null,
                          "servername = ? AND user_id = ?",
                          new String[] { currentServer.file.getName(), currentServer.title }, null, null, null);
                  cursor.moveToFirst();
                  int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                  String lastLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis()));
                  ContentValues values = new ContentValues();
                  values.put("lastlog", lastLog);
                  String[] args = new String[1];
                  args[0] = String.valueOf(columnId);
                  AppCore.getInstance().getDatabaseHelper().update("cloudserver", values, "_id", args);
                  cursor.close();
                }
              }
            });
          }
          else
          {
            showProgressDialog(com.readdle.PDFExpert5.R.string.cloud_refresh);
            currentServer = accountList.get(i);
            HM_CloudFileItem fileItem = new HM_CloudFileItem();
            fileItem.path = "/";
            fileItem.encodePath = "/";
            AppCore.getInstance().getThreadManager().runTask(new AuthTask(accountList.get(i), fileItem));
            Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("cloudserver", null,
                    "servername = ? AND user_id = ?",
                    new String[] { currentServer.file.getName(), currentServer.title }, null, null, null);
            cursor.moveToFirst();
            int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String lastLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis()));
            ContentValues values = new ContentValues();
            values.put("lastlog", lastLog);
            String[] args = new String[1];
            args[0] = String.valueOf(columnId);
            AppCore.getInstance().getDatabaseHelper().update("cloudserver", values, "_id", args);
            cursor.close();
          }
          // This block runs after every row click, including the add and Zaltero rows. Statistics
          // errors are logged so they cannot break the click.
          try
          {
            currentServer = accountList.get(i);
            HashMap<String, String> maps = new HashMap<String, String>();
            if ("Zaltero Drive".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),
                  "CLOUDSERVICE_FOXITCLOUD_CLICK");
              maps.put("CLOUDSERVICE_FOXITCLOUD_CLICK", "云服务界面_福昕云阅读_点击");
            }
            else if ("OneDrive".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "CLOUDSERVICE_ONEDRIVE_CLICK");
              maps.put("CLOUDSERVICE_ONEDRIVE_CLICK", "云服务界面_OneDrive_点击");
            }
            else if ("OneDrive Business".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),
                  "CLOUDSERVICE_ONEDRIVEBUSINESS_CLICK");
              maps.put("CLOUDSERVICE_ONEDRIVEBUSINESS_CLICK", "云服务界面_OneDriveBusiness_点击");
            }
            else if ("Dropbox".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "CLOUDSERVICE_DROPBOX_CLICK");
              maps.put("CLOUDSERVICE_DROPBOX_CLICK", "云服务界面_DropBox_点击");
            }
            else if ("Box".equals(currentServer.file.getName()))
            {
              Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "CLOUDSERVICE_BOX_CLICK");
              maps.put("CLOUDSERVICE_BOX_CLICK", "云服务界面_Box_点击");
            }
            Statistics.getInstance().onEventValue(AppCore.getInstance().getAppContext(), "APP_CLOUDSERVICE_CLICK", maps);
          }
          catch (Exception e)
          {
            LogUtil.log("Exception",
                "报错啦1！！！" + this.getClass() + e.getMessage());
          }
        }
      });
    }
    // A view can have one parent, so it is added only when detached, and the area is cleared
    // first.
    if (addServerView != null && addServerView.getParent() == null && actionBarLayout != null)
    {
      if (actionBarLayout.getChildCount() > 0)
      {
        actionBarLayout.removeAllViews();
      }
      actionBarLayout.addView(addServerView);
    }

    if (cloudAdapter != null)
    {
      // The add button shows only at the top level, and only when removeStaleZalteroAccount reports
      // no Zaltero account kept.
      if (AppUtil.isEmpty(currentPath) && !removeStaleZalteroAccount())
      {
        cloudAdapter.setAddButtonShown(true);
      }
      else
      {
        cloudAdapter.setAddButtonShown(false);
      }

      cloudAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Walks backwards so removing an entry cannot shift the ones still to visit. It returns false at
   * the first entry removed and true if a Zaltero entry was kept.
   */
  private boolean removeStaleZalteroAccount()
  {
    boolean exists = false;
    for (int i = accountList.size() - 1; i >= 0; i--)
    {
      CloudEntry cloudEntry = accountList.get(i);
      if (cloudEntry.file.getName().equals("Zaltero Drive"))
      {
        if (ZalteroAccountModule.getInstance().getUserEmail() == null
            && !cloudEntry.path.equals(ZalteroAccountModule.getInstance().getUserEmail()))
        {
          String providerName = cloudEntry.file.getName();
          String userId = cloudEntry.path;
          Cursor cursor =
              AppCore
                  .getInstance()
                  .getDatabaseHelper()
                  .query("cloudserver", null, "servername = ? AND user_id = ?",
                      new String[] { providerName, userId }, null, null, null);

          if (cursor.getCount() > 0)
          {
            cursor.moveToFirst();
            int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            ContentValues values = new ContentValues();
            values.put("_id", String.valueOf(columnId));
            AppCore.getInstance().getDatabaseHelper().deleteByValues("cloudserver", values);
            cursor.close();
          }
          accountList.remove(cloudEntry);
          return exists;
        }
        exists = true;
      }
    }
    return exists;
  }

  /**
   * Rebuilds the account list each time the adapter asks, so it always follows the table.
   */
  @Override
  public List<CloudEntry> getItems()
  {
    accountList = buildPathStack();
    return accountList;
  }

  /**
   * Signs out the account at index: it deletes the row and drops the account's queued transfers.
   * Nothing happens while the picker is open.
   */
  @Override
  public void onItemClick(int index)
  {
    if (popupDialog != null && popupDialog.isShowing())
    {
      return;
    }

    //删除数据表中该云服务数据、清除下载任务、移除进度条
    String providerName = accountList.get(index).file.getName();
    String userId = accountList.get(index).path;
    // These two providers store the account under title instead of path, so the delete must use
    // title as user_id.
    if (accountList.get(index).file.getName().equals("OneDrive Business")
        || accountList.get(index).file.getName().equals("Google Drive"))
    {
      userId = accountList.get(index).title;
    }
    // Signing out of Zaltero Drive also clears its cache and the shared account, not only the table
    // row.
    if (accountList.get(index).file.getName().equals("Zaltero Drive"))
    {
      accountList.get(index).file.clearCache();
      ZalteroAccountModule fm =
          (ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount");
      fm.clearAccount();
    }
    DatabaseHelper helper = AppCore.getInstance().getDatabaseHelper();
    Cursor cursor = helper.query("cloudserver", null, "servername = ? AND user_id = ?",
        new String[] { providerName, userId }, null, null, null);

    if (cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
      ContentValues values = new ContentValues();
      values.put("_id", String.valueOf(columnId));
      AppCore.getInstance().getDatabaseHelper().deleteByValues("cloudserver", values);
      cursor.close();
      // The index steps back after each removal, so the next task is not skipped. Save-backs (type
      // 2) are kept.
      for (int i = 0; i < taskList.size(); i++)
      {
        if (taskList.get(i).actionType != 2
            && taskList.get(i).accountToken.equals(userId)
            && taskList.get(i).providerName.equals(providerName))
        {
          // A running task is told to stop through taskState, and its row views are dropped at the
          // same index, since progressBars follows taskList order.
          if (taskList.get(i).finished)
          {
            taskState = 1;
            if (progressBars.size() > 0)
            {
              progressBars.remove(i);
              fileSizeViews.remove(i);
            }
          }
          taskList.remove(i);
          i--;
        }
      }
      cloudAdapter.notifyDataSetChanged();
    }
  }

  /**
   * True while the destination picker dialog is showing; the adapter uses it to block edits.
   */
  @Override
  public boolean isInSelectMode()
  {
    if (popupDialog != null && popupDialog.isShowing())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Removes every Zaltero Drive row and its transfer tasks, and shows the add button again. It does
   * nothing before accountList is built.
   */
  private void removeZalteroDriveAccounts()
  {
    if (accountList == null)
    {
      return;
    }
    for (CloudEntry cloudEntry : accountList)
    {
      if (cloudEntry.file.getName().equals("Zaltero Drive"))
      {
        DatabaseHelper helper = AppCore.getInstance().getDatabaseHelper();
        Cursor cursor = helper.query("cloudserver", null, "servername = ? AND user_id = ?",
            new String[] { "Zaltero Drive", cloudEntry.path }, null, null, null);
        if (cursor.getCount() > 0)
        {
          cursor.moveToFirst();
          int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
          ContentValues values = new ContentValues();
          values.put("_id", String.valueOf(columnId));
          AppCore.getInstance().getDatabaseHelper().deleteByValues("cloudserver", values);
          cursor.close();
          // The same removal loop as in onItemClick, keyed by path and the fixed provider
          // name.
          for (int i = 0; i < taskList.size(); i++)
          {
            if (taskList.get(i).actionType != 2
                && taskList.get(i).accountToken.equals(cloudEntry.path)
                && taskList.get(i).providerName.equals("Zaltero Drive"))
            {
              if (taskList.get(i).finished)
              {
                taskState = 1;
                if (progressBars.size() > 0)
                {
                  progressBars.remove(i);
                  fileSizeViews.remove(i);
                }
              }
              taskList.remove(i);
              i--;
            }
          }
          // Once the drive account is gone, the add button shows again.
          cloudAdapter.setAddButtonShown(true);
          cloudAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Replaces the drive account row: a row with the same provider and user_id is deleted first, so
   * at most one remains. The refresh token is cleared, lastlog is set, and the add button is
   * hidden.
   */
  private void saveZalteroDriveAccount(String email, String emailId, String token)
  {
    String provider = "Zaltero Drive";
    ContentValues values = new ContentValues();
    values.put("servername", provider);
    values.put("accesstoken", token);
    values.put("refreshtoken", "");
    values.put("user_id", email);
    String lastLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis()));
    values.put("lastlog", lastLog);

    Cursor cursor = AppCore.getInstance().getDatabaseHelper()
                        .query("cloudserver", null, "servername = ? AND user_id = ?",
                        new String[] { provider, email }, null, null, null);
    if (cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
      String[] args = new String[1];
      args[0] = String.valueOf(columnId);
      AppCore.getInstance().getDatabaseHelper().delete("cloudserver", "_id", args);
    }
    AppCore.getInstance().getDatabaseHelper().insert("cloudserver", values);
    cursor.close();
    showAddServerView();
    cloudAdapter.setAddButtonShown(false);
  }

  /**
   * Opens an account's root folder "/" in the background and stamps its lastlog. A row for the
   * provider name and title must exist, since the cursor is read without a count check.
   */
  private void navigateTo(CloudEntry entry)
  {
    showProgressDialog(com.readdle.PDFExpert5.R.string.cloud_refresh);
    currentServer = entry;
    HM_CloudFileItem fileItem = new HM_CloudFileItem();
    fileItem.path = "/";
    fileItem.encodePath = "/";
    AppCore.getInstance().getThreadManager().runTask(new AuthTask(currentServer, fileItem));
    Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("cloudserver", null,
            "servername = ? AND user_id = ?", new String[] { currentServer.file.getName(), currentServer.title }, null, null, null);
    cursor.moveToFirst();
    int columnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    String lastLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis()));
    ContentValues values = new ContentValues();
    values.put("lastlog", lastLog);
    String[] args = new String[1];
    args[0] = String.valueOf(columnId);
    AppCore.getInstance().getDatabaseHelper().update("cloudserver", values, "_id", args);
    cursor.close();
  }

  /**
   * Phone provider picker: a plain list of every provider after the first, built fresh on each
   * call.
   */
  private void buildServerListView()
  {
    actionBarLayout.removeAllViews();
    ListView addServerListView = new ListView(AppCore.getInstance().getAppContext());
    addServerListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    addServerListView.setCacheColorHint(AppCore.getInstance().getAppContext().getResources()
        .getColor(com.readdle.PDFExpert5.R.color.ui_color_translucent));
    addServerListView.setDivider(new ColorDrawable(AppCore.getInstance().getAppContext()
        .getResources().getColor(com.readdle.PDFExpert5.R.color.ui_color_grey_ffe1e1e1)));
    addServerListView
        .setDividerHeight(AppCore.getInstance().getDisplay().dp2px(1.0F));
    addServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l)
      {
        // the first provider is not offered in this list
        CloudProvider selected = menuItems.get(i + 1);
        selected.login(activity, actionBarLayout, new CloudProvider.ProgressListener() {

          @Override
          public void onProgress(int state)
          {
            if (state == 0)
            {
              accountList = buildPathStack();
              if (accountList.size() > 0)
              {
                navigateTo(accountList.get(accountList.size() - 1));
              }
              else
              {
                setViewState(0);
              }
            }
            else
            {
              setViewState(0);
            }
          }
        });
      }
    });
    // A minimal adapter: it ignores observers, so the list shows menuItems as it was when the
    // adapter was set.
    addServerListView.setAdapter(new ListAdapter() {
      @Override
      public boolean areAllItemsEnabled()
      {
        return true;
      }

      @Override
      public boolean isEnabled(int i)
      {
        return true;
      }

      @Override
      public void registerDataSetObserver(DataSetObserver dataSetObserver)
      {
      }

      @Override
      public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
      {
      }

      @Override
      public int getCount()
      {
        // One row fewer than menuItems, because row i shows provider i + 1.
        return menuItems.size() - 1;
      }

      @Override
      public Object getItem(int i)
      {
        return null;
      }

      @Override
      public long getItemId(int i)
      {
        return 0;
      }

      @Override
      public boolean hasStableIds()
      {
        return false;
      }

      @Override
      public View getView(int i, View v, ViewGroup parent)
      {
        View view = v;
        if(v == null) {
          view =
              View.inflate(AppCore.getInstance().getAppContext(),
                  com.readdle.PDFExpert5.R.layout._30500_cloud_add_server_list_item, null);
        }
        TextView tv = (TextView) view.findViewById(R.id.text);
        tv.setText(menuItems.get(i + 1).getName());

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        // setOnline returns the drawable id of the provider's icon; false gives the icon used in
        // this list.
        imageView.setImageResource(menuItems.get(i + 1).setOnline(false));
        return view;
      }

      @Override
      public int getViewTypeCount()
      {
        return 1;
      }

      @Override
      public boolean isEmpty()
      {
        return false;
      }

      @Override
      public int getItemViewType(int i)
      {
        return 0;
      }
    });
    actionBarLayout.addView(addServerListView);
  }

    /**
     * The inflated panel is built once and cached in headerLayout. Later calls only reapply
     * margins and re-attach it to actionBarLayout.
     */
    private void showAddServerView2() {
        actionBarLayout.removeAllViews();
        if (headerLayout == null) {
            headerLayout = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(),
                    R.layout._30500_cloud_add_server_view, null);
            int[] icons = new int[] {R.id.add_image_1_1, R.id.add_image_1_2, R.id.add_image_1_3,
                    R.id.add_image_1_4, R.id.add_image_2_1, R.id.add_image_2_2, R.id.add_image_2_3,
                    R.id.add_image_2_4};
            int[] texts = new int[] {R.id.add_text_1_1, R.id.add_text_1_2, R.id.add_text_1_3,
                    R.id.add_text_1_4, R.id.add_text_2_1, R.id.add_text_2_2, R.id.add_text_2_3,
                    R.id.add_text_2_4};
            int[] adds = new int[] {R.id.add_1_1, R.id.add_1_2, R.id.add_1_3, R.id.add_1_4,
                    R.id.add_2_1, R.id.add_2_2, R.id.add_2_3, R.id.add_2_4};
            int i = 0;
            int j = 1;
            // Slot i shows provider j = i + 1. For example, with 4 providers slots 0 to 2 show
            // providers 1 to 3, and slots 3 to 7 are hidden by the next loop.
            while (i < menuItems.size() - 1) {
                ((ImageView) headerLayout.findViewById(icons[i]))
                        .setImageResource(menuItems.get(j).setOnline(true));
                ((TextView) headerLayout.findViewById(texts[i])).setText(menuItems.get(j).getName());
                ((RelativeLayout) headerLayout.findViewById(adds[i]))
                        .setOnClickListener(new ItemClickListener(j));
                i++;
                j++;
            }
            for (; i < 8; i++) {
                ((RelativeLayout) headerLayout.findViewById(adds[i])).setVisibility(View.INVISIBLE);
            }
        }

        // Gap between slots: 80dp normally and 45dp inside the picker dialog.
        int margin = AppCore.getInstance().getDisplay().dpToPx(80.0F);
        if (popupDialog != null && popupDialog.isShowing()) {
            margin = AppCore.getInstance().getDisplay().dpToPx(45.0F);
        }
        int[] adds = new int[] {R.id.add_1_1, R.id.add_1_2, R.id.add_1_3, R.id.add_1_4, R.id.add_2_1,
                R.id.add_2_2, R.id.add_2_3, R.id.add_2_4};
        // Slots 0 and 4 start the two rows of four; every other slot sits to the right of the one
        // before it.
        for (int i = 1; i < 8; i++) {
            if (i % 4 != 0) {
                RelativeLayout layout = (RelativeLayout) headerLayout.findViewById(adds[i]);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, 0, 0, 0);
                params.addRule(RelativeLayout.RIGHT_OF, adds[i - 1]);
                layout.setLayoutParams(params);
            }
        }
        actionBarLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        actionBarLayout.addView(headerLayout);
    }

    /**
     * Toolbar of the provider picker: only the back-to-accounts item, with both bottom areas
     * hidden.
     */
    private void showBaseToolbar() {
        topToolbar.removeAllItems();
        topToolbar.addItem(addServerButton, ITB_BaseBar.TB_Position.Position_LT);
        if (bottomBarLayout != null) {
            bottomBarLayout.setVisibility(View.GONE);
        }
        bottomToolbarLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the first provider with that name, or null; buildPathStack drops rows whose provider
     * returns null.
     */
    @Override
    public CloudProvider getProvider(String providerName) {
        for (CloudProvider provider : menuItems) {
            if (provider.getName().equals(providerName)) {
                return provider;
            }
        }

        return null;
    }

    /**
     * Every newly registered provider re-sorts menuItems.
     */
    @Override
    public boolean connect(CloudProvider provider) {
        boolean result = menuItems.add(provider);
        sortServerList();
        return result;
    }

    @Override
    public boolean disconnect(CloudProvider provider) {
        boolean result = menuItems.remove(provider);
        return result;
    }

    /**
     * 对云信息对接对象排序
     */
    private void sortServerList() {
        // menuItems is rebuilt in this rank order. Providers whose name is missing from the list
        // are dropped, and several providers with one name are all kept.
        ArrayList<String> names = new ArrayList<String>();
        names.add("Zaltero Drive");
        names.add("Google Drive");
        names.add("OneDrive");
        names.add("OneDrive Business");
        names.add("Dropbox");
        names.add("Box");
        names.add("KuaiPan");
        names.add("Baidu");
        List<CloudProvider> providers = new ArrayList<CloudProvider>();
        for (int i = 0; i < names.size(); i++) {
            for (int j = 0; j < menuItems.size(); j++) {
                if (names.get(i).equals(menuItems.get(j).getName())) {
                    providers.add(menuItems.get(j));
                }
            }
        }
        menuItems.clear();
        menuItems.addAll(providers);
    }

    // 创建保存云服务器账户的表和保存传输任务的表
    private void createDatabaseTables() {
        // buildPathStack and findServer read cloudserver by column position, so changing this
        // column order changes what they read.
        ArrayList<DbColumn> columns = new ArrayList<DbColumn>();
        columns.add(new DbColumn("servername", "VARCHAR"));// 服务器名
        columns.add(new DbColumn("accesstoken", "VARCHAR"));
        columns.add(new DbColumn("accesssecret", "VARCHAR"));// 秘钥
        columns.add(new DbColumn("user_id", "VARCHAR"));// 用户名或Id
        columns.add(new DbColumn("lastlog", "VARCHAR"));// 最后一次登录时间
        columns.add(new DbColumn("refreshtoken", "VARCHAR"));// 刷新令牌
        columns.add(new DbColumn("unique_id", "VARCHAR"));// 唯一标识符
        AppCore.getInstance().getDatabaseHelper().createTable("cloudserver", columns);

        columns.clear();
        columns.add(new DbColumn("isUpload", "INTEGER"));// 是否是上传
        columns.add(new DbColumn("serverName", "VARCHAR"));// 服务器的名字
        columns.add(new DbColumn("localPath", "VARCHAR"));// 本地路径
        columns.add(new DbColumn("serverPath", "VARCHAR"));// 服务器路径
        columns.add(new DbColumn("modifyTime", "VARCHAR"));// 修改时间
        columns.add(new DbColumn("ID", "VARCHAR"));
        columns.add(new DbColumn("size", "INTEGER"));// 文件大小
        columns.add(new DbColumn("ViewID", "INTEGER"));
        columns.add(new DbColumn("accesstoken", "VARCHAR"));
        columns.add(new DbColumn("accesssecret", "VARCHAR"));// 秘钥
        columns.add(new DbColumn("user_id", "VARCHAR"));// 用户名或Id
        columns.add(new DbColumn("refreshtoken", "VARCHAR"));// 刷新令牌
        columns.add(new DbColumn("eTag", "VARCHAR"));
        columns.add(new DbColumn("isFinish", "INTEGER"));// 任务是否结束
        AppCore.getInstance().getDatabaseHelper().createTable("cloudtask", columns);
    }


    /**
     * Builds the folder view once (path bar, select-all bar and file panel) and attaches it; on
     * tablets it adds the floating upload button, hidden in the picker.
     */
    private void showFileListView() {
        actionBarLayout.removeAllViews();
        if (fileListView == null) {
            fileListView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(),
                    R.layout._30500_cloud_filelist, null);
            listLayout = (RelativeLayout) fileListView.findViewById(R.id.file_path);
            RelativeLayout location = (RelativeLayout) fileListView.findViewById(R.id.file_list);
            bottomBarLayout = (RelativeLayout) fileListView.findViewById(R.id.selecte_all_view);
            selectAllView = new HM_ViewHolder.AllSelectView(AppCore.getInstance().getAppContext());
            selectAllView.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileBrowser.toggleSelectAll();
                }
            });
            bottomBarLayout.addView(selectAllView);

            pathView = new HM_PathView(AppCore.getInstance().getAppContext());
            pathView.setPathChangedListener(new HM_PathView.pathChangedListener() {
                @Override
                public void onPathChanged(String path) {
                    // Tapping the path goes up one folder like the back key, using the same
                    // two-cut trimming, or returns to the account list at the root.
                    if (!browsedFolder.encodePath.equals("/")) {
                        HM_CloudFileItem parentFileItem = new HM_CloudFileItem();
                        parentFileItem.encodePath = browsedFolder.parentEncodePath;
                        parentFileItem.path = browsedFolder.parentPath;
                        parentFileItem.parentEncodePath = parentFileItem.encodePath;
                        if (!parentFileItem.parentEncodePath.equals("/")) {
                            parentFileItem.parentEncodePath = parentFileItem.parentEncodePath
                                    .substring(0, parentFileItem.parentEncodePath.lastIndexOf("/") - 1);
                            parentFileItem.parentEncodePath = parentFileItem.parentEncodePath
                                    .substring(0, parentFileItem.parentEncodePath.lastIndexOf("/") + 1);
                        }
                        parentFileItem.parentPath = parentFileItem.path;
                        if (!parentFileItem.parentPath.equals("/")) {
                            parentFileItem.parentPath = parentFileItem.parentPath.substring(0,
                                    parentFileItem.parentPath.lastIndexOf("/") - 1);
                            parentFileItem.parentPath = parentFileItem.parentPath.substring(0,
                                    parentFileItem.parentPath.lastIndexOf("/") + 1);
                        }
                        showProgressDialog(R.string.cloud_refresh);
                        Runnable run = new AuthTask(currentServer, parentFileItem);
                        AppCore.getInstance().getThreadManager().execute(run);
                    } else {
                        setViewState(0);
                    }
                }
            });
            fileBrowser = new FileListPanel(AppCore.getInstance().getAppContext(),
                    new FileBrowserListener() {

                        @Override
                        public void onSelectionChanged(boolean isSelectedAll, int folderCount,
                                int docCount, boolean isSameClass) {
                            selectAllView.getCheckBox().setChecked(isSelectedAll);
                            int count = folderCount + docCount;
                            selectedCountItem.setText("" + count);
                            // The single-item menu is enabled only when exactly one entry is
                            // selected. closeBar (download) is enabled only when the selection holds
                            // documents and no folders.
                            if (count == 1) {
                                menuBar.setEnable(true);
                            } else {
                                menuBar.setEnable(false);
                            }
                            if (folderCount == 0 && docCount != 0) {
                                closeBar.setEnable(true);
                            } else {
                                closeBar.setEnable(false);
                            }

                            if (count == 0) {
                                backToolItem.setEnable(false);
                            } else {
                                backToolItem.setEnable(true);
                            }
                        }

                        @Override
                        public void onFilterChanged(String filter) {
                        }

                        @Override
                        public void onItemClick(View v, FileItem fileItem) {
                            // Types 4112 and 69648 open as folders: the listing loads in the
                            // background and mainHandler shows it.
                            if (fileItem.type == 4112 || fileItem.type == 69648) {
                                showProgressDialog(R.string.cloud_refresh);
                                Runnable run = new AuthTask(currentServer, (HM_CloudFileItem) fileItem);
                                AppCore.getInstance().getThreadManager().execute(run);
                            } else {
                                if (popupDialog != null && popupDialog.isShowing()) {
                                    return;
                                }
                                // A 69633 item of the drive provider opens through the provider's
                                // browse call, and isRefreshing lets a stop hide the spinner.
                                if (fileItem.type == 69633 && currentServer.file.getName()
                                        .equals("Zaltero Drive")) {
                                    isRefreshing = true;
                                    currentServer.file.browse(fileItem, currentServer, null, null);
                                } else {
                                    currentFile = new HM_CloudFileItem(
                                            (HM_CloudFileItem) fileItem);
                                    currentFolder = new HM_CloudFileItem(browsedFolder);
                                    // openedFileServer gets its own copy of the current server's
                                    // fields, so later browsing that changes currentServer does
                                    // not change the entry tied to the opened file.
                                    openedFileServer = new CloudEntry();
                                    openedFileServer.file = currentServer.file;
                                    openedFileServer.title = currentServer.title;
                                    openedFileServer.serverId = currentServer.serverId;
                                    openedFileServer.parentId = currentServer.parentId;
                                    openedFileServer.size = currentServer.size;
                                    openedFileServer.path = currentServer.path;
                                    String title = currentServer.path;
                                    if (currentServer.file.getName().equals("OneDrive Business")) {
                                        title = currentServer.title;
                                    }
                                    // forceUpdate tells checkAndDownload that currentFile and
                                    // openedFileServer are already set, so it skips the server
                                    // lookup.
                                    forceUpdate = true;
                                    // Cache path: the Tmp folder, then provider name, account, and
                                    // remote path. For example Dropbox, account "acct" and
                                    // "/docs/a.pdf" give ".../Tmp/Dropbox/acct/docs/a.pdf";
                                    // isCloudTmpFile and the extract helpers split these segments.
                                    String tempFile = zalteroCloudPath + "Tmp/"
                                            + currentServer.file.getName() + "/" + title
                                            + fileItem.path;
                                    // OneDrive builds the cache path from the account path, the
                                    // encoded parent path and the item name, instead of the title
                                    // and raw path.
                                    if (currentServer.file.getName().equals("OneDrive")) {
                                        tempFile = zalteroCloudPath + "Tmp/" + currentServer.file.getName() + "/" + currentServer.path
                                                + ((HM_CloudFileItem) fileItem).parentEncodePath + fileItem.name;
                                    }
                                    AppCore.getInstance().getHomeModule().openFile(tempFile);
                                }
                            }
                        }

                        @Override
                        public List<HM_CloudFileItem> getFileItems() {
                            return fileItems;
                        }

                    });
            // Hands browserCallback to the panel for its per-item actions.
            fileBrowser.setCurrentFolder(browserCallback);
            listLayout.addView(pathView.getContentView());
            location.addView(fileBrowser.getContentView());
        }
        actionBarLayout.addView(fileListView);
        if (AppCore.getInstance().getDisplay().isPad()) {
            if (contentView.getParent() == null) {
                actionBarLayout.addView(contentView);
            }
            if (popupDialog != null && popupDialog.isShowing()) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
            }
        }
        // The stored sort is applied every time the folder view is shown.
        applySort();
    }

    /**
     * Replaces any showing spinner with a new one carrying the message; activity falls back to the
     * home or current activity, and every exception is swallowed.
     */
    private void showProgressDialog(int message) {
        try {
            if (activity == null) {
                activity = AppCore.getInstance().getHomeModule().getActivity();
            }
            if (activity == null) {
                activity = CurrentActivityHolder.getInstance().getActivity();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppCore.getInstance().getAppContext().getString(message));
            // The dialog is shown only if the activity exists and is not finishing.
            if (activity != null && !activity.isFinishing())
                progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Hides the spinner unless the activity is finishing. When no activity is found, the exception
     * is swallowed like any other.
     */
    private void hideProgressDialog() {
        try {
            if (activity == null) {
                activity = AppCore.getInstance().getHomeModule().getActivity();
            }
            if (activity == null) {
                activity = CurrentActivityHolder.getInstance().getActivity();
            }
            if (!activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 显示服务器列表时的工具栏
     */
    private void showServerListToolbar() {
        topToolbar.removeAllItems();
        // In the picker the bar shows only a centred upload title.
        if (popupDialog != null && popupDialog.isShowing()) {
            downloadToolbar.setText(R.string.cloud_toolbar_more_upload);
            topToolbar.addItem(downloadToolbar, ITB_BaseBar.TB_Position.Position_CENTER);
        } else {
            downloadToolbar.setText(AppResource.getString(AppCore.getInstance().getAppContext(), "cloud_modeltitle",
                    R.string.cloud_modeltitle));
            topToolbar.addItem(backButton, ITB_BaseBar.TB_Position.Position_LT);
            topToolbar.addItem(downloadToolbar, ITB_BaseBar.TB_Position.Position_LT);
            topToolbar.addItem(moreItem2, ITB_BaseBar.TB_Position.Position_RB);
            if (bottomBarLayout != null) {
                bottomBarLayout.setVisibility(View.GONE);
            }
        }
        if (bottomToolbarLayout != null) {
            bottomToolbarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示文件列表时的工具栏
     */
    private void showFileListToolbar() {
        topToolbar.removeAllItems();
        if (popupDialog != null && popupDialog.isShowing()) {
            downloadToolbar.setText(R.string.cloud_toolbar_more_upload);
            topToolbar.addItem(downloadToolbar, ITB_BaseBar.TB_Position.Position_CENTER);
        } else {
            topToolbar.addItem(downloadToolbar, ITB_BaseBar.TB_Position.Position_LT);
            // Tablets get sort, sync, task list, add and edit, plus search for the drive provider;
            // phones get add, task list and the more menu, which holds the rest.
            if (AppCore.getInstance().getDisplay().isPad()) {
                topToolbar.addItem(sortButton, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(searchItem, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(moreItem2, ITB_BaseBar.TB_Position.Position_RB);
                if (currentServer.file.getName().equals("Zaltero Drive")) {
                    topToolbar.addItem(searchButton, ITB_BaseBar.TB_Position.Position_RB);
                }
                topToolbar.addItem(addItem, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(editButton, ITB_BaseBar.TB_Position.Position_RB);
            } else {
                topToolbar.addItem(addItem, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(moreItem2, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(moreButton, ITB_BaseBar.TB_Position.Position_RB);
            }
        }
        bottomBarLayout.setVisibility(View.GONE);
        bottomToolbarLayout.setVisibility(View.GONE);
    }

    /**
     * 显示多选模式的工具栏
     */
    private void showSelectToolbar() {
        // Selection mode shows the select-all bar and the bottom actions, and the count starts at
        // "0".
        bottomBarLayout.setVisibility(View.VISIBLE);
        bottomToolbarLayout.setVisibility(View.VISIBLE);
        topToolbar.removeAllItems();
        topToolbar.addItem(backButton2, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(addButtonItem, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(selectedCountItem, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(moreItem2, ITB_BaseBar.TB_Position.Position_RB);
        selectedCountItem.setText("0");
        if (AppCore.getInstance().getDisplay().isPad()) {
            contentView.setVisibility(View.GONE);
        }
    }
    
      /**
       * Adds one to a trailing "(n)": "report(2)" gives "report(3)". If the text in the brackets
       * is not a number, "(0)" is appended, so "a(x)" gives "a(x)(0)".
       */
      private String encodePath(String name)
      {
          int suffixStart = name.lastIndexOf('(');
          int suffixEnd = name.lastIndexOf(')');
          int digits = 0;
          try
          {
              digits = Integer.parseInt(name.substring(suffixStart + 1, suffixEnd));
          }
          catch (NumberFormatException e)
          {
              return name + "(0)";
          }
          digits++;
          return name.substring(0, suffixStart + 1) + digits + name.substring(suffixEnd);
      }
      
      /**
       * Repeats until the name matches no folder in the listing. For example, with folders "docs"
       * and "docs(0)", "docs" becomes "docs(0)" and then "docs(1)".
       */
      private String decodePath(String name)
      {
          boolean again = false;
          do
          {
              again = false;
  
              Iterator<HM_CloudFileItem> itr = fileItems.iterator();
              while (itr.hasNext())
              {
                  HM_CloudFileItem item = itr.next();
                  if ((item.type == 4112
                          || item.type == 69648)
                          && item.name.equals(name))
                  {
                      again = true;
                      int suffixStart = name.lastIndexOf('(');
                      int suffixEnd = name.lastIndexOf(')');
                      if (suffixStart != -1 && suffixEnd != -1)
                          name = encodePath(name);
                      else
                          name = name + "(0)";
                      break;
                  }
              }
          } while (again);
  
          return name;
      }

    private CommonDialog createEmptyView() {
        final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
        dialog.setTitle(R.string.cloud_createfolder_tv);
        dialog.getMessageView().setVisibility(View.GONE);
        final EditText nameEdit = dialog.getInputEdit();
        AppUtil.showSoftInput2(nameEdit);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                busy = false;
            }
        });
        
        // OK stays disabled until the name has a non-blank character.
        dialog.getOkButton().setEnabled(false);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String value = nameEdit.getText().toString();
                if(value.equals(""))
                    return ;
                if (value != "") 
                {
                    dialog.dismiss();
                    showProgressDialog(R.string.cloud_create);
                    // If the name is taken, the dialog reopens with the free name and the rename
                    // title; the user must press OK again to create it.
                    String encodedPath = decodePath(value);
                    if(!encodedPath.equals(value))
                    {
                        nameEdit.setText(encodedPath);
                        dialog.setTitle(R.string.fx_string_rename);
                        hideProgressDialog();
                        dialog.show();
                    }
                    else
                        AppCore.getInstance().getThreadManager().execute(new CreateFolderTask(value));
                }
            }   
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            
            // Strips / \ : * ? < > % ' | " newline and tab from the name.
            private String replaceChar(String text) {
                String discount = "[/\\\\:*?<>%'|\"\n\t]";
                Pattern pattern = Pattern.compile(discount);
                Matcher matcher = pattern.matcher(text);
                String newText = matcher.replaceAll("");
                return newText;
            }
           
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = nameEdit.getText().toString();
                String newText = replaceChar(text);
                newText = newText.replaceAll("\\\\", "");
                if(!text.equals(newText)) {
                    // Resetting the text puts the cursor at the end, since setText moves it to the
                    // start.
                    nameEdit.setText(newText);
                    nameEdit.setSelection(nameEdit.length());
                }
                if(newText.toString().trim().length() == 0) {
                    dialog.getOkButton().setEnabled(false);
                }
                else {
                    dialog.getOkButton().setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        return dialog;
    }
    
    /**
     * Reloads browsedFolder in the background. It does nothing without a home activity or a
     * selected server.
     */
    private void refreshFileList() {
    	if((AppCore.getInstance().getHomeModule().getActivity() == null) || (currentServer == null))
    			return;
        showProgressDialog(R.string.cloud_refresh);
        AppCore.getInstance().getThreadManager().execute(new AuthTask(currentServer, browsedFolder));
    }

    private CommonDialog createFileItemView(final HM_CloudFileItem item) {
        final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
        dialog.setTitle(R.string.fx_string_rename);
        dialog.getMessageView().setVisibility(View.GONE);
        final EditText nameEdit = dialog.getInputEdit();
        AppUtil.showSoftInput2(nameEdit);
        String text = item.name;
        // For types 4097 and 69633 the extension is kept out of the edit box. For example
        // "report.pdf" shows "report", and OK renames to "<new>.pdf". A name without a dot has no
        // extension.
        if (item.type == 4097 || item.type == 69633)
        {
            if(text.indexOf(".") == -1)
                fileExtension = null;
            else
            {
             fileExtension = text.substring(text.lastIndexOf("."), text.length());
             text = text.substring(0, text.lastIndexOf("."));
            }
        }
        else
        {
            fileExtension = null;
        }
        
        nameEdit.setText(text);
        Editable etext = nameEdit.getText();
        if (etext instanceof Spannable)
        {
            // The whole base name is preselected, so typing replaces it.
            Selection.setSelection((Spannable)etext, 0, text.length());
        }
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                busy = false;
            }
        });
        
        dialog.getOkButton().setEnabled(true);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String value = nameEdit.getText().toString();
                if(value.equals(""))
                    return ;
                if (value != "") 
                {
                    dialog.dismiss();
                    showProgressDialog(R.string.cloud_rename);
                    if (fileExtension == null)
                        AppCore.getInstance().getThreadManager().execute(new RenameTask(value, item));
                    else
                        AppCore.getInstance().getThreadManager().execute(new RenameTask(value+fileExtension, item));
                }
            }   
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            
            private String replaceChar(String text) {
                String discount = "[/\\\\:*?<>%'|\"\n\t]";
                Pattern pattern = Pattern.compile(discount);
                Matcher matcher = pattern.matcher(text);
                String newText = matcher.replaceAll("");
                return newText;
            }
           
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = nameEdit.getText().toString();
                String newText = replaceChar(text);
                if(!text.equals(newText)) {
                    nameEdit.setText(newText);
                    nameEdit.setSelection(nameEdit.length());
                }
                if(newText.toString().trim().length() == 0) {
                    dialog.getOkButton().setEnabled(false);
                }
                else {
                    dialog.getOkButton().setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        return dialog;
    }
    
    /**
     * Confirms deletion of the given items; OK runs DeleteTask, and syncHandler shows the result.
     */
    private CommonDialog createFileListView(final List<HM_CloudFileItem> items) {
        final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
        dialog.setTitle(R.string.cloud_delete_tv);
        dialog.getMessageView().setText(R.string.cloud_delete_tips);
        dialog.getInputEdit().setVisibility(View.GONE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                busy = false;
            }
        });
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                showProgressDialog(R.string.cloud_delete);
                AppCore.getInstance().getThreadManager().execute(new DeleteTask(items));
            }   
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });     
        return dialog;
    }
    
     
    /**
     * Transfer mode 1 blocks transfers, 2 needs Wi-Fi, 3 needs any network, and any other mode
     * allows them, all only while cloud transfer is on.
     */
    private boolean isTransferAllowed()
    {
        if(!AppCore.getInstance().getSettings().isCloudTransferEnabled())
            return false;
        
        int mode = AppCore.getInstance().getSettings().getCloudTransferMode();
        if(mode == 1)
            return false;
        else if(mode == 2)
        {
            if(!HttpUtil.isWifiAvailable(AppCore.getInstance().getAppContext()))
                return false;
        }
        else if(mode == 3)
        {
           if(!HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext()))
               return false;
        }
        return true;
    }
    
    /**
     * Queues an upload (action type 2) of an edited local file back to the folder in currentFolder
     * and openedFileServer. The queue keeps at most one save-back per local path.
     */
    private void addSaveBackTask(String path)
    {
        if(!isTransferAllowed())
            return ;
        File file = new File(path);
        String lastUpd = AppUtil.formatTime(file.lastModified());
        // The queued size is the file length plus 10 bytes.
        CloudFileTransferWorker task = new CloudFileTransferWorker(2, openedFileServer.file.getName(), path, currentFolder.path, lastUpd, currentFolder.ID, (int)file.length() + 10, openedFileServer.serverId, openedFileServer.parentId, openedFileServer.path, openedFileServer.size, openedFileServer.title, 0);
        
        // Walks backwards so a removal does not shift entries still to be checked. A pending
        // save-back of the same path blocks this one, and a finished one is replaced.
        for (int i = taskList.size() - 1; i >=0; i--) {
            CloudFileTransferWorker t = taskList.get(i);
            if(t.actionType == task.actionType && t.localPath.equals(task.localPath))
            {
                AppLog.debug("jdoe", String.format("[213] saveback Task found same record %d", t.mode));
                if(t.mode != 1)
                    return ;
                else
                {
                    taskList.remove(t);
                }
            }
        }       
        AppLog.debug("jdoe", "[213] saveback add new task");
        task.taskId = nextTaskId++;
        taskList.add(task);
        moreItem2.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));
        AppCore.getInstance().getPreferences().putBoolean(HomeStateKeys.newTaskKey(), CloudManager.newTaskKey, true);
        saveTaskList();
        // initState waits for one reply per queued task before resultCallback is told the outcome.
        initState = taskList.size();
        {
            if (currentTask == null && taskList != null && taskList.size() > 0)
            {
                currentTask = createSortMenu(0);
                if(currentTask == null)
                {
                    if(resultCallback != null)
                        resultCallback.onResult(false, 1, null);
                    return ;
                }
                
                currentTask.finished = true;
                currentTask.setCallbacks(taskHandler, accountProvider);
                {
                    taskState = 0; 
                    AppCore.getInstance().getThreadManager().execute(currentTask);
                }
            }
        }
    }

    /**
     * Writes a local file back beside its original: it deletes a stale "-update" copy, sends the
     * file under that name, lists the folder again, then either renames the copy to the original
     * name, or deletes the original and renames. It returns -1 when transfers are not allowed and
     * otherwise the first non-zero provider code.
     */
    public int saveToCloud(CloudEntry server, HM_CloudFileItem folder, String file, int syncMode, CloudProvider.CloudAuthCallback progressListener)
    {
        if (!isTransferAllowed())
            return -1;
        AppLog.debug("jdoe", String.format("213[SaveToCloud] %s-- %s", file, folder.path));
        String editFileName = AppFileUtil.getFileName(file) + "-update";
        String orignFileName = AppFileUtil.getFileName(file);
        
        ArrayList<HM_CloudFileItem> folders = new ArrayList<HM_CloudFileItem>();
        // Lists the target folder into folders; a non-zero result stops here.
        int result = server.file.pickFolder(activity, server, folder, folders, accountProvider);
        AppLog.debug("jdoe", String.format("213[SaveToCloud-checksameFile] %d", result));
        if(result != 0)
            return result;
        
        HM_CloudFileItem item = null;
        HM_CloudFileItem orignItem = null;
        for(Iterator<HM_CloudFileItem> itr= folders.iterator(); itr.hasNext(); )
        {
            HM_CloudFileItem fetechItem = itr.next();
            if(fetechItem.name.equals(editFileName))
            {
                orignItem = fetechItem;
                List<HM_CloudFileItem> delItems = new ArrayList<HM_CloudFileItem>(0);
                delItems.add(fetechItem);
                result = server.file.deleteFiles(server, delItems);
                AppLog.debug("jdoe", String.format("213[SaveToCloud-deletesameFile] %d", result));
                if(result != 0)
                    return result;
                break;
            }
        }
        
        // The provider's downloadFile is called with the local file and editFileName; the listing
        // after it expects an entry with that name.
        result = server.file.downloadFile(server, folder, file, editFileName, syncMode, new CloudProvider.CloudAuthCallback() {
            
            @Override
            public void onFinished()
            {
            }
            
            @Override
            public CloudEntry createAccount(String serverId, String path)
            {
                return server;
            }
        });
        AppLog.debug("jdoe", String.format("213[SaveToCloud-upload] %d", result));
        
        if(result != 0)
            return result;
        
        folders.clear();
        result = server.file.pickFolder(activity, server, folder, folders, accountProvider);
        AppLog.debug("jdoe", String.format("213[SaveToCloud-refresh] %d", result));
        if(result != 0)
        {
            return result;
        }
        else
        {
            for(Iterator<HM_CloudFileItem> itr = folders.iterator(); itr.hasNext(); )
            {
                HM_CloudFileItem curItem = itr.next();
                if(curItem.name.equals(editFileName))
                    item = curItem;
                if(curItem.name.equals(orignFileName))
                    orignItem = curItem;
            }
            // With no original left, the copy only needs renaming.
            if(orignItem == null && item != null)
            {
               result = server.file.renameFile(server, item, orignFileName);
               AppLog.debug("jdoe", String.format("213[SaveToCloud-only rename] %d", result));
               return result;
            }
        }
        
        // With both present, the original is deleted first, and the copy is renamed only if that
        // succeeded.
        if(item != null && orignItem != null)
        {
            List<HM_CloudFileItem> delItems= new ArrayList<HM_CloudFileItem>(0);
            delItems.add(orignItem);
            result = server.file.deleteFiles(server, delItems);
            AppLog.debug("jdoe", String.format("213[SaveToCloud-delete] %d", result));
            if(result == 0)
            {
                result = server.file.renameFile(server, item, orignFileName);
                AppLog.debug("jdoe", String.format("213[SaveToCloud-rename] %d", result));
                return result;
            }
        }
        else
        {
            return result;
        }
        return result;
    }
    /**
     * Opens the picker for local files to upload into browsedFolder; filePickerShowing prevents a
     * second one until the first is dismissed.
     */
    private void showUploadFilePicker() {
        if(filePickerShowing)
            return;
        final CloudSelectFileView selectFile = new CloudSelectFileView(AppCore.getInstance().getHomeModule().getActivity(), AppFileUtil.getSDPath());
        if(currentServer.file.getName().equals("Zaltero Drive"))
        {
            // For the drive provider, hidden or unreadable files are left out of the picker.
            selectFile.setFileFilter(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    if(pathname.isHidden() || !pathname.canRead())
                        return false;
                    return true;
                }
            }, false);
        }
        else
            selectFile.setFileFilter(null, false); 
        selectFile.showDialog();
        filePickerShowing = true;
        selectFile.setTitle(AppCore.getInstance().getAppContext().getResources().getString(R.string.cloud_uploadfile_title));
        // 1: back, 128: upload button
        selectFile.setButtons(129L);
        // Upload stays disabled until the picker enables it.
        selectFile.setButtonEnabled(false, 128L);
        selectFile.setDismissListener(new DialogDismissListener() {
            @Override
            public void onDismiss()
            {
                filePickerShowing = false;
            }   
        });
        
        selectFile.setCallback(new DialogCallback() {
            
            @Override
            public void onResult(long btType)
            {
                if (btType == 1L) 
                {
                    selectFile.dismiss();
                }
                else if (btType == 128L)
                {
                    // Each selected file becomes an upload task (action type 1) to the folder in
                    // browsedFolder with a fresh task id. The worker is started if none is running.
                    if(HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext()))
                    {
                        List<FileItem> selectItem = selectFile.getFileItems();
                        for (int i = 0; i < selectItem.size(); i++) 
                        {
                            FileItem selectFileItem = selectItem.get(i);
                            if(selectFileItem != null)
                            {
                                String fullPath = selectFileItem.path;
                                int fileSize = (int) new File(fullPath).length();
                                String lastUpd = AppUtil.formatTime(selectFileItem.lastModifyTime);
                                CloudFileTransferWorker task = new CloudFileTransferWorker(1, currentServer.file.getName(), fullPath, browsedFolder.path, lastUpd, browsedFolder.ID, fileSize, currentServer.serverId, currentServer.parentId, currentServer.path, currentServer.size, browsedFolder.eTag, 0);
                                task.taskId = nextTaskId++;
                                taskList.add(task);  
                            }
                        }
                        
                        // Any selection lights the new-task badge and stores the flag.
                        if(selectItem.size() > 0)
                        {
                            moreItem2.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist",R.drawable._30500_cloud_tasklistnew));
                            AppCore.getInstance().getPreferences().putBoolean(HomeStateKeys.newTaskKey(), newTaskKey, true);
                        }
                        
                        saveTaskList();
                        {
                            if (currentTask == null && taskList != null && taskList.size() > 0) 
                            {
                                currentTask = createSortMenu(0);
                                if(currentTask == null)
                                {
                                    selectFile.dismiss();
                                    return ;
                                }
                                
                                currentTask.finished = true;
                                currentTask.setCallbacks(taskHandler, accountProvider);
                               
                                {
                                    taskState = 0; 
                                    AppCore.getInstance().getThreadManager().execute(currentTask);
                                }
                            }
                        }
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_adddownloadtask));
                        selectFile.dismiss();
                    }
                    else
                    {
                        // Without a network nothing is queued and the picker stays open.
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
                    }
                } 
            }
            
            @Override
            public void onBackClick() {
                
            }
        });
    }
    
    /**
     * True if any upload (1) or save-back (2) is queued.
     */
    private boolean hasUploadTasks()
    {
        for(int i = 0; i < taskList.size(); i++)
        {
            if(taskList.get(i).actionType == 1 || taskList.get(i).actionType == 2)
                return true;
        }
        return false;
    }
    
    /**
     * True if any download (0) is queued.
     */
    private boolean hasDownloadTasks()
    {
        for(int i = 0; i < taskList.size(); i++)
        {
            if(taskList.get(i).actionType == 0)
                return true;
        }
        return false;
    }

    /**
     * Finds a queued task by the id stored in taskId. Returns null when no task has that id.
     */
    private CloudFileTransferWorker createOperationMenu(int id)
    {
        for(int i = 0; i<  taskList.size(); i++)
        {
            if(taskList.get(i).taskId == id)
                return taskList.get(i);
        }
        return null;
    }

	/**
	 * Builds the task-list dialog with upload and download tabs and one row per task, and clears
	 * the new-task badge. Rows are made in taskList order, which keeps progressBars and
	 * fileSizeViews index-aligned with the queue.
	 */
	private void showTaskList() {
		moreItem2.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist",
				R.drawable._30500_cloud_tasklist));
		AppCore.getInstance().getPreferences().putBoolean(HomeStateKeys.newTaskKey(), newTaskKey, false);

		progressBars.clear();
		fileSizeViews.clear();
		RelativeLayout view = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_cloud_task_list, null);
		final RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.upload_rl);
		final RelativeLayout rl2 = (RelativeLayout) view.findViewById(R.id.download_rl);
		final TextView upload = (TextView) view.findViewById(R.id.tasklist_upload_btn);
		final TextView download = (TextView) view.findViewById(R.id.tasklist_download_btn);
		final ImageView uploadLine = (ImageView) view.findViewById(R.id.tasklist_upload_btn_line);
		final ImageView downloadLine = (ImageView) view.findViewById(R.id.tasklist_download_btn_line);
		// The tabs switch pages, and the white line marks the active tab.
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
			int res = AppCore.getInstance().getDisplay().isPad() ? R.layout._30500_cloud_task_list_item_pad
					: R.layout._30500_cloud_task_list_item_phone;
			View view3 = View.inflate(AppCore.getInstance().getAppContext(), res, null);
			view3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rows are tagged with taskId + 20000, so subtracting 20000 yields the
					// task's view id; for example a tag of 20007 gives 7. The index is passed to
					// createOperationMenu as a list position, so a view id other than that
					// position may pick a different task.
					int index = ((Integer) v.getTag()).intValue() - 20000;
					CloudFileTransferWorker local = createOperationMenu(index);
					if (local != null) {
						// A download still pending (mode 0) has no file to open yet.
						if (local.actionType == 0 && local.mode == 0) {
							return;
						}
						File file = new File(local.localPath);
						if (file.exists()) {
							String path = file.getPath().toLowerCase();
							// PDF and OFD files go to the document reader; other files go to
							// openFiles.
							if (path.endsWith("pdf")) {
								AppCore.getInstance().getHomeModule().openDocument(path);
							} else if (path.endsWith("ofd")) {
								AppCore.getInstance().getHomeModule().openDocument(path);
							} else {
								AppFileUtil.openFiles(AppCore.getInstance().getHomeModule().getActivity(), path);
							}
						} else {
							AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_file_no_exist));
						}
					}
				}
			});
			view3.setTag(Integer.valueOf(taskList.get(i).taskId + 20000));
			final ProgressBar progressBar = (ProgressBar) view3.findViewById(R.id.networkprogressbar);
			progressBars.add(progressBar);
			final TextView fileSize = (TextView) view3.findViewById(R.id.networkfilesize);
			AppLog.debug("Progress", "setProgress 0000");
			fileSize.setText("0/" + CloudFormatUtil.formatFileSize(String.valueOf(taskList.get(i).fileSize)));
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
			deleteI.setTag(Integer.valueOf(taskList.get(i).taskId + 25000));
			iconViews.add(deleteI);
			deleteI.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete buttons are tagged with taskId + 25000; for example 25007 gives
					// view id 7, and the row to remove is then found by tag 20007.
					int taskId = ((Integer) v.getTag()).intValue() - 25000;
					// The row is searched in the upload page first; if it is missing there, the
					// task is a download.
					View view = downloadListLayout.findViewWithTag(taskId + 20000);
					boolean isUpload = true;
					if (view == null) {
						isUpload = false;
						view = downloadList.findViewWithTag(taskId + 20000);
					}
					for (int i = 0; i < taskList.size(); i++) {
						if (taskList.get(i).taskId == taskId) {
							// Only a task that is not running can be deleted, so the running
							// worker's row stays.
							if (!taskList.get(i).finished) {

								taskList.remove(i);
								// The three parallel lists lose the same index, so they stay
								// aligned.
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
								saveTaskList();
								break;
							}

						}
					}
				}
			});
			final ImageView startBT = (ImageView) view3.findViewById(R.id.networkstartstop);
			startBT.setTag(Integer.valueOf(taskList.get(i).taskId));
			ProgressBar pb = (ProgressBar) view3.findViewById(R.id.networkprogressbar);
			TextView fs = (TextView) view3.findViewById(R.id.networkfilesize);
			// Finished tasks (mode 1) hide their start button, progress bar and size label.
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
					// Tapping the running task's button asks it to stop; tapping another row's
					// button starts that task only when nothing is running.
					if (currentTask != null && (Integer) (v.getTag()) == currentTask.taskId) {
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
							if ((Integer) (v.getTag()) == taskList.get(i).taskId) {
								currentTask = taskList.get(i);
								break;
							}
						}

						if (currentTask.actionType == 1 || currentTask.actionType == 2) {
							v.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
						} else {
							v.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
						}
						currentTask.finished = true;
						currentTask.setCallbacks(taskHandler, accountProvider);
						taskState = 0;
						AppCore.getInstance().getThreadManager().startTask(currentTask);
					}
				}
			});

			if (taskList.get(i).actionType == 1 || taskList.get(i).actionType == 2) {
				downloadListLayout.addView(view3);
			} else {
				downloadList.addView(view3);
			}
		}

		// The dialog is full screen and read-only; closing it clears hasFooter and runs the
		// refresh postponed by canRename.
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
		// mode 1 marks a finished task. A failed task keeps mode 0, so a scan that starts at 0
		// finds it again.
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
		// order. Some columns store fields with different names, such as ViewID holding taskId
		// and refreshtoken holding serverName, and any loading code must read them back
		// with the same mapping.
		AppCore.getInstance().getDatabaseHelper().clearTable("cloudtask");
		// One ContentValues is cleared and refilled for each row.
		ContentValues vs = new ContentValues();
		for (int i = 0; i < taskList.size(); i++) {
			vs.clear();
			vs.put("isUpload", String.valueOf(taskList.get(i).actionType));
			vs.put("serverName", taskList.get(i).providerName);
			vs.put("localPath", taskList.get(i).localPath);
			vs.put("serverPath", taskList.get(i).path);
			vs.put("modifyTime", taskList.get(i).modifyTime);
			vs.put("ID", taskList.get(i).fileId);
			vs.put("size", String.valueOf(taskList.get(i).fileSize));
			vs.put("ViewID", String.valueOf(taskList.get(i).taskId));
			vs.put("accesstoken", taskList.get(i).accountId);
			vs.put("accesssecret", taskList.get(i).accountKey);
			vs.put("user_id", taskList.get(i).accountToken);
			vs.put("refreshtoken", taskList.get(i).serverName);
			vs.put("eTag", taskList.get(i).eTag);
			vs.put("isFinish", String.valueOf(taskList.get(i).mode));
			AppCore.getInstance().getDatabaseHelper().insert("cloudtask", vs);
		}
	}

    /**
     * Reloads the queue from cloudtask. Indexes 1 to 14 follow the column order of
     * createDatabaseTables, and tasks whose provider and user_id match no stored account are
     * dropped.
     */
    private void restoreTasks() {
        // The lock is taken because isDownloading can also run this.
        synchronized (this) {
            taskList.clear();
            accountList = buildPathStack();
            Cursor cursor = AppCore.getInstance().getDatabase().query("cloudtask", null, null, null, null, null, null);
            if (cursor.getCount() != 0) {
                int maxTaskId = 0;
                for (int row = 0; row < cursor.getCount(); row++) {
                    cursor.moveToPosition(row);
                    int index;
                    // find the account the stored task belongs to
                    for (index = 0; index < accountList.size() && (!accountList.get(index).file.getName().equals(cursor.getString(2))
                            || !accountList.get(index).path.equals(cursor.getString(11))); index++) {}
                    if (index < accountList.size()) {
                        cursor.getInt(14);
                        CloudFileTransferWorker task = new CloudFileTransferWorker(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                cursor.getString(5), cursor.getString(6), cursor.getInt(7), cursor.getString(9),
                                cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13),
                                cursor.getInt(14));
                        task.taskId = cursor.getInt(8);
                        if (task.taskId > maxTaskId) {
                            maxTaskId = task.taskId;
                        }
                        // Restored tasks are not running; a start button or a new batch starts
                        // them.
                        task.finished = false;
                        task.setCallbacks(taskHandler, accountProvider);
                        taskList.add(task);
                    }
                }
                // New ids continue after the largest restored id; if no row matches an account,
                // the counter restarts at 1.
                nextTaskId = maxTaskId;
                nextTaskId++;
            }
            cursor.close();
        }
    }

    /**
     * Moves a task's progress bar and size label. The position in progressBars is found by
     * comparing taskId with the id of the task at the same index. For example, with a size of
     * 1000, offset 600 and 500 transferred, the progress is clamped to 1000.
     */
    @Override
    public int updateProgress(String taskId, double total, double offset, double chunkSize, double transferred) {
        if (progressBars.size() > 0) {
            int index;
            for (index = 0; index < progressBars.size() && !taskId.equals(String.valueOf(taskList.get(index).taskId)); index++) {}
            if (index < progressBars.size()) {
                int fileSize = taskList.get(index).fileSize;
                int progress = (int) (transferred + offset);
                if (progress > fileSize) {
                    progress = fileSize;
                }
                progressBars.get(index).setMax(fileSize);
                progressBars.get(index).setProgress(progress);
                Message message = new Message();
                Point point = new Point();
                point.x = fileSize;
                point.y = progress;
                message.what = index;
                message.obj = point;
                progressHandler.sendMessage(message);
            }
        }
        return 0;
    }

    /**
     * State 0 is the account list, 1 the provider picker, 2 the folder view and 3 selection. In
     * the picker, button 4 (confirm) is disabled on the account list and enabled in a folder. The
     * tab bar is disabled in states 1 and 3.
     */
    private void setViewState(int viewState) {
        this.viewMode = this.viewState = viewState;
        if (this.viewState == 0) {
            if (popupDialog != null && popupDialog.isShowing()) {
                popupDialog.setButtonEnabled(false, 4L);
            }
            showAddServerView();
            showServerListToolbar();
            if (AppCore.getInstance().getHomeModule().getTabBar() != null) {
                AppCore.getInstance().getHomeModule().getTabBar().setTabsEnabled(true);
            }
            return;
        }
        if (this.viewState == 1) {
            showServerList();
            return;
        }
        if (this.viewState == 2) {
            if (popupDialog != null && popupDialog.isShowing()) {
                popupDialog.setButtonEnabled(true, 4L);
            }
            showFileListView();
            showFileListToolbar();
            fileBrowser.setCheckMode(false);
            listLayout.setVisibility(View.VISIBLE);
            bottomBarLayout.setVisibility(View.GONE);
            if (AppCore.getInstance().getHomeModule().getTabBar() != null) {
                AppCore.getInstance().getHomeModule().getTabBar().setTabsEnabled(true);
            }
            return;
        }
        if (this.viewState == 3) {
            fileBrowser.setCheckMode(true);
            if (AppCore.getInstance().getHomeModule().getTabBar() != null) {
                AppCore.getInstance().getHomeModule().getTabBar().setTabsEnabled(false);
            }
            showSelectToolbar();
            listLayout.setVisibility(View.GONE);
            bottomBarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tablets get the icon grid and phones the list; both hide the tab bar until a provider is
     * chosen.
     */
    void showServerList() {
        if (AppCore.getInstance().getDisplay().isPad()) {
            showAddServerView2();
        } else {
            buildServerListView();
        }
        showBaseToolbar();
        if (AppCore.getInstance().getHomeModule().getTabBar() != null) {
            AppCore.getInstance().getHomeModule().getTabBar().setTabsEnabled(false);
        }
    }

    public CloudEntry getCurrentServer() {
        return currentServer;
    }

    /**
     * Opens the item through the current provider's browse call with empty options.
     */
    public void openCloudFile(HM_CloudFileItem item) {
        currentServer.file.browse(item, currentServer, new CloudProvider.BrowseOptions() {}, accountProvider);
    }

    // Flies a copy of the given view into the task list button.
    private void playAddTaskAnimation(View view) {
        animationFinished = false;
        int[] targetLocation = new int[2];
        moreItem2.getContentView().getLocationInWindow(targetLocation);
        decorView = (FrameLayout) AppCore.getInstance().getHomeModule().getActivity().getWindow().getDecorView();
        if (decorView != null) {
            int[] startLocation = new int[2];
            view.getLocationInWindow(startLocation);
            int startX = startLocation[0];
            int startY = startLocation[1];
            int targetX = targetLocation[0];
            int targetY = targetLocation[1];
            iconView = new ImageView(AppCore.getInstance().getHomeModule().getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            params.leftMargin = startX;
            params.topMargin = startY;
            if (view instanceof ImageView) {
                iconView.setImageDrawable(((ImageView) view).getDrawable());
            } else {
                iconView.setImageDrawable(AppCore.getInstance().getAppContext().getResources()
                        .getDrawable(R.drawable._30500_fb_file_pdf));
            }
            decorView.addView(iconView, params);
            // The copy moves from the button to the task-list icon over 600ms while shrinking to
            // 10% and turning twice around its centre, slowing down toward the end.
            Animation translate = new TranslateAnimation(0.0F, targetX - startX, 0.0F, targetY - startY);
            translate.setDuration(600L);
            Animation scale = new ScaleAnimation(1.0F, 0.1F, 1.0F, 0.1F, 1, 0.5F, 1, 0.5F);
            scale.setDuration(600L);
            Animation rotate = new RotateAnimation(0.0F, 720.0F, 1, 0.5F, 1, 0.5F);
            rotate.setDuration(600L);
            AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new DecelerateInterpolator(2.0F));
            set.addAnimation(rotate);
            set.addAnimation(scale);
            set.addAnimation(translate);
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The tag check means only the overlay from the latest animation is removed,
                    // and only then does the badge turn on.
                    if (iconView != null && iconView.getTag() == animation) {
                        decorView.removeView(iconView);
                        iconView = null;
                        moreItem2.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_tasklist",
                                R.drawable._30500_cloud_tasklistnew));
                        AppCore.getInstance().getPreferences().putValue(HomeStateKeys.getPreferenceName(), newTaskKey, true);
                    }
                    animationFinished = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            iconView.startAnimation(set);
            iconView.setTag(set);
        }
    }

    /**
     * Shows this screen as a dialog for choosing an upload destination. Confirm queues the files
     * into browsedFolder, and cancel or a dismiss without an answer reports failure. initState
     * restarts at 0 for the new batch.
     */
    public void showUploadDialog(Activity activity, List<FileItem> itemsToUpload, ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        browserEntries.clear();
        browserEntries.addAll(itemsToUpload);
        initState = 0;
        this.activity = activity;
        popupDialog = new BaseSelectView(activity);
        ensureBottomToolbar();
        // The first call gets the view so it can be detached from any old parent; the second call
        // sets up the bar again for the dialog.
        View topToolbar = getTopToolbar(activity);
        if (topToolbar.getParent() != null) {
            ((ViewGroup) topToolbar.getParent()).removeView(topToolbar);
        }
        popupDialog.setTopToolbar(getTopToolbar(activity));
        View contentView = getContentView(activity);
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        popupDialog.setContentView(contentView);
        // Flags 5 show buttons 1 (cancel) and 4 (confirm); setViewState keeps confirm off until a
        // folder is open.
        popupDialog.setButtonFlags(5L);
        final boolean[] answered = new boolean[1];
        popupDialog.setDialogCallback(new DialogCallback() {
            @Override
            public void onResult(long r) {
                answered[0] = true;
                popupDialog.close();
                if (r == 1L) {
                    if (CloudManager.this.resultCallback != null) {
                        CloudManager.this.resultCallback.onResult(false, 0, null);
                    }
                } else {
                    createUploadTasks(null);
                }
                browserEntries.clear();
            }

            @Override
            public void onBackClick() {
            }
        });
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing gives the module back to the home activity, clears the picker marks
                // and selection, and returns to the folder view or the account list.
                CloudManager.this.activity = AppCore.getInstance().getHomeModule().getActivity();
                for (HM_CloudFileItem fileItem : fileItems) {
                    fileItem.upload = 0;
                }
                if (fileBrowser != null) {
                    fileBrowser.notifyDataChanged(true);
                    fileBrowser.clearCheckedItems();
                }
                if (currentServer != null) {
                    setViewState(2);
                } else {
                    setViewState(0);
                }
                // The dismiss listener reports failure only when no button has sent a result.
                if (!answered[0] && CloudManager.this.resultCallback != null) {
                    CloudManager.this.resultCallback.onResult(false, 0, null);
                }
            }
        });
        popupDialog.setCancelable(false);
        popupDialog.display();
        // The picker opens on the account list.
        setViewState(0);
    }

    /**
     * Same picker as showUploadDialog, but confirm only reports browsedFolder's path through
     * resultCallback and queues nothing.
     */
    public void showDialog(Activity activity, ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        this.activity = activity;
        popupDialog = new BaseSelectView(activity);
        ensureBottomToolbar();
        View topToolbar = getTopToolbar(activity);
        if (topToolbar.getParent() != null) {
            ((ViewGroup) topToolbar.getParent()).removeView(topToolbar);
        }
        popupDialog.setTopToolbar(getTopToolbar(activity));
        View contentView = getContentView(activity);
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        popupDialog.setContentView(contentView);
        popupDialog.setButtonFlags(5L);
        popupDialog.setDialogCallback(new DialogCallback() {
            @Override
            public void onResult(long r) {
                popupDialog.close();
                if (r == 1L) {
                    if (CloudManager.this.resultCallback != null) {
                        CloudManager.this.resultCallback.onResult(false, 0, null);
                    }
                } else if (CloudManager.this.resultCallback != null) {
                    // The confirmed result passes the open folder's path, so browsedFolder must be
                    // set before the user can confirm.
                    CloudManager.this.resultCallback.onResult(true, 0, browsedFolder.path);
                }
                browserEntries.clear();
            }

            @Override
            public void onBackClick() {
            }
        });
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CloudManager.this.activity = AppCore.getInstance().getHomeModule().getActivity();
                for (HM_CloudFileItem fileItem : fileItems) {
                    fileItem.upload = 0;
                }
                if (fileBrowser != null) {
                    fileBrowser.notifyDataChanged(true);
                    fileBrowser.clearCheckedItems();
                }
                if (currentServer != null) {
                    setViewState(2);
                } else {
                    setViewState(0);
                }
            }
        });
        popupDialog.setCancelable(false);
        popupDialog.display();
        setViewState(0);
    }

    /**
     * Queues the files for upload into targetFolder without any UI. currentServer and
     * browsedFolder must already be set, since the tasks take the provider, the account and the
     * folder ID from them.
     */
    public void showForFolder(Activity activity, String targetFolder, List<FileItem> itemsToSave, ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        browserEntries.clear();
        browserEntries.addAll(itemsToSave);
        initState = 0;
        createUploadTasks(targetFolder);
    }

    /**
     * Turns browserEntries into upload tasks into targetFolder, or into browsedFolder when it is
     * null, then saves, sets initState and starts the first pending task. If none can start,
     * resultCallback gets failure code 1.
     */
    private void createUploadTasks(String targetFolder) {
        for (int i = 0; i < browserEntries.size(); i++) {
            FileItem fileItem = browserEntries.get(i);
            if (fileItem != null) {
                String filePath = fileItem.path;
                int fileSize = (int) new File(filePath).length();
                String uploadTime = AppUtil.formatTime(fileItem.lastModifyTime);
                CloudFileTransferWorker task;
                if (targetFolder == null) {
                    task = new CloudFileTransferWorker(1, currentServer.file.getName(), filePath, browsedFolder.path, uploadTime, browsedFolder.ID, fileSize, currentServer.serverId, currentServer.parentId, currentServer.path, currentServer.size, browsedFolder.eTag, 0);
                } else {
                    task = new CloudFileTransferWorker(1, currentServer.file.getName(), filePath, targetFolder, uploadTime, browsedFolder.ID, fileSize, currentServer.serverId, currentServer.parentId, currentServer.path, currentServer.size, browsedFolder.eTag, 0);
                }
                task.taskId = nextTaskId++;
                taskList.add(task);
            }
        }
        if (browserEntries.size() > 0) {
            moreItem2.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));
            AppCore.getInstance().getPreferences().putValue(HomeStateKeys.getPreferenceName(), newTaskKey, true);
        }
        saveTaskList();
        initState = taskList.size();
        if (currentTask == null && taskList != null && taskList.size() > 0) {
            currentTask = createSortMenu(0);
            if (currentTask == null) {
                if (resultCallback != null) {
                    resultCallback.onResult(false, 1, null);
                }
                return;
            }
            currentTask.finished = true;
            currentTask.setCallbacks(taskHandler, accountProvider);
            taskState = 0;
            AppCore.getInstance().getTaskExecutor().execute(currentTask);
        }
    }

    /**
     * Tapping the current sort mode flips the direction, and tapping another picks it with the
     * direction unchanged; for example, with name ascending, tapping name gives name descending.
     */
    private void showSortMenu(Context context) {
        final SortPopupMenu sortMenu = new SortPopupMenu(AppCore.getInstance().getAppContext());
        sortMenu.setOnItemClickListener2(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == sortMode) {
                    sortAscending = !sortAscending;
                } else {
                    sortMode = position;
                }
                saveSortSettings();
                sortMenu.setCheckedItem(position, sortAscending ? R.drawable._30500_sortbtn_up : R.drawable._30500_sortbtn_down);
                applySort();
                sortMenu.dismiss();
            }
        });
        sortMenu.setCheckedItem(sortMode, sortAscending ? R.drawable._30500_sortbtn_up : R.drawable._30500_sortbtn_down);
        if (AppCore.getInstance().getDisplay().isPad()) {
            sortMenu.showAsDropDown(topToolbar.getRightView());
        } else {
            sortMenu.showAsDropDown(sortButton.getContentView());
        }
    }

    private void saveSortSettings() {
        AppCore.getInstance().getPreferences().putValue(
                PreferenceSettings.prefName, "cloudfile_sort_mode", sortMode);
        AppCore.getInstance().getPreferences().putValue(
                PreferenceSettings.prefName, "cloudfile_sort_up", sortAscending);
    }

    /**
     * Stored values or the defaults: mode 1, ascending.
     */
    private void loadSortSettings() {
        sortMode = AppCore.getInstance().getPreferences().getValue(
                PreferenceSettings.prefName, "cloudfile_sort_mode", 1);
        sortAscending = AppCore.getInstance().getPreferences().getValue(
                PreferenceSettings.prefName, "cloudfile_sort_up", true);
    }

    /**
     * Maps the mode and direction to comparator types: mode 0 to 2 or 3, mode 1 to 0 or 1, mode 2
     * to 4 or 5. The listing is re-sorted in place only when it is not empty.
     */
    private void applySort() {
        if (sortMode == 0) {
            if (sortAscending) {
                fileBrowser.getComparator().setSortType(2);
            } else {
                fileBrowser.getComparator().setSortType(3);
            }
        } else if (sortMode == 1) {
            if (sortAscending) {
                fileBrowser.getComparator().setSortType(0);
            } else {
                fileBrowser.getComparator().setSortType(1);
            }
        } else if (sortMode == 2) {
            if (sortAscending) {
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

    /**
     * Returns the provider segment of a cache path. ".../Tmp/Dropbox/acct/docs/a.pdf" becomes
     * "/Dropbox/acct/docs/a.pdf", which splits to ["", "Dropbox", "acct", ...], so index 1 is
     * "Dropbox".
     */
    private String extractCloudName(String filePath) {
        String relativePath = filePath.replace(zalteroCloudPath + "Tmp", "");
        return relativePath.split("/")[1];
    }

    /**
     * Returns index 2 of the same split, the account segment; for the example path that is "acct".
     */
    public static String extractFileName(String filePath) {
        String relativePath = filePath.replace(zalteroCloudPath + "Tmp", "");
        return relativePath.split("/")[2];
    }

    /**
     * True only under the cache Tmp folder with more than two split parts. For example,
     * "/Dropbox/acct/a.pdf" gives 4 parts, while "/Dropbox" gives 2.
     */
    private boolean isCloudTmpFile(String filePath) {
        String tmpDir = zalteroCloudPath + "Tmp/";
        if (filePath.startsWith(tmpDir)) {
            String relativePath = filePath.replace(zalteroCloudPath + "Tmp", "");
            String[] parts = relativePath.split("/");
            return parts.length > 2;
        }
        return false;
    }

    /**
     * The first time a cache file is opened while the first-sync flag is set, a dialog explains
     * cloud sync; OK turns on auto sync with collection 3. The listener hears success when the
     * dialog closes, or at once if no dialog is needed.
     */
    public void checkCloudSync(DM_Document document, final DM_Event.EventCallback listener) {
        if (AppCore.getInstance().getSettings().isCloudSyncFirstSet() && isCloudTmpFile(document.getDocumentInfo().filePath)) {
            AppCore.getInstance().getSettings().setCloudSyncFirstSet(false);
            final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReaderModule().getMainFrame().getActivity());
            dialog.setTitle(AppCore.getInstance().getAppContext().getString(R.string.setting_cloudsync));
            dialog.getContentTextView().setText(AppCore.getInstance().getAppContext().getString(R.string.cloudsync_dialog_msg));
            dialog.getCancelButton().setVisibility(View.GONE);
            dialog.getDialog().setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCore.getInstance().getSettings().setCloudSyncAuto(true);
                    AppCore.getInstance().getSettings().setCloudSyncCollection(3);
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    listener.onEvent(null, true, 0, null);
                }
            });
        } else {
            listener.onEvent(null, true, 0, null);
        }
    }

    /**
     * Makes sure the cache file matches the server copy. After a direct open it only compares;
     * otherwise it finds the account and the remote entry first. With no stored account it asks
     * addServerHandler to add one, then retries with DownloadTask.
     */
    private void checkAndDownload(final String localfile, final DM_Event.EventCallback listener) {
        final String serverName = extractCloudName(localfile);
        final String clientId = extractFileName(localfile);
        if (forceUpdate) {
            forceUpdate = false;
            if (needsDownload(localfile)) {
                downloadFile(localfile, serverName, listener);
            } else {
                listener.onEvent(null, true, 0, null);
            }
            return;
        }
        openedFileServer = findServer(serverName, clientId);
        if (openedFileServer != null) {
            int result = fetchFileInfo(localfile, clientId, serverName);
            if (result != 0) {
                listener.onEvent(null, false, 0, null);
                return;
            }
            if (needsDownload(localfile)) {
                downloadFile(localfile, serverName, listener);
            } else {
                listener.onEvent(null, true, 0, null);
            }
        } else {
            // No account stored yet: ask the UI to add the server, then retry in the background
            Message msg = new Message();
            msg.what = 1;
            ArrayList<Object> info = new ArrayList<Object>();
            msg.obj = info;
            DM_Event.EventCallback addListener = new DM_Event.EventCallback() {

                @Override
                public void onEvent(DM_Event source, boolean success, int error, DM_Page page) {
                    if (success) {
                        AppCore.getInstance().getThreadPool().execute(new DownloadTask(serverName, localfile, clientId, listener));
                    } else {
                        listener.onEvent(null, false, 0, null);
                    }

                }

            };
            // Each provider with the matching name adds its entries and sends the message.
            for (CloudProvider temp : menuItems) {
                if (temp.getName().equals(serverName)) {
                    info.add(temp);
                    info.add(addListener);
                    addServerHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Fetches the server copy of currentFile to the local path through the provider's uploadFile
     * call, with openedFileServer as the account. Only the first matching provider is used, and
     * result 0 is reported as success.
     */
    private void downloadFile(String path, String servername, final DM_Event.EventCallback listener) {
        AppLog.debug("", String.format("[213 neeaupdate-download]"));
        for (CloudProvider temp : menuItems) {
            if (temp.getName().equals(servername)) {
                int result = temp.uploadFile(openedFileServer, currentFile, path, 0, new CloudProvider.CloudAuthCallback() {

                    @Override
                    public CloudEntry createAccount(String name, String path) {
                        return openedFileServer;
                    }

                    @Override
                    public void onFinished() {

                    }

                });
                AppLog.debug("", String.format("[213 neeaupdate-download return %d]", result));
                if (result == 0) {
                    listener.onEvent(null, true, 0, null);
                } else {
                    listener.onEvent(null, false, 0, null);
                }
                break;
            }
        }
    }

    /**
     * A local copy whose MD5, or length when there is no hash, matches the server is kept. A
     * differing copy is deleted unless a save-back of it is pending. True means the file must be
     * fetched again.
     */
    private boolean needsDownload(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (!StringUtil.isEmpty(currentFile.hash)) {
                String md5 = ZalteroDriveStorage.computeFileHash(file, "MD5");
                if (md5.equalsIgnoreCase(currentFile.hash)) {
                    return false;
                }
            } else {
                if (file.length() == currentFile.length) {
                    return false;
                }
            }

            if (isDownloading(path)) {
                return false;
            } else {
                file.delete();
            }
        }
        return true;
    }

    /**
     * Callers must be off the main thread: the check runs on the main looper, and waiting for it
     * on the main thread would never return.
     */
    private boolean isDownloading(final String path) {
        final boolean[] downloading = new boolean[1];
        final CountDownLatch checked = new CountDownLatch(1);
        // The shared task list is only touched on the UI thread; this caller waits for the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentTask == null) {
                        restoreTasks();
                    }
                    for (final CloudFileTransferWorker task : taskList) {
                        if (task.actionType == 2) {
                            if (task.localPath.equals(path)) {
                                // Only a save-back still pending (mode other than 1) counts as
                                // active.
                                if (task.mode != 1) {
                                    downloading[0] = true;
                                }
                            }
                        }
                    }
                } finally {
                    checked.countDown();
                }
            }
        });
        try {
            checked.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return downloading[0];
    }

    /**
     * Works out the remote folder from the cache path and lists it into fileItems2, then finds the
     * entry with the local file name. It returns the provider's code, or 8 when no entry matches.
     */
    private int fetchFileInfo(String path, String clientId, String servername) {
        String temp = zalteroCloudPath + "Tmp/" + servername + "/" + clientId;
        String folderPath = path.replace(temp, "");
        currentFolder = new HM_CloudFileItem();
        // The remote folder is the folder part of the path after the cache prefix, with a slash
        // added.
        currentFolder.encodePath = AppFileUtil.getFileFolder(folderPath) + "/";
        currentFolder.path = currentFolder.encodePath;
        int result = 0;
        for (CloudProvider item : menuItems) {
            if (item.getName().equals(servername)) {
                fileItems2.clear();
                result = item.pickFolder(activity, openedFileServer, currentFolder, fileItems2, new CloudProvider.CloudAuthCallback() {
                    @Override
                    public CloudEntry createAccount(String name, String path) {
                        return openedFileServer;
                    }

                    @Override
                    public void onFinished() {

                    }

                });
                AppLog.debug("", String.format("[213 neeaupdate-update filelist : %d]", result));
                if (result == 0) {
                    currentFile = null;
                    for (HM_CloudFileItem entry : fileItems2) {
                        if (entry.name.equals(AppFileUtil.getFileName(path))) {
                            currentFile = new HM_CloudFileItem(entry);
                            break;
                        }
                    }
                }
                break;
            }
        }
        if (currentFile == null) {
            AppLog.debug("", String.format("[213 server - file not foud!]"));
            result = 8;
        }
        return result;
    }

    /**
     * Finds the stored account for a provider name and account segment: Google Drive matches
     * unique_id, and the others match user_id. Columns are read as in buildPathStack, and null is
     * returned when no row matches.
     */
    private CloudEntry findServer(String serverName, String remoteName) {
        Cursor c;
        if (serverName.equals("Google Drive")) {
            c = AppCore.getInstance().getDatabase()
                .query(
                    "cloudserver",
                    null,
                    "servername = ? AND unique_id = ?",
                    new String[] {
                        serverName,
                        remoteName
                    }, null, null, null);
        } else {
            c = AppCore.getInstance().getDatabase()
                .query(
                    "cloudserver",
                    null,
                    "servername = ? AND user_id = ?",
                    new String[] {
                        serverName,
                        remoteName
                    }, null, null, null);
        }
        CloudEntry server = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            server = new CloudEntry();
            server.file = getProvider(c.getString(1));
            server.serverId = c.getString(2);
            server.parentId = c.getString(3);
            server.title = c.getString(4);
            server.date = c.getString(5);
            server.size = c.getString(6);
            server.path = c.getString(7);
            if (server.path == null) {
                server.path = server.title;
            }
        }
        c.close();
        return server;

    }

    /**
     * Marks cache files as encrypted and checks them against the server in the background when
     * auto update is on. Otherwise the sync mode decides as in isTransferAllowed; non-cache files
     * pass at once.
     */
    public void checkCloudSync(final DocumentSettings document, final DM_Event.EventCallback callback) {
        if (isCloudTmpFile(document.displayName)) {
            document.encrypted = true;
            if (AppCore.getInstance().getSettings().isAutoUpdateEnabled()) {
                AppCore.getInstance().getThreadPool().execute(new Runnable() {

                    @Override
                    public void run() {

                        checkAndDownload(document.displayName, callback);
                    }
                });
            } else if (AppCore.getInstance().getSettings().isSyncEnabled()) {
                int mode = AppCore.getInstance().getSettings().getSyncMode();
                if (mode == 1) {
                    callback.onEvent(null, false, 0, null);
                    return;
                } else if (mode == 2) {
                    if (!HttpUtil.isWifiAvailable(AppCore.getInstance().getAppContext())) {
                        callback.onEvent(null, false, 0, null);
                        return;
                    }
                } else if (mode == 3) {
                    if (!HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext())) {
                        callback.onEvent(null, false, 0, null);
                        return;
                    }
                }
                AppCore.getInstance().getThreadPool().execute(new Runnable() {

                    @Override
                    public void run() {

                        checkAndDownload(document.displayName, callback);
                    }
                });

            } else {
                callback.onEvent(null, false, 0, null);
            }

        } else {
            callback.onEvent(null, true, 0, null);
        }
    }

    @Override
    public boolean isNewVersion() {
        return false;
    }

    @Override
    public String getName() {
        return "cloud";
    }

    @Override
    public String getTag() {
        return "HM_CLOUD";
    }

    @Override
    public void onDeactivated() {}

    /**
     * Turns off the app-info preference flag, logs the button event and shows this module.
     */
    public void openCloud() {
        AppCore.getInstance().getAppInfoPrefs().setEnabled(false);
        Statistics.getInstance().logEvent(AppCore.getInstance().getAppContext(), "CLOUD_BUTTON");
        AppCore.getInstance().getHomeModule().showModule(this);
    }

    /**
     * Shows the rename or remove menu for an item at the bottom and dims the window to half
     * opacity until the menu closes.
     */
    private void showPopup(Context context, final FileItem fileItem) {
        folderMenu = new FolderMenu(context, fileItem);
        folderMenu.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                folderMenu.dismiss();
                if (id == R.string.fm_rename) {
                    if (browserCallback == null) {
                        return;
                    }
                    browserCallback.rename(fileItem);
                } else if (id == R.string.remove) {
                    if (browserCallback == null) {
                        return;
                    }
                    browserCallback.delete(fileItem);
                }
            }

        });
        folderMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 1.0f);
                folderMenu.setFocusable(true);
            }
        });

        AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 0.5f);
        folderMenu.setFocusable(true);
        if (!(AppCore.getInstance().getHomeModule().getActivity() == null || AppCore.getInstance().getHomeModule().getActivity().isFinishing())) {
            folderMenu.showAtLocation(AppCore.getInstance().getHomeModule().getMainFrame().getRootView(), Gravity.BOTTOM,
                0, 0);
        }
    }

    /**
     * Result of a picker or transfer session: a success flag, a code (1 when no task could start)
     * and a message, which is the chosen folder path in showDialog.
     */
    public interface ResultCallback {
        void onResult(boolean success, int code, String message);
    }

    /** Logs in to the provider at the given position, then opens the last entry or resets the view. */
    private class ItemClickListener implements View.OnClickListener {
        private int index;

        ItemClickListener(int position) {
            index = position;
        }

        @Override
        public void onClick(View view) {
            // index is a menuItems position; the tablet grid passes slot + 1.
            menuItems.get(index).login(activity, actionBarLayout, new CloudProvider.ProgressListener() {
                @Override
                public void onProgress(int progress) {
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

    /** Resolves the file's URL and posts it to shareHandler under the "url" key. */
    private class UrlFetchTask implements Runnable {

        private String url;
        private int what;
        private HM_CloudFileItem item;

        public UrlFetchTask(int requestCode, HM_CloudFileItem file) {
            what = requestCode;
            item = file;
        }

        @Override
        public void run() {

            // This runs on whatever thread executes the task, so getShareLink may block here; the
            // result reaches the UI only through shareHandler.
            url = currentServer.file.getShareLink(currentServer, item);

            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("url", url);
            msg.what = what;
            // The file goes in obj and the chosen option in what, so shareHandler can build the
            // share text.
            msg.obj = item;
            msg.setData(bundle);
            shareHandler.sendMessage(msg);
        }
    }

  /**
   * Deletes the items through the current provider in the background; syncHandler gets the
   * provider's result code as what.
   */
  private class DeleteTask implements Runnable
  {
    private int resultCode;
    private List<HM_CloudFileItem> items;

    DeleteTask(List<HM_CloudFileItem> items)
    {
      this.items = items;
    }

    @Override
    public void run()
    {
      resultCode = currentServer.file.deleteFiles(currentServer, items);
      Message message = new Message();
      message.what = resultCode;
      syncHandler.sendMessage(message);
    }
  }

    /**
     * Retry of checkAndDownload after an account is added: it looks the account up again, finds
     * the remote entry, and fetches the file if needed, reporting to listener at each exit.
     */
    private class DownloadTask implements Runnable {
        private String serverName;
        private String localPath;
        private String clientId;
        private DM_Event.EventCallback listener;

        public DownloadTask(String serverName, String localPath, String clientId, DM_Event.EventCallback listener) {
            this.serverName = serverName;
            this.localPath = localPath;
            this.clientId = clientId;
            this.listener = listener;
        }

        @Override
        public void run() {
            openedFileServer = findServer(serverName, clientId);
            if (openedFileServer == null) {
                listener.onEvent(null, false, 0, null);
                return;
            }
            int result = fetchFileInfo(localPath, clientId, serverName);
            if (result != 0) {
                listener.onEvent(null, false, 0, null);
                return;
            }
            if (needsDownload(localPath)) {
                downloadFile(localPath, serverName, listener);
            } else {
                listener.onEvent(null, true, 0, null);
            }
        }
    }

    /**
     * Creates a folder in browsedFolder as it is when the task runs; createHandler gets the result
     * code.
     */
    private class CreateFolderTask implements Runnable {
        private int result;
        private String paramOwnerName;

        public CreateFolderTask(String name) {
            paramOwnerName = name;
        }

        @Override
        public void run() {
            result = currentServer.file.createFolder(currentServer, browsedFolder, paramOwnerName);
            Message message = new Message();
            message.what = result;
            createHandler.sendMessage(message);
        }

    }

    /**
     * Renames the item through the current provider; renameHandler gets the result code.
     */
    private class RenameTask implements Runnable {
        private int result;
        private String paramNewName;
        private HM_CloudFileItem paramItem;

        public RenameTask(String string, HM_CloudFileItem item) {
            paramNewName = string;
            paramItem = item;
        }

        @Override
        public void run() {
            result = currentServer.file.renameFile(currentServer, paramItem, paramNewName);
            Message message = new Message();
            message.what = result;
            renameHandler.sendMessage(message);
        }

    }

    /**
     * Lists a folder of an account in the background and gives the listing to mainHandler.
     */
    private class AuthTask implements Runnable {
        HM_CloudFileItem item;
        CloudEntry server;

        AuthTask(CloudEntry server, HM_CloudFileItem item) {
            this.item = item;
            this.server = server;
        }

        @Override
        public void run() {
            Message message = new Message();

            final ArrayList<HM_CloudFileItem> listed = new ArrayList<HM_CloudFileItem>();
            int result = server.file.pickFolder(activity, server, item, listed, accountProvider);
            // 13: the stored authorization is no longer valid
            if (result == 13) {
                AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_reoath));
                // The account row is deleted, so the account must be authorized again.
                Cursor cursor = AppCore.getInstance().getDatabase().query("cloudserver", null, "servername = ? AND user_id = ?",
                    new String[] {
                        server.file.getName(),
                        server.path
                    }, null, null, null);
                cursor.moveToFirst();
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                ContentValues cv = new ContentValues();
                cv.put("_id", String.valueOf(id));
                AppCore.getInstance().getDatabase().delete("cloudserver", cv);
                cursor.close();
                // For the drive provider the title is saved as the default email and login runs
                // again on the UI thread; other providers fall through and get failure 8.
                if (server.file.getName().equals("Zaltero Drive")) {
                    AppCore.getInstance().getPreferences().setValue(HomeStateKeys.defaultEmailKey(), HomeStateKeys.defaultEmailValue, server.title);
                    AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewMode = 1;
                            server.file.login(activity, actionBarLayout, new CloudProvider.ProgressListener() {

                                @Override
                                public void onProgress(int progress) {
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
                    });
                    hideProgressDialog();
                    return;
                }
            }

            if (result != 0) {
                message.what = 8;
            } else {
                message.what = 0;
                message.obj = item;
                // The list is swapped in a posted Runnable placed before the message, so
                // mainHandler sorts and shows the new listing.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fileItems.clear();
                        fileItems.addAll(listed);
                    }
                });
            }
            mainHandler.sendMessage(message);

        }

    }
}
