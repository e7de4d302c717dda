package com.ralderia.home.cloud;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.cloud.MorePopupMenu;
import com.ralderia.home.data.model.HomeDataModel;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudManager implements AppModule, CloudListener, CloudViewHolder, HomeModule {
    public static final String googleDrivePath = Environment.getExternalStorageDirectory() + File.separator
        + "Zaltero/Public Cloud/Google Drive/";
    public static final String zalteroCloudPath = Environment.getExternalStorageDirectory() + File.separator
        + "Zaltero/Zaltero cloud/";
    /**
     * taskState and taskList are static, so every CloudManager instance sees the same queue and
     * state; -1 means no worker has been started yet.
     */
    public static int taskState = -1;
    private static ArrayList<CloudFileTransferWorker> taskList = new ArrayList<CloudFileTransferWorker>(0);
    private static int nextTaskId = 1;
    public static String ipKey = "IP";
    public static String newTaskKey = "havenewtask";
    public final int cloudType;
    List<CloudProvider> menuItems;
    private View contentView;
    private RelativeLayout rootLayout;
    private FileBrowserPanel fileBrowser;
    private CloudPathInfo currentServer;
    HomeDataModel homeDataModel;
    private ArrayList<HM_CloudFileItem> fileItems;
    private CloudFileTransferWorker currentTask;
    private boolean hasFooter;
    private boolean busy;
    private boolean animating;
    private Handler taskHandler;
    private CloudProvider.CloudAuthCallback accountProvider;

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

        public void run() {
            // currentFolder2 is shared outside this task, so two downloads running at once
            // overwrite each other's value.
            currentFolder2 = findServer(serverName, remotePath);

            if (currentFolder2 != null) {
                int result = fetchFileInfo(localPath, remotePath, serverName);

                // Only a fetchFileInfo result of 0 goes on to download. Without a local token the
                // listener is told success with no download done; any other result, or an unknown
                // server, reports failure.
                if (result == 0) {
                    if (hasLocalToken(localPath)) {
                        downloadFile(localPath, serverName, listener);
                    } else {
                        listener.onEvent(null, true, 0, null);
                    }
                } else {
                    listener.onEvent(null, false, 0, null);
                }
            } else {
                listener.onEvent(null, false, 0, null);
            }
        }
    }

    public interface ResultCallback {
        void onResult(boolean success, int resultCode, String message);
    }

    private class UrlFetchTask implements Runnable {
        private int requestCode;
        private HM_CloudFileItem fileItem;
        private String url;

        public UrlFetchTask(int requestCode, HM_CloudFileItem fileItem) {
            this.requestCode = requestCode;
            this.fileItem = fileItem;
        }

        public void run() {
            // This runs on a worker thread; the link is returned to the UI through shareHandler,
            // with the chosen share type in what and the item in obj so the handler knows which
            // action to finish.
            url = currentServer.file.getShareLink(currentServer, fileItem);
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putCharSequence("url", url);
            message.what = requestCode;
            message.obj = fileItem;
            message.setData(bundle);
            shareHandler.sendMessage(message);
        }
    }

    private class DeleteTask implements Runnable {

        private int resultCode;
        private List<HM_CloudFileItem> items;

        DeleteTask(List<HM_CloudFileItem> items) {
            this.items = items;
        }

        public void run() {
            // The result code from the provider goes to syncHandler as message.what, so the
            // handler reads success or failure from that field alone.
            resultCode = currentServer.file.deleteFiles(CloudManager.this.currentServer, this.items);
            Message message = new Message();
            message.what = resultCode;
            syncHandler.sendMessage(message);
        }
    }

    private class RenameTask implements Runnable {
        private String newName;
        private HM_CloudFileItem fileItem;
        private int resultCode;

        public RenameTask(String newName, HM_CloudFileItem fileItem) {
            this.newName = newName;
            this.fileItem = fileItem;
        }

        public void run() {
            // The rename result is sent to renameHandler through what, in the same way as
            // DeleteTask.
            resultCode = currentServer.file.renameFile(currentServer, fileItem, newName);

            Message message = new Message();
            message.what = resultCode;
            renameHandler.sendMessage(message);
        }
    }

    private class CreateFolderTask implements Runnable {
        private int result;
        private String folderName;

        public CreateFolderTask(String folderName) {
            this.folderName = folderName;
        }

        public void run() {
            // The folder is created inside currentFile2 as it is when the task runs, not when the
            // task was queued.
            result = currentServer.file.createFolder(currentServer, currentFile2, folderName);

            Message message = new Message();
            message.what = result;
            createHandler.sendMessage(message);
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private int index;

        ItemClickListener(int index) {
            this.index = index;
        }

        public void onClick(View view) {
            menuItems.get(index).login(activity, actionBarLayout, new CloudProvider.ProgressListener() {
                public void onProgress(int progress) {
                    if (progress == 0) {
                        // After a login that reports progress 0, the saved account list is
                        // reloaded and the last entry is opened, taken to be the newest account;
                        // an empty list or any other progress value falls back to view state 0.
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

    private ToolbarItem backButton2;
    private ToolbarItem addButtonItem;
    private ToolbarItem selectedCountItem;
    private ToolbarItem addServerButton;
    private ToolbarItem downloadToolbar;
    private ToolbarItem moreItem2;
    private ToolbarItem menuBar;
    private ToolbarItem backToolItem;
    private ToolbarItem closeBar;
    private ToolbarItem editButton;
    private ToolbarItem addItem;
    private ToolbarItem searchItem;
    private ToolbarItem sortButton;
    private ToolbarItem moreItem;
    private ToolbarItem searchButton;
    private ToolbarItem moreButton;
    private MorePopupMenu cloudConfig;

    private void showMoreMenu() {
        cloudConfig.setTitle(currentServer.file.getName());
        cloudConfig.setItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                cloudConfig.dismiss();

                // Create folder and upload file both open the upload picker.
                if (id == R.id.popup_menu_item_createfolder || id == R.id.popup_menu_item_uploadfile) {
                    showUploadFilePicker();
                } else if (id == R.id.popup_menu_item_refresh) {
                    refreshFileList();
                } else if (id == R.id.popup_menu_item_taskcenter) {
                    showTaskList();
                    // hasFooter is set after the task list opens, in the same way as the task list
                    // toolbar button.
                    hasFooter = true;
                } else if (id == R.id.popup_menu_item_search) {
                    // busy blocks a second dialog while one is open; the code that closes the
                    // dialog has to reset it, or these actions stay disabled.
                    if (!busy) {
                        createEmptyView().show();
                        busy = true;
                    }
                } else if (id == R.id.popup_menu_item_searchfile) {
                    CloudSearchPanel panel = new CloudSearchPanel();
                    panel.setItems(fileItems);
                    panel.showSearch();
                } else if (id == R.id.popup_menu_item_sort) {
                    showSortMenu(AppCore.getInstance().getAppContext());
                }
            }
        });

        // The popup is anchored to the more button, so initToolbarButtons must have run before
        // this.
        cloudConfig.showAsDropDown(moreButton.getContentView());
    }

    /**
     * Every ToolbarItem is created only once and kept across calls, but the listeners and
     * resources are set again each time. cloudConfig, by contrast, is always replaced with a new
     * popup menu.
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

        View view = new View(AppCore.getInstance().getAppContext());
        // The divider is drawn 1dp wide and 24dp high.
        view.setLayoutParams(new ViewGroup.LayoutParams(AppCore.getInstance().getMetrics().dpToPx(1.0F), AppCore.getInstance()
            .getMetrics().dpToPx(24.0F)));
        view.setBackgroundColor(AppCore.getInstance().getAppContext().getResources()
            .getColor(R.color.ui_color_white));

        addButtonItem.setContentView(view);

        if (selectedCountItem == null) {
            selectedCountItem = new ToolbarItem(AppCore.getInstance().getAppContext());
        }

        selectedCountItem.setTextColor(AppCore.getInstance().getAppContext().getResources()
            .getColor(R.color.ui_color_white));
        selectedCountItem.setTextSize(AppCore.getInstance().getMetrics().pxToDp(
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
        addServerButton.setTextSize(AppCore.getInstance().getMetrics().pxToDp(
            AppCore
                .getInstance()
                .getAppContext()
                .getResources()
                .getDimensionPixelOffset(
                    AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
        addServerButton.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_back",
            R.drawable._30500_cloud_back));
        // The relation values 12 and 13 are passed through unchanged to ToolbarItem.
        addServerButton.setRelation(12);
        addServerButton.setInterval(AppCore.getInstance().getMetrics().dpToPx(20.0F));
        addServerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The soft keyboard is hidden before the view state changes, so it does not stay
                // over the next screen; this is skipped when there is no activity.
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
        downloadToolbar.setTextSize(AppCore.getInstance().getMetrics().pxToDp(
            AppCore
                .getInstance()
                .getAppContext()
                .getResources()
                .getDimensionPixelOffset(
                    AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));

        // The task list icon shows the "new" image while the stored havenewtask flag is true; the
        // flag defaults to false when it was never saved.
        boolean isNewTask = AppCore.getInstance().getFileHelper()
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

        menuBar.setImageResource(R.drawable._30500_hm_share_selector);
        menuBar.setText(R.string.fx_string_share);
        menuBar.setRelation(13);
        // Share, delete and download start disabled until a selection enables them.
        menuBar.setEnable(false);
        menuBar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view1) {
                // Share works on the first selected item only.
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

        backToolItem.setImageResource(R.drawable._30500_fb_delete_selector);
        backToolItem.setText(R.string.fx_string_delete);
        backToolItem.setRelation(13);
        backToolItem.setEnable(false);
        backToolItem.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (!busy) {
                    // The selected items are copied into a new list so the delete dialog keeps its
                    // own list, even if the browser's selection changes later.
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

        closeBar.setImageResource(R.drawable._30500_cloud_download);
        closeBar.setText(R.string.cloud_toolbar_download);
        closeBar.setRelation(13);
        closeBar.setEnable(false);
        closeBar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                final List<FileItem> fileList = fileBrowser.getSelectedItems();

                // Selected files are queued only while animating is true; otherwise the click does
                // nothing.
                if (animating) {
                    animateToToolbar(closeBar.getContentView());

                    // Queue every selected file, then start the first pending task if none is running.
                    for (int i = 0; i < fileList.size(); i++) {
                        HM_CloudFileItem cloudFileItem = (HM_CloudFileItem) fileList.get(i);
                        CloudFileTransferWorker task = new CloudFileTransferWorker(0, currentServer.file.getName(),
                            currentServer.file.getProviderId() + cloudFileItem.path, cloudFileItem.path,
                            CloudFormatUtil.formatTime(cloudFileItem.lastModifyTime), cloudFileItem.ID,
                            cloudFileItem.sizel, currentServer.serverId, currentServer.parentId, currentServer.path,
                            currentServer.size, cloudFileItem.eTag, 0);
                        // Each queued worker takes the next value of the static nextTaskId
                        // counter, so ids stay unique across every CloudManager instance in the
                        // process; with nextTaskId at 1 and three files selected, the workers get
                        // 1, 2 and 3 and the counter ends at 4.
                        task.retryCount = nextTaskId++;
                        taskList.add(task);
                    }

                    // The queue is saved before any worker starts, so a transfer that is started
                    // can already be found in the saved list.
                    saveTaskList();

                    // currentTask is only set here when it is null, so a download tapped while
                    // another transfer runs just joins taskList and is not started twice; the
                    // worker that finishes is expected to pick up the next entry.
                    if (currentTask == null) {
                        currentTask = createSortMenu(0);
                        // If no pending task comes back, the click returns without setting
                        // taskState or the callbacks, and currentTask stays null so the next
                        // download click can try again.
                        if (currentTask == null) {
                            return;
                        }
                        currentTask.finished = true;
                        // Callbacks are attached before execute so progress and auth requests from
                        // the worker thread always have a handler to go to.
                        currentTask.setCallbacks(taskHandler, accountProvider);
                        // taskState is static and shared; 0 is written only when a worker is
                        // actually handed to the thread manager.
                        taskState = 0;
                        AppCore.getInstance().getThreadManager().execute(currentTask);
                        return;
                    }
                }
            }
        });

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

        if (contentView == null) {
            contentView = new ImageView(AppCore.getInstance().getAppContext());
        }

        contentView.setBackgroundResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_upload_pad",
            R.drawable._30500_cloud_upload_pad));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = AppCore.getInstance().getMetrics().dpToPx(16.0F);
        params.bottomMargin = AppCore.getInstance().getMetrics().dpToPx(16.0F);

        contentView.setLayoutParams(params);
        contentView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Quick repeat taps are ignored, so the picker opens only once.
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
        searchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CloudSearchPanel panel = new CloudSearchPanel();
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
     * Builds the list of saved cloud accounts from the "cloudserver" table in cursor order. The
     * columns are read by position, 1 to 7, so this code depends on that column order. An empty
     * table gives an empty list.
     */
    private List<CloudPathInfo> buildPathStack() {
        List<CloudPathInfo> pathList = new ArrayList<CloudPathInfo>(0);
        Cursor cursor = AppCore.getInstance().getContextHelper()
            .query("cloudserver", null, null, null, null, null, null);

        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);

            CloudPathInfo entry = new CloudPathInfo();
            entry.file = getProvider(cursor.getString(1));
            entry.serverId = cursor.getString(2);
            entry.parentId = cursor.getString(3);
            entry.title = cursor.getString(4);
            entry.date = cursor.getString(5);
            entry.size = cursor.getString(6);
            entry.path = cursor.getString(7);

            // A row with no stored path falls back to its title, so path is never null after this
            // when title is set, and the equals check below can compare against it.
            if (entry.path == null) {
                entry.path = entry.title;
            }

            // While reading the rows, currentServer is swapped for the freshly read entry with the
            // same path, so it reflects the stored row and not a stale copy. The match uses the
            // path after the title fallback below it has been applied.
            if (currentServer != null && currentServer.path.equals(entry.path)) {
                currentServer = entry;
            }

            // Rows whose provider name no longer resolves are dropped, so every returned entry has
            // a non-null file; callers such as navigateTo can call entry.file without checking.
            if (entry.file != null) {
                pathList.add(entry);
            }
        }

        // The cursor is closed only after every row is read; an exception inside the loop would
        // skip this close.
        cursor.close();

        return pathList;
    }
}
