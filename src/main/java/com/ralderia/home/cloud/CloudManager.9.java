package com.ralderia.home.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.HomeStateKeys;
import com.ralderia.home.cloud.menu.CloudPopupMenu;
import com.ralderia.home.cloud.SortPopupMenu;
import com.ralderia.home.panel.view.HomePanel;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.select.BaseSelectView;
import com.ralderia.view.dialog.select.callback.DialogCallback;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudManager implements AppModule, CloudListener, CloudService, HomeModule {
    public static final String googleDrivePath = Environment.getExternalStorageDirectory() + File.separator
            + "Docsuite/Public Cloud/Google Drive/";
    public static final String cloudRootPath = Environment.getExternalStorageDirectory() + File.separator
            + "Docsuite/Docsuite cloud/";
    public static int taskState = -1;
    private static ArrayList<CloudFileTransferWorker> taskList = new ArrayList<>(0);
    private static int nextTaskId = 1;
    public static String cloudStateKey = "foxitcloudstate";
    public static String ipKey = "IP";
    public static String newTaskKey = "havenewtask";
    private ToolbarItem editItem;
    private ToolbarItem sortItem;
    private CloudPopupMenu morePopup;
    private View rootView;
    private TB_DefaultBar topToolbar;
    private RelativeLayout selectBottomLayout;
    private RelativeLayout listLayout;
    private FileBrowserPanel fileBrowser;
    private RelativeLayout normalBottomLayout;
    private FrameLayout decorView;
    private List<CloudEntry> serverEntries;
    private CloudEntry currentServer;
    private HM_CloudFileItem currentFile2;
    private ResultCallback resultCallback;
    private int initState;
    private BaseSelectView popupDialog;
    private Activity activity;
    private int sortMode;
    private boolean sortAscending;
    HomePanel homePanel;
    private ToolbarItem homeItem;
    private ToolbarItem addItem;
    private ToolbarItem moreItem2;
    private ToolbarItem selectItem;
    private ToolbarItem doneItem;
    public final int requestCode;
    List<CloudProvider> providers;
    private ArrayList<HM_CloudFileItem> fileItems;
    private CloudFileTransferWorker currentTask;
    private ArrayList<ProgressBar> progressBars;
    private int viewState;
    private boolean animationFinished;
    private Handler taskHandler;
    private Handler progressHandler;
    private CloudProvider.CloudAuthCallback accountProvider;
    public ImageView iconView;
    private ArrayList<FileItem> browserEntries;

    public interface ResultCallback {
        void onResult(boolean success, int code, String path);
    }

    private void restoreTasks() {
        synchronized (this) {
            // Drops any in-memory tasks before reloading, so the list mirrors the "cloudtask"
            // table instead of growing on each restore.
            taskList.clear();
            serverEntries = buildPathStack();
            Cursor cursor = AppCore.getInstance().getDatabase().query("cloudtask", null, null, null, null, null, null);
            // With an empty table nextTaskId is left untouched, so ids handed out earlier in this
            // process keep counting up.
            if (cursor.getCount() != 0) {
                int maxTaskId = 0;
                for (int row = 0; row < cursor.getCount(); row++) {
                    cursor.moveToPosition(row);
                    int index;
                    // find the account the stored task belongs to
                    for (index = 0; index < serverEntries.size() && (!serverEntries.get(index).provider.getName().equals(cursor.getString(2))
                            || !serverEntries.get(index).path.equals(cursor.getString(11))); index++) {}
                    // A stored task is kept only when some server entry has both the same provider
                    // name (column 2) and the same path (column 11); tasks whose account is gone
                    // are skipped, not deleted.
                    if (index < serverEntries.size()) {
                        cursor.getInt(14);
                        CloudFileTransferWorker task = new CloudFileTransferWorker(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                cursor.getString(5), cursor.getString(6), cursor.getInt(7), cursor.getString(9),
                                cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13),
                                cursor.getInt(14));
                        // The task id is read from column 8, apart from the constructor arguments,
                        // so restored tasks keep their old ids.
                        task.taskId = cursor.getInt(8);
                        if (task.taskId > maxTaskId) {
                            maxTaskId = task.taskId;
                        }
                        // Restored tasks always start stopped; the running flag from the previous
                        // session is never trusted.
                        task.running = false;
                        // Callbacks are rebound to this instance's handlers because the stored row
                        // holds none.
                        task.setCallbacks(taskHandler, accountProvider);
                        taskList.add(task);
                    }
                }
                // New ids continue one past the largest restored id, so with stored ids 3, 7 and 5
                // the next new task gets 8 and ids never collide.
                nextTaskId = maxTaskId;
                nextTaskId++;
            }
            cursor.close();
        }
    }

    @Override
    public int onProgress(String taskId, double total, double offset, double chunkSize, double transferred) {
        // Progress bars are matched to tasks by position: bar i shows taskList entry i, so both
        // lists must stay in the same order and bars must never outnumber tasks.
        if (progressBars.size() > 0) {
            int index;
            // The task id arrives as a string, so each task id is turned into text for the
            // comparison; an unknown id ends the loop at the list size and is ignored.
            for (index = 0; index < progressBars.size() && !taskId.equals(String.valueOf(taskList.get(index).taskId)); index++) {}
            if (index < progressBars.size()) {
                int fileSize = taskList.get(index).fileSize;
                // Progress is the chunk offset plus bytes sent in this chunk, capped at the file
                // size, so with offset 4096, 1000 transferred and a 4500-byte file the bar shows
                // 4500 of 4500.
                int progress = (int) (transferred + offset);
                if (progress > fileSize) {
                    progress = fileSize;
                }
                progressBars.get(index).setMax(fileSize);
                progressBars.get(index).setProgress(progress);
                // The message carries the bar index in "what" and (max, progress) in a Point, so
                // the handler can redraw bar "what" on its own thread.
                Message message = new Message();
                Point point = new Point();
                point.x = fileSize;
                point.y = progress;
                message.what = index;
                message.obj = point;
                progressHandler.sendMessage(message);
            }
        }
        // The return value is always 0 whatever the match result.
        return 0;
    }

    /**
     * View states: 0 is the add-server view, 1 the server list, 2 a server's file list, 3
     * multi-select inside the file list. Any other value only stores the field.
     */
    private void setViewState(int viewState) {
        this.viewState = viewState;
        if (this.viewState == 0) {
            if (popupDialog != null && popupDialog.isShowing()) {
                // Button flag 4 is disabled while no server is open and enabled again in state 2,
                // so the dialog's confirm button is usable only with a folder shown.
                popupDialog.setButtonEnabled(false, 4L);
            }
            showAddServerView();
            updateFileToolbar();
            if (AppCore.getInstance().getHomeModule().getTabBar() != null) {
                AppCore.getInstance().getHomeModule().getTabBar().setTabsEnabled(true);
            }
            return;
        }
        if (this.viewState == 1) {
            showServerList();
            return;
        }
        if (this.viewState == 2) {
            if (popupDialog != null && popupDialog.isShowing()) {
                popupDialog.setButtonEnabled(true, 4L);
            }
            updateServerToolbar();
            showFileListView();
            fileBrowser.setCheckMode(false);
            normalBottomLayout.setVisibility(View.VISIBLE);
            selectBottomLayout.setVisibility(View.GONE);
            if (AppCore.getInstance().getHomeModule().getTabBar() != null) {
                AppCore.getInstance().getHomeModule().getTabBar().setTabsEnabled(true);
            }
            return;
        }
        if (this.viewState == 3) {
            // In select mode the tab bar is disabled, so the user cannot switch tabs with items
            // checked; leaving select mode through state 2 turns it back on.
            fileBrowser.setCheckMode(true);
            if (AppCore.getInstance().getHomeModule().getTabBar() != null) {
                AppCore.getInstance().getHomeModule().getTabBar().setTabsEnabled(false);
            }
            showSelectMode();
            normalBottomLayout.setVisibility(View.GONE);
            selectBottomLayout.setVisibility(View.VISIBLE);
        }
    }

    void showServerList() {
        // Tablets show the add-server layout as the server list; phones build a separate list
        // view.
        if (AppCore.getInstance().getDataHelper().isPad()) {
            showAddServerView2();
        } else {
            buildServerListView();
        }
        showBaseToolbar();
        if (AppCore.getInstance().getHomeModule().getTabBar() != null) {
            AppCore.getInstance().getHomeModule().getTabBar().setTabsEnabled(false);
        }
    }

    public CloudEntry getCurrentServer() {
        return currentServer;
    }

    public void openCloudFile(HM_CloudFileItem item) {
        currentServer.provider.openFile(item, currentServer, new CloudProvider.FileCallback() {}, accountProvider);
    }

    // Flies a copy of the given view into the task list button.
    private void playAddTaskAnimation(View view) {
        // The flag stays false until the fly animation ends, so other code can tell an animation
        // is running.
        animationFinished = false;
        int[] targetLocation = new int[2];
        // The target is the task list button's position in the window; the start view is measured
        // the same way so the two coordinates can be subtracted.
        moreItem2.getContentView().getLocationInWindow(targetLocation);
        decorView = (FrameLayout) AppCore.getInstance().getHomeModule().getActivity().getWindow().getDecorView();
        if (decorView != null) {
            int[] startLocation = new int[2];
            view.getLocationInWindow(startLocation);
            int startX = startLocation[0];
            int startY = startLocation[1];
            int targetX = targetLocation[0];
            int targetY = targetLocation[1];
            iconView = new ImageView(AppCore.getInstance().getHomeModule().getActivity());
            // -2 is WRAP_CONTENT for both sides; the margins place the copy exactly over the
            // source view inside the decor FrameLayout.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            params.leftMargin = startX;
            params.topMargin = startY;
            if (view instanceof ImageView) {
                iconView.setImageDrawable(((ImageView) view).getDrawable());
            } else {
                iconView.setImageDrawable(AppCore.getInstance().getAppContext().getResources()
                        .getDrawable(R.drawable._30500_fb_file_pdf));
            }
            decorView.addView(iconView, params);
            // The translation is relative to the start point, e.g. from (100, 800) to (600, 50) it
            // moves by (500, -750).
            Animation translate = new TranslateAnimation(0.0F, targetX - startX, 0.0F, targetY - startY);
            translate.setDuration(600L);
            // Type 1 is RELATIVE_TO_SELF, so the icon shrinks to a tenth and spins twice around
            // its own centre.
            Animation scale = new ScaleAnimation(1.0F, 0.1F, 1.0F, 0.1F, 1, 0.5F, 1, 0.5F);
            scale.setDuration(600L);
            Animation rotate = new RotateAnimation(0.0F, 720.0F, 1, 0.5F, 1, 0.5F);
            rotate.setDuration(600L);
            // Passing true makes the set's decelerate interpolator apply to all three children, so
            // they end together after 600 ms.
            AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new DecelerateInterpolator(2.0F));
            set.addAnimation(rotate);
            set.addAnimation(scale);
            set.addAnimation(translate);
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The tag check keeps a stale listener from removing a newer icon when a
                    // second animation has started on a fresh iconView before this one ended.
                    if (iconView != null && iconView.getTag() == animation) {
                        decorView.removeView(iconView);
                        iconView = null;
                        moreItem2.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_tasklist",
                                R.drawable._30500_cloud_tasklistnew));
                        // The "new task" marker is saved in preferences so the task list badge
                        // survives a restart.
                        AppCore.getInstance().getFileHelper().putValue(HomeStateKeys.getPreferenceName(), newTaskKey, true);
                    }
                    animationFinished = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            iconView.startAnimation(set);
            // The tag is set right after starting so the end listener can tell which animation
            // owns the current iconView.
            iconView.setTag(set);
        }
    }

    /**
     * Opens the cloud picker as a dialog; confirming uploads the given files into the folder open
     * at that moment.
     */
    public void showUploadDialog(Activity activity, List<FileItem> itemsToUpload, ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        // Entries from an earlier dialog are cleared so only this call's files get uploaded.
        browserEntries.clear();
        browserEntries.addAll(itemsToUpload);
        initState = 0;
        this.activity = activity;
        popupDialog = new BaseSelectView(activity);
        ensureBottomToolbar();
        View topToolbar = getTopToolbar(activity);
        // The toolbar and content views are shared and may still sit in an earlier dialog; they
        // must be detached first because a view can have only one parent.
        if (topToolbar.getParent() != null) {
            ((ViewGroup) topToolbar.getParent()).removeView(topToolbar);
        }
        popupDialog.setTopToolbar(getTopToolbar(activity));
        View contentView = getContentView(activity);
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        popupDialog.setContentView(contentView);
        // Flag 5 sets the dialog's buttons; flag 4 within it is later turned on and off by
        // setViewState.
        popupDialog.setButtonFlags(5L);
        popupDialog.setDialogCallback(new DialogCallback() {
            @Override
            public void onResult(long r) {
                popupDialog.close();
                // Result 1 is the cancel path; any other result confirms and queues uploads to the
                // open folder.
                if (r == 1L) {
                    if (CloudManager.this.resultCallback != null) {
                        CloudManager.this.resultCallback.onResult(false, 0, null);
                    }
                } else {
                    // A null target makes createUploadTasks use the open folder's path.
                    createUploadTasks(null);
                }
                browserEntries.clear();
            }

            @Override
            public void onBackClick() {
            }
        });
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CloudManager.this.activity = AppCore.getInstance().getHomeModule().getActivity();
                // On dismiss, upload marks are reset on every listed file and checks are cleared,
                // so the embedded browser returns to normal mode.
                for (HM_CloudFileItem fileItem : fileItems) {
                    fileItem.upload = 0;
                }
                if (fileBrowser != null) {
                    fileBrowser.notifyDataChanged(true);
                    fileBrowser.clearCheckedItems();
                }
                if (currentServer != null) {
                    setViewState(2);
                } else {
                    setViewState(0);
                }
                // The dismiss listener also reports failure, so a confirmed upload still ends with
                // onResult(false, ...) once the dialog closes.
                if (CloudManager.this.resultCallback != null) {
                    CloudManager.this.resultCallback.onResult(false, 0, null);
                }
            }
        });
        popupDialog.setCancelable(false);
        popupDialog.display();
        setViewState(0);
    }

    public void showDialog(Activity activity, ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        this.activity = activity;
        popupDialog = new BaseSelectView(activity);
        ensureBottomToolbar();
        View topToolbar = getTopToolbar(activity);
        if (topToolbar.getParent() != null) {
            ((ViewGroup) topToolbar.getParent()).removeView(topToolbar);
        }
        popupDialog.setTopToolbar(getTopToolbar(activity));
        View contentView = getContentView(activity);
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        popupDialog.setContentView(contentView);
        popupDialog.setButtonFlags(5L);
        popupDialog.setDialogCallback(new DialogCallback() {
            @Override
            public void onResult(long r) {
                popupDialog.close();
                if (r == 1L) {
                    if (CloudManager.this.resultCallback != null) {
                        CloudManager.this.resultCallback.onResult(false, 0, null);
                    }
                } else if (CloudManager.this.resultCallback != null) {
                    // The confirmed result passes the open folder's path, so currentFile2 must be
                    // set before the user can confirm.
                    CloudManager.this.resultCallback.onResult(true, 0, currentFile2.path);
                }
                browserEntries.clear();
            }

            @Override
            public void onBackClick() {
            }
        });
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CloudManager.this.activity = AppCore.getInstance().getHomeModule().getActivity();
                for (HM_CloudFileItem fileItem : fileItems) {
                    fileItem.upload = 0;
                }
                if (fileBrowser != null) {
                    fileBrowser.notifyDataChanged(true);
                    fileBrowser.clearCheckedItems();
                }
                if (currentServer != null) {
                    setViewState(2);
                } else {
                    setViewState(0);
                }
            }
        });
        popupDialog.setCancelable(false);
        popupDialog.display();
        // The dialog always opens on the add-server view, whatever state the panel was in.
        setViewState(0);
    }

    /**
     * Queues uploads straight into targetFolder without showing the picker, but still takes
     * provider and ids from the current server and folder.
     */
    public void showForFolder(Activity activity, String targetFolder, List<FileItem> itemsToSave, ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        browserEntries.clear();
        browserEntries.addAll(itemsToSave);
        initState = 0;
        createUploadTasks(targetFolder);
    }

    private void createUploadTasks(String targetFolder) {
        for (int i = 0; i < browserEntries.size(); i++) {
            FileItem fileItem = browserEntries.get(i);
            if (fileItem != null) {
                String filePath = fileItem.path;
                // The size is cast to int, so files of 2 GB or more get a wrong size; a missing
                // file gives 0.
                int fileSize = (int) new File(filePath).length();
                String uploadTime = AppUtil.formatTime(fileItem.lastModifyTime);
                CloudFileTransferWorker task;
                if (targetFolder == null) {
                    task = new CloudFileTransferWorker(1, currentServer.provider.getName(), filePath, currentFile2.path, uploadTime, currentFile2.ID, fileSize, currentServer.serverId, currentServer.parentId, currentServer.path, currentServer.size, currentFile2.eTag, 0);
                } else {
                    task = new CloudFileTransferWorker(1, currentServer.provider.getName(), filePath, targetFolder, uploadTime, currentFile2.ID, fileSize, currentServer.serverId, currentServer.parentId, currentServer.path, currentServer.size, currentFile2.eTag, 0);
                }
                // Ids come from the shared static counter, so tasks from restoreTasks and from
                // here never reuse an id.
                task.taskId = nextTaskId++;
                taskList.add(task);
            }
        }
        // The badge is set only when files were actually given; an empty list still saves the list
        // and may start a waiting task.
        if (browserEntries.size() > 0) {
            moreItem2.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "cloud_tasklist", R.drawable._30500_cloud_tasklistnew));
            AppCore.getInstance().getFileHelper().putValue(HomeStateKeys.getPreferenceName(), newTaskKey, true);
        }
        // The list is saved before the first task starts, so queued uploads survive a crash.
        saveTaskList();
        initState = taskList.size();
        // Only one task runs at a time; when one is already active the new tasks just wait in the
        // list.
        if (currentTask == null && taskList != null && taskList.size() > 0) {
            currentTask = prepareTask(0);
            // A task that fails to prepare reports code 1 and stops the queue; the tasks stay
            // saved.
            if (currentTask == null) {
                if (resultCallback != null) {
                    resultCallback.onResult(false, 1, null);
                }
                return;
            }
            currentTask.running = true;
            currentTask.setCallbacks(taskHandler, accountProvider);
            taskState = 0;
            AppCore.getInstance().getTaskExecutor().execute(currentTask);
        }
    }

    private void showSortMenu(Context context) {
        final SortPopupMenu sortMenu = new SortPopupMenu(AppCore.getInstance().getAppContext());
        sortMenu.setOnItemClickListener2(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking the active sort column flips the order; picking another keeps the
                // current order.
                if (position == sortMode) {
                    sortAscending = !sortAscending;
                } else {
                    sortMode = position;
                }
                saveSortSettings();
                sortMenu.setCheckedItem(position, sortAscending ? R.drawable._30500_sortbtn_up : R.drawable._30500_sortbtn_down);
                applySort();
                sortMenu.dismiss();
            }
        });
        sortMenu.setCheckedItem(sortMode, sortAscending ? R.drawable._30500_sortbtn_up : R.drawable._30500_sortbtn_down);
        if (AppCore.getInstance().getDataHelper().isPad()) {
            sortMenu.showAsDropDown(topToolbar.getRightView());
        } else {
            sortMenu.showAsDropDown(sortItem.getContentView());
        }
    }

    private void saveSortSettings() {
        AppCore.getInstance().getFileHelper().putValue(
                PreferenceSettings.prefName, "cloudfile_sort_mode", sortMode);
        AppCore.getInstance().getFileHelper().putValue(
                PreferenceSettings.prefName, "cloudfile_sort_up", sortAscending);
    }

    private void loadSortSettings() {
        sortMode = AppCore.getInstance().getFileHelper().getValue(
                PreferenceSettings.prefName, "cloudfile_sort_mode", 1);
        sortAscending = AppCore.getInstance().getFileHelper().getValue(
                PreferenceSettings.prefName, "cloudfile_sort_up", true);
    }

    private void applySort() {
        // Mode and order map to comparator types: mode 0 gives 2/3, mode 1 gives 0/1, mode 2 gives
        // 4/5, ascending first. Unknown modes keep the old type.
        if (sortMode == 0) {
            if (sortAscending) {
                fileBrowser.getComparator().setSortType(2);
            } else {
                fileBrowser.getComparator().setSortType(3);
            }
        } else if (sortMode == 1) {
            if (sortAscending) {
                fileBrowser.getComparator().setSortType(0);
            } else {
                fileBrowser.getComparator().setSortType(1);
            }
        } else if (sortMode == 2) {
            if (sortAscending) {
                fileBrowser.getComparator().setSortType(4);
            } else {
                fileBrowser.getComparator().setSortType(5);
            }
        }
        // An empty list skips both the sort and the refresh.
        if (!fileItems.isEmpty()) {
            Collections.sort(fileItems, fileBrowser.getComparator());
            fileBrowser.notifyDataChanged(true);
        }
    }

    private String extractCloudName(String filePath) {
        // After removing the Tmp root, a path like ".../Tmp/Drive/a.pdf" becomes "/Drive/a.pdf";
        // index 1 is the cloud name and index 2 the file name.
        String relativePath = filePath.replace(cloudRootPath + "Tmp", "");
        return relativePath.split("/")[1];
    }

    public static String extractFileName(String filePath) {
        String relativePath = filePath.replace(cloudRootPath + "Tmp", "");
        return relativePath.split("/")[2];
    }

    private boolean isCloudTmpFile(String filePath) {
        String tmpDir = cloudRootPath + "Tmp/";
        // Only paths under the Tmp folder with at least a cloud name and file name, i.e. more than
        // two split parts, count as cloud temp files.
        if (filePath.startsWith(tmpDir)) {
            String relativePath = filePath.replace(cloudRootPath + "Tmp", "");
            String[] parts = relativePath.split("/");
            return parts.length > 2;
        }
        return false;
    }

    public void checkCloudSync(DM_Document document, final DM_Event.EventCallback listener) {
        // The sync prompt appears only once: the first-set flag is cleared before the dialog
        // opens, so even a crash won't show it again.
        if (AppCore.getInstance().getSettings().isCloudSyncFirstSet() && isCloudTmpFile(document.getDocumentInfo().path)) {
            AppCore.getInstance().getSettings().setCloudSyncFirstSet(false);
            final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getReaderModule().getMainFrame().getActivity());
            dialog.setTitle(AppCore.getInstance().getAppContext().getString(R.string.setting_cloudsync));
            dialog.getContentTextView().setText(AppCore.getInstance().getAppContext().getString(R.string.cloudsync_dialog_msg));
            dialog.getCancelButton().setVisibility(View.GONE);
            dialog.getDialog().setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCore.getInstance().getSettings().setCloudSyncAuto(true);
                    AppCore.getInstance().getSettings().setCloudSyncCollection(3);
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // The listener is always called with success, whether the prompt was shown or
                    // not; dismissing after OK has already turned auto sync on.
                    listener.onEvent(null, true, 0, null);
                }
            });
        } else {
            listener.onEvent(null, true, 0, null);
        }
    }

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

        /**
         * Runs on a worker thread: the listener gets failure if the server can't be found or file
         * info fails, and success without a download when no local token exists.
         */
        @Override
        public void run() {
            currentFolder2 = findServer(serverName, remotePath);
            if (currentFolder2 == null) {
                listener.onEvent(null, false, 0, null);
            } else if (fetchFileInfo(localPath, remotePath, serverName) != 0) {
                listener.onEvent(null, false, 0, null);
            } else if (hasLocalToken(localPath)) {
                downloadFile(localPath, serverName, listener);
            } else {
                listener.onEvent(null, true, 0, null);
            }
        }
    }

    private class UrlFetchTask implements Runnable {
        private String url;
        private int requestCode;
        private HM_CloudFileItem fileItem;

        public UrlFetchTask(int requestCode, HM_CloudFileItem fileItem) {
            this.requestCode = requestCode;
            this.fileItem = fileItem;
        }

        @Override
        public void run() {
            // The link is fetched off the main thread and handed to shareHandler with the request
            // code in "what" and the item in obj.
            url = currentServer.provider.getShareLink(currentServer, fileItem);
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

        DeleteTask(List<HM_CloudFileItem> list) {
            items = list;
        }

        @Override
        public void run() {
            // The provider's result code goes out as the message "what", so the handler branches
            // on that code.
            resultCode = currentServer.provider.deleteFiles(currentServer, items);
            Message message = new Message();
            message.what = resultCode;
            syncHandler.sendMessage(message);
        }
    }

    private class RenameTask implements Runnable {
        private int resultCode;
        private String newName;
        private HM_CloudFileItem fileItem;

        public RenameTask(String newName, HM_CloudFileItem fileItem) {
            this.newName = newName;
            this.fileItem = fileItem;
        }

        @Override
        public void run() {
            resultCode = currentServer.provider.renameFile(currentServer, fileItem, newName);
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

        @Override
        public void run() {
            result = currentServer.provider.createFolder(currentServer, currentFile2, folderName);
            Message message = new Message();
            message.what = result;
            createHandler.sendMessage(message);
        }
    }

    private class ProviderClickListener implements View.OnClickListener {
        private int position;

        ProviderClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            providers.get(position).signIn(activity, actionBarLayout, new CloudProvider.SignInCallback() {
                @Override
                public void onResult(int result) {
                    // Result 0 means sign-in worked; the server list is rebuilt and the last
                    // entry, taken as the new account, is opened. Any failure falls back to the
                    // add-server view.
                    if (result == 0) {
                        serverEntries = buildPathStack();
                        if (serverEntries.size() > 0) {
                            navigateTo(serverEntries.get(serverEntries.size() - 1));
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
