/*
 * Runs the recent-files home tab: it builds a toolbar and a list panel fed from the history
 * manager, and a history listener keeps button states and the list in step with that history.
 * loadModule registers the module with the home module. loadHomeModule must run before
 * getTopToolbar, getContentView or onActivated, because it creates the items, panel, view and list
 * those methods read. While viewMode is anything but 6, toolbar and content come from the module
 * registered as "local". New-PDF and merge choices depend on login and VIP status, and a choice
 * that has to wait is held in pendingAction for the activity start callback.
 */
package com.ralderia.home.recent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.home.HomeModule;
import com.ralderia.home.local.LocalModule;
import com.ralderia.home.local.PopupMenu;
import com.ralderia.home.local.HomePopupMenu;
import com.ralderia.home.photo2pdf.HM_Photo2PDFModule;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.module.createpdf.CreatePdfModule;
import com.ralderia.statistic.Statistics;
import com.ralderia.vip.VipManager;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.ThumbnailCallback;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileListPanel;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_LocalBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.ralderia.view.webview.WebViewVipActivity;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class RecentModule implements AppModule, HomeModule {
    private static final String MODULE_NAME = "recent";

    /**
     * Confirmation dialog for clearing history. It is rebuilt on each clear choice and kept in a
     * field so its button listeners can dismiss it.
     */
    private CommonDialog clearDialog;

    /**
     * Kept as fields so onActivityStop can dismiss whichever menu exists. newFolderMenu is created
     * once in loadHomeModule and reused, while createMenu and clearMenu are rebuilt every time
     * they are shown.
     */
    PopupMenu.FileFilterPopupMenu newFolderMenu;
    HomePopupMenu.LocalModulePopupMenu createMenu;
    HomePopupMenu.TopbarPopupMenu clearMenu;

    private TB_DefaultBar toolbar;
    private ToolbarItem localToggleItem, recentItem, addItem, moreItem, clearItem;
    private FileBrowserPanel fileBrowser;
    /**
     * Set in loadHomeModule from the history manager's getItems and sorted there. The panel's
     * getItems returns this field, and every size check in the class reads it.
     */
    private List<HistoryManager.HistoryItem> fileList;
    private RecentAdView fileView;

    /**
     * The value 6 makes getTopToolbar and getContentView return this module's own views. The
     * navigation menu stores 0, 1 or 2 to hand display to the local module, and resetToRecent or
     * the last navigation entry puts back 6.
     */
    private int viewMode = 6;
    private DocListener documentListener = null;
    /**
     * -1 means nothing is queued; otherwise it equals pendingNewPdf or pendingMerge. It is set
     * when a create or merge choice waits on login or a VIP check, and cleared by
     * onActivityCreate, onActivityStart or a VIP result that starts the action at once.
     */
    private  int pendingAction = -1;
    /**
     * These two are codes compared against pendingAction, not counters: 0 stands for a queued new
     * PDF and 1 for a queued merge.
     */
    private int pendingNewPdf= 0;
    private int pendingMerge = 1;
    @Override
    public String getName() {
        return MODULE_NAME;
    }
    @Override
    public String getTag() {
        return "HM_RECENT";
    }
    @Override
    public boolean loadModule() {

        AppCore.getInstance().getHomeModule().addActivityListener(moduleListener);
        return AppCore.getInstance().getHomeModule().addModule(this);
    }
    @Override
    public boolean isNewVersion() {
        return false;
    }
    @Override
    public boolean unloadModule() {
        AppCore.getInstance().getHomeModule().removeActivityListener(moduleListener);
        return AppCore.getInstance().getHomeModule().removeModule(this);

    }

    @Override
    public View getTopToolbar(Context context) {
        // Enables the clear item only when the list has at least one entry, recomputed on every
        // call. With viewMode 6 it returns this module's bar; any other value hands the call to
        // the local module.
        clearItem.setEnable(fileList.size() > 0);
        if (viewMode == 6){
            return toolbar.getBarView();
        }else
        {
            // The cast assumes the module registered as "local" is a LocalModule.
            LocalModule localModule = (LocalModule) AppCore.getInstance().findModule("local");
            return localModule.getTopToolbar(context);
        }

    }

    @Override
    public View getContentView(Context context) {
        // Shows the empty-state view only for a zero-length list. It is recomputed on every call,
        // so it reflects the list as it stands now.
        fileView.setEmptyVisible(fileList.size() == 0);
        if (fileList != null)
        {
            fileList.size();
        }
        if (viewMode == 6){
            return fileView;
        }else
        {
            LocalModule localModule = (LocalModule) AppCore.getInstance().findModule("local");
            return localModule.getContentView(context);
        }

    }

    /**
     * Builds every view this module uses and registers the history, document and lifecycle
     * listeners. The toolbar items, fileBrowser and fileView are all created before
     * fileListListener is added at the history manager. A change notification arriving after
     * registration therefore finds every view its posted runnable touches.
     */
    @Override
    public void loadHomeModule(final Context context) {
      AppCore.getInstance().getAppInfoPrefs().setEnabled(false);
        newFolderMenu = new PopupMenu.FileFilterPopupMenu(context);
        toolbar = new TB_LocalBar(context);
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.ui_color_blue_ff179cd8));
        // add item
        localToggleItem = new ToolbarItem(context);
        localToggleItem.setId(R.id.fb_local_item_toggle);
        localToggleItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_hm_navigation_selector", R.drawable._30500_hm_navigation_selector));
        localToggleItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isRepeatedClick drops a tap that follows too closely on the last one, so a
                // double tap cannot open the navigation menu twice.
                if(AppUtil.isRepeatedClick())
                {
                 return;
                }
                showNavigationMenu(context);
            }
        });

        recentItem = new ToolbarItem(context);
        recentItem.setText(R.string.hm_recent);
        // The title size is the ux_text_height_title dimension, read in pixels and passed through
        // the display's scaleSize.
        recentItem.setTextSize(AppCore.getInstance().getDisplay().scaleSize(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
        recentItem.setTextColor( context.getResources().getColor(R.color.ui_color_white));
        recentItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(AppUtil.isRepeatedClick())
                {
                    return;
                }
                showNavigationMenu(context);
            }
        });

        moreItem = new ToolbarItem(context);
        moreItem.setId(R.id.fb_local_item_more);
        // On a first load fileList is still null, because it is only assigned further down. The
        // test is then false, so the more button starts enabled with the selector drawable until
        // the history listener recomputes it.
        if (fileList != null && fileList.size() == 0)
        {
            moreItem.setImageResource(R.drawable._30500_hm_more_pressed);
            moreItem.setEnable(false);
        }else
        {
            moreItem.setImageResource(R.drawable._30500_hm_more_selector);
            moreItem.setEnable(true);
        }

        moreItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    // The more button has no repeated-click guard here; that check sits inside the
                    // menu's item handler.
                    showMoreMenu(context);
            }
        });

        addItem = new ToolbarItem(context);
        addItem.setId(R.id.fb_local_item_add);
        addItem.setImageResource(R.drawable._83000_fx_localmodule_top_add_selector);
        addItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads a stored access token from the account preferences. A non-empty token
                // shows a toast and returns before the create menu opens; a missing or empty token
                // lets the menu open.
                String token = AppCore.getInstance().getPreferences().getStringSetting("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
                if(com.sohu.snsbridge.StringUtil2.isNotEmpty(token)) {
                    AppCore.getInstance().getToast().showToast(AppResource.getString("fx_string_newuser_only", R.string.fx_string_newuser_only));
                    return;
                }

                showCreateMenu(context);
            }
        });

        clearItem = new ToolbarItem(context);
        clearItem.setText(R.string.hm_clear);
        clearItem.setTextSize(16.0F);
        clearItem.setTextColorResource(R.color.hm_clear_color_selector);
        clearItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // Two items sit in the left-top position and two in the right-bottom position. Items that
        // share a position keep the order in which they are added.
        toolbar.addItem(localToggleItem, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addItem(recentItem, ITB_BaseBar.TB_Position.Position_LT);
        toolbar.addItem(addItem, ITB_BaseBar.TB_Position.Position_RB);
        toolbar.addItem(moreItem, ITB_BaseBar.TB_Position.Position_RB);

        // Clicking a file asks the home module to switch to that item's path. getItems hands the
        // panel the same fileList field the rest of the class reads, and selection and path
        // changes are ignored.
        fileBrowser = new FileListPanel(context, new FileBrowserListener() {
            @Override
            public void onSelectionChanged(boolean isSelectMode, int selectedFolders, int selectedFiles,
                                           boolean isAllSelected) {


            }
            @Override
            public void onPathChanged(String filePath) {


            }
            @Override
            public void onFileClick(View view, FileItem item) {
                AppCore.getInstance().getHomeModule().switchToPath(item.path);

            }
            @Override
            public List<HistoryManager.HistoryItem> getItems() {
                return fileList;
            }
        });
        // Of the item actions, only remove and add do anything. Remove deletes the history entry
        // whose path matches the clicked item.
        fileBrowser.setActionListener(new FileBrowserListener() {
            @Override
            public void onItemCopy(FileItem item) {

            }

            @Override
            public void onItemRemove(FileItem item) {
                AppCore.getInstance().getHistoryManager().removeItem(item.path);

            }

            @Override
            public void onItemRename(FileItem item) {

            }

            @Override
            public void onItemMove(FileItem item) {

                
            }

            @Override
            public void onItemInfo(FileItem item) {

            }

            @Override
            public void onItemShare(FileItem item) {

            }

            @Override
            public void onAddClick() {
                // Splits on account state. A logged-out user gets pdf mode 2 and the login screen;
                // a logged-in non-VIP user gets an asynchronous VIP check; a VIP user gets a panel
                // refresh.
                if(AppCore.getInstance().getConnectAccount().needLogin() ){
                    AppCore.getInstance().setPdfMode(2);
                    //未登录，提示登录
                    Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                    AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                }
                else  if(!AppCore.getInstance().getConnectAccount().needLogin() && !AppCore.getInstance().getConnectAccount().isVip()) {

                    // The no-argument Handler binds to the looper of the thread running
                    // onAddClick, so handleMessage runs on that thread. The empty string is passed
                    // as the source, unlike the pdfnew and pdfmerge sources used by the create
                    // menu.
                    VipManager.getInstance().checkVipRights(new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            switch (msg.what) {
                                // For what 10000 the account is marked VIP and its expire time is
                                // taken from the bundle's expire_time key, defaulting to an empty
                                // string. The panel then refreshes if isVip reports true;
                                // otherwise the VIP page opens.
                                case 10000: {
                                    Bundle b = msg.getData();
                                    AppCore.getInstance().getConnectAccount().setVip(true);
                                    AppCore.getInstance().getConnectAccount().setExpireTime(b.getString("expire_time", ""));
                                    AppCore.getInstance().getConnectAccount().setRefreshRequired(false);
                                    if(AppCore.getInstance().getConnectAccount().isVip())
                                    {
                                        fileBrowser.refresh(true);
                                    }
                                    else{
                                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                        // The VIP page URL is getVipUrl with the addoclistad tag
                                        // appended, which differs from the adnavnew tag used by
                                        // the create menu. WEBVIEW_SHOW_HEAD asks the web view to
                                        // show its header.
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    }

                                    break;
                                }
                                // For what 10001 the account is marked non-VIP, its expire time is
                                // set to the not-VIP tip text, and the VIP page opens.
                                case 10001: {
                                    AppCore.getInstance().getConnectAccount().setVip(false);
                                    AppCore.getInstance().getConnectAccount().setExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                    Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    break;
                                }
                                // For what 10002 the VIP page opens without changing any account
                                // state. Any other what value is ignored.
                                case 10002: {
                                    Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    break;
                                }
                            }
                        }
                    },"");
                }else{

                    fileBrowser.refresh(true);
                }

            }

        });

        // The ad view hosts the panel's content view above its ad area, and this wrapper is what
        // getContentView returns in mode 6.
        fileView = new RecentAdView(context);
        fileView.addAboveAd(fileBrowser.getContentView());

        // Collections.sort orders the list in place by HistoryItem's natural ordering. The sort
        // happens only here, so later changes to the list are not re-sorted by this class.
        fileList = AppCore.getInstance().getHistoryManager().getItems();
        AppCore.getInstance().getHistoryManager().addListener(fileListListener);
 
        Collections.sort(fileList);

        // The adapter is stored in documentListener so unloadHomeModule can remove the same
        // instance.
        AppCore.getInstance().getEventManager().addDocListener(documentListener = new DocListenerAdapter() {
            @Override
            public void onDocLoaded(DM_Document document) {
            }
            @Override
            public void onDocOpened(DocumentSettings documentSettings) {
            }
            @Override
            public void onPageRangeInserted(DM_Document document, int startPage, int endPage) {
            }
            @Override
            public void onPageRangeRemoved(DM_Document document, int startPage, int endPage) {
                // Only removals that start at page 0 lead to anything, and only while this module
                // is the current one. In that case the panel reloads the thumbnail for the
                // document's file path.
                if (startPage != 0) {
                    return;
                }
                if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof RecentModule) {
                    fileBrowser.loadThumbnail(document.getDocumentInfo().filePath, new ThumbnailCallback() {
                        @Override
                        public void onThumbnailLoaded(boolean success, String path) {
                            // Skips the update when the home module has no activity. Otherwise it
                            // moves to the UI thread and calls notifyChanged, whether or not the
                            // thumbnail loaded.
                            if (AppCore.getInstance().getHomeModule().getActivity() != null) {
                                AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCore.getInstance().getHistoryManager().notifyChanged();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        // The adapter is kept in lifecycleListener so unloadHomeModule can remove it.
        AppCore.getInstance().getHomeModule().addLifecycleListener(lifecycleListener = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityCreate(Activity activity, Bundle savedState) {
                // A newly created activity starts with nothing queued, so a stale choice from an
                // earlier activity cannot run.
                pendingAction = -1;
            }
            @Override
            public void onActivityRestart(Activity activity) {
                LogUtil.log("fx_popup_dimiss", "执行了onPause");

            }

            @Override
            public void onActivityResume(Activity activity) {

                LogUtil.log("fx_popup_dimiss", "执行了onStart");
            }

            @Override
            public void onActivityStart(Activity activity) {

                LogUtil.log("fx_popup_dimiss", "执行了onResume");
                if(  pendingAction != -1 )
                {
                    // The queued action runs only when the account is logged in and a VIP by the
                    // time this callback fires. Clearing pendingAction before starting keeps it
                    // from running a second time on the next start.
                    if(pendingAction == pendingNewPdf && !AppCore.getInstance().getConnectAccount().needLogin() && AppCore.getInstance().getConnectAccount().isVip())
                    {
                        pendingAction = -1;
                        // The cast assumes the module registered as "CreatePDFModule" is a
                        // CreatePdfModule. The target folder is the SD path, a file separator and
                        // a fixed folder name, the same folder every create and merge call in this
                        // class uses.
                        CreatePdfModule createModule = (CreatePdfModule) AppCore.getInstance().findModule("CreatePDFModule");
                        createModule.startCreate(AppFileUtil.getSDPath() + File.separator  + "Zaltero");
                    }
                    else  if(pendingAction == pendingMerge && !AppCore.getInstance().getConnectAccount().needLogin() && AppCore.getInstance().getConnectAccount().isVip())
                    {
                        pendingAction = -1;
                        CreatePdfModule createModule = (CreatePdfModule) AppCore.getInstance().findModule("CreatePDFModule");
                        createModule.startMerge(AppFileUtil.getSDPath() + File.separator  + "Zaltero");
                        //开启合并pdf
                    }

                }
                // Any pending new-PDF or merge request is dropped once the activity starts again,
                // even when the account was not yet a VIP, so a request survives only a single
                // round trip through the login or upgrade screens.
                if ( pendingAction == pendingNewPdf || pendingAction == pendingMerge ) {
                    pendingAction = -1;
                }
            }

            @Override
            public void onActivityPause(Activity activity) {
            }

            @Override
            public void onActivityStop(Activity activity) {
                LogUtil.log("fx_popup_dimiss","执行了onStop");
                // Dismisses each menu that has been built, so none stays attached while the
                // activity is stopped.
                if (newFolderMenu != null)
                {
                    newFolderMenu.dismiss();
                }
                if(createMenu != null)
                {
                    createMenu.dismiss();
                }
                if(clearMenu != null)
                {
                    clearMenu.dismiss();
                }
            }
        });


    }

    @Override
    public void unloadHomeModule(Context context) {
        // Removes the three listeners loadHomeModule added. moduleListener stays registered until
        // unloadModule.
        AppCore.getInstance().getHistoryManager().removeListener(fileListListener);
        AppCore.getInstance().getEventManager().removeDocListener(documentListener);
        AppCore.getInstance().getHomeModule().removeLifecycleListener(lifecycleListener);
    }

    @Override
    public void onActivated() {
        // Runs the history change handler directly, so button states and the list are recomputed
        // each time the tab becomes active. It then resets the toggle icon.
        fileListListener.onChanged();
        localToggleItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_hm_navigation_selector", R.drawable._30500_hm_navigation_selector));
    }

    @Override
    public void onDeactivated() {
    }

    @Override
    public boolean onWillDestroy() {
        return false;
    }

    public void resetToRecent() {
        // Puts viewMode back to 6 before making this the current module, so the toolbar and
        // content requested next are this module's own.
        AppCore.getInstance().getAppInfoPrefs().setEnabled(false);
        viewMode = 6;
        AppCore.getInstance().getHomeModule().setCurrentModule(this);
    }
ActivityLifecycleAdapter lifecycleListener;
    /**
     * Each change is posted to the main handler, so UI updates run on the main thread whichever
     * thread notifies. For example, an empty list disables clear, shows the empty view and
     * disables more with the pressed drawable; a list of three entries does the reverse. The panel
     * is refreshed in both cases.
     */
    private HistoryManager.HistoryListener fileListListener = new HistoryManager.HistoryListener() {
        @Override
        public void onChanged() {
            AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    clearItem.setEnable(fileList.size() > 0);
                    fileView.setEmptyVisible(fileList.size() == 0);
                    if (fileList != null && fileList.size() == 0)
                    {
                        moreItem.setImageResource(R.drawable._30500_hm_more_pressed);
                        moreItem.setEnable(false);
                    }else
                    {
                        moreItem.setImageResource(R.drawable._30500_hm_more_selector);
                        moreItem.setEnable(true);
                    }

                    fileBrowser.refresh(true);
                }
            });
        }
    };


    private ActivityListener moduleListener = new DefaultActivityListener() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Returns false on every path, including the back key while this module is current, so
            // it never reports a key as handled.
            if (AppCore.getInstance().getHomeModule().getCurrentModule().equals(RecentModule.this)) {
                if (keyCode == KeyEvent.KEYCODE_BACK ) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity paramActivity) {
            return false;
        }

        @Override
        public void onUserInteraction(Activity paramActivity) {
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

    };




    private void showCreateMenu(Context context) {
        // A fresh menu is built for each tap, sized by the current list count. updateItems later
        // receives the same count along with 6.
        createMenu = new HomePopupMenu.LocalModulePopupMenu(context, fileList.size());
        createMenu.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, final long id) {
                // The menu is dismissed before the repeated-click check, so it closes even when
                // the tap is dropped.
                createMenu.dismiss();
                if(AppUtil.isRepeatedClick())
                {
                   return;
                }
                if (AppCore.getInstance().getHomeModule().getActivity() == null) {
                    return;
                }
                // 2131298032: new PDF, 2131298030: merge PDF, 2131298033: photo to PDF
                if (id == 2131298032L || id == 2131298030L) {

                    if(id == 2131298032L)
                    {
                        Statistics.getInstance().trackEvent(AppCore.getInstance().getAppContext(),"DOC_NEW_NEWPDF_CLICK");
                    }else if(id == 2131298030L)
                    {
                        Statistics.getInstance().trackEvent(AppCore.getInstance().getAppContext(),"DOC_NEW_MERGEPDF_CLICK");
                    }
                    // Three account states are checked in turn: logged out, logged in without VIP,
                    // and logged in with VIP. Only the last starts creation or merging at once.
                    if(AppCore.getInstance().getConnectAccount().needLogin() ){
                        if(id == 2131298032L)
                        {
                            pendingAction = pendingNewPdf;
                        }else if(id == 2131298030L)
                        {
                            pendingAction = pendingMerge;
                        }
                        // pdf mode 7 is set before the login screen is started, and the queued
                        // action runs later in the start callback if login succeeds.
                        AppCore.getInstance().setPdfMode(7);
                        //未登录，提示登录
                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                    }
                    else  if(!AppCore.getInstance().getConnectAccount().needLogin() && !AppCore.getInstance().getConnectAccount().isVip()) {
                        // Source is "pdfnew" or "pdfmerge" according to the chosen item and is
                        // passed to checkVipRights along with the handler.
                        String source = "";
                        if(id == 2131298032L)
                        {
                            pendingAction = pendingNewPdf;
                            source = "pdfnew";
                        }else if(id == 2131298030L)
                        {
                            pendingAction = pendingMerge;
                            source = "pdfmerge";
                        }
                        VipManager.getInstance().checkVipRights(new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Every message re-queues the choice first. For 10001 and 10002 it
                                // then remains pending until the next onActivityStart, which runs
                                // or drops it by the account state at that time.
                                if(id == 2131298032L)
                                {
                                    pendingAction = pendingNewPdf;
                                }else if(id == 2131298030L)
                                {
                                    pendingAction = pendingMerge;
                                }
                                switch (msg.what) {
                                    // When isVip reports true after the account is marked VIP, the
                                    // queue is cleared and the chosen action starts straight away,
                                    // using the same folder as the start callback.
                                    case 10000: {
                                        Bundle b = msg.getData();
                                        AppCore.getInstance().getConnectAccount().setVip(true);
                                        AppCore.getInstance().getConnectAccount().setExpireTime(b.getString("expire_time", ""));
                                        AppCore.getInstance().getConnectAccount().setRefreshRequired(false);
                                        if(AppCore.getInstance().getConnectAccount().isVip())
                                        {
                                            pendingAction = -1;
                                            if(id == 2131298032L)
                                            {
                                                CreatePdfModule createModule = (CreatePdfModule) AppCore.getInstance().findModule("CreatePDFModule");
                                                createModule.startCreate(AppFileUtil.getSDPath() + File.separator  + "Zaltero");
                                            }
                                            else  if(id == 2131298030L)
                                            {
                                                CreatePdfModule createModule = (CreatePdfModule) AppCore.getInstance().findModule("CreatePDFModule");
                                                createModule.startMerge(AppFileUtil.getSDPath() + File.separator  + "Zaltero");

                                            }
                                            else  if(id == 2131298033L)
                                            {
                                                HM_Photo2PDFModule photo2PDFModule = (HM_Photo2PDFModule) AppCore.getInstance().findModule("photo2pdf");
                                                if (photo2PDFModule != null) photo2PDFModule.initMoudle("HM_RecentModule");
                                            }
                                        }
                                        else{
                                            AppCore.getInstance().getConnectAccount().setVip(false);
                                            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adnavnew");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                        }
                                        break;
                                    }

                                    case 10001: {
                                        AppCore.getInstance().getConnectAccount().setVip(false);
                                        AppCore.getInstance().getConnectAccount().setExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adnavnew");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                        break;
                                    }

                                    case 10002: {
                                        // Unlike the add-button path, 10002 here also marks the
                                        // account non-VIP before opening the VIP page with the
                                        // adnavnew tag.
                                        AppCore.getInstance().getConnectAccount().setVip(false);
                                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adnavnew");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                        break;
                                    }
                                }
                            }
                        },source);
                    }else if(!AppCore.getInstance().getConnectAccount().needLogin() && AppCore.getInstance().getConnectAccount().isVip())
                    {
                        // A logged-in VIP account starts the chosen action directly, and nothing
                        // is queued.
                        if(id == 2131298032L)
                        {
                            CreatePdfModule createModule = (CreatePdfModule) AppCore.getInstance().findModule("CreatePDFModule");
                            createModule.startCreate(AppFileUtil.getSDPath() + File.separator  + "Zaltero");
                        }
                        else  if(id == 2131298030L)
                        {
                            CreatePdfModule createModule = (CreatePdfModule) AppCore.getInstance().findModule("CreatePDFModule");
                            createModule.startMerge(AppFileUtil.getSDPath() + File.separator  + "Zaltero");

                        }
                        else  if(id == 2131298033L)
                        {
                            HM_Photo2PDFModule photo2PDFModule = (HM_Photo2PDFModule) AppCore.getInstance().findModule("photo2pdf");
                            if (photo2PDFModule != null) photo2PDFModule.initMoudle("HM_RecentModule");
                        }

                    }

                }
                else if(id == 2131298033L)
                {
                    // Photo to PDF skips every login and VIP check. It records its click event and
                    // then initialises the photo module with this module's tag, but only if a
                    // module is registered under "photo2pdf".
                    HM_Photo2PDFModule photo2PDFModule = (HM_Photo2PDFModule) AppCore.getInstance().findModule("photo2pdf");
                    Statistics.getInstance().trackEvent(AppCore.getInstance().getAppContext(),"DOC_NEW_PHOTOSCAN_CLICK");
                    if (photo2PDFModule != null) photo2PDFModule.initMoudle("HM_RecentModule");

                }
            }

        });
        createMenu.updateItems(6, fileList.size());
        createMenu.showAsDropDown(addItem.getContentView());
    }

    private void showMoreMenu(Context context) {
        // Only one item id is acted on. For it, the handler builds a new confirmation dialog whose
        // positive button clears all history and whose negative button only closes the dialog.
        clearMenu = new HomePopupMenu.TopbarPopupMenu(context, fileList.size());
        clearMenu.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, final long id) {
                clearMenu.dismiss();
                if (id == 2131297963L) {
                    if(AppUtil.isRepeatedClick())
                    {
                        return;
                    }
                    // The dialog needs the home module's activity, so the handler returns without
                    // showing anything when there is none.
                    if (AppCore.getInstance().getHomeModule().getActivity() == null) {
                        return;
                    }
                    clearDialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
                    clearDialog.setTitle(AppCore.getInstance().getAppContext().getResources().getString( AppResource.getResourceId(AppResource.R2.string, "hm_clear", R.string.hm_clear)));
                    clearDialog.getMessageView().setText(AppCore.getInstance().getAppContext().getResources().getString(AppResource.getResourceId(AppResource.R2.string, "recent_clear_tips", R.string.recent_clear_tips)));
                    clearDialog.getSubTitleView().setVisibility(View.GONE);
                    clearDialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppCore.getInstance().getHistoryManager().clearAll();
                            clearDialog.dismiss();
                        }
                    });
                    clearDialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearDialog.dismiss();
                        }
                    });
                    clearDialog.show();
                }
            }
        });
        clearMenu.updateItems(6, fileList.size());
        clearMenu.showAsDropDown(moreItem.getContentView());
    }

    private void showNavigationMenu(Context context) {
        // The shared menu gets a new click listener on each open. Three ids each store a viewMode
        // and pass it, with the id, to the local module's selectCategory; a fourth id only
        // restores mode 6.
        newFolderMenu.setOnItemClickListener3(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
                newFolderMenu.dismiss();
                if (id == 2131296727L) {
                    viewMode = 1;
                    LocalModule localModule = (LocalModule) AppCore.getInstance().findModule("local");
                    // Nothing here rebuilds the views. The new viewMode takes effect the next time
                    // getTopToolbar or getContentView is called.
                    localModule.selectCategory(id,viewMode);
                }
                else if (id == 2131296725L) {
                    viewMode = 0;

                    LocalModule localModule = (LocalModule) AppCore.getInstance().findModule("local");
                    localModule.selectCategory(id,viewMode);
                }
                else if (id == 2131296726L) {
                    viewMode = 2;

                    LocalModule localModule = (LocalModule) AppCore.getInstance().findModule("local");
                    localModule.selectCategory(id, viewMode);
                }
                else if (id == 2131296833L) {
                    viewMode = 6;
                }
            }
        });

        // The menu is filled with item set 100 and its new-folder entry is enabled. It is shown
        // under the toolbar only when the bar view exists; otherwise nothing appears.
        newFolderMenu.populateItems(100);
        newFolderMenu.setItemEnabled(R.string.fm_new_folder, true);
        if (toolbar.getBarView() != null){
            newFolderMenu.showAsDropDown(toolbar.getBarView());
        }
    }
}
