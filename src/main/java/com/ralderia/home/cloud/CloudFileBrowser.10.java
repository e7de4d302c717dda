package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.CloudHomeListener;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.local.FolderMenu;
import com.ralderia.view.filebrowser.model.FileItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

// This is the last section of the CloudFileBrowser class. It holds the sign-in refresh,
// the file popup menu, and the background task runnables. The members listed below are
// declared in other sections and are used by the code in this section.
//   private FileListener mFileListener
//   private Handler mRefreshHandler
//   private Handler fileHandler
//   private Handler mRenameHandler
//   private Handler listHandler
//   private Handler mShareHandler
//   private CloudProvider.CloudAuthCallback taskListener
//   private void applyState(int accountStatus)
//   private void showProgress(int, int)
//   private void saveAccount(String, String, String)
//   private List<CloudEntry> loadServers()
//   private void openAccount(CloudEntry)
//   private void dismissProgressAndRefresh()
//   private CloudEntry queryServer(String, String)
//   private int fetchFileInfo(String, String, String)
//   private boolean needsDownload(String)
//   private void downloadFromDelegate(String, String, DM_Event.EventCallback)
public class CloudFileBrowser implements AppModule, CloudListener, CloudViewHolder, CloudHomeListener {
    public static final String cloudDir = Environment.getExternalStorageDirectory() + File.separator
            + "Zaltero/FxNet cloud/";

    public static String ipKey = "IP";

    public static int selectedIndex = -1;


    public static boolean loading = false;


    private List<CloudEntry> accountList;

    private HM_CloudFileItem currentItem;
    private CloudEntry currentFolder;
    private CloudEntry activeServer;
    private Activity activity;
    private RelativeLayout containerLayout;
    List<CloudProvider> delegates = new ArrayList<>();
    ArrayList<CloudListItem> listItems = new ArrayList<>();

    private RelativeLayout actionLayout;
    RelativeLayout rootLayout;

    private ToolbarItem backButton;
    private ToolbarItem downloadButton;

    FolderMenu folderMenu;
    private boolean isBackHome = false;
    private int accountStatus = 0;
    DM_Event.EventCallback eventCallback;
    public ImageView imageView = null;

