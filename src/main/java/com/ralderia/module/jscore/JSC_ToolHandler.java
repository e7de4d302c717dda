/*
 * Connects plugin scripts run by the native script engine to the reader's panels, menus, toolbars,
 * dialogs, annotations, documents and account data. Requests come in through handleEventFromJni,
 * where the code picks a name dispatcher (jsFunctionImp or toolhandlerFunctionImp) or a
 * module-level handler, and each *Imp method reads its arguments from params slot 1 onward. Most
 * handlers answer at once with an id or status and post the UI work to the main thread, where it
 * first checks mModuleInited. Traffic the other way is built as DM_Event objects and sent by
 * handleJniEvent or handleJniEventSync; these carry document, page, login and annotation
 * notifications and calls back into script functions. The plugin, tool-button, html-view, dialog
 * and pending-annotation lists are filled by these handlers and emptied together by
 * moduleReleasedImp.
 */
package com.ralderia.module.jscore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.data.DatabaseHelper.DbColumn;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.DefaultAnnotListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.ParamUtils;
import com.ralderia.app.event.ReadyListener;
import com.ralderia.app.event.TripleListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.task.SignalLatch;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.MediaScanner;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.config.AppConfig;
import com.ralderia.config.MenuGroupNames;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.connectpdf.BrowserJsBridge;
import com.ralderia.module.connectpdf.CTP_ToolHandler;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.ServiceConfig;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.module.connectpdf.cpdfdrm.RequestPermissionDialog;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.readdle.PDFExpert5.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Tool whose getName returns "JSCoreTool", the same name handleJniEvent and handleJniEventSync
 * use to route outgoing events through the tool manager; it draws nothing and ignores touches.
 */
public class JSC_ToolHandler implements Tool {
    ReaderCore mRead;
    /**
     * Created in init and registered with the tool manager; its overrideFlags are reset each time
     * the current document's pages are inserted from position 0.
     */
    DrmViewFilter mSecurityHandler;
    /**
     * Parses manifests, plugin lists, localized messages, ACL text, encryption info, offline
     * policy and mail parameters; it is shared by every handler that needs plugin text.
     */
    ExtensionConfigParser mStringParser = new ExtensionConfigParser();
    DocView mDocViewer;
    /**
     * Set to true by moduleInitImp (handleEventFromJni code 104); until then every posted
     * main-thread handler returns without touching the UI. Nothing in this class sets it back to
     * false, not even moduleReleasedImp.
     */
    boolean mModuleInited;

    /**
     * Evaluated during construction, so AppCore must already have its plugin storage paths when
     * this handler is created; upgradePlugins empties and refills this folder with downloaded
     * archives.
     */
    String mDownloadFolder = AppCore.getInstance().getPluginFolders().getStoragePaths().get(0) + "/zip";;
    String mPluginsFolder  = AppCore.getInstance().getPluginFolders().getStoragePaths().get(0) + "";

    /**
     * Null means the server list has not been fetched yet; after a fetch it is never null again
     * ("" when the fetch failed), which stops later document opens from fetching a second time.
     */
    String 					mBasePluginScript;
    /**
     * Index-aligned with mPluginContents: entry i of each list describes the same plugin, as
     * filled by getPluginListFromServerImp.
     */
    ArrayList<String> 		mPluginPaths;
    ArrayList<String> 		mPluginContents;
    /**
     * Replaced as a whole by updatePluginInfosImp under its own monitor; an empty list means no
     * plugins are loaded, which is what makes onDocumentOpened start a load.
     */
    ArrayList<PluginItem> 	mPluginItems 	= new ArrayList<PluginItem>();
    /**
     * Keys of balloons now on screen; showBalloonImp ignores a request whose key is still here and
     * removes the key once the balloon reports a result.
     */
    ArrayList<String> 		mBalloonList 	= new ArrayList<String>();

    JSCorePluginPanel 		mPluginPanel 	= new JSCorePluginPanel(this);
    JSCorePinTool 			mPinToolMgr 	= new JSCorePinTool(this);
    /**
     * Built with the application context at construction; makeSureHtmlViewRootAdded uses its tag
     * as the marker that it has already been attached.
     */
    RelativeLayout			mHtmlViewRoot	= new RelativeLayout(AppCore.getInstance().getAppContext());
    /**
     * Html views created by loadHtmlViewImp, looked up by htmlId; emptied by moduleReleasedImp.
     */
    ArrayList<JSCoreHtmlView> mHtmlViewList = new ArrayList<JSCoreHtmlView>();
    /**
     * Groups for buttons shown in the more menu (addToolButtonsImp); mExtToolButtonGroupList holds
     * the groups shown as icons on the extra toolbar.
     */
    ArrayList<ToolButtonGroup> mToolButtonGroupList 	= new ArrayList<ToolButtonGroup>();
    ArrayList<ToolButtonGroup> mExtToolButtonGroupList 	= new ArrayList<ToolButtonGroup>();
    ArrayList<JSCoreBaseView>  mDialogList = new ArrayList<JSCoreBaseView>();
    /**
     * Post-incremented in execHtmlDialogImp, so the first dialog id handed to script is 100, the
     * next 101.
     */
    int mDialogCounter = 100;

    /**
     * Annotation wrappers that could not be created yet, at most one per NM; addReplyAnnots takes
     * back the ones whose replyTo names an annotation once that annotation exists.
     */
    ArrayList<AnnotJsBridge.AnnotWrapper> 	mAnnotContentList = new ArrayList<AnnotJsBridge.AnnotWrapper>();

    /**
     * Delayed close scheduled by closeDocImp; openDocImp or a newer closeDocImp marks it cancelled
     * instead of removing it from the handler.
     */
    CloseDocTask mCloseRunnable;
    /**
     * Pre-incremented in registerPanelImp, so the first panel id is 101.
     */
    int mPanelCounter  	= 100;
    /**
     * Last access token seen; null means no baseline yet, in which case the next login event or
     * updatePluginInfosImp only records a value.
     */
    String mOldToken;
    String[] DEBUG_SERVER_ITEMS = {"demo", "demo2", "fz01", "fz02", "fz08", "cws"};

