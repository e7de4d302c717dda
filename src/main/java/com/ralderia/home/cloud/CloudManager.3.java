package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.event.TripleListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.application.ApplicationModule;
import com.ralderia.home.cloud.box.ZalteroDriveStorage;
import com.ralderia.home.cloud.MorePopupMenu;
import com.ralderia.home.local.BottomPopupMenu;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.select.BaseSelectView;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_BottomBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.sohu.snsbridge.StringUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Cloud Manager (Cloud Module)
 */
public class CloudManager implements AppModule,CloudListener, CloudService,HomeModule{
    private View contentView;
    private TB_DefaultBar topToolbar;
    private ToolbarItem backButton;
    private TB_DefaultBar bottomBar;
    private ToolbarItem addButtonItem;
    private ToolbarItem mainToolbar;
    private ToolbarItem menuBar;
    private ToolbarItem backToolItem;
    private MorePopupMenu cloudConfig;
    private ToolbarItem addServerButton;
    private ToolbarItem moreButton;
    public final int cloudType;

    public static final String googleDrivePath = Environment.getExternalStorageDirectory()
            + File.separator + "Zaltero/Public Cloud/Google Drive/";
    public static final String zalteroCloudPath = Environment.getExternalStorageDirectory()
            + File.separator + "Zaltero/Zaltero cloud/";
    /**
     * -1 means no exit decision yet. It is set to 1 when the user confirms exiting with a transfer
     * pending.
     */
    public static int taskState = -1;
    public static String stateKey = "foxitcloudstate";
    public static String ipKey = "IP";
    public static String newTaskKey = "havenewtask";

    List<CloudProvider> menuItems;
    BottomPopupMenu listener;

    private List<CloudEntry> accountList;
    private HM_CloudFileItem currentFile2;
    private RelativeLayout contentView2;
    private RelativeLayout extraLayout;
    private RelativeLayout actionBarLayout;

    private CloudEntry currentFolder2;
    private boolean isRefreshing;
    private CloudEntry currentServer;

    private LifecycleListener activityCallback;
    private ActivityListener keyListener;
    private BaseSelectView loadingDialog;
    private BaseSelectView popupDialog;
    private Activity activity;
    private RelativeLayout  bottomToolbarLayout;
    private int initState;
    private String currentPath;
    private HF_TransferTask currentTask;
    private ArrayList<ProgressBar> progressBars;
    // 0 is the account list, 2 the file list of the current server
    private int viewMode;
    private boolean enabled;
    private boolean exitHandled;

    private class ItemClickListener implements View.OnClickListener {

        private int index;

        ItemClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Logging in through the clicked provider completes asynchronously through onProgress.
            // errCode 0 means success, and then the path stack is rebuilt and the last entry
            // becomes the current location.
            menuItems.get(index).login(activity, actionBarLayout,
                    new CloudProvider.ProgressListener() {
                        @Override
                        public void onProgress(int errCode) {
                            if (errCode == 0) {
                                accountList = buildPathStack();
                                // An empty stack after a successful login falls back to the
                                // account list rather than indexing size() - 1, which would be -1.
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

    @Override
    public boolean loadModule() {
        AppCore.getInstance().getHomeModule().addModule(this);
        AppCore.getInstance().getToolsHelper().addTripleListener(new TripleListener() {
            @Override
            public void onTripleEvent(String token, String uid, String imagePath) {
                // An empty imagePath is treated as a sign-out. The Zaltero Drive provider cache and
                // entries are cleared, the view returns to the account list, and currentPath is
                // reset. That way the next non-empty value is seen as new.
                if (AppUtil.isEmpty((CharSequence) imagePath)) {
                    for (CloudProvider provider : menuItems) {
                        if (provider.getName().equals("Zaltero Drive")) {
                            provider.clearCache();
                        }
                    }
                    removeZalteroDriveEntries();
                    if (viewMode != 0) {
                        setViewState(0);
                    }

                    currentPath = "";

                } else if (!imagePath.equals(currentPath)) {
                    for (CloudProvider provider : menuItems) {
                        if (provider.getName().equals("Zaltero Drive")) {
                            provider.login(activity, null, new CloudProvider.ProgressListener() {
                                @Override
                                public void onProgress(int errCode) {
                                    if (errCode == 0) {
                                        saveZalteroDriveAccount(token, uid, imagePath);
                                        accountList = buildPathStack();

                                        // currentPath is updated only on a successful login. After
                                        // a failure the same imagePath will trigger another
                                        // attempt.
                                        currentPath = imagePath;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean unloadModule() {
        return AppCore.getInstance().getHomeModule().removeModule(this);
    }

    @Override
    public View getTopToolbar(Context context) {
        if (backButton == null) {
            backButton = new ToolbarItem(AppCore.getInstance().getAppContext());
            backButton.setImageResource(com.readdle.PDFExpert5.R.drawable._30500_cloud_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationModule home = (ApplicationModule) AppCore.getInstance().findModule("application");
                    home.goBack();
                }
            });
        }
        if (topToolbar == null) {
            topToolbar = new TB_DefaultBar(AppCore.getInstance().getAppContext());
            topToolbar.addItem(backButton, ITB_BaseBar.TB_Position.Position_LT);
            topToolbar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(com.readdle.PDFExpert5.R.color.ui_color_blue_ff179cd8));
        }
        // The view state is reapplied each time the toolbar is requested, because the toolbar may
        // be built after viewMode was set.
        setViewState(viewMode);
        return topToolbar.getView();
    }

    @Override
    public View getContentView(Context context) {
        // The content view is inflated once and reused. The bottom toolbar height depends on
        // whether the device is a tablet.
        if (contentView2 == null) {
            contentView2 = (RelativeLayout) View.inflate(AppCore.getInstance()
                    .getAppContext(), com.readdle.PDFExpert5.R.layout._30500_cloud_contentview, null);
            actionBarLayout = (RelativeLayout) contentView2.findViewById(com.readdle.PDFExpert5.R.id.filebrowser);
            bottomToolbarLayout = (RelativeLayout)contentView2.findViewById(com.readdle.PDFExpert5.R.id.bottom_toolbar);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomToolbarLayout.getLayoutParams();
            if(AppCore.getInstance().getDataHelper().isTablet()) {
                layoutParams.height = (int)AppCore.getInstance().getAppContext().getResources().getDimension(com.readdle.PDFExpert5.R.dimen.ux_list_item_height_2l_pad);
            } else {
                layoutParams.height = (int)AppCore.getInstance().getAppContext().getResources().getDimension(com.readdle.PDFExpert5.R.dimen.ux_list_item_height_2l_phone);
            }
            bottomToolbarLayout.setLayoutParams(layoutParams);
            // bottomBar must already exist at this point. It is created in
            // onActivated/ensureBottomToolbar, and a null here throws.
            bottomToolbarLayout.addView(bottomBar.getView());
            showAddServerView();
        }
        return contentView2;
    }

    @Override
    public void loadHomeModule(Context context) {

        this.activity = AppCore.getInstance().getHomeModule().getCurrentActivity();

        initToolbarButtons();

        if (!AppCore.getInstance().getContextHelper().isInitialized()) {
            AppCore.getInstance().getContextHelper().init();
        }
        // The context helper is initialised before the tables are created and the utilities
        // reloaded, so those steps can rely on it.
        this.createDatabaseTables();
        AppCore.getInstance().getCommonUtils().reload();
        AppCore.getInstance().getHomeModule().addLifecycleListener(activityCallback = new ActivityLifecycleAdapter() {

            @Override
            public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResume(Activity activity) {
            }

            @Override
            public void onActivityPause(Activity activity) {
                // A loading dialog still showing when the activity pauses is dismissed so it does
                // not outlive the window.
                if (loadingDialog != null && loadingDialog.isShowing())
                   loadingDialog.dismiss();
            }

            @Override
            public void onActivityStop(Activity activity) {
                // If the activity stops during a refresh, the refresh flag is cleared and the
                // progress dialog hidden. Otherwise it would stay up after return.
                if (isRefreshing) {
                    isRefreshing = false;
                    CloudManager.this.hideProgressDialog();
                }
            }

            @Override
            public void onActivityStart(Activity activity) {
                // Popup menus left open across a stop are dismissed when the activity starts
                // again.
                if(listener != null)
                    listener.dismiss();

                if(cloudConfig != null)
                    cloudConfig.dismiss();
            }

            @Override
            public void onActivityRestart(Activity activity) {

            }
        });
        AppCore.getInstance().getHomeModule().addActivityListener(keyListener = new DefaultActivityListener() {
            @Override
            public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
                // Keys are acted on only while this module is on top. Otherwise the method returns
                // false so other listeners and the activity still receive them.
                if (AppCore.getInstance().getHomeModule().getCurrentModule().equals(CloudManager.this)) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        // Swallow back while the selection dialog is showing
                        if(popupDialog != null && popupDialog.isShowing()){
                            return true;
                        }

                        if (viewMode == 2) {
                            // Going up one level means rebuilding the parent item from
                            // currentFile2's parent fields. The new item's own parent is then
                            // derived by string trimming, and "/" is treated as the root that has
                            // no parent.
                            if (!currentFile2.encodePath.equals("/")) {
                                HM_CloudFileItem item = new HM_CloudFileItem();
                                item.encodePath = currentFile2.parentEncodePath;
                                item.path = currentFile2.parentPath;
                                item.parentEncodePath = item.encodePath;
                                if (!item.parentEncodePath.equals("/")) {
                                    // The trim is done in two passes. The first cuts just before
                                    // the last "/", dropping the trailing slash and the final
                                    // character before it. The second keeps everything up to and
                                    // including the new last "/". Example: "/a/b/" becomes "/a"
                                    // and then "/". This assumes paths end in "/", and a
                                    // one-letter last segment goes through the same two steps.
                                    item.parentEncodePath = item.parentEncodePath.substring(0,
                                            item.parentEncodePath.lastIndexOf("/") - 1);
                                    item.parentEncodePath = item.parentEncodePath.substring(0,
                                            item.parentEncodePath.lastIndexOf("/") + 1);
                                }
                                item.parentPath = item.path;
                                if (!item.parentPath.equals("/")) {
                                    // This uses the same two-pass trim as the encoded path,
                                    // applied to the display path so the two stay in step. If the
                                    // path has no earlier "/", lastIndexOf returns -1 and
                                    // substring throws.
                                    item.parentPath = item.parentPath.substring(0,
                                            item.parentPath.lastIndexOf("/") - 1);
                                    item.parentPath = item.parentPath.substring(0,
                                            item.parentPath.lastIndexOf("/") + 1);
                                }
                                // The progress dialog is shown before the AuthTask is queued. This
                                // way the user sees the refresh while the parent listing loads off
                                // the UI thread.
                                showProgressDialog(com.readdle.PDFExpert5.R.string.cloud_refresh);
                                AppCore.getInstance().getToolsService().execute(new AuthTask(currentServer, item));
                            } else {
                                // At the root "/" there is nothing to go up to, so back returns to
                                // the account list (mode 0).
                                setViewState(0);
                            }
                        } else if (viewMode == 1) {
                            setViewState(0);
                        } else if (viewMode == 3) {
                            setViewState(2);
                        } else {
                            // In mode 0 the module is popped only when the current module is an
                            // ApplicationModule. Otherwise back is still consumed (returns true)
                            // and nothing happens.
                            if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof ApplicationModule) {
                                AppCore.getInstance().getHomeModule().popModule();
                            }
                        }
                        // Every back press handled while this module is current returns true, so
                        // the activity never sees it.
                        return true;
                    }
                }
                return false;
            }


            @Override
            public boolean onPrepareOptionsMenu(Activity activity) {
                return false;
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

            }

            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            }

            @Override
            public void onLanguageChanged(Activity activity) {
            }

            @Override
            public void onUserInteraction(Activity activity) {
            }
        });

        boolean enabled = AppCore.getInstance().getFileHelper().getBooleanState(HomeStateKeys.cloudStateKey(),
                stateKey, false);
        // When the stored cloud state is on, the Zaltero Drive storage module is registered and
        // loaded, but only if no module with that name exists, so loading twice does not duplicate
        // it.
        if (enabled) {
            HomeStateKeys.enableFlagF = enabled;
            if (AppCore.getInstance().findModule("Zaltero Drive") == null) {
                AppModule module = new ZalteroDriveStorage();
                AppCore.getInstance().addModule(module);
                module.loadModule();
            }
        }
        AppCore.getInstance().getToolsHelper().addDocListener(new DocListener() {

            @Override
            public void onDocPrepared(DM_Document doc) {

            }

            @Override
            public void onDocReleased(DM_Document doc) {

            }

            @Override
            public void onDocLoaded(DM_Document doc) {

            }

            @Override
            public void onDocOpened(DocumentSettings docSettings) {

            }

            @Override
            public void onDocAttached(DM_Document doc) {

            }

            @Override
            public void onDocWillSave(DM_Document doc) {

            }

            @Override
            public void onDocSaved(DM_Document doc) {

            }

            @Override
            public void onDocClosed(DM_Document doc) {

            }

            @Override
            public void onPageAdded(DM_Document doc, int pageIndex) {

            }

            @Override
            public void onPageRemoved(DM_Document doc, int pageIndex) {

            }

            @Override
            public void onPageRangeInserted(DM_Document doc, int startIndex, int endIndex) {
                AppCore.getInstance().getSettings().setAutoSyncEnabled(false);

            }

            @Override
            public void onPageRangeRemoved(DM_Document doc, int startIndex, int endIndex) {

                // Only documents with a non-blank file path and an existing temp copy are
                // considered for saving back to the cloud.
                if (doc == null || doc.getDocumentInfo() == null || StringUtil2.isBlank(doc.getDocumentInfo()
                        .filePath))
                    return;

                String sourceFilePath = doc.getDocumentInfo().filePath;
                if (!CloudManager.this.isTmpFileExist(sourceFilePath)) {
                    return;
                }
                // For security type 2, only auto-sync triggers a save-back. Other documents are
                // also saved back when modified. Both cases need a current cloud folder.
                if (doc.getSecurityType() == 2) {

                    if (AppCore.getInstance().getSettings()
                            .isAutoSyncEnabled()
                            && currentFolder2 != null) {

                        addSaveBackTask(sourceFilePath);
                    }
                } else {
                    if ((doc.isModified() || AppCore.getInstance().getSettings().isAutoSyncEnabled())
                            && currentFolder2 != null) {

                        addSaveBackTask(sourceFilePath);
                    }
                }
            }

            @Override
            public void onPageRangeUpdated(DM_Document doc, int startIndex, int endIndex,
                                           int pageCount) {

            }

            @Override
            public void onDocRangeChanged(DocumentSettings docSettings, int startIndex, int endIndex) {

            }
        });
        onHomeModuleLoaded();
    }

    @Override
    public void unloadHomeModule(Context context) {
        // These are the same listener instances stored at load time, so removal matches
        // registration.
        AppCore.getInstance().getHomeModule().removeActivityListener(keyListener);
        AppCore.getInstance().getHomeModule().removeLifecycleListener(activityCallback);
    }

    @Override
    public void onActivated() {
        // Same bottom bar setup as ensureBottomToolbar. Tablets get a full-width bar, and phones
        // get a fixed button spacing.
        if (null == bottomBar) {
            bottomBar = new TB_BottomBar(AppCore.getInstance().getAppContext());
            if (AppCore.getInstance().getDataHelper().isTablet()) {
                bottomBar.setFullWidth(true);
            } else {
                bottomBar.setButtonInterval(AppCore.getInstance().getAppContext().getResources()
                        .getDimensionPixelSize(
                                AppResource.a(AppResource.R2.dimen, "rd_bottombar_button_space",
                                        com.readdle.PDFExpert5.R.dimen.rd_bottombar_button_space)));
            }

            bottomBar.addItem(mainToolbar, ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(menuBar, ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(backToolItem, ITB_BaseBar.TB_Position.Position_CENTER);
        }

        // initBottomBar runs only while initState is 0.
        if (initState == 0) {
            initBottomBar();
        }

        // On phones the content view is made visible only in the file-list mode.
        if (viewMode == 2 || AppCore.getInstance().getDataHelper().isTablet()) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bar is created lazily only when missing, then the toolbar buttons are (re)initialised
     * every call.
     */
    private void ensureBottomToolbar(){
        if (null == bottomBar) {
            bottomBar = new TB_BottomBar(AppCore.getInstance().getAppContext());
            if (AppCore.getInstance().getDataHelper().isTablet()) {
                bottomBar.setFullWidth(true);
            } else {
                bottomBar.setButtonInterval(AppCore.getInstance().getAppContext().getResources()
                        .getDimensionPixelSize(
                                AppResource.a(AppResource.R2.dimen, "rd_bottombar_button_space",
                                        com.readdle.PDFExpert5.R.dimen.rd_bottombar_button_space)));
            }

            bottomBar.addItem(mainToolbar, ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(menuBar, ITB_BaseBar.TB_Position.Position_CENTER);
            bottomBar.addItem(backToolItem, ITB_BaseBar.TB_Position.Position_CENTER);
        }
        initToolbarButtons();
    }

    @Override
    public boolean onWillDestroy() {
        // While a transfer is running, exit is deferred to a dialog and the return value uses the
        // current enabled flag, not the user's answer. The positive button drops the task, sets
        // taskState to 1 and finishes the activity. The negative button keeps the app open.
        if (currentTask != null) {
            final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule()
                    .getCurrentActivity());
            dialog.setTitle(com.readdle.PDFExpert5.R.string.cloud_exit_title);
            dialog.getMessageView().setText(com.readdle.PDFExpert5.R.string.cloud_exit_tips);
            dialog.getExtraView().setVisibility(View.GONE);
            dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    currentTask = null;
                    taskState = 1;
                    enabled = false;
                    AppCore.getInstance().getHomeModule().getCurrentActivity().finish();
                }
            });
            dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    enabled = true;
                }
            });
            dialog.show();
        } else {
            // With no running task, the task list is saved unless both enabled and exitHandled are
            // already true. The method then reports false so destruction proceeds.
            if (!enabled || !exitHandled) {
                saveTaskList();
            }
            enabled = false;
        }
        // exitHandled is set on every call, so a later call with enabled true skips a second save.
        exitHandled = true;
        return enabled;
    }

    public interface ResultCallback {
        public void onResult(boolean success, int errCode, String errInfo);
    }

    private class CreateFolderTask implements Runnable {

        private int result;
        private String folderName;

        public CreateFolderTask(String folderName) {
            this.folderName = folderName;
        }

        @Override
        public void run() {
            // This runs on a worker thread. The integer result is passed as Message.what, and
            // createHandler interprets it on its own thread.
            result = currentServer.file.createFolder(currentServer, currentFile2, folderName);

            Message message = new Message();
            message.what = result;
            createHandler.sendMessage(message);
        }
    }

    private class RenameTask implements Runnable {

        private int resultCode;
        private HM_CloudFileItem fileItem;
        private String newName;

        public RenameTask(String newName, HM_CloudFileItem fileItem) {
            this.newName = newName;
            this.fileItem = fileItem;
        }

        @Override
        public void run() {

            // The rename result code is delivered through renameHandler's Message.what.
            resultCode = currentServer.file.renameFile(currentServer, fileItem, newName);

            Message message = new Message();
            message.what = resultCode;
            renameHandler.sendMessage(message);
        }
    }

	private class DeleteTask implements Runnable {

		private int resultCode;
		private List<HM_CloudFileItem> items;

		DeleteTask(List<HM_CloudFileItem> items) {
			this.items = items;
		}

		@Override
        public void run() {
			// A single result code covers the whole batch of deletes.
			resultCode = currentServer.file.deleteFiles(currentServer, items);

			Message message = new Message();
			message.what = resultCode;
			deleteHandler.sendMessage(message);
		}
	}

    private class UrlFetchTask implements Runnable {
        private int requestCode;
        private String url;
        private HM_CloudFileItem fileItem;

        public UrlFetchTask(int requestCode, HM_CloudFileItem mItem) {
            this.requestCode = requestCode;
            this.fileItem = mItem;
        }

        @Override
        public void run() {
            // The link may be null. It travels in the bundle under "url", with the request code in
            // what and the item in obj.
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

    private class DocOpenTask implements Runnable {
        private DM_Event.EventCallback callback;
        private String name;
        private String localPath;
        private String remotePath;

        public DocOpenTask(String name, String localPath, String remotePath,
                           DM_Event.EventCallback callback) {
            this.name = name;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.callback = callback;
        }

        @Override
        public void run() {
            // currentFolder2 is written here from a worker thread and read by the page-removed
            // save-back check. The callback gets failure when no server matches or the file info
            // fetch returns non-zero. Without a local token it reports success with nothing
            // downloaded.
            currentFolder2 = findServer(name, remotePath);
            if (currentFolder2 == null) {
                callback.onEvent(null, false, 0, null);
            } else if (fetchFileInfo(localPath, remotePath, name) != 0) {
                callback.onEvent(null, false, 0, null);
            } else if (hasLocalToken(localPath)) {
                downloadFile(localPath, name, callback);
            } else {
                callback.onEvent(null, true, 0, null);
            }

        }
    }

}