    /**
     * This method shows the refresh dialog and sets the view state from whether a connected
     * account exists (0 for none, 2 for present). It then starts a login through the delegate
     * named "全部文件", unless a login is already running.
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

        // The loading flag is shared and static. While it is set, refresh skips the login and only
        // looks up the saved server.
        if (!loading) {
            for (final CloudProvider delegate : delegates) {
                if (delegate.getName().equals("全部文件")) {
                    LogUtil.log("fx_cloud", "upload");
                    loading = true;
                    LogUtil.log("fx_cloud", "isLoading正在加载吗" + loading);
                    delegate.login(activity, containerLayout, new CloudProvider.ProgressListener() {
                        @Override
                        public void onProgress(int ret) {
                            // A return of 0 means authorization succeeded. The account is saved
                            // first so that loadServers can find it.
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
                                    // This opens the saved entry whose path equals the connected
                                    // user id. If none matches, the dialog is closed and the list
                                    // refreshed instead.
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

                                // On a failed login the token is cleared and the state drops to 0,
                                // the signed-out state.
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


        // This runs right after the login is started, not after it completes. It sees the servers
        // saved before the login, and any exception is only logged.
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
     * This shows the delete/rename popup for one file. The window is dimmed to half alpha while
     * the popup is open.
     */
    private void showFileMenu(final Context context, final FileItem fileItem) {
        folderMenu = new FolderMenu(context, fileItem);
        folderMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu is dismissed before acting, so the dim is undone even when no listener
                // is set.
                folderMenu.dismiss();
                if (id == R.string.rv_doc_manager_menu_delete) {
                    if (mFileListener == null) {
                        return;
                    }
                    mFileListener.deleteFile(fileItem);
                } else if (id == R.string.rv_doc_manager_menu_rename) {
                    if (mFileListener == null) {
                        return;
                    }
                    mFileListener.renameFile(fileItem);
                }
            }
        });
        // Full alpha is restored on any dismissal, including a tap outside the popup.
        folderMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 1.0f);
            }
        });

        AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 0.5f);

        folderMenu.setFocusable(true);

        // The popup is shown only while the home activity exists and is not finishing. Otherwise
        // only the dim is applied.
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
     * This fetches a share link off the UI thread. The link goes to mShareHandler in the bundle
     * under "url", with the item as obj and the caller's what unchanged.
     */
    private class FetchUrlTask implements Runnable {
        private String url;
        private int what;
        private HM_CloudFileItem item;

        public FetchUrlTask(int what, HM_CloudFileItem item) {
            this.what = what;
            this.item = item;
        }

        @Override
        public void run() {
            url = activeServer.file.getShareLink(activeServer, item);

            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("url", url);
            msg.what = what;
            msg.obj = item;
            msg.setData(bundle);
            mShareHandler.sendMessage(msg);
        }
    }

    /**
     * Every path ends in exactly one callback. Failure to find the server or to fetch file info
     * reports false. A local copy that needs no download reports true. Otherwise
     * downloadFromDelegate takes over the callback.
     */
    private class DownloadTask implements Runnable {
        private String fileName;
        private String localPath;
        private String fileName2;
        private DM_Event.EventCallback callback;

        public DownloadTask(String fileName, String localPath, String fileName2, DM_Event.EventCallback callback) {
            this.fileName = fileName;
            this.localPath = localPath;
            this.fileName2 = fileName2;
            this.callback = callback;

        }

        @Override
        public void run() {
            // queryServer's result is stored in the shared currentFolder field, so concurrent
            // downloads overwrite each other's value.
            currentFolder = queryServer(fileName, fileName2);
            if (currentFolder == null) {
                callback.onEvent(null, false, 0, null);
                return;
            }
            // A nonzero code from fetchFileInfo counts as failure.
            if (fetchFileInfo(localPath, fileName2, fileName) != 0) {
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
     * This creates a folder under currentItem, as read when the task runs. The provider's result
     * code is sent as what and the folder name as obj.
     */
    private class CreateFolderTask implements Runnable {
        private String folderName;
        private int result;

        public CreateFolderTask(String folderName) {
            this.folderName = folderName;
        }

        @Override
        public void run() {
            result = activeServer.file.createFolder(activeServer, currentItem, folderName);
            Message msg = new Message();
            msg.what = result;
            msg.obj = folderName;
            fileHandler.sendMessage(msg);
        }
    }

    /**
     * This renames the item and sends only the provider's result code to mRenameHandler.
     */
    private class RenameTask implements Runnable {
        private String newName;
        private HM_CloudFileItem item;
        private int result;

        public RenameTask(String newName, HM_CloudFileItem item) {
            this.newName = newName;
            this.item = item;
        }

        @Override
        public void run() {
            result = activeServer.file.renameFile(activeServer, item, newName);

            Message msg = new Message();
            msg.what = result;
            mRenameHandler.sendMessage(msg);
        }
    }

    /**
     * This deletes all given items in one provider call and sends the result code to listHandler.
     */
    private class FileListTask implements Runnable {
        private List<HM_CloudFileItem> items;
        private int result;

        FileListTask(List<HM_CloudFileItem> items) {
            this.items = items;
        }

        @Override
        public void run() {
            result = activeServer.file.deleteFiles(activeServer, items);
            Message msg = new Message();
            msg.what = result;
            listHandler.sendMessage(msg);
        }
    }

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

        /**
         * The method is synchronized on the task instance, so only a concurrent run of this same
         * task object is held back. Other tasks can still change activeServer at the same time.
         */
        public synchronized void run() {
            try {
                int result;
                Message msg = new Message();
                // activeServer is resolved again from accountList on each run, matching the entry
                // whose path equals the connected user id and copying the account's serverId onto
                // it. If nothing matches, the previous activeServer is kept.
                for (CloudEntry ce : accountList) {
                    if (ce != null) {
                        if (ce.path.equals(AppCore.getInstance().getConnectAccount().getUserId())) {
                            activeServer = ce;
                            activeServer.serverId = AppCore.getInstance().getConnectAccount().getServerId();
                            break;
                        }
                    }
                }
                // The listing is fetched through the passed account's delegate, while activeServer
                // is passed as the target entry.
                result = account.file.pickFolder(activity, activeServer, item, files, taskListener);

                LinkedHashSet<HM_CloudFileItem> mTempCurrentFileListTemp;
                // Copying into a LinkedHashSet drops duplicate items and keeps first-seen order,
                // so [a, b, a] becomes [a, b]. The list is then refilled in place, so the caller's
                // list object ends up holding the deduplicated result.
                mTempCurrentFileListTemp = new LinkedHashSet<HM_CloudFileItem>(files);
                mTempCurrentFileListTemp.addAll(files);
                files.clear();
                files.addAll(mTempCurrentFileListTemp);
                LogUtil.log("fx_filelist_mTempCurrentFileList", "mTempCurrentFileList文件大小是" + files.size());
                LogUtil.log("fx_cloud", "delegate的返回码是否过期" + result);
                if (result == 13) {
                    // A result of 13 from pickFolder means the stored sign-in has expired. The
                    // saved server row is deleted and, for the delegate named "全部文件", a fresh
                    // login is started. No refresh message is sent on that path.
                    AppCore.getInstance().getViewHelper().showToast(AppResource.getAppStringRes(
                            "cloud_reoath", R.string.cloud_reoath));
                    Cursor cursor = AppCore.getInstance().getContextHelper().query(
                            "cloud_zaltero_net_server",
                            null,
                            "servername = ? AND user_id = ?",
                            new String[]{account.file.getName(),
                                    account.path}, null,
                            null, null);

                    // The row is looked up by delegate name and account path, and removed by its
                    // _id. This forces the next sign-in to save the account again.
                    cursor.moveToFirst();
                    int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    ContentValues cv = new ContentValues();
                    cv.put("_id", String.valueOf(rowId));
                    AppCore.getInstance().getContextHelper().delete("cloud_zaltero_net_server", cv); // 删除数据库
                    cursor.close();
                    LogUtil.log("fx_cloud", "delegate的名称" + account.file.getName());
                    if (account.file.getName().equals("全部文件")) {
                        // The account title is saved as the default email before login, so it can
                        // be offered on the sign-in screen.
                        AppCore.getInstance()
                                .getFileHelper()
                                .putString(HomeStateKeys.defaultEmailKey(),
                                        HomeStateKeys.foxitnetDefaultEmail, account.title);
                        // The loading flag keeps a second login from starting while one is in
                        // flight. The login itself is posted to the UI thread because this task
                        // runs off it.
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
                                                            // loading is cleared before the result is checked,
                                                            // so both success and failure release the guard.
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

                                                                // On failure the token is cleared, so the account is
                                                                // treated as not signed in.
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

                        // The progress dialog is closed right away, without waiting for the posted
                        // login to finish.
                        dismissProgressAndRefresh();
                        return;
                    }
                }
                // Any nonzero pickFolder result is reported to the refresh handler as what 8. Zero
                // is reported as 0.
                if (result != 0) {

                    msg.what = 8;
                } else {

                    msg.what = 0;
                }
                msg.obj = item;
                // arg1 tells the handler which refresh this is: 100 after an upload, 101
                // otherwise.
                if (upload)
                    msg.arg1 = 100;// 上传刷新标记
                else
                    msg.arg1 = 101;// 下载刷新标记
                // The deduplicated list travels in the message bundle under
                // "mTempCurrentFileList". The folder item travels as msg.obj.
                extras.putSerializable("mTempCurrentFileList",
                        files);
                msg.setData(extras);

                mRefreshHandler.sendMessage(msg);

            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦055" + getClass() + e.getMessage());
            }
        }
    }

    /**
     * error marks failure, msgid identifies the message, and err holds the error text.
     */
    public interface ResultCallback {
        void onResult(boolean error, int msgid, String err);
    }
}
