package com.ralderia.home.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.database.table.TableColumn;
import com.ralderia.app.event.CurrentActivityHolder;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.CloudHomeListener;
import com.ralderia.home.local.FolderMenu;
import com.ralderia.home.view.HM_PathView;
import com.ralderia.home.view.HM_ViewHolder;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.panel.FileItem;
import com.ralderia.view.filebrowser.list.FileListPanel;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class CloudFileBrowser implements AppModule, CloudListener, CloudViewHolder, CloudHomeListener {
    public static final String cloudDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/FxNet cloud/";
    public static int selectedIndex = -1;
    public static String ipKey = "IP";
    FolderMenu callback;
    private ToolbarItem mNewFolderItem;
    RelativeLayout rootLayout;
    private ToolbarItem downloadButton2;
    private ToolbarItem browseToolbar;
    private CloudEntry activeServer;
    private View cloudView;
    private TB_DefaultBar leftToolbar;
    private ToolbarItem backButton;
    private CloudEntry currentFolder;
    private HM_CloudFileItem currentItem;
    //用来记录当前点击的文件
    private HM_CloudFileItem currentFile;

    private HM_CloudFileItem currentFolderCopy;

    private boolean busy = false;
    ArrayList<CloudTask> pendingTasks = new ArrayList<CloudTask>();

    List<CloudProvider> delegates = new ArrayList<CloudProvider>();
    private RelativeLayout bottomBarLayout;
    private BaseSelectView progressDialog2;

    private Activity activity;

    // selection view
    private RelativeLayout containerLayout;
    private HM_PathView mPathView;
    private RelativeLayout localContent;
    private HM_ViewHolder.AllSelectView mSelectAllView;

    private RelativeLayout fileListLayout;

    private TextView emptyText;// 显示空目录的View
    private TextView hintView;
    private FileBrowserPanel fileBrowser;
    private RelativeLayout cloudContent;

    private ToolbarItem mSortItem;

    DM_Event.EventCallback eventCallback;
    private ToolbarItem backButton2;
    private ToolbarItem divider;
    //全部文件
    private boolean allFilesFlag;
    private boolean fileClicked;

    public static interface ResultCallback {
        void onResult2(boolean result, int status, String dir);
    }

    private class DownloadTask implements Runnable {
        private DM_Event.EventCallback callback;
        private String fileName;
        private String localPath;
        private String fileName2;


        public DownloadTask(String fileName, String localPath, String fileName2, DM_Event.EventCallback callback) {
            super();
            this.fileName = fileName;
            this.localPath = localPath;
            this.fileName2 = fileName2;
            this.callback = callback;
        }

        @Override
        public void run() {
            // currentFolder is an outer field written from a worker thread, and no lock is held.
            // Every failure path reports through callback.onEvent with false, and a file that
            // needs no download reports success at once.
            currentFolder = queryServer(fileName, fileName2);
            if (currentFolder == null) {
                callback.onEvent(null, false, 0, null);
                return;
            }
            // A non-zero return from fetchFileInfo is treated as failure.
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

    private ToolbarItem cancelButton;


    private class FileListTask implements Runnable {
        private int result;
        private List<HM_CloudFileItem> items;

        FileListTask(List<HM_CloudFileItem> items) {
            super();
            this.items = items;
        }

        @Override
        public void run() {
            // The return code becomes msg.what, so listHandler has to read every status from what
            // alone.
            result = activeServer.file.deleteFiles(activeServer, items);
            Message msg = new Message();
            msg.what = result;
            listHandler.sendMessage(msg);
        }
    }

    private class RenameTask implements Runnable {
        private String newName;
        private int result;
        private HM_CloudFileItem item;

        public RenameTask(String newName, HM_CloudFileItem item) {
            super();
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


    private class CreateFolderTask implements Runnable {
        private String folderName;
        private int result;

        public CreateFolderTask(String folderName) {
            this.folderName = folderName;
        }

        @Override
        public void run() {
            // The folder is created under currentItem as read when the task runs, not when it was
            // queued.
            result = activeServer.file.createFolder(activeServer, currentItem, folderName);
            Message msg = new Message();
            msg.what = result;
            // The folder name rides along in msg.obj so that fileHandler can report which folder
            // the result belongs to.
            msg.obj = folderName;
            fileHandler.sendMessage(msg);
        }
    }


    private class FetchUrlTask implements Runnable {
        private int what;
        private String url;
        private HM_CloudFileItem item;

        public FetchUrlTask(int what, HM_CloudFileItem item) {
            super();
            this.what = what;
            this.item = item;
        }

        @Override
        public void run() {
            url = activeServer.file.getShareLink(activeServer, item);
            Message msgMessage = new Message();
            Bundle bundle = new Bundle();
            // The link goes in the bundle under "url" and the item goes in obj. The caller's what
            // value is passed through to mShareHandler so it can tell share requests apart.
            bundle.putCharSequence("url", url);
            msgMessage.what = what;
            msgMessage.obj = item;
            msgMessage.setData(bundle);
            mShareHandler.sendMessage(msgMessage);
        }

    }

    private ArrayList<HM_CloudFileItem> fileItems = new ArrayList<HM_CloudFileItem>();

    private int accountStatus = 0;

    private Context context;

    public ImageView iconView = null;

    private ProgressDialog progressDialog;

    private ToolbarItem refreshButton;

    private ToolbarItem addToolbar;

    private ToolbarItem deleteButton;

    private ToolbarItem backupButton;

    private ToolbarItem taskListButton;


    // 只保留“全部文件”的云服务
    private void keepAllFilesProvider() {
        ArrayList<String> names = new ArrayList<String>();
        names.add("全部文件");
        List<CloudProvider> kept = new ArrayList<CloudProvider>();
        // Only providers whose getName() matches a kept name stay, in the order of names. A
        // provider that appears twice in delegates is kept twice.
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
        ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
        columns.add(new TableColumn("servername", "VARCHAR"));
        columns.add(new TableColumn("accesstoken", "VARCHAR"));
        columns.add(new TableColumn("accesssecret", "VARCHAR"));
        columns.add(new TableColumn("user_id", "VARCHAR"));
        columns.add(new TableColumn("lastlog", "VARCHAR"));
        columns.add(new TableColumn("refreshtoken", "VARCHAR"));
        columns.add(new TableColumn("unique_id", "VARCHAR"));
        // The same list object is reused for the second table, so clear() must run before the task
        // columns are added.
        AppCore.getInstance().getDatabase().createTable("cloud_zaltero_net_server", columns);
        columns.clear();
        columns.add(new TableColumn("isUpload", "INTEGER"));
        columns.add(new TableColumn("serverName", "VARCHAR"));
        columns.add(new TableColumn("localPath", "VARCHAR"));
        columns.add(new TableColumn("serverPath", "VARCHAR"));
        columns.add(new TableColumn("modifyTime", "VARCHAR"));
        columns.add(new TableColumn("ID", "VARCHAR"));
        columns.add(new TableColumn("size", "INTEGER"));
        columns.add(new TableColumn("ViewID", "INTEGER"));
        columns.add(new TableColumn("accesstoken", "VARCHAR"));
        columns.add(new TableColumn("accesssecret", "VARCHAR"));
        columns.add(new TableColumn("user_id", "VARCHAR"));
        columns.add(new TableColumn("refreshtoken", "VARCHAR"));
        columns.add(new TableColumn("eTag", "VARCHAR"));
        columns.add(new TableColumn("isFinish", "INTEGER"));
        AppCore.getInstance().getDatabase().createTable("foxitnet_cloudtask", columns);
    }

    private void initView(Context context) {
        // containerLayout is emptied on every call, but fileListLayout is inflated only once.
        // Later calls re-add the cached layout, so it must have no parent at that point.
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

                    // Going up is ignored at the root. Elsewhere, a new item is built for the
                    // parent folder and its own parent is worked out from it, then that folder is
                    // loaded.
                    if (!"/".equals(currentItem.encodePath)) {
                        HM_CloudFileItem item = new HM_CloudFileItem();
                        item.encodePath = currentItem.parentEncodePath;
                        item.path = currentItem.parentPath;


                        item.parentEncodePath = item.encodePath;
                        if (!"/".equals(item.parentEncodePath)) {
                            // This strips the last path segment from a path that ends in '/'.
                            // "/a/b/" minus 2 gives "/a/", then cutting after the last '/' keeps
                            // "/a/". The "- 1" moves past the trailing slash so that the second
                            // lastIndexOf finds the slash before it. For a path of length 1 the
                            // guard above skips this step, since it would index below zero.
                            item.parentEncodePath = item.parentEncodePath.substring(0, item.parentEncodePath.lastIndexOf("/") - 1);
                            item.parentEncodePath = item.parentEncodePath.substring(0, item.parentEncodePath.lastIndexOf("/") + 1);
                        }
                        item.parentPath = item.path;
                        if (!"/".equals(item.parentPath)) {
                            // Does the same two-step parent strip for the readable path, so that
                            // path and encodePath stay in step.
                            item.parentPath = item.parentPath.substring(0, item.parentPath.lastIndexOf("/") - 1);
                            item.parentPath = item.parentPath.substring(0, item.parentPath.lastIndexOf("/") + 1);
                        }
                        showProgress(R.string.cloud_refresh, R.style.Theme_progress_dialog);
                        LoadFileListTask loadFileListTask;
                        // fileItems is copied while holding the class lock, so LoadFileListTask
                        // gets a snapshot instead of the live list, which it may see being cleared
                        // or rebuilt. The task runs on the executor from getMetrics, so the lock
                        // covers only the copy and the submit, not the load.
                        synchronized (CloudFileBrowser.class){
                            ArrayList<HM_CloudFileItem> olditems = new ArrayList<HM_CloudFileItem>();
                            olditems.clear();
                            Iterator iterator = fileItems.iterator();
                            while (iterator.hasNext()){
                                HM_CloudFileItem filess = (HM_CloudFileItem) iterator.next();
                                olditems.add(filess);
                            }
                            loadFileListTask = new LoadFileListTask(activeServer, item, false, olditems);
                            AppCore.getInstance().getMetrics().execute(loadFileListTask);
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
                            AppCore.getInstance().getMetrics().execute(loadFileListTask);
                        }
                        return;
                    }

                    if (progressDialog2 != null && progressDialog2.isShowing())
                        return;

                    // In the "全部文件" provider, type 69633 items are opened directly by the
                    // provider. Every other file is opened only if a cached copy already exists
                    // under cloudDir/Tmp. If there is none, a toast asks the user to download it
                    // first.
                    if (fileItem.type == 69633 && activeServer.file.getName().equals("全部文件")) {
                        allFilesFlag = true;
                        activeServer.file.openFile(fileItem, activeServer, null, null);
                    } else {
                        //判断本地是否有这个文件,没有就提示用户去下载
                        HM_CloudFileItem fileItem2 = (HM_CloudFileItem) fileItem;
                        // currentFile, currentFolderCopy and currentFolder are copied before the
                        // path check so they survive later list reloads. currentFolder takes its
                        // fields from activeServer.
                        currentFile = new HM_CloudFileItem(fileItem2);
                        currentFolderCopy = new HM_CloudFileItem(currentItem);
                        currentFolder = new CloudEntry();
                        currentFolder.file = activeServer.file;
                        currentFolder.title = activeServer.title;
                        currentFolder.serverId = activeServer.serverId;
                        currentFolder.parentId = activeServer.parentId;
                        currentFolder.size = activeServer.size;
                        currentFolder.path = activeServer.path;
                        String filePath = activeServer.path;
                        if (activeServer.file.getName().equals("全部文件")){
                            filePath = activeServer.title;
                        }
                        fileClicked = true;
                        // Cached files live under cloudDir/Tmp/<provider>/<root>/<item path>. For
                        // "全部文件", the root part is the server path and the item part is
                        // parentEncodePath + name, so the two layouts only match if the rest of
                        // the code writes files with the same scheme.
                        String str = cloudDir + "Tmp/" + activeServer.file.getName() + "/" + filePath + fileItem2.path;
                        if (activeServer.file.getName().equals("全部文件")){
                            str = cloudDir + "Tmp/" + activeServer.file.getName() + "/" + activeServer.path + fileItem2.parentEncodePath + fileItem2.name;
                        }
                        if (new File(str).exists()) {
                            AppCore.getInstance().getHomeModule().openDocument(str);
                        } else {
                            AppCore.getInstance().getViewHelper().showToast(CloudFileBrowser.this.context.getResources().getString(R.string.string_zaltero_cloud_open_file));
                        }
                        LogUtil.log("fx_cloud","点击云文档列表的时候"+str);
                    }
                }


                @Override
                public void onSelectionChanged(boolean isAllSelect, int selectFolderNum, int selectFileNum, boolean isEditMode) {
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

        if (AppCore.getInstance().getDataHelper().isLandscape()) {
            // 当前是横屏的时候

            if (cloudView.getParent() == null) {
                containerLayout.addView(cloudView);
            }
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                cloudView.setVisibility(View.GONE);
            } else {
                cloudView.setVisibility(View.VISIBLE);
            }
        }
        applySort();
    }


    // 显示等待框
    private void showProgress(int msgid, int style) {
        try {
            if (activity == null)
                activity = AppCore.getInstance().getHomeModule().getActivity();
            if (activity == null)
                activity = CurrentActivityHolder.getInstance().getActivity();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A dialog over the picker gets the full-screen style and can never be cancelled.
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog = new ProgressDialog(activity, R.style.Theme_progress_dialog_full);
            } else {
                progressDialog = new ProgressDialog(activity, style);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // If an account status is set and no hint is visible, the dialog cannot be cancelled.
            // Otherwise the back key may close it.
            if (accountStatus != 0 && !(hintView != null && hintView.getVisibility() == View.VISIBLE)) {
                progressDialog.setCancelable(false);
            } else {
                progressDialog.setCancelable(true);
            }
            if (progressDialog2 != null && progressDialog2.isShowing()) {
                progressDialog.setCancelable(false);
            }
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(context.getString(msgid));
            // The dialog is shown only when this module is current or the picker is open.
            // Otherwise it is built but not shown.
            if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof CloudFileBrowser || (progressDialog2 != null && progressDialog2.isShowing())) {
                progressDialog.show();
            }
        } catch (Exception e) {

        }
    }


    private void refreshListView() {
        // The list is redrawn only for account status 2 or 3. With no items, the list area is
        // replaced by the centred emptyText.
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

        if (activity == null) {
            activity = AppCore.getInstance().getHomeModule().getActivity();
        }
        if (activity == null)
            activity = CurrentActivityHolder.getInstance().getActivity();
        // The dialog is dismissed only if the activity is not finishing. If both activity lookups
        // return null, isFinishing() throws.
        if (progressDialog != null && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        refreshListView();
    }

    private void updateToolBar() {
        if (leftToolbar != null) {
            leftToolbar.removeAllItems();
        }
        // Picker mode gets a centred title and a hidden back button that still takes space. A
        // cancel button is added only when not connected.
        if (progressDialog2 != null && progressDialog2.isShowing()) {//如果是选择模式，设置按钮样式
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

    private void resetToolBar() {
        leftToolbar.removeAllItems();
        if (progressDialog2 != null && progressDialog2.isShowing()) {//如果是选择模式，设置按钮样式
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

            if (AppCore.getInstance().getDataHelper().isLandscape()) {
                // 横屏时按钮分布在右边
                leftToolbar.addItem(cancelButton, ITB_BaseBar.TB_Position.Position_RB);
                leftToolbar.addItem(mNewFolderItem, ITB_BaseBar.TB_Position.Position_RB);
                leftToolbar.addItem(taskListButton, ITB_BaseBar.TB_Position.Position_RB);
                // The result of this check is unused, and it throws if activeServer.file is null.
                activeServer.file.getName().equals("全部文件");
                leftToolbar.addItem(deleteButton, ITB_BaseBar.TB_Position.Position_RB);
            } else { // portrait
                leftToolbar.addItem(mNewFolderItem, ITB_BaseBar.TB_Position.Position_RB);
                leftToolbar.addItem(taskListButton, ITB_BaseBar.TB_Position.Position_RB);
                leftToolbar.addItem(browseToolbar, ITB_BaseBar.TB_Position.Position_RB);
            }

        }

        localContent.setVisibility(View.GONE);
        bottomBarLayout.setVisibility(View.GONE);
    }


    /**
     * Selection mode shows the select-all row and the bottom bar. The counter starts at "0" until
     * onSelectionChanged updates it.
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

        if (AppCore.getInstance().getDataHelper().isLandscape()) {
            cloudView.setVisibility(View.GONE);
        }
    }


    private String incrementName(String cur) {
        int start = cur.lastIndexOf('(');
        int end = cur.lastIndexOf(')');
        int num = 0;
        try {
            // Parses the text between the last '(' and the last ')'. For "Docs(2)", start=4 and
            // end=6, so "2" is parsed and the result is "Docs(3)". If there are no parentheses,
            // start+1=0 and end=-1, so substring throws StringIndexOutOfBoundsException, not
            // NumberFormatException. That exception is not caught here, which is why
            // makeUniqueName checks for both parentheses before calling this method.
            num = Integer.parseInt(cur.substring(start + 1, end));
        } catch (NumberFormatException e) {
            // new foldername, return directly
            return cur + "(1)";
        }

        // existing number
        num++;
        // The prefix keeps the '(' and the suffix keeps the ')', so only the number changes.
        // "x(9)" becomes "x(10)".
        String base = cur.substring(0, start + 1);
        return base + num + cur.substring(end);
    }

    /**
     * Returns a folder name that no folder in fileItems already uses. Items whose type is 4112 or
     * 69648 count as folders, and files with the same name are ignored. After each rename the scan
     * starts over from the first item, so "New" taken together with "New(1)" ends as "New(2)". The
     * loop ends once a full pass finds no match.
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

                    // Both parentheses have to be present before incrementName is called, because
                    // incrementName would throw on a name without them.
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
}
