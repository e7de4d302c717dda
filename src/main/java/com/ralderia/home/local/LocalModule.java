/*
 * Lists local documents on the home screen and runs every action on them: folder browsing, a
 * scanned document list, favorites, search, a multi-select edit mode, and the create, convert and
 * cloud-upload flows that are gated by login and VIP checks. currentState picks the mode, and
 * lastState records where edit or search returns to, or holds 6 when the recent list is shown
 * instead. Scan, search and file tasks post numbered messages to a main-looper handler, which
 * fills the shared fileItems list that FileListPanel reads through browserListener. loadModule
 * registers listeners first, and loadHomeModule must run before any switchState, because it builds
 * the views and fileBrowser that every state change uses.
 */
package com.ralderia.home.local;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralderia.apk.ApkUtils;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.common.ReviewListener;
import com.ralderia.app.common.HistoryManager.HistoryItem;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.task.BackgroundTask;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PackageUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.app.util.ShortcutHelper;
import com.ralderia.utils.DebugLog;
import com.ralderia.permission.PermissionUtil;
import com.ralderia.config.AppConfig;
import com.ralderia.config.ModuleRegistry;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.cloud.CloudFileBrowser;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.home.recent.RecentModule;
import com.ralderia.home.view.HM_PathView;
import com.ralderia.home.view.HM_SortView;
import com.ralderia.home.view.HM_ViewHolder;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.module.createpdf.CreatePdfModule;
import com.ralderia.status.ConfigEntry;
import com.ralderia.status.ConfigSection;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.ProgressDialogFragment;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.ThumbnailCallback;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.filebrowser.list.FileListPanel;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_BottomBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_TopBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.ralderia.view.webview.WebViewPdf365Activity;
import com.ralderia.common.ConfigUtil;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Plugs into two hosts. As an AppModule it registers with EventBus, the home module and the review
 * listeners in loadModule, and undoes that in unloadModule. As a HomeModule it supplies its
 * toolbar and content views, and hands both over to RecentModule whenever lastState is 6.
 */
public class LocalModule implements AppModule, HomeModule
{
    public static String PDF_2_WORD = "PDF_2_WORD";

    /**
     * Folder shown in state 0. It is also the folder that refreshFileList re-lists and that the
     * new-folder dialog creates in. loadHomeModule seeds it from the saved last folder, and
     * onLoadPath updates it only after listFiles returned without throwing. It stays null when
     * external storage was unavailable at load.
     */
    private String currentPath;
    // 0: all files, 1: only pdf, 2: favorites, 3: search, 4: edit, 6: recent
    private int currentState = 1;
    /**
     * State to restore when edit mode, search or a move into the same folder ends; switchState
     * sets it to the state being left. It also carries 6 when the recent list was chosen, which
     * getTopToolbar, getContentView, refreshState and onActivated check before doing anything
     * local. It is -1 until loadHomeModule restores the saved state.
     */
    private int lastState = -1;
    /**
     * Root layout that holds the path bar, the list, the header, the message overlay and the
     * bottom bar. It is built once in loadHomeModule and reused by later loads, so listeners
     * attached to its children are never doubled.
     */
    private HomeLayout contentView;
    private TB_DefaultBar topToolbar;
    /**
     * Breadcrumb for state 0; a tap on one of its segments reopens that folder in fileBrowser. Its
     * getCurPath also serves as the target folder for the create and merge flows, even in states
     * that do not show it.
     */
    private HM_PathView pathView;
    private HM_SortView sortView;
    /**
     * Header row with the select-all checkbox. It appears only in edit mode, where showEditToolbar
     * wires the checkbox to clickListener and resets its check mark.
     */
    private HM_ViewHolder.AllSelectView allSelectView;
    private HM_ViewHolder.SearchView searchView;
    /**
     * Kept so that unloadHomeModule can unregister exactly the adapter that loadHomeModule
     * registered; null until the first load.
     */
    private DocListener documentListener = null;
    /**
     * The list panel. It pulls rows from fileItems through browserListener, reports taps and
     * selection changes back through it, and routes per-row actions to itemListener. It also owns
     * the comparator whose order applySort sets and every list sort uses.
     */
    private FileBrowserPanel fileBrowser;

    /**
     * Sort key index: 0 is modification time, 1 is name and 2 is file length, as applySort maps
     * them. loadSortPrefs loads it with name as the default.
     */
    private int sortMode;
    /**
     * Sort direction paired with sortMode. The sort view packs both into one id, sortMode * 2 plus
     * 0 for ascending or 1 for descending, so id 5 means length, descending.
     */
    private boolean sortAscending;
    /**
     * The one list the panel displays. Every rebuild clears it, refills it, and then calls
     * notifyDataChanged; scan and search results are appended to it one message at a time from the
     * handler. It is final so the reference the panel receives through getItems never goes stale.
     */
    private final List<FileItem> fileItems = new ArrayList<FileItem>();

    /**
     * Holds the search keyword and a version number. The handler drops results whose version no
     * longer matches, so a result from an earlier keyword cannot land in the list.
     */
    private final SearchController searchTask = new SearchController();
    /**
     * Favorite paths. They are consulted while listing files to set each row's star, rebuilt into
     * the list in state 2, and handed to the directory scanner.
     */
    private final StarredStore favoriteStore = new StarredStore();

    /**
     * Toolbar items are created once in initToolbarItems and then moved between bars. The
     * show*Toolbar methods clear the top bar and add a different subset for each state, while
     * rename through bottom-more sit in the bottom bar built in loadHomeModule.
     */
    private ToolbarItem navToggleButton;
    private ToolbarItem titleButton;
    private ToolbarItem editButton;
    private ToolbarItem editDoneButton;
    private ToolbarItem selectionCounter;
    private ToolbarItem divider;
    private ToolbarItem sortButton;
    private ToolbarItem searchButton;
    private ToolbarItem addButton;
    private ToolbarItem moreButton;
    private ToolbarItem createPdfButton;
    private ToolbarItem renameButton;
    private ToolbarItem copyButton;
    private ToolbarItem moveButton;
    private ToolbarItem deleteButton;
    private ToolbarItem shareButton;
    private ToolbarItem uploadButton;
    private ToolbarItem bottomMoreButton;

    /**
     * Popup menus are held in fields, not locals, so onActivityPause can dismiss any that are
     * open. The create, more, send and bottom menus are rebuilt on each show; the navigation menu
     * is rebuilt once per loadHomeModule.
     */
    PopupMenu.FileFilterPopupMenu navigationMenu;
    HomePopupMenu.LocalModulePopupMenu newItemMenu;
    HomePopupMenu.TopbarPopupMenu moreMenu;
    HomePopupMenu.QuickGuidePopupMenu sendMenu;
    BottomPopupMenu.FileMenu fileMenu;
    BottomPopupMenu.FolderMenu fileActionMenu;
    BottomPopupMenu.ShareMenu shareMenu;

    /**
     * Kept so that unloadHomeModule can unregister the same lifecycle adapter.
     */
    ActivityLifecycleAdapter lifecycleCallback;
    /**
     * A field so that the confirm button's listener, an anonymous class, can dismiss the dialog it
     * belongs to.
     */
    CommonDialog permissionDialog;
    // action to continue after the user returns from the login or VIP page
    private int pendingAction = -1;
    /**
     * Codes stored in pendingAction before a login or VIP page opens; onActivityResume maps each
     * one back to the work to continue, and -1 means nothing is pending. Codes 0 to 3 are cleared
     * at the end of every resume whether or not they ran. Codes 4 and 5 stay pending until the
     * account check in resume passes.
     */
    private int ACTION_NEW_PDF = 0;
    private int ACTION_MERGE_PDF = 1;
    private int ACTION_VIP_INTRO = 2;
    private int ACTION_MORE_LIST = 3;
    private int ACTION_PDF2WORD = 4;
    private int ACTION_CONVERT = 5;

    /**
     * Arguments for a conversion that had to wait for login or VIP rights: the file, the page URL
     * and the transfer type. openWithConverter sets only the path, while openWebConverter sets all
     * three. onActivityResume passes them to the converter page and blanks all three after a
     * generic conversion.
     */
    private String pendingPdfPath;
    private String pendingUmengUrl;
    private String pendingTransferType;

