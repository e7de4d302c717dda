package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.CurrentActivityHolder;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.logger.AppLog;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.home.HomeModule;
import com.ralderia.home.local.BottomPopupMenu;
import com.ralderia.home.cloud.box.DigestUtil;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFileBrowser implements AppModule, CloudListener, CloudService, HomeModule {

    private TB_DefaultBar leftToolbar;

    private boolean busy = false;

    private boolean mIsGridMode;

    private TB_DefaultBar bottomBar;

    private ToolbarItem uploadButton;

    private ToolbarItem downloadButton;

    ArrayList<CloudFileTransferTask> pendingTasks = new ArrayList<CloudFileTransferTask>();

    List<CloudProvider> delegates = new ArrayList<CloudProvider>();

    /**
     * 在线文件列表集合
     */
    private ArrayList<HM_CloudFileItem> fileItems2 = new ArrayList<HM_CloudFileItem>();

    private CloudEntry currentFolder;

    private CloudEntry activeServer;

    private HM_CloudFileItem currentFile;

    private HM_CloudFileItem currentFolderCopy;

    /**
     * 上下文
     */
    private Context context;


    /**
     * view 状态，0为初始，2为加载成功
     */
    private int viewState = 0;

    /**
     * 从网盘获取的本地账号列表
     */
    private List<CloudEntry> accountList;
    private Activity activity;

    public ImageView iconView = null;

    private ToolbarItem addToolbar;

    private ToolbarItem searchButton;

    private ToolbarItem cancelButton;

    private ToolbarItem deleteButton;

    private ToolbarItem backupButton;

    private RelativeLayout containerLayout;

    RelativeLayout rootLayout;

    BottomPopupMenu popupMenu;

    /**
     * 网盘文件在本地的存储目录
     */
    public static final String cloudDir = Environment
            .getExternalStorageDirectory()
            + File.separator
            + "Zaltero/FxNet cloud/";

    public static String ipKey = "IP";

    /**
     * -1 means no item is selected.
     */
    public static int selectedIndex = -1;


    /**
     * 保存在数据库中的文件上传下载任务
     */
    private static ArrayList<CloudFileTransferTask> taskList = new ArrayList<CloudFileTransferTask>(0);


    /**
     * 标志UI是否正在加载的Boolean
     */
    public static boolean loading = false;


    /**
     * Keeps the callback, then reports through it exactly once on each path: success when the path
     * is not a nested temporary cloud path, otherwise after a sync decision or an ownership check.
     */
    public void prepareDocument(final DocumentSettings settings, DM_Event.EventCallback callback) {
        eventCallback = callback;
        // Files outside the temporary cloud tree need no sync and are accepted at once.
        if (!isNestedTmpPath(settings.displayName)) {
            callback.onEvent(null, true, 0, null);
            return;
        }
        settings.encrypted = true;
        File file = new File(settings.displayName);
        // A missing local copy is always fetched, off the calling thread, whatever the sync
        // settings say.
        if (!file.exists()) {
            AppCore.getInstance().getMetrics().execute(new Runnable() {
                @Override
                public void run() {
                    syncFile(settings.displayName, callback);
                }
            });
        } else {
            if (AppCore.getInstance().getConnectAccount().isLoggedOut()) {
                if (AppCore.getInstance().getSettings().isAutoSync()) {
                    // Sync mode 1 never syncs, 2 syncs only on Wi-Fi, 3 syncs only with any
                    // network; any other value syncs unconditionally.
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
                        AppCore.getInstance().getMetrics().execute(new Runnable() {
                            @Override
                            public void run() {
                                syncFile(settings.displayName, callback);
                            }
                        });
                    }
                } else {
                    // This inner check sits inside the logged-out branch, so it always falls
                    // through to the failure callback.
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
                // When an account is connected, an existing local copy is opened only if its path
                // belongs to that user; no network check is made.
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
     * server lookup, reusing whatever currentFolder and currentFile already hold.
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
            currentFolder = queryServer(fileName, userId);

            if (currentFolder != null) {
                // Listing must succeed and find the file before needsDownload, since that step
                // reads currentFile.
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
                // With no stored server entry, the matching provider is handed to delegateHandler
                // together with a callback that retries the whole lookup and download once it
                // reports success.
                Message msg = new Message();
                msg.what = 1;
                ArrayList<Object> obj = new ArrayList<Object>();
                msg.obj = obj;

                DM_Event.EventCallback callback2 = new DM_Event.EventCallback() {

                    @Override
                    public void onEvent(DM_Event event, boolean success, int errCode,
                                        DM_Page page) {
                        if (success) {
                            AppCore.getInstance().getMetrics().execute(new DownloadTask(fileName, path, userId, callback));
                        } else {
                            callback.onEvent(null, false, 0, null);
                        }
                    }
                };


                // Every provider whose name equals the file name adds itself to the same message
                // and resends it, so names are expected to be unique among providers.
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
     * Retries lookup, listing and download after a provider has finished its setup; each failure
     * reports false through the callback and stops.
     */
    private class DownloadTask implements Runnable {

        private String localPath;
        private String fileName2;
        private String fileName;
        private DM_Event.EventCallback callback;

        /**
         * The third argument is the user id, stored in fileName2 and passed on as such.
         */
        public DownloadTask(String fileName, String path, String name, DM_Event.EventCallback callback) {
            this.fileName = fileName;
            this.localPath = path;
            this.fileName2 = name;
            this.callback = callback;
        }

        @Override
        public void run() {
            currentFolder = queryServer(fileName, fileName2);
            if (currentFolder == null) {
                callback.onEvent(null, false, 0, null);
                return;
            }
            int res = fetchFileInfo(localPath, fileName2, fileName);
            if (res != 0) {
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

    /**
     * Despite the method name, the transfer is made through the provider's uploadFile with the
     * current folder and file; a return of 0 means success. Only the first provider with the given
     * name is used.
     */
    private void downloadFromDelegate(String local, String server, DM_Event.EventCallback callback) {
        AppLog.debug("jdoe",
                String.format("[213 neeaupdate-download]"));
        for (CloudProvider delegate : delegates) {
            if (delegate.getName().equals(server)) {
                // The auth callback hands back the already resolved folder instead of creating an
                // account.
                int res = delegate.uploadFile(currentFolder, currentFile, local, 0, new CloudProvider.CloudAuthCallback() {

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public CloudEntry createAccount(String serverId,
                                                    String title) {
                        return currentFolder;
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
     * Returns true when the file is absent or was just deleted as stale. Relies on currentFile
     * having been set by fetchFileInfo first; a null currentFile would fail here.
     */
    private boolean needsDownload(String path) {
        boolean needs = true;
        File file = new File(path);
        if (file.exists()) {
            // When the server gives a hash, the local copy counts as current only if its MD5
            // matches, compared without regard to case; otherwise equal byte length is the only
            // test.
            if (!AppUtil.isEmpty(currentFile.hash)) {
                String digest = DigestUtil.computeDigest(file, "MD5");
                if (digest.equalsIgnoreCase(currentFile.hash)) {
                    return false;
                }
            } else {
                if (file.length() == currentFile.length) {
                    return false;
                }
            }

            // A stale local copy is kept while a transfer task for the same path is still active;
            // otherwise it is deleted, so the caller always downloads onto an absent file.
            if (isTransferring(path)) {
                needs = false;
            } else {
                file.delete();
            }
        }
        return needs;
    }

    /**
     * Reloads the stored tasks on every call so the answer reflects the database rather than an
     * older in-memory list.
     */
    private boolean isTransferring(String path) {
        loadTasksFromDb();
        boolean transfering = false;
        for (CloudFileTransferTask task : taskList) {
            // Only tasks with actionType 2 at this exact local path count, and among those only
            // ones whose mode is not 1.
            if (task.actionType == 2) {
                if (task.localPath.equals(path)) {
                    if (task.mode != 1) {
                        transfering = true;
                        break;
                    }
                }
            }
        }
        return transfering;
    }

    private int fetchFileInfo(String path, String fileName, String serverName) {
        int result = 0;
        // Strips the "<cloudDir>Tmp/<serverName>/<fileName>" prefix so only the path on the server
        // is left; for example "<cloudDir>Tmp/S/U/docs/a.pdf" with server "S" and user "U" leaves
        // "/docs/a.pdf", whose folder becomes the listing target "/docs/".
        String relative = path.replace(cloudDir + "Tmp/" + serverName + "/" + fileName, "");

        currentFolderCopy = new HM_CloudFileItem();
        currentFolderCopy.encodePath = AppFileUtil.getFileFolder(relative) + "/";
        currentFolderCopy.path = currentFolderCopy.encodePath;

        for (CloudProvider delegate : delegates) {
            if (delegate.getName().equals(serverName)) {
                fileItems2.clear();
                // The list is cleared first because pickFolder appends into it, and stale items
                // would otherwise match the name search below.
                result = delegate.pickFolder(activity, currentFolder, currentFolderCopy,
                        fileItems2, new CloudProvider.CloudAuthCallback() {

                            @Override
                            public void onFinished() {

                            }

                            @Override
                            public CloudEntry createAccount(String serverId,
                                                            String title) {
                                return currentFolder;
                            }
                        });
                AppLog.debug("jdoe",
                        String.format("[213 neeaupdate-update filelist : %d]", result));
                if (result == 0) {
                    // Reset before the search so a file found by an earlier call can never survive
                    // into this result.
                    currentFile = null;
                    for (HM_CloudFileItem fileItem : fileItems2) {
                        // Matching is by bare file name within the listed folder, so two entries
                        // with the same name resolve to the first one listed.
                        if (fileItem.name.equals(AppFileUtil.getFileName(path))) {
                            currentFile = new HM_CloudFileItem(fileItem);
                            break;
                        }
                    }
                }
                break;
            }
        }
        // A result of 8 is returned whenever no matching file was found, even if pickFolder itself
        // reported 0, so callers treat a missing remote file as a failure.
        if (currentFile == null) {
            AppLog.debug("jdoe",
                    String.format("[213 server - file not foud!]"));
            result = 8;
        }
        return result;
    }

    private DM_Event.EventCallback eventCallback;

    /**
     * The second parameter is matched against the user_id column, so callers pass a user id here
     * despite the parameter name.
     */
    private CloudEntry queryServer(String serverName, String fileName) {
        StringBuilder sb = new StringBuilder();
        CloudEntry result = null;
        String[] selectionArgs = null;
        sb.append("servername = ? AND ");
        sb.append("user_id = ?");

        selectionArgs = new String[]{serverName, fileName};

        Cursor c = AppCore.getInstance().getContextHelper()
                .query("cloud_zaltero_net_server",
                        null, sb.toString(), selectionArgs, null,
                        null, null);
        // Only the first matching row is used; an empty cursor yields null, which callers take as
        // "no server for this file".
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = new CloudEntry();
            result.file = getProvider(c.getString(1));
            // The stored token is not used; the current session token of the connected account is
            // always put on the entry.
            result.serverId = AppCore.getInstance().getConnectAccount().getSessionToken();
            result.parentId = c.getString(3);
            result.title = c.getString(4);
            result.date = c.getString(5);
            result.size = c.getString(6);
            result.path = c.getString(7);
            // Rows with no stored path fall back to the title so later comparisons on path do not
            // meet null.
            if (result.path == null) {
                result.path = result.title;
            }
        }
        // Closed on both branches; an exception while reading the row would skip this close.
        c.close();
        return result;
    }

    /**
     * Needs backupButton to exist before this runs. Picks the stored server whose path equals the
     * connected user id and gives it the live session token; any failure is logged and
     * activeServer stays as it was.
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
     * Does nothing offline. Each branch that starts a login first checks the static loading flag,
     * so only one login to the "全部文件" provider runs at a time.
     */
    private void refreshCloudState() {
        if (!AppCore.getInstance().isNetworkAvailable()) {
            return;
        }
        if (activeServer != null
                && (activeServer == null || !com.sohu.snsbridge.a.b(activeServer.path))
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
                            // Set before login and cleared in every progress callback, where
                            // progress 0 means success.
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
                                                // After a successful login the account is saved and
                                                // reloaded, then the entry for the current user is
                                                // opened; an empty list returns the view to its
                                                // initial state.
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
                                                // On failure the login token is cleared so the next
                                                // refresh does not reuse it.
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
        } else if (com.sohu.snsbridge.a.c(AppCore.getInstance().getConnectAccount()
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
                                            // Only this branch also dismisses the progress view
                                            // and refreshes after a failed login.
                                            dismissProgressAndRefresh();
                                        }
                                    }
                                });
                    }
                }
            }
            // Runs right after the login is started, not after it finishes, so it binds
            // activeServer from what is already stored.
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

    public interface ResultCallback {

        void onResult2(boolean isSuccess, int serverType, String id);
    }


    /**
     * Fetches a share link off the main thread and posts it to mShareHandler under key "url", with
     * the item as obj and the caller's what code.
     */
    private class FetchUrlTask implements Runnable {

        private HM_CloudFileItem item;
        private int what;
        private String url;

        public FetchUrlTask(int what, HM_CloudFileItem item) {
            this.what = what;
            this.item = item;
        }

        @Override
        public void run() {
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
     * Deletes the given items on the active server; the provider's result code is posted as
     * msg.what.
     */
    private class FileListTask implements Runnable {

        private List<HM_CloudFileItem> list;
        private int result;

        FileListTask(List<HM_CloudFileItem> list) {
            this.list = list;
        }

        @Override
        public void run() {
            result = activeServer.file.deleteFiles(activeServer, list);
            Message msg = new Message();
            msg.what = result;
            listHandler.sendMessage(msg);
        }

    }

    /**
     * Renames one item on the active server and posts the result code as msg.what.
     */
    private class RenameTask implements Runnable {

        private String name;
        private HM_CloudFileItem item;
        private int result;

        public RenameTask(String name, HM_CloudFileItem item) {
            this.name = name;
            this.item = item;
        }

        @Override
        public void run() {
            result = activeServer.file.renameFile(activeServer, item, name);
            Message msg = new Message();
            msg.what = result;
            mRenameHandler.sendMessage(msg);
        }

    }

    /**
     * Creates a folder under currentItem and posts the result code as msg.what with the new name
     * as obj.
     */
    private class CreateFolderTask implements Runnable {
        private String name;
        private int result;

        public CreateFolderTask(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            result = activeServer.file.createFolder(activeServer, currentItem,
                    name);
            Message msg = new Message();
            msg.what = result;
            msg.obj = name;
            fileHandler.sendMessage(msg);
        }
    }
}
