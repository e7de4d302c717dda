package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.event.SharedStringListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.cloud.box.ZalteroCloudAccess;
import com.ralderia.home.cloud.MorePopupMenu;
import com.ralderia.home.local.FolderMenu;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_ButtonBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Home module for the cloud file browser. It tracks the account view state in accountStatus: 0 is
 * the initial or signed-out view, 2 is browsing a folder, and 3 is a view one level above 2 that
 * Back returns from. It also keeps the provider list, the chosen server, and the current folder.
 */
public class CloudFileBrowser implements AppModule, CloudListener, CloudService, HomeModule {
    /**
     * Local folder for cloud files. It is built once from external storage when the class loads
     * and always ends with a separator.
     */
    public static final String cloudDir = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/FxNet cloud/";

    /**
     * Shared across instances because it is static. -1 means no selection.
     */
    public static int selectedIndex = -1;

    public static String STATE_PREF_KEY = "foxitnet_foxitcloudstate";
    public static String ipKey = "IP";

    /**
     * Static guard so that only one provider login runs at a time. It is set before login() and
     * cleared on every progress outcome.
     */
    public static boolean loading = false;

    private Context context;

    ArrayList<CloudFileTransferTask> pendingTasks = new ArrayList<>();

    private boolean busy = false;

    List<CloudProvider> delegates = new ArrayList<>();

    private ToolbarItem backupButton;
    private ToolbarItem backButton;

    private RelativeLayout containerLayout;

    private TB_DefaultBar leftToolbar;
    private TB_DefaultBar bottomBar;
    private ToolbarItem downloadButton2;
    private ToolbarItem refreshButton;
    private ToolbarItem addToolbar;

    private MorePopupMenu fileDialog;

    private BaseSelectView selectDialog;
    private BaseSelectView progressDialog;

    private ActivityListener keyListener;
    private LifecycleListener lifecycleListener;

    private Activity activity;
    private ArrayList<HM_CloudFileItem> fileItems = new ArrayList<>();

    FolderMenu callback;

    RelativeLayout rootLayout;

    DM_Event.EventCallback eventCallback;

    private boolean allFilesFlag;

    private View cloudView;