    /**
     * Runs on the main looper, so each case may touch views and fileItems directly. The scanner,
     * the search controller, the file tasks and the dialogs each receive this handler and report
     * back with the message codes below, with the payload in obj.
     */
    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what) {
                // arg1 carries the search version the result was produced for. A mismatch with
                // searchTask's current version, or a null keyword, discards the file, so matches
                // from an earlier query never mix into the list.
                case 11001: // search result
                {
                    String keyword = searchTask.getKeyword();
                    if (msg.arg1 == searchTask.getVersion() && keyword != null)
                    {
                        File file = (File) msg.obj;
                        // Builds a row from the found File. The date and size strings are
                        // formatted here, so the panel only displays them, and pattern carries the
                        // current keyword along with the row.
                        FileItem item = new FileItem();
                        item.path = file.getPath();
                        item.parentPath = file.getParent();
                        item.name = file.getName();
                        item.date = AppUtil.formatTime(file.lastModified());
                        item.type = 16781313;
                        item.pattern = keyword;
                        item.size = AppFileUtil.formatFileSize(file.length());
                        fileItems.add(item);
                        // The list is redrawn for each result, so it grows while the search is
                        // still running.
                        fileBrowser.notifyDataChanged(true);
                    }
                    break;
                }
                // A batch arrives as an array of ready-made rows.
                case 11002: // scanned items
                {
                    if (msg.obj instanceof FileItem[])
                    {
                        FileItem[] items = (FileItem[]) msg.obj;
                        // A batch is appended only in state 1, or in edit mode entered from state
                        // 1. Otherwise batches still queued after the user switched elsewhere
                        // would leak into a folder, favorites or search list.
                        if (currentState == 1 || (lastState == 1 && currentState == 4))
                        {
                            Collections.addAll(fileItems, items);
                        }
                        fileBrowser.notifyDataChanged(true);
                    }
                    break;
                }
                // obj is the Boolean outcome of the copy.
                case 11003: // copy finished
                {
                    // The progress dialog opened in performTransfer is closed first, whatever the
                    // outcome, so it never outlives the task; a failure only adds a toast.
                    ProgressDialogFragment.dismiss(AppCore.getInstance().getHomeModule().getActivity());
                    boolean result = (Boolean) msg.obj;
                    if (!result)
                        AppCore.getInstance().getToast().showToast(R.string.hm_copy_failed);
                    fileBrowser.notifyDataChanged(true);
                    // In both cases refreshFileList rebuilds the rows and clears the selection, so
                    // copied files appear in the target if it is the current folder.
                    refreshFileList();
                    break;
                }
                // Same shape as the copy result, plus shortcut cleanup for the moved items.
                case 11004: // move finished
                {
                    ProgressDialogFragment.dismiss(AppCore.getInstance().getHomeModule().getActivity());
                    boolean result = (Boolean) msg.obj;
                    if (!result)
                    {
                        AppCore.getInstance().getToast().showToast(R.string.hm_move_failed);
                    }
                    try
                    {
                        // The selection still holds the moved items here, because refreshFileList,
                        // which clears it, runs only afterwards; in the other order the loop would
                        // see an empty selection and old shortcuts would stay. Any exception from
                        // removing a shortcut is swallowed so that the list is still refreshed.
                        for (FileItem item1 : fileBrowser.getSelectedItems())
                        {
                            ShortcutHelper.removeShortcut(AppCore.getInstance().getHomeModule().getActivity(), item1);
                        }
                    }
                    catch (Exception localException)
                    {
                    }
                    fileBrowser.notifyDataChanged(true);
                    refreshFileList();
                    break;
                }
                // Closes the progress dialog opened by the delete-confirm handlers and reloads the
                // list whatever the outcome.
                case 11005: // delete finished
                {
                    LogUtil.log("fx_file_delete", "文件删除完成了");
                    ProgressDialogFragment.dismiss(AppCore.getInstance().getHomeModule().getActivity());
                    boolean result = (Boolean) msg.obj;
                    if (!result)
                        AppCore.getInstance().getToast().showToast(R.string.cloud_deletefailed);
                    fileBrowser.notifyDataChanged(true);
                    refreshFileList();
                    break;
                }
                // Sent after an entry changed in place.
                case 11006: // entry updated
                {
                    // Rows are re-sorted with the panel's comparator only outside the scanned-list
                    // states (state 1, or edit entered from 1); in those states the order the scan
                    // produced is left as it is.
                    if ((lastState == 1 && currentState == 4) || currentState == 1)
                    {
                    }
                    else
                    {
                        Collections.sort(fileItems, fileBrowser.getComparator());
                    }
                    // obj may be null; the worker below checks for that before updating the
                    // thumbnail.
                    final FileItem item = (FileItem) msg.obj;
                    // Thumbnail regeneration runs on the shared thread pool. Its callback hops
                    // back through runOnUiThread and gives up if the activity is gone, since it
                    // redraws the panel and notifies the history manager.
                    AppCore.getInstance().getThreadManager().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (item != null)
                                fileBrowser.updateThumbnail(item.path, new ThumbnailCallback()
                                {
                                    @Override
                                    public void onThumbnailReady(boolean success, String path)
                                    {
                                        if (AppCore.getInstance().getHomeModule().getActivity() == null)
                                            return;
                                        AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                fileBrowser.notifyDataChanged(true);
                                                AppCore.getInstance().getHistoryManager().notifyChanged();
                                            }
                                        });
                                    }
                                });
                        }
                    });
                    // The selection is cleared and the list redrawn straight away; the thumbnail
                    // callback redraws again when the image is ready.
                    fileBrowser.clearSelection();
                    fileBrowser.notifyDataChanged(true);
                    break;
                }
                // Adds one row supplied by the sender and ignores a null payload.
                case 11007: // entry added
                {
                    FileItem item = (FileItem) msg.obj;
                    if (item != null)
                    {
                        fileItems.add(item);
                        // The new row is placed by the current comparator order, not simply at the
                        // end.
                        Collections.sort(fileItems, fileBrowser.getComparator());
                        fileBrowser.notifyDataChanged(true);
                        // The list now has at least one row, so edit mode becomes available.
                        editButton.setEnable(true);
                    }
                    break;
                }
                // Hides the header view that onActivated and switchState(1) make visible.
                case 11008:
                {
                    DebugLog.log("=================View.GONE");
                    contentView.getHeaderView().setVisibility(View.GONE);
                    break;
                }
                default:
                    break;
            }

        }
    };
    /**
     * Per-row actions. The panel calls it from row buttons, and the bottom menus built in
     * showFileOptionsMenu and showFileActionMenu route their choices through it too, so every
     * route to an action shares one implementation.
     */
    private FileBrowserListener itemListener = new FileBrowserListener()
    {
        @Override
        public void onFavoriteToggle(FileItem item)
        {
            // The row's flag is flipped first and the store afterwards.
            if (item.isFavorite)
            {
                item.isFavorite = false;
                // Removing a favorite that the store does not hold stops here, without redrawing.
                if (!favoriteStore.removeFavorite(item.path))
                    return;
                // In state 2 the list shows only favorites, so a removed favorite also leaves the
                // list.
                if (currentState == 2)
                    fileItems.remove(item);
            }
            else
            {
                item.isFavorite = true;
                favoriteStore.addFile(item.path);
            }
            // An empty list after the toggle gets a centered message overlay, for example when the
            // last favorite is removed in state 2.
            if (fileItems.size() == 0)
            {
                TextView noFileText = new TextView(AppCore.getInstance().getHomeModule().getActivity());
                noFileText.setText(AppCore.getInstance().getAppContext().getResources().getText(R.string.hm_no_favor_file));
                noFileText.setGravity(Gravity.CENTER);
                noFileText.setTextColor(Color.BLACK);
                contentView.setOverlayView(noFileText);
            }
            fileBrowser.notifyDataChanged(true);
        }

        // Asks for confirmation first; only the confirm button shows the progress dialog and
        // submits the item.
        @Override
        public void onDelete(final FileItem item)
        {
            FileOperationDialogs.showDeleteConfirm(AppCore.getInstance().getHomeModule().getActivity(), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The 11005 message later closes this dialog and reloads the list.
                    ProgressDialogFragment.show(AppCore.getInstance().getHomeModule().getActivity(), AppResource.getAppStringRes("fm_deleting", R.string.fm_deleting));
                    FileTasks.FileCheckTask.submitEntry(handler, item);
                }
            });
        }

        // The dialog receives the handler, so its outcome can come back as a message.
        @Override
        public void onRename(final FileItem item)
        {
            FileOperationDialogs.showRenameDialog(AppCore.getInstance().getHomeModule().getActivity(), handler, item);
        }

        @Override
        public void onOpenWith(FileItem item)
        {
            AppCore.getInstance().getShareManager().openWith(AppCore.getInstance().getHomeModule().getActivity(), item.path);
        }

        // The first call ever only explains the shortcut permission, in a non-cancelable dialog,
        // and makes no shortcut on that tap. Later calls add the shortcut only when
        // EasyPermissions reports the shortcut permissions as held and PermissionUtil lists none
        // denied. Otherwise nothing happens and nothing is requested.
        @Override
        public void onAddShortcut(FileItem item)
        {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOC_DOCMENU_ADDHOME_CLICK");
            // the first time only explain the shortcut permission
            if (AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "hm_permission_shortcut_openfirst", true))
            {
                // The flag is written before the dialog is shown, so the explanation appears only
                // once even if the app stops while the dialog is open.
                AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "hm_permission_shortcut_openfirst", false);
                permissionDialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
                permissionDialog.setTitle(R.string.string_zaltero_shortcut_permission_request_title_tip);
                permissionDialog.getMessageView().setText(R.string.string_zaltero_shortcut_permission_request_tip);
                permissionDialog.getExtraView().setVisibility(View.GONE);
                permissionDialog.getCancelButton().setVisibility(View.GONE);
                permissionDialog.getConfirmButton().setText("确定");
                permissionDialog.getDialog().setCancelable(false);
                permissionDialog.showDialog();
                permissionDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        permissionDialog.dismissDialog();
                    }
                });

                // Returning here means the first tap never creates a shortcut; the user has to
                // choose the item again.
                return;
            } else {
                // Both checks must pass before addShortcut is called.
                if (EasyPermissions.hasPermissions(
                        AppCore.getInstance().getHomeModule().getActivity(), PermissionUtil.SHORTCUT_PERMISSIONS)) {
                    String[] requestPermissions = PermissionUtil.
                            getDeniedPermissions(AppCore.getInstance().getHomeModule().getActivity());
                    if (requestPermissions.length == 0) {
                        ShortcutHelper.addShortcut(AppCore.getInstance().getHomeModule().getActivity(), item);
                    }
                }
            }

        }

        // Three account cases. Logged out: mark the VIP intro as pending and open the login page
        // with PDF mode 2. Logged in without VIP: ask for rights asynchronously and act on the
        // reply. Already VIP: only redraw the list.
        @Override
        public void onVipAdClick()
        {
            // needsLogin is called again in each branch rather than stored, so every test reads
            // the account's current answer.
            if (AppCore.getInstance().getConnectAccount().needsLogin()){
                pendingAction = ACTION_VIP_INTRO;
                AppCore.getInstance().setPdfMode(2);
                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
            } else if(!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().isVip()){
                // The no-argument Handler binds to the calling thread's looper, the main one here,
                // so the reply cases may start activities and edit fileItems. A 10000 reply
                // carries an expire_time and marks the account checked; 10001 and 10002 both end
                // on the VIP page.
                VipManager.getInstance().checkVipRights(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 10000:
                            {
                                Bundle data = msg.getData();
                                AppCore.getInstance().getConnectAccount().setVipChecked(true);
                                AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time",""));
                                AppCore.getInstance().getConnectAccount().setVipExpired(false);
                                // Once the account is VIP, rows of the recommendation type are
                                // removed from the list and from the favorites store. Removing
                                // through the iterator keeps the loop valid while deleting.
                                if(AppCore.getInstance().getConnectAccount().isVip()){
                                    // a VIP no longer sees the recommendation entries
                                    for (Iterator<FileItem> iterator = fileItems.iterator(); iterator.hasNext(); )
                                    {
                                        FileItem item = iterator.next();
                                        // The type value is compared exactly, not as a bit test,
                                        // so only rows of exactly this type are removed.
                                        if(item.type == 269488144)
                                        {
                                            iterator.remove();
                                            if (!favoriteStore.removeFavorite(item.path))
                                                return;
                                        }
                                    }
                                    fileBrowser.notifyDataChanged(true);
                                    break;
                                }
                                // Reached only when the account is still not VIP after a 10000
                                // reply; the VIP page opens with the intro marked pending.
                                pendingAction = ACTION_VIP_INTRO;
                                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                break;
                            }
                            // The account is marked unchecked and its expire text replaced by the
                            // not-VIP message before the page opens.
                            case 10001:
                            {
                                pendingAction = ACTION_VIP_INTRO;
                                // not a VIP: open the VIP introduction page
                                AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                break;
                            }
                            // Same page as 10001, but the account fields are left untouched.
                            case 10002:
                            {
                                pendingAction = ACTION_VIP_INTRO;
                                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                },"");
            }else
            {
                // A VIP has nothing to unlock, so only a redraw happens.
                fileBrowser.notifyDataChanged(true);
            }

        }

        // Requires a stored access token in the account preferences; without one only a toast
        // appears.
        @Override
        public void onConvertToWord(FileItem item)
        {
            if(StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null)))
            {
                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_newuser_only", R.string.fx_string_newuser_only));
                return;
            }

            // The file-existence and account checks happen in openWithConverter.
            openWithConverter(item.path);
        }

        // These three open bottom menus, and each menu routes its items back into this listener.
        @Override
        public void onShowShareMenu(FileItem item)
        {
            showFileMenu(item);
        }

        @Override
        public void onShowMoreMenu(FileItem item)
        {
            showFileOptionsMenu(AppCore.getInstance().getHomeModule().getActivity(),item);
        }

        @Override
        public void onShowFolderMenu(FileItem item)
        {
            showFileActionMenu(AppCore.getInstance().getHomeModule().getActivity(),item);
        }

    };
    /**
     * Data source and callbacks for the panel. The panel reads rows through getItems and reports
     * folder loads, taps and selection changes through the other methods.
     */
    private FileBrowserListener browserListener = new FileBrowserListener()
    {
        @Override
        public List<FileItem> getItems()
        {
            return fileItems;
        }

        // Fills fileItems for a folder in browse mode.
        @Override
        public void onLoadPath(final String path)
        {

            // Acts only in state 0. In every other state the scanner, the favorites rebuild or the
            // search owns the list, so a load request leaves it alone.
            if (currentState != 0)
                return;
            // An empty path means the top level: one row per storage root, with type 0, and the
            // path bar and edit button turned off.
            if (AppUtil.isEmpty(path))
            {
                // list the storage roots
                pathView.setPath(null);
                editButton.setEnable(false);
                contentView.setTopVisible(false);
                fileItems.clear();
                for (String dir : AppCore.getInstance().getStorageHelper().getStorageRoots())
                {
                    File tmpDir = new File(dir);
                    FileItem dirItem = new FileItem();
                    dirItem.parentPath = path;
                    dirItem.path = tmpDir.getPath();
                    dirItem.name = tmpDir.getName();
                    dirItem.date = AppUtil.formatTime(tmpDir.lastModified());
                    dirItem.lastModifyTime = tmpDir.lastModified();
                    dirItem.type = 0;
                    // The count under a root includes every visible, readable child, unlike the
                    // filtered counts for subfolders below; a root with 3 folders and 10 images
                    // shows 13.
                    File[] innerFiles = tmpDir.listFiles(new FileFilter()
                    {
                        @Override
                        public boolean accept(File file)
                        {

                            return (!file.isHidden() && file.canRead());
                        }
                    });

                    // listFiles returns null for an unreadable directory, which counts as zero
                    // children.
                    if (innerFiles != null)
                    {
                        dirItem.fileCount = innerFiles.length;
                    }
                    else
                    {
                        dirItem.fileCount = 0;
                    }
                    fileItems.add(dirItem);
                }
            }
            else
            {
                // A missing folder leaves the list and currentPath untouched.
                File file = new File(path);
                if (!file.exists())
                    return;
                File[] files;
                try
                {
                    // fileFilter reads currentState, which is 0 here, so folders pass along with
                    // supported documents. If listFiles throws, the method returns before
                    // currentPath changes.
                    files = file.listFiles(fileFilter);
                }
                catch (Exception e)
                {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                // Set only after the listing attempt succeeded. The list is cleared and the path
                // bar updated before rows are built, so a null listing leaves an empty list at the
                // new path.
                currentPath = path;
                editButton.setEnable(true);
                contentView.setTopVisible(true);
                fileItems.clear();
                pathView.setPath(currentPath);
                // Returning here skips the edit-button update and the sort, which need no rows.
                if (files == null)
                    return;
                FileItem dirFile;
                for (File itemFile : files)
                {
                    dirFile = new FileItem();
                    dirFile.parentPath = file.getPath();
                    dirFile.path = itemFile.getPath();
                    dirFile.name = itemFile.getName();
                    dirFile.date = AppUtil.formatTime(itemFile.lastModified());
                    dirFile.lastModifyTime = itemFile.lastModified();
                    if (itemFile.isDirectory())
                    {
                        // Folders get type 16, which onItemClick and the transfer checks treat as
                        // a folder.
                        dirFile.type = 16;
                        // A subfolder counts only visible, readable subfolders and supported
                        // documents, matching what opening it would show.
                        File[] innerFiles = itemFile.listFiles(new FileFilter()
                        {
                            @Override
                            public boolean accept(File file)
                            {

                                return (!file.isHidden() && file.canRead() && (file.isDirectory() || (file.isFile() && ModuleRegistry.isSupportedDocument(file.getName()))));
                            }
                        });

                        if (innerFiles != null)
                        {
                            dirFile.fileCount = innerFiles.length;
                        }
                        else
                        {
                            dirFile.fileCount = 0;
                        }
                        fileItems.add(dirFile);
                    }
                    else
                    {
                        // Files get their favorite flag, type 1, a display size and the raw length
                        // the length sort uses.
                        dirFile.isFavorite = favoriteStore.containsFile(itemFile.getPath());
                        dirFile.type = 1;
                        dirFile.size = AppFileUtil.formatFileSize(itemFile.length());
                        dirFile.length = itemFile.length();
                        fileItems.add(dirFile);
                    }
                }
                // Edit mode is offered only when the folder has rows.
                if (fileItems.size() == 0)
                {
                    editButton.setEnable(false);
                }
                else
                {
                    editButton.setEnable(true);
                }
                // Sorted with the panel comparator whose order applySort set, so the chosen sort
                // survives folder changes.
                Collections.sort(fileItems, fileBrowser.getComparator());
            }

        }

        // Routes a tap to folder navigation or document opening.
        @Override
        public void onItemClick(View view, FileItem fileItem)
        {
            // The tapped path is saved before branching, whatever its type.
            AppCore.getInstance().getPreferences().putString(PreferenceSettings.prefName, "local_open_file_path", fileItem.path);
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "OPEN_DOCUMENT_MENU");
            // Type 16 folders and type 0 storage roots open as folders; any type with the lowest
            // bit set opens as a document.
            if (fileItem.type == 16 || fileItem.type == 0)
            {
                fileBrowser.openPath(fileItem.path);
            }
            else if ((fileItem.type & 1) != 0)
            {
                // The home module opens the document; the remembered folder is written afterwards.
                AppCore.getInstance().getHomeModule().openDocument(fileItem.path);
                // Stores the folder part of the path as the starting folder for the next
                // loadHomeModule; for /sdcard/Docs/a.pdf that is /sdcard/Docs.
                if (fileItem.path != null && !fileItem.path.equals(""))
                {
                    //记录打开文件的路径
                    AppCore.getInstance().getPreferences().putString(PreferenceSettings.prefName, "local_last_path", fileItem.path.substring(0,fileItem.path.lastIndexOf("/")));
                }
            }

        }

        // Mirrors the selection into the edit toolbars.
        @Override
        public void onSelectionChanged(boolean isAllSelected, int folderCount, int fileCount, boolean isWiFiOK)
        {
            AppLog.debug("selected all", "isAllSelected " + isAllSelected);
            // For 2 files and 1 folder the counter reads 3: rename and share are off, while copy,
            // move and delete are on.
            int select_curr = (fileCount + folderCount);
            allSelectView.getCheckBox().setChecked(isAllSelected);
            selectionCounter.setText("" + select_curr);
            // Share, upload and bottom-more need at least one file and no folders.
            shareButton.setEnable(folderCount == 0 && fileCount > 0);

            // Rename needs exactly one selected item, folder or file.
            renameButton.setEnable(select_curr == 1);
            copyButton.setEnable(select_curr > 0);
            moveButton.setEnable(select_curr > 0);
            deleteButton.setEnable(select_curr > 0);
            uploadButton.setEnable(folderCount == 0 && fileCount > 0);
            bottomMoreButton.setEnable(folderCount == 0 && fileCount > 0);
        }
    };
    /**
     * One listener for every toolbar item, dispatched by view id; most branches first drop
     * repeated clicks through AppUtil.isRepeatedClick.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            // Navigate makes this module current and opens the home frame's navigation.
            if (id == R.id.fb_local_item_navigate)
            {
                //为统计按钮是否连点而设的
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Switches the home frame to this module before showing navigation.
                AppCore.getInstance().getHomeModule().switchToModule(LocalModule.this);
                AppCore.getInstance().getHomeModule().getHomeFrame().showNavigation();
            }
            else if (id == R.id.fb_local_item_document)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                showNavigationMenu(v.getContext());

            }
            else if (id == R.id.fb_local_item_recent)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOCUMENT_RECENCT_BUTTON");
                // Recent is handed entirely to RecentModule; the local state is not touched.
                RecentModule recentModule = (RecentModule) AppCore.getInstance().findModule("recent");
                recentModule.resetToRecent();
            }
            // Starts a second if chain rather than continuing the first. The ids differ, so at
            // most one branch of either chain runs per click.
            if (id == R.id.fb_local_item_toggle)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                showNavigationMenu(v.getContext());

            }
            else if (id == R.id.hm_all_select_checkbox)
            {
                // Select-all has no repeat-click guard; onSelectionChanged then sets the checkbox
                // to whether everything is selected.
                fileBrowser.toggleSelectAll();

            }
            else if (id == R.id.fb_local_item_edit)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Enters edit mode; switchState stores the current state in lastState for the way
                // back.
                switchState(4);

            }
            else if (id == R.id.fb_local_item_edit_finish)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Leaves edit mode for the stored state and restores the tab bar that
                // showEditToolbar hid.
                AppCore.getInstance().getHomeModule().getHomeFrame().showTabBar();
                switchState(lastState);

            }
            else if (id == R.id.fb_local_item_edit_sort)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                showSortMenu(v.getContext());

            }
            else if (id == R.id.fb_local_item_search)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // A fresh search view is built each time, so no query text or listeners carry
                // over, and it must exist before switchState(3) installs it.
                createSearchView();
                switchState(3);

            }
            else if (id == R.id.fb_local_item_add)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOC_TOPNAV_NEWS_CLICK");
                // Only accounts with a stored access token may open the create menu; others get a
                // toast.
                if(StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null)))
                {
                    AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_newuser_only", R.string.fx_string_newuser_only));
                    return;
                }
                showCreateMenu(v.getContext());
            }
            else if (id == R.id.fb_local_item_new_folder)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Creates in currentPath, the folder shown in state 0; the menu entries for this
                // are enabled only while the path bar is visible.
                FileOperationDialogs.showNewFolderDialog(AppCore.getInstance().getHomeModule().getActivity(), handler, currentPath);
            }
            else if (id == R.id.fb_local_item_delete)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                FileOperationDialogs.showDeleteConfirm(AppCore.getInstance().getHomeModule().getActivity(), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ProgressDialogFragment.show(AppCore.getInstance().getHomeModule().getActivity(), AppResource.getAppStringRes("fm_deleting", R.string.fm_deleting));
                        // Submits the whole selection; 11005 closes the progress dialog and
                        // reloads.
                        FileTasks.FileCheckTask.submitList(handler, fileBrowser.getSelectedItems());
                    }
                });
            }
            else if (id == R.id.fb_local_item_more)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                showMoreMenu(v.getContext());
            }
            else if (id == R.id.fb_local_item_createpdf)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                showCreatePdfMenu(v.getContext());
                // On pads the first opening swaps the red-dot icon for the plain one and records
                // that, so the dot shows until this menu has been opened once.
                if(AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PAD_CREATE", true))
                {
                    AppCore.getInstance().getPreferences().putBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PAD_CREATE", false);
                    createPdfButton.setImageResource(R.drawable._60000_createpdf_pad_top);
                }
            }
            else if (id == R.id.fb_local_item_rename)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Takes the first selected item; the rename button is enabled only with exactly
                // one item selected.
                FileItem fileItem = fileBrowser.getSelectedItems().get(0);
                if (fileItem == null)
                    return;
                FileOperationDialogs.showRenameDialog(AppCore.getInstance().getHomeModule().getActivity(), handler, fileItem);
            }
            else if (id == R.id.fb_local_item_copy)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // FileTransferAction validates the chosen folder and asks about name clashes;
                // performTransfer then starts the copy, and 11003 reports the result.
                FileOperationDialogs.showFolderPicker(new FileTransferAction()
                {
                    @Override
                    public int getActionType()
                    {
                        // The action type is a string resource id that tells the picker which
                        // operation it serves.
                        return  R.string.fx_string_copy;
                    }

                    @Override
                    public String getTitle()
                    {
                        return AppResource.getAppStringRes("hm_copy_to", R.string.hm_copy_to);
                    }

                    @Override
                    void performTransfer(String path)
                    {
                        ProgressDialogFragment.show(AppCore.getInstance().getHomeModule().getActivity(), AppResource.getAppStringRes("fm_copying", R.string.fm_copying));
                        // The name-check task receives the checked selection and the target; its
                        // completion arrives as 11003.
                        FileTasks.NameCheckTask.submit(handler, fileBrowser.getSelectedItems(), path);
                    }

                });
            }
            else if (id == R.id.fb_local_item_move)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Move shares the validation, with a same-folder check added first.
                FileOperationDialogs.showFolderPicker(new FileTransferAction()
                {
                    @Override
                    public void onPathSelected(String path)
                    {
                        // Moving into the folder being shown is a no-op: switchState with the
                        // current state returns at its first check, so the selection and edit mode
                        // stay as they were.
                        if (currentPath.equals(path))
                        {
                            switchState(currentState);
                            return;
                        }
                        super.onPathSelected(path);
                    }

                    @Override
                    public int getActionType()
                    {
                        return R.string.fm_move;
                    }

                    @Override
                    public String getTitle()
                    {
                        return AppResource.getAppStringRes("hm_move_to", R.string.hm_move_to);
                    }

                    @Override
                    void performTransfer(String path)
                    {
                        ProgressDialogFragment.show(AppCore.getInstance().getHomeModule().getActivity(), AppResource.getAppStringRes("fm_moving", R.string.fm_moving));
                        // Uses the move task; 11004 reports the result and removes shortcuts.
                        FileTasks.NameMatchTask.submit(handler, fileBrowser.getSelectedItems(), path);
                    }
                });
            }
            else if (id == R.id.fb_local_item_share)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Collects the selected paths, in selection order, for the system share flow.
                List<FileItem> files = fileBrowser.getSelectedItems();
                List<String> paths = new ArrayList<String>(files.size());
                for (FileItem file : files)
                    paths.add(file.path);
                AppCore.getInstance().getShareManager().shareFiles(AppCore.getInstance().getHomeModule().getActivity(), paths);
            }
            else if (id == R.id.fb_local_item_bottommore)
            {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                showSendMenu(v.getContext());
            }
            else if (id == R.id.fb_local_item_upload)
            {
                // Upload has no repeat-click guard and needs a network first.
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "CLOUD_SEND_CLICK");
                // Without a network only a toast appears, and edit mode stays on.
                if (HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext())) {
                    final List<FileItem> bottomTopItems = fileBrowser.getSelectedItems();
                    // When the account module does not require login, the plain cloud dialog is
                    // used; a logged-out account goes to the login page; otherwise the account's
                    // cloud browser opens. The dialog routes turn ads off first. Every route
                    // leaves edit mode for lastState right afterwards, the login route included.
                    if (!ZalteroAccountModule.getInstance().isLoginRequired()) {
                            AppCore.getInstance().getAppInfoPrefs().setAdVisible(false);
                            ((CloudManager)AppCore.getInstance().findModule("cloud")).showUploadDialog(
                                    AppCore.getInstance().getHomeModule().getActivity(), bottomTopItems, new CloudManager.ResultCallback() {
                                        @Override
                                        public void onResult(boolean isUpload, int cnt, String path) {
                                            AppCore.getInstance().getHomeModule().switchToModule(LocalModule.this);
                                        }
                                    });
                    }
                    else if(AppCore.getInstance().getConnectAccount().needsLogin())
                    {
                        // The login page is opened with no pending action, so nothing continues
                        // automatically on return.
                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                    }
                    else
                    {
                        // The result callbacks of both dialogs bring this module back to the
                        // front.
                        AppCore.getInstance().getAppInfoPrefs().setAdVisible(false);
                        ((CloudFileBrowser)AppCore.getInstance().findModule("zaltero_cloud")).showUploadDialog(AppCore.getInstance().getHomeModule().getActivity(),
                                bottomTopItems, new CloudFileBrowser.ResultCallback(){

                                    @Override
                                    public void onResult2(boolean isUpload, int cnt,  String path) {
                                        AppCore.getInstance().getHomeModule().switchToModule(LocalModule.this);
                                    }

                                });
                    }

                    // leave the selection mode
                    switchState(lastState);


                }
                else {
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
                }
            }
        }
    };
    /**
     * Decides which entries onLoadPath and refreshFileList list.
     */
    private FileFilter fileFilter = new FileFilter()
    {
        @Override
        public boolean accept(File file)
        {

            // Hidden or unreadable entries never pass.
            if (file.isHidden() || !file.canRead())
                return false;
            // Folders pass only while browsing (state 0) or editing (state 4).
            if ((currentState == 0 || currentState == 4) && file.isDirectory())
                return true;
            // Everything else must be a file whose lower-cased name ModuleRegistry accepts, so
            // A.PDF and a.pdf are treated alike.
            String filename = file.getName().toLowerCase();
            return file.isFile() && ModuleRegistry.isSupportedDocument(filename);
        }
    };
    /**
     * Handles the back key while this module is shown.
     */
    private ActivityListener activityCallback = new DefaultActivityListener()
    {
        // Handles back only while this module is the current home module; returning false lets the
        // activity deal with the key.
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
        {
            if (!AppCore.getInstance().getHomeModule().getCurrentModule().equals(LocalModule.this))
                return false;

            // Keys other than back are never consumed.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                // Edit and search both end on back, returning to lastState and showing the tab bar
                // again.
                if (currentState == 4)
                {
                    switchState(lastState);
                    AppCore.getInstance().getHomeModule().getHomeFrame().showTabBar();
                    return true;
                }
                else if (currentState == 3)
                {
                    switchState(lastState);
                    AppCore.getInstance().getHomeModule().getHomeFrame().showTabBar();
                    return true;
                }
                else if (currentState == 0 && currentPath != null)
                {
                    // Climbs one folder per back press. At the roots list the browser's path is
                    // empty, and back falls through to the activity.
                    String path = fileBrowser.getCurrentPath();
                    if (path == null || path.length() == 0)
                        return false;

                    // A storage root goes back to the roots list rather than to its parent folder
                    // on the device.
                    List<String> dirs = AppCore.getInstance().getStorageHelper().getStorageRoots();
                    if (dirs.contains(path))
                    {
                        fileBrowser.openPath((String) null);
                        return true;
                    }

                    // Any other path goes to the text before its last separator, so
                    // /storage/x/Docs becomes /storage/x.
                    int idx = path.lastIndexOf(File.separator);
                    if (idx != -1)
                    {
                        String parent = path.substring(0, idx);
                        fileBrowser.openPath(parent);
                        return true;
                    }
                    // A path without a separator also falls back to the roots list.
                    fileBrowser.openPath((String) null);
                    return true;
                }

                return false;
            }

            return false;
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        }

        @Override
        public void onLanguageChanged(Activity activity) {

        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity)
        {
            return false;
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig)
        {

        }

        @Override
        public void onUserInteraction(Activity activity)
        {

        }
    };
    /**
     * Set by documentChangeListener when a document's path and title extensions differ. It is
     * cleared when a document reports pages inserted from page 0, and read when pages are removed
     * from page 0 to decide whether the visible list needs reloading.
     */
    private boolean documentChanged = false;
    private ReviewListener documentChangeListener = new ReviewListener()
    {
        @Override
        public void onPathChanged(boolean modified, String title, String path)
        {
            // Only an extension mismatch counts: a report with path a.pdf and title b.pdf sets
            // nothing, while a.docx against b.pdf sets the flag.
            if (!AppFileUtil.getFileExtension(path).equals(AppFileUtil.getFileExtension(title)))
                documentChanged = true;
        }

        @Override
        public void onPathDeleted(String path)
        {

        }
    };
    /**
     * Scratch list reused by the single-file upload in showFileOptionsMenu; it is cleared and
     * refilled with one item each time.
     */
    List<FileItem> selectedFiles = new ArrayList<FileItem>();

    // Lifecycle.

    @Override
    public boolean loadModule()
    {
        // Registration order: EventBus for the ConfigEntry subscriber, then the home module, its
        // activity listener for back handling, and the review listener. EventBus throws when an
        // object is registered twice or has no subscriber methods, so that failure is only logged
        // and registration continues.
        DebugLog.log("=================loadModule");

        try
        {
            EventBus.getDefault().register(this);
        } catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }

        AppCore.getInstance().getHomeModule().registerModule(this);
        AppCore.getInstance().getHomeModule().registerActivityListener(activityCallback);
        AppCore.getInstance().getReviewListeners().registerReviewListener(documentChangeListener);
        return true;
    }

    @Override
    public boolean unloadModule()
    {
        // Undoes each registration from loadModule, in the same order; an EventBus unregister
        // failure is only logged.
        try
        {
            EventBus.getDefault().unregister(this);
        } catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }

        // Unregistering from the home module stops it from switching to this module again.
        AppCore.getInstance().getHomeModule().unregisterModule(this);
        AppCore.getInstance().getHomeModule().unregisterActivityListener(activityCallback);
        AppCore.getInstance().getReviewListeners().unregisterReviewListener(documentChangeListener);
        return true;
    }

    @Override
    public boolean onWillDestroy()
    {
        return false;
    }

    @Override
    public void loadHomeModule(Context context)
    {
        // Builds the home UI and restores the saved state. The navigation menu and the toolbar
        // item settings are redone on every call. The top bar, layout, path and sort views and the
        // list panel are created only the first time.
        DebugLog.log("=============loadHomeModule");
        // A new navigation menu replaces any earlier one, and its selected row is set again below.
        navigationMenu = new PopupMenu.FileFilterPopupMenu(context);
        // Must run before the views below, because the bottom bars take these items.
        initToolbarItems(AppCore.getInstance().getHomeModule().getActivity());

        // The top bar keeps its items across loads; the show*Toolbar methods refill it.
        if (topToolbar == null)
        {
            topToolbar = new TB_TopBar(context);
            topToolbar.setBackgroundColor(context.getResources().getColor(R.color.ui_color_blue_ff179cd8));
        }

        // The whole content tree is built once; later loads reuse it and its listeners.
        if (contentView == null)
        {
            contentView = new HomeLayout(context);
            pathView = new HM_PathView(context);
            allSelectView = new HM_ViewHolder.AllSelectView(context);
            sortView = new HM_SortView(context);
            // The panel is given browserListener at construction and itemListener right after, and
            // shows whatever fileItems holds.
            fileBrowser = new FileListPanel(context, browserListener);
            fileBrowser.setItemListener(itemListener);
            contentView.setListView(fileBrowser.getView());
            // A breadcrumb tap opens that folder, which onLoadPath lists only in state 0.
            pathView.setPathChangedListener(new HM_PathView.pathChangedListener()
            {
                @Override
                public void onPathChanged(String path)
                {
                    fileBrowser.openPath(path);
                }
            });
            // Choices made in the sort view apply at once but, unlike the sort menu, are not saved
            // to preferences.
            sortView.setSortChangeListener(new HM_SortView.SortChangeListener()
            {
                @Override
                public void onSortChangeListener(int id)
                {
                    // Unpacks the sort view id: for id 3, 3 / 2 gives mode 1 (name) and 3 % 2 = 1
                    // gives descending.
                    sortMode = id / 2;
                    sortAscending = (id % 2 == 0) ? true : false;
                    applySort();
                }
            });

            // Packs the current fields into the view's id. On the first build loadSortPrefs has
            // not run yet, so the fields still hold their defaults and the id is 0 * 2 + 1 = 1.
            sortView.setOrder(sortMode * 2 + (sortAscending ? 0 : 1));
            // Pads get rename, copy, move, share, upload and delete directly in the bottom bar;
            // phones show rename, copy, move and delete, and reach share and upload through the
            // bottom-more menu.
            if (AppCore.getInstance().getDisplay().isPad())
            {
                TB_BottomBar orderBar = new TB_BottomBar(context);
                orderBar.setFullWidthMode(true);
                orderBar.addItem(renameButton, ITB_BaseBar.TB_Position.Position_RB);
                orderBar.addItem(copyButton, ITB_BaseBar.TB_Position.Position_RB);
                orderBar.addItem(moveButton, ITB_BaseBar.TB_Position.Position_RB);
                orderBar.addItem(shareButton, ITB_BaseBar.TB_Position.Position_RB);
                orderBar.addItem(uploadButton, ITB_BaseBar.TB_Position.Position_RB);
                orderBar.addItem(deleteButton, ITB_BaseBar.TB_Position.Position_RB);
                contentView.addBottomView(orderBar.getContentView());
            }
            else
            {
                TB_BottomBar orderBar = new TB_BottomBar(context);
                orderBar.setFullWidthMode(true);
                orderBar.addItem(renameButton, ITB_BaseBar.TB_Position.Position_RB);
                orderBar.addItem(copyButton, ITB_BaseBar.TB_Position.Position_RB);
                orderBar.addItem(moveButton, ITB_BaseBar.TB_Position.Position_RB);
                orderBar.addItem(deleteButton, ITB_BaseBar.TB_Position.Position_RB);
                orderBar.addItem(bottomMoreButton, ITB_BaseBar.TB_Position.Position_RB);
                contentView.addBottomView(orderBar.getContentView());
            }
        }
        // Folder setup, speech data and the guide copy all need external storage; without it
        // currentPath stays unset.
        if (AppFileUtil.isSDAvailable())
        {

            // Makes sure the app's own folder exists; it is the fallback start folder and the
            // destination for the guide and speech files.
            File defZalteroFolder = new File(AppFileUtil.getSDPath() + File.separator + "Zaltero");
            if (!defZalteroFolder.exists())
                defZalteroFolder.mkdirs();

            // Start folder: the saved last folder if it still exists, else the app folder, else
            // the storage root when that folder could not be created.
            File lastPath = new File(AppCore.getInstance().getPreferences().getString(PreferenceSettings.prefName, "local_last_path", defZalteroFolder.getPath()));
            if (!lastPath.exists())
            {
                if (!defZalteroFolder.exists())
                {
                    currentPath = AppFileUtil.getSDPath();
                }
                else
                {
                    currentPath = defZalteroFolder.getPath();
                }
            }
            else
            {
                currentPath = lastPath.getPath();
            }
            pathView.setPath(currentPath);
            // onLoadPath acts only when currentState is 0, and the saved state is applied only
            // further down.
            fileBrowser.openPath(currentPath);
            //百度语音  将三个模型数据拷贝出来  返回值success或者fail
            String[] female= {"baiduvoice/bd_etts_speech_female.dat"};
            // Three speech data files are copied from assets.
            String[] male = {"baiduvoice/bd_etts_speech_male.dat"};
            String[] text = {"baiduvoice/bd_etts_text.dat"};
            // When all three files are already in the app folder, a ConfigSection event is posted
            // at once. Otherwise SpeechDataCopyTask copies them in the background and posts the
            // event itself only if all three copies succeed.
            if(AppFileUtil.isFileExist(AppFileUtil.getSDPath() + File.separator+"Zaltero"+File.separator+"bd_etts_speech_female.dat") && AppFileUtil.isFileExist(AppFileUtil.getSDPath() + File.separator+"Zaltero"+File.separator+"bd_etts_speech_male.dat") && AppFileUtil.isFileExist(AppFileUtil.getSDPath() + File.separator+"Zaltero"+File.separator+"bd_etts_text.dat")) {
                //三个模型数据都有  就直接发送广播
                try {
                    ConfigSection event = new ConfigSection();
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                }
            }else {
                //执行拷贝
                SpeechDataCopyTask copyBdvoiceTask = new SpeechDataCopyTask();
                // The three arrays are passed in female, male, text order, which copySpeechFiles
                // relies on.
                AppCore.getInstance().getThreadManager().execute(copyBdvoiceTask, female,male,text);
            }

            // The guide copy is keyed by the app version name. GuideCopyTask clears that setting
            // after a successful copy, so once a copy succeeds, later loads of the same version
            // skip it.
            boolean shouldCopyGuide = AppCore.getInstance().getBooleanSetting(AppCore.getInstance().getVersionName());
            if (shouldCopyGuide){
                GuideCopyTask copyPdfTask = new GuideCopyTask();
                AppCore.getInstance().getThreadManager().execute(copyPdfTask,defZalteroFolder.getPath());
            }

        }
        // Sort preferences are applied before the state is restored, so the comparator order is in
        // place when the first rows arrive.
        loadSortPrefs();
        // The saved start state, defaulting to 1.
        int state = AppCore.getInstance().getPreferences().getInt(HomeStateKeys.stateTypeKey(), "StateType", 1);
        // State 1 is set up by hand, because switchState would return at its equality check while
        // currentState still holds 1.
        if (state == 1)
        {
            currentState = 1;
            titleButton.setText(R.string.fm_show_only_pdf_files_title);
            navigationMenu.selectItem(0);
            showFileListToolbar();
        }
        else if (state == 6)
        {
            // State 6 only updates the title and menu row; RecentModule supplies the views.
            titleButton.setText(R.string.hm_recent);
            navigationMenu.selectItem(1);
        }
        else
        {
            // Every other saved state goes through switchState, which also tears down and rebuilds
            // the toolbars.
            switchState(state);
        }
        // lastState is set last, overriding what switchState recorded, so getTopToolbar and
        // getContentView choose between local and recent views by the saved state.
        lastState = state;

        // Reacts to page-range events from documents; only events that start at page 0 matter.
        AppCore.getInstance().getEventManager().registerDocListener(documentListener = new DocListenerAdapter()
            {
                @Override
                public void onPageRangeInserted(DM_Document document, int start, int end)
                {
                    // A start of 0 resets documentChanged; other starts are ignored.
                    if (start != 0)
                        return;
                    documentChanged = false;
                }

                @Override
                public void onPageRangeRemoved(final DM_Document document, int start, int removedStart)
                {
                    // The same page-0 filter applies to removals.
                    if (start != 0)
                        return;
                    // A reload happens only when this module is current, the flag is set and an
                    // activity exists; the state decides how. Favorites are rebuilt from the
                    // store, and paths whose file has gone are removed from it instead of listed.
                    if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof LocalModule && documentChanged && currentState == 2 && AppCore.getInstance().getHomeModule().getActivity() != null)
                    {
                        AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        fileItems.clear();
                                        List<String> paths = favoriteStore.getFilePaths();
                                        for (int i = 0; i < paths.size(); i++)
                                        {
                                            File itemFile = new File(paths.get(i));
                                            if (!itemFile.exists())
                                            {
                                                favoriteStore.removeFavorite(paths.get(i));
                                                i--;
                                                continue;
                                            }
                                            FileItem dirFile = new FileItem();
                                            dirFile.path = itemFile.getPath();
                                            dirFile.name = itemFile.getName();
                                            dirFile.date = AppUtil.formatTime(itemFile.lastModified());
                                            dirFile.type = 16842753;
                                            dirFile.size = AppFileUtil.formatFileSize(itemFile.length());
                                            dirFile.isFavorite = true;
                                            fileItems.add(dirFile);
                                        }
                                        fileBrowser.notifyDataChanged(true);
                                    }
                                }
                        );
                    }
                    // In the scanned list, refreshFileList restarts the scan.
                    if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof LocalModule && documentChanged && currentState == 1 && AppCore.getInstance().getHomeModule().getActivity() != null)
                    {
                        AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    refreshFileList();
                                }
                            }
                        );
                    }
                    // In search, the list is cleared and the keyword set again from the search
                    // view, so the controller produces its matches again.
                    if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof LocalModule && documentChanged && currentState == 3 && AppCore.getInstance().getHomeModule().getActivity() != null)
                    {
                        AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Runs through runOnUiThread, because it reads the search view and
                                // redraws the panel.
                                searchTask.setKeyword(searchView.getText());
                                fileItems.clear();
                                fileBrowser.notifyDataChanged(true);
                            }
                        });
                    }
                    // update the thumbnails of the closed document
                    if (AppCore.getInstance().getHomeModule().getCurrentModule() instanceof LocalModule || AppCore.getInstance().getHomeModule().getCurrentModule() instanceof RecentModule)
                    {
                        // Whenever the local or recent module is showing, the closed document's
                        // thumbnail is refreshed. Each callback redraws on the UI thread without
                        // changing selection, and notifies the history manager.
                        fileBrowser.updateThumbnail(document.getDocumentInfo().filePath, new ThumbnailCallback()
                        {
                            @Override
                            public void onThumbnailReady(boolean success, String path)
                            {
                                if (AppCore.getInstance().getHomeModule().getActivity() == null)
                                    return;
                                AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        fileBrowser.notifyDataChanged(false);
                                        AppCore.getInstance().getHistoryManager().notifyChanged();
                                    }
                                });
                            }
                        });
                        // When the file descriptor names an owner path, that file's thumbnail is
                        // refreshed as well.
                        if (document.getFileDescriptor() != null && document.getFileDescriptor().owner != null)
                        {
                            fileBrowser.updateThumbnail(document.getFileDescriptor().owner, new ThumbnailCallback()
                            {
                                @Override
                                public void onThumbnailReady(boolean success, String path)
                                {
                                    if (AppCore.getInstance().getHomeModule().getActivity() == null)
                                    {
                                        return;
                                    }
                                    AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            fileBrowser.notifyDataChanged(false);
                                            AppCore.getInstance().getHistoryManager().notifyChanged();
                                        }
                                    });
                                }
                            });
                        }
                    }
                }

                @Override
                public void onDocOpened(DocumentSettings settings)
                {
                }

                @Override
                public void onDocLoaded(DM_Document document)
                {
                }
            });

        // Lifecycle hooks of the home activity.
        AppCore.getInstance().getHomeModule().registerLifecycleListener(lifecycleCallback = new ActivityLifecycleAdapter()
        {

            @Override
            public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
                DebugLog.log("==============onCreate");
                // A fresh activity starts with nothing pending.
                pendingAction = -1;
                AppCore.getInstance().getConnectAccount().needsLogin();
                LogUtil.log("fx_localmodule", "620当前的状态："+currentPath+"历史状态"+lastState);
                // Ads are shown only when the module was last in the scanned-list state.
                if(lastState == 1){
                    AppCore.getInstance().getAppInfoPrefs().setAdVisible(true);
                }else{
                    AppCore.getInstance().getAppInfoPrefs().setAdVisible(false);
                }
            }

            @Override
            public void onActivityStart(Activity activity) {
                DebugLog.log("==============onStart");
            }

            // Continues work left pending before a login or VIP page. Example: tapping new PDF
            // while logged out stores ACTION_NEW_PDF (0). On return, a logged-in VIP account
            // starts a new PDF and clears the code; any other account falls through to the final
            // check, which clears 0 anyway, so the user must tap again.
            @Override
            public void onActivityResume(Activity activity)
            {
                DebugLog.log("==============onResume");
                // continue the action that required login or VIP rights
                if(pendingAction != -1){
                    // The code is cleared before the module call, so an exception there cannot
                    // repeat the action on the next resume.
                    if(pendingAction == ACTION_NEW_PDF && !AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().isVip()){
                        pendingAction = -1;
                        // Target folder rule shared by new and merge. A path-view folder whose
                        // path contains the fixed cloud temp segment maps to the app folder. In
                        // states other than 1 and 2, the path view's folder is used. In the
                        // scanned and favorites lists the app folder is used.
                        if (pathView!=null && pathView.getCurPath().contains("Zaltero/FxNet cloud/Tmp/全部文件")){
                            ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                        } else if (currentState != 2 && currentState != 1)
                        {
                            if (pathView!=null ){
                                ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(pathView.getCurPath());
                            } else {
                                ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                            }
                        } else {
                            ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                        }
                    }else if(pendingAction == ACTION_MERGE_PDF && !AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().isVip()){
                        // Same rule as above, starting a merge instead of a new PDF.
                        pendingAction = -1;
                        if (pathView!=null && pathView.getCurPath().contains("Zaltero/FxNet cloud/Tmp/全部文件")){
                            ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                        } else if (currentState != 2 && currentState != 1)
                        {
                            if (pathView!=null ){
                                ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(pathView.getCurPath());
                            } else {
                                ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                            }
                        } else {
                            ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                        }
                    } else if(pendingAction == ACTION_PDF2WORD && !AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().isVip()){
                        // Word conversion of pendingPdfPath, reached only by a logged-in VIP. For
                        // any other account code 4 survives this resume and is tried again on the
                        // next one.
                        pendingAction = -1;
                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewPdf365Activity.class);
                        intent.putExtra("UMENG_URL", ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Word?MD=addocpopup");
                        intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                        intent.putExtra("FILE_PATH",pendingPdfPath);
                        intent.putExtra("TRANSFER_TYPE","PDF2Word");
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                    } else if (pendingAction == ACTION_CONVERT
                            && !AppCore.getInstance().getConnectAccount().needsLogin()
                            && AppCore.getInstance().getConnectAccount().isVip())
                    {
                        // Generic conversion with the stored URL and type. The three pending
                        // strings are blanked once the page has started.
                        pendingAction = -1;
                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewPdf365Activity.class);
                        intent.putExtra("UMENG_URL", pendingUmengUrl);
                        intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                        intent.putExtra("FILE_PATH",pendingPdfPath);
                        intent.putExtra("TRANSFER_TYPE",pendingTransferType);
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                        // Blanked to empty strings, not null, once used.
                        pendingUmengUrl = "";
                        pendingPdfPath = "";
                        pendingTransferType = "";
                    } else if(pendingAction == ACTION_MORE_LIST && !AppCore.getInstance().getConnectAccount().needsLogin()){
                        // The more-list page needs login only, not VIP; the final check below
                        // clears the code.
                        AppCore.getInstance().setPdfMode(9);
                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addocmorelist");
                        intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                    } else if(pendingAction == ACTION_VIP_INTRO){
                        pendingAction = -1;
                    }
                }

                // Codes 0 to 3 never outlive one resume, whether or not their branch ran; only the
                // two conversion codes can wait for a later resume.
                if(pendingAction == ACTION_NEW_PDF || pendingAction == ACTION_MERGE_PDF ||
                        pendingAction == ACTION_VIP_INTRO || pendingAction == ACTION_MORE_LIST){
                    pendingAction = -1;
                }
            }

            // Every popup held in a field is dismissed so none stays attached to a paused window.
            @Override
            public void onActivityPause(Activity activity)
            {
                // 确保弹出的菜单都被释放
                if (newItemMenu != null)
                {
                    // Each menu is checked for null because it exists only after its first show.
                    newItemMenu.dismiss();
                }
                if (moreMenu != null)
                {
                    moreMenu.dismiss();
                }
                if (navigationMenu != null)
                {
                    navigationMenu.dismiss();
                }
                if (sendMenu != null)
                {
                    sendMenu.dismiss();
                }
                if (fileMenu != null)
                {
                    fileMenu.dismiss();
                }
                if (fileActionMenu != null)
                {
                    fileActionMenu.dismiss();
                }
                if (shareMenu != null)
                {
                    shareMenu.dismiss();
                }
            }

            @Override
            public void onActivityRestart(Activity activity) {

            }

            @Override
            public void onActivityDestroy(Activity activity) {

            }
        });
    }

    @Override
    public void unloadHomeModule(Context context)
    {

        // Undoes only the two registrations made by loadHomeModule. The views and toolbar items
        // are kept and reused by the next load.
        AppCore.getInstance().getHomeModule().unregisterLifecycleListener(lifecycleCallback);
        AppCore.getInstance().getEventManager().unregisterDocListener(documentListener);
    }

    @Override
    public View getTopToolbar(Context context)
    {
        View toolbar_view;
        // While the recent list is the chosen view, both the toolbar and the content come from
        // RecentModule.
        if (lastState == 6)
        {
            RecentModule recentModule = (RecentModule) AppCore.getInstance().findModule("recent");
            toolbar_view = recentModule.getTopToolbar(context);
        }
        else
        {
            toolbar_view = topToolbar.getContentView();
        }

        return toolbar_view;
    }

    @Override
    public View getContentView(Context context)
    {

        View content_view;

        // Besides delegating, the recent case resets the title and navigation row, so the shared
        // title button reads correctly.
        if (lastState == 6)
        {
            titleButton.setText(R.string.hm_recent);
            navigationMenu.selectItem(1);
            RecentModule recentModule = (RecentModule) AppCore.getInstance().findModule("recent");
            content_view = recentModule.getContentView(context);
        }
        else
        {
            content_view = contentView;
        }

        return content_view;
    }

    /**
     * Browse-mode toolbar: navigation and title on the left; search, add and more on the right.
     */
    private void showNormalToolbar()
    {
        topToolbar.removeAllItems();
        topToolbar.addItem(navToggleButton, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(titleButton, ITB_BaseBar.TB_Position.Position_LT);
        contentView.clearTopViews();
        // The path bar appears only when the browser has a folder open, not at the storage-roots
        // list.
        contentView.setTopVisible(!AppUtil.isEmpty(fileBrowser.getCurrentPath()));
        contentView.addTopFullWidthView(pathView.getContentView());

        // The edit button follows whether the list has rows.
        if (fileItems.size() == 0)
        {
            editButton.setEnable(false);
        }
        else
        {
            editButton.setEnable(true);
        }

        topToolbar.addItem(searchButton, ITB_BaseBar.TB_Position.Position_RB);
        topToolbar.addItem(addButton, ITB_BaseBar.TB_Position.Position_RB);
        topToolbar.addItem(moreButton, ITB_BaseBar.TB_Position.Position_RB);
        contentView.setBottomBarVisible(false);
    }

    /**
     * Edit-mode toolbar: done, divider and selection counter on the left.
     */
    private void showEditToolbar()
    {
        topToolbar.removeAllItems();
        topToolbar.addItem(editDoneButton, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(divider, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(selectionCounter, ITB_BaseBar.TB_Position.Position_LT);
        // The sort button appears only when editing did not start from the scanned list.
        if (lastState != 1)
        {
            topToolbar.addItem(sortButton, ITB_BaseBar.TB_Position.Position_RB);
        }
        selectionCounter.setText("0");
        contentView.clearTopViews();
        contentView.setTopVisible(true);
        // Wires select-all and resets the header checkbox and the counter to an empty selection.
        allSelectView.getCheckBox().setOnClickListener(clickListener);
        allSelectView.getCheckBox().setChecked(false);
        contentView.addTopWrappedView(allSelectView);
        contentView.setBottomBarVisible(true);
        // Feeding a zero selection through the shared callback disables every bottom action until
        // something is selected; the tab bar is then hidden.
        browserListener.onSelectionChanged(false, 0, 0, false);
        AppCore.getInstance().getHomeModule().getHomeFrame().hideTabBar();
    }

    /**
     * Search toolbar.
     */
    private void showSearchToolbar()
    {
        topToolbar.removeAllItems();
        // The search view replaces the toolbar contents, so createSearchView must have run before
        // switchState(3) calls this.
        topToolbar.setCustomView(searchView);
        contentView.setTopVisible(false);
        contentView.setBottomBarVisible(false);
    }

    /**
     * Used for favorites: only navigation, title and add, with no path bar and no bottom bar.
     */
    private void showRecentToolbar()
    {
        topToolbar.removeAllItems();
        topToolbar.addItem(navToggleButton, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(titleButton, ITB_BaseBar.TB_Position.Position_LT);

        topToolbar.addItem(addButton, ITB_BaseBar.TB_Position.Position_RB);
        contentView.clearTopViews();
        contentView.setTopVisible(false);
        contentView.setBottomBarVisible(false);
    }

    /**
     * Scanned-list toolbar: search, add and more on the right, with no path bar and no bottom bar.
     */
    private void showFileListToolbar()
    {
        topToolbar.removeAllItems();
        topToolbar.addItem(navToggleButton, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addItem(titleButton, ITB_BaseBar.TB_Position.Position_LT);
        editButton.setEnable(true);
        topToolbar.addItem(searchButton, ITB_BaseBar.TB_Position.Position_RB);
        topToolbar.addItem(addButton, ITB_BaseBar.TB_Position.Position_RB);

        contentView.clearTopViews();
        topToolbar.addItem(moreButton, ITB_BaseBar.TB_Position.Position_RB);

        contentView.setTopVisible(false);

        contentView.setBottomBarVisible(false);
    }

    /**
     * Entry used from outside to pick a category by menu id; each recognised id is saved as the
     * start state. The second chain sets the title again and picks the navigation row: 0 PDF only,
     * 1 recent, 2 all files, 3 favorites.
     */
    public void selectCategory(long clickID, int state)
    {
        // lastState is set and refreshState runs before the switch, so the home module is showing
        // this module when the state changes.
        lastState = state;
        refreshState();
        // Menu ids are compared as longs, matching the ids the popup menus report.
        if (clickID == 2131296727L) // only pdf files
        {
            AppCore.getInstance().getPreferences().putInt(HomeStateKeys.stateTypeKey(), "StateType", state);
            titleButton.setText(R.string.fm_show_only_pdf_files_title);
            switchState(1);
            contentView.setListView(fileBrowser.getView());
        }
        else if (clickID == 2131296725L) // all files
        {
            AppCore.getInstance().getPreferences().putInt(HomeStateKeys.stateTypeKey(), "StateType", state);
            titleButton.setText(R.string.fm_show_normal_title);
            switchState(0);
            contentView.setListView(fileBrowser.getView());
        }
        else if (clickID == 2131296726L) // favorite files
        {
            AppCore.getInstance().getPreferences().putInt(HomeStateKeys.stateTypeKey(), "StateType", state);
            titleButton.setText(R.string.fm_show_only_favorite_files_title);
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOCUMENT_COLLECTION_MENU");
            switchState(2);
        }
        else if (clickID == 2131296833L) // recent files
        {
            AppCore.getInstance().getPreferences().putInt(HomeStateKeys.stateTypeKey(), "StateType", state);
            titleButton.setText(R.string.hm_recent);
            lastState = state;
            // The recent branch records the choice and hands over to RecentModule; a repeated
            // click stops after saving.
            if (AppUtil.isRepeatedClick()) {
                return;
            }
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOCUMENT_RECENCT_BUTTON");
            RecentModule recentModule = (RecentModule) AppCore.getInstance().findModule("recent");
            recentModule.resetToRecent();
        }

        // Runs even after the first chain, re-setting the title and selecting the navigation row
        // for the chosen category.
        if (clickID == 2131296727L)
        {
            titleButton.setText(R.string.fm_show_only_pdf_files_title);
            navigationMenu.selectItem(0);
        }
        else if (clickID == 2131296725L)
        {
            titleButton.setText(R.string.fm_show_normal_title);
            navigationMenu.selectItem(2);
        }
        else if (clickID == 2131296726L)
        {
            titleButton.setText(R.string.fm_show_only_favorite_files_title);
            navigationMenu.selectItem(3);
        }
        else if (clickID == 2131296833L)
        {
            titleButton.setText(R.string.hm_recent);
            navigationMenu.selectItem(1);
        }

    }

    @Override
    public void onDeactivated()
    {

    }

    @Override
    public void onActivated()
    {
        // Called when this module comes to the front.
        DebugLog.log("=============onActivated");
        LogUtil.log("fx_localmodule","893当前的状态："+currentPath+"历史状态"+lastState);
        // Ads show only when both state fields are 1.
        if(currentState == 1 && lastState == 1){
            AppCore.getInstance().getAppInfoPrefs().setAdVisible(true);
        }else{
            AppCore.getInstance().getAppInfoPrefs().setAdVisible(false);
        }
        // When recent was the last choice, RecentModule is reset instead of the local list being
        // touched.
        if (lastState == 6)
        {
            if (AppUtil.isRepeatedClick()) {
                return;
            }
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOCUMENT_RECENCT_BUTTON");
            RecentModule recentModule = (RecentModule) AppCore.getInstance().findModule("recent");
            recentModule.resetToRecent();
        }
        else if (currentState == 1)
        {
            showFileListToolbar();

            // The scanned list is rebuilt from scratch on each activation: stop any running scan
            // and clear the rows first.
            FileTasks.DirectoryScanner.stop();
            fileItems.clear();
            LogUtil.log("fx_localmodule", "893当前的状态：" + currentPath + "历史状态" + lastState);
            if (currentState == 1 && lastState == 1) {
                AppCore.getInstance().getAppInfoPrefs().setAdVisible(true);
            }
            // The new scan posts its batches to the handler as 11002 messages.
            FileTasks.DirectoryScanner.start(handler, favoriteStore);
            DebugLog.log("=================View.VISIBLE");
            // The header hidden by 11008 or by other states is shown again.
            contentView.getHeaderView().setVisibility(View.VISIBLE);
            fileBrowser.notifyDataChanged(true);
        }
        else if (currentState == 0)  // 全部文件
        {
            // Folder and favorites lists keep their rows; only the title and navigation row are
            // set.
            titleButton.setText(R.string.fm_show_normal_title);
            navigationMenu.selectItem(2);
        }
        else if (currentState == 2) // 收藏文件
        {
            titleButton.setText(R.string.fm_show_only_favorite_files_title);
            navigationMenu.selectItem(3);
        }

        // More-button icon: plain once both the create and merge tips were seen, red while no
        // access token is stored, plain otherwise.
        if(!AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", true) && !AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", true)){
            moreButton.setImageResource(R.drawable._30500_hm_more_selector);
        }else if(StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))){
            moreButton.setImageResource(R.drawable._60000_hm_more_selector_red);
        }else{
            moreButton.setImageResource(R.drawable._30500_hm_more_selector);
        }

    }

    /**
     * The single place that changes currentState. It returns early for the current state, tears
     * down what the old state started, then builds the new one. Example: in state 1, edit calls
     * switchState(4), which stops the scanner and sets lastState to 1. Done then calls
     * switchState(1), which ends edit and sets lastState to 4; because it is 4, the rows are kept
     * rather than rescanned.
     */
    private void switchState(int state)
    {
        DebugLog.log("===============switchState=="+state+"====mCurrentState===="+currentState);
        LogUtil.log("fx_ad","请求了广点通的广告了+++++++++state是"+state);
        // 如果相等无效果
        if (currentState == state)
            return;
        LogUtil.log("fx_localmodule", "1254当前的状态：" + currentPath + "历史状态" + lastState);
        // Ads are shown only in the scanned-list state.
        if (state == 1) {
            AppCore.getInstance().getAppInfoPrefs().setAdVisible(true);
        } else {
            AppCore.getInstance().getAppInfoPrefs().setAdVisible(false);
        }
        // Teardown of the state being left: stop the scan, end edit mode, or end search; tab
        // switching is re-enabled for the last two.
        if (currentState == 1)
        {
            FileTasks.DirectoryScanner.stop();
        }
        else if (currentState == 4)
        {
            AppCore.getInstance().getHomeModule().getHomeFrame().setTabSwitchEnabled(true);
            fileBrowser.setEditState(false);
        }
        else if (currentState == 3)
        {
            AppCore.getInstance().getHomeModule().getHomeFrame().setTabSwitchEnabled(true);
            searchView.setInputSoftwareVisible(false);
            searchTask.stopSearch();
            searchView.clearText();
        }
        //normal
        if (state == 0)
        {
            // Browse mode is saved as the start state.
            AppCore.getInstance().getPreferences().putInt(HomeStateKeys.stateTypeKey(), "StateType", state);
            contentView.getHeaderView().setVisibility(View.GONE);
            lastState = currentState;
            currentState = state;
            showNormalToolbar();
            // The folder is reopened unless the module is returning from edit, where the current
            // rows stay valid.
            if (lastState != 4)
                fileBrowser.openPath(fileBrowser.getCurrentPath());
        }
        else if (state == 4)
        {
            // Edit is not saved as the start state, so a restart never begins in edit mode.
            lastState = currentState;
            currentState = state;
            AppCore.getInstance().getHomeModule().getHomeFrame().setTabSwitchEnabled(false);
            showEditToolbar();
            // The panel's edit state is switched on last, after the edit toolbar and tab lock are
            // in place.
            fileBrowser.setEditState(true);
        }
        else if (state == 3)
        {
            // Search is not saved as the start state either.
            contentView.getHeaderView().setVisibility(View.GONE);
            lastState = currentState;
            currentState = state;
            AppCore.getInstance().getHomeModule().getHomeFrame().setTabSwitchEnabled(false);
            showSearchToolbar();
            searchView.setInputSoftwareVisible(true);
            // The list is emptied before the controller starts, so only matches for this search
            // appear.
            fileItems.clear();
            // The controller reports matches as 11001 messages stamped with its version.
            searchTask.startSearch(handler);
            fileBrowser.notifyDataChanged(true);
            AppCore.getInstance().getHomeModule().getHomeFrame().hideTabBar();
        }
        else if (state == 2)
        {
            // Favorites are saved as the start state and rebuilt from the store.
            AppCore.getInstance().getPreferences().putInt(HomeStateKeys.stateTypeKey(), "StateType", state);
            contentView.getHeaderView().setVisibility(View.GONE);
            lastState = currentState;
            currentState = state;
            showRecentToolbar();
            fileItems.clear();
            // Paths whose file no longer exists are removed from the store instead of being
            // listed.
            List<String> paths = favoriteStore.getFilePaths();
            for (int i = 0; i < paths.size(); i++)
            {
                File itemFile = new File(paths.get(i));
                if (!itemFile.exists())
                {
                    favoriteStore.removeFavorite(paths.get(i));
                    i--;
                    continue;
                }
                FileItem dirFile = new FileItem();
                dirFile.path = itemFile.getPath();
                dirFile.name = itemFile.getName();
                dirFile.date = AppUtil.formatTime(itemFile.lastModified());
                dirFile.type = 16842753;
                dirFile.size = AppFileUtil.formatFileSize(itemFile.length());
                dirFile.isFavorite = true;
                fileItems.add(dirFile);
            }
            // An empty store shows the message overlay in place of the list.
            if (paths.size() == 0)
            {
                TextView noFileText = new TextView(AppCore.getInstance().getHomeModule().getActivity());
                noFileText.setText(AppCore.getInstance().getAppContext().getResources().getText(R.string.hm_no_favor_file));
                noFileText.setGravity(Gravity.CENTER);
                noFileText.setTextColor(Color.BLACK);
                contentView.setOverlayView(noFileText);
            }
            fileBrowser.notifyDataChanged(true);
        }
        else if (state == 1)
        {
            // Scanned-list state, saved as the start state.
            AppCore.getInstance().getPreferences().putInt(HomeStateKeys.stateTypeKey(), "StateType", state);
            lastState = currentState;
            currentState = state;
            showFileListToolbar();

            // A rescan runs unless the module is returning from edit, whose rows are still valid.
            if (lastState != 4)
            {
                fileItems.clear();
                if(currentState == 1 && lastState == 1){
                    AppCore.getInstance().getAppInfoPrefs().setAdVisible(true);
                }
                FileTasks.DirectoryScanner.start(handler, favoriteStore);
                contentView.getHeaderView().setVisibility(View.VISIBLE);
            }

            // The list is redrawn in both cases, so the toolbar change and the rows appear
            // together.
            fileBrowser.notifyDataChanged(true);
        }

        // Reached only when called with 6 while lastState is already 6. No branch above handles 6,
        // so this saves it and resets RecentModule.
        if (lastState == 6 && state == 6)
        {
            lastState = state;
            AppCore.getInstance().getPreferences().putInt(HomeStateKeys.stateTypeKey(), "StateType", state);
            if (AppUtil.isRepeatedClick()) {
                return;
            }
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOCUMENT_RECENCT_BUTTON");
            RecentModule recentModule = (RecentModule) AppCore.getInstance().findModule("recent");
            recentModule.resetToRecent();
        }
    }

    /**
     * Add menu, rebuilt on each show.
     */
    private void showCreateMenu(final Context context)
    {
        // The menu is built knowing how many rows the list has.
        newItemMenu = new HomePopupMenu.LocalModulePopupMenu(context, fileItems.size());
        newItemMenu.setItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id)
            {
                // Dismissed first, so the menu closes even when the click is then ignored.
                newItemMenu.dismiss();
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                // Every branch needs the activity to start pages or dialogs.
                if (AppCore.getInstance().getHomeModule().getActivity() == null) {
                    return;
                }
                // 2131298032: new PDF, 2131298030: merge PDF, 2131298033: scan
                if (id != 2131298032L && id != 2131298030L) {
                    // The scan item launches a separate scanner app or offers to install it.
                    if (id == 2131298033L) {
                        // An installed scanner app is launched directly.
                        if (PackageUtil.isInstalled(AppCore.getInstance().getHomeModule().getActivity(), "com.zaltero.mobile.scannedking")) {
                            Intent launchIntent = AppCore.getInstance().getHomeModule().getActivity().getPackageManager()
                                    .getLaunchIntentForPackage("com.zaltero.mobile.scannedking");
                            AppCore.getInstance().getHomeModule().getActivity().startActivity(launchIntent);
                            return;
                        }
                        // Without the scanner app, a dialog offers the download; only its confirm
                        // button starts it.
                        final CommonDialog installDialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
                        installDialog.getConfirmButton().setText("下载安装");
                        installDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (AppUtil.isRepeatedClick()) {
                                    return;
                                }
                                installDialog.dismissDialog();
                                ApkUtils.downloadApk(AppCore.getInstance().getAppContext(),
                                        "http://files.docconvert.example/file/Channel/scanner/scannerProject.apk");
                            }
                        });
                        installDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (AppUtil.isRepeatedClick()) {
                                    return;
                                }
                                installDialog.dismissDialog();
                            }
                        });
                        installDialog.getMessageView().setText("使用拍照扫描功能，请先安装“快拍扫描”,仅需数秒");
                        installDialog.setTitle("拍照扫描");
                        installDialog.getExtraView().setVisibility(View.GONE);
                        installDialog.showDialog();
                    }
                } else {
                    // New and merge PDF are recorded in the statistics before the account checks.
                    if (id == 2131298032L) {
                        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOC_NEW_NEWPDF_CLICK");
                    } else if(id == 2131298030L){
                        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOC_NEW_MERGEPDF_CLICK");
                    }
                    // Logged out: remember which action to continue and open the login page with
                    // PDF mode 7.
                    if(AppCore.getInstance().getConnectAccount().needsLogin()){
                        if (id == 2131298032L){
                            pendingAction = ACTION_NEW_PDF;
                        } else if(id == 2131298030L){
                            pendingAction = ACTION_MERGE_PDF;
                        }
                        AppCore.getInstance().setPdfMode(7);
                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                    } else if(!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().isVip()){
                        // The tag string for the chosen item is sent along with the rights check.
                        String umengMD = "";
                        if (id == 2131298032L){
                            pendingAction = ACTION_NEW_PDF;
                            umengMD = "pdfnew";
                        } else if(id == 2131298030L){
                            pendingAction = ACTION_MERGE_PDF;
                            umengMD = "pdfmerge";
                        }
                        VipManager.getInstance().checkVipRights(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    // pendingAction is set again when the reply arrives. A resume
                                    // in between clears codes 0 to 3, and the VIP page opened
                                    // below must find the code set so the action can continue
                                    // after it returns.
                                    if (id == 2131298032L){
                                        pendingAction = ACTION_NEW_PDF;
                                    } else if(id == 2131298030L){
                                        pendingAction = ACTION_MERGE_PDF;
                                    }
                                    switch (msg.what) {
                                        // Rights reply: the account is marked checked with the
                                        // returned expire time.
                                        case 10000:
                                        {
                                            Bundle data = msg.getData();
                                            AppCore.getInstance().getConnectAccount().setVipChecked(true);
                                            AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time", ""));
                                            AppCore.getInstance().getConnectAccount().setVipExpired(false);
                                            // The account is VIP now, so the action runs at once,
                                            // using the same target folder rule as
                                            // onActivityResume.
                                            if(AppCore.getInstance().getConnectAccount().isVip()){
                                                if (id == 2131298032L) {
                                                    if (pathView!=null && pathView.getCurPath().contains("Zaltero/FxNet cloud/Tmp/全部文件")){
                                                        ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                                    } else if (currentState != 2 && currentState != 1)
                                                    {
                                                        if (pathView!=null ){
                                                            ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(pathView.getCurPath());
                                                        } else {
                                                            ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                                        }
                                                    } else {
                                                        ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                                    }
                                                } else if(id == 2131298030L){
                                                    if (pathView!=null && pathView.getCurPath().contains("Zaltero/FxNet cloud/Tmp/全部文件")){
                                                        ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                                    } else if (currentState != 2 && currentState != 1)
                                                    {
                                                        if (pathView!=null){
                                                            ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(pathView.getCurPath());
                                                        } else {
                                                            ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                                        }
                                                    } else {
                                                        ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                                    }
                                                }
                                            }else{
                                                // Still not VIP: open the VIP page; pendingAction
                                                // stays set for the resume.
                                                AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                                //用户不是VIP -> 用户打开VIPintroduction页
                                                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adnavnew");
                                                intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                            }
                                            break;
                                        }
                                        // Not VIP: the expire text becomes the not-VIP message and
                                        // the VIP page opens.
                                        case 10001:
                                        {
                                            //用户不是VIP -> 用户打开VIPintroduction页
                                            AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                            AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adnavnew");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                            break;
                                        }
                                        // Same page as 10001; only the checked flag is reset.
                                        case 10002:
                                        {
                                            AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adnavnew");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        , umengMD);
                        }else if(!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().isVip()){
                            //当前是登录态
                            if (id == 2131298032L) {
                                if (pathView!=null && pathView.getCurPath().contains("Zaltero/FxNet cloud/Tmp/全部文件")){
                                    ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                } else if (currentState != 2 && currentState != 1)
                                {
                                    if (pathView!=null ){
                                        ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(pathView.getCurPath());
                                    } else {
                                        ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                    }
                                } else {
                                    ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                }
                            }else if (id == 2131298030L) {
                                if (pathView!=null && pathView.getCurPath().contains("Zaltero/FxNet cloud/Tmp/全部文件")){
                                    ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                } else if (currentState != 2 && currentState != 1)
                                {
                                    if (pathView!=null ){
                                        ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(pathView.getCurPath());
                                    } else {
                                        ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startNewPdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                    }
                                } else {
                                    ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(AppFileUtil.getSDPath() + File.separator + "Zaltero");
                                }
                            }
                    }
                }

            }
        });
        // Items depend on the state and the row count.
        newItemMenu.updateItems(currentState,fileItems.size());
        // New folder is enabled only when the path bar is visible, which means a real folder is
        // open in state 0.
        newItemMenu.setItemEnabled(R.string.fm_new_folder, contentView.isTopVisible());
        // Drops down from the add button.
        newItemMenu.showAsDropDown(addButton.getContentView());

    }

    /**
     * Display the menu on the tool bar.
     *
     * @param context The current activity environment.
     */
    private void showMoreMenu(final Context context)
    {

        // More menu, rebuilt on each show. Its items switch category, open the sort menu, start
        // create or merge, enter batch edit, or open VIP pages behind the account checks.
        moreMenu = new HomePopupMenu.TopbarPopupMenu(context, fileItems.size());
        moreMenu.setItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Unlike the add menu, a repeated click leaves this menu open.
                if (AppUtil.isRepeatedClick()) {
                    return;
                }
                moreMenu.dismiss();
                // The more button is added to the toolbar on every click, since choosing favorites
                // removes it.
                topToolbar.addItem(moreButton, ITB_BaseBar.TB_Position.Position_RB);
                // Category items mirror the navigation menu's handling.
                if (id == 2131296712L) // new folder
                {
                    FileOperationDialogs.showNewFolderDialog(AppCore.getInstance().getHomeModule().getActivity(), handler, currentPath);
                }
                else if (id == 2131296707L) // sort
                {
                    showSortMenu(context);
                }
                else if (id == 2131296727L) // only pdf files
                {
                    titleButton.setText(R.string.fm_show_only_pdf_files_title);
                    switchState(1);
                    contentView.setListView(fileBrowser.getView());
                }
                else if (id == 2131296725L) // all files
                {
                    titleButton.setText(R.string.fm_show_normal_title);
                    switchState(0);
                    contentView.setListView(fileBrowser.getView());
                }
                else if (id == 2131296726L) // favorite files
                {
                    titleButton.setText(R.string.fm_show_only_favorite_files_title);
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOCUMENT_COLLECTION_MENU");
                    // Favorites hides the more button before switching state.
                    topToolbar.removeItem(moreButton);
                    switchState(2);
                }
                else if (id == 2131297369L)//新建PDF
                {
                    // Records that the create tip was seen; once merge was seen too, the red dot
                    // goes.
                    AppCore.getInstance().getPreferences().putBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", false);
                    if(!AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", true))
                    {
                        moreButton.setImageResource(R.drawable._30500_hm_more_selector);
                    }
                    ((CreatePdfModule) AppCore.getInstance().findModule("CreatePDFModule")).openNewPdf(pathView.getCurPath());
                }
                else if (id == 2131297370L)//合并PDF
                {
                    AppCore.getInstance().getPreferences().putBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", false);
                    if(!AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", true))
                    {
                        moreButton.setImageResource(R.drawable._30500_hm_more_selector);
                    }
                    ((CreatePdfModule) AppCore.getInstance().findModule("CreatePDFModule")).openMergePdf(pathView.getCurPath());
                }
                else if (id == 2131297964L)//批量处理
                {
                    // Batch edit needs at least one row.
                    if (fileItems.size() > 0)
                    {
                        switchState(4);
                    }
                }
                //验证是否登录，是VIP用户，否登录到VIP专属页面
                else if ((id == 2131297949L) || (id == 2131297950L))
                {
                    // A missing access token stops here with a toast, before any account call.
                    if(StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null)))
                    {
                        AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("fx_string_newuser_only", R.string.fx_string_newuser_only));
                    }
                    else if(AppCore.getInstance().getConnectAccount().needsLogin())//未登录
                    {
                        // Logged out: mark the more-list page pending and log in with PDF mode 9.
                        pendingAction = ACTION_MORE_LIST;
                        AppCore.getInstance().setPdfMode(9);
                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                    } else if(!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().isVip()){
                        // Non-VIP: every reply opens the VIP page, with the same more-list URL
                        // whatever the answer.
                        VipManager.getInstance().checkVipRights(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    switch (msg.what) {
                                        case 10000:
                                        {
                                            Bundle data = msg.getData();
                                            AppCore.getInstance().getConnectAccount().setVipChecked(true);
                                            AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time", ""));
                                            AppCore.getInstance().getConnectAccount().setVipExpired(false);
                                            // A VIP reply also sets PDF mode 9 before the page
                                            // opens.
                                            if(AppCore.getInstance().getConnectAccount().isVip()){
                                                AppCore.getInstance().setPdfMode(9);
                                                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addocmorelist");
                                                intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                            }else{
                                                AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                                //用户不是VIP -> 用户打开VIPintroduction页
                                                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addocmorelist");
                                                intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                            }
                                            break;
                                        }
                                        case 10001:
                                        {
                                            //用户不是VIP -> 用户打开VIPintroduction页
                                            AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                            AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addocmorelist");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                            break;
                                        }
                                        case 10002:
                                        {
                                            AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addocmorelist");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }, "");
                    }else if(!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().isVip()){
                        //当前是登录态
                        AppCore.getInstance().setPdfMode(9);
                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addocmorelist");
                        intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                    }
                }
            }
        });
        // Items depend on the state and the row count, as in the add menu.
        moreMenu.updateItems(currentState, fileItems.size());
        moreMenu.setItemEnabled(R.string.fm_new_folder, contentView.isTopVisible());
        moreMenu.showAsDropDown(moreButton.getContentView());
    }


    /**
     * Navigation menu. Rows are filled for the current state and shown under the toolbar, and the
     * click listener is set after showing.
     */
    private void showNavigationMenu(final Context context)
    {
        // Populated for the current state every time it is opened.
        navigationMenu.populateItems(currentState);
        navigationMenu.setItemEnabled(R.string.fm_new_folder, contentView.isTopVisible());
        navigationMenu.showAsDropDown(topToolbar.getContentView());
        // A click dismisses the menu, marks the row and switches category.
        navigationMenu.setOnItemClickListener3(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                navigationMenu.dismiss();
                // The entry at the clicked position is read, but the branches below use the row
                // id.
                PopupMenu.MenuEntry entry = (PopupMenu.MenuEntry) navigationMenu.popupView.getListView().getItemAtPosition(position);
                navigationMenu.selectItem(position);

                if (id == 2131296727L) // only pdf files
                {
                    titleButton.setText(R.string.fm_show_only_pdf_files_title);
                    switchState(1);
                    contentView.setListView(fileBrowser.getView());
                }
                else if (id == 2131296725L) // all files
                {
                    titleButton.setText(R.string.fm_show_normal_title);
                    switchState(0);
                    contentView.setListView(fileBrowser.getView());
                }
                else if (id == 2131296726L) // favorite files
                {
                    titleButton.setText(R.string.fm_show_only_favorite_files_title);
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOCUMENT_COLLECTION_MENU");
                    switchState(2);
                }
                else if (id == 2131296833L) // recent files
                {
                    titleButton.setText(R.string.hm_recent);
                    // Recent is recorded only in lastState and the saved start state; currentState
                    // is left as it is, and RecentModule takes over the views.
                    lastState = 6;

                    AppCore.getInstance().getPreferences().putInt(HomeStateKeys.stateTypeKey(), "StateType", lastState);
                    titleButton.setText(R.string.hm_recent);
                    // A repeated click stops here after the choice is saved.
                    if (AppUtil.isRepeatedClick()) {
                        return;
                    }
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOCUMENT_RECENCT_BUTTON");
                    RecentModule recentModule = (RecentModule) AppCore.getInstance().findModule("recent");
                    recentModule.resetToRecent();
                }
            }
        });
    }

    /**
     * Create menu for the pad toolbar button.
     */
    private void showCreatePdfMenu(final Context context)
    {
        // Local to this method, so onActivityPause does not dismiss it.
        final HomePopupMenu.CreatePopupMenu menu = new HomePopupMenu.CreatePopupMenu(context);
        menu.setItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Both items hand the path view's folder to CreatePdfModule without any account
                // check.
                menu.dismiss();
                if (id == 2131297369L) { // new PDF
                    ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).openNewPdf(pathView.getCurPath());
                }
                else if (id == 2131297370L) { // merge PDF
                    ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).openMergePdf(pathView.getCurPath());
                }
            }
        });
        menu.showAsDropDown(createPdfButton.getContentView());
    }


    /**
     * Bottom-more menu of edit mode: send the selection to a cloud or share it.
     */
    private void showSendMenu(final Context context)
    {
        sendMenu = new HomePopupMenu.QuickGuidePopupMenu(context);
        sendMenu.setItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                sendMenu.dismiss();

                // Two ids lead to the same cloud send.
                if (id == 2131296587L || id == 2131298026L) // send to cloud
                {
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "CHECKFILE_SENDCLOUD_CLICK");
                    if (HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext())) {
                        // Same three-way cloud upload as the bottom upload button, but only the
                        // two routes that open a dialog leave edit mode.
                        if (!ZalteroAccountModule.getInstance().isLoginRequired()) {
                            final List<FileItem> selectfiles = fileBrowser.getSelectedItems();
                            AppCore.getInstance().getAppInfoPrefs().setAdVisible(false);
                            ((CloudManager) AppCore.getInstance().findModule("cloud")).showUploadDialog(AppCore.getInstance().getHomeModule().getActivity(), selectfiles, new CloudManager.ResultCallback() {
                                @Override
                                public void onResult(boolean isUpload, int cnt, String path) {
                                    AppCore.getInstance().getHomeModule().switchToModule(LocalModule.this);
                                }
                            });
                            switchState(lastState);
                        }
                        else if(AppCore.getInstance().getConnectAccount().needsLogin())
                        {
                            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                        }
                        else
                        {
                            final List<FileItem> selectfiles = fileBrowser.getSelectedItems();
                            AppCore.getInstance().getAppInfoPrefs().setAdVisible(false);
                            ((CloudFileBrowser)AppCore.getInstance().findModule("zaltero_cloud")).showUploadDialog(AppCore.getInstance().getHomeModule().getActivity(),
                                    selectfiles, new CloudFileBrowser.ResultCallback(){

                                        @Override
                                        public void onResult2(boolean isUpload, int cnt,  String path) {
                                            AppCore.getInstance().getHomeModule().switchToModule(LocalModule.this);
                                        }

                                    });
                            switchState(lastState);
                        }

                    }
                    else {
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
                    }
                }
                else if (id == 2131296805L) // share
                {
                    // Same path collection as the share button.
                    List<FileItem> files = fileBrowser.getSelectedItems();
                    List<String> paths = new ArrayList<String>(files.size());
                    for (FileItem file : files)
                        paths.add(file.path);
                    AppCore.getInstance().getShareManager().shareFiles(AppCore.getInstance().getHomeModule().getActivity(), paths);

                }
            }
        });

        // Shown only while the activity is alive, because showing a popup on a finishing activity
        // would fail.
        if (AppCore.getInstance().getHomeModule().getActivity() != null && !AppCore.getInstance().getHomeModule().getActivity().isFinishing())
        {
            sendMenu.showAtLocation(bottomMoreButton.getContentView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Maps sortMode and direction to the comparator order.
     */
    private void applySort()
    {
        // Time gives 2 or 3, name 0 or 1, length 4 or 5, with ascending taking the lower number.
        if (sortMode == 0) // sort by modify time
        {
            if (sortAscending)
                fileBrowser.getComparator().setOrder(2);
            else
                fileBrowser.getComparator().setOrder(3);
        }
        else if (sortMode == 1) // sort by name
        {
            if (sortAscending)
                fileBrowser.getComparator().setOrder(0);
            else
                fileBrowser.getComparator().setOrder(1);
        }
        else if (sortMode == 2) // sort by file length
        {
            if (sortAscending)
                fileBrowser.getComparator().setOrder(4);
            else
                fileBrowser.getComparator().setOrder(5);
        }

        // The order is set even on an empty list, so rows added later still sort the chosen way;
        // only a non-empty list is re-sorted and redrawn now.
        if (!fileItems.isEmpty())
        {
            Collections.sort(fileItems, fileBrowser.getComparator());
            fileBrowser.notifyDataChanged(true);
        }
    }

    /**
     * Sort menu.
     */
    private void showSortMenu(final Context context)
    {
        final HomePopupMenu.SortPopupMenu menu = new HomePopupMenu.SortPopupMenu(context);
        menu.setItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Tapping the current key's row flips the direction; tapping another row changes
                // the key and keeps the direction. From name ascending, tapping name gives name
                // descending, and tapping time after that gives time descending.
                if (position == sortMode)
                    sortAscending = !sortAscending;
                else
                    sortMode = position;

                // Update view and apply sort mode changes.
                saveSortPrefs();
                // The arrow on the chosen row shows the new direction. Preferences are saved
                // before the sort is applied.
                menu.selectItem(position, sortAscending ? R.drawable._30500_sortbtn_up : R.drawable._30500_sortbtn_down);
                applySort();
                menu.dismiss();
            }
        });

        // Opens with the current key's row marked by its direction arrow.
        menu.selectItem(sortMode, sortAscending ? R.drawable._30500_sortbtn_up : R.drawable._30500_sortbtn_down);
        // Anchored on the sort button in edit mode, where the more button is not on the toolbar.
        if (currentState == 4)
        {
            menu.showAsDropDown(sortButton.getContentView());
        }
        else
        {
            menu.showAsDropDown(moreButton.getContentView());
        }
    }

    /**
     * Written under the shared preference name; loadSortPrefs reads the same keys.
     */
    private void saveSortPrefs()
    {
        AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName, "file_sort_mode", sortMode);
        AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "file_sort_up", sortAscending);
    }

    /**
     * Loads the sort choice and applies it.
     */
    private void loadSortPrefs()
    {
        // Defaults to name ascending when nothing was saved.
        sortMode = AppCore.getInstance().getPreferences().getInt(PreferenceSettings.prefName, "file_sort_mode", 1);
        sortAscending = AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "file_sort_up", true);
        // Applies the loaded choice to the comparator right away.
        applySort();
    }


    /**
     * Reloads after a file operation.
     */
    private void refreshFileList()
    {
        // The selection and the rows are cleared first, so no stale selection can point at moved
        // or deleted files.
        fileBrowser.clearSelection();
        fileItems.clear();
        // The scanned-list states restart the scanner, whose batches fill the list later.
        if ((lastState == 1 && currentState == 4) || currentState == 1)
        {
            FileTasks.DirectoryScanner.start(handler, favoriteStore);
            fileBrowser.notifyDataChanged(true);
            return;
        }
        // Other states re-list currentPath with fileFilter and build rows the same way onLoadPath
        // does.
        File file = new File(currentPath);
        if (!file.exists())
            return;
        // A null listing leaves the list empty and the edit button as it was.
        File[] files = file.listFiles(fileFilter);
        if (files == null)
            return;

        FileItem dirFile;
        for (File itemFile : files)
        {
            dirFile = new FileItem();
            dirFile.parentPath = currentPath;
            dirFile.path = itemFile.getPath();
            dirFile.name = itemFile.getName();
            dirFile.date = AppUtil.formatTime(itemFile.lastModified());
            dirFile.lastModifyTime = itemFile.lastModified();
            if (itemFile.isDirectory())
            {
                dirFile.type = 16;
                File[] innerFiles = itemFile.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File file)
                    {

                        return (!file.isHidden() && file.canRead() && (file.isDirectory() || (file.isFile() && ModuleRegistry.isSupportedDocument(file.getName()))));
                    }
                });

                // A null listing of a subfolder counts as zero.
                dirFile.fileCount = innerFiles != null ? innerFiles.length : 0;
                fileItems.add(dirFile);
            }
            else
            {
                dirFile.isFavorite = favoriteStore.containsFile(itemFile.getPath());
                dirFile.type = 1;
                dirFile.size = AppFileUtil.formatFileSize(itemFile.length());
                dirFile.length = itemFile.length();
                fileItems.add(dirFile);
            }
        }
        // The edit button follows whether any rows were found.
        if (fileItems.size() == 0)
        {
            editButton.setEnable(false);
        }
        else
        {
            editButton.setEnable(true);
        }
        // Sorted by the panel comparator before the redraw.
        Collections.sort(fileItems, fileBrowser.getComparator());
        fileBrowser.notifyDataChanged(true);
    }


    /**
     * Creates each item only once but reapplies id, icon, text and listener on every call, so a
     * second load picks up the current resources and preference-based icons.
     */
    private void initToolbarItems(Context context)
    {
        // The ids set here are the ones clickListener dispatches on.
        if (navToggleButton == null)
            navToggleButton = new ToolbarItem(context);
        navToggleButton.setId(R.id.fb_local_item_toggle);
        navToggleButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_hm_navigation_selector", R.drawable._30500_hm_navigation_selector));
        navToggleButton.setOnClickListener(clickListener);
        if (titleButton == null)
            titleButton = new ToolbarItem(context);
        titleButton.setId(R.id.fb_local_item_document);
        // The title's tag is set to 0.
        titleButton.setTag(0);
        titleButton.setTextSize(AppCore.getInstance().getDisplay().pxToDp(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(
                AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
        titleButton.setTextColor(context.getResources().getColor(R.color.ui_color_white));

        titleButton.setOnClickListener(clickListener);
        if (editButton == null)
            editButton = new ToolbarItem(context);
        editButton.setId(R.id.fb_local_item_edit);
        editButton.setImageResource(R.drawable._30500_hm_edit_selector);
        editButton.setOnClickListener(clickListener);
        if (editDoneButton == null)
            editDoneButton = new ToolbarItem(context);
        editDoneButton.setId(R.id.fb_local_item_edit_finish);
        editDoneButton.setImageResource(R.drawable._30500_cloud_back);
        editDoneButton.setOnClickListener(clickListener);

        if (selectionCounter == null)
            selectionCounter = new ToolbarItem(context);
        selectionCounter.setId(R.id.fb_local_item_edit_counter);
        selectionCounter.setTextColor(context.getResources().getColor(R.color.ui_color_white));

        selectionCounter.setTextSize(AppCore.getInstance().getDisplay().pxToDp(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(
                AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
        if (divider == null)
            divider = new ToolbarItem(context);
        // The divider's white view, 1 by 24 dp, is replaced on each call.
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(AppCore.getInstance().getDisplay().dpToPx(1.0f), AppCore.getInstance().getDisplay().dpToPx(24.0f)));

        view.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));
        divider.setContentView(view);
        if (sortButton == null)
            sortButton = new ToolbarItem(context);
        sortButton.setId(R.id.fb_local_item_edit_sort);
        sortButton.setImageResource(R.drawable._30500_fb_sort_selector);
        sortButton.setOnClickListener(clickListener);

        if (searchButton == null)
            searchButton = new ToolbarItem(context);
        searchButton.setId(R.id.fb_local_item_search);
        searchButton.setImageResource(R.drawable._30500_hm_search_selector);
        searchButton.setOnClickListener(clickListener);

        if (addButton == null)
            addButton = new ToolbarItem(context);
        addButton.setId(R.id.fb_local_item_add);
        addButton.setImageResource(R.drawable._83000_fx_localmodule_top_add_selector);
        addButton.setOnClickListener(clickListener);
        if (moreButton == null)
            moreButton = new ToolbarItem(context);
        moreButton.setId(R.id.fb_local_item_more);
        // Phones show a red dot on the more button until both create tips were seen, unless a
        // token exists; pads always use the plain icon and mark the separate create button
        // instead.
        if (!AppCore.getInstance().getDisplay().isPad())
        {
            if(!AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_CREATE", true) && !AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PHONE_MORE_MERGE", true))
            {
                moreButton.setImageResource(R.drawable._30500_hm_more_selector);
            } else if(StringUtil2.isEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))){
                moreButton.setImageResource(R.drawable._60000_hm_more_selector_red);
            } else{
                moreButton.setImageResource(R.drawable._30500_hm_more_selector);
            }
        }
        else
        {
            moreButton.setImageResource(R.drawable._30500_hm_more_selector);
        }
        moreButton.setOnClickListener(clickListener);
        // The create button is used only on pads, by its click branch.
        if (createPdfButton == null)
            createPdfButton = new ToolbarItem(context);
        createPdfButton.setId(R.id.fb_local_item_createpdf);
        // red dot until the create menu has been opened once
        if(AppCore.getInstance().getPreferences().getBoolean("SP_LOCAL_REDTIPS", "SP_LOCAL_REDTIPS_PAD_CREATE", true))
        {
            createPdfButton.setImageResource(R.drawable._60000_createpdf_pad_top_red);
        } else{
            createPdfButton.setImageResource(R.drawable._60000_createpdf_pad_top);
        }
        createPdfButton.setOnClickListener(clickListener);
        if (renameButton == null)
            renameButton = new ToolbarItem(context);
        renameButton.setRelation(13);
        renameButton.setId(R.id.fb_local_item_rename);
        renameButton.setImageResource(R.drawable._30500_fb_rename_selector);
        renameButton.setText(context.getString(R.string.fm_rename));
        renameButton.setTextSize(13.3f);
        renameButton.setOnClickListener(clickListener);
        if (copyButton == null)
            copyButton = new ToolbarItem(context);
        copyButton.setRelation(13);
        copyButton.setId(R.id.fb_local_item_copy);
        copyButton.setImageResource(R.drawable._30500_fb_copy_selector);
        copyButton.setText(context.getString(R.string.fm_copy));
        copyButton.setTextSize(13.3f);
        copyButton.setOnClickListener(clickListener);
        if (moveButton == null)
            moveButton = new ToolbarItem(context);
        moveButton.setRelation(13);
        moveButton.setId(R.id.fb_local_item_move);
        moveButton.setImageResource(R.drawable._30500_fb_move_selector);
        moveButton.setText(context.getString(R.string.fm_move));
        moveButton.setTextSize(13.3f);
        moveButton.setOnClickListener(clickListener);
        if (deleteButton == null)
            deleteButton = new ToolbarItem(context);
        deleteButton.setRelation(13);
        deleteButton.setId(R.id.fb_local_item_delete);
        deleteButton.setImageResource(R.drawable._30500_fb_delete_selector);
        deleteButton.setText(context.getString(R.string.cloud_delete_tv));
        deleteButton.setTextSize(13.3f);
        deleteButton.setOnClickListener(clickListener);
        if (shareButton == null)
            shareButton = new ToolbarItem(context);
        shareButton.setRelation(13);
        shareButton.setId(R.id.fb_local_item_share);
        shareButton.setImageResource(R.drawable._30500_hm_share_selector);
        shareButton.setText(context.getString(R.string.fx_string_share));
        shareButton.setTextSize(13.3f);
        shareButton.setOnClickListener(clickListener);
        if (uploadButton == null)
            uploadButton = new ToolbarItem(context);
        uploadButton.setRelation(13);
        uploadButton.setId(R.id.fb_local_item_upload);
        uploadButton.setImageResource(R.drawable._50300_fb_upload_selector);
        uploadButton.setText(R.string.cloud_toolbar_more_upload);
        uploadButton.setTextSize(13.3f);
        uploadButton.setOnClickListener(clickListener);
        if (bottomMoreButton == null)
            bottomMoreButton = new ToolbarItem(context);
        bottomMoreButton.setRelation(13);
        bottomMoreButton.setId(R.id.fb_local_item_bottommore);
        bottomMoreButton.setImageResource(R.drawable._50300_fb_bottom_more_selector);
        bottomMoreButton.setText(R.string.action_more);
        bottomMoreButton.setTextSize(13.3f);
        bottomMoreButton.setOnClickListener(clickListener);
    }

    /**
     * Builds the search view used by state 3.
     */
    private void createSearchView()
    {
        searchView = new HM_ViewHolder.SearchView(AppCore.getInstance().getHomeModule().getActivity());
        // Closing the search returns to lastState and shows the tab bar again.
        searchView.setOnCloseListener(new HM_ViewHolder.SearchView.OnCloseListener()
        {
            @Override
            public void onClose()
            {
                switchState(lastState);
                AppCore.getInstance().getHomeModule().getHomeFrame().showTabBar();
            }
        });
        // Each query change sets the keyword and empties the list; the search controller then
        // posts fresh matches as 11001 messages.
        searchView.setOnQueryTextListener(new HM_ViewHolder.SearchView.OnQueryTextListener()
        {
            @Override
            public void onQueryTextChange(String s)
            {
                searchTask.setKeyword(s);
                fileItems.clear();
                fileBrowser.notifyDataChanged(true);
            }
        });
    }

    /**
     * Copy assets into a file.
     *
     * @param path File path.
     * @param name Asset names, written one after another.
     * @return Whether the file was written successfully.
     */
    private boolean copyAssetsToFile(File path, String[] name)
    {
        // Writes the named assets one after another into a single file, in array order.
        boolean result = true;
        InputStream is = null;
        OutputStream os = null;
        try
        {
            // Opening the output creates the file or truncates an existing one.
            os = new FileOutputStream(path);
            // Copies through an 8 KB buffer.
            byte[] buffer = new byte[8192];
            int length = -1;
            for (String assetsName : name)
            {
                is = AppCore.getInstance().getAppContext().getAssets().open(assetsName);
                // A read returning -1 marks the end of the current asset, and the loop moves on to
                // the next one.
                length = is.read(buffer);
                while (length != -1)
                {
                    os.write(buffer, 0, length);
                    length = is.read(buffer);
                }
                // Each asset's stream is closed before the next one is opened.
                is.close();
            }

        }
        catch (IOException e)
        {
            // An IOException at any point makes the result false; a partly written file is left in
            // place.
            e.printStackTrace();
            result = false;
        }
        finally
        {
            // The output is flushed and closed even after a failure.
            try
            {
                if (os != null)
                {
                    os.flush();
                    os.close();
                }
            }
            catch (IOException e)
            {
                // A failure to flush or close also makes the result false.
                result = false;
            }
        }
        return result;
    }

    /**
     * Asset list for the Chinese-locale guide.
     */
    public String[] getGuideAssetsCn()
    {
        // Both branches return the same single asset, so IS_INTEL does not change what is copied.
        if (AppConfig.IS_INTEL)
        {
            return new String[] {
                    "quickguide/guide_pdf.pdf"
            };
        }
        else
        {
            return new String[] {
                    "quickguide/guide_pdf.pdf"
            };
        }
    }

    /**
     * Asset list for the guide in other locales; it matches getGuideAssetsCn in both branches.
     */
    public String[] getGuideAssets()
    {
        if (AppConfig.IS_INTEL)
        {
            return new String[] {
                    "quickguide/guide_pdf.pdf"
            };
        }
        else
        {
            return new String[] {
                    "quickguide/guide_pdf.pdf"
            };
        }
    }

    /**
     * Same as refreshState.
     */
    public void show()
    {
        refreshState();
    }

    /**
     * Picks the title and navigation row for the current state and asks the home module to show
     * this module.
     */
    public void refreshState()
    {
        // With recent chosen, RecentModule is reset instead.
        if (lastState == 6)
        {
            titleButton.setText(R.string.hm_recent);
            navigationMenu.selectItem(1);
            // A repeated click skips the reset.
            if (AppUtil.isRepeatedClick()) {
                return;
            }
            RecentModule recentModule = (RecentModule) AppCore.getInstance().findModule("recent");
            recentModule.resetToRecent();
        }
        else if (currentState == 1)
        {
            // The navigation row indexes follow the same mapping as in selectCategory.
            titleButton.setText(R.string.fm_show_only_pdf_files_title);
            navigationMenu.selectItem(0);
            AppCore.getInstance().getHomeModule().switchToModule(this);
        }
        else if (currentState == 0)
        {
            titleButton.setText(R.string.fm_show_normal_title);
            navigationMenu.selectItem(2);
            AppCore.getInstance().getHomeModule().switchToModule(this);
        }
        else if (currentState == 2)
        {
            titleButton.setText(R.string.fm_show_only_favorite_files);
            navigationMenu.selectItem(3);
            AppCore.getInstance().getHomeModule().switchToModule(this);
        }
        else
        {
            AppCore.getInstance().getHomeModule().switchToModule(this);
        }
    }

    /**
     * EventBus delivers this on the main thread; any ConfigEntry event starts a merge in the path
     * view's folder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ConfigEntry event)
    {
        ((CreatePdfModule)AppCore.getInstance().findModule("CreatePDFModule")).startMergePdf(pathView.getCurPath());
    }

    /**
     * Share and convert menu for one file.
     */
    private void showFileMenu(final FileItem item) {
        // Kept in a field so onActivityPause can dismiss it.
        shareMenu = new BottomPopupMenu.ShareMenu(AppCore.getInstance().getHomeModule().getActivity(), item);
        shareMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                shareMenu.dismiss();
                // Open-with goes through itemListener, like the other row actions.
                if (id == 2131297956L)
                {
                    if (itemListener == null) // no listener.
                        return;
                    itemListener.onOpenWith(item);
                }
                else if (id == 2131297957L)
                {
                    if(item != null)
                    {
                        // Each convert item builds a page URL from the configured protocol and
                        // host, plus a path for its type, and passes the matching transfer type.
                        openWebConverter(item.path, ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Word?MD=adsharepopup", "PDF2Word");
                    }
                }
                else if (id == 2131297954L)
                {
                    if(item != null)
                    {
                        openWebConverter(item.path, ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2JPG?MD=adsharepopup", "PDF2JPG");
                    }
                }
                else if (id == 2131297955L)
                {
                    if(item != null)
                    {
                        openWebConverter(item.path, ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2PPT?MD=adsharepopup", "PDF2PPT");
                    }
                }
                else if (id == 2131297953L)
                {
                    if(item != null)
                    {
                        openWebConverter(item.path, ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Excel?MD=adsharepopup", "PDF2Excel");
                    }
                }
            }
        });
        // Dismissing restores full window brightness.
        shareMenu.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 1.0f);
            }
        });
        // Shown only while the activity is alive.
        if (AppCore.getInstance().getHomeModule().getActivity() != null && !AppCore.getInstance().getHomeModule().getActivity().isFinishing())
        {
            shareMenu.showAtLocation(AppCore.getInstance().getHomeModule().getHomeFrame().getRootView(), Gravity.BOTTOM, 0, 0);
        }
        // The window is dimmed to half while the menu is up.
        AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 0.5f);
    }

    /**
     * Word conversion for one file.
     */
    private void openWithConverter(final String path){
        // The file must still exist; otherwise only a toast appears.
        File file = new File(path);
        if(!file.exists()){
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cloud_file_no_exist", R.string.cloud_file_no_exist));
            return;
        }
        // The path is stored so that a resume after login or the VIP page can convert it.
        this.pendingPdfPath = path;
        //判断是否是VIP新用户,是否登录，跳转到登录界面
        if (AppCore.getInstance().getConnectAccount().needsLogin()) {
            // Logged out: code 4 is pending and the login page opens with PDF mode 10.
            pendingAction = ACTION_PDF2WORD;
            AppCore.getInstance().setPdfMode(10);
            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
        } else if(!AppCore.getInstance().getConnectAccount().needsLogin()&& !AppCore.getInstance().getConnectAccount().isVip()){
            // Non-VIP: ask for rights; a VIP reply converts at once, any other reply opens the VIP
            // page with code 4 pending.
            VipManager.getInstance().checkVipRights(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            switch (msg.what) {
                                case 10000:
                                {
                                    Bundle data = msg.getData();
                                    AppCore.getInstance().getConnectAccount().setVipChecked(true);
                                    AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time", ""));
                                    AppCore.getInstance().getConnectAccount().setVipExpired(false);
                                    // Now VIP: open the converter page straight away with the file
                                    // and the PDF2Word type.
                                    if(AppCore.getInstance().getConnectAccount().isVip()){
                                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewPdf365Activity.class);
                                        intent.putExtra("UMENG_URL", ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Word?MD=addocpopup");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                        intent.putExtra("FILE_PATH",path);
                                        intent.putExtra("TRANSFER_TYPE","PDF2Word");
                                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    }else{
                                        // The code is set before the VIP page opens, so the resume
                                        // can finish the conversion.
                                        pendingAction = ACTION_PDF2WORD;
                                        AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                        //用户不是VIP -> 用户打开VIPintroduction页
                                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addocpopup");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    }
                                    break;
                                }
                                case 10001:
                                {
                                    //用户不是VIP -> 用户打开VIPintroduction页
                                    pendingAction = ACTION_PDF2WORD;
                                    // Not VIP: the account is marked unchecked with the not-VIP
                                    // text.
                                    AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                    AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                    Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addocpopup");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    break;
                                }
                                case 10002:
                                {
                                    pendingAction = ACTION_PDF2WORD;
                                    AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                    Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addocpopup");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }, "pdfio");
        }else if(!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().isVip()){
            //当前是登录态
            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewPdf365Activity.class);
            // Already VIP: convert at once with nothing pending.
            intent.putExtra("UMENG_URL", ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Word?MD=addocpopup");
            intent.putExtra("WEBVIEW_SHOW_HEAD",true);
            intent.putExtra("FILE_PATH",path);
            intent.putExtra("TRANSFER_TYPE","PDF2Word");
            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
        }
    }

    /**
     * Generic conversion. The URL and transfer type come from the caller, and the account flow
     * matches openWithConverter.
     */
    private void openWebConverter(final String path, final String umengUrl, final String transferType)
    {
        // The file must still exist; otherwise only a toast appears.
        File file = new File(path);
        if(!file.exists()){
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cloud_file_no_exist", R.string.cloud_file_no_exist));
            return;
        }
        // All three values are stored for onActivityResume.
        this.pendingPdfPath = path;
        this.pendingUmengUrl = umengUrl;
        this.pendingTransferType = transferType;
        //判断是否是VIP新用户,是否登录，跳转到登录界面
        if (AppCore.getInstance().getConnectAccount().needsLogin()) {
            // Logged out: code 5 is pending and the login page opens with PDF mode 11.
            pendingAction = ACTION_CONVERT;
            AppCore.getInstance().setPdfMode(11);
            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
        } else if(!AppCore.getInstance().getConnectAccount().needsLogin()&& !AppCore.getInstance().getConnectAccount().isVip()){
            // Non-VIP: ask for rights, then convert or open the VIP page.
            VipManager.getInstance().checkVipRights(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            switch (msg.what) {
                                case 10000:
                                {
                                    Bundle data = msg.getData();
                                    AppCore.getInstance().getConnectAccount().setVipChecked(true);
                                    AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time", ""));
                                    AppCore.getInstance().getConnectAccount().setVipExpired(false);
                                    // Now VIP: the converter page gets the caller's URL, file and
                                    // type.
                                    if(AppCore.getInstance().getConnectAccount().isVip()){
                                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewPdf365Activity.class);
                                        intent.putExtra("UMENG_URL", umengUrl);
                                        intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                        intent.putExtra("FILE_PATH",path);
                                        intent.putExtra("TRANSFER_TYPE",transferType);
                                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    }else{
                                        // Still not VIP: code 5 stays pending and the VIP page
                                        // opens.
                                        pendingAction = ACTION_CONVERT;
                                        //用户不是VIP -> 用户打开VIPintroduction页
                                        Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adkp");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                        AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    }
                                    break;
                                }
                                case 10001:
                                {
                                    //用户不是VIP -> 用户打开VIPintroduction页
                                    pendingAction = ACTION_CONVERT;
                                    AppCore.getInstance().getConnectAccount().setVipChecked(false);
                                    AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                    Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adkp");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    break;
                                }
                                case 10002:
                                {
                                    pendingAction = ACTION_CONVERT;
                                    Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adkp");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }, "pdfio");
        }else if(!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().isVip()){
            //当前是登录态
            Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewPdf365Activity.class);
            // Already VIP: convert at once.
            intent.putExtra("UMENG_URL", umengUrl);
            intent.putExtra("WEBVIEW_SHOW_HEAD",true);
            intent.putExtra("FILE_PATH",path);
            intent.putExtra("TRANSFER_TYPE",transferType);
            AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
        }
    }

    /**
     * Row menu for one file.
     */
    private void showFileOptionsMenu(Context context, final FileItem item){
        // Kept in a field so onActivityPause can dismiss it.
        fileMenu = new BottomPopupMenu.FileMenu(context, item);
        fileMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Send to cloud needs a network and uploads a one-item list.
                if (id == 2131298026L) { // send to cloud
                    fileMenu.dismiss();
                    if (HttpUtil.isNetworkAvailable(AppCore.getInstance().getAppContext())) {
                        // selectedFiles is reused, so it is cleared before the single item is
                        // added.
                        selectedFiles.clear();
                        selectedFiles.add(item);
                        // The plain cloud dialog is used when the account module does not require
                        // login; otherwise the account's cloud browser opens, with no login check
                        // first.
                        if (!ZalteroAccountModule.getInstance().isLoginRequired()) {
                            AppCore.getInstance().getAppInfoPrefs().setAdVisible(false);
                            ((CloudManager)AppCore.getInstance().findModule("cloud")).showUploadDialog(
                                    AppCore.getInstance().getHomeModule().getActivity(), selectedFiles, new CloudManager.ResultCallback() {
                                        @Override
                                        public void onResult(boolean isUpload, int cnt, String path) {
                                            AppCore.getInstance().getHomeModule().refreshCurrentModule();
                                        }
                                    });
                        } else {
                            // Only the cloud-browser route records this statistics event.
                            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOCLISTMENU_SENDCLOUD_CLICK");
                            AppCore.getInstance().getAppInfoPrefs().setAdVisible(false);
                            ((CloudFileBrowser)AppCore.getInstance().findModule("zaltero_cloud")).showUploadDialog(AppCore.getInstance().getHomeModule().getActivity(),
                                    selectedFiles, new CloudFileBrowser.ResultCallback() {
                                        @Override
                                        public void onResult2(boolean isUpload, int cnt, String path) {
                                        }
                                    });
                        }

                    } else {
                        AppCore.getInstance().getToast().showToast(AppCore.getInstance().getAppContext().getString(R.string.fx_string_net_try_tip));
                    }
                }
                else if (id == 2131298039L) // add shortcut
                {
                    fileMenu.dismiss();
                    // The other items dismiss the menu and delegate to itemListener.
                    if (itemListener == null) // no listener.
                        return;
                    itemListener.onAddShortcut(item);
                }
                else if (id == 2131297951L) // convert to Word
                {
                    fileMenu.dismiss();
                    if (itemListener == null) // no listener.
                        return;
                    itemListener.onConvertToWord(item);
                }
                else if (id == 2131296688L) // favorite
                {
                    fileMenu.dismiss();
                    if (itemListener == null) // no listener.
                        return;
                    itemListener.onFavoriteToggle(item);
                }
                else if (id == 2131296720L) // rename
                {
                    fileMenu.dismiss();
                    if (itemListener == null) // no listener.
                        return;
                    itemListener.onRename(item);
                }
                else if (id == 2131296805L) // share
                {
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "DOC_DOCLIST_MENU_SHARE_CLICK");

                    fileMenu.dismiss();
                    if (itemListener == null) // no listener.
                        return;
                    itemListener.onShowShareMenu(item);
                }
                else if (id == 2131296423L) // delete
                {
                    fileMenu.dismiss();
                    if (itemListener == null) // no listener.
                        return;
                    itemListener.onDelete(item);
                }
            }
        });
        fileMenu.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 1.0f);
            }
        });
        // Focusable, so the popup receives key events while it is open.
        fileMenu.setFocusable(true);
        if (AppCore.getInstance().getHomeModule().getActivity() != null && !AppCore.getInstance().getHomeModule().getActivity().isFinishing())
        {
            fileMenu.showAtLocation(AppCore.getInstance().getHomeModule().getHomeFrame().getRootView(), Gravity.BOTTOM, 0, 0);
        }
        AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 0.5f);
    }

    /**
     * Folder row menu: only rename and delete, both delegated to itemListener.
     */
    private void showFileActionMenu(Context context, final FileItem item){
        fileActionMenu = new BottomPopupMenu.FolderMenu(context, item);
        fileActionMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the action runs.
                fileActionMenu.dismiss();
                if (id == 2131296720L) // rename
                {
                    if (itemListener == null) // no listener.
                        return;
                    itemListener.onRename(item);
                }
                else if (id == 2131296423L) // delete
                {
                    if (itemListener == null) // no listener.
                        return;
                    itemListener.onDelete(item);
                }
            }
        });
        fileActionMenu.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 1.0f);
            }
        });
        // Focusable and dimmed like the file menu.
        fileActionMenu.setFocusable(true);
        if (AppCore.getInstance().getHomeModule().getActivity() != null && !AppCore.getInstance().getHomeModule().getActivity().isFinishing())
        {
            fileActionMenu.showAtLocation(AppCore.getInstance().getHomeModule().getHomeFrame().getRootView(), Gravity.BOTTOM, 0, 0);
        }
        AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getHomeModule().getActivity(), 0.5f);
    }

    /**
     * Restarts the document scan from an empty list.
     */
    public void doAfterCloseAdRefresh()
    {
        DebugLog.log("===============doAfterCloseAdRefresh");
        LogUtil.log("fx_removead", "fx_removead");
        // The running scan is stopped first, so old batches are not mixed with the new scan.
        FileTasks.DirectoryScanner.stop();
        fileItems.clear();
        // Runs in any state, but the handler keeps scanned batches only in state 1 or in edit
        // entered from it.
        FileTasks.DirectoryScanner.start(handler, favoriteStore);
        fileBrowser.notifyDataChanged(true);
    }

    @Override
    public String getName()
    {
        return "local";
    }

    @Override
    public String getTag()
    {
        return "HM_LOCAL";
    }

    @Override
    public boolean isNewVersion()
    {
        return false;
    }

    /**
     * Shared logic for copy and move. The picker starts at the browser's folder, onPathSelected
     * filters the selection and resolves name clashes, and the subclass's performTransfer starts
     * the task and its progress dialog.
     */
    private abstract class FileTransferAction implements FileOperationDialogs.FolderPickerDialog.PickerCallback
    {
        /**
         * The picker opens at the browser's current folder.
         */
        @Override
        public String getCurrentPath()
        {
            return fileBrowser.getCurrentPath();
        }

        /**
         * Works directly on the panel's selection list and removes refused entries from it.
         */
        @Override
        public void onPathSelected(String path)
        {
            String errorMsg;
            // check file paths and name first.
            List<FileItem> items = fileBrowser.getSelectedItems();
            // Created only when a clash is found.
            List<FileItem> duplicates = null;
            // A folder cannot go into itself or below itself.
            for (int i = 0; i < items.size(); i++)
            {
                // can not copy a folder into itself or its descendants
                FileItem item = items.get(i);
                // Bit 0x10 marks folders here, matching type 16 for listed folders.
                if ((item.type & 0x10) != 0)
                {
                    // Target equal to the folder: refused with a toast naming it.
                    if (item.path.equals(path))
                    {
                        errorMsg = AppCore.getInstance().getAppContext().getString(R.string.fm_copy_self_error);
                        AppCore.getInstance().getToast().showToast(String.format(errorMsg, item.name), 1);
                        // Stepping i back after the removal keeps the loop from skipping the next
                        // item.
                        items.remove(i--);
                        continue;
                    }
                    String parent = path.substring(0, path.lastIndexOf(File.separator));
                    // Compares the target's parent with the folder path: moving /a/b into /a/b/c
                    // gives the parent /a/b, which starts with /a/b, so the move is refused.
                    if (parent.startsWith(item.path))
                    {
                        errorMsg = AppCore.getInstance().getAppContext().getString(R.string.fm_copy_child_error);
                        AppCore.getInstance().getToast().showToast(String.format(errorMsg, item.name), 1);
                        items.remove(i--);
                        continue;
                    }
                }

                // A clash is an existing entry of the same name in the target.
                File file = new File(path + File.separator + item.name);
                // It counts only when the item is not already there; parent paths are compared
                // case-insensitively.
                if (file.exists() && !item.parentPath.equalsIgnoreCase(path))
                {
                    if (duplicates == null)
                        duplicates = new ArrayList<FileItem>();
                    duplicates.add(item);
                }
            }
            // Everything was refused: reload instead of starting a task.
            if (items.isEmpty()) // nothing to perform.
            {
                refreshFileList();
                return;
            }
            // Clashes are settled one by one before the transfer; otherwise it starts at once.
            if (duplicates != null) // some files are duplicated.
                pasteFiles(duplicates, path);
            else
                // execute action now.
                performTransfer(path);
        }

        /**
         * Asks about one clash at a time, recursing from the dialog's callback until the queue is
         * empty, then transfers whatever is still selected. Overwrite keeps the item selected;
         * skip removes it from the selection.
         */
        private void pasteFiles(final List<FileItem> items, final String path)
        {
            // No clashes left, so the transfer starts.
            if (items.isEmpty())
            {
                performTransfer(path);
                return;
            }
            // Taking the head shrinks the queue, which ends the recursion.
            final FileItem file = items.remove(0);
            // The prompt names the clashing file and offers an apply-all checkbox.
            View rootView = View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_fm_dialog_paste_exist, (ViewGroup) null);
            TextView mDialogTextView = (TextView) rootView.findViewById(R.id.lfm_paste_dialogtext);
            mDialogTextView.setText(String.format(AppCore.getInstance().getAppContext().getString(R.string.fm_paste_is_replace), file.name));
            final CheckBox applyAll = (CheckBox) rootView.findViewById(R.id.fm_paste_apply_all);
            // Runs on the activity so the dialog has a window.
            final BaseSelectView dialog = new BaseSelectView(AppCore.getInstance().getHomeModule().getActivity(), 0, true);
            dialog.setContentView(rootView);
            dialog.setTitle(AppCore.getInstance().getAppContext().getResources().getString(R.string.fm_file_exist));
            dialog.setDialogHeight(-2);
            dialog.setBackButtonVisibility(8);
            // Cancelling the dialog only dismisses it, with no transfer.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    dialog.dismiss();
                }
            });
            // overwrite (16) | skip (2) | cancel (1)
            dialog.setButtons(19L);
            // Apply-all with overwrite drops the rest of the queue, so those items stay selected
            // and are overwritten; apply-all with skip removes them all from the selection.
            dialog.setDialogCallback(new RateDialog.DialogCallback()
            {
                @Override
                public void onResult(long btType)
                {
                    if (btType == 16L) // overwrite
                    {
                        // Clearing the queue makes the next call go straight to performTransfer.
                        if (applyAll.isChecked())
                            items.clear();
                        dialog.dismiss();
                        pasteFiles(items, path);
                    }
                    else if (btType == 2L) // skip
                    {
                        // The checkbox is read before the dialog is dismissed.
                        boolean applyAll0 = applyAll.isChecked();
                        // Skipped files leave the panel's selection, which performTransfer later
                        // reads.
                        fileBrowser.getSelectedItems().remove(file);
                        // Example with clashes x, y and z: skip with apply-all on x removes x, y
                        // and z from the selection and goes straight to performTransfer.
                        if (applyAll0 && !items.isEmpty()) // skip all candidate items.
                        {
                            fileBrowser.getSelectedItems().removeAll(items);
                            items.clear();
                        }
                        dialog.dismiss();
                        pasteFiles(items, path);
                    }
                    else if (btType == 1L) // cancel
                    {
                        // Cancel ends the whole action with nothing started.
                        dialog.dismiss();
                    }
                }

                @Override
                public void onBackClick()
                {

                }
            });
            dialog.showDialog();
        }

        /**
         * Invoked when user decide to perform a specified transfer operation on selected files with
         * a path.
         *
         * @param path Path of the destination.
         */
        abstract void performTransfer(String path);

    }

    /**
     * Copies three speech data files into the app folder.
     */
    class SpeechDataCopyTask extends BackgroundTask
    {
        /**
         * Per-file results, read in onPostExecute.
         */
        boolean copiedFemale = false;
        boolean copiedMale = false ;
        boolean copiedText = false;
        /**
         * params holds three asset-name arrays in female, male, text order.
         */
        @Override
        public Object doInBackground(Object... params)
        {
            return copySpeechFiles(params);
        }

        public String copySpeechFiles(Object... params)
        {

            // Each file is written by copyAssetsToFile, and its result is kept in a flag.
            try
            {
                // The casts assume the array order used in loadHomeModule.
                copiedFemale = copyAssetsToFile(new File(AppFileUtil.getSDPath()  + File.separator+"Zaltero"+File.separator+"bd_etts_speech_female.dat"), (String[])params[0]);
                copiedMale =  copyAssetsToFile(new File(AppFileUtil.getSDPath()  + File.separator+"Zaltero"+File.separator+"bd_etts_speech_male.dat"), (String[])params[1]);
                copiedText =  copyAssetsToFile(new File(AppFileUtil.getSDPath()  + File.separator+"Zaltero"+File.separator+"bd_etts_text.dat"), (String[])params[2]);
                return "success";
            }
            catch (Exception e)
            {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                return "fail";
            }
        }

        /**
         * "success" means only that no exception was thrown, since copyAssetsToFile reports IO
         * failures through its return value; the flags are checked here too.
         */
        @Override
        public void onPostExecute(Object result)
        {
            Log.i("app_",result+"百度语音开始发送广播"+copiedFemale+copiedMale+copiedText);
            // The event is posted only when all three copies succeeded.
            if (result == null || !result.equals("success")||!(copiedFemale&&copiedMale&&copiedText))
                return;
            //发送广播
            try
            {
                Log.i("app_",result+"百度语音开始发送广播"+copiedFemale+copiedMale+copiedText);
                // The same event that loadHomeModule posts when the files already exist.
                ConfigSection event = new ConfigSection();
                EventBus.getDefault().post(event);
            }
            catch (Exception e)
            {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            }
        }
    }

    /**
     * Copies the quick-guide PDF into the folder given as params[0] and adds it to the history.
     */
    class GuideCopyTask extends BackgroundTask
    {
        @Override
        public Object doInBackground(Object... params)
        {
            return copyGuidePdf(params);
        }

        /**
         * Returns the written path, or null when nothing was copied.
         */
        public String copyGuidePdf(Object... params)
        {
            // Nothing is copied unless external storage is mounted; null then tells onPostExecute
            // to skip the history entry.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String filePath = "";
                // The file name depends on the device locale.
                Locale locale = AppCore.getInstance().getAppContext().getResources().getConfiguration().locale;
                String language = locale.getLanguage();
                String country = locale.getCountry();
                boolean guideResult = false;
                if (language != null && !"".equals(language)) {
                    // A Chinese-named file is used for the zh-CN locale and the English name
                    // everywhere else.
                    if ("zh".equals(language) && "CN".equals(country)) {
                        guideResult = copyAssetsToFile(new File(params[0] + File.separator + "快速指南.pdf"), getGuideAssetsCn());
                        filePath = params[0] + File.separator + "快速指南.pdf";
                    } else {
                        guideResult = copyAssetsToFile(new File(params[0] + File.separator + "Get Started.pdf"), getGuideAssets());
                        filePath = params[0] + File.separator + "Get Started.pdf";
                    }
                } else {
                    guideResult = copyAssetsToFile(new File(params[0] + File.separator + "Get Started.pdf"), getGuideAssets());
                    filePath = params[0] + File.separator + "Get Started.pdf";
                }
                if (guideResult) {
                    // Success clears the per-version flag checked in loadHomeModule.
                    AppCore.getInstance().setBooleanSetting(AppCore.getInstance().getVersionName(), false);
                    return filePath;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result)
        {
            // Adds the written guide to the history manager.
            if(result == null){
                return;
            }
            // The history entry's document settings are built from the returned path.
            boolean isContentFile = AppFileUtil.isContentFile(result.toString());
            // The fields are filled as shown; filePath gets a random id.
            DocumentSettings settings = new DocumentSettings();
            settings.filePath = PdfUtil.randomUuid("");
            settings.displayName = result.toString();
            settings.encrypted = !isContentFile;
            settings.page = AppFileUtil.getFileType(result.toString());
            DocView.ViewState state = new DocView.ViewState();
            // A saved layout mode is applied only when positive; otherwise the view state keeps
            // its default.
            int layoutMode = AppCore.getInstance().getSettings().getLayoutMode();
            if (layoutMode > 0)
                state.layoutMode = layoutMode;
            // The entry's modification text comes from the file's timestamp, formatted in the
            // default locale.
            Date date = new Date(new File(result.toString()).lastModified());
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String lastModify = timeFormat.format(date);
            HistoryItem item = new HistoryItem(result.toString(), "", "", "", lastModify, state);
            item.setDocument(settings);
            // The epoch string is the default open time.
            String lastOpenTime = "1970-01-01 00:00:00";
            // The open time is derived from the existing history.
            List<HistoryItem> items = AppCore.getInstance().getHistoryManager().getItems();
            try
            {
                // put the guide one day before the oldest history entry
                if (items.size() > 0)
                {
                    // Finds the oldest open time by parsing every entry.
                    String minTime = items.get(0).getLastOpenTime();
                    Date minDate = AppUtil.getDateFormat().parse(minTime);
                    for (int i = 0; i < items.size(); i++)
                    {
                        String getTime = items.get(i).getLastOpenTime();
                        Date getDate = AppUtil.getDateFormat().parse(getTime);
                        if (minDate.compareTo(getDate) > 0)
                            minDate = getDate;
                    }
                    // The guide goes one day before the oldest entry: with the oldest at
                    // 100,000,000 ms it gets 100,000,000 - 86,400,000 = 13,600,000 ms.
                    long lastTime = minDate.getTime() - 24 * 60 * 60 * 1000;
                    // Anything earlier than the epoch is clamped to the epoch string.
                    lastOpenTime = lastTime < AppUtil.getDateFormat().parse("1970-01-01 00:00:00").getTime()
                            ? "1970-01-01 00:00:00"
                            : AppUtil.getDateFormat().format(new Date(lastTime));
                }
                else
                {
                    // With no history the current time is used.
                    lastOpenTime = AppUtil.getDateFormat().format(new Date());
                }
            }
            catch (ParseException e)
            {
                // A parse error keeps the epoch default.
                e.printStackTrace();
            }
            item.setLastOpenTime(lastOpenTime);
            // Appended at the end of the history list.
            int index = AppCore.getInstance().getHistoryManager().getItems().size();
            AppCore.getInstance().getHistoryManager().addItem(index, item);
        }
    }
}