    /**
     * Fields are set up here, but the reader links are made only by init, which must run before
     * any listener or handler is used.
     */
    JSC_ToolHandler() {}

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return new ArrayList<>();
    }

    /**
     * Order matters: mDocViewer and mSecurityHandler must be assigned before registerListeners,
     * which adds a page listener to mDocViewer at once and later uses mSecurityHandler inside
     * listeners.
     */
    void init() {
        mRead 		  = AppCore.getInstance().getReadModule();
        mDocViewer 	  = AppCore.getInstance().getReadModule().getReaderView();
        mSecurityHandler = new DrmViewFilter();
        mRead.getToolManager().addTool(mPinToolMgr);
        mRead.getToolManager().addTool(mSecurityHandler);
        registerListeners();
        addDebugServer();
    }

    /**
     * Hooks document, page, login, ready and annotation events and turns them into outgoing script
     * events; it is called once, from init.
     */
    void registerListeners() {
        AppCore.getInstance().getReadModule().getReaderView().addDocumentListener(new DocView.DocumentListener() {

            @Override
            public void onDocumentOpened(DM_Document dmDocument) {
                // Plugin loading starts 500 ms after a document opens, on the main handler, not
                // from inside the open callback itself.
                AppCore.getInstance().getThreadManager().getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        // Only an open that finds no plugins registered starts a load; once
                        // updatePluginInfosImp fills mPluginItems, later opens skip this.
                        if ( mPluginItems.size() == 0 ) {
                            Runnable loadPlugins = new Runnable() {
                                public void run() {
                                    // Checked again because this runnable may run after a worker
                                    // fetch finished, by which time plugins may be loaded or the
                                    // document may have been closed.
                                    if ( mPluginItems.size() == 0 ) {
                                        if ( mDocViewer.getDocument() != null && mDocViewer.getDocument().isOpened() ) {
                                            DM_Event mEvent = new DM_Event();
                                            // Event 99 carries the base script in slot 1, the
                                            // plugin paths in slot 2 and their contents in slot 3,
                                            // in the same index order.
                                            mEvent.mType 		= 99;
                                            mEvent.mDatas.setValue(1, mBasePluginScript);
                                            mEvent.mDatas.setValue(2, mPluginPaths);
                                            mEvent.mDatas.setValue(3, mPluginContents);
                                            handleJniEvent(mEvent, null, null);
                                        }
                                    }
                                }
                            };

                            // The first load fetches the list over the network, so it runs on a
                            // worker; later loads reuse the cached script and lists.
                            if ( mBasePluginScript == null ) {
                                AppCore.getInstance().getThreadManager().runOnWorker(new Runnable(){
                                    @Override
                                    public void run(){
                                        // Locking on the handler and checking for null again means
                                        // two opens close together fetch only once; the second
                                        // waits and then finds the cached values.
                                        synchronized (JSC_ToolHandler.this) {
                                            if ( mBasePluginScript == null ) {
                                                AppParams params = new AppParams();
                                                AppParams outParams = new AppParams();
                                                // Slots 0, 1 and 2 stay unset when the list request
                                                // or its parsing fails, which is why each value is
                                                // replaced with an empty value below.
                                                getPluginListFromServerImp(params, outParams);
                                                mPluginPaths 	 	= (ArrayList<String>) outParams.getValue(1);
                                                mPluginContents 	= (ArrayList<String>) outParams.getValue(2);
                                                mBasePluginScript 	= (String)outParams.getValue(0);

                                                // An empty script records that a fetch happened, so
                                                // a failed server never gets asked again in this
                                                // session.
                                                if ( mBasePluginScript == null ) {
                                                    mBasePluginScript = "";
                                                }

                                                if ( mPluginPaths == null ) {
                                                    mPluginPaths = new ArrayList<String>();
                                                }

                                                if ( mPluginContents == null ) {
                                                    mPluginContents = new ArrayList<String>();
                                                }
                                            }
                                            // Posted even when another thread did the fetch, so
                                            // every waiting open gets a main-thread load attempt,
                                            // which then re-checks the list and document.
                                            AppCore.getInstance().getThreadManager().runOnMainThread(loadPlugins);
                                        }
                                    }
                                });
                            } else {
                                // Already on the main handler with cached data, so the load runs
                                // at once without a thread hop.
                                loadPlugins.run();
                            }
                        }
                    }
                }, 500);
            }

            @Override
            public void onDocumentClosed(DM_Document dmDocument) {

            }

        });

        AppCore.getInstance().getEventManager().addListener(new DocListenerAdapter() {
            @Override
            public void onPageRangeInserted(DM_Document document, int fromPos, int toPos) {
                // Reacts only to pages inserted from position 0 into the document now shown, which
                // this code treats as that document being filled; inserts into other documents or
                // later positions are ignored.
                if ( fromPos == 0 && document != null ) {
                    if ( document == mDocViewer.getDocument() ) {
                        mPluginPanel.refreshItemsForDoc(document);

                        // docOpen is sent only when plugins are loaded; slot 0 holds the
                        // document's file path.
                        if ( mPluginItems.size() > 0 ) {
                            DM_Event mEvent = new DM_Event();
                            mEvent.mType = 101;
                            mEvent.mNM   = "docOpen";
                            mEvent.mDatas.setValue(0, mDocViewer.getDocument().getFileDescriptor().filePath);
                            handleJniEvent(mEvent, null, null);
                        }
                        // Clearing the overrides here means flags set for a previous document do
                        // not carry over to this one.
                        mSecurityHandler.overrideFlags = null;
                    }
                }
            }
        });

        mDocViewer.addPageListener(new DocView.PageListener() {
            @Override
            public void onPageChanged(int index) {
            }

            @Override
            public void onPageSelected(int index) {
            }

            @Override
            public void onPageRangeChanged(int start, int end) {
                // Slot 1 holds the range end and slot 2 the range start, in that order;
                // getDocument() is assumed non-null whenever the page range changes.
                DM_Event mEvent = new DM_Event();
                mEvent.mType = 101;
                mEvent.mNM = "pageShow";
                mEvent.mDatas.setValue(0, mDocViewer.getDocument().getFileDescriptor().filePath);
                mEvent.mDatas.setValue(1, end);
                mEvent.mDatas.setValue(2, start);
                handleJniEvent(mEvent, null, null);
            }
        });

        AppCore.getInstance().getEventManager().addListener(new TripleListener() {
            @Override
            public void onTripleEvent(final String activity, final String newToken, final String oldToken1) {
                // The third argument decides everything below; null is turned into "" so it can be
                // compared and measured.
                String oldToken = oldToken1 != null ? oldToken1 : "";

                // The first event only sets the baseline and sends nothing, so a token that is
                // present at start-up is not reported as a login.
                if ( mOldToken == null ) {
                    mOldToken = oldToken;
                    return;
                }

                // Repeated events with the same token send nothing; only a change produces
                // userLogin or userLogout.
                if (AppUtil.isEqualText(oldToken, mOldToken))
                    return;

                mOldToken = oldToken;

                final DM_Event mEvent  = new DM_Event();
                mEvent.mType = 101;
                // A non-empty token gives userLogin and an empty one gives userLogout; the null
                // test is always true after the normalization above.
                if ( oldToken != null && oldToken.length() > 0 ) {
                    mEvent.mNM = "userLogin";
                } else {
                    mEvent.mNM = "userLogout";
                }

                // Sent synchronously, but from a worker, so the thread that reported the change is
                // not blocked by script handlers.
                AppCore.getInstance().getThreadManager().runOnWorker(new Runnable() {
                    @Override
                    public void run() {
                        handleJniEventSync(mEvent, null, null);
                    }
                });
            }
        });

        AppCore.getInstance().getEventManager().addListener(new ReadyListener() {
            @Override
            public void onReady() {
                AppCore.getInstance().getThreadManager().runOnWorker( new Runnable() {
                    public void run() {
                        // The panel is marked shown from a worker thread once the app reports
                        // ready.
                        mPluginPanel.setShown(true);
                    }
                });
            }
        });

        AppCore.getInstance().getEventManager().addListener(new DefaultAnnotListener() {
            @Override
            public void onAnnotAdded(DM_Page aPage, DM_Annot annot, AppParams extra) {
                // Param 1001 in extra gates the notification: missing or true sends the event, an
                // explicit false suppresses it; the same rule holds for update and remove.
                Boolean oldValue =  (Boolean) ParamUtils.getParamValue(extra, 1001);
                if ( oldValue == null || oldValue ) {
                    dispatchAnnotEvent("annotOnAdd", aPage, annot, extra);
                }
            }

            @Override
            public void onAnnotUpdated(DM_Page aPage, DM_Annot annot, AppParams extra) {
                Boolean oldValue =  (Boolean) ParamUtils.getParamValue(extra, 1001);
                if ( oldValue == null || oldValue ) {
                    dispatchAnnotEvent("annotOnEdit", aPage, annot, extra);
                }
            }

            @Override
            public void onAnnotRemoved(DM_Page aPage, DM_Annot annot, AppParams extra) {
                Boolean oldValue =  (Boolean) ParamUtils.getParamValue(extra, 1001);
                if ( oldValue == null || oldValue ) {
                    dispatchAnnotEvent("annotOnDelete", aPage, annot, extra);
                }
            }

            @Override
            public void onAnnotReplaced(DM_Annot oldAnnot, DM_Annot newAnnot) {
                // A replacement is reported only as focus on the new annotation; nothing is sent
                // about the old one or when the new one is null.
                if ( newAnnot != null ) {
                    DM_Page page = newAnnot.getPage();
                    dispatchAnnotEvent("annotOnSetFocus", page, newAnnot, null);
                }
            }

            // Slots: 0 page index, 1 annotation NM, 2 normalized type, 3 resolved type; both aPage
            // and annot are dereferenced, so neither may be null.
            void dispatchAnnotEvent(String nm, DM_Page aPage, DM_Annot annot, AppParams extra) {
                DM_Event mEvent= new DM_Event();
                mEvent.mType  = 101;
                mEvent.mNM    =  nm;
                mEvent.mDatas.setValue(0, aPage.getPageIndex());
                mEvent.mDatas.setValue(1, annot.getNM());
                mEvent.mDatas.setValue(2, AnnotJsBridge.normalizeAnnotType(annot));
                mEvent.mDatas.setValue(3, AnnotJsBridge.resolveAnnotType(annot));
                handleJniEvent(mEvent, null, null);
            }
        });
    }

    /**
     * Each asset archive is copied to the target folder, unzipped there and then deleted; an unzip
     * failure is logged and the copy is still deleted, while a failure to list the assets ends the
     * whole loop.
     */
    void extractPluginsFromAssetsToSd(String localPluginsFolderPath, String targetPluginsFolderPath) {
        File targetPluginsFolder = new File(targetPluginsFolderPath);
        if (!targetPluginsFolder.exists()) {
            targetPluginsFolder.mkdirs();
        }

        Context context = AppCore.getInstance().getAppContext();
        try {
            String[] pluginNames = context.getAssets().list(localPluginsFolderPath);
            for (String name : pluginNames) {
                AppLog.debug("copy plugin", "name-" + localPluginsFolderPath + "/" + name);
                AppFileUtil.copyAssetsFileToSd(targetPluginsFolderPath + "/" + name, localPluginsFolderPath + "/" + name);
                try {
                    AppFileUtil.unzip(targetPluginsFolderPath + "/" + name, targetPluginsFolderPath);
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
                }
                new File(targetPluginsFolderPath + "/" + name).delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each archive, the folder named after it without its extension is wiped first, so
     * "sign.zip" replaces target/sign instead of merging into old files.
     */
    void extractPluginsFromDownloadToSd(String localPluginsFolderPath, String targetPluginsFolderPath) {
        File localPluginsFolder = new File(localPluginsFolderPath);
        File targetPluginsFolder = new File(targetPluginsFolderPath);
        if (!targetPluginsFolder.exists()) {
            targetPluginsFolder.mkdirs();
        }

        Context context = AppCore.getInstance().getAppContext();
        String[] pluginNames = localPluginsFolder.list();
        // File.list() returns null when the folder is missing or is not a directory, so there is
        // nothing to extract.
        if (null == pluginNames) {
            return;
        }

        for (String name : pluginNames) {
            try {
                File targetPluginsFolder2 = new File(targetPluginsFolderPath);
                if (!targetPluginsFolder2.exists()) {
                    targetPluginsFolder2.mkdirs();
                }

                String path = targetPluginsFolderPath + "/" + AppFileUtil.getFileNameWithoutExt(name);
                File pluginPath = new File(path);
                AppFileUtil.deleteFolder(pluginPath, false);

                // When unzip or the folder wipe throws, the delete below is skipped, so the failed
                // archive stays in the download folder and the loop moves on to the next one.
                AppFileUtil.unzip(localPluginsFolderPath + "/" + name, targetPluginsFolderPath);
                new File(localPluginsFolderPath + "/" + name).delete();
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            }

        }
    }

    String getUpgradeServerUrl() {
        return ServiceConfig.getInstance().getUrl("fcp_update_plugin");
    }

    static final boolean UPDATE_PLUGIN_FROM_SERVER = false;
    /**
     * Asks the update server which plugins need newer archives and downloads those into
     * mDownloadFolder on a worker; it does not unzip or install them.
     */
    void upgradePlugins() {
        long currentTime = System.currentTimeMillis();
        long oldTime = AppCore.getInstance().getPreferences().getLongPref(PreferenceSettings.prefName, "js_plugin_upate_time", 0);
        // 86400000*3 is 259,200,000 ms, three days, and fits in an int; a check two days after the
        // last one (about 172,800,000 ms) returns here without contacting the server.
        if ( (currentTime - oldTime) <= 86400000*3) {
            return;
        }
        // The timestamp is saved before the request, so a failed or rejected request still waits
        // out the full three days.
        AppCore.getInstance().getPreferences().putLongPref(PreferenceSettings.prefName, "js_plugin_upate_time",currentTime);

        final String requestBody;
        String plugname;
        String plugver;
        String plugInfo = new String();

        // The body lists the client name, client version and JS API version, plus one {pluginName,
        // pluginVersion} object per entry in mPluginItems; if building it throws, an empty string
        // is posted.
        try {
            JSONObject object = new JSONObject();
            object.put("clientAppName", "Zaltero MobilePDF for Android");
            object.put("clientAppVersion", "8.2.0717");
            object.put("clientJsApiVersion", AppConfig.JS_API_VERSION);

            JSONArray plugArray = new JSONArray();
            for (int i = 0; i < mPluginItems.size(); i++) {
                JSONObject childObject = new JSONObject();
                plugname = mPluginItems.get(i).pluginId;
                plugver = mPluginItems.get(i).version;
                childObject.put("pluginName", plugname);
                childObject.put("pluginVersion", plugver);

                plugArray.put(childObject);
            }
            object.put("plugins", plugArray);

            plugInfo = object.toString();
        } catch (JSONException e) {
        }
        requestBody = plugInfo;

        AppCore.getInstance().getThreadManager().runOnWorker(new Runnable() {
            @Override
            public void run() {
                String result;
                AppResult appresult = new AppResult();
                // Runs on the worker; an empty or missing response skips everything below.
                appresult.mResult = HttpRequestUtil.post(null, getUpgradeServerUrl(), requestBody, null);
                result = (String) appresult.mResult;
                if (!AppUtil.isEmpty(result)) {
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        int ret = jsonResult.getInt("ret");
                        // Only "ret" equal to 0 counts as success; any other value leaves the
                        // download folder untouched.
                        if (0 == ret) {
                            String downLink;
                            File downloadFolder = new File(mDownloadFolder);
                            // Old downloads are removed first, and mkdirs follows so the folder
                            // exists whatever the delete did to it.
                            AppFileUtil.deleteFolder(downloadFolder, false);
                            Boolean enable;
                            Boolean upgrade;
                            downloadFolder.mkdirs();
                            JSONArray jsonArray = jsonResult.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject childObject = jsonArray.getJSONObject(i);
                                // getBoolean and getString throw when a key is missing, and the
                                // JSONException ends the loop; archives already downloaded are
                                // kept.
                                enable = childObject.getBoolean("enable");
                                upgrade = childObject.getBoolean("upgrade");
                                downLink = childObject.getString("downLink");
                                AppLog.info("jscore", "--- ### downLink: "+downLink);
                                // A plugin is downloaded only when both enable and upgrade are
                                // true, saved under the file name taken from its link.
                                if (enable == true && upgrade == true) {
                                    String fileName = AppFileUtil.getFileName(downLink);
                                    File tempFile = new File(mDownloadFolder + "/" + fileName);
                                    AppFileUtil.downLoadBaseFile(tempFile, downLink);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /**
     * One registered plugin, built from one AppParams row in updatePluginInfosImp; path is the
     * base for resolving relative icon and html urls and for message lookup.
     */
    class PluginItem {
        String pluginId;
        String title;
        String version;
        String path;
    }

    void addDebugServer() {
    }

    /**
     * Buttons that share a category name; the name alone decides which menu group they go into.
     */
    class ToolButtonGroup {
        String name;
        ArrayList<ToolButton> buttons = new ArrayList<ToolButton>();
        /**
         * Ids are counted per group starting at 100, so two groups can both have a button 100;
         * menu lookups pair the id with the group's menu id.
         */
        int buttonIdCounter = 100;

        /**
         * Worked out from the name on each call, so renaming a group moves it to another menu
         * group.
         */
        int getMenuId() {
            return AnnotJsBridge.mapAnnotCategory(name);
        }

        int getButtonCount() {
            return buttons.size();
        }

        ToolButton getButton(int index) {
            return buttons.get(index);
        }

        /**
         * Linear search by itemName; the first match wins and null means not present.
         */
        ToolButton findButton(String itemName) {
            for (int i = 0; i < buttons.size(); i++) {
                if (AppUtil.isEqualText(buttons.get(i).itemName, itemName)) {
                    return buttons.get(i);
                }
            }
            return null;
        }

        /**
         * Rejects an itemName already in the group without using an id; for example adding A, B,
         * then A again, then C gives A=100, B=101, C=102.
         */
        boolean addButton(JSC_ToolHandler.ToolButton button) {
            if (findButton(button.itemName) != null) {
                return false;
            } else {
                button.index = buttonIdCounter;
                buttonIdCounter++;
                buttons.add(button);
                return true;
            }
        }
    }

    /**
     * One plugin button; menuItem is set only for more-menu buttons and imageView only for
     * extra-toolbar buttons.
     */
    class ToolButton {
        String pluginName;
        String itemName;
        String label;
        int type;
        String iconPath;
        BitmapDrawable normalIcon;
        BitmapDrawable pressedIcon;

        int index;
        MenuButton menuItem;
        ImageView imageView;

        int getIndex() {
            return index;
        }

        /**
         * Ignores an empty path or the path already shown. The new path is recorded before the
         * icon checks, so a call with both icons null, or before an imageView exists, marks that
         * path current without changing any image.
         */
        void updateIcons(String newIconPath, BitmapDrawable normalIcon1, BitmapDrawable pressedIcon1) {
            if (AppUtil.isEmpty(newIconPath)) {
                return;
            }
            if (AppUtil.isEqualText(newIconPath, iconPath)) {
                return;
            }

            iconPath = newIconPath;
            if (null == normalIcon1 && null == pressedIcon1) {
                return;
            }

            if (null == imageView) {
                return;
            }

            // A null argument keeps the icon the button already had, so either icon can be
            // replaced on its own.
            if (null != pressedIcon1) {
                pressedIcon = pressedIcon1;
                AnnotJsBridge.setDrawableDensity(pressedIcon);
            }
            if (null != normalIcon1) {
                normalIcon = normalIcon1;
                AnnotJsBridge.setDrawableDensity(normalIcon);
            }
            // StateListDrawable uses the first state set that matches, so the pressed, selected
            // and disabled entries must come before the empty catch-all set that holds the normal
            // icon.
            StateListDrawable drawable = new StateListDrawable();
            if (pressedIcon != null) {
                drawable.addState(new int[]{android.R.attr.state_pressed}, pressedIcon);
                drawable.addState(new int[]{android.R.attr.state_selected}, pressedIcon);
                // A negative attribute matches its absence, so this entry shows the pressed icon
                // while the view is disabled.
                drawable.addState(new int[]{-android.R.attr.state_enabled}, pressedIcon);
            }
            if (normalIcon != null) {
                drawable.addState(new int[]{}, normalIcon);
            }
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Pre-incremented by loadHtmlViewImp, so html view ids start at 101.
     */
    int mHtmlViewCounter = 100;
    /**
     * Snapshot of mHtmlViewCounter taken by updatePluginInfosImp; DispatchFun refuses views whose
     * id is at or below it. For example, a reload at counter 105 makes views 101–105 expired and
     * leaves 106 onward active.
     */
    int mHtmlViewBase = 100;

    void addHtmlView(JSCoreHtmlView view) {
        mHtmlViewList.add(view);
    }

    /**
     * Linear search by htmlId; null when the view was never registered or was cleared by
     * moduleReleasedImp.
     */
    JSCoreHtmlView getHtmlView(int htmlId) {
        for (int i = 0; i < mHtmlViewList.size(); i++) {
            if (mHtmlViewList.get(i).htmlId == htmlId) {
                return mHtmlViewList.get(i);
            }
        }
        return null;
    }

    /**
     * Attaches the html root once, at index 0 so it sits behind the other children, as a 1x1 view
     * aligned to the right edge of the document view; the tag records that this already happened.
     */
    void makeSureHtmlViewRootAdded() {
        if (mHtmlViewRoot.getTag() == null) {
            RelativeLayout rootLayout = mRead.getHost().getRootLayout();
            RelativeLayout.LayoutParams layoutParamsHtmlViewRoot = new RelativeLayout.LayoutParams(1, 1);
            layoutParamsHtmlViewRoot.addRule(RelativeLayout.ALIGN_RIGHT, R.id.read_docview_ly);
            rootLayout.addView(mHtmlViewRoot, 0, layoutParamsHtmlViewRoot);

            mHtmlViewRoot.setTag(true);
        }
    }

    /**
     * Synchronized because updatePluginInfosImp rebuilds the list under the same monitor. Several
     * callers read .path from the result straight away, so the plugin id they pass must already be
     * registered.
     */
    PluginItem getPlugin(String pluginId) {
        synchronized (mPluginItems) {
            for (int i = 0; i < mPluginItems.size(); i++) {
                if (mPluginItems.get(i).pluginId.equals(pluginId)) {
                    return mPluginItems.get(i);
                }
            }
            return null;
        }
    }

    ToolButtonGroup getToolButtonGroup(String name) {
        for (int i = 0; i < mToolButtonGroupList.size(); i++) {
            if (AppUtil.isEqualText(mToolButtonGroupList.get(i).name, name)) {
                return mToolButtonGroupList.get(i);
            }
        }
        return null;
    }

    ToolButtonGroup getExtToolButtonGroup(String name) {
        for (int i = 0; i < mExtToolButtonGroupList.size(); i++) {
            if (AppUtil.isEqualText(mExtToolButtonGroupList.get(i).name, name)) {
                return mExtToolButtonGroupList.get(i);
            }
        }
        return null;
    }

    /**
     * Each button is taken out of the menu before the group list is cleared; menu groups created
     * by addButtonToMoreMenu stay in the menu manager.
     */
    void removeAllToolButtons() {
        for (int i = 0; i < mToolButtonGroupList.size(); i++) {
            ToolButtonGroup group = mToolButtonGroupList.get(i);
            for (int j = 0; j < group.getButtonCount(); j++) {
                removeButtonFromMoreMenu(group, group.getButton(j));
            }
        }
        mToolButtonGroupList.clear();
    }

    /**
     * Does nothing when the menu group no longer exists or the button never got a menu item.
     */
    void removeButtonFromMoreMenu(final ToolButtonGroup group, final ToolButton button) {
        MenuManager menuManager = AppCore.getInstance().getReadModule().getHost().getMenuManager();
        MenuGroupItem groupItem = menuManager.findGroup(group.getMenuId());
        if (groupItem == null) {
            return;
        }
        if (button.menuItem == null) {
            return;
        }
        menuManager.removeMenuButton(groupItem.getId(), button.menuItem.getId());
    }

    /**
     * The menu group is created on first use with its title from MenuGroupNames, and an existing
     * button with the same index is reused, so adding the same button twice puts it in the menu
     * once.
     */
    void addButtonToMoreMenu(final ToolButtonGroup group, final ToolButton button) {
        MenuManager menuManager = AppCore.getInstance().getReadModule().getHost().getMenuManager();

        MenuGroupItem groupItem = menuManager.findGroup(group.getMenuId());
        if (null == groupItem) {
            groupItem = new MenuGroupItem(AppCore.getInstance().getAppContext(), group.getMenuId(),
                    MenuGroupNames.getMenuGroupTitle(group.getMenuId()));
            menuManager.addGroup(groupItem);
        }

        MenuButton menuItem = groupItem.findButton(button.getIndex());
        if (null == menuItem) {
            menuItem = new MenuButton(AppCore.getInstance().getAppContext(), button.getIndex(), button.label, null, 0, new MenuItemClickListener() {
                @Override
                public void onMenuItemClick(MenuButton menuButton) {
                    JSCPluginInfo jscPluginInfo = mPluginPanel.findItemByName(button.pluginName);
                    if (jscPluginInfo != null)
                        mPluginPanel.lazyLoadHtmlView(jscPluginInfo);
                    callToolButtonCallck(group.name, button.itemName, button.pluginName);
                }
            });

            groupItem.addButton(menuItem);
            button.menuItem = menuItem;
        }
    }

    /**
     * Removes each button's icon from the extra toolbar, then forgets all extra-toolbar groups.
     */
    void removeAllExtToolButtons() {
        for (int i = 0; i < mExtToolButtonGroupList.size(); i++) {
            ToolButtonGroup group = mExtToolButtonGroupList.get(i);
            for (int j = 0; j < group.getButtonCount(); j++) {
                removeButtonFromExtToolbar(group, group.getButton(j));
            }
        }
        mExtToolButtonGroupList.clear();
    }

    void removeButtonFromExtToolbar(final ToolButtonGroup group, final ToolButton button) {
        if (button.imageView != null) {
            mRead.getHost().getExtToolbar().removeView(button.imageView);
        }
    }

    /**
     * The icon is added hidden, disabled and not clickable; setMobileExtToolButtonPropertiesImp is
     * what later shows and enables it.
     */
    void addButtonToExtToolbar(final ToolButtonGroup group, final ToolButton button) {
        StateListDrawable drawable = new StateListDrawable();
        if (button.pressedIcon != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, button.pressedIcon);
            drawable.addState(new int[]{android.R.attr.state_selected}, button.pressedIcon);
            drawable.addState(new int[]{-android.R.attr.state_enabled}, button.pressedIcon);
        }
        if (button.normalIcon != null) {
            drawable.addState(new int[]{}, button.normalIcon);
        }
        ImageView imageView = new ImageView(AppCore.getInstance().getAppContext());
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.GONE);
        imageView.setEnabled(false);
        imageView.setClickable(false);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSCPluginInfo jscPluginInfo = mPluginPanel.findItemByName(button.pluginName);
                if (jscPluginInfo != null)
                    mPluginPanel.lazyLoadHtmlView(jscPluginInfo);
                callToolButtonCallck(group.name, button.itemName, button.pluginName);
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mRead.getHost().getExtToolbar().addView(imageView, layoutParams);
        // Stored so that removal and later property and icon updates can reach this view.
        button.imageView = imageView;

        mRead.getHost().getExtToolbar().requestLayout();

        // Re-apply the current read mode so the layout picks up the changed toolbar
        mRead.setReadMode(mRead.getReadMode());
    }

    /**
     * Queues the event through the tool manager and returns without waiting; the arguments after
     * the event are passed on unchanged.
     */
    void handleJniEvent(DM_Event event, DM_Document document, DM_Event.EventCallback eventListener) {
        AppCore.getInstance().getReadModule().getToolManager().dispatchEvent(1, "JSCoreTool", event, document, eventListener);
    }

    /**
     * Returns only after dispatch, so the caller can read results written back into the event's
     * data, which DispatchFun relies on.
     */
    void handleJniEventSync(DM_Event event, DM_Document document, DM_Event.EventCallback eventListener) {
        AppCore.getInstance().getReadModule().getToolManager().dispatchEventSync(1, "JSCoreTool", event, document, eventListener);
    }

    /**
     * Event 102: slot 0 holds callback ids, 1 the result code, 2 the values and 3 one encode flag
     * per value, index-aligned with slot 2; callers here pass 1 for each string value, and
     * showBalloonImp passes null for both lists.
     */
    void callJavaScriptHFunction(ArrayList<Integer> hFuncArr, int code, ArrayList<Object> params, ArrayList<Integer> encodeParams) {
        DM_Event mEvent    = new DM_Event();
        mEvent.mType = 102;
        mEvent.mDatas.setValue(0, hFuncArr);
        mEvent.mDatas.setValue(1, code);
        mEvent.mDatas.setValue(2, params);
        mEvent.mDatas.setValue(3, encodeParams);
        handleJniEvent(mEvent, null, null);
    }

    /**
     * Makes sure the plugin's html view is loaded, then sends event 104 with the group name in
     * slot 0, the item name in slot 1 and the plugin id in slot 2; an unknown plugin skips the
     * load but still sends the event.
     */
    void callToolButtonCallck(String name, String itemName, String pluginName) {
        PluginItem plugin = getPlugin(pluginName);
        if (plugin != null) {
            JSCPluginInfo jscPluginInfo = mPluginPanel.findItemByName(plugin.pluginId);
            if (jscPluginInfo != null)
                mPluginPanel.lazyLoadHtmlView(jscPluginInfo);
        }
        DM_Event mEvent    = new DM_Event();
        mEvent.mType = 104;
        mEvent.mDatas.setValue(0, name);
        mEvent.mDatas.setValue(1, itemName);
        mEvent.mDatas.setValue(2, pluginName);
        handleJniEvent(mEvent, null, null);
    }

    /**
     * 100 goes to the script-function dispatcher, 102 to the tool-handler dispatcher, 103 replaces
     * the plugin list, 101 releases and 104 initializes the module; any other code returns 10, the
     * same value the name dispatchers return for unknown names.
     */
    @Override
    public int handleEventFromJni(int code, AppParams params, AppParams outParams) {
        switch (code) {
            case 100:
                return jsFunctionImp(params, outParams);
            case 101:
                return moduleReleasedImp();
            case 102:
                return toolhandlerFunctionImp(params, outParams);
            case 103:
                return updatePluginInfosImp(params, outParams);
            case 104:
                return moduleInitImp();
            default:
                break;
        }

        return 10;
    }

    /**
     * Expects slot 0 to hold a list of AppParams rows with id, title, version and path in slots 0
     * to 3.
     */
    int updatePluginInfosImp(AppParams params, AppParams outParams) {
        // Seeds the token baseline from the account if no login event has done so, so the first
        // later change is compared against the real current token.
        if (mOldToken == null) {
            mOldToken = ZalteroAccountModule.getInstance().getAccessToken();
            if (mOldToken == null) {
                mOldToken = "";
            }
        }

        // Invalidates every html view created before this reload: their DispatchFun calls return
        // "" from now on.
        mHtmlViewBase = mHtmlViewCounter;
        synchronized (mPluginItems) {
            mPluginItems.clear();
            ArrayList<AppParams> objIn = (ArrayList<AppParams>) params.getValue(0);
            for (int i = 0; i < objIn.size(); i++) {
                AppParams item = objIn.get(i);
                PluginItem pi = new PluginItem();
                pi.pluginId = (String) item.getValue(0);
                pi.title = (String) item.getValue(1);
                pi.version = (String) item.getValue(2);
                pi.path = (String) item.getValue(3);
                mPluginItems.add(pi);
            }
        }

        return 0;
    }

    int moduleInitImp() {
        mModuleInited = true;
        return 0;
    }

    /**
     * Cleanup is posted to the main thread and 0 is returned before it runs; mModuleInited stays
     * true, so handlers posted later still run.
     */
    int moduleReleasedImp() {
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                mPluginPanel.clearItems();
                mPinToolMgr.removePins();
                for (int i = 0; i < mHtmlViewList.size(); i++) {
                }
                mHtmlViewList.clear();
                // Buttons must be taken off the menu and toolbar before their lists are dropped,
                // and these two calls do both steps themselves.
                removeAllToolButtons();
                removeAllExtToolButtons();
                mPluginItems.clear();
                mAnnotContentList.clear();
            }
        });
        return 0;
    }

    /**
     * Dispatches on the function name in slot 0; unknown names return 10, and a null name throws
     * NullPointerException from the string switch.
     */
    int toolhandlerFunctionImp(AppParams params, AppParams outParams) {
        switch ((String) params.getValue(0)) {
            case "parseManifest":
                return parseManifestImp(params, outParams);
            case "getPluginListFromServer":
                return getPluginListFromServerImp(params, outParams);
            case "sendDocIdToServer":
                return sendDocIdToServerImp(params, outParams);
            case "sendVersionIdToServer":
                return sendVersionIdToServerImp(params, outParams);
            case "updateSecurityInfo":
                return updateSecurityInfoImp(params, outParams);
            default:
                break;
        }
        return 10;
    }

    /**
     * Same pattern as toolhandlerFunctionImp: the name in slot 0 picks the handler, which reads
     * its own arguments from slot 1 on; unknown names return 10.
     */
    int jsFunctionImp(AppParams params, AppParams outParams) {
        switch ((String) params.getValue(0)) {
            case "registerPanel":
                return registerPanelImp(params, outParams);
            case "expandPanel":
                return expandPanelImp(params, outParams);
            case "setPanelIcon":
                return setPanelIconImp(params, outParams);
            case "setPanelUrl":
                return setPanelUrlImp(params, outParams);
            case "setHotpoint":
                return setHotpointImp(params, outParams);
            case "setHtmlView":
                return setHtmlViewImp(params, outParams);
            case "isPanelActivate":
                return isPanelActivateImp(params, outParams);
            case "loadHtmlView":
                return loadHtmlViewImp(params, outParams);
            case "callHtmlViewJScript":
                return callHtmlViewJScriptImp(params, outParams);
            case "execHtmlDialog":
                return execHtmlDialogImp(params, outParams);
            case "closeDialog":
                return closeDialogImp(params, outParams);
            case "showBalloon":
                return showBalloonImp(params, outParams);
            case "addToolButtons":
                return addToolButtonsImp(params, outParams);
            case "addExtToolButtons":
                return addExtToolButtonsImp(params, outParams);
            case "enableToolButton":
                return enableToolButtonImp(params, outParams);
            case "setMobileExtToolButtonProperties":
                return setMobileExtToolButtonPropertiesImp(params, outParams);
            case "activateCategory":
                return activateCategoryImp(params, outParams);
            case "opencPDFWebPage":
                return opencPDFWebPageImp(params, outParams);
            case "registerPinTool":
                return registerPinToolImp(params, outParams);
            case "createPin":
                return createPinImp(params, outParams);
            case "activePin":
                return activePinImp(params, outParams);
            case "deletePin":
                return deletePinImp(params, outParams);
            case "getAppId":
                return getAppIdImp(params, outParams);
            case "getUserToken":
                return getUserTokenImp(params, outParams);
            case "getUserId":
                return getUserIdImp(params, outParams);
            case "getUserAvatar":
                return getUserAvatarImp(params, outParams);
            case "getUserEmail":
                return getUserEmailImp(params, outParams);
            case "getUserFullName":
                return getUserFullNameImp(params, outParams);
            case "loginWithUI":
                return loginWithUIImp(params, outParams);
            case "checkLogin":
                return checkLoginImp(params, outParams);
            case "httpRequest":
                return httpRequestImp(params, outParams);
            case "getMessage":
                return getMessageImp(params, outParams);
            case "getDeviceKey":
                return getDeviceKeyImp(params, outParams);
            case "openDoc":
                return openDocImp(params, outParams);
            case "closeDoc":
                return closeDocImp(params, outParams);
            case "parseDrmAcl":
                return parseDrmAclImp(params, outParams);
            case "parseEncryptionDictInfo":
                return parseEncryptionDictInfoImp(params, outParams);
            case "parseOfflineInfo":
                return parseOfflineInfoImp(params, outParams);
            case "getWrapperData":
                return getWrapperDataImp(params, outParams);
            case "setReviewType":
                return setReviewTypeImp(params, outParams);
            case "isOfflineExpire":
                return isOfflineExpireImp(params, outParams);
            case "requestPermission":
                return requestPermissionImp(params, outParams);
            case "updateACL":
                return updateACLImp(params, outParams);
            case "exportAnnotToXFDF":
                return exportAnnotToXFDFImp(params, outParams);
            case "importAnnotFromXFDF":
                return importAnnotFromXFDFImp(params, outParams);
            case "deleteAnnot":
                return deleteAnnotImp(params, outParams);
            case "goToAnnot":
                return goToAnnotImp(params, outParams);
            case "addFocusedDoc":
                return addFocusedDocImp(params, outParams);
            case "sendEmail":
                return sendEmailImp(params, outParams);
            default:
                break;
        }
        return 10;
    }

    /**
     * Slot 1 holds the manifest text and slot 2 a Boolean flag, both passed straight to the
     * parser, whose status becomes the result.
     */
    int parseManifestImp(AppParams params, AppParams outParams) {
        String manifest = (String) params.getValue(1);
        Boolean flag = (Boolean) params.getValue(2);
        return mStringParser.parseManifest(manifest, flag, outParams);
    }

    /**
     * Builds the list url from the plugin server url, "/plugins/1.0", the url-encoded client name,
     * the client version, the client platform and a fixed json file name, then fetches it
     * synchronously, so it must not run on the main thread.
     */
    int getPluginListFromServerImp(AppParams params, AppParams outParams) {
        TextBuilder url = new TextBuilder();
        url.appendText(AppConfig.getPluginServerUrl());
        url.appendText("/plugins/1.0");
        url.appendText("/").appendText(HttpUtil.urlEncode("Zaltero MobilePDF for Android"));
        url.appendText("/").appendText("8.2.0717");
        url.appendText("/").appendText(ConnectPdfConfig.CLIENT_PLATFORM);
        url.appendText("/").appendText("cpdfPlugin.json");
        String pluginList = HttpRequestUtil.get(null, url.toString(), null);
        if (!AppUtil.isEmpty(pluginList)) {
            ArrayList<String> pluginPaths = new ArrayList<String>();
            AppResult baseScriptUrl = new AppResult();
            // Only a parse result of 0 fills the output: slot 0 with the base script fetched from
            // the parsed url, slot 1 with the plugin paths and slot 2 with each plugin's contents,
            // fetched one by one in the same order.
            if (mStringParser.parsePluginList(pluginList, baseScriptUrl, pluginPaths) == 0) {
                outParams.setValue(0, HttpRequestUtil.get(null, (String) baseScriptUrl.mResult, null));
                ArrayList<String> pluginContents = new ArrayList<String>();
                for (int i = 0; i < pluginPaths.size(); i++) {
                    pluginContents.add(HttpRequestUtil.get(null, pluginPaths.get(i), null));
                }
                outParams.setValue(1, pluginPaths);
                outParams.setValue(2, pluginContents);
            }
        }
        // Returns 0 even when nothing was fetched; callers tell failure by the empty output slots.
        return 0;
    }

    int sendDocIdToServerImp(AppParams params, AppParams outParams) {
        String docId = (String) params.getValue(1);
        String extra = (String) params.getValue(2);
        // Forwards slot 1 (doc id) and slot 2 (extra) to the CTP_ToolHandler registered under its
        // tool name; a missing tool throws on the call.
        return ((CTP_ToolHandler) mRead.getToolManager().getToolByName("ConnectPdfTool")).saveCpdfDocId(docId, extra);
    }

    int sendVersionIdToServerImp(AppParams params, final AppParams outParams) {
        final String docId = (String) params.getValue(1);
        final String versionId = (String) params.getValue(2);
        final String versionInfo = (String) params.getValue(3);
        final CTP_ToolHandler handler = (CTP_ToolHandler) mRead.getToolManager().getToolByName("ConnectPdfTool");
        // From the main thread the upload runs through runAndWait and its result is returned, and
        // output slot 0 is set to true; from any other thread the upload runs inline and slot 0 is
        // left unset.
        if (AppCore.getInstance().getThreadManager().isMainThread()) {
            final AppResult result = new AppResult();
            AppCore.getInstance().getThreadManager().runAndWait(new Runnable() {
                @Override
                public void run() {
                    result.mResult = handler.uploadVersion(docId, versionId, versionInfo, true);
                    outParams.setValue(0, true);
                }
            });
            return (Integer) result.mResult;
        }
        return handler.uploadVersion(docId, versionId, versionInfo, true);
    }

    /**
     * The icon is resolved against the plugin path and loaded on the calling thread before
     * anything is posted, which needs the plugin to be registered already; the panel item itself
     * is added later on the main thread.
     */
    int registerPanelImp(AppParams params, AppParams outParams) {
        final String cbText = (String) params.getValue(1);
        final String cbType = (String) params.getValue(2);
        final String cbIcon = (String) params.getValue(3);
        final String cbPluginId = (String) params.getValue(4);
        final ArrayList<String> cbNM = (ArrayList<String>) params.getValue(5);

        final BitmapDrawable drawable = AnnotJsBridge.loadBitmapDrawable(AnnotJsBridge.appendAndroidSuffix(
                AnnotJsBridge.resolveRelativeUrl(cbIcon, getPlugin(cbPluginId).path, false)));
        // The id is taken before posting and returned in slot 0 even if the posted work later
        // returns early.
        final int panelId = ++mPanelCounter;
        AppLog.debug("HTML", "--- ### load html view - registerPanelImp 111 ### --- " + cbPluginId);

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                // The plugin is looked up again because the list can be replaced between posting
                // and running; a plugin gone by then adds no item.
                PluginItem pluginItem = getPlugin(cbPluginId);
                if (pluginItem == null) return;
                String path = pluginItem.path;
                // The panel title goes through the plugin's message table, so localized keys
                // become display text.
                String title = mStringParser.resolveMessage(path, cbText, null);
                String iconPath = AnnotJsBridge.resolveRelativeUrl(cbIcon, path, false);
                mPluginPanel.addItem(cbPluginId, panelId, title, cbType, iconPath, drawable, cbNM);
                AppLog.warn("HTML",  "--- ### load html view - registerPanelImp 222 ### --- " + cbPluginId);
            }
        });
        outParams.setValue(0, panelId);
        return 0;
    }

    int _registerPanelImpOld(AppParams params, AppParams outParams) {
        return 0;
    }

    /**
     * A non-zero type shows the plugin panel container and the item with this id; zero hides
     * whatever panel is showing.
     */
    int expandPanelImp(AppParams params, AppParams outParams) {
        final int id = (Integer) params.getValue(1);
        final int type = (Integer) params.getValue(2);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                if (type != 0) {
                    mRead.getHost().showPanel(mPluginPanel.getContainer());
                    mPluginPanel.showContent(id);
                } else {
                    mRead.getHost().hidePanel();
                }
            }
        });
        return 0;
    }

    int setPanelIconImp(AppParams params, AppParams outParams) {
        return 0;
    }

    int setPanelUrlImp(AppParams params, AppParams outParams) {
        ((Integer) params.getValue(1)).intValue();
        String cbIndex = (String) params.getValue(2);
        String cbUrl = (String) params.getValue(3);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
            }
        });
        return 0;
    }

    /**
     * Sets or clears the flag on panel item id: any non-zero type sets it.
     */
    int setHotpointImp(AppParams params, AppParams outParams) {
        final int id = (Integer) params.getValue(1);
        final int type = (Integer) params.getValue(2);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                mPluginPanel.setItemFlag(id, type != 0);
            }
        });
        return 0;
    }

    /**
     * Slot 1 holds the panel store id and slot 2 the visibility value, both passed to the panel
     * unchanged on the main thread.
     */
    int setHtmlViewImp(AppParams params, AppParams outParams) {
        final int storeId = (Integer) params.getValue(1);
        final int visibility = (Integer) params.getValue(2);
        AppLog.debug("HTML", "--- ### load html view - setHtmlViewImp 111 ### --- " + visibility);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if ( !mModuleInited )
                    return;

                mPluginPanel.initItemView(storeId, visibility);

                AppLog.warn("HTML", "--- ### load html view - setHtmlViewImp 222 ### --- " + visibility);
            }
        });
        return 0;
    }

    int isPanelActivateImp(AppParams params, AppParams outParams) {
        // Reports 1 or 0 for whether a host panel is showing, read on the calling thread.
        outParams.setValue(0, mRead.getHost().isPanelShowing() ? 1 : 0);
        return 0;
    }

    /**
     * Returns 1 without writing output when no CTP_ToolHandler is registered; otherwise slot 0
     * holds its app id, or "" when it has none.
     */
    int getAppIdImp(AppParams params, AppParams outParams) {
        final String[] appId = new String[1];
        CTP_ToolHandler cTP_ToolHandler = (CTP_ToolHandler) AppCore.getInstance().getReadModule().getToolManager().getToolByName("ConnectPdfTool");
        if (cTP_ToolHandler == null) {
            return 1;
        }

        appId[0] = cTP_ToolHandler.getCpdfAppId();
        outParams.setValue(0, appId[0] != null ? appId[0] : "");
        return 0;
    }

    /**
     * This and the following account getters never hand null to script: a missing value becomes
     * "".
     */
    int getUserTokenImp(AppParams params, AppParams outParams) {
        String token = ZalteroAccountModule.getInstance().getAccessToken();
        outParams.setValue(0, token != null ? token : "");
        return 0;
    }

    int getUserIdImp(AppParams params, AppParams outParams) {
        String userId = ZalteroAccountModule.getInstance().getUserId();
        outParams.setValue(0, userId != null ? userId : "");
        return 0;
    }

    int getUserAvatarImp(AppParams params, AppParams outParams) {
        String avatarUrl = ZalteroAccountModule.getInstance().getAvatarUrl();
        outParams.setValue(0, avatarUrl != null ? avatarUrl : "");
        return 0;
    }

    int getUserEmailImp(AppParams params, AppParams outParams) {
        String email = ZalteroAccountModule.getInstance().getUserEmail();
        outParams.setValue(0, email != null ? email : "");
        return 0;
    }

    int getUserFullNameImp(AppParams params, AppParams outParams) {
        String fullName = ZalteroAccountModule.getInstance().getFullName();
        // An empty full name falls back to the short name before the null check.
        if (AppUtil.isEmpty(fullName)) {
            fullName = ZalteroAccountModule.getInstance().getName();
        }
        outParams.setValue(0, fullName != null ? fullName : "");
        return 0;
    }

    /**
     * Slots: 1 method, 2 url, 3 headers as a JSON object string, 4 body, 5 callback ids. The
     * answer always comes back through callJavaScriptHFunction, never through outParams.
     */
    int httpRequestImp(final AppParams params, final AppParams outParams) {
        final String httpMethod = (String) params.getValue(1);
        final String url = (String) params.getValue(2);
        final String headers = (String) params.getValue(3);
        final String payload = (String) params.getValue(4);
        final ArrayList<Integer> callbacks = (ArrayList<Integer>) params.getValue(5);

        Runnable runNetReq = new Runnable() {
            @Override
            public void run() {
                Map<String, String> mapHeaders = new HashMap<>();
                // Each header key maps to its string value; malformed JSON is logged and the
                // request goes on with whatever headers were read before the error.
                if (headers != null && headers.length() > 0) {
                    try {
                        JSONObject jsonHeaders = new JSONObject(headers);
                        Iterator<String> it = jsonHeaders.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = jsonHeaders.getString(key);
                            mapHeaders.put(key, value);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String response = "";
                AppResult code = new AppResult();
                // Only GET and POST are sent (case ignored); any other method sends nothing,
                // leaves the status null and so reports code 1 with a blank body.
                if (httpMethod.equalsIgnoreCase("GET")) {
                    response = HttpUtil.httpGet(url, mapHeaders, code);
                } else if (httpMethod.equalsIgnoreCase("POST")) {
                    if (payload != null && payload.length() > 0) {
                        response = HttpUtil.httpPost(url, payload, mapHeaders, code);
                    } else {
                        response = HttpUtil.httpPost(url, "", mapHeaders, code);
                    }
                }

                ArrayList<Object> outParamsTmp = new ArrayList<Object>();
                ArrayList<Integer> encodeParams = new ArrayList<Integer>();
                // The status comes back in code.mResult; null counts as -1. 200–299 and 304 give
                // result 0 and everything else gives 1, so 204 gives 0 while 404 or -1 give 1.
                int httpCode = (null != code.mResult) ? (Integer) code.mResult : -1;
                int nRet = (httpCode >= 200 && httpCode <= 299) || (httpCode == 304) ? 0 : 1;

                // An empty body is sent as a single space; the encode flag 1 matches the one
                // string value.
                outParamsTmp.add(AppUtil.isEmpty(response) ? " " : response);
                encodeParams.add(1);

                callJavaScriptHFunction(callbacks, nRet, outParamsTmp, encodeParams);
            }
        };

        // From the main thread the request moves to a worker; from any other thread it runs
        // inline, so that caller waits for the network.
        if ( AppCore.getInstance().getThreadManager().isMainThread()) {
            AppCore.getInstance().getThreadManager().runOnWorker(runNetReq);
        } else {
            runNetReq.run();
        }
        return 0;
    }

    /**
     * Shows the login dialog only when no access token exists and returns 0 at once; the dialog's
     * outcome is not reported back to script.
     */
    int loginWithUIImp(AppParams params, AppParams outParams) {
        String token = ZalteroAccountModule.getInstance().getAccessToken();

        if (AppUtil.isEmpty(token)) {
            AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = AppCore.getInstance().getReadModule().getHost().getActivity();
                    if (null == activity) {
                        // Without a reader activity the home module's activity is used; with
                        // neither, no dialog is shown.
                        activity = AppCore.getInstance().getHomeModule().getActivity();
                    }
                    if (null != activity) {
                        ZalteroAccountModule.getInstance().showLoginDialog(activity, new TaggedResultAdapter() {
                            @Override
                            public void onResult(boolean success, Object result, Object tag1, Object tag2) {
                                handleResult(success, (Void) result, (Void) tag1, (Void) tag2);
                            }

                            public void handleResult(boolean success, Void result, Void tag1, Void tag2) {
                            }
                        });
                    }
                }
            });
        }
        return 0;
    }

    /**
     * Always reports 1 when a token already exists. Otherwise it shows the login dialog and, off
     * the main thread, waits until the dialog reports or no activity is found, then checks the
     * token again.
     */
    int checkLoginImp(AppParams params, AppParams outParams) {
        String token = ZalteroAccountModule.getInstance().getAccessToken();

        boolean bLogin = true;
        if (AppUtil.isEmpty(token)) {
            final SignalLatch latch = new SignalLatch();
            AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (AppCore.getInstance().getReadModule().getHost().getActivity() == null) {
                        latch.countDown();
                        return;
                    }
                    ZalteroAccountModule.getInstance().showLoginDialog(AppCore.getInstance().getReadModule().getHost().getActivity(), new TaggedResultAdapter() {
                        @Override
                        public void onResult(boolean success, Object result, Object tag1, Object tag2) {
                            handleResult(success, (Void) result, (Void) tag1, (Void) tag2);
                        }

                        public void handleResult(boolean success, Void result, Void tag1, Void tag2) {
                            latch.countDown();
                        }
                    });
                }
            });
            // The main thread cannot wait, because the dialog needs that thread; there the token
            // is checked at once, before the dialog can finish.
            if (!AppCore.getInstance().getThreadManager().isMainThread()) {
                latch.await();
            }
            bLogin = AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken()) ? false : true;
        }

        outParams.setValue(0, (bLogin ? 1 : 0));
        return 0;
    }

    /**
     * Looks up message key slot 2 with arguments slot 3 in the plugin named by slot 1; the plugin
     * must be registered, because its path is read without a null check.
     */
    int getMessageImp(AppParams params, AppParams outParams) {
        String pluginId = (String) params.getValue(1);
        String key = (String) params.getValue(2);
        ArrayList<String> args = (ArrayList<String>) params.getValue(3);

        PluginItem jscItem = getPlugin(pluginId);
        String result = mStringParser.loadMessage(jscItem.path, key, args);
        outParams.setValue(0, result);
        return 0;
    }

    int getDeviceKeyImp(AppParams params, AppParams outParams) {
        String key = AnnotJsBridge.buildDeviceInfo();
        outParams.setValue(0, key);
        return 0;
    }

    /**
     * Sends the annotation's XML to callback slot 3 with code 0. A missing document or a failed
     * page load sends "", while a page that loads without that annotation sends no callback at
     * all.
     */
    int exportAnnotToXFDFImp(AppParams params, AppParams outParams) {
        final int pageIndex = (Integer) params.getValue(1);
        final String annotId = (String) params.getValue(2);
        final int callbackId = (Integer) params.getValue(3);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable(){
            @Override
            public void run() {
                if ( !mModuleInited )
                    return;
                final ArrayList<Integer> callbacks = new ArrayList<Integer>();
                final ArrayList<Object>  encodeParams = new ArrayList<Object>();
                final ArrayList<Integer> type = new ArrayList<Integer>();
                DM_Document document = AppCore.getInstance().getReadModule().getReaderView().getDocument();
                if (document == null) {
                    callbacks.add(callbackId);
                    encodeParams.add("");
                    type.add(1);
                    callJavaScriptHFunction(callbacks, 0, encodeParams, type);
                    return;
                }

                document.getPage(pageIndex, false, new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean success, Object result, Object tag1, Object tag2) {
                        handleResult(success, (DM_Page) result, (Void) tag1, (Void) tag2);
                    }

                    public void handleResult(boolean success, DM_Page result, Void tag1, Void tag2) {
                        if (success) {
                            DM_Annot annot = result.getAnnot(annotId);

                            if (annot != null) {
                                String str = AnnotJsBridge.exportAnnotXml(annot);
                                callbacks.add(callbackId);
                                encodeParams.add(str != null ? str : "");
                                type.add(1);
                                callJavaScriptHFunction(callbacks, 0, encodeParams, type);
                            }
                        } else {
                            callbacks.add(callbackId);
                            encodeParams.add("");
                            type.add(1);
                            callJavaScriptHFunction(callbacks, 0, encodeParams, type);
                        }
                    }
                });
            }
        });
        return 0;
    }

    /**
     * Only wrappers with a page index of 0 or more and a non-empty NM and type are kept; a newer
     * wrapper with the same NM replaces the older one and moves to the end.
     */
    void addAnnotContentToList(AnnotJsBridge.AnnotWrapper wrapper) {
        if (wrapper.getPageIndex() >= 0) {
            if (!AppUtil.isEmpty(wrapper.getNM()) && !AppUtil.isEmpty(wrapper.getType()))
            {
                for (int i = 0; i < mAnnotContentList.size(); i++ ) {
                    if (AppUtil.isEqualText(mAnnotContentList.get(i).getNM(), wrapper.getNM())) {
                        mAnnotContentList.remove(i);
                        break;
                    }
                }

                mAnnotContentList.add(wrapper);
            }
        }
    }

    /**
     * Attaches every pending wrapper whose replyTo equals this annotation's NM. They are taken out
     * of the pending list before attaching, so the recursive call below cannot attach them twice;
     * one that fails to attach is dropped, not put back.
     */
    void addReplyAnnots(DM_Annot annot) {
        final ArrayList<AnnotJsBridge.AnnotWrapper> torm = new ArrayList<AnnotJsBridge.AnnotWrapper>();
        for (int i = 0; i < mAnnotContentList.size(); i++ ) {
            String replyTo = mAnnotContentList.get(i).getReplyTo();
            if (AppUtil.isEqualText(replyTo, annot.getNM())) {
                torm.add(mAnnotContentList.get(i));
            }
        }

        mAnnotContentList.removeAll(torm);

        for (int i = 0; i < torm.size(); i++ ) {
            AnnotJsBridge.attachAnnot(torm.get(i), new TaggedResultAdapter() {
                @Override
                public void onResult(boolean success, Object result, Object data, Object tag2) {
                    handleResult(success, (DM_Annot) result, (AnnotJsBridge.AnnotWrapper) data, (Void) tag2);
                }

                public void handleResult(boolean success, DM_Annot result, AnnotJsBridge.AnnotWrapper data, Void tag2) {
                    if (success && result != null) {
                        // Recursion walks reply chains: once A exists, B replying to A is
                        // attached, and B's success then attaches C replying to B.
                        addReplyAnnots(result);
                    }
                }
            });
        }
    }

    /**
     * Slot 1 holds the XFDF, slot 2 the creator id and slot 3 a display flag (non-zero to
     * display). The wrapper comes back synchronously for the output slots, while creation finishes
     * in the callback.
     */
    int importAnnotFromXFDFImp(AppParams params, AppParams outParams) {
        final String xfdf    	 	= (String) params.getValue(1);
        final String idOfCreator 	= (String) params.getValue(2);
        boolean     bDisplay   	 	= (((Integer) params.getValue(3)).intValue() != 0);

        AnnotJsBridge.AnnotWrapper wrapper = AnnotJsBridge.createAnnot(xfdf, idOfCreator, bDisplay, new TaggedResultAdapter() {
            @Override
            public void onResult(boolean success, Object result, Object data, Object tag2) {
                handleResult(success, (DM_Annot) result, (AnnotJsBridge.AnnotWrapper) data, (Void) tag2);
            }

            public void handleResult(boolean success, final DM_Annot result, AnnotJsBridge.AnnotWrapper data, Void tag2) {
                if ( !mModuleInited )
                    return;
                // On success the creator id is set, the page view is refreshed on the main thread
                // and pending replies to this annotation are attached; on failure the wrapper is
                // kept so a later parent can pick it up.
                if (success) {
                    result.setCuserId(idOfCreator);
                    AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable(){
                        @Override
                        public void run() {
                            int pageIndex = result.getPage().getPageIndex();
                            PageView pv = mDocViewer.getPageView(pageIndex);
                            if (pv != null) {
                                // The cast selects the Rect overload of updateBounds.
                                pv.updateBounds((Rect) null);
                            }
                        }
                    });
                    addReplyAnnots(result);
                } else {
                    if (data != null)
                        addAnnotContentToList(data);
                }
            }
        });

        // A null wrapper returns 4 with placeholder outputs, so script always gets all four slots.
        int res = 0;
        if (wrapper != null) {
            outParams.setValue(0, wrapper.getPageIndex());
            outParams.setValue(1, wrapper.getNM());
            outParams.setValue(2, AnnotJsBridge.normalizeAnnotType(wrapper));
            outParams.setValue(3, AnnotJsBridge.resolveAnnotType(wrapper));
        } else {
            res = 4;
            outParams.setValue(0, 0);
            outParams.setValue(1, "");
            outParams.setValue(2, "");
            outParams.setValue(3, "");
        }

        return res;
    }

    /**
     * Index-aligned lists: slot 1 group names, 4 item names, 5 labels, 6 button types, 7 plugin
     * ids; the loop length comes from the item names, so the other lists must be at least as long.
     */
    int addToolButtonsImp(AppParams params, AppParams outParams) {
        final ArrayList<String> cbCallbackId = (ArrayList<String>) params.getValue(1);
        final ArrayList<String> cbTitle = (ArrayList<String>) params.getValue(4);
        final ArrayList<String> cbCreateToolButtons = (ArrayList<String>) params.getValue(5);
        final ArrayList<Integer> cbColor = (ArrayList<Integer>) params.getValue(6);
        final ArrayList<String> cbPluginIds = (ArrayList<String>) params.getValue(7);

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;

                for (int i = 0; i < cbTitle.size(); i++) {
                    String groupName = cbCallbackId.get(i);

                    ToolButtonGroup group = getToolButtonGroup(groupName);
                    if (group == null) {
                        group = new ToolButtonGroup();
                        group.name = groupName;
                        mToolButtonGroupList.add(group);
                    }

                    // A title already in its group is skipped, so repeated registration adds
                    // nothing and keeps the first button's label and plugin.
                    if (null == group.findButton(cbTitle.get(i))) {
                        final ToolButton button = new ToolButton();
                        button.pluginName = cbPluginIds.get(i);
                        button.itemName = cbTitle.get(i);
                        String label = cbCreateToolButtons.get(i);

                        // The label is resolved through the owning plugin's message table; the
                        // plugin must be registered, because its path is read directly.
                        PluginItem plugin = getPlugin(cbPluginIds.get(i));
                        String path = plugin.path;
                        button.label = mStringParser.resolveMessage(path, label, null);
                        button.type = cbColor.get(i);

                        if (false == group.addButton(button)) {
                            continue;
                        }

                        addButtonToMoreMenu(group, button);
                    }
                }
            }
        });

        return 0;
    }

    /**
     * Same layout as addToolButtonsImp plus icon urls in slot 7, with plugin ids moved to slot 8.
     * Icons are decoded on the calling thread, so the main-thread step only builds views.
     */
    int addExtToolButtonsImp(AppParams params, AppParams outParams) {
        final ArrayList<String> cbCallbackId = (ArrayList<String>) params.getValue(1);
        final ArrayList<String> cbTitle  = (ArrayList<String>) params.getValue(4);
        final ArrayList<String> cbCreateToolButtons  = (ArrayList<String>) params.getValue(5);
        final ArrayList<Integer> cbColor  = (ArrayList<Integer>) params.getValue(6);
        final ArrayList<String> cbIcons = (ArrayList<String>) params.getValue(7);
        final ArrayList<String> cbPluginIds = (ArrayList<String>) params.getValue(8);

        final ArrayList<BitmapDrawable> normalIcons = new ArrayList<BitmapDrawable>();
        final ArrayList<BitmapDrawable> pressedIcons = new ArrayList<BitmapDrawable>();
        for (int i = 0; i < cbIcons.size(); i++) {
            PluginItem plugin = getPlugin(cbPluginIds.get(i));
            String path = plugin.path;
            String iconUrl = AnnotJsBridge.resolveRelativeUrl(cbIcons.get(i), path, false);
            // The normal icon comes from the android-suffixed url and the pressed icon from the
            // pad-suffixed url of the same resolved icon.
            normalIcons.add(AnnotJsBridge.loadBitmapDrawable(AnnotJsBridge.appendAndroidSuffix(iconUrl)));
            pressedIcons.add(AnnotJsBridge.loadBitmapDrawable(AnnotJsBridge.appendPadSuffix(iconUrl)));
        }

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;

                for (int i = 0; i < cbTitle.size(); i++) {
                    String groupName = cbCallbackId.get(i);

                    ToolButtonGroup group = getExtToolButtonGroup(groupName);
                    if (group == null) {
                        group = new ToolButtonGroup();
                        group.name = groupName;
                        mExtToolButtonGroupList.add(group);
                    }

                    if (null == group.findButton(cbTitle.get(i))) {
                        final ToolButton priorityButton = new ToolButton();

                        priorityButton.pluginName = cbPluginIds.get(i);
                        priorityButton.itemName = cbTitle.get(i);
                        String label = cbCreateToolButtons.get(i);

                        PluginItem plugin = getPlugin(cbPluginIds.get(i));
                        String path = plugin.path;
                        priorityButton.label = mStringParser.resolveMessage(path, label, null);
                        priorityButton.type = cbColor.get(i);
                        priorityButton.iconPath = AnnotJsBridge.resolveRelativeUrl(cbIcons.get(i), path, false);
                        // normalIcons and pressedIcons were filled in the same index order as
                        // cbIcons, so entry i belongs to item i.
                        priorityButton.normalIcon = normalIcons.get(i);
                        priorityButton.pressedIcon = pressedIcons.get(i);
                        AnnotJsBridge.setDrawableDensity(priorityButton.normalIcon);
                        AnnotJsBridge.setDrawableDensity(priorityButton.pressedIcon);

                        if (false == group.addButton(priorityButton)) {
                            continue;
                        }

                        addButtonToExtToolbar(group, priorityButton);
                    }
                }
            }
        });

        return 0;
    }

    /**
     * Reaches only more-menu buttons; an unknown group, button, menu group or menu item ends
     * quietly. A non-zero flag enables the menu item and zero disables it.
     */
    int enableToolButtonImp(AppParams params, AppParams outParams) {
        final String groupName = (String) params.getValue(1);
        final String itemName = (String) params.getValue(2);
        final int enable = (Integer) params.getValue(3);

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                ToolButtonGroup group = getToolButtonGroup(groupName);
                if (group == null) {
                    return;
                }

                ToolButton button = group.findButton(itemName);
                if (button == null) {
                    return;
                }

                MenuGroupItem groupItem = AppCore.getInstance().getReadModule().getHost().getMenuManager().findGroup(group.getMenuId());
                if (groupItem == null) {
                    return;
                }

                MenuButton menuItem = groupItem.findButton(button.getIndex());
                if (menuItem == null) {
                    return;
                }

                menuItem.setEnabledState(enable != 0);
            }
        });

        return 0;
    }

    /**
     * Works in two passes over index-aligned lists (slot 1 categories, 2 items, 3 enable, 4
     * visible, 5 icons). The calling thread checks every pair and returns 10 at the first unknown
     * one before any change, and decodes only icons whose url differs from the current one.
     */
    int setMobileExtToolButtonPropertiesImp(AppParams params, AppParams outParams) {
        final ArrayList<String> cbCategoryName = (ArrayList<String>) params.getValue(1);
        final ArrayList<String> cbItemName  = (ArrayList<String>) params.getValue(2);
        final ArrayList<Integer> cbEnable  = (ArrayList<Integer>) params.getValue(3);
        final ArrayList<Integer> cbVisible  = (ArrayList<Integer>) params.getValue(4);
        final ArrayList<String> cbIcons = (ArrayList<String>) params.getValue(5);

        final ArrayList<BitmapDrawable> normalIcons = new ArrayList<BitmapDrawable>();
        final ArrayList<BitmapDrawable> pressedIcons = new ArrayList<BitmapDrawable>();
        for (int i = 0; i < cbItemName.size(); i++) {
            final ToolButtonGroup group = getExtToolButtonGroup(cbCategoryName.get(i));
            if (null == group) {
                return 10;
            }

            final ToolButton button = group.findButton(cbItemName.get(i));
            if (null == button) {
                return 10;
            }

            String iconFile = cbIcons.get(i);
            if (!AppUtil.isEmpty(iconFile)) {
                PluginItem plugin = getPlugin(button.pluginName);
                String iconUrl = AnnotJsBridge.resolveRelativeUrl(iconFile, plugin.path, false);
                if (AppUtil.isEmpty(iconUrl) || AppUtil.isEqualText(iconUrl, button.iconPath)) {
                    // null placeholders keep the icon lists aligned with item indexes, so the
                    // main-thread pass can use get(i) for every item.
                    normalIcons.add(null);
                    pressedIcons.add(null);
                    continue;
                }

                BitmapDrawable normal = AnnotJsBridge.loadBitmapDrawable(AnnotJsBridge.appendAndroidSuffix(iconUrl));
                BitmapDrawable pad = AnnotJsBridge.loadBitmapDrawable(AnnotJsBridge.appendPadSuffix(iconUrl));
                normalIcons.add(normal);
                pressedIcons.add(pad);
            } else {
                normalIcons.add(null);
                pressedIcons.add(null);
            }
        }

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;

                for (int i = 0; i < cbItemName.size(); i++) {
                    String categoryName = cbCategoryName.get(i);
                    ToolButtonGroup group = getExtToolButtonGroup(categoryName);
                    if (group == null) {
                        return;
                    }

                    ToolButton button = group.findButton(cbItemName.get(i));
                    if (button == null) {
                        return;
                    }

                    Integer enable = cbEnable.get(i);
                    // A null or -1 entry leaves the state unchanged; 0 disables and any other
                    // value enables. For example enable [1, -1] with visible [-1, 0] enables the
                    // first button and only hides the second.
                    if (enable != null && enable != -1) {
                        // Extra-toolbar buttons get their imageView in addButtonToExtToolbar,
                        // which runs when they are added to a group.
                        button.imageView.setEnabled(enable != 0);
                        button.imageView.setClickable(enable != 0);

                        if (!button.imageView.isEnabled()) {
                            new ColorMatrixColorFilter(new float[]{
                                    1, 0, 0, 0, -50,
                                    0, 1, 0, 0, -50,
                                    0, 0, 1, 0, -50,
                                    0, 0, 0, 1, 0});
                        }
                    }

                    Integer visible = cbVisible.get(i);
                    if (visible != null && visible != -1) {
                        button.imageView.setVisibility(visible != 0 ? View.VISIBLE : View.GONE);
                    }

                    String iconFile = cbIcons.get(i);
                    if (!AppUtil.isEmpty(iconFile)) {
                        PluginItem plugin = getPlugin(button.pluginName);
                        String iconUrl = AnnotJsBridge.resolveRelativeUrl(iconFile, plugin.path, false);
                        // The same url comparison as in the first pass, so updateIcons is called
                        // only when preloaded icons exist for this index.
                        if (!AppUtil.isEmpty(iconUrl) && !AppUtil.isEqualText(iconUrl, button.iconPath)) {
                            button.updateIcons(iconUrl, normalIcons.get(i), pressedIcons.get(i));
                        }
                    }
                }

                // Relays the toolbar and re-applies the current read mode so size or visibility
                // changes take effect, as addButtonToExtToolbar does.
                mRead.getHost().getExtToolbar().requestLayout();
                mRead.setReadMode(mRead.getReadMode());
            }
        });

        return 0;
    }

    /**
     * Any open panel is hidden first. "Connect", "Protect" and "Form" make sure the toolbar is
     * shown, "Comment" switches to read mode 4, and any other name only hides the panel.
     */
    int activateCategoryImp(AppParams params, AppParams outParams) {
        final String category = (String) params.getValue(1);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                if (mRead.getHost().isPanelShowing()) {
                    mRead.getHost().hidePanel();
                }
                switch (category) {
                    case "Connect":
                    case "Protect":
                    case "Form":
                        if (!mRead.getHost().isToolBarShown()) {
                            mRead.getHost().showToolBar();
                        }
                        break;
                    case "Comment":
                        if (mRead.getReadMode() != 4) {
                            mRead.setReadMode(4);
                        }
                        break;
                }
            }
        });
        return 0;
    }

    int opencPDFWebPageImp(AppParams params, AppParams outParams) {
        final String homeUrl = (String) params.getValue(1);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                if (mRead.getReaderView().getDocument() != null) {
                    mRead.getReaderView().getDocument().getCpdfDocId();
                }

                // The bridge is created before the dialog and then given it, so script running in
                // the page can reach the dialog; the title is a single space.
                BrowserJsBridge jsb = new BrowserJsBridge();
                jsb.setDialog(AnnotJsBridge.showHomepageDialog(" ", homeUrl, jsb));
            }
        });
        return 0;
    }

    /**
     * Slot 0 is 2 when the shown document's display name equals the requested path and 1
     * otherwise; the comparison uses displayName, not a full file path.
     */
    int openDocImp(AppParams params, AppParams outParams) {
        final String path = (String) params.getValue(1);
        if (mDocViewer.getDocument() != null && AppUtil.isEqualText(path, mDocViewer.getDocument().getFileDescriptor().displayName)) {
            outParams.setValue(0, 2);
        } else {
            outParams.setValue(0, 1);
        }
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if (mRead.getHost().isPanelShowing()) {
                    mRead.getHost().hidePanel();
                }
                if (mDocViewer.getDocument() == null
                        || !AppUtil.isEqualText(path, mDocViewer.getDocument().getFileDescriptor().displayName)) {
                    // Opens through the home module only when the document is not already shown,
                    // so a repeated request just hides the panel.
                    AppCore.getInstance().getHomeModule().openDocument(path, true);
                }
                if (mCloseRunnable != null) {
                    mCloseRunnable.cancelled = true;
                }
            }
        });
        // Cancelled on the calling thread too, so a delayed close that fires before the posted
        // runnable does not close the document being reopened.
        if (mCloseRunnable != null) {
            mCloseRunnable.cancelled = true;
        }
        return 0;
    }

    /**
     * Instead of closing now, schedules a close 120000 ms (two minutes) later; a newer request
     * replaces the older one, and openDocImp can cancel it.
     */
    int closeDocImp(AppParams params, AppParams outParams) {
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if (mDocViewer.getDocument() == null) {
                    return;
                }
                if (mRead.getHost().isPanelShowing()) {
                    mRead.getHost().hidePanel();
                }
                if (mCloseRunnable != null) {
                    mCloseRunnable.cancelled = true;
                }
                mCloseRunnable = new CloseDocTask();
                // The file id is captured now, so if another document is shown when the timer
                // fires, CloseDocTask leaves it open.
                mCloseRunnable.fileId = mDocViewer.getDocument().getFileId();
                AppCore.getInstance().getThreadManager().getMainHandler().postDelayed(mCloseRunnable, 120000L);
            }
        });
        return 0;
    }

    /**
     * Slot 7 names the plugin whose messages resolve the title from slot 4; slots 1, 2, 3, 5 and 6
     * go to addPin unchanged.
     */
    int registerPinToolImp(AppParams params, AppParams outParams) {
        final String cb_arg1 = (String) params.getValue(1);
        final Integer cb_arg2 = (Integer) params.getValue(2);
        final String cb_arg3 = (String) params.getValue(3);
        final String cb_arg4 = (String) params.getValue(4);
        final String cb_arg5 = (String) params.getValue(5);
        final String cb_arg6 = (String) params.getValue(6);
        final String cb_arg7 = (String) params.getValue(7);

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                String title = cb_arg4;
                PluginItem pluginItem = getPlugin(cb_arg7);
                String path = pluginItem.path;
                title = mStringParser.resolveMessage(path, title, null);
                mPinToolMgr.addPin(cb_arg1, cb_arg2.intValue(), cb_arg3, title, cb_arg5, cb_arg6);
            }
        });
        return 0;
    }

    /**
     * Forwards to updatePreCreatePin; the Integer and Float arguments are unboxed, so none of
     * slots 3 to 5 may be null.
     */
    int createPinImp(AppParams params, AppParams outParams) {
        final String cb_arg1 = (String) params.getValue(1);
        final String cb_arg2 = (String) params.getValue(2);
        final Integer cb_arg3 = (Integer) params.getValue(3);
        final Float cb_arg4 = (Float) params.getValue(4);
        final Float cb_arg5 = (Float) params.getValue(5);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                mPinToolMgr.updatePreCreatePin(cb_arg1, cb_arg2, cb_arg3.intValue(), cb_arg4.floatValue(), cb_arg5.floatValue());
            }
        });
        return 0;
    }

    /**
     * Forwards to updateUnActivePin with the same argument layout as createPinImp.
     */
    int activePinImp(AppParams params, AppParams outParams) {
        final String cb_arg1 = (String) params.getValue(1);
        final String cb_arg2 = (String) params.getValue(2);
        final Integer cb_arg3 = (Integer) params.getValue(3);
        final Float cb_arg4 = (Float) params.getValue(4);
        final Float cb_arg5 = (Float) params.getValue(5);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                mPinToolMgr.updateUnActivePin(cb_arg1, cb_arg2, cb_arg3.intValue(), cb_arg4.floatValue(), cb_arg5.floatValue());
            }
        });
        return 0;
    }

    /**
     * Forwards to updateActivePin with the same argument layout as createPinImp.
     */
    int deletePinImp(AppParams params, AppParams outParams) {
        final String cb_arg1 = (String) params.getValue(1);
        final String cb_arg2 = (String) params.getValue(2);
        final Integer cb_arg3 = (Integer) params.getValue(3);
        final Float cb_arg4 = (Float) params.getValue(4);
        final Float cb_arg5 = (Float) params.getValue(5);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                mPinToolMgr.updateActivePin(cb_arg1, cb_arg2, cb_arg3.intValue(), cb_arg4.floatValue(), cb_arg5.floatValue());
            }
        });
        return 0;
    }

    /**
     * The bytes go in output slot 1, not slot 0; the result is 1 when the asset could not be read.
     */
    private int getWrapperDataImp(AppParams params, AppParams outParams) {
        byte[] data = getWrapperData();
        outParams.setValue(1, data);
        if (data != null) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Reads the whole asset in 8 KB chunks into memory; both streams are closed in finally, and
     * any exception yields null.
     */
    private byte[] getWrapperData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            Context context = AppCore.getInstance().getAppContext();
            InputStream ins = context.getAssets().open("cpdf_wrapper");
            try {
                byte[] buf = new byte[8192];
                int readed = 0;
                while ((readed = ins.read(buf)) != -1) {
                    baos.write(buf, 0, readed);
                }
                baos.flush();
                return baos.toByteArray();
            } finally {
                ins.close();
                baos.close();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + this.getClass() + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The Boolean is passed as given; nothing happens when no document is shown.
     */
    private int setReviewTypeImp(AppParams params, AppParams outParams) {
        final Boolean arg = (Boolean) params.getValue(1);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                DM_Document document = mDocViewer.getDocument();
                if (document != null) {
                    document.setCpdfReviewType(arg);
                }
            }
        });

        return 0;
    }

    int isOfflineExpireImp(AppParams params, AppParams outParams) {
        return AnnotJsBridge.applyOfflineExpiry(params, outParams);
    }

    /**
     * Builds only the query part, docId and access-token, without url-encoding either value. Off
     * the main thread the caller waits until the dialog counts the latch down or no activity is
     * found; it returns 0 either way.
     */
    int requestPermissionImp(AppParams params, AppParams outParams) {
        final String fileId = (String) params.getValue(1);
        ZalteroAccountModule moduleAccount = ZalteroAccountModule.getInstance();
        TextBuilder url = new TextBuilder();
        url.appendText("?docId=").appendText(fileId);
        url.appendText("&access-token=").appendText(moduleAccount.getAccessToken());
        final String inputUrl = url.toString();

        final SignalLatch latch = new SignalLatch();
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (AppCore.getInstance().getReadModule().getHost().getActivity() == null) {
                    latch.countDown();
                    return;
                }
                RequestPermissionDialog dlg = new RequestPermissionDialog(AppCore.getInstance().getReadModule().getHost().getActivity(), inputUrl,
                        fileId, latch);
                dlg.show();
            }
        });
        if (!AppCore.getInstance().getThreadManager().isMainThread()) {
            latch.await();
        }
        return 0;
    }

    int updateACLImp(AppParams params, AppParams outParams) {
        String acl = (String) params.getValue(1);
        // Event 105 always reports a security change and reloads the shown document's own
        // descriptor, or null when no document is shown.
        final DM_Event mEvent = new DM_Event() {
            @Override
            public DocumentSettings reloadFileDescriptor() {
                if (mDocViewer.getDocument() == null) {
                    return null;
                }

                return mDocViewer.getDocument().getFileDescriptor();
            }

            @Override
            public boolean isModifySecurity() {
                return true;
            }
        };
        mEvent.mType = 105;
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleJniEvent(mEvent, mDocViewer.getDocument(), null);
            }
        });
        return 0;
    }

    /**
     * Tracking settings parsed from slot 1 go straight into outParams; the result is 0 whatever
     * the parser finds.
     */
    int parseDrmAclImp(AppParams params, AppParams outParams) {
        String acl = (String) params.getValue(1);
        mStringParser.parseTrackingSettings(acl, outParams);
        return 0;
    }

    int parseEncryptionDictInfoImp(AppParams params, AppParams outParams) {
        String jsonString = (String) params.getValue(1);
        return mStringParser.parseTypeAndPassword(jsonString, outParams);
    }

    int parseOfflineInfoImp(AppParams params, AppParams outParams) {
        String data = (String) params.getValue(1);
        return mStringParser.parseOfflinePolicy(data, outParams);
    }

    /**
     * Loads the page asynchronously and then removes the annotation by id; script gets no result,
     * and a failed page load does nothing.
     */
    int deleteAnnotImp(AppParams params, AppParams outParams) {
        final int pageIndex = (Integer) params.getValue(1);
        final String annotId = (String) params.getValue(2);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if ( !mModuleInited )
                    return;
                if (mDocViewer.getDocument() == null) {
                    return;
                }

                mDocViewer.getDocument().getPage(pageIndex, false, new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean success, Object page, Object tag1, Object tag2) {
                        handleResult(success, (DM_Page) page, (Void) tag1, (Void) tag2);
                    }

                    public void handleResult(boolean success, final DM_Page page, Void tag1, Void tag2) {
                        if (success) {
                            page.removeAnnot(annotId, false, false, new DM_Event.EventCallback() {
                                @Override
                                public void onEvent(DM_Event event, boolean result, int error, DM_Page attachTo) {

                                }
                            }, null);
                        }
                    }
                });
            }
        });

        return 0;
    }

    /**
     * Hides any open panel before jumping, so the annotation is not covered.
     */
    int goToAnnotImp(AppParams params, AppParams outParams) {
        final int pageIndex = (Integer) params.getValue(1);
        final String annotId = (String) params.getValue(2);
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                if (mDocViewer.getDocument() == null) {
                    return;
                }

                if (mRead.getHost().isPanelShowing()) {
                    mRead.getHost().hidePanel();
                }

                mDocViewer.getDocument().jumpToAnnot(pageIndex, annotId);
            }
        });
        return 0;
    }

    /**
     * Two text columns keyed by the document display name and the plugin name;
     * getFocuesedDocFromDb reads them from cursor positions 1 and 2, not 0.
     */
    void createFocusedDocTable() {
        ArrayList<DbColumn> columns = new ArrayList<DbColumn>();
        columns.add(new DbColumn("focused_doc_path", "VARCHAR"));
        columns.add(new DbColumn("focused_plugin_name", "VARCHAR"));
        AppCore.getInstance().getDatabaseHelper().createTable("plugin_focused_doc_table", columns);
    }

    /**
     * Creates the table on first use and appends each stored row to the two lists in row order, so
     * entry i of listPath goes with entry i of listPluginName.
     */
    void getFocuesedDocFromDb(ArrayList<String> listPath, ArrayList<String> listPluginName) {
        synchronized (AppCore.getInstance().getDatabaseHelper()) {
            boolean tableExist = AppCore.getInstance().getDatabaseHelper().tableExists("plugin_focused_doc_table");
            if (!tableExist) {
                createFocusedDocTable();
            }
            Cursor cursor = AppCore.getInstance().getDatabaseHelper().query("plugin_focused_doc_table", null, null, null, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    String path = cursor.getString(1);
                    String pluginName = cursor.getString(2);
                    listPath.add(path);
                    listPluginName.add(pluginName);
                }
            }
            cursor.close();
        }
    }

    /**
     * Stores a (display name, plugin) pair unless that exact pair already exists, so calling it
     * again for the same document and plugin adds no row.
     */
    void writeFocusedDocToDb(DM_Document document, String pluginName) {
        String path = document.getFileDescriptor().displayName;

        ArrayList<String> listPath = new ArrayList<String>();
        ArrayList<String> listPluginName = new ArrayList<String>();
        getFocuesedDocFromDb(listPath, listPluginName);

        for (int i = 0; i < listPath.size(); i++) {
            if (AppUtil.isEqualText(path, listPath.get(i)) && AppUtil.isEqualText(pluginName, listPluginName.get(i))) {
                return;
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("focused_doc_path", path);
        cv.put("focused_plugin_name", pluginName);

        synchronized (AppCore.getInstance().getDatabaseHelper()) {
            AppCore.getInstance().getDatabaseHelper().insert("plugin_focused_doc_table", cv);
        }
    }

    /**
     * Records the shown document for the plugin in slot 1; nothing is stored when no document is
     * shown.
     */
    int addFocusedDocImp(AppParams params, AppParams outParams) {
        final String pluginName = (String) params.getValue(1);

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                if (mDocViewer.getDocument() == null) {
                    return;
                }

                writeFocusedDocToDb(mDocViewer.getDocument(), pluginName);
            }
        });
        return 0;
    }

    /**
     * parseMailParams writes into the caller's own outParams, and slots 1 to 6 are read back from
     * there; the callback in slot 2 gets "true" on success and "" otherwise, always with code 0.
     */
    int sendEmailImp(AppParams params, AppParams outParams) {
        final String emailStr = (String) params.getValue(1);
        final Integer callbackId = (Integer) params.getValue(2);
        mStringParser.parseMailParams(emailStr, outParams);

        final String mailTo = (String) outParams.getValue(1);
        final String mailCc = (String) outParams.getValue(2);
        final String subject = (String) outParams.getValue(3);
        final String textContent = (String) outParams.getValue(4);
        final String attachmentPath = (String) outParams.getValue(5);
        final String attachmentTitle = (String) outParams.getValue(6);

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                if (mDocViewer.getDocument() == null) {
                    return;
                }

                AppCore.getInstance().getShareManager().sendEmail(mRead.getHost().getActivity(), null, mailTo, mailCc, null, subject, textContent, false, new MediaScanner.NoOpShareCallback() {
                    @Override
                    public void result(boolean succeeded) {
                        final ArrayList<Integer> callbacks = new ArrayList<Integer>();
                        final ArrayList<Object> encodeParams = new ArrayList<Object>();
                        final ArrayList<Integer> type = new ArrayList<Integer>();
                        callbacks.add(callbackId);
                        if (succeeded) {
                            encodeParams.add("true");
                        } else {
                            encodeParams.add("");
                        }
                        type.add(1);
                        callJavaScriptHFunction(callbacks, 0, encodeParams, type);
                    }
                });
            }
        });

        return 0;
    }

    /**
     * The dialog id is taken and returned before posting. If no html view has this store id, that
     * id refers to no dialog, and closeDialogImp for it does nothing.
     */
    int execHtmlDialogImp(AppParams params, AppParams outParams) {
        final String titlename = (String) params.getValue(1);
        final int width = (Integer) params.getValue(2);
        final int height = (Integer) params.getValue(3);
        final int storeId = (Integer) params.getValue(4);
        final int dialogId = mDialogCounter++;

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                JSCoreHtmlView view = getHtmlView(storeId);
                if (view != null) {
                    // Reloads the view's stored source each time a dialog opens, so the dialog
                    // starts from a fresh page.
                    view.loadUrl(view.htmlSource);
                    JSCoreBaseView dialog = new JSCoreBaseView(mRead.getHost().getActivity());
                    dialog.viewIndex = dialogId;
                    dialog.setContentView(view);

                    dialog.setTitle(titlename);
                    dialog.setPosition(8);
                    AppCore.getInstance().getDialogManager().showDialog(dialog, null);

                    // Tracked so closeDialogImp can find it by viewIndex.
                    mDialogList.add(dialog);
                }
            }
        });
        outParams.setValue(0, dialogId);
        return 0;

    }

    /**
     * Dismisses the dialog if it is still showing and detaches its content view before forgetting
     * it, so the html view is free to be reused.
     */
    int closeDialogImp(AppParams params, AppParams outParams) {
        final Integer did = (Integer) params.getValue(1);

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                for (int i = 0; i < mDialogList.size(); i++)
                    if (mDialogList.get(i).viewIndex == did) {
                        if (mDialogList.get(i).isShowing()) {
                            mDialogList.get(i).dismiss();
                        }
                        mDialogList.get(i).setContentView(null);
                        mDialogList.remove(i);
                        break;
                    }
            }
        });
        return 0;
    }

    /**
     * Slot 1 holds the view id, 2 the function name, 3 the argument text and 4 a sync flag; with
     * sync true the script runs on the calling thread, otherwise on the main thread.
     */
    int callHtmlViewJScriptImp(AppParams params, AppParams outParams) {
        final int storeId = (Integer) params.getValue(1);
        final String funcName = (String) params.getValue(2);
        final String jsonResult = (String) params.getValue(3);
        final Boolean sync = (Boolean) params.getValue(4);

        Runnable jsrun = new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                JSCoreHtmlView htmlView = getHtmlView(storeId);
                if (htmlView == null || AppUtil.isEmpty(htmlView.getUrl())) {
                    return;
                }
                if (htmlView == null || (AppUtil.isEmpty(htmlView.getUrl()) && AppUtil.isEmpty(htmlView.htmlSource))) {
                    return;
                }
                if (AppUtil.isEmpty(htmlView.getUrl())) {
                    htmlView.loadUrl(htmlView.htmlSource);

                }

                String jscript = jsonResult;
                if (jscript != null) {
                    // Backslashes are doubled before quotes are escaped; doing quotes first would
                    // double the backslash just added. For example a\b'c becomes a\\b\'c.
                    jscript = jscript.replace("\\", "\\\\");
                    jscript = jscript.replace("'", "\\'");
                }
                // A null or "undefined" argument calls the function with no arguments; otherwise
                // the escaped text is passed as one single-quoted string.
                if (jscript == null || "undefined".equals(jscript)) {
                    jscript = "javascript:" + funcName + "()" + "," + "null" + ";";
                } else {
                    jscript = "javascript:" + funcName + "(" + "'" + jscript + "'" + ")," + "null" + ";";
                }
                // Before the page has finished loading, scripts are queued in pendingScripts
                // instead of being run.
                if (htmlView.pageLoaded)
                {
                    AppLog.error("HTML", "--- ### HTJS, " + htmlView.htmlId + ", JS <<<<<<<<<--- CALL --->>>>>>>>>> HTML HtmlJScript:\n" + jscript);
                    htmlView.loadUrl(jscript);
                } else {
                    htmlView.pendingScripts.add(jscript);
                }
            }
        };

        if (sync != null && sync.booleanValue()) {
            jsrun.run();
        } else {
            AppCore.getInstance().getThreadManager().runOnMainThread(jsrun);
        }
        return 0;
    }

    /**
     * Runs on the main handler after the delay; it closes nothing once cancelled, or when the
     * shown document's file id differs from the one captured.
     */
    class CloseDocTask implements Runnable {
        String fileId;
        boolean cancelled;

        public void run() {
            if (!cancelled) {
                if (mDocViewer.getDocument() != null) {
                    if (AppUtil.isEqualText(fileId, mDocViewer.getDocument().getFileId())) {
                        mRead.closeDocument(fileId);
                    }
                }
            }
        }
    }

    /**
     * Added to each html view as "external", so page script calls these methods on a background
     * thread, not the main thread.
     */
    class JSC_JavaScriptInterface {

        JSCoreHtmlView mHtmlView;

        JSC_JavaScriptInterface(JSCoreHtmlView view) {
            mHtmlView = view;
        }

        @JavascriptInterface
        public String getPlatform() {
            return "Android";
        }

        @JavascriptInterface
        public void logout(String content) {
            AppLog.error("HTML LOG", "--- ### HTJS, HTML LOGOUT ### --- " + content);
        }

        /**
         * Serialized on the handler. It returns "" when the view is gone, expired by a plugin
         * reload, or the module or function name is empty; otherwise it sends a synchronous event
         * 100 named "module::func" and returns the text the handlers left in data slot 101010.
         */
        @JavascriptInterface
        public String DispatchFun(String module, String func, String args) {
            synchronized (JSC_ToolHandler.this) {

                if (mHtmlView == null) {
                    return "";
                }

                if (getHtmlView(mHtmlView.htmlId) == null) {
                    return "";
                }

                // For example with mHtmlViewBase at 105, a call from view 103 is refused while
                // view 106 goes through.
                if (mHtmlView.htmlId <= mHtmlViewBase) {
                    AppLog.error("HTML", "--- ### HTJS, " + mHtmlView.htmlId + ", HTML - - - >>>>>>>>> CALL - - - >>>>>>>>> JS DispatchFun \n[" + module + "::" + func + "]\nexpired dispatch, return immediately.args = " + args);
                    AppLog.warn("HTML", "--- ### HTJS, " + mHtmlView.htmlId + ", HTML <<<<<<<<< * * * CALL <<<<<<<<<< * * * JS DispatchFun \n[" + module + "::" + func + "]\nreturn = NONE");
                    return "";
                }

                AppLog.error("HTML", "--- ### HTJS, " + mHtmlView.htmlId + ", HTML - - - >>>>>>>>> CALL - - - >>>>>>>>> JS DispatchFun \n[" + module + "::" + func + "]\nargs = " + args);
                if (null == module || module.length() <= 0 || null == func || func.length() <= 0) {
                    AppLog.warn("HTML", "--- ### HTJS, " + mHtmlView.htmlId + ", HTML <<<<<<<<< * * * CALL <<<<<<<<<< * * * JS DispatchFun \n[" + module + "::" + func + "]\nreturn = NONE");
                    return "";
                }

                switch (func) {
                    case "encryptDocument":
                    case "saveOfflineCopy":
                    case "removeEncryption":
                        // For these three functions the shown document is also reported as saved,
                        // on the main thread, in addition to the dispatch below.
                        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable(){
                            @Override
                            public void run(){
                                if (!mModuleInited)
                                    return;
                                if (mDocViewer.getDocument() != null) {
                                    AppCore.getInstance().getEventManager().notifyDocSaved(mDocViewer.getDocument());
                                }
                            }
                        });
                        break;
                }

                final DM_Event mEvent = new DM_Event() {
                    @Override
                    public boolean isModifySecurity() {
                        // Slots 101 and 102 are written by updateSecurityInfoImp while this event
                        // is being dispatched, and are read back through these overrides.
                        return mDatas.getValue(101) != null ? ((Boolean) mDatas.getValue(101)).booleanValue() : false;
                    }

                    @Override
                    public DocumentSettings reloadFileDescriptor() {
                        // Returns the shown document's own descriptor, with its display name
                        // replaced when slot 102 holds a new name.
                        DocumentSettings setting = mDocViewer.getDocument().getFileDescriptor();
                        if (mDatas.getValue(102) != null) {
                            setting.displayName = (String) mDatas.getValue(102);
                        }
                        return setting;
                    }
                };
                mEvent.mType = 100;
                mEvent.mNM = module + "::" + func;
                if (mHtmlView != null) {
                    mEvent.mTag = mHtmlView.htmlId;
                }
                if (args != null) {
                    mEvent.mDatas.setValue(0, args);
                }

                // Made current before the synchronous dispatch so that updateSecurityInfoImp,
                // reached during it, writes into this event; it is not cleared afterwards, so
                // later calls write into the last dispatched event.
                mCurDispatchEvent = mEvent;
                handleJniEventSync(mEvent, mDocViewer.getDocument(), null);
                String result = (String) mEvent.mDatas.getValue(101010);
                if (result != null && result.length() > 0) {
                    AppLog.warn("HTML", "--- ### HTJS, " + mHtmlView.htmlId + ", HTML <<<<<<<<< * * * CALL <<<<<<<<< * * * JS DispatchFun \n[" + module + "::" + func + "]\nreturn = " + result);
                    return result;
                }

                AppLog.warn("HTML", "--- ### HTJS, " + mHtmlView.htmlId + ", HTML <<<<<<<<< * * * CALL <<<<<<<<<< * * * JS DispatchFun \n[" + module + "::" + func + "]\nreturn = NONE");

                return "";
            }
        }
    }

    DM_Event mCurDispatchEvent = null;
    /**
     * Slot 1 (Boolean) goes to event slot 101 and slot 2 (file name) to slot 102 of the current
     * dispatch event; it does nothing when no event has been dispatched yet.
     */
    int updateSecurityInfoImp(AppParams params, AppParams outParams) {
        Boolean cbDrmSave = (Boolean)params.getValue(1);
        String cbFilename = (String)params.getValue(2);
        if (mCurDispatchEvent != null) {
            mCurDispatchEvent.mDatas.setValue(101, cbDrmSave);
            mCurDispatchEvent.mDatas.setValue(102, cbFilename);
        }
        return 0;
    }

    /**
     * A key already showing is ignored. The chosen option index becomes the result code sent with
     * all callback ids, and only indexes from 0 to size-1 are sent; the key is freed after any
     * result.
     */
    int showBalloonImp(AppParams params, AppParams outParams) {
        final String title = (String) params.getValue(1);
        final String message = (String) params.getValue(2);
        final ArrayList<String> options = (ArrayList<String>) params.getValue(3);
        final ArrayList<Integer> callbackIds = (ArrayList<Integer>) params.getValue(4);
        final String balloonKey = (String) params.getValue(5);

        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                if (mBalloonList.contains(balloonKey)) {
                    return;
                }
                AppCore.getInstance().getNotifier().showBalloon(title, message, options, new TaggedResultAdapter() {
                    @Override
                    public void onResult(boolean success, Object result, Object tag1, Object tag2) {
                        handleResult(success, (Integer) result, (Void) tag1, (Void) tag2);
                    }

                    public void handleResult(boolean success, Integer result, Void tag1, Void tag2) {
                        if (success && result >= 0 && result < callbackIds.size()) {
                            callJavaScriptHFunction(callbackIds, result, null, null);
                        }
                        mBalloonList.remove(balloonKey);
                    }
                });
                // Added after the balloon is requested; both this and the removal run on the main
                // thread, so the key check cannot race.
                mBalloonList.add(balloonKey);
            }
        });

        return 0;
    }

    /**
     * The view id is taken before posting and returned in slot 0. The view stores the fully
     * resolved url as htmlSource but does not load it until a dialog or a script call needs it; a
     * missing activity or plugin registers no view.
     */
    int loadHtmlViewImp(AppParams params, AppParams outParams) {
        final String cbUrl = (String) params.getValue(1);
        final String pluginId = (String) params.getValue(2);

        AppLog.debug("HTML", "--- ### load html view - loadHtmlViewImp 111 ### --- " + pluginId);
        final int viewId = ++mHtmlViewCounter;
        AppCore.getInstance().getThreadManager().runOnMainThread(new Runnable() {
            public void run() {
                if ( !mModuleInited )
                    return;
                if (mRead.getHost().getActivity() == null) {
                    return;
                }

                PluginItem pluginItem = getPlugin(pluginId);
                if (pluginItem == null) {
                    return;
                }
                String path = pluginItem.path;

                String fullPath = AnnotJsBridge.resolveRelativeUrl(cbUrl, path, true);
                JSCoreHtmlView jscHtmlView = new JSCoreHtmlView(mRead.getHost().getActivity());
                jscHtmlView.htmlId = viewId;
                jscHtmlView.htmlSource = fullPath;
                jscHtmlView.addJavascriptInterface(new JSC_JavaScriptInterface(jscHtmlView), "external");
                addHtmlView(jscHtmlView);

                AppLog.warn("HTML", "--- ### load html view - loadHtmlViewImp 222 ### --- " + pluginId);
            }
        });
        outParams.setValue(0, viewId);
        return 0;
    }

    @Override
    public int correspondingReadState() {
        return 0;
    }

    @Override
    public String getDisplayName() {
        return "";
    }

    @Override
    public String getName() {
        // The same name handleJniEvent and handleJniEventSync use when dispatching through the
        // tool manager.
        return "JSCoreTool";
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void onDraw(DocView docView, Canvas canvas) {
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(DocView docView, MotionEvent event, MotionEvent downEvent, int state, PointF point) {
        // Returning false lets every touch pass on to other handlers; the page-view overload below
        // does the same.
        return false;
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, MotionEvent downEvent, int state, PointF point) {
        return false;
    }
}
