package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.app.util.StringUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeSettings;
import com.ralderia.home.cloud.box.ZalteroDriveStorage;
import com.ralderia.home.cloud.MorePopupMenu;
import com.ralderia.home.local.FolderMenu;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.filebrowser.FileBrowser;
import com.ralderia.view.filebrowser.model.FileItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudManager implements AppModule, CloudListener, CloudService, HomeModule {
    private Activity activity;
    private boolean forceUpdate;

    private Handler createHandler;
    private Handler renameHandler;

    private static ArrayList<CloudFileTransferWorker> taskList = new ArrayList<CloudFileTransferWorker>(
        0);

    public final static String oneDriveDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/OneDrive/";
    public final static String googleDrivePath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/Google Drive/";
    public final static String zalteroCloudPath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Zaltero cloud/";
    private HM_CloudFileItem currentFolder;
    private HM_CloudFileItem currentFile;

    public static String stateKey = "foxitcloudstate";

    private void checkAndDownload(final String localfile, final DM_Event.EventCallback listener) {
        final String serverName = parseServerName(localfile);
        final String clientId = parseUserId(localfile);
        if (forceUpdate) {
            forceUpdate = false;
            if (needsDownload(localfile)) {
                downloadFile(localfile, serverName, listener);
            } else {
                listener.onEvent(null, true, 0, null);
            }
            return;
        }
        syncServer = findServer(serverName, clientId);
        if (syncServer != null) {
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
            for (CloudProvider temp : menuItems) {
                if (temp.getName().equals(serverName)) {
                    info.add(temp);
                    info.add(addListener);
                    addServerHandler.sendMessage(msg);
                }
            }
        }
    }

    private void downloadFile(String path, String servername, final DM_Event.EventCallback listener) {
        AppLog.debug("", String.format("[213 neeaupdate-download]"));
        for (CloudProvider temp : menuItems) {
            if (temp.getName().equals(servername)) {
                int result = temp.downloadFile(syncServer, currentFile, path, 0, new CloudProvider.CloudAuthCallback() {

                    @Override
                    public CloudEntry createAccount(String name, String path) {
                        return syncServer;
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

    private boolean needsDownload(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (!StringUtil.isEmpty(currentFile.hash)) {
                String md5 = ZalteroDriveStorage.computeFileHash(file, "");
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

    private boolean isDownloading(String path) {
        refreshTaskList();
        for (final CloudFileTransferWorker task : taskList) {
            if (task.actionType == 2) {
                if (task.localPath.equals(path)) {
                    if (task.mode != 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int fetchFileInfo(String path, String clientId, String servername) {
        String temp = zalteroCloudPath + "Tmp/" + servername + "/" + clientId;
        String folderPath = path.replace(temp, "");
        currentFolder = new HM_CloudFileItem();
        currentFolder.encodePath = AppFileUtil.getFileFolder(folderPath) + "/";
        currentFolder.path = currentFolder.encodePath;
        int result = 0;
        for (CloudProvider item : menuItems) {
            if (item.getName().equals(servername)) {
                serverFileItems.clear();
                result = item.pickFolder(activity, syncServer, currentFolder, serverFileItems, new CloudProvider.CloudAuthCallback() {
                    @Override
                    public CloudEntry createAccount(String name, String path) {
                        return syncServer;
                    }

                    @Override
                    public void onFinished() {

                    }

                });
                AppLog.debug("", String.format("[213 neeaupdate-update filelist : %d]", result));
                if (result == 0) {
                    currentFile = null;
                    for (HM_CloudFileItem entry : serverFileItems) {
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

    public interface ResultCallback {
        public void onResult(boolean success, int errorCode, String errorMsg);
    }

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
            syncServer = findServer(serverName, clientId);
            if (syncServer == null) {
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

    private HM_CloudFileItem currentFile2;
    private Handler mainHandler;
    private Handler deleteHandler;
    private Handler shareHandler;
    List<CloudProvider> menuItems;
    private FileBrowser browserCallback;
    private Handler addServerHandler;

    private CloudProvider.CloudAuthCallback accountProvider;

    public final int cloudType;
    private CloudEntry syncServer;
    private List<CloudEntry> accountList;
    private RelativeLayout actionBarLayout;
    private ToolbarItem addServerButton;
    private View contentView;
    private ToolbarItem moreButton;
    private RelativeLayout bottomLayout;
    FolderMenu folderMenu;
    private ToolbarItem backToolItem;
    private ToolbarItem closeBar;
    private ToolbarItem backButton;

    public void checkCloudSync(final DocumentSettings document, final DM_Event.EventCallback callback) {
        if (isTmpFileExist(document.displayName)) {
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

    public void openCloud() {
        AppCore.getInstance().getStatsTracker().setEnabled(false);
        Statistics.getInstance().logEvent(AppCore.getInstance().getAppContext(), "CLOUD_BUTTON");
        AppCore.getInstance().getHomeModule().showModule(this);
    }

    private void showPopup(Context context, final FileItem fileItem) {
        folderMenu = new FolderMenu(context, fileItem);
        folderMenu.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                folderMenu.dismiss();
                if (id == R.id.yi_action_rename) {
                    if (browserCallback == null) {
                        return;
                    }
                    browserCallback.renameItem(fileItem);
                } else if (id == R.id.yi_action_delete) {
                    if (browserCallback == null) {
                        return;
                    }
                    browserCallback.deleteItem(fileItem);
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

    public ImageView iconView;
    private MorePopupMenu moreMenu;
    private ArrayList<HM_CloudFileItem> fileItems;
    private ArrayList<HM_CloudFileItem> serverFileItems;
    private CloudEntry currentServer;
    private int viewMode;

    private class CreateFolderTask implements Runnable {
        private int result;
        private String paramOwnerName;

        public CreateFolderTask(String name) {
            paramOwnerName = name;
        }

        @Override
        public void run() {
            result = currentServer.file.createFolder(currentServer, currentFile2, paramOwnerName);
            Message message = new Message();
            message.what = result;
            createHandler.sendMessage(message);
        }

    }

    private class DeleteTask implements Runnable {
        private int result;
        private List<HM_CloudFileItem> paramList;

        DeleteTask(List<HM_CloudFileItem> list) {
            paramList = list;
        }

        @Override
        public void run() {
            result = currentServer.file.deleteFiles(currentServer, paramList);
            Message message = new Message();
            message.what = result;
            deleteHandler.sendMessage(message);
        }

    }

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

    private class UrlFetchTask implements Runnable {
        private String url;
        private int paramRequestCode;
        private HM_CloudFileItem item;

        public UrlFetchTask(int i, HM_CloudFileItem item) {
            paramRequestCode = i;
            this.item = item;
        }

        @Override
        public void run() {
            url = currentServer.file.getShareLink(currentServer, item);
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("url", url);
            message.what = paramRequestCode;
            message.obj = item;
            message.setData(bundle);
            shareHandler.sendMessage(message);
        }

    }

    private class LoadFolderTask implements Runnable {
        HM_CloudFileItem item;
        CloudEntry server;

        LoadFolderTask(CloudEntry server, HM_CloudFileItem item) {
            this.item = item;
            this.server = server;
        }

        @Override
        public void run() {
            Message message = new Message();

            int result = server.file.pickFolder(activity, server, item, fileItems, accountProvider);
            // 13: the stored authorization is no longer valid
            if (result == 13) {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_reoath));
                Cursor cursor = AppCore.getInstance().getDatabase().query("cloudserver", null, "servername = ? AND user_id = ?",
                    new String[] {
                        server.file.getName(),
                        server.path
                    }, null, null, null);
                cursor.moveToFirst();
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(""));
                ContentValues cv = new ContentValues();
                cv.put("", String.valueOf(id));
                AppCore.getInstance().getDatabase().update("cloudserver", cv);
                cursor.close();
                if (server.file.getName().equals("Zaltero Drive")) {
                    AppCore.getInstance().getFileHelper().setValue(HomeSettings.defaultEmailKey(), HomeSettings.defaultEmailValue, server.title);
                    AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewMode = 1;
                            server.file.login(activity, bottomLayout, new CloudProvider.ProgressListener() {

                                @Override
                                public void onProgress(int progress) {
                                    if (progress == 0) {
                                        accountList = loadAccounts();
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
            }
            mainHandler.sendMessage(message);

        }

    }

    private class ItemClickListener implements View.OnClickListener {

        private int index;

        ItemClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {

            CloudProvider provider = menuItems.get(index);
            provider.login(activity, bottomLayout, new CloudProvider.ProgressListener() {

                @Override
                public void onProgress(int progress) {

                    if (progress == 0) {
                        accountList = loadAccounts();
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
}
