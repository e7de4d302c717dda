/*
 * Runs the cloud documents page of the home screen and its transfer queue. Sign-in goes through
 * the provider whose name is the literal 全部文件. The page lists remote folders; creates, renames,
 * deletes and shares entries; and queues uploads, downloads and automatic save-backs as CloudTask
 * objects. Stored accounts and queued tasks live in two database tables: createTables defines
 * them, and saveTasks rewrites the task table after each queue change. Background Runnables and
 * CloudTask reports mostly come back as Messages to the Handler fields, which update the list,
 * toasts and the task-list dialog. The static taskList is the queue, currentTask the transfer in
 * progress, and applyState moves the page between state 0 (sign-in view), 2 (folder list) and 3
 * (multi-select).
 */
package com.ralderia.home.cloud;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.event.SharedStringListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.cloud.box.ZalteroCloudAccess;
import com.ralderia.home.cloud.PopupMenu.MorePopupMenu;
import com.ralderia.home.local.BottomPopupMenu.FolderMenu;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_ButtonBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import android.app.AlertDialog;
import android.text.ClipboardManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import com.ralderia.app.util.AppResource.R2;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.toolbar.imp.TB_BottomBar;
import android.content.ContentValues;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import com.ralderia.home.local.BottomPopupMenu;
import com.ralderia.home.view.HM_SearchingView;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.app.ProgressDialog;
import com.ralderia.home.cloud.box.ZalteroDriveStorage;
import com.ralderia.app.data.DatabaseHelper.DbColumn;
import com.ralderia.app.event.CurrentActivityHolder;
import com.ralderia.home.view.HM_PathView;
import com.ralderia.home.view.HM_ViewHolder;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.list.FileListPanel;
import java.util.Iterator;
import java.util.LinkedHashSet;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.base.RateDialog.DialogCallback;
import com.ralderia.view.dialog.base.RateDialog.DialogDismissListener;
import com.ralderia.view.selectfile.CloudSelectFileView;
import java.io.FileFilter;
import java.util.regex.Pattern;
import android.widget.ScrollView;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.home.cloud.PopupMenu.SortPopupMenu;
import java.util.Collections;
import com.ralderia.doc.model.DM_Page;
import android.widget.PopupWindow;

/**
 * Serves as the home-page module for cloud documents and as the service that providers register
 * with through connect. It also receives transfer progress through updateProgress. Most state is
 * per instance, but the task queue, the task id counter, selectedIndex, downloadIdle and loading
 * are static, so every instance shares them.
 */
public class CloudFileBrowser implements AppModule, CloudListener, CloudService, HomeModule
{
    /**
     * Reassigned by getTopToolbar, getContentView, loadHomeModule, initBottomBar, uploadFiles,
     * both picker entry points, showSortMenu and initialize. String lookups and inflation
     * therefore use whichever context was passed most recently.
     */
    private Context context;

    /**
     * Reverse-order snapshot of taskList, rebuilt each time showTaskList runs. Index i here
     * matches index i of progressBars and mTextViews; updateProgress relies on this when it
     * searches for a task id to find the row to update.
     */
    ArrayList<CloudTask> pendingTasks = new ArrayList<CloudTask>();
    /**
     * When a task reports code -111 and this text is non-empty, taskHandler appends it to the
     * upload failure message and then resets it to an empty string.
     */
    public static String sCurrentPath = "";

    // upload task rows
    private LinearLayout headerLayout;
    // download task rows
    private LinearLayout downloadList;
    private RelativeLayout toolbarLayout;
    /**
     * Inflated once by getContentView. The shared-string listener in loadModule returns early
     * while this is null, so no sign-in starts before the page exists.
     */
    RelativeLayout contentLayout;
    /**
     * Set by prepareDocument to the callback of the document being prepared for opening.
     */
    DM_Event.EventCallback eventCallback;

    private ToolbarItem firstToolbarItem;
    private ToolbarItem secondToolbarItem;
    private ToolbarItem thirdToolbarItem;
    private ToolbarItem fourthToolbarItem;
    private ToolbarItem fifthToolbarItem;

    /**
     * Registered providers. connect adds one and then keepAllFilesProvider keeps only those named
     * 全部文件. As a result, getProvider returns null for any other name, and loadServers drops stored
     * account rows of other providers.
     */
    List<CloudProvider> delegates = new ArrayList<CloudProvider>();

    /**
     * Account whose files are listed. Several sign-in paths take it from accountList by comparing
     * path with the connected user id, then overwrite serverId from the connected account.
     * loadServers also swaps in a freshly read entry whose path matches.
     */
    private CloudEntry activeServer;

    /**
     * Latest result of loadServers, reloaded after every sign-in. taskListener.createAccount and
     * LoadFileListTask search it.
     */
    private List<CloudEntry> accountList;
    /**
     * Folder whose entries are shown, taken from each successful listing in mRefreshHandler. New
     * folders, uploads from the picker, the back key and the path bar use it as their parent or
     * starting point.
     */
    private HM_CloudFileItem currentItem;

    /**
     * Local root for cloud files. Local copies sit under Tmp as Tmp/provider/user/remote path.
     * getFileNameFromPath, getUserFromPath and isNestedTmpPath split paths by exactly this layout.
     */
    public static final String cloudDir = Environment.getExternalStorageDirectory()
            + File.separator + "Zaltero" + "/FxNet cloud/";
    /**
     * Static. Set to 0 whenever a task is handed over for running, and to 1 when the user taps the
     * running task's control or the task's account is removed. taskHandler hides finished rows and
     * shows the download or upload failure toast only while it is 0.
     */
    public static int selectedIndex = -1;
    /**
     * Transfer in progress, or null when the queue is idle. The entry points that queue new work
     * (download button, upload picker, queueUploads, addSaveTask) start a task only while this is
     * null. Otherwise taskHandler reaches their entries later.
     */
    private CloudTask currentTask = null;
    /**
     * Static queue shared by every instance, written to the task table by saveTasks and rebuilt by
     * loadTasksFromDb. Entries at mode 0 are waiting; taskHandler sets mode 1 when an entry
     * reports success.
     */
    private static ArrayList<CloudTask> taskList = new ArrayList<CloudTask>(0);
    /**
     * Size labels of the task-list rows, in pendingTasks order; sizeHandler writes into them by
     * index.
     */
    private ArrayList<TextView> mTextViews = new ArrayList<TextView>(0);
    /**
     * True while the task-list dialog is open. The two buttons that call showTaskList set it, and
     * the dialog's dismiss listener clears it. taskHandler looks up row views only while it is
     * true.
     */
    private boolean listVisible = false;
    /**
     * Set when an upload into the folder on screen finishes while the task list is open. The
     * dialog's dismiss listener then reloads the folder once and clears it.
     */
    private boolean pendingRefresh = false;
    /**
     * Callback of the caller of uploadFiles or one of the picker entry points. taskHandler,
     * queueUploads, addSaveTask and the picker buttons report to it.
     */
    private ResultCallback resultCallback;
    /**
     * Number of task reports to wait for before resultCallback is told. addSaveTask and
     * queueUploads set it to the whole queue length, uploadFiles and the upload picker reset it to
     * 0, and taskHandler decrements it on each message. Example: with 3 queued tasks, the third
     * report reaches 0 and fires the callback.
     */
    private int taskCount;

    public static String ipKey = "IP";

    // Task rows are tagged with (task id + 20000), their status icons with the task id.
    private Handler taskHandler = new Handler()
    {
        // Receives the reports of the running task. Code 0 takes the success branch and any other
        // code except -2 the failure branch. Both branches rebuild taskList without duplicates,
        // locate the running task, update its row if the list is open and move on to the next
        // task; the queue is saved at the end.
        @Override
        public void handleMessage(Message message)
        {
            // Every message, including what == -2, counts down taskCount first; the callback fires
            // once the count reaches zero or below and reports success only when message.what
            // is 0.
            taskCount--;
            if (taskCount <= 0 && resultCallback != null)
            {
                resultCallback.onResult2(message.what == 0, message.what, null);
            }
            LogUtil.log("fx_cloud_mysession2", "文件上传下载返回码：---" + message.what + "curtask是否为空" + (currentTask == null) + "文件列表的大小是：" + taskList.size());

            // The rest of this method is skipped for code -2 and when no task is current. Such
            // reports therefore only count down taskCount and may fire resultCallback.
            if (currentTask != null && message.what != -2)
            {
                if (currentTask != null)
                {
                    LogUtil.log("fx_cloud_mysession1", "文件上传下载返回码：---" + message.what + "---curtask本地的地址" + currentTask.localPath + "完成了？" + currentTask.mode + "还在运行码？" + currentTask.finished + "===当前的token：" + "--" + AppCore.getInstance().getConnectAccount().getToken() + "#######" + "当前任务的token--" + currentTask.accountId);
                }
                if (message.what == 0)
                {
                    if (currentTask != null)
                    {
                        // The provider is found by the task's provider name, with the last match
                        // winning. Only the download message below reads it, to get the provider
                        // id.
                        CloudProvider delegate = null;
                        for (int i = 0; i < delegates.size(); i++)
                        {
                            if (delegates.get(i).getName().equals(currentTask.providerName))
                            {
                                delegate = delegates.get(i);
                            }
                        }

                        // payStr is still empty when it replaces %1$s, so that placeholder simply
                        // disappears. %2$s gets the text after the last slash of the local path,
                        // e.g. a path ending in /docs/a.pdf gives a.pdf. %3$s gets the provider
                        // id.
                        String payStr = "";
                        if (currentTask.actionType != 1 && currentTask.actionType != 2)
                        {
                            String providerName = delegate.getProviderId();
                            payStr = context.getString(R.string.cloud_downloadtaskfinishsuccess)
                                    .replace("%1$s", payStr)
                                    .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()))
                                    .replace("%3$s", providerName);
                        }
                        else
                        {
                            payStr = context.getString(R.string.cloud_uploadtaskfinishsuccess)
                                    .replace("%1$s", payStr)
                                    .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()));
                            // Type 2 tasks, which addSaveTask queues, replace the upload text with
                            // the file name followed by a fixed Chinese suffix.
                            if (currentTask.actionType == 2)
                            {
                                payStr = currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1,
                                        currentTask.localPath.length()) + "已自动保存至云文档";
                            }
                        }
                        AppCore.getInstance().getToast().showToast(payStr, 6000L);
                        // In this class finished works as a running mark. nextPendingTask and
                        // every start sequence set it, and it is cleared here once the task has
                        // reported success.
                        currentTask.finished = false;
                        // drop duplicate tasks, keeping their order
                        List<CloudTask> targets = new ArrayList<CloudTask>(taskList.size());
                        for (CloudTask item : taskList)
                        {
                            if (!targets.contains(item))
                            {
                                targets.add(item);
                            }
                        }
                        taskList.clear();
                        taskList.addAll(targets);
                        // currentTask is a copy made when the task was started, so its list entry
                        // is found with isSameAs rather than by reference. current stays -1 when
                        // no entry matches.
                        int current = -1;
                        for (int index = 0; index < taskList.size(); index++)
                        {
                            if (currentTask.isSameAs(taskList.get(index)))
                            {
                                current = index;
                                break;
                            }
                        }

                        if (current != -1)
                        {
                            // Row views change only while the task list is open and has at least
                            // one row. They also require selectedIndex 0, meaning the running
                            // task's control has not been tapped.
                            if (listVisible && ((headerLayout != null && headerLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0)) && selectedIndex == 0)
                            {
                                View view;

                                if (taskList.get(current).actionType == 1 || taskList.get(current).actionType == 2)
                                {
                                    // Each row is found by the tag taskId + 20000 and its
                                    // status icon by taskId. For example, a task with
                                    // taskId 3 has its row tagged 20003 and its icon tagged 3.
                                    view = headerLayout.findViewWithTag(taskList.get(current).taskId + 20000);
                                }
                                else
                                {
                                    view = downloadList.findViewWithTag(taskList.get(current).taskId + 20000);
                                }
                                // The dialog is a snapshot built when it opened, so a task queued
                                // afterwards has no row; in that case only the list entry below is
                                // updated.
                                if (view != null)
                                {
                                    ImageView view1 = (ImageView) view.findViewWithTag(taskList.get(current).taskId);
                                    view1.setVisibility(View.GONE);
                                    ((ProgressBar) view.findViewById(R.id.networkprogressbar)).setVisibility(View.GONE);
                                    ((TextView) view.findViewById(R.id.networkfilesize)).setVisibility(View.GONE);
                                }
                            }
                            // With mode 1, nextPendingTask skips this entry and showTaskList hides
                            // its progress controls. saveTasks stores the value in the isFinish
                            // column, where isTransferring reads it.
                            taskList.get(current).finished = false;
                            taskList.get(current).mode = 1;

                        }
                        else
                        {
                            // When the running task is no longer in the list, the search for the
                            // next task starts at the head.
                            current = 0;
                        }
                        // A folder reload after a type 1 upload is wanted only when all of these
                        // hold: no document is open, this page is current, and the upload went to
                        // the account and folder on screen. With the task list closed it reloads
                        // now; with the list open it waits for the dismiss listener.
                        boolean fileOpened = false;
                        if (AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument() == null && listVisible == false)
                        {
                            fileOpened = true;
                        }

