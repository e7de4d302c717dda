package com.ralderia.home.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import com.ralderia.view.filebrowser.FileItem;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudManager implements AppModule, CloudListener, CloudViewHolder, HomeModule {
    public final int cloudType;
    public final int sortOrder;
    /**
     * Each provider gets its own folder under the external storage root. The paths are built once
     * at class load and end with a separator, so file names can be appended directly.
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
     * Shared by every instance as static state; -1 is its starting value before any task state is
     * set.
     */
    public static int taskState = -1;

    /**
     * The transfer list and the id counter are static, so all instances share them, and ids keep
     * counting up for the life of the process.
     */
    private static ArrayList<CloudFileTransferWorker> taskList = new ArrayList<>(0);
    private static int nextTaskId = 1;
    private int viewState;
    List<CloudProvider> menuItems;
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
    private HM_CloudFileItem currentFile2;

    private boolean isOnline;
    private CloudEntry currentServer;

    private boolean canUpload;
    private boolean canDownload;
    private String currentPath;
    private String targetPath;
    private boolean animating;
    private boolean exitHandled;
    private boolean pendingUpdate;
    private BaseSelectView loadingDialog;

    private Handler taskHandler;
    private Handler refreshHandler;
    private Handler loginHandler;
    private Handler downloadHandler;
    private Handler uploadHandler;
    private Handler deleteHandler;
    private Handler renameHandler;
    private Handler shareHandler;
    private Handler folderHandler;
    private Handler progressHandler;
    private Activity activity;
    private RelativeLayout contentView2;
    private TB_DefaultBar topToolbar;
    private FileBrowserPanel fileBrowser;
    private CommonDialog progressPopup;
    private View contentView;
    private ListView addServerList;
    private LifecycleListener activityCallback;
    private CloudEntry currentFolder2;
    private ArrayList<com.ralderia.view.filebrowser.list.FileItem> browserEntries;
    private FileItem browserCallback;
    private ActivityListener keyListener;
    private HM_ViewHolder.AllSelectView selectAllView;
    private PopupMenu.MorePopupMenu cloudConfig;
    private CloudProvider.TransferCallback transferCallback;
    private ResultCallback resultCallback;
    private int viewMode;
    com.ralderia.home.local.BottomPopupMenu.FolderMenu listener;
    private BaseSelectView popupDialog;
    private List<CloudEntry> accountList;
    private HM_PathView pathView;
    private boolean isRefreshing;
    private ToolbarItem backButton;
    private ToolbarItem sortButton;
    private ToolbarItem mainToolbar;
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
    private ArrayList<HM_CloudFileItem> fileItems2;
    private ArrayList<ProgressBar> progressBars;
    private ArrayList<TextView> fileSizeViews;
    private ArrayList<HM_CloudFileItem> clipboardItems;
    private LinearLayout addServerMainLayout;
    private LinearLayout addServerLayout;
    private ArrayList<ImageView> iconViews;
    private boolean hasFooter;
    private int retryCount;
    private boolean busy;
    private CloudFileTransferWorker currentTask;

    private boolean canRename;
    private boolean enabled;

    /**
     * The code and message are reported together with the success flag.
     */
    public interface ResultCallback {
        void onResult(boolean success, int code, String message);
    }

    /** Logs in to the provider at the given position, then opens the last entry or resets the view. */
    private class ItemClickListener implements View.OnClickListener {
        private int index;

        /**
         * The position is stored at construction, so it must still match an index in menuItems
         * when the click fires; a list that has shrunk since then makes get throw.
         */
        ItemClickListener(int position) {
            index = position;
        }

        @Override
        public void onClick(View view) {
            // The listener treats progress 0 as a finished login; any other value returns the view
            // to state 0 without navigating.
            menuItems.get(index).login(activity, actionBarLayout, new CloudProvider.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    if (progress == 0) {
                        // The path stack is rebuilt after each login, so navigation follows the
                        // stack as it stands when the login reports back, not when the click
                        // happened.
                        accountList = buildPathStack();
                        if (accountList.size() > 0) {
                            // The last element is taken as the entry to reopen; on an empty stack
                            // the view falls back to state 0 instead of indexing at -1.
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

            // This runs on whatever thread executes the task, so getFileUrl may block here; the
            // result reaches the UI only through shareHandler.
            url = currentServer.file.getFileUrl(currentServer, item);

            // The request code goes in what and the file item in obj, so the handler can tell
            // requests apart and knows which file the URL belongs to without a separate lookup.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            // The URL travels in the bundle under "url"; a null result is still sent, so the
            // receiver has to handle a missing URL.
            bundle.putCharSequence("url", url);
            msg.what = what;
            msg.obj = item;
            msg.setData(bundle);
            shareHandler.sendMessage(msg);
        }
    }
}