    /**
     * Registers this module with the home module and listens for shared account events. With
     * neither path nor name, the event signs out. With a path but no name, or with both, it logs
     * in and restores the active server. With a name but no path, it logs in again only when the
     * user changed.
     */
    public boolean loadModule() {
        AppCore.getInstance().getHomeModule().addModule(this);

        AppCore.getInstance().getToolsHelper().addListener(new SharedStringListener() {
            @Override
            public void onSharedTripleEvent(String type, String path,
                                            String name) {
                LogUtil.log("fx_cloud", path + name);
                // Sign-out: both values are empty. Only the provider with this exact name has its
                // cache cleared, and lastUserId is reset so the next login is not skipped as a
                // repeat.
                if (AppUtil.isEmpty(name) && AppUtil.isEmpty(path)) {

                    for (CloudProvider delegate : delegates) {
                        if (delegate.getName().equals("全部文件")) {
                            delegate.clearCache();
                        }
                    }
                    removeFullAccountEntries();
                    // The state is reset only if it is not already 0, so repeated sign-out events
                    // do not redraw the view.
                    if (accountStatus != 0) {
                        applyState(0);
                        LogUtil.log("fx_cloud", "状态改变15");
                    }
                    lastUserId = "";
                    return;
                } else if (!AppUtil.isEmpty(name) && !AppUtil.isEmpty(path)
                        || (AppUtil.isEmpty(name) && !AppUtil.isEmpty(path))) {
                    // The login needs the content layout as its host. Before getContentView has
                    // built it, the event is ignored.
                    if (contentLayout == null)
                        return;

                    // When a login is already running, the login step is skipped, but the server
                    // lookup below still runs.
                    if (!loading) {
                        for (CloudProvider delegate : delegates) {
                            if (delegate.getName().equals("全部文件")) {
                                LogUtil.log("fx_cloud", "login55的mDelegateList"
                                        + delegates.size());
                                loading = true;
                                LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                        + loading);
                                delegate.login(activity, containerLayout,
                                        new CloudProvider.ProgressListener() {
                                            @Override
                                            public void onProgress(int progress) {
                                                switch (progress) {
                                                    // Progress 0 is success. Any other value is failure,
                                                    // which clears the token and returns to state 0.
                                                    case 0:
                                                        loading = false;
                                                        LogUtil.log("fx_cloud", "isLoading正在加载吗"
                                                                + loading);
                                                        saveAccount(type, path,
                                                                name);
                                                        // The account is saved first so that the reloaded
                                                        // list contains it. Then the entry whose path
                                                        // matches the connected user id is opened.
                                                        accountList = loadServers();
                                                        // An empty list falls back to state 0. A non-empty
                                                        // list with no matching entry leaves the state
                                                        // unchanged.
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
                    // Picks the saved entry that belongs to the connected user and copies in the
                    // account's current server id. A failure here is only logged.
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
                    // The remaining case is a name without a path. Its login runs with no host
                    // layout, and it is skipped when the name equals lastUserId, so the same user
                    // is not logged in twice.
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
                                                            // On success the active server is resolved before
                                                            // the account is saved and lastUserId is updated.
                                                            // Because of that order, the lookup works against
                                                            // the list as it was before this save.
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
                                                            // This is recorded only on success. After a failure,
                                                            // the same name can trigger a login again.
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

    /**
     * Returns whatever removeModule reports. Listeners added in loadModule stay registered.
     */
    public boolean unloadModule() {
        return AppCore.getInstance().getHomeModule().removeModule(this);
    }

    private ToolbarItem uploadButton;

    private ToolbarItem cancelButton;
    private ToolbarItem backButton2;

    public interface ResultCallback {
        void onResult(boolean result, int error, String path);
    }


    /**
     * Background job that resolves the server folder for a file. It stops early, reporting failure
     * through the callback, when the folder is missing or the info fetch returns nonzero. When no
     * download is needed, it reports success without downloading.
     */
    private class DownloadTask implements Runnable {
        private String localPath;
        private String fileName;
        private String fileName2;
        private DM_Event.EventCallback callback;

        /**
         * The argument order differs from the field names: stringExtra1 goes to fileName, and the
         * fileName argument goes to fileName2.
         */
        public DownloadTask(String localPath,String stringExtra1, String fileName, DM_Event.EventCallback callback) {
            this.localPath = localPath;
            this.fileName = stringExtra1;
            this.fileName2 = fileName;
            this.callback = callback;
        }

        @Override
        public void run() {
            // This writes the shared currentFolder field, which onPageRangeRemoved also reads when
            // deciding whether to save.
            currentFolder = queryServer(localPath, fileName2);

            if (currentFolder == null) {
                callback.onEvent(null, false, 0, null);
                return;
            }
            int result = fetchFileInfo(fileName,fileName2, localPath);
            if (result != 0) {
                callback.onEvent(null, false, 0, null);
                return;
            }
            // A file that needs no download counts as success, and the callback is still invoked
            // once.
            if (!needsDownload(fileName)) {
                callback.onEvent(null, true, 0, null);
                return;
            }
            downloadFromDelegate(fileName,localPath, callback);
        }
    }


    private int accountStatus = 0;
    private CloudEntry currentFolder;


    private TextView emptyText;


    private RelativeLayout contentLayout;
    private LinearLayout headerLayout;

    private RelativeLayout bottomBarLayout;
    private RelativeLayout panelLayout;
    private LinearLayout downloadList;

    private CloudEntry activeServer;

    private HM_CloudFileItem currentItem;
    private int taskCount;
    public ImageView iconView = null;

    private List<CloudEntry> accountList;
    private String lastUserId = "";


    /**
     * Builds the back button and toolbar on first call and reuses them afterwards. It then
     * reapplies the current state, except state 3, which is left as it is.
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
            // backupButton is added here as it stands, whether or not it has been set.
            this.leftToolbar.addItem(this.backupButton,
                    ITB_BaseBar.TB_Position.Position_CENTER);
            this.leftToolbar.setBackgroundColor(paramContext.getResources()
                    .getColor(R.color.ui_color_blue_ff179cd8));
        }
        if (accountStatus != 3) {
            applyState(accountStatus);
        }
        LogUtil.log("fx_cloud", "状态改变19");

        return leftToolbar.getView();
    }

    /**
     * Inflates the content view once. On every call it then reconciles accountStatus with the
     * connection and the server id. A missing server id always forces state 0 and starts a new
     * search.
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
            // The bottom bar height is set from the pad or phone dimension before the bar view is
            // attached.
            RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) this.bottomBarLayout
                    .getLayoutParams();

            if (AppCore.getInstance().getDataHelper().isPad()) {
                localLayoutParams.height = ((int) paramContext.getResources()
                        .getDimension(R.dimen.ux_list_item_height_2l_pad));
            } else
                localLayoutParams.height = ((int) paramContext.getResources()
                        .getDimension(R.dimen.ux_list_item_height_2l_phone));

            this.bottomBarLayout.setLayoutParams(localLayoutParams);
            // bottomBar must already exist here. initBottomBar creates it.
            this.bottomBarLayout.addView(this.bottomBar.getView());

            LogUtil.log("fx_cloud", "showInitView4");

            buildInitView(paramContext);

        }

        if (this.emptyText == null) {
            emptyText = new TextView(paramContext);
            emptyText.setText("无文档");
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setTextColor(Color.BLACK);
        }
        // When not connected, state 0 starts a search. Other states keep their view only while a
        // server id is present.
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
        activity = AppCore.getInstance().getHomeModule().getActivity();
        context = activity;
        initToolbar(paramContext);
        if(!AppCore.getInstance().getContextHelper().isInitialized()) {
            AppCore.getInstance().getContextHelper().init();
        }
        createTables();

        AppCore.getInstance().getHomeModule()
                .addListener(lifecycleListener = new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityCreate(Activity activity,
                                                 Bundle savedInstanceState) {
                        // On activity creation, the stored account, user, and server ids are
                        // pushed back to the tools helper when there is no connection.
                        if (!AppCore.getInstance().getConnectAccount()
                                .isConnected()) {
                            AppCore.getInstance().getToolsHelper()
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

                    // Pausing clears the token, so the next use has to authenticate again.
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
                        if (allFilesFlag) {
                            allFilesFlag = false;
                        }
                        // Resets only when this browser is the top activity.
                        if (AppCore.getInstance().getHomeModule().getTopActivity() instanceof CloudFileBrowser) {
                            initialize();
                        }
                    }
                });

        this.keyListener = new DefaultActivityListener() {
            @Override
            public boolean onKeyDown(Activity activity, int keyCode,
                                     KeyEvent event) {
                // Back is handled only while this browser is on top. Otherwise false lets other
                // listeners handle the key.
                if (AppCore
                        .getInstance()
                        .getHomeModule()
                        .getTopActivity()
                        .equals(
                                CloudFileBrowser.this)) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // While the progress dialog is showing, Back is consumed and does nothing.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            return true;
                        }

                        // In state 0, Back is not consumed, so the host can handle it.
                        if (accountStatus == 0) {
                            return false;
                        } else if (accountStatus == 2) {
                            // In state 2, Back below the root goes up one folder. At the root it
                            // returns to state 0, or passes the key on when not connected.
                            if (!"/"
                                    .equals(currentItem.encodePath)) {
                                // Go up one folder: the parent paths are cut back by one level
                                HM_CloudFileItem item = new HM_CloudFileItem();
                                item.encodePath =currentItem.parentEncodePath;
                                item.path = currentItem.parentPath;
                                // The new parent path is the target path cut back one level. Paths
                                // end in "/". For "/a/b/", lastIndexOf gives 4, so substring(0,3)
                                // is "/a/". The second cut keeps everything up to the last "/",
                                // which is "/a/". For "/a/" both cuts give "/". The first cut
                                // drops the trailing "/" together with at least one name
                                // character, so the second cut can find the previous separator.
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
                                // The same two-step trim as above, applied to the display path.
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
                                // The list is copied under the class lock, so the background task
                                // gets a snapshot instead of the live fileItems list.
                                synchronized (CloudFileBrowser.class) {
                                    ArrayList<HM_CloudFileItem> items = new ArrayList<HM_CloudFileItem>();
                                    items.clear();
                                    for (HM_CloudFileItem item3 : fileItems) {
                                        items.add(item3);
                                    }
                                    AppCore.getInstance()
                                            .getMetrics()
                                            .execute(
                                                    new LoadFileListTask(
                                                            activeServer,
                                                            item,
                                                            false,
                                                            items));
                                }
                            } else {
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
                        // Back is consumed in any other state, even though nothing changes.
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

        // When the saved cloud flag is on, the cloud access module is created and loaded, but only
        // if no module with this name is registered yet. This keeps it from being added twice.
        boolean bBoolean = AppCore
                .getInstance()
                .getFileHelper()
                .getBoolean(
                        HomeStateKeys.cloudStateKey(), STATE_PREF_KEY, false);
        if (bBoolean) {
            HomeStateKeys.cloudStateEnabled = bBoolean;
            AppModule action = AppCore.getInstance().findModule(
                    "全部文件");
            if (action == null) {
                action = new ZalteroCloudAccess();
                AppCore.getInstance().addModule(action);
                action.loadModule();
            }
        }

        AppCore.getInstance().getToolsHelper().addListener(new DocListener() {
            @Override
            public void onPageRangeInserted(DM_Document doc, int startPageIndex,
                                            int endPageIndex) {
                // Inserting pages clears the shared modified flag.
                AppCore.getInstance().getSettings().setModified(false);
            }

            @Override
            public void onPageRangeRemoved(DM_Document doc, int startPageIndex,
                                           int endPageIndex) {
                // Only documents that have a file path and lie under the nested temporary path are
                // candidates for upload.
                if (doc == null || doc.getDocumentInfo() == null
                        || StringUtil2.isEmpty(doc.getDocumentInfo().filePath))
                    return;

                if (!isNestedTmpPath(doc.getDocumentInfo().filePath)) {
                    return;
                }
                // Security type 2 relies only on the settings flag and the already resolved
                // currentFolder. Other types look up the folder by file name and user id, and
                // upload when either the document or the settings are marked modified.
                if(doc.getSecurityType() == 2) {
                    if((AppCore.getInstance().getSettings().isModified() ) && currentFolder != null) {
                        addSaveTask(doc.getDocumentInfo().filePath);
                    }
                }else{
                    currentFolder = queryServer(getFileNameFromPath(doc
                                    .getDocumentInfo().filePath),
                            AppCore.getInstance().getConnectAccount().getUserId());
                    if (doc.isModified() || AppCore.getInstance().getSettings().isModified()) {
                        if (currentFolder == null)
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
        loadSortPrefs();
    }

    @Override
    public void unloadHomeModule(Context paramContext) {
        AppCore.getInstance().getHomeModule().removeListener(this.keyListener);
        AppCore.getInstance().getHomeModule()
                .removeListener(this.lifecycleListener);
    }

    @Override
    public void onActivated() {
        // Pending transfer tasks are loaded from the database only while the count is zero.
        if (taskCount == 0) {
            loadTasksFromDb();
        }

        // cloudView is shown in state 2, and always on pads. It must have been created before this
        // call.
        if (accountStatus == 2 || AppCore.getInstance().getDataHelper().isPad()) {
            this.cloudView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Deletes the given items on the active server. The integer result is sent to listHandler as
     * the message's what.
     */
    private class DeleteFilesTask implements Runnable {

        private int what;
        private List<HM_CloudFileItem> items;

        DeleteFilesTask(List<HM_CloudFileItem> items) {
            this.items = items;
        }

        @Override
        public void run() {
            what = activeServer.file.deleteFiles(activeServer, items);
            Message msg = new Message();
            msg.what = what;
            listHandler.sendMessage(msg);
        }

    }

    /**
     * Fetches a share link on a background thread. The handler receives the requested code in
     * what, the item in obj, and the link under the "url" key. The link may be null if the server
     * returns none.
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
            url = activeServer.file.getShareLink(
                    activeServer, item);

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
     * Renames an item on the active server and sends the result code to mRenameHandler.
     */
    private class RenameTask implements Runnable {

        private int result;
        private String name;
        private HM_CloudFileItem item;

        public RenameTask(String name, HM_CloudFileItem item) {
            this.name = name;
            this.item = item;
        }

        @Override
        public void run() {
            result = activeServer.file.renameFile(
                    activeServer, item, name);

            Message msg = new Message();
            msg.what = result;
            mRenameHandler.sendMessage(msg);
        }
    }

    /**
     * Creates a folder inside currentItem as it is when the task runs, not when the task was
     * created. The result code is sent in what and the folder name in obj.
     */
    private class CreateFolderTask implements Runnable {
        private int result;
        private String name;

        public CreateFolderTask(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            result = activeServer.file.createFolder(activeServer,
                    currentItem, name);
            Message msg = new Message();
            msg.what = result;
            msg.obj = name;
            fileHandler.sendMessage(msg);
        }

    }

    /**
     * Builds the bottom bar once. On pads it spans the full width; on phones it uses spaced
     * buttons. initToolbar runs first so the three buttons exist before they are added.
     */
    private void initBottomBar(Context paramContext) {
        context = paramContext;
        initToolbar(paramContext);
        if (bottomBar == null) {
            bottomBar = new TB_ButtonBar(paramContext);
            if (AppCore.getInstance().getDataHelper().isPad()) {
                bottomBar.setFullWidth(true);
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

}
