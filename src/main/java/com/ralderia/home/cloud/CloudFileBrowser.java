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
import com.ralderia.home.CloudHomeListener;
import com.ralderia.home.view.widget.HomeWidget;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFileBrowser implements AppModule, CloudPageListener, CloudViewHolder, CloudHomeListener
{
    private Context context;

    ArrayList<CloudFileTransferTask> pendingTasks = new ArrayList<CloudFileTransferTask>();
    public static String sCurrentPath = "";

    // upload task rows
    private LinearLayout headerLayout;
    // download task rows
    private LinearLayout downloadList;
    private RelativeLayout toolbarLayout;
    RelativeLayout contentLayout;
    HomeWidget homeWidget;
    DM_Event.EventCallback eventCallback;

    private ToolbarItem firstToolbarItem;
    private ToolbarItem secondToolbarItem;
    private ToolbarItem thirdToolbarItem;
    private ToolbarItem fourthToolbarItem;
    private ToolbarItem fifthToolbarItem;

    List<CloudProvider> delegates = new ArrayList<CloudProvider>();

    private CloudServer activeServer;

    private List<CloudServer> accountList;
    private HM_CloudFileItem currentItem;

    public static final String cloudDir = Environment.getExternalStorageDirectory()
            + File.separator + "Zaltero" + "/FxNet cloud/";
    public static int selectedIndex = -1;
    private CloudFileTransferTask currentTask = null;
    private static ArrayList<CloudFileTransferTask> taskList = new ArrayList<CloudFileTransferTask>(0);
    private ArrayList<TextView> mTextViews = new ArrayList<TextView>(0);
    private boolean listVisible = false;
    private boolean pendingRefresh = false;
    private ResultCallback resultCallback;
    private int taskCount;

    public static String ipKey = "IP";

    public interface ResultCallback
    {
        void onResult2(boolean success, int errorCode, String errorDes);
    }

    // Task rows are tagged with (task id + 20000), their status icons with the task id.
    private Handler taskHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // Every message, including what == -2, counts down taskCount first; the callback fires
            // once the count reaches zero or below and reports success without looking at
            // message.what.
            taskCount--;
            if (taskCount <= 0 && resultCallback != null)
            {
                resultCallback.onResult2(true, 0, null);
            }
            LogUtil.log("fx_cloud_mysession2", "文件上传下载返回码：---" + message.what + "curtask是否为空" + (currentTask == null) + "文件列表的大小是：" + taskList.size());

            // A -2 message, or a message that arrives while no task is running, only updates the
            // count; the task list is left untouched and saveTasks() is not called.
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
                        CloudProvider delegate = null;
                        // The loop does not break, so if two providers share a name, the last
                        // match in delegates wins. If none matches, delegate stays null.
                        for (int i = 0; i < delegates.size(); i++)
                        {
                            if (delegates.get(i).getName().equals(currentTask.providerName))
                            {
                                delegate = delegates.get(i);
                            }
                        }

                        String payStr = "";
                        // actionType 1 and 2 go to headerLayout as uploads; every other value is
                        // handled as a download.
                        if (currentTask.actionType != 1 && currentTask.actionType != 2)
                        {
                            String providerName = delegate.getProviderId();
                            // %1$s is always replaced with an empty string here, because payStr is
                            // still "" at this point.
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
                            // An actionType 2 upload shows its own fixed message in place of the
                            // formatted upload text.
                            if (currentTask.actionType == 2)
                            {
                                payStr = currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1,
                                        currentTask.localPath.length()) + "已自动保存至云文档";
                            }
                        }
                        AppCore.getInstance().getViewHelper().showToast(payStr, 6000L);
                        // The finished flag is set to true while a task runs and back to false
                        // once it completes.
                        currentTask.finished = false;
                        // drop duplicate tasks, keeping their order
                        List<CloudFileTransferTask> targets = new ArrayList<CloudFileTransferTask>(taskList.size());
                        for (CloudFileTransferTask item : taskList)
                        {
                            if (!targets.contains(item))
                            {
                                targets.add(item);
                            }
                        }
                        taskList.clear();
                        taskList.addAll(targets);
                        int current = -1;
                        // Only the first task that matches is taken. current holds its position in
                        // the list after duplicates have been removed.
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
                            // The row update needs the list to be on screen, at least one row to
                            // exist, and selectedIndex to be 0.
                            if (listVisible && ((headerLayout != null && headerLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0)) && selectedIndex == 0)
                            {
                                View view;

                                if (taskList.get(current).actionType == 1 || taskList.get(current).actionType == 2)
                                {
                                    // Each row is found by the tag retryCount + 20000 and its
                                    // status icon by retryCount. For example, a task with
                                    // retryCount 3 has its row tagged 20003 and its icon tagged 3.
                                    view = headerLayout.findViewWithTag(taskList.get(current).retryCount + 20000);
                                }
                                else
                                {
                                    view = downloadList.findViewWithTag(taskList.get(current).retryCount + 20000);
                                }
                                ImageView view1 = (ImageView) view.findViewWithTag(taskList.get(current).retryCount);
                                view1.setVisibility(View.GONE);
                                ((ProgressBar) view.findViewById(R.id.networkprogressbar)).setVisibility(View.GONE);
                                ((TextView) view.findViewById(R.id.networkfilesize)).setVisibility(View.GONE);
                            }
                            taskList.get(current).finished = false;
                            taskList.get(current).mode = 1;

                        }
                        else
                        {
                            // If the finished task is not in the list, the search for the next
                            // task starts from index 0.
                            current = 0;
                        }
                        boolean fileOpened = false;
                        // fileOpened is true only when no document is open and the task list is
                        // not showing.
                        if (AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument() == null && listVisible == false)
                        {
                            fileOpened = true;
                        }

                        // A finished upload refreshes the listing straight away, but only if it
                        // targeted the folder, account and page currently shown.
                        if (fileOpened && currentTask.actionType == 1 && (AppCore.getInstance().getHomeModule().getCurrentPage() instanceof CloudFileBrowser) && currentTask.accountToken.equals(activeServer.token) && currentTask.path.equals(currentItem.path))
                        {
                            refreshList(false);
                        }
                        // The same conditions while the task list is showing set pendingRefresh,
                        // so the listing can be refreshed later instead of now.
                        if (AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument() == null && listVisible && currentTask.actionType == 1 && (AppCore.getInstance().getHomeModule().getCurrentPage() instanceof CloudFileBrowser) && currentTask.accountToken.equals(activeServer.token) && currentTask.path.equals(currentItem.path))
                        {
                            pendingRefresh = true;
                        }
                        currentTask = null;
                        currentTask = nextPendingTask(current);
                        if (currentTask != null)
                        {
                            // The next task is cloned and the original is cancelled. This way the
                            // copy that is started has never been run before, and it keeps the
                            // same retryCount so its row tags still match.
                            CloudFileTransferTask task = new CloudFileTransferTask(currentTask.actionType,
                                    currentTask.providerName, currentTask.localPath, currentTask.path,
                                    currentTask.parentId, currentTask.fileId, currentTask.index, currentTask.accountId,
                                    currentTask.accountKey, currentTask.accountToken, currentTask.serverName,
                                    currentTask.eTag, currentTask.mode);
                            task.retryCount = currentTask.retryCount;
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
                                    view = headerLayout.findViewWithTag(currentTask.retryCount + 20000);
                                }
                                else
                                {
                                    view = downloadList.findViewWithTag(currentTask.retryCount + 20000);
                                }
                                ImageView view2;
                                view2 = (ImageView) view.findViewWithTag(currentTask.retryCount);
                                if (currentTask.actionType == 1 || currentTask.actionType == 2)
                                {
                                    view2.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
                                }
                                else
                                {
                                    view2.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
                                }
                            }
                            // From here on the new current task is marked as running. Its
                            // callbacks are pointed back at this handler, which keeps the task
                            // chain going.
                            currentTask.finished = true;
                            LogUtil.log("fx_cloud", "循环运行了0000" + taskCount);
                            currentTask.setCallbacks(taskHandler, taskListener);
                            selectedIndex = 0;
                            // accountId is overwritten with the token of the account connected
                            // now. Metrics are recorded only when that token is not empty.
                            currentTask.accountId = AppCore.getInstance().getConnectAccount().getToken();
                            if (StringUtil2.isNotEmpty(currentTask.accountId))
                            {
                                AppCore.getInstance().getMetrics().record(currentTask);
                            }
                        }
                    }
                }
                else
                {
                    if (message.what == 50)
                    {
                        AppCore.getInstance().getViewHelper().showMessage(context.getString(R.string.cloud_mem_full));
                    }
                    if (message.what == 100)
                    {
                        Toast.makeText(AppCore.getInstance().getHomeModule().getActivity(), "文件大小限制在100M内", Toast.LENGTH_SHORT).show();
                    }
                    if (currentTask != null)
                    {
                        // Failure text and file cleanup happen only for -10. Because of that, the
                        // inner checks for 100 and -111 always go the same way.
                        if (message.what == -10)
                        {
                            if (message.what != 100)
                            {
                                String payStr;
                                if (currentTask.actionType != 1 && currentTask.actionType != 2)
                                {
                                    // A failed download removes its partial local file.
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
                                            AppCore.getInstance().getViewHelper().showMessage(currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1,
                                                    currentTask.localPath.length()) + "文件上传失败：" + sCurrentPath);
                                        }
                                        sCurrentPath = "";
                                    }
                                }
                                else
                                {
                                    if (selectedIndex == 0)
                                    {
                                        AppCore.getInstance().getViewHelper().showToast(payStr, 6000L);
                                    }
                                }
                            }
                            else
                            {
                                AppCore.getInstance().getViewHelper().showMessage(currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/"), currentTask.localPath.length()) + "文件上传失败,仅支持100M以内文件上传");
                            }
                        }
                        // The failed task's icon switches to the pressed drawable, which marks the
                        // row as failed.
                        if (listVisible && ((headerLayout != null && headerLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0)))
                        {
                            View view;
                            if (currentTask.actionType == 1 || currentTask.actionType == 2)
                            {
                                view = headerLayout.findViewWithTag(currentTask.retryCount + 20000);
                            }
                            else
                            {
                                view = downloadList.findViewWithTag(currentTask.retryCount + 20000);
                            }
                            if (view != null)
                            {
                                ImageView view2;
                                view2 = (ImageView) view.findViewWithTag(currentTask.retryCount);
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
                        List<CloudFileTransferTask> targets = new ArrayList<CloudFileTransferTask>(taskList.size());
                        for (CloudFileTransferTask item : taskList)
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

                        // The failed task is taken out of the list. The clone built below is never
                        // stored anywhere.
                        if (current != -1)
                        {
                            if (taskList.size() > current)
                            {
                                taskList.remove(current);
                            }
                            CloudFileTransferTask task = new CloudFileTransferTask(currentTask.actionType,
                                    currentTask.providerName, currentTask.localPath, currentTask.path,
                                    currentTask.parentId, currentTask.fileId, currentTask.index, currentTask.accountId,
                                    currentTask.accountKey, currentTask.accountToken, currentTask.serverName,
                                    currentTask.eTag, currentTask.mode);
                            task.retryCount = currentTask.retryCount;
                        }
                        else
                        {
                            current = 0;
                        }
                        currentTask = null;
                        // The next task starts only when there is an entry after current and the
                        // code is not 51. A 51 stops the queue.
                        if (current != -1 && taskList.size() > (current + 1) && message.what != 51)
                        {
                            currentTask = nextPendingTask(current);
                            if (currentTask == null)
                            {
                                return;
                            }
                            if (listVisible && ((headerLayout != null && headerLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0)))
                            {
                                // Row icons are updated only while the number of rows on screen
                                // equals the size of the task list.
                                if ((headerLayout.getChildCount() + downloadList.getChildCount()) == taskList.size())
                                {
                                    View view;
                                    ImageView view2;
                                    if (currentTask.actionType == 1 || currentTask.actionType == 2)
                                    {
                                        view = headerLayout.findViewWithTag(currentTask.retryCount + 20000);
                                    }
                                    else
                                    {
                                        view = downloadList.findViewWithTag(currentTask.retryCount + 20000);
                                    }
                                    view2 = (ImageView) view.findViewWithTag(currentTask.retryCount);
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
                                AppCore.getInstance().getMetrics().record(currentTask);
                            }
                        }
                    }
                }
                // The task list is saved after every message that gets past the -2 and
                // no-current-task check.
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
            // message.what is used as an index into mTextViews. Any index out of range, or a bad
            // obj, is caught and logged so the progress text is simply not updated.
            int index = message.what;
            Point point = (Point) message.obj;
            try
            {
                TextView textView = mTextViews.get(index);
                // The label shows transferred over total. For example, a Point of (2048, 1024) is
                // displayed as the formatted 1024 followed by "/" and the formatted 2048.
                textView.setText(CloudFormatUtil.formatFileSize(String.valueOf(point.y))
                        + "/" + CloudFormatUtil.formatFileSize(String.valueOf(point.x)));
            }
            catch (Exception e)
            {
                LogUtil.log("Exception", "报错啦4！！！" + String.valueOf(this.getClass()) + e.getMessage());
            }
        }
    };

    // reloads the accounts and finds the one a task belongs to
    private CloudProvider.CloudAuthCallback taskListener = new CloudProvider.CloudAuthCallback()
    {
        @Override
        public void onFinished()
        {
            // Reloading accountList after authentication means createAccount matches against the
            // accounts as they are stored now.
            accountList = loadServers();
        }

        @Override
        public CloudServer createAccount(String providerName, String cookieValue)
        {
            // Matches on both provider name and cookie, and returns the first hit. It returns null
            // when nothing matches. A null providerName or cookieValue throws.
            for (int index = 0; index < accountList.size(); index++)
            {
                if (providerName.equals(accountList.get(index).provider.getName())
                    && cookieValue.equals(accountList.get(index).cookie))
                {
                    return accountList.get(index);
                }
            }
            return null;
        }
    };

    public ImageView iconView = null;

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
            // Runs on a worker thread. The link and the item are handed to mShareHandler, and what
            // is passed through unchanged so the handler can tell requests apart.
            url = activeServer.provider.getShareLink(activeServer, item);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putCharSequence("url", url);
            msg.what = what;
            msg.obj = item;
            msg.setData(data);
            mShareHandler.sendMessage(msg);
        }
    }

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
            // The provider's result code is sent as msg.what and nothing else is attached to the
            // message.
            result = activeServer.provider.renameFile(activeServer, item, newName);
            Message msg = new Message();
            msg.what = result;
            mRenameHandler.sendMessage(msg);
        }
    }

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
            // The folder is created inside currentItem as it is when run() executes, not when the
            // task was made. The name goes along as msg.obj.
            result = activeServer.provider.createFolder(activeServer, currentItem, name);
            Message msg = new Message();
            msg.what = result;
            msg.obj = name;
            fileHandler.sendMessage(msg);
        }
    }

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
            // All items are deleted in one provider call, and a single result code is reported for
            // them.
            result = activeServer.provider.deleteFiles(activeServer, items);
            Message msg = new Message();
            msg.what = result;
            listHandler.sendMessage(msg);
        }
    }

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
            // This writes currentFolder, which is shared state. If the folder can't be resolved or
            // the file info fetch returns anything other than 0, the callback gets failure.
            currentFolder = queryServer(path, accountKey);
            if (currentFolder == null)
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
                // If the file does not need downloading, success is reported without starting a
                // transfer.
                callback.onEvent(null, true, 0, null);
            }
        }
    }

    private ArrayList<FileItem> browserItems = new ArrayList<FileItem>();

}