                        if (fileOpened && currentTask.actionType == 1 && (AppCore.getInstance().getHomeModule().getCurrentPage() instanceof CloudFileBrowser) && currentTask.accountToken.equals(activeServer.path) && currentTask.path.equals(currentItem.path))
                        {
                            refreshList(false);
                        }
                        if (AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument() == null && listVisible && currentTask.actionType == 1 && (AppCore.getInstance().getHomeModule().getCurrentPage() instanceof CloudFileBrowser) && currentTask.accountToken.equals(activeServer.path) && currentTask.path.equals(currentItem.path))
                        {
                            pendingRefresh = true;
                        }
                        // The search starts at the finished entry, which now has mode 1 and is
                        // skipped. For example, with the finished task at index 2, the first
                        // mode-0 entry from index 3 on is examined.
                        currentTask = null;
                        currentTask = nextPendingTask(current);
                        if (currentTask != null)
                        {
                            // The next task is cloned and the original is cancelled. This way the
                            // copy that is started has never been run before, and it keeps the
                            // same taskId so its row tags still match.
                            CloudTask task = new CloudTask(currentTask.actionType,
                                    currentTask.providerName, currentTask.localPath, currentTask.path,
                                    currentTask.modifyTime, currentTask.fileId, currentTask.fileSize, currentTask.accountId,
                                    currentTask.accountKey, currentTask.accountToken, currentTask.serverName,
                                    currentTask.eTag, currentTask.mode);
                            task.taskId = currentTask.taskId;
                            if (currentTask != null)
                            {
                                currentTask.cancel(true);
                            }
                            currentTask = task;
                            if (listVisible && ((headerLayout != null && headerLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0)))
                            {
                                View view;

                                if (currentTask.actionType == 1 || currentTask.actionType == 2)
                                {
                                    view = headerLayout.findViewWithTag(currentTask.taskId + 20000);
                                }
                                else
                                {
                                    view = downloadList.findViewWithTag(currentTask.taskId + 20000);
                                }
                                ImageView view2;
                                view2 = (ImageView) view.findViewWithTag(currentTask.taskId);
                                if (currentTask.actionType == 1 || currentTask.actionType == 2)
                                {
                                    view2.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
                                }
                                else
                                {
                                    view2.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
                                }
                            }
                            // The running mark, the callbacks and selectedIndex are set before the
                            // task is handed over. This way its first report already reaches
                            // taskHandler and row updates are enabled for it.
                            currentTask.finished = true;
                            LogUtil.log("fx_cloud", "循环运行了0000" + taskCount);
                            currentTask.setCallbacks(taskHandler, taskListener);
                            selectedIndex = 0;
                            // The account id is replaced by the connected account's current token.
                            // When that token is empty, the task stays in currentTask but is not
                            // handed to the thread manager.
                            currentTask.accountId = AppCore.getInstance().getConnectAccount().getToken();
                            if (StringUtil2.isNotEmpty(currentTask.accountId))
                            {
                                AppCore.getInstance().getThreadManager().record(currentTask);
                            }
                        }
                    }
                }
                else
                {
                    // Codes 50 and 100 only add their own message; they then go through the same
                    // failure handling as every other non-zero code.
                    if (message.what == 50)
                    {
                        AppCore.getInstance().getToast().showMessage(context.getString(R.string.cloud_mem_full));
                    }
                    if (message.what == 100)
                    {
                        Toast.makeText(AppCore.getInstance().getHomeModule().getActivity(), "文件大小限制在100M内", Toast.LENGTH_SHORT).show();
                    }
                    if (currentTask != null)
                    {
                        // Only code -10 builds the failure text. For a download (any type but 1
                        // and 2), the local file is deleted before the message is built. The toast
                        // appears only while selectedIndex is 0.
                        if (message.what == -10)
                        {
                            if (message.what != 100)
                            {
                                String payStr;
                                if (currentTask.actionType != 1 && currentTask.actionType != 2)
                                {
                                    File file = new File(currentTask.localPath);
                                    if (file.exists())
                                    {
                                        file.delete();
                                    }
                                    payStr = context.getString(R.string.cloud_downloadtaskfinishfaild).replace("%1$s", "")
                                            .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()));
                                }
                                else
                                {
                                    payStr = context.getString(R.string.cloud_uploadtaskfinishfaild).replace("%1$s", "")
                                            .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()));
                                }
                                if (message.what == -111)
                                {
                                    if (StringUtil2.isNotEmpty(sCurrentPath))
                                    {
                                        if (currentTask.actionType == 1 || currentTask.actionType == 2)
                                        {
                                            AppCore.getInstance().getToast().showMessage(currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1,
                                                    currentTask.localPath.length()) + "文件上传失败：" + sCurrentPath);
                                        }
                                        sCurrentPath = "";
                                    }
                                }
                                else
                                {
                                    if (selectedIndex == 0)
                                    {
                                        AppCore.getInstance().getToast().showToast(payStr, 6000L);
                                    }
                                }
                            }
                            else
                            {
                                AppCore.getInstance().getToast().showMessage(currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/"), currentTask.localPath.length()) + "文件上传失败,仅支持100M以内文件上传");
                            }
                        }
                        // The failed row gets the same icon that showTaskList gives to tasks that
                        // are not running.
                        if (listVisible && ((headerLayout != null && headerLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0)))
                        {
                            View view;
                            if (currentTask.actionType == 1 || currentTask.actionType == 2)
                            {
                                view = headerLayout.findViewWithTag(currentTask.taskId + 20000);
                            }
                            else
                            {
                                view = downloadList.findViewWithTag(currentTask.taskId + 20000);
                            }
                            if (view != null)
                            {
                                ImageView view2;
                                view2 = (ImageView) view.findViewWithTag(currentTask.taskId);
                                if (currentTask.actionType == 1 || currentTask.actionType == 2)
                                {
                                    view2.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_pressed);
                                }
                                else
                                {
                                    view2.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_pressed);
                                }
                            }
                        }
                        // drop duplicate tasks, keeping their order
                        List<CloudTask> targets = new ArrayList<CloudTask>(taskList.size());
                        for (CloudTask item : taskList)
                        {
                            if (!targets.contains(item))
                            {
                                targets.add(item);
                            }
                        }
                        taskList.clear();
                        taskList.addAll(targets);
                        int current = -1;
                        for (int index = 0; index < taskList.size(); index++)
                        {
                            if (currentTask.isSameAs(taskList.get(index)))
                            {
                                current = index;
                                break;
                            }
                        }

                        // A failed task found in the list is removed from the queue. When it is
                        // not found, current becomes 0 and the next task is searched from the
                        // head.
                        if (current != -1)
                        {
                            if (taskList.size() > current)
                            {
                                taskList.remove(current);
                            }
                            CloudTask task = new CloudTask(currentTask.actionType,
                                    currentTask.providerName, currentTask.localPath, currentTask.path,
                                    currentTask.modifyTime, currentTask.fileId, currentTask.fileSize, currentTask.accountId,
                                    currentTask.accountKey, currentTask.accountToken, currentTask.serverName,
                                    currentTask.eTag, currentTask.mode);
                            task.taskId = currentTask.taskId;
                        }
                        else
                        {
                            current = 0;
                        }
                        currentTask = null;
                        // The next task starts only when an entry remains at current, where the one
                        // after the removed task now sits, and the code is not 51. A 51 stops the queue.
                        if (current != -1 && taskList.size() > current && message.what != 51)
                        {
                            currentTask = nextPendingTask(current);
                            if (currentTask == null)
                            {
                                return;
                            }
                            // Row icons change only while the open dialog still has exactly one
                            // row per queued task. A dialog built before the queue changed is left
                            // as it is.
                            if (listVisible && ((headerLayout != null && headerLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0)))
                            {
                                if ((headerLayout.getChildCount() + downloadList.getChildCount()) == taskList.size())
                                {
                                    View view;
                                    ImageView view2;
                                    if (currentTask.actionType == 1 || currentTask.actionType == 2)
                                    {
                                        view = headerLayout.findViewWithTag(currentTask.taskId + 20000);
                                    }
                                    else
                                    {
                                        view = downloadList.findViewWithTag(currentTask.taskId + 20000);
                                    }
                                    view2 = (ImageView) view.findViewWithTag(currentTask.taskId);
                                    if (currentTask.actionType == 1 || currentTask.actionType == 2)
                                    {
                                        view2.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
                                    }
                                    else
                                    {
                                        view2.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
                                    }
                                }
                            }
                            currentTask.finished = true;
                            LogUtil.log("fx_cloud", "循环运行了11111" + taskCount);
                            currentTask.setCallbacks(taskHandler, taskListener);
                            selectedIndex = 0;
                            currentTask.accountId = AppCore.getInstance().getConnectAccount().getToken();
                            if (StringUtil2.isNotEmpty(currentTask.accountId))
                            {
                                AppCore.getInstance().getThreadManager().record(currentTask);
                            }
                        }
                    }
                }
                // The queue is written to the task table after every report that got this far, so
                // the stored rows match taskList.
                saveTasks();
                super.handleMessage(message);
            }
        }
    };

    // progress updates: what = row index, obj = (total, transferred)
    private Handler sizeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // The label reads done/total. For example, a Point with x 1000 and y 250 shows the
            // formatted 250, a slash and the formatted 1000. A stale index, for instance after
            // showTaskList cleared mTextViews, is caught and only logged.
            int index = message.what;
            Point point = (Point) message.obj;
            try
            {
                TextView textView = mTextViews.get(index);
                textView.setText(CloudFormatUtil.formatFileSize(String.valueOf(point.y))
                        + "/" + CloudFormatUtil.formatFileSize(String.valueOf(point.x)));
            }
            catch (Exception e)
            {
                LogUtil.log("Exception", "报错啦4！！！" + String.valueOf(this.getClass()) + e.getMessage());
            }
        }
    };

    // Folder listings: what 0 carries the folder in obj and its entries in the data under
    // "mTempCurrentFileList"; any other value is a failed refresh.
    private Handler mRefreshHandler = new Handler()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                // A successful listing switches to the list state 2 unless the page is already in
                // state 2 or in multi-select (3), so a refresh does not leave multi-select.
                if (accountStatus != 2 && accountStatus != 3)
                {
                    applyState(2);
                }
                currentItem = (HM_CloudFileItem) msg.obj;
                ArrayList<HM_CloudFileItem> items = (ArrayList<HM_CloudFileItem>) msg.getData().getSerializable("mTempCurrentFileList");
                // fileItems is replaced under the class lock, the same lock that callers hold
                // while copying fileItems into a LoadFileListTask.
                synchronized (CloudFileBrowser.class)
                {
                    fileItems.clear();
                    if (items != null)
                    {
                        fileItems.addAll(items);
                    }
                }
                // Sorting runs before the panel is told about the new data. The path bar then
                // shows the provider's root path followed by the folder path.
                applySort();
                if (fileBrowser != null)
                {
                    fileBrowser.notifyDataChanged(true);
                }
                if (mPathView != null)
                {
                    mPathView.setPath("/" + activeServer.file.getRootPath() + currentItem.path);
                }
            }
            else
            {
                AppCore.getInstance().getToast().showToast(context.getString(R.string.cloud_refreshfailed));
            }
            // Runs on success and failure alike, so the spinner opened for the request is always
            // closed and the list or empty text is redrawn.
            dismissProgressAndRefresh();
        }
    };

    // Result of a new folder: a code above 0 is a failure; the folder name comes in obj.
    private Handler fileHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The spinner is closed first. On success refreshList opens a new one while the folder
            // is reloaded, so the new folder appears in the list.
            dismissProgressAndRefresh();
            if (msg.what > 0)
            {
                AppCore.getInstance().getToast().showToast(context.getString(R.string.cloud_createfailed));
            }
            else
            {
                AppCore.getInstance().getToast().showToast(context.getString(R.string.cloud_createsuccess));
                refreshList(false);
            }
        }
    };

    // Result of a rename: a code above 0 is a failure.
    private Handler mRenameHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Same pattern as the folder handler: close the spinner, show a toast, and reload the
            // folder only when the provider returned 0 or less.
            dismissProgressAndRefresh();
            if (msg.what > 0)
            {
                AppCore.getInstance().getToast().showToast(context.getString(R.string.cloud_renamefailed));
            }
            else
            {
                AppCore.getInstance().getToast().showToast(context.getString(R.string.cloud_renamesuccess));
                refreshList(false);
            }
        }
    };

    // Result of a delete: a code above 0 is a failure.
    private Handler listHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A delete that reports 0 or less reloads the folder, so the removed entries disappear
            // from the list; any positive code only shows the failure toast.
            dismissProgressAndRefresh();
            if (msg.what > 0)
            {
                AppCore.getInstance().getToast().showToast(context.getString(R.string.cloud_deletefailed));
            }
            else
            {
                AppCore.getInstance().getToast().showToast(context.getString(R.string.cloud_deletesuccess));
                refreshList(false);
            }
        }
    };

    // A share link: what 0 shares it by mail, 1 copies it to the clipboard; the link is under
    // "url" (null when the provider gave none) and the item in obj.
    private Handler mShareHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The spinner is closed before the link is checked, so a missing link still ends the
            // wait and shows the failure toast.
            String url = (String) msg.getData().getCharSequence("url");
            HM_CloudFileItem file = (HM_CloudFileItem) msg.obj;
            dismissProgressAndRefresh();
            if (url == null)
            {
                AppCore.getInstance().getToast().showToast(context.getString(R.string.cloud_sharefailed));
                return;
            }
            AppCore.getInstance().getToast().showToast(context.getString(R.string.cloud_sharesuccess));
            if (msg.what == 0)
            {
                // The mail text names the file, the provider's root path and the link. The share
                // manager receives only a title and this body, with the other arguments null.
                String title = activeServer.path + " share.";
                String content = "Hi, Here's a link to \"" + file.name + "\" in my " + activeServer.file.getRootPath() + ":" + url;
                AppCore.getInstance().getShareManager().share(AppCore.getInstance().getHomeModule().getActivity(), null, null, null, null, title, content);
            }
            else if (msg.what == 1)
            {
                // android.text.ClipboardManager is the older clipboard API; its setText stores
                // plain text.
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(url);
            }
        }
    };

    // A cloud document whose account is not stored yet: what 1 carries the provider and the
    // callback; the provider signs in inside a dialog and the callback learns the outcome.
    private Handler delegateHandler = new Handler()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg)
        {
            // Only what 1 is handled. syncFile sends it with a list holding the provider and the
            // callback that continues the download after sign-in.
            if (msg.what != 1)
            {
                return;
            }
            ArrayList<Object> args = (ArrayList<Object>) msg.obj;
            final CloudProvider delegate = (CloudProvider) args.get(0);
            final DM_Event.EventCallback callback = (DM_Event.EventCallback) args.get(1);
            // The sign-in dialog is built on the reader's activity, because syncFile sends this
            // message while a document is being prepared there.
            final BaseSelectView dialog = new BaseSelectView(AppCore.getInstance().getReadModule().getActivity(), R.style.rd_dialog_fullscreen_style, false);
            dialog.setupLayout();
            dialog.setTitle(R.string.cloud_add_server);
            dialog.setContentType(0);
            dialog.setStyle(1);
            dialog.setBackButtonVisible(false);
            // Closing the dialog before the provider answered counts as a failed sign-in.
            final boolean[] answered = new boolean[1];
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface d)
                {
                    if (!answered[0])
                    {
                        callback.onEvent(null, false, 0, null);
                    }
                }
            });
            // The provider draws its sign-in UI into the dialog's content view. A progress report
            // marks the dialog as answered before dismissing it, so the dismiss listener does not
            // send a second, failing result.
            delegate.login(AppCore.getInstance().getReadModule().getActivity(), dialog.getContentView(),
                    new CloudProvider.ProgressListener()
                    {
                        @Override
                        public void onProgress(int state)
                        {
                            answered[0] = true;
                            dialog.dismiss();
                            callback.onEvent(null, state == 0, 0, null);
                        }
                    });
            dialog.show();
        }
    };

    // Actions of a list entry's buttons and menu.
    private FileBrowserListener mFileListener = new FileBrowserListener()
    {
        @Override
        public void onDeleteClick(FileItem item)
        {
            // dialogShowing blocks a second rename or delete dialog, and the dialogs' dismiss
            // listeners clear it. Picker mode blocks them entirely.
            if ((selectDialog != null && selectDialog.isShowing()) || dialogShowing)
            {
                return;
            }
            List<HM_CloudFileItem> items = new ArrayList<HM_CloudFileItem>(0);
            items.add((HM_CloudFileItem) item);
            // A single entry gets the non-bulk wording of deleteDialog.
            deleteDialog(items, false).show();
            dialogShowing = true;
        }

        @Override
        public void onRenameClick(FileItem item)
        {
            if ((selectDialog != null && selectDialog.isShowing()) || dialogShowing)
            {
                return;
            }
            renameDialog((HM_CloudFileItem) item).show();
            dialogShowing = true;
        }

        @Override
        public void onShareClick(final FileItem item)
        {
            if (selectDialog != null && selectDialog.isShowing())
            {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(AppCore.getInstance().getHomeModule().getActivity());
            builder.setItems(new String[]{
                            context.getString(R.string.cloud_share_mail),
                            context.getString(R.string.cloud_share_clip)},
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface d, int which)
                        {
                            d.cancel();
                            showProgress(R.string.cloud_share, R.style.Theme_progress_dialog);
                            // which is 0 for mail and 1 for clipboard, the order of the two menu
                            // items. It travels through FetchUrlTask to mShareHandler as the
                            // message's what.
                            AppCore.getInstance().getThreadManager().execute(new FetchUrlTask(which, (HM_CloudFileItem) item));
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

        @Override
        public void onMoreClick(FileItem item)
        {
            // Opens the bottom menu for this entry. Its remove and rename rows call back into this
            // listener.
            showFileMenu(AppCore.getInstance().getHomeModule().getActivity(), item);
        }
    };

    // reloads the accounts and finds the one a task belongs to
    private CloudProvider.CloudAuthCallback taskListener = new CloudProvider.CloudAuthCallback()
    {
        // Reloads accountList when the provider reports completion, so createAccount searches the
        // rows stored by then.
        @Override
        public void onFinished()
        {
            accountList = loadServers();
        }

        // Returns the stored account whose provider name and path equal the arguments, or null.
        // For rows written by saveAccount, path holds the user_id value.
        @Override
        public CloudEntry createAccount(String providerName, String cookieValue)
        {
            for (int index = 0; index < accountList.size(); index++)
            {
                if (providerName.equals(accountList.get(index).file.getName())
                    && cookieValue.equals(accountList.get(index).path))
                {
                    return accountList.get(index);
                }
            }
            return null;
        }
    };

    /**
     * Flying icon created by animateToToolbar. Its tag holds the running AnimationSet, so
     * onAnimationEnd removes only the icon belonging to that animation.
     */
    public ImageView iconView = null;

    /**
     * Files handed to uploadFiles or the upload picker. queueUploads turns them into upload tasks,
     * and the picker clears them after its buttons report.
     */
    private ArrayList<FileItem> browserItems = new ArrayList<FileItem>();

    public static String STATE_PREF_KEY = "foxitnet_foxitcloudstate";

    /**
     * Static sign-in guard. Most login paths set it before calling the provider, clear it in the
     * progress callback, and start no login while it is true.
     */
    public static boolean loading = false;

    private boolean busy = false;

    private ToolbarItem backupButton;
    private ToolbarItem backButton;

    /**
     * Holds either the sign-in view or the file list. It is also passed to the provider's login as
     * the parent for its UI.
     */
    private RelativeLayout containerLayout;

    /**
     * Top bar, emptied and refilled by updateToolBar, resetToolBar and showSelectionToolBar for
     * states 0, 2 and 3 respectively.
     */
    private TB_DefaultBar leftToolbar;
    /**
     * Bottom bar shown only in multi-select. It holds the download, share and delete items in that
     * order.
     */
    private TB_DefaultBar bottomBar;
    /**
     * Queues downloads for the selected entries; enabled only when files and no folders are
     * selected.
     */
    private ToolbarItem downloadButton2;
    /**
     * This item shares the single selected entry; it is enabled only when exactly one entry is
     * selected.
     */
    private ToolbarItem refreshButton;
    /**
     * This item deletes the selected entries; it is enabled whenever at least one entry is
     * selected.
     */
    private ToolbarItem addToolbar;

    /**
     * Popup of the more button; showMoreMenu fills its rows per provider and dispatches them by
     * id.
     */
    private MorePopupMenu fileDialog;

    /**
     * Picker dialog into which showUploadDialog(Activity, ...) and showCloudDialog place this
     * page. While it is showing, the toolbars, spinner style and cancelability, the sign-in layout
     * and the share, rename and delete actions all behave differently.
     */
    private BaseSelectView selectDialog;
    /**
     * Spinner shown by showProgress. Only one is kept, because showProgress dismisses the previous
     * one before creating the next.
     */
    private ProgressDialog progressDialog;

    /**
     * Both listeners are registered in loadHomeModule and removed in unloadHomeModule.
     */
    private ActivityListener keyListener;
    private LifecycleListener lifecycleListener;

    private Activity activity;
    /**
     * Entries of the folder on screen. mRefreshHandler replaces them under the class lock,
     * applySort sorts them in place, and the list panel reads them through getFileItems, which
     * also removes duplicates.
     */
    private ArrayList<HM_CloudFileItem> fileItems = new ArrayList<>();

    FolderMenu callback;

    /**
     * Holds either the list panel or emptyText; refreshListView swaps between them.
     */
    RelativeLayout rootLayout;

    /**
     * Set when a file is handed to the provider's browse and cleared when the activity stops.
     */
    private boolean allFilesFlag;

    /**
     * Floating upload image, pinned bottom-right and added to the container only in landscape.
     * onActivated also shows it in the list state or on a pad.
     */
    private View cloudView;

    /**
     * This item opens createFolderDialog.
     */
    private ToolbarItem uploadButton;

    /**
     * This item opens the sort menu.
     */
    private ToolbarItem cancelButton;
    /**
     * Leaves multi-select and returns to the list state.
     */
    private ToolbarItem backButton2;


    /**
     * Page state: 0 sign-in view, 2 folder list, 3 multi-select. applyState is the method that
     * redraws for a state; refresh also writes the field right after calling it.
     */
    private int accountStatus = 0;
    /**
     * Account of the cloud file that was opened or is being synced. The save-back in
     * onPageRangeRemoved, addSaveTask, fetchFileInfo and downloadFromDelegate use it to reach the
     * provider.
     */
    private CloudEntry openedFileServer;


    /**
     * Shown in place of the list when the folder has no entries; created once in getContentView.
     */
    private TextView emptyText;

    private RelativeLayout bottomBarLayout;
    private RelativeLayout panelLayout;
    /**
     * User name from the last shared-string event that completed a sign-in. A later event with the
     * same name starts no new login, and a sign-out resets it to empty.
     */
    private String lastUserId = "";
	
	/**
	 * Static direction switch read by nextPendingTask: true lets only upload tasks (types 1 and 2)
	 * start, false only downloads (type 0). The download button sets it false; the upload entry
	 * points and the cloud-sync confirmation set it true.
	 */
	static boolean downloadIdle = true;
	private FileBrowserPanel fileBrowser;
	private ToolbarItem searchButton;
	private ToolbarItem deleteButton;
	private ToolbarItem downloadButton;
	private ToolbarItem browseToolbar;
	/**
	 * In multi-select this item shows the number of selected entries.
	 */
	private ToolbarItem mSortItem;
	/**
	 * Hides the soft keyboard and returns the page to the sign-in state 0.
	 */
	private ToolbarItem addServerButton;
	private ToolbarItem mRenameItem;
	/**
	 * Opens the task list. Its icon switches to the new-task variant when tasks are queued, and
	 * back when the list is opened.
	 */
	private ToolbarItem taskListButton;
	private ToolbarItem divider;
	/**
	 * Static id counter for new tasks. loadTasksFromDb moves it past the largest stored id, so
	 * restored and new tasks do not share an id.
	 */
	private static int nextTaskId = 1;
	/**
	 * False while the flying download icon is animating. A download click returns early during
	 * that time, but only after its toast and the switch of downloadIdle.
	 */
	private boolean canAnimate = true;
	/**
	 * onWillDestroy returns this value; the cancel button of its exit dialog sets it true.
	 */
	private boolean canExit = true;
	private boolean hasCheckedExit = false;
	public static String haveNewTaskKey = "foxitnet_havenewtask";

	com.ralderia.home.local.BottomPopupMenu.FolderMenu callback2;
	/**
	 * Sign-in layout inflated once by buildInitView. The method initView(Context), despite the
	 * shared name, builds the file list instead.
	 */
	private RelativeLayout initView;
	/**
	 * Container of the searching animation; showSearchingView returns it.
	 */
	private RelativeLayout mSortLayout;
	private HM_SearchingView mSearchingView;

	/**
	 * hintView and mLoginText start the same sign-in. buildInitView shows the layout of one or the
	 * other depending on picker mode.
	 */
	private TextView hintView;
	private LinearLayout mLoginLayout, mFooterLayout;
	private TextView mLoginText;
	/**
	 * Progress bars of the task-list rows, in pendingTasks order; updateProgress indexes them the
	 * same way.
	 */
	private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>(0);
    //用来记录当前点击的文件
    private HM_CloudFileItem currentFile;

    /**
     * Folder of the file that was opened or is being synced. fetchFileInfo rebuilds it from the
     * local path, and addSaveTask reads its path and ID for the save-back task.
     */
    private HM_CloudFileItem currentFolderCopy;
    /**
     * Path bar above the list; any change there moves one folder up.
     */
    private HM_PathView mPathView;
    private RelativeLayout localContent;
    /**
     * Select-all check box shown in multi-select; tapping it toggles selection in the panel.
     */
    private HM_ViewHolder.AllSelectView mSelectAllView;

    private RelativeLayout fileListLayout;
    private RelativeLayout cloudContent;
    private boolean fileClicked;
	/**
	 * Set while a new-folder, rename or delete dialog opened from an entry is showing; each of
	 * those dialogs' dismiss listeners resets it.
	 */
	private boolean dialogShowing = false;
	private String mNewFolderName = "";
	/**
	 * Extension that renameDialog splits off and appends again when the rename is confirmed; null
	 * when the name is edited whole.
	 */
	private String fileExtension = null;
	/**
	 * Blocks a second upload picker while one is open; the picker's dismiss listener clears it.
	 */
	private boolean mIsFirstRun = false;
    private RelativeLayout bottomRoot;
    private ArrayList<ImageView> deleteButtons = new ArrayList<>();
    private ScrollView downloadScrollView;
    private ScrollView mListScroll;
    private TextView downloadNoTask;
    private TextView mStatusText;
    private BaseSelectView taskListDialog;
    public ImageView statusIcon = null;
	/**
	 * Sort column, 0 to 2, with sortUp as its direction. Both are saved in preferences and mapped
	 * to comparator types by applySort.
	 */
	private int sortMode;
	private boolean sortUp;
	private RelativeLayout footerLayout;
	private FrameLayout decorView;
	BottomPopupMenu bottomMenu;
	DM_Event.EventCallback docEventCallback;

    private boolean mIsGridMode;

    /**
     * 在线文件列表集合
     */
    private ArrayList<HM_CloudFileItem> fileItems2 = new ArrayList<HM_CloudFileItem>();


    /**
     * view 状态，0为初始，2为加载成功
     */
    private int viewState = 0;

    BottomPopupMenu popupMenu;

    private RelativeLayout actionLayout;

    FolderMenu folderMenu;
    private boolean isBackHome = false;
    public ImageView imageView = null;

    /**
     * Registers the page with the home module and listens for shared-string events carrying type,
     * path and name. When both path and name are empty, the user is signed out. A non-empty path
     * signs in and selects the stored account of the connected user. A name alone signs in only
     * when it differs from lastUserId.
     */
    public boolean loadModule() {
        AppCore.getInstance().getHomeModule().addModule(this);

        AppCore.getInstance().getEventManager().addSharedStringListener(new SharedStringListener() {
            @Override
            public void onSharedTripleEvent(String type, String path,
                                            String name) {
                LogUtil.log("fx_cloud", path + name);
                if (AppUtil.isEmpty(name) && AppUtil.isEmpty(path)) {

                    // Sign-out: the provider's cache is cleared, its stored accounts and their
                    // queued tasks are removed, and the page returns to the sign-in state.
                    for (CloudProvider delegate : delegates) {
                        if (delegate.getName().equals("全部文件")) {
                            delegate.clearCache();
                        }
                    }
                    removeFullAccountEntries();
                    if (accountStatus != 0) {
                        applyState(0);
                        LogUtil.log("fx_cloud", "状态改变15");
                    }
                    lastUserId = "";
                    return;
                } else if (!AppUtil.isEmpty(name) && !AppUtil.isEmpty(path)
                        || (AppUtil.isEmpty(name) && !AppUtil.isEmpty(path))) {
                    // No sign-in is attempted before getContentView has built the page.
                    if (contentLayout == null)
                        return;

                    if (!loading) {
                        for (CloudProvider delegate : delegates) {
                            if (delegate.getName().equals("全部文件")) {
                                LogUtil.log("fx_cloud", "login55的mDelegateList"
                                        + delegates.size());
                                loading = true;
                                LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                        + loading);
                                // When the provider reports 0, the account is stored from the
                                // event's values and the stored account whose path equals the
                                // connected user id is opened. Any other result clears the token
                                // and shows the sign-in view.
                                delegate.login(activity, containerLayout,
                                        new CloudProvider.ProgressListener() {
                                            @Override
                                            public void onProgress(int progress) {
                                                switch (progress) {
                                                    case 0:
                                                        loading = false;
                                                        LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                                + loading);
                                                        // saveAccount stores path as user_id and name as
                                                        // accesstoken; type is not stored, because the
                                                        // servername column is always 全部文件.
                                                        saveAccount(type, path,
                                                                name);
                                                        accountList = loadServers();
                                                        if (accountList.size() > 0)
                                                            for (CloudEntry account : accountList) {
                                                                if (account != null)
                                                                    if (account.path
                                                                            .equals(AppCore
                                                                                    .getInstance()
                                                                                    .getConnectAccount()
                                                                                    .getUserId())) {
                                                                        openAccount(account);
                                                                        return;
                                                                    }
                                                            }
                                                        else
                                                        {
                                                            applyState(0);
                                                            LogUtil.log("fx_cloud", "状态改变16");
                                                            return;
                                                        }
                                                        return;
                                                    default:
                                                        loading = false;
                                                        LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                                + loading);
                                                        AppCore.getInstance()
                                                                .getConnectAccount()
                                                                .setToken("");
                                                        applyState(0);
                                                        LogUtil.log("fx_cloud", "状态改变17");
                                                }
                                            }
                                        });
                            }
                        }
                    }
                    // This selection does not depend on the login just started: activeServer is
                    // picked from the accounts already stored, matching path with the connected
                    // user id.
                    try {
                        accountList = loadServers();
                        for (CloudEntry account : accountList) {
                            if (account != null)
                                if (account.path
                                        .equals(AppCore
                                                .getInstance()
                                                .getConnectAccount()
                                                .getUserId())) {
                                    activeServer = account;
                                    activeServer.serverId = AppCore
                                            .getInstance()
                                            .getConnectAccount()
                                            .getServerId();
                                    break;
                                }
                        }

                    } catch (Exception e) {
                        LogUtil.log("Exception", "报错啦5！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    // A name-only event signs in without a parent view. On success it selects
                    // activeServer, stores the account and remembers the name, so a repeat of the
                    // same event is ignored.
                    if (!name.equals(lastUserId)) {
                        if (!loading) {
                            for (CloudProvider delegate : delegates) {
                                if (delegate.getName().equals("全部文件")) {
                                    LogUtil.log("fx_cloud", "login66的mDelegateList"
                                            + delegates.size());
                                    loading = true;
                                    LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                            + loading);
                                    delegate.login(activity, null,
                                            new CloudProvider.ProgressListener() {

                                                @Override
                                                public void onProgress(int progress) {
                                                    switch (progress) {
                                                        case 0:
                                                            try {
                                                                accountList = loadServers();
                                                                for (CloudEntry account : accountList) {
                                                                    if (account != null)
                                                                        if (account.path
                                                                                .equals(AppCore
                                                                                        .getInstance()
                                                                                        .getConnectAccount()
                                                                                        .getUserId())) {
                                                                            activeServer = account;
                                                                            activeServer.serverId = AppCore
                                                                                    .getInstance()
                                                                                    .getConnectAccount()
                                                                                    .getServerId();
                                                                            break;
                                                                        }
                                                                }

                                                            } catch (Exception e) {
                                                                LogUtil.log("Exception", "报错啦5！！！" + getClass() + e.getMessage());
                                                                e.printStackTrace();
                                                            }

                                                            loading = false;
                                                            LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                                    + loading);

                                                            saveAccount(type, path,
                                                                    name);
                                                            accountList = loadServers();
                                                            lastUserId = name;
                                                            return;
                                                        default:
                                                            loading = false;
                                                            LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                                    + loading);
                                                            AppCore.getInstance()
                                                                    .getConnectAccount()
                                                                    .setToken("");

                                                            applyState(0);
                                                            LogUtil.log("fx_cloud", "状态改变18");

                                                    }
                                                }
                                            });
                                }
                            }
                        }

                    }
                }

            }
        });

        return true;
    }

    public boolean unloadModule() {
        return AppCore.getInstance().getHomeModule().removeModule(this);
    }


    /**
     * Builds the top bar once, around backupButton. initToolbar creates that button, so it has to
     * run first, as loadHomeModule and initBottomBar ensure. Every call then re-applies the
     * current state, except multi-select, and returns the same bar view.
     */
    @Override
    public View getTopToolbar(Context paramContext) {
        context = paramContext;
        if (this.backButton == null) {
            this.backButton = new ToolbarItem(paramContext);
            this.backButton.setImageResource(R.drawable._30500_cloud_back);
            this.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });
        }

        if (this.leftToolbar == null) {
            this.leftToolbar = new TB_DefaultBar(paramContext);
            this.leftToolbar.addItem(this.backupButton,
                    ITB_BaseBar.TB_Position.Position_CENTER);
            this.leftToolbar.setBackgroundColor(paramContext.getResources()
                    .getColor(R.color.ui_color_blue_ff179cd8));
        }
        if (accountStatus != 3) {
            applyState(accountStatus);
        }
        LogUtil.log("fx_cloud", "状态改变19");

        return leftToolbar.getContentView();
    }

    /**
     * Builds the page once, inserting bottomBar, which initToolbar has already created. Each call
     * then chooses the state from the connected account; without a server id the page falls back
     * to the sign-in view, starts the searching animation and calls refreshCloudState.
     */
    @Override
    public View getContentView(Context paramContext) {
        context = paramContext;
        if (this.contentLayout == null) {

            this.contentLayout = ((RelativeLayout) View.inflate(paramContext,
                    R.layout._30500_cloud_foxitnet_contentview, null));
            this.containerLayout = ((RelativeLayout) this.contentLayout
                    .findViewById(R.id.filebrowser));
            this.bottomBarLayout = ((RelativeLayout) this.contentLayout
                    .findViewById(R.id.bottom_toolbar));
            RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) this.bottomBarLayout
                    .getLayoutParams();

            // The bottom bar height comes from the two-line list item dimension, with a separate
            // value for pads.
            if (AppCore.getInstance().getDisplay().isPad()) {
                localLayoutParams.height = ((int) paramContext.getResources()
                        .getDimension(R.dimen.ux_list_item_height_2l_pad));
            } else
                localLayoutParams.height = ((int) paramContext.getResources()
                        .getDimension(R.dimen.ux_list_item_height_2l_phone));

            this.bottomBarLayout.setLayoutParams(localLayoutParams);
            this.bottomBarLayout.addView(this.bottomBar.getContentView());

            LogUtil.log("fx_cloud", "showInitView4");

            buildInitView(paramContext);

        }

        if (this.emptyText == null) {
            emptyText = new TextView(paramContext);
            emptyText.setText("无文档");
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setTextColor(Color.BLACK);
        }
        // Not connected: state 0 starts the animation and a sign-in attempt. States 2 and others
        // are re-applied unless the server id is missing. Multi-select is left untouched while a
        // server id exists.
        if (!AppCore.getInstance().getConnectAccount().isConnected()) {
            if(accountStatus == 0){
                showSearchingView();
                refreshCloudState();
                LogUtil.log("fx_cloud", "当前的状态1mCurrentState:" + accountStatus);
            }else {
                if (accountStatus != 3) {
                    LogUtil.log("fx_cloud", "当前的状态2mCurrentState"
                            + accountStatus);
                    // Without a server id the view falls back to the initial state
                    if (StringUtil2.isEmpty(AppCore.getInstance()
                            .getConnectAccount().getServerId())) {
                        applyState(0);
                        showSearchingView();
                        refreshCloudState();
                    } else {
                        applyState(accountStatus);
                    }
                }else{
                    if (StringUtil2
                            .isEmpty(AppCore
                                    .getInstance()
                                    .getConnectAccount()
                                    .getServerId())) {
                        applyState(0);
                        showSearchingView();
                        refreshCloudState();
                    }
                }
            }
        } else {
            // Connected: multi-select is left only when the server id is missing. Any other state
            // hides the searching view and shows the sign-in state.
            if (accountStatus == 3) {
                if (StringUtil2.isEmpty(AppCore
                        .getInstance()
                        .getConnectAccount()
                        .getServerId())) {
                    applyState(0);
                    showSearchingView();
                    refreshCloudState();
                }
            }else{
                showSearchingView().setVisibility(View.INVISIBLE);
                LogUtil.log("fx_cloud", "用户为空了");
                applyState(0);
            }
        }
        return contentLayout;
    }

    @Override
    public void loadHomeModule(Context paramContext) {
        // Order: toolbar items, database and tables, the lifecycle and key listeners, the optional
        // module, the document listener and finally the saved sort order.
        activity = AppCore.getInstance().getHomeModule().getActivity();
        context = activity;
        initToolbar(paramContext);
        if(!AppCore.getInstance().getDatabaseHelper().isInitialized()) {
            AppCore.getInstance().getDatabaseHelper().init();
        }
        // Tables are created after the database has been initialised, so later queries on the
        // account and task tables find them.
        createTables();

        AppCore.getInstance().getHomeModule()
                .addLifecycleListener(lifecycleListener = new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityCreate(Activity activity,
                                                 Bundle savedInstanceState) {
                        // On activity creation without a connected account, the stored account,
                        // user and server ids are passed to the event manager's syncAccount.
                        if (!AppCore.getInstance().getConnectAccount()
                                .isConnected()) {
                            AppCore.getInstance().getEventManager()
                                    .syncAccount(
                                            AppCore.getInstance()
                                                    .getConnectAccount()
                                                    .getAccountId(),
                                            AppCore.getInstance()
                                                    .getConnectAccount()
                                                    .getUserId(),
                                            AppCore.getInstance()
                                                    .getConnectAccount()
                                                    .getServerId());
                        }
                    }

                    @Override
                    public void onActivityRestart(Activity activity) {
                    }

                    @Override
                    public void onActivityResume(Activity activity) {
                    }

                    @Override
                    public void onActivityPause(Activity activity) {
                        if (selectDialog != null && selectDialog.isShowing()) {
                            selectDialog.dismiss();
                        }
                        AppCore.getInstance().getConnectAccount()
                                .setToken("");
                    }

                    @Override
                    public void onActivityStart(Activity activity) {
                        if (callback != null) {
                            callback.dismiss();
                        }
                        if (fileDialog != null) {
                            fileDialog.dismiss();
                        }
                    }

                    @Override
                    public void onActivityStop(Activity activity) {
                        // On stop the browse mark is cleared. If this page is current, initialize
                        // re-reads the accounts and selects activeServer again.
                        if (allFilesFlag) {
                            allFilesFlag = false;
                        }
                        if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof CloudFileBrowser) {
                            initialize();
                        }
                    }
                });

        this.keyListener = new DefaultActivityListener() {
            @Override
            public boolean onKeyDown(Activity activity, int keyCode,
                                     KeyEvent event) {
                // The key is handled only while this page is on top; otherwise false lets other
                // listeners handle it. While a spinner shows, back is consumed without effect.
                if (AppCore
                        .getInstance()
                        .getHomeModule()
                        .getTopActivity()
                        .equals(
                                CloudFileBrowser.this)) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            return true;
                        }

                        // In the sign-in state back is not consumed, so the activity handles it.
                        if (accountStatus == 0) {
                            return false;
                        } else if (accountStatus == 2) {
                            // Not at the root: a folder item for the parent is built and listed.
                            // Its own parent paths are cut back one level: the first substring
                            // drops the trailing slash and the character before it, the second
                            // keeps everything up to the remaining last slash. For example,
                            // /ab/cd/ becomes /ab/c and then /ab/.
                            if (!"/"
                                    .equals(currentItem.encodePath)) {
                                // Go up one folder: the parent paths are cut back by one level
                                HM_CloudFileItem item = new HM_CloudFileItem();
                                item.encodePath =currentItem.parentEncodePath;
                                item.path = currentItem.parentPath;
                                item.parentEncodePath = item.encodePath;
                                if (!"/".equals(item.parentEncodePath)) {
                                    item.parentEncodePath = item.parentEncodePath
                                            .substring(
                                                    0,
                                                    item.parentEncodePath
                                                            .lastIndexOf("/") - 1);
                                    item.parentEncodePath = item.parentEncodePath
                                            .substring(
                                                    0,
                                                    item.parentEncodePath
                                                            .lastIndexOf("/") + 1);
                                }
                                item.parentPath = item.path;
                                if (!"/".equals(item.parentPath)) {
                                    item.parentPath = item.parentPath
                                            .substring(
                                                    0,
                                                    item.parentPath
                                                            .lastIndexOf("/") - 1);
                                    item.parentPath = item.parentPath
                                            .substring(
                                                    0,
                                                    item.parentPath
                                                            .lastIndexOf("/") + 1);
                                }
                                showProgress(R.string.cloud_refresh,
                                        R.style.Theme_progress_dialog);
                                // fileItems is copied under the class lock, and the copy is given
                                // to LoadFileListTask as its working list, so the worker does not
                                // touch the live list.
                                synchronized (CloudFileBrowser.class) {
                                    ArrayList<HM_CloudFileItem> items = new ArrayList<HM_CloudFileItem>();
                                    items.clear();
                                    for (HM_CloudFileItem item3 : fileItems) {
                                        items.add(item3);
                                    }
                                    AppCore.getInstance()
                                            .getThreadManager()
                                            .execute(
                                                    new LoadFileListTask(
                                                            activeServer,
                                                            item,
                                                            false,
                                                            items));
                                }
                            } else {
                                // At the root, back returns to the sign-in view only for a
                                // connected account; otherwise false lets the activity handle the
                                // key.
                                LogUtil.log("fx_cloud", "返回键返回到初始化页面");
                                if (!AppCore
                                        .getInstance()
                                        .getConnectAccount()
                                        .isConnected()) {
                                    return false;
                                }
                                applyState(0);
                                LogUtil.log("fx_cloud", "状态改变21");
                            }
                            return true;
                        }else if (accountStatus == 3) {
                            applyState(2);
                            LogUtil.log("fx_cloud", "状态改变23");
                            return true;
                        }
                        return true;
                    }

                }
                return false;
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode,
                                         int resultCode, Intent data) {
            }

            @Override
            public void onConfigurationChanged(Activity activity, Configuration configuration) {
            }

            @Override
            public void onLanguageChanged(Activity activity) {
            }

            @Override
            public boolean onPrepareOptionsMenu(Activity activity) {
                return false;
            }

            @Override
            public void onUserInteraction(Activity activity) {
            }
        };
        AppCore.getInstance().getHomeModule().addListener(this.keyListener);

        // When the stored cloud-state flag is set, the module registered under 全部文件 is created,
        // added and loaded if it is not registered yet.
        boolean bBoolean = AppCore
                .getInstance()
                .getPreferences()
                .getBoolean(
                        HomeStateKeys.cloudStateKey(), STATE_PREF_KEY, false);
        if (bBoolean) {
            HomeStateKeys.enableCloudState = bBoolean;
            AppModule action = AppCore.getInstance().findModule(
                    "全部文件");
            if (action == null) {
                action = new ZalteroCloudAccess();
                AppCore.getInstance().addModule(action);
                action.loadModule();
            }
        }

        AppCore.getInstance().getEventManager().addListener(new DocListener() {
            @Override
            public void onPageRangeInserted(DM_Document doc, int startPageIndex,
                                            int endPageIndex) {
                AppCore.getInstance().getSettings().setModified(false);
            }

            @Override
            public void onPageRangeRemoved(DM_Document doc, int startPageIndex,
                                           int endPageIndex) {
                // Only documents under the cloud Tmp tree, with at least provider and user
                // folders, can trigger a save-back.
                if (doc == null || doc.getDocumentInfo() == null
                        || StringUtil2.isEmpty(doc.getDocumentInfo().filePath))
                    return;

                if (!isNestedTmpPath(doc.getDocumentInfo().filePath)) {
                    return;
                }
                // Security type 2 relies only on the settings flag and the already resolved
                // openedFileServer. Other types look up the server by file name and user id, and
                // upload when either the document or the settings are marked modified.
                if(doc.getSecurityType() == 2) {
                    if((AppCore.getInstance().getSettings().isModified() ) && openedFileServer != null) {
                        addSaveTask(doc.getDocumentInfo().filePath);
                    }
                }else{
                    // getFileNameFromPath yields the provider folder of the path, and the account
                    // is looked up by that provider and the connected user id.
                    openedFileServer = queryServer(getFileNameFromPath(doc
                                    .getDocumentInfo().filePath),
                            AppCore.getInstance().getConnectAccount().getUserId());
                    if (doc.isModified() || AppCore.getInstance().getSettings().isModified()) {
                        if (openedFileServer == null)
                            return;
                        addSaveTask(doc.getDocumentInfo().filePath);
                    }
                }
            }

            @Override
            public void onDocWillSave(DM_Document doc) {
            }

            @Override
            public void onDocSaved(DM_Document doc) {
            }

            @Override
            public void onDocReleased(DM_Document doc) {

            }

            @Override
            public void onPageRemoved(DM_Document doc, int pageIndex) {

            }

            @Override
            public void onPageRangeUpdated(DM_Document doc, int startPageIndex,
                                           int endPageIndex, int page_filter_delay) {

            }

            @Override
            public void onPageAdded(DM_Document doc, int pageIndex) {

            }

            @Override
            public void onDocOpened(DocumentSettings settings) {

            }

            @Override
            public void onDocClosed(DM_Document doc) {
            }

            @Override
            public void onDocAttached(DM_Document doc) {

            }

            @Override
            public void onDocRangeChanged(DocumentSettings settings,
                                          int startPageIndex, int endPageIndex) {

            }

            @Override
            public void onDocPrepared(DM_Document doc) {
            }

            @Override
            public void onDocLoaded(DM_Document doc) {
            }
        });
        // Loaded last, so the first applySort uses the saved order.
        loadSortPrefs();
    }

    /**
     * Removes the key and lifecycle listeners registered in loadHomeModule.
     */
    @Override
    public void unloadHomeModule(Context paramContext) {
        AppCore.getInstance().getHomeModule().removeListener(this.keyListener);
        AppCore.getInstance().getHomeModule()
                .removeLifecycleListener(this.lifecycleListener);
    }

    /**
     * The queue is reloaded from the task table only while taskCount is 0, so a batch still being
     * counted down by taskHandler is not replaced.
     */
    @Override
    public void onActivated() {
        if (taskCount == 0) {
            loadTasksFromDb();
        }

        // The floating upload image is shown in the list state, and always on a pad.
        if (accountStatus == 2 || AppCore.getInstance().getDisplay().isPad()) {
            this.cloudView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * initToolbar runs first because the bar is filled with items it creates.
     */
    private void initBottomBar(Context paramContext) {
        context = paramContext;
        initToolbar(paramContext);
        if (bottomBar == null) {
            bottomBar = new TB_ButtonBar(paramContext);
            if (AppCore.getInstance().getDisplay().isPad()) {
                bottomBar.setFullWidthMode(true);
            } else {
                bottomBar.setButtonInterval(paramContext
                        .getResources()
                        .getDimensionPixelSize(
                                AppResource.resolveResourceId(
                                        AppResource.R2.dimen,
                                        "rd_bottombar_button_space",
                                        R.dimen.rd_bottombar_button_space)));
            }
            bottomBar.addItem(downloadButton2,
                    ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(refreshButton,
                    ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(addToolbar,
                    ITB_BaseBar.TB_Position.Position_CENTER);
        }
    }

	/** 当home整个退出的时候 **/
	@Override
	public boolean onWillDestroy() {
		// With a task still set and an activity present, leaving is confirmed by dialog: OK clears
		// the access token and finishes the activity, Cancel sets canExit to true. Otherwise the
		// queue is saved on the first call or whenever canExit is false, and canExit becomes
		// false. canExit is returned either way; e.g. a first call with no task saves and returns
		// false.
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
			if(canExit == false || hasCheckedExit == false){
				saveTasks();
			}
			canExit = false;
		}
		hasCheckedExit = true;
		return canExit;
	}

	/**
	 * Creates each toolbar item only once but sets its image, text and listener on every call, so
	 * calling it again only rebinds. The bottom bar is built last, from three of these items.
	 */
	private void initToolbar(final Context context) {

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
		v.setLayoutParams(new ViewGroup.LayoutParams(com.ralderia.app.AppCore.getInstance().getDisplay().dpToPx(1), com.ralderia.app.AppCore.getInstance().getDisplay().dpToPx(24)));
		v.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
		divider.setContentView(v);

		if (mSortItem == null) {
			mSortItem = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		mSortItem.setTextColor(context.getResources().getColor(R.color.ui_color_white));
		mSortItem.setTextSize(com.ralderia.app.AppCore.getInstance().getDisplay().pxToSp(context.getResources().getDimensionPixelOffset(AppResource.resolveResourceId(R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));

		if (addServerButton == null) {
			addServerButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		addServerButton.setText(AppResource.getStringRes(context, "cloud_add_server",R.string.cloud_add_server));
		addServerButton.setTextColor(Color.WHITE);
		addServerButton.setTextSize(com.ralderia.app.AppCore.getInstance().getDisplay().pxToSp(context.getResources().getDimensionPixelOffset(AppResource.resolveResourceId(R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
		addServerButton.setImageResource(AppResource.resolveResourceId(R2.drawable, "cloud_back", R.drawable._30500_cloud_back));
		addServerButton.setRelation(12);
		addServerButton.setInterval(com.ralderia.app.AppCore.getInstance().getDisplay().dpToPx(20));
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
		backupButton.setTextSize(com.ralderia.app.AppCore.getInstance().getDisplay().pxToSp(context.getResources().getDimensionPixelOffset(AppResource.resolveResourceId(R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
		// The task-list icon shows the new-task variant when the stored flag says tasks were added
		// since the list was last opened.
		boolean isNeedShow =AppCore.getInstance().getPreferences().getBoolean(HomeStateKeys.newTaskKey(), haveNewTaskKey, false);
		if(taskListButton ==null){
			taskListButton = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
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
				// Acts on the first selected entry; onSelectionChanged enables this item only when
				// exactly one entry is selected.
				final HM_CloudFileItem item = (HM_CloudFileItem) fileBrowser.getSelectedItems().get(0);
				AlertDialog.Builder builder = new AlertDialog.Builder(AppCore.getInstance().getHomeModule().getActivity());
				builder.setItems(new String[] { context.getString(R.string.cloud_share_mail), context.getString(R.string.cloud_share_clip) }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						showProgress(R.string.cloud_share, R.style.Theme_progress_dialog);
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
				try{
					// All selected entries are passed to deleteDialog with the bulk wording;
					// exceptions while collecting them are only logged.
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

				// The toast and the switch of downloadIdle to false come before the animation
				// guard, so a click during the animation still flips the direction to downloads
				// without queueing anything.
				AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("string_zaltero_cloud_downloading_tip", R.string.string_zaltero_cloud_downloading_tip));
				
				downloadIdle = false;
				List<FileItem> items = fileBrowser.getSelectedItems();
				if(!canAnimate){
					return;
				}
				animateToToolbar(downloadButton2.getContentView());
				for (int i = 0; i < items.size(); i++) {
					HM_CloudFileItem item = (HM_CloudFileItem) items.get(i);

					// One download task (type 0) per selected entry. Its local path is the
					// provider id followed by the remote path, and its account fields come from
					// activeServer.
					CloudTask task = new CloudTask(0, activeServer.file.getName(), activeServer.file.getProviderId() + item.path, item.path, CloudFormatUtil.formatTime(item.lastModifyTime), item.ID, item.sizel, activeServer.serverId, activeServer.parentId, activeServer.path, activeServer.size, item.eTag, 0);
					// taskId is filled from the class-wide counter nextTaskId, so each queued
					// task gets a number one higher than the last: the first click's tasks get 1,
					// 2, 3 and the next click continues at 4.
					task.taskId = nextTaskId++;
					taskList.add(task);
				}
				saveTasks();
				
				// A task is started only when none is running; otherwise the new entries wait
				// until taskHandler reaches them.
				if (currentTask == null){
					currentTask = nextPendingTask(0);
					if (currentTask == null){
						return;
					}else{
						// A fresh CloudTask is built from the fields of the pending one, so the
						// object that gets run is always new; taskId is copied by hand because
						// the constructor does not take it.
						CloudTask copy = new CloudTask(currentTask.actionType, currentTask.providerName, currentTask.localPath, currentTask.path, currentTask.modifyTime, currentTask.fileId, currentTask.fileSize, currentTask.accountId, currentTask.accountKey, currentTask.accountToken, currentTask.serverName, currentTask.eTag, currentTask.mode);
						copy.taskId = currentTask.taskId;
						if (currentTask != null){
							currentTask.cancel(true);
						}
						currentTask = copy;
						currentTask.finished = true;
						LogUtil.log("fx_cloud", "循环运行了333333"+taskCount);
						currentTask.setCallbacks(taskHandler, taskListener);
						selectedIndex = 0;
						// Here the account id becomes the connected account's id. The copy is
						// handed to the thread manager only when that id is non-empty.
						currentTask.accountId = AppCore.getInstance().getConnectAccount().getAccountId();
						if(StringUtil2.isNotEmpty(currentTask.accountId)){
							AppCore.getInstance().getThreadManager().execute(currentTask);
						}
					}
				}
			}

		});

		if (mRenameItem == null) {
			mRenameItem = new ToolbarItem(com.ralderia.app.AppCore.getInstance().getAppContext());
		}

		
		// This item switches the list into multi-select.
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
					// The new-folder dialog opens only outside the sign-in state and with a
					// network; exceptions while building it are swallowed.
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
		// This item reloads the folder on screen.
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
		// The upload image sits 16 dp from the bottom-right corner of its parent.
		cloudView.setBackgroundResource(AppResource.resolveResourceId(R2.drawable , "cloud_upload_pad" , R.drawable._30500_cloud_upload_pad));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = com.ralderia.app.AppCore.getInstance().getDisplay().dpToPx(16);
		params.bottomMargin = com.ralderia.app.AppCore.getInstance().getDisplay().dpToPx(16);
		cloudView.setLayoutParams(params);
		cloudView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Repeated taps are ignored. If opening the picker throws, an error toast is shown
				// instead.
				if ( AppUtil.isRepeatedClick() ) {
					return;
				}
				try{
					showUploadDialog(true);
				}catch (Exception e){
					AppCore.getInstance().getToast().showToast(context.getResources().getString(R.string.string_zaltero_cloud_upload_file_error));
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
				// The search dialog works on the entries of the folder on screen.
				final CloudFileDialog dialog = new CloudFileDialog();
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
		// Created once; showMoreMenu refreshes its rows for the active provider each time.
		if(fileDialog == null){
			fileDialog = new MorePopupMenu(com.ralderia.app.AppCore.getInstance().getAppContext());
		}
		
		// Tablets get full-width buttons; phones get a fixed spacing from the dimension resource.
		if (bottomBar == null) {
			bottomBar = new TB_BottomBar(context);
			if (com.ralderia.app.AppCore.getInstance().getDisplay().isTablet()) {
				bottomBar.setFullWidthMode(true);
			} else {
				bottomBar.setButtonInterval(context.getResources().getDimensionPixelSize(AppResource.resolveResourceId(R2.dimen, "rd_bottombar_button_space", R.dimen.rd_bottombar_button_space)));
			}

		
			bottomBar.addItem(downloadButton2, ITB_BaseBar.TB_Position.Position_CENTER);
			bottomBar.addItem(refreshButton, ITB_BaseBar.TB_Position.Position_CENTER);
			bottomBar.addItem(addToolbar, ITB_BaseBar.TB_Position.Position_CENTER);
		}
		

	}

	/**
	 * Refreshes the popup rows for the active provider's name and shows it under the more button.
	 * Each row tap closes the popup first and then runs the action its id selects.
	 */
	private void showMoreMenu() {
		fileDialog.updateItems(activeServer.file.getName());
		fileDialog.setOnItemClickListener2(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				fileDialog.dismiss();
				// The rows are told apart by their title, the id the menu gives them.
				if (id == R.string.cloud_toolbar_more_upload) {
					showUploadDialog(true);
				}else if(id== R.string.cloud_toolbar_more_sync){
					refreshList(false);
				}else if(id == R.id.hm_popup_tasklist){
					showTaskList();
					listVisible = true;
				}
				else if(id == R.string.fm_new_folder){
					createFolderDialog().show();
				}else if (id == R.string.fm_search) {
					final CloudFileDialog dialog = new CloudFileDialog();
					dialog.setItems(fileItems);
					dialog.showSearch();
				}else if (id == R.string.fm_menu_sort){
					showSortMenu(com.ralderia.app.AppCore.getInstance().getAppContext()); 
				}else if (id==R.string.fx_string_topbar_multiselect){
					applyState(3);
					LogUtil.log("fx_cloud", "状态改变26");
				}

			}
		});
		fileDialog.showAsDropDown(browseToolbar.getContentView());
	}

	/**
	 * Reads every stored account row into a CloudEntry, skipping rows whose provider is not
	 * registered. The cursor is closed before returning.
	 */
	private List<CloudEntry> loadServers() {
		List<CloudEntry> entries = new ArrayList<CloudEntry>(0);
		Cursor cursor = com.ralderia.app.AppCore.getInstance().getDatabaseHelper().query("cloud_zaltero_net_server", null, null, null, null, null, null);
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
			// saveAccount never writes the column read into path, so for its rows path falls back
			// to title, the stored user_id.
			if(entry.path == null){
				entry.path = entry.title;
			}
			// If this row is the account being browsed, activeServer is replaced by the fresh
			// entry and given the connected account id.
			if(activeServer != null && activeServer.path.equals(entry.path)){
				activeServer = entry;
				activeServer.serverId = com.ralderia.app.AppCore.getInstance().getConnectAccount().getAccountId();
			}
			// Rows of providers that are not registered are dropped. After keepAllFilesProvider,
			// that means any provider not named 全部文件.
			if(entry.file==null){
				continue;
			}else{
				entries.add(entry);
			}
		}
		cursor.close();
		return entries;
	}


	/**
	 * Returns mSortLayout, the container of the searching animation. The result is null before
	 * buildInitView has created it, or when starting the animation throws. Callers set its
	 * visibility directly.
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
		// Builds the sign-in view once and puts it into the container in place of whatever was
		// there. In picker mode the login layout is shown and the login status checked; otherwise
		// the footer layout is shown.
		this.context = context;

		if (bottomBarLayout != null) {
			// The bottom bar belongs to multi-select, so it is hidden in the sign-in view.
			bottomBarLayout.setVisibility(View.GONE);
		}
		if (initView == null) {
			initView = (RelativeLayout) View.inflate(context, R.layout._30500_cloud_foxitnet_initview, null);
			initView.setClickable(true);
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			initView.setLayoutParams(rp);

			//登陆ing
			mSortLayout = (RelativeLayout) initView.findViewById(R.id._30500_cloud_foxitnet_iniview_loading);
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
					// With a stored access token the tap only shows a message. Otherwise a login
					// starts unless one is pending.
					String token = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
					if (StringUtil2.isNotEmpty(token)) {
						AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("fx_string_newuser_only",R.string.fx_string_newuser_only));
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
												// saveAccount keeps the email as user_id, so the
												// account is then found by comparing path with the
												// email. A failure clears the token and shows the
												// sign-in view.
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
						// activeServer is chosen at once from the accounts already loaded,
						// independent of the login just started.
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
			// Same sign-in as the mLoginText handler above.
			hintView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtil.isRepeatedClick()){
						return;
					}
					String token = AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
					if (StringUtil2.isNotEmpty(token)) {
						AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("fx_string_newuser_only",R.string.fx_string_newuser_only));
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

		if (initView != null && initView.getParent() == null) {
			if (containerLayout != null) {
				if (containerLayout.getChildCount() > 0) {
					containerLayout.removeAllViews();
				}
				containerLayout.addView(initView);
			}
		}
		if (selectDialog != null && selectDialog.isShowing()) {
			AppCore.getInstance().getConnectAccount().checkLoginStatus();
			mFooterLayout.setVisibility(View.GONE);
			mLoginLayout.setVisibility(View.VISIBLE);
		} else {
			mFooterLayout.setVisibility(View.VISIBLE);
			mLoginLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public List<CloudEntry> getItems() {
		accountList = loadServers();
		return accountList;
	}

	/**
	 * 清除指定服务商的账户信息
	 */
	@Override
	public void onItemClick(int index) {
		// Removes the stored account at index; picker mode ignores the click. The row is matched
		// by provider name and a key, which is path, or title for two other provider names. For
		// 全部文件 the provider cache and the account module are cleared as well.
		if (selectDialog != null && selectDialog.isShowing()) {
			return;
		}
		String serverName = accountList.get(index).file.getName();
		String key = accountList.get(index).path;
		if (accountList.get(index).file.getName().equals("OneDrive Business") || accountList.get(index).file.getName().equals("Google Drive")) {
			key = accountList.get(index).title;
		}
		if (accountList.get(index).file.getName().equals("全部文件")) {
			accountList.get(index).file.clearCache();
			ZalteroAccountModule mZalteroAccountModule = (ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount");
			mZalteroAccountModule.clearAccount();
		}
		Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("cloud_zaltero_net_server", null, "servername = ? AND user_id = ?", new String[]{serverName, key}, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			ContentValues cv = new ContentValues();
			cv.put("_id", String.valueOf(serverId));
			AppCore.getInstance().getDatabaseHelper().deleteRow("cloud_zaltero_net_server", cv);
			cursor.close();
			//这里同时也要删除UI界面上相对应的item
			for (int i = 0; i < taskList.size(); i++) {
				// Type 2 entries are kept; other entries are dropped when their account key and
				// provider name both match the removed account.
				if (taskList.get(i).actionType != 2) {
					if (taskList.get(i).accountToken.equals(key)) {
						if(taskList.get(i).providerName.equals(serverName)){
							if (taskList.get(i).finished == true) {
								selectedIndex = 1;
								if (progressBars.size() > 0) {
									progressBars.remove(i);
									mTextViews.remove(i);
								}
							}
							taskList.remove(i);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isInSelectMode() {
		return selectDialog != null && selectDialog.isShowing();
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
		// Same removal as onItemClick, applied to every stored account of the provider named 全部文件.
		for (CloudEntry server : accountList) {
			if (server.file.getName().equals("全部文件")) {
				String serverName=server.file.getName();
				String key=server.path;
				Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("cloud_zaltero_net_server", null, "servername = ? AND user_id = ?", new String[] {serverName,key}, null, null, null);
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					ContentValues cv = new ContentValues();
					cv.put("_id", String.valueOf(serverId));
					AppCore.getInstance().getDatabaseHelper().deleteRow("cloud_zaltero_net_server", cv);
					cursor.close();

					for (int i = 0; i < taskList.size(); i++) {
						if (taskList.get(i).actionType != 2) {
							if (taskList.get(i).accountToken.equals(key)) {
								if(taskList.get(i).providerName.equals(serverName)){
									if (taskList.get(i).finished == true) {
										selectedIndex = 1;
										if (progressBars.size() > 0) {
											progressBars.remove(i);
											mTextViews.remove(i);
										}
									}
									taskList.remove(i);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps one row per user: an existing row for the same user_id under 全部文件 is deleted before
	 * the new one is inserted. servername is always 全部文件, whatever the first argument. lastlog is
	 * the current time in year-month-day hour:minute:second form with a trailing space.
	 */
	private void saveAccount(String serverName, String accessToken, String backAccessToken) {
		if(!AppCore.getInstance().getDatabaseHelper().isOpen()){
			AppCore.getInstance().getDatabaseHelper().open();
		}
		// Tables are ensured before the query, so a fresh database also works.
		createTables();
		ContentValues cv = new ContentValues();
		cv.put("servername", "全部文件");
		cv.put("accesstoken", backAccessToken);
		cv.put("refreshtoken", "");
		cv.put("user_id",accessToken);
		cv.put("lastlog", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis())));
		Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("cloud_zaltero_net_server", null, "servername = ? AND user_id = ?", new String[]{"全部文件", accessToken}, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			AppCore.getInstance().getDatabaseHelper().delete("cloud_zaltero_net_server", "_id", new String[]{String.valueOf(serverId)});
		}
		AppCore.getInstance().getDatabaseHelper().insert("cloud_zaltero_net_server", cv);
		cursor.close();

	}

	private void openAccount(CloudEntry entry) {
		// The progress dialog is shown before loading. While it shows, onItemClick does nothing.
		showProgress(R.string.fx_string_apk_update_progress_msg, R.style.Theme_progress_dialog);
		try {
			activeServer = entry;
			// serverId comes from the connected account rather than the stored row.
			activeServer.serverId = AppCore.getInstance().getConnectAccount().hideProgress();
			// Listing starts at the root, with both path forms set to a single slash.
			HM_CloudFileItem item = new HM_CloudFileItem();
			item.path = "/";
			item.encodePath = "/";

			String name = activeServer.file.getName();
			String path = item.path;
			LogUtil.log("fx_cloud", "进入网盘的时候当前的path地址getDisplayName" + name);
			LogUtil.log("fx_cloud", item.encodePath + "encodePath" + "进入网盘的时候当前的path地址path" + path);
			LogUtil.log("fx_cloud", "进入网盘的时候当前的userId" + activeServer.path);
			LogUtil.log("fx_cloud", item.encodePath + "encodePath" + "进入网盘的时候当前的userToken" + activeServer.serverId);
			synchronized (CloudFileBrowser.class) {
				ArrayList<HM_CloudFileItem> items = new ArrayList<>();
				items.clear();
				for (HM_CloudFileItem i : fileItems) {
					items.add(i);
				}
				AppCore.getInstance().getThreadManager().execute(new LoadFileListTask(activeServer, item, false, items));
			}

			// lastlog of the account's row, found by provider name and title, is set to now. If no
			// row matches, the thrown exception is swallowed; the listing has already been started
			// by then.
			Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("cloud_zaltero_net_server", null, "servername = ? AND user_id = ?", new String[]{activeServer.file.getName(), activeServer.title}, null, null, null);
			cursor.moveToFirst();
			int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
			java.util.Date curDate = new Date(System.currentTimeMillis());
			String date_s = simpleDateFormat.format(curDate);
			ContentValues cv = new ContentValues();
			cv.put("lastlog", date_s);
			String[] serverIdS = new String[]{String.valueOf(serverId)};
			AppCore.getInstance().getDatabaseHelper().update("cloud_zaltero_net_server", cv, "_id", serverIdS);
			cursor.close();
		} catch (Exception e) {
		}
	}

	@Override
	public CloudProvider getProvider(String name) {
		// Returns the first registered provider with that name, or null.
		for (CloudProvider n : delegates) {
			if (n.getName().equals(name)) {
				return n;
			}
		}
		return null;
	}

	@Override
	public boolean connect(CloudProvider provider) {
		// Every connect is followed by keepAllFilesProvider(), which may prune the delegate list right
		// after adding.
		boolean b = delegates.add(provider);
		keepAllFilesProvider();
		return b;
	}

	@Override
	public boolean disconnect(CloudProvider provider) {
		return delegates.remove(provider);
	}


    // 只保留“全部文件”的云服务
    private void keepAllFilesProvider() {
        // Order and duplicates of the kept providers are preserved; only the name filter applies.
        ArrayList<String> names = new ArrayList<String>();
        names.add("全部文件");
        List<CloudProvider> kept = new ArrayList<CloudProvider>();
        for (int i = 0; i < names.size(); i++) {
            for (int k = 0; k < delegates.size(); k++) {
                if (names.get(i).equals(delegates.get(k).getName())) {
                    kept.add(delegates.get(k));
                }
            }
        }
        delegates.clear();
        delegates.addAll(kept);
    }

    // 创建云账户表和云任务表
    private void createTables() {
        // Other methods read both tables by column position, counting from 1, so these lists must
        // keep their order. In the account table servername is at 1 and unique_id at 7. In the
        // task table isUpload is at 1, ViewID at 8, user_id at 11 and isFinish at 14.
        ArrayList<DbColumn> columns = new ArrayList<DbColumn>();
        columns.add(new DbColumn("servername", "VARCHAR"));
        columns.add(new DbColumn("accesstoken", "VARCHAR"));
        columns.add(new DbColumn("accesssecret", "VARCHAR"));
        columns.add(new DbColumn("user_id", "VARCHAR"));
        columns.add(new DbColumn("lastlog", "VARCHAR"));
        columns.add(new DbColumn("refreshtoken", "VARCHAR"));
        columns.add(new DbColumn("unique_id", "VARCHAR"));
        AppCore.getInstance().getDatabase().createTable("cloud_zaltero_net_server", columns);
        columns.clear();
        columns.add(new DbColumn("isUpload", "INTEGER"));
        columns.add(new DbColumn("serverName", "VARCHAR"));
        columns.add(new DbColumn("localPath", "VARCHAR"));
        columns.add(new DbColumn("serverPath", "VARCHAR"));
        columns.add(new DbColumn("modifyTime", "VARCHAR"));
        columns.add(new DbColumn("ID", "VARCHAR"));
        columns.add(new DbColumn("size", "INTEGER"));
        columns.add(new DbColumn("ViewID", "INTEGER"));
        columns.add(new DbColumn("accesstoken", "VARCHAR"));
        columns.add(new DbColumn("accesssecret", "VARCHAR"));
        columns.add(new DbColumn("user_id", "VARCHAR"));
        columns.add(new DbColumn("refreshtoken", "VARCHAR"));
        columns.add(new DbColumn("eTag", "VARCHAR"));
        columns.add(new DbColumn("isFinish", "INTEGER"));
        AppCore.getInstance().getDatabase().createTable("foxitnet_cloudtask", columns);
    }

    /**
     * Replaces the container's content with the file list. The list layout, path bar, select-all
     * box and list panel are built only on the first call. The upload image is then added in
     * landscape, and the list is re-sorted.
     */
    private void initView(Context context) {
        if (containerLayout != null) {
            containerLayout.removeAllViews();
        }
        if (fileListLayout == null) {
            fileListLayout = (RelativeLayout) View.inflate(context, R.layout._30500_cloud_filelist, null);

            cloudContent = (RelativeLayout) fileListLayout.findViewById(R.id.file_path);  //“网盘/文件夹”标题
            //加载列表的父布局，以便能够切换文件夹视图
            rootLayout = (RelativeLayout) fileListLayout.findViewById(R.id.file_list);
            localContent = (RelativeLayout) fileListLayout.findViewById(R.id.selecte_all_view);//全部按钮

            mSelectAllView = new HM_ViewHolder.AllSelectView(AppCore.getInstance().getAppContext());
            mSelectAllView.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileBrowser.toggleSelectAll();
                }
            });
            localContent.addView(mSelectAllView);

            mPathView = new HM_PathView(AppCore.getInstance().getAppContext());
            mPathView.setPathChangedListener(new HM_PathView.pathChangedListener() {
                @Override
                public void onPathChanged(String pathname) {

                    // The clicked path name is not used: any change moves to the parent of
                    // currentItem, cut back the same way as the back key does. At the root nothing
                    // is loaded.
                    if (!"/".equals(currentItem.encodePath)) {
                        HM_CloudFileItem item = new HM_CloudFileItem();
                        item.encodePath = currentItem.parentEncodePath;
                        item.path = currentItem.parentPath;


                        item.parentEncodePath = item.encodePath;
                        if (!"/".equals(item.parentEncodePath)) {
                            item.parentEncodePath = item.parentEncodePath.substring(0, item.parentEncodePath.lastIndexOf("/") - 1);
                            item.parentEncodePath = item.parentEncodePath.substring(0, item.parentEncodePath.lastIndexOf("/") + 1);
                        }
                        item.parentPath = item.path;
                        if (!"/".equals(item.parentPath)) {
                            item.parentPath = item.parentPath.substring(0, item.parentPath.lastIndexOf("/") - 1);
                            item.parentPath = item.parentPath.substring(0, item.parentPath.lastIndexOf("/") + 1);
                        }
                        showProgress(R.string.cloud_refresh, R.style.Theme_progress_dialog);
                        LoadFileListTask loadFileListTask;
                        synchronized (CloudFileBrowser.class){
                            ArrayList<HM_CloudFileItem> olditems = new ArrayList<HM_CloudFileItem>();
                            olditems.clear();
                            Iterator iterator = fileItems.iterator();
                            while (iterator.hasNext()){
                                HM_CloudFileItem filess = (HM_CloudFileItem) iterator.next();
                                olditems.add(filess);
                            }
                            loadFileListTask = new LoadFileListTask(activeServer, item, false, olditems);
                            AppCore.getInstance().getThreadManager().execute(loadFileListTask);
                        }
                    }else {
                       LogUtil.log("fx_cloud","状态改变29");
                    }
                }
            });

            fileBrowser = new FileListPanel(context, new FileBrowserListener() {
                @Override
                public List<HM_CloudFileItem> getFileItems() {
                    //取消重复的数据
                    LinkedHashSet<HM_CloudFileItem> hashSet = new LinkedHashSet<HM_CloudFileItem>(fileItems);
                    //Arraylist去掉重复的数据
                    hashSet.addAll(fileItems);
                    fileItems.clear();
                    fileItems.addAll(hashSet);
                    return fileItems;
                }

                @Override
                public void onItemClicked(View v, FileItem fileItem) {

                    //点开文件夹的时候，在在当前界面刷新
                    if (fileItem.type == 4112 || fileItem.type == 69648) {
                        // Entries of type 4112 or 69648 are listed in place. This check comes
                        // before the picker check, so folders open in picker mode as well.
                        showProgress(R.string.cloud_refresh, R.style.Theme_progress_dialog);
                        LoadFileListTask loadFileListTask;
                        synchronized (CloudFileBrowser.class){
                            ArrayList<HM_CloudFileItem> olditems = new ArrayList<HM_CloudFileItem>();
                            olditems.clear();
                            Iterator iterator = fileItems.iterator();
                            while (iterator.hasNext()){
                                HM_CloudFileItem filess = (HM_CloudFileItem) iterator.next();
                                olditems.add(filess);
                            }
                            loadFileListTask = new LoadFileListTask(activeServer, (HM_CloudFileItem) fileItem, false, olditems);
                            AppCore.getInstance().getThreadManager().execute(loadFileListTask);
                        }
                        return;
                    }

                    if (selectDialog != null && selectDialog.isShowing())
                        return;

                    // Type 69633 entries under 全部文件 go to the provider's browse. Other files open
                    // their local copy if it exists, or show a toast asking to download.
                    if (fileItem.type == 69633 && activeServer.file.getName().equals("全部文件")) {
                        allFilesFlag = true;
                        activeServer.file.browse(fileItem, activeServer, null, null);
                    } else {
                        //判断本地是否有这个文件,没有就提示用户去下载
                        HM_CloudFileItem fileItem2 = (HM_CloudFileItem) fileItem;
                        // currentFile, currentFolderCopy and openedFileServer are copied before the
                        // path check so they survive later list reloads. openedFileServer takes its
                        // fields from activeServer.
                        currentFile = new HM_CloudFileItem(fileItem2);
                        currentFolderCopy = new HM_CloudFileItem(currentItem);
                        openedFileServer = new CloudEntry();
                        openedFileServer.file = activeServer.file;
                        openedFileServer.title = activeServer.title;
                        openedFileServer.serverId = activeServer.serverId;
                        openedFileServer.parentId = activeServer.parentId;
                        openedFileServer.size = activeServer.size;
                        openedFileServer.path = activeServer.path;
                        String filePath = activeServer.path;
                        if (activeServer.file.getName().equals("全部文件")){
                            filePath = activeServer.title;
                        }
                        fileClicked = true;
                        // Local copy path: cloudDir, Tmp, the provider name, the account key and
                        // the remote path. Under 全部文件 it uses activeServer.path with the entry's
                        // parent path and name, e.g. Tmp/全部文件/user/docs/a.pdf for a.pdf in /docs/.
                        String str = cloudDir + "Tmp/" + activeServer.file.getName() + "/" + filePath + fileItem2.path;
                        if (activeServer.file.getName().equals("全部文件")){
                            str = cloudDir + "Tmp/" + activeServer.file.getName() + "/" + activeServer.path + fileItem2.parentEncodePath + fileItem2.name;
                        }
                        if (new File(str).exists()) {
                            AppCore.getInstance().getHomeModule().openDocument(str);
                        } else {
                            AppCore.getInstance().getToast().showToast(CloudFileBrowser.this.context.getResources().getString(R.string.string_zaltero_cloud_open_file));
                        }
                        LogUtil.log("fx_cloud","点击云文档列表的时候"+str);
                    }
                }


                @Override
                public void onSelectionChanged(boolean isAllSelect, int selectFolderNum, int selectFileNum, boolean isEditMode) {
                    // Share needs exactly one entry, download needs files only, and delete needs
                    // at least one entry. For example, two selected files enable download and
                    // delete but not share.
                    mSelectAllView.getCheckBox().setChecked(isAllSelect);
                    //设置选择的文件夹和文件的数量
                    int num = selectFileNum + selectFolderNum;
                    mSortItem.setText(num + "");
                    if (num == 1) {
                        refreshButton.setEnable(true);
                    } else refreshButton.setEnable(false);

                    if (selectFolderNum == 0 && selectFileNum != 0) {
                        downloadButton2.setEnable(true);
                    } else downloadButton2.setEnable(false);

                    if (num == 0) {
                        addToolbar.setEnable(false);
                    } else {
                        addToolbar.setEnable(true);
                    }
                }

                @Override
                public void onPathChanged(String path) {

                }

            });
            fileBrowser.setFileListener(mFileListener);
            cloudContent.addView(mPathView.getContentView());
            rootLayout.addView(fileBrowser.getContentView());
        }
        containerLayout.addView(fileListLayout);

        if (AppCore.getInstance().getDisplay().isLandscape()) {
            // 当前是横屏的时候

            if (cloudView.getParent() == null) {
                containerLayout.addView(cloudView);
            }
            if (selectDialog != null && selectDialog.isShowing()) {
                cloudView.setVisibility(View.GONE);
            } else {
                cloudView.setVisibility(View.VISIBLE);
            }
        }
        applySort();
    }


    // 显示等待框
    private void showProgress(int msgid, int style) {
        // Falls back from the home activity to the current activity holder for a window, and
        // dismisses any previous spinner. The spinner can be cancelled only in the sign-in state
        // or while the hint is visible, never in picker mode. It is shown only when this page is
        // current or the picker is open. Exceptions are swallowed.
        try {
            if (activity == null)
                activity = AppCore.getInstance().getHomeModule().getActivity();
            if (activity == null)
                activity = CurrentActivityHolder.getInstance().getActivity();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (selectDialog != null && selectDialog.isShowing()) {
                progressDialog = new ProgressDialog(activity, R.style.Theme_progress_dialog_full);
            } else {
                progressDialog = new ProgressDialog(activity, style);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (accountStatus != 0 && !(hintView != null && hintView.getVisibility() == View.VISIBLE)) {
                progressDialog.setCancelable(false);
            } else {
                progressDialog.setCancelable(true);
            }
            if (selectDialog != null && selectDialog.isShowing()) {
                progressDialog.setCancelable(false);
            }
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(context.getString(msgid));
            if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof CloudFileBrowser || (selectDialog != null && selectDialog.isShowing())) {
                progressDialog.show();
            }
        } catch (Exception e) {

        }
    }


    private void refreshListView() {
        // Acts only in states 2 and 3. With no entries, emptyText fills the list area; otherwise
        // the panel is put back and initView rebuilds the page.
        if (accountStatus == 2 || accountStatus == 3) {
            LogUtil.log("fx_cloud_filesize", "当前文件列表的大小" + fileItems.size());
            if (fileItems != null && fileItems.size() <= 0) { //没有文件,就显示空文件提示
                if (rootLayout != null && rootLayout.getParent() != null) {
                    rootLayout.removeAllViews();
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                rootLayout.addView(emptyText, params);
            } else {
                if (rootLayout != null && rootLayout.getParent() != null) {
                    rootLayout.removeAllViews();
                    rootLayout.addView(fileBrowser.getContentView());
                }
                initView(context);
            }
        }
    }


    private void dismissProgressAndRefresh() {

        // Closes the spinner while the window is still alive, then redraws the list. Each of the
        // request handlers finishes through here.
        if (activity == null) {
            activity = AppCore.getInstance().getHomeModule().getActivity();
        }
        if (activity == null)
            activity = CurrentActivityHolder.getInstance().getActivity();
        if (progressDialog != null && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        refreshListView();
    }

    /**
     * Top bar of the sign-in state: just the title. In picker mode it shows a hidden back button,
     * a fixed title and, for an account that is not connected, the sort item.
     */
    private void updateToolBar() {
        if (leftToolbar != null) {
            leftToolbar.removeAllItems();
        }
        if (selectDialog != null && selectDialog.isShowing()) {//如果是选择模式，设置按钮样式
            backupButton.setText("选择保存位置");
            leftToolbar.addItem(backButton, ITB_BaseBar.TB_Position.Position_LT);
            backButton.getContentView().setVisibility(View.INVISIBLE);
            if (AppCore.getInstance().getConnectAccount().isConnected()) {
                leftToolbar.addItem(backupButton, ITB_BaseBar.TB_Position.Position_CENTER);
            } else {

                leftToolbar.addItem(backupButton, ITB_BaseBar.TB_Position.Position_CENTER);
                leftToolbar.addItem(cancelButton, ITB_BaseBar.TB_Position.Position_RB);
            }
        } else {
            backupButton.setText(AppResource.getStringRes(context, "cloud_modeltitle", R.string.cloud_modeltitle));
            leftToolbar.addItem(backupButton, ITB_BaseBar.TB_Position.Position_LT);

            if (localContent != null)
                localContent.setVisibility(View.GONE);
        }
        if (bottomBarLayout != null)
            bottomBarLayout.setVisibility(View.GONE);
    }

    /**
     * Top bar of the list state. Landscape puts sort, new folder, task list and the upload-title
     * item on the right; portrait puts new folder, task list and the more button.
     */
    private void resetToolBar() {
        leftToolbar.removeAllItems();
        if (selectDialog != null && selectDialog.isShowing()) {//如果是选择模式，设置按钮样式
            backupButton.setText("选择保存位置");
            leftToolbar.addItem(backButton, ITB_BaseBar.TB_Position.Position_LT);
            backButton.getContentView().setVisibility(View.INVISIBLE);
            if (AppCore.getInstance().getConnectAccount().isConnected()) {
                leftToolbar.addItem(backupButton, ITB_BaseBar.TB_Position.Position_CENTER);
            } else {

                leftToolbar.addItem(backupButton, ITB_BaseBar.TB_Position.Position_CENTER);
                leftToolbar.addItem(cancelButton, ITB_BaseBar.TB_Position.Position_RB);
            }
        } else {

            leftToolbar.addItem(backupButton, ITB_BaseBar.TB_Position.Position_LT);

            if (AppCore.getInstance().getDisplay().isLandscape()) {
                // 横屏时按钮分布在右边
                leftToolbar.addItem(cancelButton, ITB_BaseBar.TB_Position.Position_RB);
                leftToolbar.addItem(uploadButton, ITB_BaseBar.TB_Position.Position_RB);
                leftToolbar.addItem(taskListButton, ITB_BaseBar.TB_Position.Position_RB);
                activeServer.file.getName().equals("全部文件");
                leftToolbar.addItem(deleteButton, ITB_BaseBar.TB_Position.Position_RB);
            } else { // portrait
                leftToolbar.addItem(uploadButton, ITB_BaseBar.TB_Position.Position_RB);
                leftToolbar.addItem(taskListButton, ITB_BaseBar.TB_Position.Position_RB);
                leftToolbar.addItem(browseToolbar, ITB_BaseBar.TB_Position.Position_RB);
            }

        }

        localContent.setVisibility(View.GONE);
        bottomBarLayout.setVisibility(View.GONE);
    }


    /**
     * Top bar of multi-select: back, a divider and the selection count on the left, the task list
     * on the right. The select-all box and bottom bar are shown, and the count starts at 0.
     */
    private void showSelectionToolBar() {
        localContent.setVisibility(View.VISIBLE);
        bottomBarLayout.setVisibility(View.VISIBLE);
        leftToolbar.removeAllItems();
        leftToolbar.addItem(backButton2, ITB_BaseBar.TB_Position.Position_LT);
        leftToolbar.addItem(divider, ITB_BaseBar.TB_Position.Position_LT);
        leftToolbar.addItem(mSortItem, ITB_BaseBar.TB_Position.Position_LT);
        leftToolbar.addItem(taskListButton, ITB_BaseBar.TB_Position.Position_RB);
        mSortItem.setText("0");

        if (AppCore.getInstance().getDisplay().isLandscape()) {
            cloudView.setVisibility(View.GONE);
        }
    }


    /**
     * Raises the number in the last parentheses. Example: Doc(3) has ( at 3 and ) at 5, so the 3
     * is parsed and the result is Doc( plus 4 plus ), i.e. Doc(4). A non-number such as Doc(x)
     * gives Doc(x)(1).
     */
    private String incrementName(String cur) {
        int start = cur.lastIndexOf('(');
        int end = cur.lastIndexOf(')');
        int num = 0;
        try {
            num = Integer.parseInt(cur.substring(start + 1, end));
        } catch (NumberFormatException e) {
            // new foldername, return directly
            return cur + "(1)";
        }

        // existing number
        num++;
        String base = cur.substring(0, start + 1);
        return base + num + cur.substring(end);
    }

    /**
     * Repeats until no folder in fileItems has the name; files are not compared. Example: with
     * folders A and A(1), the input A becomes A(1), collides, and becomes A(2).
     */
    private String makeUniqueName(String newName) {
        boolean conflict;
        do {
            conflict = false;
            // 判断同一目录下,是否有同名的文件夹
            for (HM_CloudFileItem item : fileItems) {
                if ((item.type == 4112 || item.type == 69648) && item.name.equals(newName)) {
                    int start = newName.lastIndexOf('(');
                    int end = newName.lastIndexOf(')');

                    if (start != -1 && end != -1) {
                        newName = incrementName(newName);
                    } else {
                        newName += "(1)";
                    }
                    conflict = true;
                    break;
                }
            }
        } while (conflict);

        return newName;
    }

	/**
	 * Dialog for a new folder in currentItem, limited to 100 characters. A name that collides with
	 * an existing folder is offered back as a unique name before anything is created.
	 */
	private CommonDialog createFolderDialog()
	{
        
        CommonDialog dialog = new CommonDialog(CurrentActivityHolder.getInstance().getActivity());
        dialog.setTitle(R.string.cloud_createfolder_tv);
        dialog.getMessageView().setVisibility(View.GONE);
        
        EditText editText = dialog.getEditText();
        editText.setMaxEms(100);
        InputFilter.LengthFilter lengthfilter = new InputFilter.LengthFilter(100);
        InputFilter[] infilters = new InputFilter[1];
        infilters[0] = lengthfilter;
        editText.setFilters(infilters);
        
        AppUtil.showSoftInput2(editText); 
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
        // OK stays disabled until the text has a non-blank character; the watcher below enables
        // it.
        dialog.getOkButton().setEnabled(false);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        String newString = editText.getText().toString();
                        if ("".equals(newString)) return;
                        if (newString != "")
                        {
                            dialog.dismiss();
                            
                            showProgress(R.string.cloud_create,
                                    R.style.Theme_progress_dialog);
                            
                            // If a folder with that name exists, the dialog reappears with the
                            // suggested name and the rename title. Nothing is created until the
                            // user confirms again.
                            String name =  makeUniqueName(newString);
                            
                            if (!name.equals(newString))
                            {
                                editText.setText(name);
                                dialog.setTitle(R.string.fx_string_rename);
                                dismissProgressAndRefresh();
                                dialog.show();
                            }
                            else
                            {
                                mNewFolderName = newString;
                                AppCore.getInstance().getThreadManager().execute(new CreateFolderTask(newString));
                            }

                        }
                    }
         });
        
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        
        editText.addTextChangedListener(new TextWatcher() {
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String newStr = editText.getText().toString();
                        // Strips / \ : * ? < > % ' | " newline and tab as they are typed.
                        Pattern illegal = Pattern.compile("[/\\\\:*?<>%'|\"\n\t]");
                        newStr = illegal.matcher(newStr).replaceAll("");
                        newStr = newStr.replaceAll("\\\\", "");
                         if (!(editText.getText().toString()).equals(newStr)) {
                             // setText re-enters this watcher, but the second pass finds nothing
                             // to strip, so the recursion ends there. The caret moves to the end.
                             editText.setText(newStr);
                             editText.setSelection(editText.length());
                         }
                        if (newStr.toString().trim().length() == 0) {
                            dialog.getOkButton().setEnabled(false);
                        } else {
                            dialog.getOkButton().setEnabled(true);
                        }
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
        return dialog;
	}
	
	/**
	 * Ignored until an account is active. force reaches LoadFileListTask only as its upload flag,
	 * which sets the message's arg1 to 100 or 101.
	 */
	private void refreshList(boolean force)
	{
		if(activeServer == null) return;
		
		showProgress(R.string.cloud_refresh,
                R.style.Theme_progress_dialog);
		synchronized (CloudFileBrowser.class)
		{			
			ArrayList<HM_CloudFileItem> buffer = new ArrayList<HM_CloudFileItem>();
			buffer.clear();
			for(HM_CloudFileItem item: fileItems){
			    buffer.add(item);
			}
			AppCore.getInstance().getThreadManager().execute(new LoadFileListTask(activeServer, currentItem, force, buffer));
		}
	}
	private CommonDialog renameDialog(final HM_CloudFileItem item)
	{
		CommonDialog dialog = new CommonDialog(
		        AppCore.getInstance().getHomeModule().getActivity()
		        );
		dialog.setTitle(R.string.fx_string_rename);
	    dialog.getMessageView().setVisibility(View.GONE);
	    EditText editText = dialog.getEditText();
	    AppUtil.showSoftInput2(editText);
	    String fileName = item.name;
	    // For file types 4097 and 69633, the part from the last dot is kept aside. For example,
	    // report.v2.pdf is edited as report.v2 and saved with .pdf appended.
	    if (item.type == 4097 || item.type == 69633)
	    {
    	    if(fileName.indexOf(".") != -1){
    	        fileExtension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
    	        fileName = fileName.substring(0,fileName.lastIndexOf("."));
    	    }else{
    	        fileExtension = null;
    	    }
	    }
	    else
	        fileExtension = null;
	    editText.setText(fileName);
        Editable etext = editText.getText();
        // The whole base name is preselected, so typing replaces it.
        if(etext instanceof Spannable)
            Selection.setSelection((Spannable)  etext, 0, fileName.length());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            
		            @Override
		            public void onDismiss(DialogInterface dialog) {
		                dialogShowing = false;
		            }
	        });
        dialog.getOkButton().setEnabled(true);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener(){
		            
		            @Override
		            public void onClick(View v) {
		                String newName = editText.getText().toString();
		                if ("".equals(newName))
		                    return;
		                if (newName != "")
		                {
		                    dialog.dismiss();
		                    
		                    showProgress(R.string.cloud_rename,
		                            R.style.Theme_progress_dialog);
		                    if(fileExtension == null){
		                        AppCore.getInstance().getThreadManager().execute(new RenameTask(newName,item));
		                    }else{
		                        AppCore.getInstance().getThreadManager().execute(new RenameTask(newName + fileExtension,item));
		                    }
		                }
		            }
	        });
	    
	    dialog.getCancelButton().setOnClickListener(new View.OnClickListener(){
		            
		            @Override
		            public void onClick(View v) {
		                dialog.dismiss();
		            }
	        });
	    
	    editText.addTextChangedListener(new TextWatcher(){
		            
		            private String stripInvalid(String fileName)
		            {
		                Pattern illegal = Pattern.compile("[/\\\\:*?<>%'|\"\n\t]");
		                return illegal.matcher(fileName).replaceAll("");
		            }
		            
		            @Override
		            public void onTextChanged(CharSequence s, int start, int before,
		                    int count) {
		                String cleanString = stripInvalid(editText.getText()
		                        .toString());
		                 if (!(editText.getText().toString()).equals(cleanString)) {
                             editText.setText(cleanString);
                             editText.setSelection(editText.length());
                         }
		                if (cleanString.toString().trim().length() == 0) {
		                    dialog.getOkButton().setEnabled(false);
		                } else {
		                    dialog.getOkButton().setEnabled(true);
		                }
		            }
		            
		            @Override
		            public void beforeTextChanged(CharSequence s, int start, int count,
		                    int after) {
		            }
		            
		            @Override
		            public void afterTextChanged(Editable s) {
		            }
	        });
		return dialog;
		

	}
	private CommonDialog deleteDialog(final List<HM_CloudFileItem> items, final boolean isMore)
	{
		
		CommonDialog dialog = new CommonDialog(
		        AppCore.getInstance().getHomeModule().getActivity()
		        );
	    dialog.setTitle(R.string.cloud_delete_tv);
	    dialog.getCheckBox().setVisibility(View.VISIBLE);
	    dialog.getCheckBox().setText("同时删除本地条目");
	    // A bulk delete names the number of entries; a single delete shows the generic tip.
	    if(items != null && items.size()>0){
	        if(isMore)
                dialog.getMessageView().setText("确定删除选中的"+items.size()+"个条目");
            else if(items.size() == 0){
                dialog.getMessageView().setText("确定删除"+items.get(0).name);
            }
	        else{
	            dialog.getMessageView().setText(R.string.string_zaltero_cloud_dialog_delete_tip1);
	        }
	    }
	    else{
            dialog.getMessageView().setText(R.string.string_zaltero_cloud_dialog_delete_tip1);
	    }
        dialog.getEditText().setVisibility(View.GONE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                    
	                    @Override
	                    public void onDismiss(DialogInterface dialog) {
	                        dialogShowing = false;
	                    }
	                });
        dialog.getOkButton().setOnClickListener(new View.OnClickListener(){
	
	                    @Override
	                    public void onClick(View v) {
	                        dialog.dismiss();
	                        
	                        showProgress(R.string.cloud_delete,
	                                R.style.Theme_progress_dialog);
	                        
	                        // 同时删除本地缓存
	                        try {
	                            // With the box checked, each entry's local copy under Tmp/全部文件,
	                            // the account name and the entry path is deleted before the remote
	                            // delete is queued. Errors here are logged and do not stop the
	                            // remote delete.
	                            if (dialog.getCheckBox().isChecked()) {
                            	    for (HM_CloudFileItem fileItem: items){
                            	         if(fileItem != null){
                            	             String tempPath = cloudDir + "Tmp/全部文件/" + AppCore.getInstance().getConnectAccount().getAccountName() + fileItem.path ;
                            	             File tempFile = new File(tempPath);
                    					       if (tempFile.exists()) {
                    					           tempFile.delete();
                    		                  }
                            	         }
                            	    }
          		            }
                            } catch (Exception e) {
                                LogUtil.log("Exception", "报错啦3！！！"+e.getMessage());
                            }
	                        AppCore.getInstance().getThreadManager().execute(new FileListTask(items));                        
	                    }
	        });
        
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener(){
	
	                    @Override
	                    public void onClick(View v) {
	                        dialog.dismiss();
	                    }
	        });
        
		
		return dialog;	

	}

	/**
	 * Answers whether an upload may run now. Cloud upload must be enabled in settings; network
	 * mode 1 refuses, 2 needs Wi-Fi, 3 needs any network, and any other mode allows it.
	 */
	private boolean isLoggedIn()
	{
	    if (AppCore.getInstance().getSettings().isCloudUploadEnabled())
	    {
	        int mode = AppCore.getInstance().getSettings().getUploadNetworkMode();
	        if (mode == 1)
	            return false;
	        if (mode == 2 && !HttpUtil.isWifiAvailable(AppCore.getInstance().getAppContext()))
	            return false;
		    if (mode == 3 && !HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext())) // 无网络环境下不再上传
		    	return false;
	        return true;
	    }
	    else
	        return false;
	}

	private void addSaveTask(String fullPath)
	{
		// Nothing is queued when the settings do not allow uploads.
		if (!isLoggedIn()) return;

		String name = getFileNameFromPath(fullPath);
		
		// fetchFileInfo is expected to set openedFileServer, and its fields are read straight after.
		// currentFolderCopy must also be set before this point.
		fetchFileInfo(fullPath, getUserFromPath(fullPath), name);
		
		// fileSize is the local length plus 10, truncated to int; e.g. a 2048-byte file is queued
		// with 2058.
		File f = new File(fullPath);
		String lastTime = AppUtil.formatTime(f.lastModified());
		CloudTask task = new CloudTask(2, openedFileServer.file.getName(), fullPath,
				currentFolderCopy.path, lastTime, currentFolderCopy.ID, (int)(f.length()) + 10, openedFileServer.serverId, 
				openedFileServer.parentId, openedFileServer.path,
				openedFileServer.size, openedFileServer.title,0);

		// The list is walked backwards so removals do not shift entries still to be visited. If an
		// earlier save-back of the same file is not at mode 1, this call returns without queueing;
		// save-backs at mode 1 are removed.
		for (int i = taskList.size()-1; i >= 0; i--)
		{
		    CloudTask ctask = taskList.get(i);
		    if (ctask.actionType == task.actionType &&
		    		ctask.localPath.equals(task.localPath))
		    {
		        AppLog.debug("jdoe", String.format("[213] saveback Task found same record %d", ctask.mode));
		        if (ctask.mode != 1)
		             return;
		        // 保存新文件会先 删除待下载/上传 的同名文件
		        taskList.remove(ctask);
		    }
		}
		AppLog.debug("jdoe", "[213] saveback add new task");
		// taskId is stamped with a process-wide increasing id, starting at 1, taken from the
		// shared static counter.
		task.taskId = nextTaskId++;
		taskList.add(task);

		// The task-list icon and the stored flag mark new tasks until the list is opened.
		taskListButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));

		AppCore.getInstance().getPreferences().setBoolean(HomeStateKeys.newTaskKey(), haveNewTaskKey, true);

		saveTasks();

		// taskCount covers the whole queue, so resultCallback fires after that many reports.
		taskCount = taskList.size();
		// A task is started only when none is running. The picked task is replaced by a fresh copy
		// carrying the same taskId, and the old object is cancelled first so it cannot run
		// twice.
		if (currentTask == null && taskList != null && taskList.size() > 0)
        {
            currentTask = nextPendingTask(0);
            if (currentTask == null)
            {
                // When the first waiting entry does not fit the current direction, the caller is
                // told failure with code 1.
                if (resultCallback != null)
                    resultCallback.onResult2(false, 1, null);
                return;
            }
            CloudTask server = new CloudTask(currentTask.actionType, currentTask.providerName,
                    currentTask.localPath, currentTask.path, currentTask.modifyTime,
                    currentTask.fileId, currentTask.fileSize, currentTask.accountId,
                    currentTask.accountKey, currentTask.accountToken, currentTask.serverName,
                    currentTask.eTag, currentTask.mode);
            server.taskId = currentTask.taskId;
            if (currentTask != null)
                currentTask.cancel(true);
            currentTask = server;
            currentTask.finished = true;
            LogUtil.log("fx_cloud", "循环运行了44444" + taskCount);
            currentTask.setCallbacks(taskHandler, taskListener);
            selectedIndex = 0;
            currentTask.accountId = AppCore.getInstance().getConnectAccount().getAccountId();
            if (StringUtil2.isNotEmpty(currentTask.accountId))
                AppCore.getInstance().getThreadManager().execute(currentTask);
        }
	}
	/**
	 * Sends localPath to the folder parent under the file name plus -update, then gives it the
	 * real name. The steps are: list the folder, delete a leftover -update file, transfer, list
	 * again, then rename or delete and rename. Returns -1 when uploads are not allowed, otherwise
	 * the first non-zero provider code, or the last code.
	 */
	public int saveToCloud(final CloudEntry server, final HM_CloudFileItem parent, String localPath, int mode,
			final CloudProvider.CloudAuthCallback loginCallback)
	{
	    final String src = localPath;
        if (!isLoggedIn()) return -1;
	    
	    AppLog.debug("jdoe", String.format("213[SaveToCloud] %s-- %s", src, parent.path) );
	    
	    // 先上传为 -update 文件, 再替换同名文件
	    String src_update = AppFileUtil.getFileName(src) + "-update";
        String dst = AppFileUtil.getFileName(src);

        ArrayList<HM_CloudFileItem> list = new ArrayList<HM_CloudFileItem>();
        
        int ret = server.file.pickFolder(activity, server, parent, list, taskListener);
        LogUtil.log("fx_cloud", "delegate11111111的返回码是否过期" + ret);
        AppLog.debug("jdoe", String.format("213[SaveToCloud-checksameFile] %d", ret) );

        if (ret != 0)
            return ret;

        HM_CloudFileItem tempItem = null;
        HM_CloudFileItem tempItem2 = null;
        for (HM_CloudFileItem item: list)
        {
            if (item.name.equals(src_update))
            {
                tempItem2 = item;
                List<HM_CloudFileItem> sameList = new ArrayList<HM_CloudFileItem>(0);
                sameList.add(tempItem2);

                ret = server.file.deleteFiles(server, sameList);
                AppLog.debug("jdoe", String.format("213[SaveToCloud-deletesameFile] %d", ret) );
                if (ret != 0)
                    return ret;
                else
                    break;
            }
        }

        // This callback always returns the given account, so the transfer authenticates against
        // server without a lookup.
        CloudProvider.CloudAuthCallback secondCallback = new CloudProvider.CloudAuthCallback()
        {
            
            @Override
            public CloudEntry createAccount(String accountId, String accountToken)
            {
                return server;
            }

            @Override
            public void onFinished()
            {
            }

        };
        
        // downloadFile is called with src and the -update name; the listing that follows looks for
        // that name.
        ret = server.file.downloadFile(server, parent, src, src_update, mode, secondCallback);
        AppLog.debug("jdoe", String.format("213[SaveToCloud-upload] %d", ret) );
        if (ret != 0)
            return ret;

        list.clear();
        ret = server.file.pickFolder(activity, server, parent, list, taskListener);
        LogUtil.log("fx_cloud", "delegate22222的返回码是否过期" + ret);

        AppLog.debug("jdoe", String.format("213[SaveToCloud-refresh] %d", ret) );
        if (ret != 0)
            return ret;

        for (HM_CloudFileItem item: list)
        {
            if (item.name.equals(src_update))
            {
                tempItem = item;
            }
            if (item.name.equals(dst))
            {
                tempItem2 = item;
            }
        }
        // With only tempItem set, the -update entry is renamed. With both set, tempItem2 is
        // deleted first and then tempItem renamed.
        if (tempItem2 == null && tempItem != null) // 不存在仅保存的文件
        {
            ret = server.file.renameFile(server, tempItem, dst);
            AppLog.debug("jdoe", String.format("213[SaveToCloud-only rename] %d", ret) );
            return ret;
        }

        if (tempItem != null && tempItem2 != null) // 覆盖已经存在的文件
        {
            List<HM_CloudFileItem> rmlist = new ArrayList<HM_CloudFileItem>(0);
            rmlist.add(tempItem2);
            ret = server.file.deleteFiles(server, rmlist);
            AppLog.debug("jdoe", String.format("213[SaveToCloud-delete] %d", ret) );

            if (ret != 0)
                return ret;
            ret = server.file.renameFile(server, tempItem, dst);
            AppLog.debug("jdoe", String.format("213[SaveToCloud-rename] %d", ret) );
            return ret;

        }


        return ret;

	}


	/**
	 * Opens the local file picker for uploads into the folder on screen. Button 128 queues the
	 * chosen files as type 1 tasks and starts one when the queue is idle.
	 */
	private void showUploadDialog(boolean t)
	{
	    // Uploads are allowed to start, because nextPendingTask then picks only upload tasks.
	    downloadIdle = true;
	    // 选择文件
	    if (mIsFirstRun) return;
	    final CloudSelectFileView fileView = new CloudSelectFileView(AppCore.getInstance().getHomeModule().getActivity(), AppFileUtil.getSDPath());
	    // Under 全部文件, hidden and unreadable files are filtered out; other providers get no filter.
	    if(activeServer.file.getName().equals("全部文件")){
    	    fileView.setFileFilter(new FileFilter() {
                
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isHidden() || !pathname.canRead())
                        return false;
                    return true;
                }
            }, false);
	    }else{
	        fileView.setFileFilter(null, false);
	    }
	    fileView.showDialog();
	    mIsFirstRun = true;
	    fileView.setTitle(context.getResources().getString(R.string.cloud_uploadfile_title));
	    // Button mask 129 is 1 plus 128, the two codes onResult handles: 1 closes the picker, 128
	    // queues the files. 128 starts disabled.
	    fileView.setButtons(129L);
        fileView.setButtonEnabled(false, 128L);
	    fileView.setOnDismissListener(new DialogDismissListener() {
	        @Override
	        public void onDismiss() {
	            mIsFirstRun = false;
	        }
        });
        fileView.setCallback(new DialogCallback() {
            
            @Override
            public void onBackClick() {
                
            }
            
            @Override
            public synchronized void onResult(long code) {
                if (code == 1L)
                {
                    fileView.dismiss();
                }
                else if (code == 128L)
                {
                    
                    showProgress(R.string.cloud_refresh,
                                    R.style.Theme_progress_dialog);
                    // The spinner cannot be cancelled while files are being queued.
                    progressDialog.setCancelable(false);
                    try
                    {
                        Statistics.getInstance().onEvent(context, "CLOUD_SEND_CLICK");
                        if (HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext()))
                  	    {
                            List<FileItem> list = fileView.getFileItems();
                            CloudTask task;
                            FileItem item;
                            String path;
                            String date;
                            int size;
                            for (int i = 0; i < list.size(); i++) {
                                item = list.get(i);
                                if (item != null) {
                                    path = item.path;
                                    size = (int)(new File(path).length());
                                    date = AppUtil.formatTime(item.lastModifyTime);
                                    // Type 1 upload into the folder on screen, sized from the
                                    // local length truncated to int.
                                    task = new CloudTask(1,
                                            activeServer.file.getName(),
                                            path,
                                            currentItem.path, date, currentItem.ID, size, activeServer.serverId,
                                            activeServer.parentId, activeServer.path,
                                            activeServer.size, currentItem.eTag,0);
                                    task.taskId = nextTaskId++;
                                    taskList.add(task);

                                }
                            }
                            if(list.size()>0){
                                taskListButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));
                                AppCore.getInstance().getPreferences().setBoolean(HomeStateKeys.newTaskKey(), haveNewTaskKey, true);
                            }
                            saveTasks();
                            // Same start sequence as addSaveTask: only when idle, and a fresh copy
                            // with the same id replaces the picked entry as currentTask.
                            if (currentTask == null && taskList != null && taskList.size() > 0)
                            {
                                currentTask = nextPendingTask(0);
                                if (currentTask == null)
                                {
                                    fileView.dismiss();
                                    return ;
                                }
                                CloudTask server = new CloudTask(currentTask.actionType,
                                        currentTask.providerName, currentTask.localPath,
                                        currentTask.path, currentTask.modifyTime, currentTask.fileId,
                                        currentTask.fileSize, currentTask.accountId,
                                        currentTask.accountKey,currentTask.accountToken,
                                        currentTask.serverName, currentTask.eTag, currentTask.mode);
                                server.taskId = currentTask.taskId;
                                if (currentTask != null)
                                    currentTask.cancel(true);
                                currentTask = server;
                                currentTask.finished = true;
                                LogUtil.log("fx_cloud", "循环运行了55555" + taskCount);
                                currentTask.setCallbacks(taskHandler, taskListener);
                                selectedIndex = 0;
                                currentTask.accountId = AppCore.getInstance().getConnectAccount().getAccountId();
                                if (StringUtil2.isNotEmpty(currentTask.accountId))
                                    AppCore.getInstance().getThreadManager().execute(currentTask);
                            }
                            AppCore.getInstance().getToast().showToast(
                                AppResource.getAppStringRes("string_zaltero_cloud_uploading_tip", R.string.string_zaltero_cloud_uploading_tip));
                            fileView.dismiss();
                        }
                        else
                        {
                            AppCore.getInstance().getToast().showToast(
                                   context.getString(R.string.fx_string_net_try_tip));
                        }
                        dismissProgressAndRefresh();
                    }
                    catch (Exception e)
                    {
                        dismissProgressAndRefresh();
                    }
                    
                }
            }
        });

	}

    /**
     * Types 1 and 2 count as uploads, as everywhere in this class.
     */
    private boolean hasUploadTasks() {
        for (int i = 0; i < taskList.size(); i++) {
            CloudTask task = taskList.get(i);
            if (task.actionType == 1 || task.actionType == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only type 0 counts as a download.
     */
    private boolean hasDownloadTasks() {
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).actionType == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * xmlTag is a task id recovered from a row tag; null when no queued task has it.
     */
    private CloudTask findTaskById(int xmlTag) {
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).taskId == xmlTag) {
                return taskList.get(i);
            }
        }
        return null;
    }

    /**
     * Rebuilds the task-list dialog from taskList, newest entry first, and clears the new-task
     * mark. Each row is tagged from its task id and placed in the upload or download list.
     * pendingTasks, progressBars and mTextViews are filled in the same order, so index i names the
     * same task in all three.
     */
    private void showTaskList() {
        taskListButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklist));
        AppCore.getInstance().getPreferences().putBoolean(HomeStateKeys.newTaskKey(), haveNewTaskKey, false);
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
                // 0 is View.VISIBLE and 8 View.GONE. The tab's underline turns white (-1) while
                // the other tab's turns blue.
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
        this.headerLayout = (LinearLayout) view.findViewById(R.id.upload_list);
        this.downloadList = (LinearLayout) view.findViewById(R.id.download_list);
        this.downloadNoTask = (TextView) view.findViewById(R.id.download_notask);
        this.mStatusText = (TextView) view.findViewById(R.id.upload_notask);
        this.downloadScrollView = (ScrollView) view.findViewById(R.id.download_sv);
        this.mListScroll = (ScrollView) view.findViewById(R.id.upload_sv);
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
        this.pendingTasks.clear();
        // Reverse copy, so the most recently queued task is shown first.
        for (int i = taskList.size() - 1; i >= 0; i--) {
            this.pendingTasks.add(taskList.get(i));
        }
        for (int i2 = 0; i2 < this.pendingTasks.size(); i2++) {
            int layoutId = R.layout._30500_cloud_task_list_item_phone;
            if (AppCore.getInstance().getDisplay().isPad()) {
                layoutId = R.layout._30500_cloud_task_list_item_pad;
            }
            View convertView = View.inflate(this.context, layoutId, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    // Row tags carry the task's taskId plus 20000, so subtracting 20000 gives
                    // back the id that findTaskById matches on. For example, a tag of 20007 gives
                    // id 7.
                    int xmlTag = ((Integer) v.getTag()).intValue() - 20000;
                    CloudTask task = CloudFileBrowser.this.findTaskById(xmlTag);
                    if (task != null) {
                        // Uploads, and downloads past mode 0, open their local file. PDF and OFD
                        // files open in the reader; other types go through AppFileUtil.openFiles.
                        if (task.actionType != 0 || task.mode != 0) {
                            File file = new File(task.localPath);
                            if (file.exists()) {
                                String filePath = file.getPath().toLowerCase();
                                if (filePath.endsWith("pdf")) {
                                    AppCore.getInstance().getHomeModule().openDocument(filePath);
                                } else if (filePath.endsWith("ofd")) {
                                    AppCore.getInstance().getHomeModule().openDocument(filePath);
                                } else {
                                    AppFileUtil.openFiles(AppCore.getInstance().getHomeModule().getActivity(), filePath);
                                }
                            } else {
                                AppCore.getInstance().getToast().showMessage(CloudFileBrowser.this.context.getString(R.string.string_zaltero_cloud_delete_tip));
                            }
                        }
                    }
                }
            });
            // Item rows are tagged with the task id + 20000, delete buttons with the task id + 25000.
            convertView.setTag(Integer.valueOf(this.pendingTasks.get(i2).taskId + 20000));
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.networkprogressbar);
            this.progressBars.add(progressBar);
            AppLog.debug("Progress", "setProgress 0000");
            TextView size = (TextView) convertView.findViewById(R.id.networkfilesize);
            // The size label starts as zero out of the task's index value, formatted by
            // CloudFormatUtil.formatFileSize.
            size.setText("0/" + CloudFormatUtil.formatFileSize(String.valueOf(this.pendingTasks.get(i2).fileSize)));
            this.mTextViews.add(size);
            TextView serverName = (TextView) convertView.findViewById(R.id.networkpath);
            serverName.setText(this.pendingTasks.get(i2).providerName);
            serverName.setVisibility(8);
            TextView accountToken = (TextView) convertView.findViewById(R.id.networkusername);
            accountToken.setText(this.pendingTasks.get(i2).accountToken);
            accountToken.setVisibility(8);
            TextView fileName = (TextView) convertView.findViewById(R.id.networkfilename);
            String name = this.pendingTasks.get(i2).localPath.substring(this.pendingTasks.get(i2).localPath.lastIndexOf("/") + 1);
            fileName.setText(name);
            ImageView fileIcon = (ImageView) convertView.findViewById(R.id.networkimg);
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
            delete.setTag(Integer.valueOf(this.pendingTasks.get(i2).taskId + 25000));
            this.deleteButtons.add(delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    boolean isUploadList;
                    try {
                        // The row is found from the delete tag by swapping the 25000 offset for
                        // 20000, e.g. tag 25007 finds row 20007. The upload list is searched
                        // first, then the download list.
                        View uploadView = CloudFileBrowser.this.headerLayout.findViewWithTag(Integer.valueOf((((Integer) v.getTag()).intValue() - 25000) + 20000));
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
                            // Only an entry whose taskId matches and whose finished flag is
                            // false is removed. If no entry matches, the loop ends without
                            // changing the list or the store.
                            if (CloudFileBrowser.taskList.get(j).taskId != ((Integer) v.getTag()).intValue() - 25000 || CloudFileBrowser.taskList.get(j).finished) {
                                j++;
                            } else {
                                CloudFileBrowser.taskList.remove(j);
                                CloudFileBrowser.this.progressBars.remove(j);
                                CloudFileBrowser.this.mTextViews.remove(j);
                                if (isUploadList) {
                                    CloudFileBrowser.this.headerLayout.removeView(uploadView);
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
            // The start/stop control is tagged with the bare taskId, with no offset.
            circle.setTag(Integer.valueOf(this.pendingTasks.get(i2).taskId));
            ProgressBar progressBar2 = (ProgressBar) convertView.findViewById(R.id.networkprogressbar);
            TextView sizeText = (TextView) convertView.findViewById(R.id.networkfilesize);
            progressBar2.setVisibility(8);
            // Tasks at mode 1 hide their control, progress bar and size label.
            if (this.pendingTasks.get(i2).mode == 1) {
                circle.setVisibility(8);
                progressBar2.setVisibility(8);
                sizeText.setVisibility(8);
            }
            // A running task (finished true) shows the normal icon; all others show the pressed
            // one.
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
                        // While the running task is active, taps do nothing. Otherwise a tap on
                        // the current task's control switches its icon and sets selectedIndex to
                        // 1. With no current task, the tapped task is looked up by id and started.
                        if (CloudFileBrowser.this.currentTask != null && CloudFileBrowser.this.currentTask.finished) {
                            return;
                        }
                        if (CloudFileBrowser.this.currentTask != null && ((Integer) v.getTag()).intValue() == CloudFileBrowser.this.currentTask.taskId) {
                            if (CloudFileBrowser.this.currentTask.actionType == 1 || CloudFileBrowser.this.currentTask.actionType == 2) {
                                v.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_pressed);
                            } else {
                                v.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_pressed);
                            }
                            CloudFileBrowser.selectedIndex = 1;
                        } else if (CloudFileBrowser.this.currentTask == null) {
                            for (int j = 0; j < CloudFileBrowser.taskList.size(); j++) {
                                if (((Integer) v.getTag()).intValue() == CloudFileBrowser.taskList.get(j).taskId) {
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
                            CloudTask restartedTask = new CloudTask(CloudFileBrowser.this.currentTask.actionType, CloudFileBrowser.this.currentTask.providerName, CloudFileBrowser.this.currentTask.localPath, CloudFileBrowser.this.currentTask.path, CloudFileBrowser.this.currentTask.modifyTime, CloudFileBrowser.this.currentTask.fileId, CloudFileBrowser.this.currentTask.fileSize, CloudFileBrowser.this.currentTask.accountId, CloudFileBrowser.this.currentTask.accountKey, CloudFileBrowser.this.currentTask.accountToken, CloudFileBrowser.this.currentTask.serverName, CloudFileBrowser.this.currentTask.eTag, CloudFileBrowser.this.currentTask.mode);
                            // The copy keeps the old taskId so the row, delete and control
                            // tags built from it still find this task.
                            restartedTask.taskId = CloudFileBrowser.this.currentTask.taskId;
                            if (CloudFileBrowser.this.currentTask != null) {
                                CloudFileBrowser.this.currentTask.cancel(true);
                            }
                            CloudFileBrowser.this.currentTask = restartedTask;
                            CloudFileBrowser.this.currentTask.finished = true;
                            LogUtil.log("fx_cloud", "\u5faa\u73af\u8fd0\u884c\u4e8666666" + CloudFileBrowser.this.taskCount);
                            CloudFileBrowser.this.currentTask.setCallbacks(CloudFileBrowser.this.taskHandler, CloudFileBrowser.this.taskListener);
                            CloudFileBrowser.selectedIndex = 0;
                            // The account id becomes the connected account's access token; the
                            // copy is handed to the thread manager only if that token is
                            // non-empty.
                            CloudFileBrowser.this.currentTask.accountId = AppCore.getInstance().getConnectAccount().getAccessToken();
                            if (StringUtil2.isNotEmpty(CloudFileBrowser.this.currentTask.accountId)) {
                                AppCore.getInstance().getThreadManager().addTask(CloudFileBrowser.this.currentTask);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        LogUtil.log("fx_cloud_delete", "\u4e0a\u4f20\u4e0b\u8f7d\u5217\u8868\u5728\u6682\u505c\u7684\u65f6\u5019\u62a5\u9519\u4e86" + e.toString());
                    }
                }
            });
            if (this.pendingTasks.get(i2).actionType == 1 || this.pendingTasks.get(i2).actionType == 2) {
                this.headerLayout.addView(convertView);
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
                // Closing the list clears listVisible and performs any folder reload that
                // taskHandler deferred.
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

    /**
     * Only the first mode-0 entry at or after startIndex is examined. It is returned, marked
     * running, when its type fits downloadIdle: uploads 1 and 2 when true, downloads 0 when false.
     * Otherwise null is returned. Example: with downloadIdle true and waiting entries [download,
     * upload], the result is null.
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
     * names: ID holds fileId, size holds fileSize, ViewID holds taskId, and isFinish holds
     * mode.
     */
    private void saveTasks() {
        AppCore.getInstance().getDatabaseHelper().deleteAll("foxitnet_cloudtask");
        ContentValues initialValues = new ContentValues();
        for (int j = 0; j < taskList.size(); j++) {
            initialValues.clear();
            initialValues.put("isUpload", String.valueOf(taskList.get(j).actionType));
            initialValues.put("serverName", taskList.get(j).providerName);
            initialValues.put("localPath", taskList.get(j).localPath);
            initialValues.put("serverPath", taskList.get(j).path);
            initialValues.put("modifyTime", taskList.get(j).modifyTime);
            initialValues.put("ID", taskList.get(j).fileId);
            initialValues.put("size", String.valueOf(taskList.get(j).fileSize));
            initialValues.put("ViewID", String.valueOf(taskList.get(j).taskId));
            initialValues.put("accesstoken", taskList.get(j).accountId);
            initialValues.put("accesssecret", taskList.get(j).accountKey);
            initialValues.put("user_id", taskList.get(j).accountToken);
            initialValues.put("refreshtoken", taskList.get(j).serverName);
            initialValues.put("eTag", taskList.get(j).eTag);
            initialValues.put("isFinish", String.valueOf(taskList.get(j).mode));
            AppCore.getInstance().getDatabaseHelper().insert("foxitnet_cloudtask", initialValues);
        }
    }
	/**
	 * Rebuilds taskList from the task table, keeping only rows whose provider name (column 2) and
	 * account user (column 11) match a stored account. Restored tasks are not running and get the
	 * handler callbacks. nextTaskId becomes the largest kept id plus one; e.g. ids 3 and 9 give
	 * 10, and no kept rows give 1. An empty table leaves nextTaskId unchanged.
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
						task.finished = false;
						task.setCallbacks(taskHandler, taskListener);
						taskList.add(task);

					}

				}

				nextTaskId = maxTaskId;
				nextTaskId++;
			}
			cursor.close();

		}
	}


	/**
	 * Finds the row whose pendingTasks entry has the given id, comparing string forms. Nothing
	 * happens when the list has no rows or no row matches. The bar is updated directly and the
	 * label through sizeHandler. Always returns 0.
	 */
	@Override
	public int updateProgress(String taskId, double total, double offset, double chunkSize,double transferred) {
		if (progressBars.size() > 0){
			int index;
			// 按任务ID找到对应的进度条
			for(index = 0;index<progressBars.size();index++){
				if(taskId.equals(String.valueOf(pendingTasks.get(index).taskId)))break;
			}
			if(index<progressBars.size()){
				int maxSize = pendingTasks.get(index).fileSize;
				// Done bytes are transferred + offset, capped at the file size. For example, size
				// 1000 with transferred 800 and offset 300 shows 1000/1000.
				int currentSize = (int) (transferred + offset);
				if(currentSize>maxSize)currentSize = maxSize;
				progressBars.get(index).setMax(maxSize);
				progressBars.get(index).setProgress(currentSize);
				Message msg = new Message();
				Point point = new Point();
				point.x = maxSize;
				point.y  = currentSize;
				msg.what = index;
				msg.obj = point;
				sizeHandler.sendMessage(msg);
			}

		}
		return 0;
	}
	/**
	 * Sets the state and redraws. State 0 builds the sign-in view and its bar and disables the
	 * picker's confirm button. State 2 builds the list and its bar, leaves select mode and enables
	 * confirm. State 3 enters multi-select. Each ends by closing the spinner and redrawing. Other
	 * values only change the field.
	 */
	private void applyState(int status) {
		accountStatus = status;
		LogUtil.log("fx_cloud", "状态被改变了" + status);
		if (accountStatus == 0) {
			this.buildInitView(context);
			updateToolBar();
			initView.setClickable(true);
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

	public CloudEntry getActiveServer(){
		// serverId is replaced by the connected user id on every call; a null activeServer makes
		// this throw.
		activeServer.serverId = AppCore.getInstance().getConnectAccount().getUserId();
		return activeServer;
	}

	/**
	 * Hands the entry to the provider's browse with empty options and the shared task listener.
	 */
	public void uploadItem(HM_CloudFileItem item){
		activeServer.file.browse(item, activeServer, new CloudProvider.BrowseOptions() {
		}, taskListener);
	}

	/**
	 * Flies a copy of the view's image from its window position to the task-list button. It
	 * rotates 720 degrees, scales to a tenth around its centre and translates by the position
	 * difference, all over 600 ms with a decelerate factor of 2. For example, from (100, 800) to
	 * (900, 60) it moves by (800, -740).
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
			// onAnimationEnd removes the icon only when its tag is this set. It then marks new
			// tasks on the task-list button and re-enables animation.
			iconView.setTag(set);
		}

	}

	/**
	 * Queues the files as uploads to path without a picker. resultCallback hears from taskHandler
	 * once the queue has reported, or gets failure at once if queueing throws.
	 */
	public void uploadFiles(Activity context, String path, List<FileItem> items, ResultCallback result) {
		AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("string_zaltero_cloud_uploading_tip", R.string.string_zaltero_cloud_uploading_tip));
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
			dismissProgressAndRefresh();
			if (resultCallback != null) {
				resultCallback.onResult2(false, 0, null);
			}
		}
	}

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
		// The top bar and content are detached from any former parent before going into the
		// picker, because an Android view can have only one parent. getTopToolbar returns the same
		// bar view both times.
		View view = this.getTopToolbar(activity);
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
		final boolean[] answered = new boolean[1];
		selectDialog.setResultListener(new DialogCallback() {
			@Override
			public void onResult(long which) {
				answered[0] = true;
				selectDialog.closeDialog();
				if (which == 1L) {
					if (resultCallback != null) {
						resultCallback.onResult2(false, 0, null);
					}
				} else{
					AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("string_zaltero_cloud_uploading_tip", R.string.string_zaltero_cloud_uploading_tip));
					try {
						// OK queues the files into the folder on screen and reports success at
						// once. If that throws, answered is reset so the dismiss listener reports
						// failure.
						queueUploads(null);
						resultCallback.onResult2(true, 0, null);
					} catch (Exception e) {
						answered[0] = false;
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
				// caller gets onResult2(false) here only when no button has sent a result.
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
				if (!answered[0] && resultCallback != null) {
					resultCallback.onResult2(false, 0, null);
				}
			}
		});
		selectDialog.setCancelable(false);
		selectDialog.showDialog();
		refresh();
	}

	/**
	 * Shows the page as a folder picker. OK reports success with the path of the folder on screen
	 * as the third argument, or null when none is shown; cancel reports failure. Dismissing
	 * restores the page as the upload picker does.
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
	 * Turns browserItems into type 1 tasks. With a null uploadPath they go into currentItem, and
	 * nothing is queued when no folder is shown; otherwise they go into uploadPath with
	 * currentItem's ID and eTag. Then the queue is saved, taskCount is set to its length and a
	 * task is started if none runs.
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
			if (uploadPath == null) {
				if(currentItem!=null)
					task = new CloudTask(1, activeServer.file.getName(), filePath, currentItem.path, changed, currentItem.ID, size, activeServer.serverId, activeServer.parentId, activeServer.path, activeServer.size, currentItem.eTag,0);
			} else {
				task = new CloudTask(1, activeServer.file.getName(), filePath, uploadPath, changed, currentItem.ID, size, activeServer.serverId, activeServer.parentId, activeServer.path, activeServer.size, currentItem.eTag, 0);
			}
			if (task != null) {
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
		if (currentTask == null && taskList!=null && taskList.size()>0) {
			currentTask = nextPendingTask(0);
			if(currentTask==null){
				if(resultCallback!=null)resultCallback.onResult2(false,1,null);
				return;
			}
			CloudTask task = new CloudTask(currentTask.actionType, currentTask.providerName, currentTask.localPath, currentTask.path,
					currentTask.modifyTime, currentTask.fileId, currentTask.fileSize, currentTask.accountId, currentTask.accountKey,
					currentTask.accountToken, currentTask.serverName, currentTask.eTag, currentTask.mode);
			task.taskId = currentTask.taskId;
			if(currentTask!=null)currentTask.cancel(true);
			currentTask = task;
			currentTask.finished = true;
			LogUtil.log("fx_cloud", "循环运行了222222"+taskCount);
			currentTask.setCallbacks(taskHandler, taskListener);
			selectedIndex = 0;
			currentTask.accountId = AppCore.getInstance().getConnectAccount().getUserId();
			if (StringUtil2.isNotEmpty(currentTask.accountId)){
				AppCore.getInstance().getTaskManager().startTask( currentTask );
			}
		}
		dismissProgressAndRefresh();
	}

	/**
	 * Tapping the checked row flips the direction; tapping another row switches column and keeps
	 * the direction. For example, from column 1 ascending, tapping row 1 gives column 1
	 * descending, and then tapping row 0 gives column 0 descending.
	 */
	private void showSortMenu(Context context) {
		this.context = context;
		final SortPopupMenu dialog = new SortPopupMenu(AppCore.getInstance().getAppContext());
		dialog.setOnItemClickListener2(new AdapterView.OnItemClickListener() {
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
		// Anchored to the top bar on tablets and to the more button otherwise.
		if (AppCore.getInstance().getDeviceInfo().isTablet()) {
			dialog.showAsDropDown(leftToolbar.getContentView());
		} else {
			dialog.showAsDropDown(browseToolbar.getContentView());
		}
	}

	private void saveSortPrefs(){
		AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, "foxitnet_cloudfile_sort_mode", sortMode);
		AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "foxitnet_cloudfile_sort_up", sortUp);
	}

	/**
	 * Defaults: column 1 ascending.
	 */
	private void loadSortPrefs(){
		sortMode = AppCore.getInstance().getPreferences().getInt(PreferenceSettings.prefName, "foxitnet_cloudfile_sort_mode" , 1);
		sortUp = AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "foxitnet_cloudfile_sort_up", true);
	}

	/**
	 * Maps column and direction to comparator types: column 0 gives 2 or 3, column 1 gives 0 or 1,
	 * column 2 gives 4 or 5, the first of each pair when ascending. The default, column 1
	 * ascending, uses type 0. The list is sorted in place and redrawn only when it has entries.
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
	 * Returns the provider folder, not the file name. Removing cloudDir plus Tmp leaves
	 * /provider/user/..., and element 1 of the split is the provider, e.g. .../Tmp/P/u/a.pdf gives
	 * P. Callers check isNestedTmpPath first, which ensures that element exists.
	 */
	private String getFileNameFromPath(String path){
		LogUtil.log("fx_outeropen", "文件路径是：" + path);
		String tmp = path.replace(cloudDir+ "Tmp","");
		String[] dirs = tmp.split("/");
		return dirs[1];
	}
	/**
	 * Element 2 of the same split is the user folder, e.g. u for .../Tmp/P/u/a.pdf.
	 */
	public static String getUserFromPath(String path){
		String tmp = path.replace(cloudDir+ "Tmp","");
		String[] dirs = tmp.split("/");
		return dirs[2];
	}
	/**
	 * True only for paths under cloudDir/Tmp/ with more than two segments after it: provider, user
	 * and at least one more. For example, Tmp/P/u/a.pdf qualifies and Tmp/P/u does not.
	 */
	private boolean isNestedTmpPath(String path){
		if(path==null)return false;
		if(!path.startsWith(cloudDir+ "Tmp/"))return  false;
		String tmp = path.replace(cloudDir+ "Tmp/","");
		String[] dirs = tmp.split("/");
		return dirs.length>2;
	}
	/**
	 * For a cloud copy, asks whether to sync: OK turns sync on with mode 3 and resets the list,
	 * cancel turns it off with mode 1. The callback then reports success once the dialog closes.
	 * Other documents report success at once.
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


    /**
     * Decides whether a document under the cloud Tmp tree may open; other paths pass straight
     * through. A missing local copy is synced through the thread manager. An existing one is
     * synced or refused by the sync settings when logged out, and otherwise allowed only for the
     * connected user's own folder. settings.displayName serves as the local path.
     */
    public void prepareDocument(final DocumentSettings settings, DM_Event.EventCallback callback) {
        eventCallback = callback;
        if (!isNestedTmpPath(settings.displayName)) {
            callback.onEvent(null, true, 0, null);
            return;
        }
        // Cloud copies are always opened with the encrypted flag set.
        settings.encrypted = true;
        File file = new File(settings.displayName);
        if (!file.exists()) {
            AppCore.getInstance().getThreadManager().execute(new Runnable() {
                @Override
                public void run() {
                    syncFile(settings.displayName, callback);
                }
            });
        } else {
            if (AppCore.getInstance().getConnectAccount().isLoggedOut()) {
                if (AppCore.getInstance().getSettings().isAutoSync()) {
                    int syncOption = AppCore.getInstance().getSettings().getSyncMode();
                    if (syncOption == 1) {
                        callback.onEvent(null, false, 0, null);
                    } else if (syncOption == 2
                            && !HttpUtil.isWifiAvailable(AppCore.getInstance().getAppContext())) {
                        callback.onEvent(null, false, 0, null);
                    } else if (syncOption == 3
                            && !HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext())) {
                        callback.onEvent(null, false, 0, null);
                    } else {
                        AppCore.getInstance().getThreadManager().execute(new Runnable() {
                            @Override
                            public void run() {
                                syncFile(settings.displayName, callback);
                            }
                        });
                    }
                } else {
                    if (!AppCore.getInstance().getConnectAccount().isLoggedOut()) {
                        String user = getUserFromPath(settings.displayName);
                        if (AppCore.getInstance().getConnectAccount().getUserId().equals(user)) {
                            callback.onEvent(null, true, 0, null);
                        } else {
                            callback.onEvent(null, false, 0, null);
                        }
                    } else {
                        callback.onEvent(null, false, 0, null);
                    }
                }
            } else {
                // For a signed-in account, the file opens only if its user folder equals the
                // connected user id.
                String user = getUserFromPath(settings.displayName);
                if (AppCore.getInstance().getConnectAccount().getUserId().equals(user)) {
                    callback.onEvent(null, true, 0, null);
                } else {
                    callback.onEvent(null, false, 0, null);
                }
            }

        }


    }

    /**
     * Runs on a worker thread. Grid mode is a one-shot flag: it is cleared here and skips the
     * server lookup, reusing whatever openedFileServer and currentFile already hold.
     */
    private void syncFile(String path, DM_Event.EventCallback callback) {
        String fileName = getFileNameFromPath(path);
        String userId = getUserFromPath(path);
        if (mIsGridMode) {
            mIsGridMode = false;
            if (needsDownload(path)) {
                downloadFromDelegate(path, fileName, callback);
            } else {
                callback.onEvent(null, true, 0, null);
            }
        } else {
            // The usual path: look up the stored account by provider and user folder, refresh the
            // file info, and download only when needsDownload says so; a failed lookup reports
            // failure.
            openedFileServer = queryServer(fileName, userId);

            if (openedFileServer != null) {
                int res = fetchFileInfo(path, userId, fileName);
                if (res == 0) {
                    if (needsDownload(path)) {
                        downloadFromDelegate(path, fileName, callback);
                    } else {
                        callback.onEvent(null, true, 0, null);
                    }
                } else {
                    callback.onEvent(null, false, 0, null);
                }
            } else {
                // With no stored account, the sign-in dialog is requested through delegateHandler,
                // because syncFile runs through the thread manager. A successful sign-in then runs
                // DownloadTask.
                Message msg = new Message();
                msg.what = 1;
                ArrayList<Object> obj = new ArrayList<Object>();
                msg.obj = obj;

                DM_Event.EventCallback callback2 = new DM_Event.EventCallback() {

                    @Override
                    public void onEvent(DM_Event event, boolean success, int errCode,
                                        DM_Page page) {
                        if (success) {
                            // Arguments are passed as provider name, local path and user, which
                            // DownloadTask stores in its path, fileName and accountKey fields
                            // respectively.
                            AppCore.getInstance().getThreadManager().execute(new DownloadTask(fileName, path, userId, callback));
                        } else {
                            callback.onEvent(null, false, 0, null);
                        }
                    }
                };


                for (CloudProvider delegate : delegates) {
                    if (delegate.getName().equals(fileName)) {
                        obj.add(delegate);
                        obj.add(callback2);
                        delegateHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Uses the first provider named server to fetch currentFile from openedFileServer into local
     * through the provider's uploadFile call, and reports code 0 as success and anything else as
     * failure.
     */
    private void downloadFromDelegate(String local, String server, DM_Event.EventCallback callback) {
        AppLog.debug("jdoe",
                String.format("[213 neeaupdate-download]"));
        for (CloudProvider delegate : delegates) {
            if (delegate.getName().equals(server)) {
                int res = delegate.uploadFile(openedFileServer, currentFile, local, 0, new CloudProvider.CloudAuthCallback() {

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public CloudEntry createAccount(String serverId,
                                                    String title) {
                        return openedFileServer;
                    }
                });
                AppLog.debug("jdoe",
                        String.format("[213 neeaupdate-download return %d]", res));
                if (res == 0) {
                    callback.onEvent(null, true, 0, null);
                } else {
                    callback.onEvent(null, false, 0, null);
                }
                break;
            }
        }
    }

    /**
     * An existing local copy whose MD5 matches the remote hash needs no download; without a hash,
     * matching the remote length is enough. A differing copy is kept, with no download, while a
     * save-back of it is pending; otherwise it is deleted so it gets fetched again. currentFile
     * must be set before the call.
     */
    private boolean needsDownload(String path) {
        boolean needs = true;
        File file = new File(path);
        if (file.exists()) {
            if (!AppUtil.isEmpty(currentFile.hash)) {
                String digest = ZalteroDriveStorage.computeFileHash(file, "MD5");
                if (digest.equalsIgnoreCase(currentFile.hash)) {
                    return false;
                }
            } else {
                if (file.length() == currentFile.length) {
                    return false;
                }
            }

            if (isTransferring(path)) {
                needs = false;
            } else {
                file.delete();
            }
        }
        return needs;
    }

    /**
     * Reads the stored tasks on every call so the answer reflects the database rather than an
     * older in-memory list.
     */
    private boolean isTransferring(String path) {
        boolean transfering = false;
        Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("foxitnet_cloudtask", null, null, null, null, null, null);
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (cursor.getInt(1) == 2) {
                if (path.equals(cursor.getString(3))) {
                    if (cursor.getInt(14) != 1) {
                        transfering = true;
                        break;
                    }
                }
            }
        }
        cursor.close();
        return transfering;
    }

    /**
     * Lists the remote folder of the local file and copies the entry with the same name into
     * currentFile. The second argument is used as the user folder and the third as the provider.
     * For example, cloudDir/Tmp/P/u/docs/a.pdf minus Tmp/P/u leaves /docs/a.pdf, whose folder plus
     * a slash is listed. Returns the provider code, or 8 when currentFile ends up null.
     */
    private int fetchFileInfo(String path, String fileName, String serverName) {
        int result = 0;
        String relative = path.replace(cloudDir + "Tmp/" + serverName + "/" + fileName, "");

        currentFolderCopy = new HM_CloudFileItem();
        currentFolderCopy.encodePath = AppFileUtil.getFileFolder(relative) + "/";
        currentFolderCopy.path = currentFolderCopy.encodePath;

        for (CloudProvider delegate : delegates) {
            if (delegate.getName().equals(serverName)) {
                fileItems2.clear();
                result = delegate.pickFolder(activity, openedFileServer, currentFolderCopy,
                        fileItems2, new CloudProvider.CloudAuthCallback() {

                            @Override
                            public void onFinished() {

                            }

                            @Override
                            public CloudEntry createAccount(String serverId,
                                                            String title) {
                                return openedFileServer;
                            }
                        });
                AppLog.debug("jdoe",
                        String.format("[213 neeaupdate-update filelist : %d]", result));
                if (result == 0) {
                    currentFile = null;
                    for (HM_CloudFileItem fileItem : fileItems2) {
                        if (fileItem.name.equals(AppFileUtil.getFileName(path))) {
                            currentFile = new HM_CloudFileItem(fileItem);
                            break;
                        }
                    }
                }
                break;
            }
        }
        if (currentFile == null) {
            AppLog.debug("jdoe",
                    String.format("[213 server - file not foud!]"));
            result = 8;
        }
        return result;
    }

    /**
     * Reads the first account row for provider serverName and user_id fileName, in that order.
     * serverId is the current session token rather than the stored value, and path falls back to
     * title. Returns null when no row matches.
     */
    private CloudEntry queryServer(String serverName, String fileName) {
        StringBuilder sb = new StringBuilder();
        CloudEntry result = null;
        String[] selectionArgs = null;
        sb.append("servername = ? AND ");
        sb.append("user_id = ?");

        selectionArgs = new String[]{serverName, fileName};

        Cursor c = AppCore.getInstance().getDatabaseHelper()
                .query("cloud_zaltero_net_server",
                        null, sb.toString(), selectionArgs, null,
                        null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = new CloudEntry();
            result.file = getProvider(c.getString(1));
            result.serverId = AppCore.getInstance().getConnectAccount().getSessionToken();
            result.parentId = c.getString(3);
            result.title = c.getString(4);
            result.date = c.getString(5);
            result.size = c.getString(6);
            result.path = c.getString(7);
            if (result.path == null) {
                result.path = result.title;
            }
        }
        c.close();
        return result;
    }

    /**
     * Re-registers the page, resets the title text and selects activeServer by user id.
     * backupButton must already exist, so initToolbar has to have run.
     */
    public void initialize() {
        context = CurrentActivityHolder.getInstance().getActivity();
        AppCore.getInstance().getHomeModule().registerModule(this);
        backupButton.setText(AppResource.getStringRes(context,
                "cloud_modeltitle", R.string.cloud_modeltitle));

        try {
            accountList = loadServers();
            for (CloudEntry entry : accountList) {
                if (entry != null) {
                    if (entry.path.equals(AppCore.getInstance().getConnectAccount()
                            .getUserId())) {
                        activeServer = entry;
                        activeServer.serverId = AppCore.getInstance().getConnectAccount().getSessionToken();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦5！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }



    /**
     * Starts a sign-in when the network is up. With a matching activeServer and a signed-in
     * account, the account is saved and reselected and the provider is asked to sign in. Otherwise
     * a session token leads to a sign-in, or to the sign-in view when logged out. With neither,
     * logged out shows the sign-in view, and anything else signs in and reselects activeServer.
     */
    private void refreshCloudState() {
        if (!AppCore.getInstance().isNetworkAvailable()) {
            return;
        }
        // With activeServer non-null, the condition reduces to StringUtil2.isBlank being false for
        // its path, and the path being null or equal to the connected user id.
        if (activeServer != null
                && (activeServer == null || !com.sohu.snsbridge.StringUtil2.isBlank(activeServer.path))
                && (activeServer == null || activeServer.path == null || activeServer.path.equals(AppCore
                .getInstance().getConnectAccount().getUserId()))) {
            if (!AppCore.getInstance().getConnectAccount().isLoggedOut()) {
                saveAccount(AppCore.getInstance().getConnectAccount().getServerName(),
                        AppCore.getInstance().getConnectAccount().getUserId(),
                        AppCore.getInstance().getConnectAccount().getSessionToken());
                try {
                    accountList = loadServers();
                    for (CloudEntry entry : accountList) {
                        if (entry != null) {
                            if (entry.path.equals(AppCore.getInstance().getConnectAccount().getUserId())) {
                                activeServer = entry;
                                activeServer.serverId = AppCore.getInstance().getConnectAccount().getSessionToken();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception",
                            "报错啦5！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                }

                // 如果正在加载那么等待不用再被点击
                if (!loading) {
                    for (CloudProvider delegate : delegates) {
                        if (delegate.getName().equals("全部文件")) {
                            LogUtil.log("fx_cloud", "login3333的mDelegateList"
                                    + delegates.size());
                            loading = true;
                            LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
                            showSearchingView().setVisibility(0);
                            delegate.login(activity, containerLayout,
                                    new CloudProvider.ProgressListener() {
                                        @Override
                                        public void onProgress(int progress) {
                                            showSearchingView()
                                                    .setVisibility(4);
                                            if (progress == 0) {
                                                loading = false;
                                                LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                        + loading);
                                                // viewState records that the page has loaded
                                                // successfully.
                                                viewState = 2;
                                                String serverName = AppCore
                                                        .getInstance()
                                                        .getConnectAccount()
                                                        .getServerName();
                                                String name = AppCore
                                                        .getInstance()
                                                        .getConnectAccount()
                                                        .getUserId();
                                                String id = AppCore
                                                        .getInstance()
                                                        .getConnectAccount()
                                                        .getSessionToken();
                                                saveAccount(serverName, name,
                                                        id);
                                                accountList = loadServers();
                                                if (accountList.size() > 0) {
                                                    for (CloudEntry entry : accountList) {
                                                        if (entry != null
                                                                && entry.path
                                                                .equals(AppCore
                                                                        .getInstance()
                                                                        .getConnectAccount()
                                                                        .getUserId())) {

                                                            openAccount(entry);
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    applyState(0);
                                                    LogUtil.log("fx_cloud",
                                                            "状态改变7");
                                                }
                                            } else {
                                                loading = false;
                                                LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                        + loading);
                                                AppCore.getInstance()
                                                        .getConnectAccount()
                                                        .setLoginToken("");
                                                applyState(0);
                                                LogUtil.log("fx_cloud",
                                                        "状态改变8");
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        } else if (StringUtil2.isNotEmpty(AppCore.getInstance().getConnectAccount()
                .getSessionToken())) {
            if (AppCore.getInstance().getConnectAccount().isLoggedOut()) {
                applyState(0);
                LogUtil.log("fx_cloud", "状态改变9");
            } else {

                // 如果正在加载那么等待不用再被点击
                if (!loading) {
                    for (CloudProvider delegate : delegates) {
                        if (delegate.getName().equals("全部文件")) {
                            LogUtil.log("fx_cloud", "login33的mDelegateList"
                                    + delegates.size());
                            loading = true;
                            LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
                            delegate.login(activity, containerLayout,
                                    new CloudProvider.ProgressListener() {
                                        @Override
                                        public void onProgress(int progress) {
                                            showSearchingView()
                                                    .setVisibility(4);
                                            if (progress == 0) {
                                                loading = false;
                                                LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                        + loading);
                                                viewState = 2;
                                                String serverName = AppCore
                                                        .getInstance()
                                                        .getConnectAccount()
                                                        .getServerName();
                                                String name = AppCore
                                                        .getInstance()
                                                        .getConnectAccount()
                                                        .getUserId();
                                                String id = AppCore
                                                        .getInstance()
                                                        .getConnectAccount()
                                                        .getSessionToken();
                                                saveAccount(serverName, name,
                                                        id);
                                                accountList = loadServers();
                                                if (accountList.size() > 0) {
                                                    for (CloudEntry entry : accountList) {
                                                        if (entry != null
                                                                && entry.path
                                                                .equals(AppCore
                                                                        .getInstance()
                                                                        .getConnectAccount()
                                                                        .getUserId())) {

                                                            openAccount(entry);
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    applyState(0);
                                                    LogUtil.log("fx_cloud",
                                                            "状态改变7");
                                                }
                                            } else {
                                                loading = false;
                                                LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                        + loading);
                                                AppCore.getInstance()
                                                        .getConnectAccount()
                                                        .setLoginToken("");
                                                applyState(0);
                                                LogUtil.log("fx_cloud",
                                                        "状态改变8");
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        } else if (AppCore.getInstance().getConnectAccount().isLoggedOut()) {
            applyState(0);
            LogUtil.log("fx_cloud", "状态改变10");
        } else {
            LogUtil.log("fx_cloud", "是否正在加载isLoading" + loading);
            // 如果正在加载那么等待不用再被点击
            if (loading) {
                LogUtil.log("fx_cloud", "状态改变12isLoading" + loading);
            } else {
                for (CloudProvider delegate : delegates) {
                    if (delegate.getName().equals("全部文件")) {
                        LogUtil.log("fx_cloud", "login333的mDelegateList"
                                + delegates.size());
                        loading = true;
                        LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
                        delegate.login(activity, containerLayout,
                                new CloudProvider.ProgressListener() {
                                    @Override
                                    public void onProgress(int progress) {
                                        showSearchingView().setVisibility(4);
                                        if (progress == 0) {
                                            loading = false;
                                            LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                    + loading);
                                            String serverName = AppCore.getInstance().getConnectAccount().getServerName();
                                            String name = AppCore.getInstance().getConnectAccount().getUserId();
                                            String id = AppCore.getInstance().getConnectAccount().getSessionToken();
                                            saveAccount(serverName, name,
                                                    id);
                                            accountList = loadServers();
                                            if (accountList.size() > 0) {
                                                for (CloudEntry entry : accountList) {
                                                    if (entry != null
                                                            && entry.path.equals(AppCore.getInstance()
                                                            .getConnectAccount()
                                                            .getUserId())) {
                                                        openAccount(entry);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                applyState(0);
                                                LogUtil.log("fx_cloud",
                                                        "状态改变11");
                                            }

                                        } else {
                                            loading = false;
                                            LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                    + loading);
                                            AppCore.getInstance()
                                                    .getConnectAccount()
                                                    .setLoginToken("");
                                            applyState(0);
                                            LogUtil.log("fx_cloud", "状态改变12"
                                                    + progress);
                                            dismissProgressAndRefresh();
                                        }
                                    }
                                });
                    }
                }
            }
            try {
                accountList = loadServers();
                for (CloudEntry entry : accountList) {
                    if (entry != null) {
                        if (entry.path.equals(AppCore.getInstance().getConnectAccount().getUserId())) {
                            activeServer = entry;
                            activeServer.serverId = AppCore.getInstance().getConnectAccount().getSessionToken();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.log("Exception",
                        "报错啦5！！！" + getClass() + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Used when the page opens inside a picker. It sets state 0 or 2 depending on whether the
     * connected account is empty, starts a sign-in unless one is pending, and meanwhile reselects
     * activeServer from stored accounts. Sign-in success opens the matching account; failure
     * closes the spinner and shows the sign-in view.
     */
    private void refresh() {

        showProgress(R.string.cloud_refresh, R.style.Theme_progress_dialog);

        if (AppCore.getInstance().getConnectAccount().isEmpty()) {
            LogUtil.log("fx_cloud", "upload当前账户为空" + 0);
            applyState(0);
            accountStatus = 0;
        } else {
            LogUtil.log("fx_cloud", "upload当前账户不为空" + accountStatus);
            applyState(2);
            accountStatus = 2;
        }

        if (!loading) {
            for (final CloudProvider delegate : delegates) {
                if (delegate.getName().equals("全部文件")) {
                    LogUtil.log("fx_cloud", "upload");
                    loading = true;
                    LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
                    delegate.login(activity, containerLayout, new CloudProvider.ProgressListener() {
                        @Override
                        public void onProgress(int ret) {
                            if (ret == 0)// 授权成功
                            {

                                loading = false;
                                LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
                                saveAccount(AppCore.getInstance().getConnectAccount().getUserName(),
                                        AppCore.getInstance().getConnectAccount().getUserId(),
                                        AppCore.getInstance().getConnectAccount().getServerId());

                                accountList = loadServers();
                                if (accountList.size() > 0) {
                                    LogUtil.log("fx_cloud", "upload登录鉴权成功，云盘个数" + accountList.size());
                                    boolean found = false;
                                    for (CloudEntry ce : accountList) {
                                        if (ce != null) {
                                            if (ce.path
                                                    .equals(AppCore.getInstance().getConnectAccount().getUserId())) {
                                                openAccount(ce);
                                                found = true;
                                                break;
                                            }

                                        }
                                    }
                                    if (!found) {
                                        dismissProgressAndRefresh();
                                    }
                                } else {
                                    LogUtil.log("fx_cloud", "upload登录鉴权成功，云盘个数" + accountList.size());
                                    applyState(0);
                                    LogUtil.log("fx_cloud", "状态改变13");
                                    dismissProgressAndRefresh();
                                }
                            } else {

                                dismissProgressAndRefresh();
                                loading = false;
                                LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
                                AppCore.getInstance().getConnectAccount().setToken("");
                                LogUtil.log("fx_cloud", "upload登录鉴权失败");
                                applyState(0);
                                LogUtil.log("fx_cloud", "状态改变14");
                            }
                        }
                    });
                }
            }
        }


        try// 获取已保存的云盘信息
        {
            accountList = loadServers();

            for (CloudEntry ce : accountList) {
                if (ce != null) {
                    if (ce.path.equals(AppCore.getInstance().getConnectAccount().getUserId())) {
                        activeServer = ce;
                        activeServer.serverId = AppCore.getInstance().getConnectAccount().getServerId();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦5！！！" + getClass() + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Bottom menu for one entry. The window is dimmed to half alpha while it shows and restored on
     * dismiss. Remove and rename go to mFileListener's delete and rename, and the menu appears
     * only while the home activity is alive.
     */
    private void showFileMenu(final Context context, final FileItem fileItem) {
        folderMenu = new FolderMenu(context, fileItem);
        folderMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                folderMenu.dismiss();
                if (id == R.string.remove) {
                    if (mFileListener == null) {
                        return;
                    }
                    mFileListener.delete(fileItem);
                } else if (id == R.string.fm_rename) {
                    if (mFileListener == null) {
                        return;
                    }
                    mFileListener.rename(fileItem);
                }
            }
        });
        folderMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 1.0f);
            }
        });

        AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 0.5f);

        folderMenu.setFocusable(true);

        if (AppCore.getInstance().getHomeModule().getActivity() != null
                && !AppCore.getInstance().getHomeModule().getActivity().isFinishing()) {
            folderMenu.showAtLocation(AppCore.getInstance().getHomeModule().getFrame().getRootView(),
                    Gravity.BOTTOM, 0, 0);
        }
    }


    @Override
    public boolean isNewVersion() {
        return false;
    }

    /**
     * Shows the cloud page of the home screen.
     */
    public void show() {
        AppCore.getInstance().getHomeModule().setActiveModule(this);
    }

    @Override
    public String getName() {
        return "zaltero_cloud";
    }

    @Override
    public String getTag() {
        return "HM_ZALTERO_CLOUD";
    }

    @Override
    public void onDeactivated() {

    }

    /**
     * errorDes carries the chosen folder path in showCloudDialog; the other callers pass null.
     */
    public interface ResultCallback
    {
        void onResult2(boolean success, int errorCode, String errorDes);
    }

    /**
     * Fetches the share link through the thread manager and posts it to mShareHandler with the
     * menu choice and the entry; a null link is passed on as it is.
     */
    private class FetchUrlTask implements Runnable
    {
        private int what;
        private String url;
        private HM_CloudFileItem item;

        public FetchUrlTask(int what, HM_CloudFileItem item)
        {
            this.what = what;
            this.item = item;
        }

        @Override
        public void run()
        {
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

    /**
     * Renames through the provider and posts the returned code as what to mRenameHandler.
     */
    private class RenameTask implements Runnable
    {

        private int result;
        private String newName;
        private HM_CloudFileItem item;

        public RenameTask(String newName, HM_CloudFileItem item)
        {
            this.newName = newName;
            this.item = item;
        }

        @Override
        public void run()
        {
            result = activeServer.file.renameFile(activeServer, item, newName);
            Message msg = new Message();
            msg.what = result;
            mRenameHandler.sendMessage(msg);
        }
    }

    /**
     * Creates the folder under currentItem as it is when the task runs, and posts the code with
     * the name to fileHandler.
     */
    private class CreateFolderTask implements Runnable
    {

        private int result;
        private String name;

        public CreateFolderTask(String name)
        {
            this.name = name;
        }

        @Override
        public void run()
        {
            result = activeServer.file.createFolder(activeServer, currentItem, name);
            Message msg = new Message();
            msg.what = result;
            msg.obj = name;
            fileHandler.sendMessage(msg);
        }
    }

    /**
     * Deletes the entries on the provider and posts the returned code to listHandler.
     */
    private class FileListTask implements Runnable
    {
        private int result;
        private List<HM_CloudFileItem> items;

        FileListTask(List<HM_CloudFileItem> items)
        {
            this.items = items;
        }

        @Override
        public void run()
        {
            result = activeServer.file.deleteFiles(activeServer, items);
            Message msg = new Message();
            msg.what = result;
            listHandler.sendMessage(msg);
        }
    }

    /**
     * Fallback of syncFile after a sign-in: it looks the account up again, fetches file info and
     * downloads if needed. As syncFile passes them, path holds the provider name, fileName the
     * local path and accountKey the user.
     */
    private class DownloadTask implements Runnable
    {
        private String path;
        private String fileName;
        private String accountKey;
        private DM_Event.EventCallback callback;

        public DownloadTask(String path, String fileName, String accountKey, DM_Event.EventCallback callback)
        {
            this.path = path;
            this.fileName = fileName;
            this.accountKey = accountKey;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            // This writes openedFileServer, which is shared state. If the server can't be resolved or
            // the file info fetch returns anything other than 0, the callback gets failure.
            openedFileServer = queryServer(path, accountKey);
            if (openedFileServer == null)
            {
                callback.onEvent(null, false, 0, null);
                return;
            }
            int status = fetchFileInfo(fileName, accountKey, path);
            if (status != 0)
            {
                callback.onEvent(null, false, 0, null);
                return;
            }

            if (needsDownload(fileName))
            {
                CloudFileBrowser.this.downloadFromDelegate(fileName, path, callback);
            }
            else
            {
                callback.onEvent(null, true, 0, null);
            }
        }
    }

    /**
     * Lists folder item through the thread manager and posts the entries to mRefreshHandler. The
     * message has what 0 on success and 8 for any other code except 13, obj the folder, arg1 100
     * or 101 from the upload flag, and the entries under mTempCurrentFileList. Code 13 drops the
     * stored account and signs in again instead.
     */
    private class LoadFileListTask implements Runnable {
        HM_CloudFileItem item;
        boolean upload;
        ArrayList<HM_CloudFileItem> files;
        Bundle extras = new Bundle();
        CloudEntry account;

        LoadFileListTask(CloudEntry account, HM_CloudFileItem item, boolean upload,
                         ArrayList<HM_CloudFileItem> files) {
            this.item = item;
            this.account = account;
            this.upload = upload;
            this.files = files;
        }

        public synchronized void run() {
            try {
                int result;
                Message msg = new Message();
                // activeServer is reselected by user id before listing. The listing uses the
                // task's account for the provider but passes activeServer as the account argument.
                for (CloudEntry ce : accountList) {
                    if (ce != null) {
                        if (ce.path.equals(AppCore.getInstance().getConnectAccount().getUserId())) {
                            activeServer = ce;
                            activeServer.serverId = AppCore.getInstance().getConnectAccount().getServerId();
                            break;
                        }
                    }
                }
                result = account.file.pickFolder(activity, activeServer, item, files, taskListener);

                // Duplicates are removed while keeping the order of first occurrence.
                LinkedHashSet<HM_CloudFileItem> mTempCurrentFileListTemp;
                mTempCurrentFileListTemp = new LinkedHashSet<HM_CloudFileItem>(files);
                mTempCurrentFileListTemp.addAll(files);
                files.clear();
                files.addAll(mTempCurrentFileListTemp);
                LogUtil.log("fx_filelist_mTempCurrentFileList", "mTempCurrentFileList文件大小是" + files.size());
                LogUtil.log("fx_cloud", "delegate的返回码是否过期" + result);
                // Code 13: the account row is deleted and its title stored as the default email.
                // For 全部文件, with no login pending, a sign-in starts through runOnUiThread; the
                // spinner is then closed and no listing is posted. Other providers fall through to
                // a failed listing.
                if (result == 13) {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes(
                            "cloud_reoath", R.string.cloud_reoath));
                    Cursor cursor = AppCore.getInstance().getDatabaseHelper().query(
                            "cloud_zaltero_net_server",
                            null,
                            "servername = ? AND user_id = ?",
                            new String[]{account.file.getName(),
                                    account.path}, null,
                            null, null);

                    cursor.moveToFirst();
                    int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    ContentValues cv = new ContentValues();
                    cv.put("_id", String.valueOf(rowId));
                    AppCore.getInstance().getDatabaseHelper().delete("cloud_zaltero_net_server", cv); // 删除数据库
                    cursor.close();
                    LogUtil.log("fx_cloud", "delegate的名称" + account.file.getName());
                    if (account.file.getName().equals("全部文件")) {
                        AppCore.getInstance()
                                .getPreferences()
                                .putString(HomeStateKeys.defaultEmailKey(),
                                        HomeStateKeys.netDefaultEmail, account.title);
                        if (!loading) {
                            AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            LogUtil.log("fx_cloud", "login5");
                                            loading = true;
                                            LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
                                            account.file.login(activity, containerLayout,
                                                    new CloudProvider.ProgressListener() {
                                                        @Override
                                                        public void onProgress(int ret) {
                                                            loading = false;
                                                            LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                                    + loading);
                                                            if (ret == 0)// 授权成功
                                                            {

                                                                saveAccount(
                                                                        AppCore.getInstance()
                                                                                .getConnectAccount()
                                                                                .getUserName(),
                                                                        AppCore.getInstance()
                                                                                .getConnectAccount()
                                                                                .getUserId(),
                                                                        AppCore.getInstance()
                                                                                .getConnectAccount()
                                                                                .getServerId());

                                                                accountList = loadServers();
                                                                if (accountList.size() > 0) {
                                                                    for (CloudEntry ce : accountList) {
                                                                        if (ce != null) {
                                                                            if (ce.path
                                                                                    .equals(AppCore
                                                                                            .getInstance()
                                                                                            .getConnectAccount()
                                                                                            .getUserId())) {
                                                                                openAccount(ce);
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                } else {

                                                                    applyState(0);
                                                                    LogUtil.log("fx_cloud", "状态改变30");
                                                                }

                                                            } else {

                                                                applyState(0);
                                                                // 授权失败
                                                                AppCore.getInstance()
                                                                        .getConnectAccount().setToken("");
                                                                LogUtil.log("fx_cloud", "状态改变31");
                                                            }

                                                        }
                                                    });
                                        }
                                    });
                        }

                        dismissProgressAndRefresh();
                        return;
                    }
                }
                if (result != 0) {

                    msg.what = 8;
                } else {

                    msg.what = 0;
                }
                msg.obj = item;
                if (upload)
                    msg.arg1 = 100;// 上传刷新标记
                else
                    msg.arg1 = 101;// 下载刷新标记
                extras.putSerializable("mTempCurrentFileList",
                        files);
                msg.setData(extras);

                mRefreshHandler.sendMessage(msg);

            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦055" + getClass() + e.getMessage());
            }
        }
    }
}
