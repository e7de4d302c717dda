package com.ralderia.home.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.data.db.DbColumn;
import com.ralderia.app.event.CurrentActivityHolder;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.view.HM_PathView;
import com.ralderia.home.view.HM_ViewHolder;
import com.ralderia.view.dialog.popup.BaseSelectView;
import com.ralderia.view.filebrowser.FileBrowser;
import com.ralderia.view.filebrowser.FileBrowserCallback;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileListPanel;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ITB_Item;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudManager implements AppModule, CloudListener, CloudService, HomeModule {
    public static String stateKey = "foxitcloudstate";
    public final static String googleDrivePath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/Google Drive/";
    public final static String zalteroCloudPath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Zaltero cloud/";
    public static String newTaskKey = "havenewtask";

    private HM_ViewHolder.AllSelectView selectAllView;
    private RelativeLayout listLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout bottomBarLayout;

    private ProgressDialog progressDialog;
    private View contentView;
    private Activity activity;
    private RelativeLayout addServerView;
    private RelativeLayout fileListView;

    List<CloudProvider> menuItems;
    private CloudEntry currentServer;
    private HM_CloudFileItem currentLocalFile;
    private HM_CloudFileItem currentLocalFolder;
    private HM_CloudFileItem currentFile;
    private CloudEntry openedServer;


    private RelativeLayout actionBarLayout;
    private ITB_Item sortItem;
    private ITB_Item searchItem;
    private ITB_Item mainToolbar;
    private ITB_Item homeItem;
    private ITB_Item selectedLabelItem;
    private ITB_Item titleItem;
    private ITB_Item closeItem;
    private ITB_Item addItem;
    private ImageView iconView;
    private ITB_Item addServerButton;
    private ITB_Item selectedCountItem;
    private ITB_Item menuBar;
    private ITB_Item backToolItem;
    private TB_DefaultBar topToolbar;
    private RelativeLayout bottomToolbarLayout;
    private boolean isRefreshing;

    public final int cloudType;

    public interface ResultCallback {
        void onResult(boolean result, int type, String token);
    }

    private HM_PathView pathView;
    private FileBrowser fileBrowser;
    private BaseSelectView popupDialog;

    private boolean forceUpdate;

    /**
     * The inflated panel is built once and cached in addServerView. Later calls only reapply
     * margins and re-attach it to actionBarLayout.
     */
    private void showAddServerView() {
        actionBarLayout.removeAllViews();
        if (addServerView == null) {
            addServerView = (RelativeLayout) View.inflate(AppCore.getInstance().getAppContext(),
                    R.layout._30500_cloud_add_server_view, null);
            // The add-server panel has eight fixed slots, two rows of four, and these three arrays
            // must stay index-aligned so slot i uses icons[i], texts[i] and adds[i].
            int[] icons = new int[] {R.id.add_image_1_1, R.id.add_image_1_2, R.id.add_image_1_3,
                    R.id.add_image_1_4, R.id.add_image_2_1, R.id.add_image_2_2, R.id.add_image_2_3,
                    R.id.add_image_2_4};
            int[] texts = new int[] {R.id.add_text_1_1, R.id.add_text_1_2, R.id.add_text_1_3,
                    R.id.add_text_1_4, R.id.add_text_2_1, R.id.add_text_2_2, R.id.add_text_2_3,
                    R.id.add_text_2_4};
            int[] adds = new int[] {R.id.add_1_1, R.id.add_1_2, R.id.add_1_3, R.id.add_1_4,
                    R.id.add_2_1, R.id.add_2_2, R.id.add_2_3, R.id.add_2_4};
            // Slot i shows provider j = i + 1, so the first entry of menuItems never gets a slot.
            // The loop needs menuItems.size() - 1 to be at most 8, or the arrays are indexed past
            // their end.
            int i = 0;
            int j = 1;
            while (i < menuItems.size() - 1) {
                ((ImageView) addServerView.findViewById(icons[i]))
                        .setImageResource(menuItems.get(j).setOnline(true));
                ((TextView) addServerView.findViewById(texts[i])).setText(menuItems.get(j).getName());
                ((RelativeLayout) addServerView.findViewById(adds[i]))
                        .setOnClickListener(new ItemClickListener(j));
                i++;
                j++;
            }
            // Slots left over after the providers run out are made INVISIBLE rather than GONE, so
            // the remaining slots keep their grid positions.
            for (; i < 8; i++) {
                ((RelativeLayout) addServerView.findViewById(adds[i])).setVisibility(View.INVISIBLE);
            }
        }

        // Margins are set again on every call, even when the panel is reused, so the gap follows
        // the current mode: 80dp normally and 45dp while the popup is showing.
        int margin = AppCore.getInstance().getDataHelper().dpToPx(80.0F);
        if (popupDialog != null && popupDialog.isShowing()) {
            margin = AppCore.getInstance().getDataHelper().dpToPx(45.0F);
        }
        int[] adds = new int[] {R.id.add_1_1, R.id.add_1_2, R.id.add_1_3, R.id.add_1_4, R.id.add_2_1,
                R.id.add_2_2, R.id.add_2_3, R.id.add_2_4};
        // Slots 0 and 4 start a row (i % 4 == 0) and keep their layout positions. Every other slot
        // is placed to the right of the slot before it.
        for (int i = 1; i < 8; i++) {
            if (i % 4 != 0) {
                RelativeLayout layout = (RelativeLayout) addServerView.findViewById(adds[i]);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, 0, 0, 0);
                params.addRule(RelativeLayout.RIGHT_OF, adds[i - 1]);
                layout.setLayoutParams(params);
            }
        }
        actionBarLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        actionBarLayout.addView(addServerView);
    }

    private void showBaseToolbar() {
        topToolbar.clearItems();
        topToolbar.addItem(addServerButton, ITB_BaseBar.TB_Position.Position_LT);
        if (bottomBarLayout != null) {
            bottomBarLayout.setVisibility(View.GONE);
        }
        bottomToolbarLayout.setVisibility(View.GONE);
    }

    @Override
    public CloudProvider getProvider(String providerName) {
        // Returns the first provider whose name matches exactly, or null when none does.
        for (CloudProvider provider : menuItems) {
            if (provider.getName().equals(providerName)) {
                return provider;
            }
        }

        return null;
    }

    @Override
    public boolean connect(CloudProvider provider) {
        // The returned value is the result of add, taken before sorting. It can be true even when
        // sortServerList then drops a provider with an unlisted name.
        boolean result = menuItems.add(provider);
        sortServerList();
        return result;
    }

    @Override
    public boolean disconnect(CloudProvider provider) {
        // No re-sort is needed here, because removing an element keeps the order of the others.
        boolean result = menuItems.remove(provider);
        return result;
    }

    /**
     * 对云信息对接对象排序
     */
    private void sortServerList() {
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
        ArrayList<DbColumn> columns = new ArrayList<DbColumn>();
        columns.add(new DbColumn("servername", "VARCHAR"));// 服务器名
        columns.add(new DbColumn("accesstoken", "VARCHAR"));
        columns.add(new DbColumn("accesssecret", "VARCHAR"));// 秘钥
        columns.add(new DbColumn("user_id", "VARCHAR"));// 用户名或Id
        columns.add(new DbColumn("lastlog", "VARCHAR"));// 最后一次登录时间
        columns.add(new DbColumn("refreshtoken", "VARCHAR"));// 刷新令牌
        columns.add(new DbColumn("unique_id", "VARCHAR"));// 唯一标识符
        AppCore.getInstance().getContextHelper().createTable("cloudserver", columns);

        // The same list is cleared and reused for the second table. The task table keeps its own
        // copy of the credential columns, so each task carries the tokens it needs.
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
        AppCore.getInstance().getContextHelper().createTable("cloudtask", columns);
    }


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
                    // Going up from the root returns to the server list (state 0). Anywhere else,
                    // the parent item is rebuilt from the current item's parent paths and then
                    // listed again.
                    if (!currentFile.encodePath.equals("/")) {
                        HM_CloudFileItem parentFileItem = new HM_CloudFileItem();
                        parentFileItem.encodePath = currentFile.parentEncodePath;
                        parentFileItem.path = currentFile.parentPath;
                        parentFileItem.parentEncodePath = parentFileItem.encodePath;
                        // This finds the grandparent path by cutting twice. For "/a/bc/", cutting
                        // before index lastIndexOf("/") - 1 gives "/a/b", and cutting through the
                        // last "/" then gives "/a/". Paths are expected to end in "/".
                        if (!parentFileItem.parentEncodePath.equals("/")) {
                            parentFileItem.parentEncodePath = parentFileItem.parentEncodePath
                                    .substring(0, parentFileItem.parentEncodePath.lastIndexOf("/") - 1);
                            parentFileItem.parentEncodePath = parentFileItem.parentEncodePath
                                    .substring(0, parentFileItem.parentEncodePath.lastIndexOf("/") + 1);
                        }
                        parentFileItem.parentPath = parentFileItem.path;
                        // Same two-step cut as above, applied to the display path instead of the
                        // encoded path.
                        if (!parentFileItem.parentPath.equals("/")) {
                            parentFileItem.parentPath = parentFileItem.parentPath.substring(0,
                                    parentFileItem.parentPath.lastIndexOf("/") - 1);
                            parentFileItem.parentPath = parentFileItem.parentPath.substring(0,
                                    parentFileItem.parentPath.lastIndexOf("/") + 1);
                        }
                        showProgressDialog(R.string.cloud_refresh);
                        Runnable run = new AuthTask(currentServer, parentFileItem);
                        AppCore.getInstance().getMetrics().execute(run);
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
                            // selected. mainToolbar is enabled only when the selection holds
                            // documents and no folders.
                            if (count == 1) {
                                menuBar.setEnable(true);
                            } else {
                                menuBar.setEnable(false);
                            }
                            if (folderCount == 0 && docCount != 0) {
                                mainToolbar.setEnable(true);
                            } else {
                                mainToolbar.setEnable(false);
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
                            if (fileItem.type == 4112 || fileItem.type == 69648) {
                                showProgressDialog(R.string.cloud_refresh);
                                Runnable run = new AuthTask(currentServer, (HM_CloudFileItem) fileItem);
                                AppCore.getInstance().getMetrics().execute(run);
                            } else {
                                // Opening a document is ignored while the popup is showing. Folder
                                // taps are still handled above, so browsing keeps working in that
                                // mode.
                                if (popupDialog != null && popupDialog.isShowing()) {
                                    return;
                                }
                                if (fileItem.type == 69633 && currentServer.file.getName()
                                        .equals("Zaltero Drive")) {
                                    isRefreshing = true;
                                    currentServer.file.browse(fileItem, currentServer, null, null);
                                } else {
                                    currentLocalFile = new HM_CloudFileItem(
                                            (HM_CloudFileItem) fileItem);
                                    currentLocalFolder = new HM_CloudFileItem(currentFile);
                                    // openedServer gets its own copy of the current server's
                                    // fields, so later browsing that changes currentServer does
                                    // not change the entry tied to the opened file.
                                    openedServer = new CloudEntry();
                                    openedServer.file = currentServer.file;
                                    openedServer.title = currentServer.title;
                                    openedServer.serverId = currentServer.serverId;
                                    openedServer.parentId = currentServer.parentId;
                                    openedServer.size = currentServer.size;
                                    openedServer.path = currentServer.path;
                                    String title = currentServer.path;
                                    if (currentServer.file.getName().equals("OneDrive Business")) {
                                        title = currentServer.title;
                                    }
                                    forceUpdate = true;
                                    // The local temp path is the cloud root, then "Tmp/", the
                                    // provider name, the account title and the item path.
                                    // "OneDrive Business" uses currentServer.title as the title
                                    // instead of currentServer.path.
                                    String tempFile = zalteroCloudPath + "Tmp/"
                                            + currentServer.file.getName() + "/" + title
                                            + fileItem.path;
                                    // For "OneDrive" the temp path is built from the server path,
                                    // the item's parentEncodePath and its name instead of
                                    // fileItem.path.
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
            fileBrowser.setCurrentFolder(browserCallback);
            listLayout.addView(pathView.getContentView());
            location.addView(fileBrowser.getContentView());
        }
        actionBarLayout.addView(fileListView);
        if (AppCore.getInstance().getDataHelper().isPad()) {
            // contentView is added only when it has no parent, because adding a view that already
            // has a parent throws IllegalStateException. It is hidden while the popup is showing.
            if (contentView.getParent() == null) {
                actionBarLayout.addView(contentView);
            }
            if (popupDialog != null && popupDialog.isShowing()) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
            }
        }
        // The sort is applied again each time the list is shown, so a reused list follows the
        // current sort settings.
        applySort();
    }

    private void showProgressDialog(int message) {
        try {
            // The home module's activity is tried first, then the holder's current activity. The
            // dialog needs an activity, not the application context.
            if (activity == null) {
                activity = AppCore.getInstance().getHomeModule().getActivity();
            }
            if (activity == null) {
                activity = CurrentActivityHolder.getInstance().getActivity();
            }
            // Any dialog already showing is dismissed first, so only one progress dialog is on
            // screen at a time.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(activity);
            // The dialog cannot be cancelled by the user. It stays until hideProgressDialog runs.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppCore.getInstance().getAppContext().getString(message));
            // The dialog is shown only when an activity exists and is not finishing. Any exception
            // is swallowed, so a failure here only means no dialog appears.
            if (activity != null && !activity.isFinishing())
                progressDialog.show();
        } catch (Exception e) {
        }
    }

    private void hideProgressDialog() {
        try {
            if (activity == null) {
                activity = AppCore.getInstance().getHomeModule().getActivity();
            }
            if (activity == null) {
                activity = CurrentActivityHolder.getInstance().getActivity();
            }
            // The dialog is dismissed only while the activity is not finishing. If activity is
            // still null, the exception is swallowed and nothing is dismissed.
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
        topToolbar.clearItems();
        if (popupDialog != null && popupDialog.isShowing()) {
            titleItem.setText(R.string.cloud_toolbar_more_upload);
            topToolbar.addItem(titleItem, ITB_BaseBar.TB_Position.Position_CENTER);
        } else {
            titleItem.setText(AppResource.getString(AppCore.getInstance().getAppContext(), "cloud_modeltitle",
                    R.string.cloud_modeltitle));
            topToolbar.addItem(homeItem, ITB_BaseBar.TB_Position.Position_LT);
            topToolbar.addItem(titleItem, ITB_BaseBar.TB_Position.Position_LT);
            topToolbar.addItem(closeItem, ITB_BaseBar.TB_Position.Position_RB);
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
        topToolbar.clearItems();
        if (popupDialog != null && popupDialog.isShowing()) {
            titleItem.setText(R.string.cloud_toolbar_more_upload);
            topToolbar.addItem(titleItem, ITB_BaseBar.TB_Position.Position_CENTER);
        } else {
            topToolbar.addItem(titleItem, ITB_BaseBar.TB_Position.Position_LT);
            if (AppCore.getInstance().getDataHelper().isPad()) {
                topToolbar.addItem(sortItem, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(searchItem, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(closeItem, ITB_BaseBar.TB_Position.Position_RB);
                if (currentServer.file.getName().equals("Zaltero Drive")) {
                    topToolbar.addItem(zalteroDriveItem, ITB_BaseBar.TB_Position.Position_RB);
                }
                topToolbar.addItem(addItem, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(settingItem, ITB_BaseBar.TB_Position.Position_RB);
            } else {
                topToolbar.addItem(addItem, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(closeItem, ITB_BaseBar.TB_Position.Position_RB);
                topToolbar.addItem(moreItem, ITB_BaseBar.TB_Position.Position_RB);
            }
        }
        bottomBarLayout.setVisibility(View.GONE);
        bottomToolbarLayout.setVisibility(View.GONE);
    }

    /**
     * 显示多选模式的工具栏
     */
    private void showSelectToolbar() {
        // Entering multi-select shows the select-all bar and bottom toolbar and resets the count
        // to "0". On tablets the side content is hidden.
        bottomBarLayout.setVisibility(View.VISIBLE);
        bottomToolbarLayout.setVisibility(View.VISIBLE);
        topToolbar.clearItems();
        topToolbar.addItem(cancelItem, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(selectedLabelItem, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(selectedCountItem, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(closeItem, ITB_BaseBar.TB_Position.Position_RB);
        selectedCountItem.setText("0");
        if (AppCore.getInstance().getDataHelper().isPad()) {
            contentView.setVisibility(View.GONE);
        }
    }

    private ArrayList<HM_CloudFileItem> fileItems;
    private FileBrowserCallback browserCallback;

    /**
     * 删除多个文件或文件夹
     */
    private class DeleteTask implements Runnable {
        private int result;
        private List<HM_CloudFileItem> items;

        DeleteTask(List<HM_CloudFileItem> items) {
            this.items = items;
        }

        @Override
        public void run() {
            result = currentServer.file.deleteFiles(currentServer, items);
            Message msg = new Message();
            msg.what = result;
            syncHandler.sendMessage(msg);
        }

    }


    /**
     * 创建文件夹
     */
    private class CreateFolderTask implements Runnable {
        private String folderName;
        private int result;

        public CreateFolderTask(String folderName) {
            this.folderName = folderName;
        }

        @Override
        public void run() {
            result = currentServer.file.createFolder(currentServer, currentFile, folderName);
            Message msg = new Message();
            msg.what = result;
            createHandler.sendMessage(msg);
        }
    }

    /**
     * 重命名文件
     */
    private class RenameTask implements Runnable {
        private String newName;
        /**
         * This field shadows the outer currentFile, so the rename acts on the item passed in, not
         * on the folder being browsed.
         */
        private HM_CloudFileItem currentFile;
        private int result;

        public RenameTask(String newFileName, HM_CloudFileItem file) {
            this.newName = newFileName;
            this.currentFile = file;
        }

        @Override
        public void run() {
            result = currentServer.file.renameFile(currentServer, currentFile, newName);
            Message msg = new Message();
            msg.what = result;
            renameHandler.sendMessage(msg);
        }
    }

    /**
     * 下载文件
     */
    private class DownloadTask implements Runnable {
        private String localPath;
        private String serverPath;
        private String serverName;
        private DM_Event.EventCallback listener;

        public DownloadTask(String serverName, String localPath, String serverPath,
                DM_Event.EventCallback listener) {
            this.serverName = serverName;
            this.localPath = localPath;
            this.serverPath = serverPath;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Assigns the shared openedServer field, so a running download replaces whatever
            // server the file list last opened.
            openedServer = findServer(serverName, serverPath);
            if (openedServer == null) {
                listener.onEvent(null, false, 0, null);
                return;
            }
            int result = fetchFileInfo(localPath, serverPath, serverName);
            if (result != 0) {
                listener.onEvent(null, false, 0, null);
                return;
            }
            if (hasLocalToken(localPath)) {
                downloadFile(localPath, serverName, listener);
            } else {
                listener.onEvent(null, true, 0, null);
            }
        }
    }

    /**
     * 获取文件的链接，连同文件项发给处理器
     */
    private class UrlFetchTask implements Runnable {
        private int requestCode;
        private String url;
        private HM_CloudFileItem fileItem;

        public UrlFetchTask(int requestCode, HM_CloudFileItem fileItem) {
            this.requestCode = requestCode;
            this.fileItem = fileItem;
        }

        @Override
        public void run() {
            url = currentServer.file.getShareLink(currentServer, fileItem);
            // The handler gets requestCode in what, the item in obj and the link under the "url"
            // key of the bundle. The link may be null if the provider returns none.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("url", url);
            msg.what = requestCode;
            msg.obj = fileItem;
            msg.setData(bundle);
            shareHandler.sendMessage(msg);
        }
    }


    private class ItemClickListener implements View.OnClickListener {
        /**
         * The index is fixed when the listener is created. It assumes menuItems keeps the same
         * order until the click happens.
         */
        private int index;
        ItemClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            menuItems.get(index).login(activity, actionBarLayout, new CloudProvider.ProgressListener() {
                @Override
                public void onProgress(int result) {
                    // A result of 0 means login succeeded, and the list then opens the last entry
                    // of the rebuilt stack. An empty stack or any other result goes back to the
                    // server list.
                    if (result == 0) {
                        accountList = buildPathStack();
                        if (accountList.size() > 0) {
                            CloudEntry root = accountList.get(accountList.size() - 1);
                            navigateTo(root);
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
