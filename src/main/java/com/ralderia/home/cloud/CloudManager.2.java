package com.ralderia.home.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.home.HomeModule;
import com.ralderia.home.data.access.HomeDataSource;
import com.ralderia.home.view.HM_PathView;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.select.BaseSelectView;
import com.ralderia.view.filebrowser.FileBrowserListener;
import com.ralderia.view.filebrowser.FileBrowserPanel;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CloudManager implements AppModule, CloudPageListener, CloudViewHolder, HomeModule {
    public final static String googleDrivePath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Public Cloud/Google Drive/";
    public final static String zalteroCloudPath = Environment.getExternalStorageDirectory() + File.separator + "Zaltero/Zaltero cloud/";
    public static int taskState = -1;
    private Activity activity;
    private static ArrayList<CloudFileTransferWorker> taskList = new ArrayList<CloudFileTransferWorker>(0);
    public static String stateKey = "foxitcloudstate";
    public static String ipKey = "IP";
    private RelativeLayout rootLayout;
    private TB_DefaultBar topToolbar;
    private TB_DefaultBar bottomBar;
    private ToolbarItem mainToolbar;

    public final int cloudType = 100;
    public final int sortOrder = 101;
    private ToolbarItem addButtonItem;
    private ToolbarItem backToolItem;
    private ToolbarItem menuBar;
    private ToolbarItem addServerButton;
    private ToolbarItem downloadToolbar;
    private ToolbarItem closeBar;
    private FileBrowserPanel fileBrowser;
    private boolean dialogDismissed;
    private CommonDialog progressPopup;
    private LinearLayout downloadListLayout;
    private LinearLayout downloadList;
    private int initState;
    private BaseSelectView popupDialog;

    private List<CloudEntry> accountList;
    private CloudEntry currentServer;
    private HM_CloudFileItem currentFile2;

    private ResultCallback resultCallback;
    HomeDataSource homeDataSource;

    List<CloudProvider> menuItems = new ArrayList<CloudProvider>();
    private ArrayList<HM_CloudFileItem> fileItems = new ArrayList<HM_CloudFileItem>();
    private ArrayList<HM_CloudFileItem> clipboardItems = new ArrayList<HM_CloudFileItem>();

    private CloudFileTransferWorker currentTask = null;
    private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>(0);
    private ArrayList<TextView> fileSizeViews = new ArrayList<TextView>(0);
    private ArrayList<ImageView> iconViews = new ArrayList<ImageView>();
    private boolean hasFooter = false;
    private boolean busy = false;

    private HM_PathView pathView;

    private int viewMode = 0;

    private boolean canUpload = false;
    private boolean canDownload = false;

    private boolean animating = true;
    private boolean canRename = false;

    private FileBrowserListener browserCallback = new FileBrowserListener() {

        @Override
        public void onAdClick() {
            if (AppCore.getInstance().getConnectAccount().isVip()) {
                AppCore.getInstance().setPdfMode(2);
                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
            } else if (!AppCore.getInstance().getConnectAccount().isVip() && !AppCore.getInstance().getConnectAccount().isVipValid()) {
                VipManager.getInstance().checkVipRights(new Handler() {
                    @Override
                    public void handleMessage(android.os.Message message) {
                        super.handleMessage(message);
                        switch (message.what) {
                            case 10000:
                                Bundle bundle = message.getData();
                                AppCore.getInstance().getConnectAccount().setVip(true);
                                AppCore.getInstance().getConnectAccount().setExpireDate(bundle.getString("expire_time", ""));
                                AppCore.getInstance().getConnectAccount().setNeedsRefresh(false);
                                if (AppCore.getInstance().getConnectAccount().isVipValid()) {
                                    fileBrowser.showPanel(true);
                                } else {
                                    Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                }
                                break;
                            case 10001:
                                AppCore.getInstance().getConnectAccount().setVip(false);
                                AppCore.getInstance().getConnectAccount().setExpireDate(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                Intent intent = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                                break;
                            case 10002:
                                Intent intent1 = new Intent(AppCore.getInstance().getHomeModule().getActivity(), WebViewVipActivity.class);
                                intent1.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=addoclistad");
                                intent1.putExtra("WEBVIEW_SHOW_HEAD", true);
                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent1);
                                break;
                            default:
                                break;
                        }
                    }
                }, "");
            } else {
                fileBrowser.showPanel(true);
            }
        }

        @Override
        public void onDeleteClick(FileItem item) {
            if (popupDialog != null && popupDialog.isShowing()) {
                return;
            }
            if (!busy) {
                List<HM_CloudFileItem> items = new ArrayList<HM_CloudFileItem>(0);
                items.add((HM_CloudFileItem) item);
                createFileListView(items).show();
                busy = true;
            }
        }

        @Override
        public void onRenameClick(FileItem item) {
            if (popupDialog != null && popupDialog.isShowing()) {
                return;
            }
            if (!busy) {
                createFileItemView((HM_CloudFileItem) item).show();
                busy = true;
            }
        }

        @Override
        public void onShareClick(final FileItem item) {
            if (popupDialog != null && popupDialog.isShowing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(AppCore.getInstance().getHomeModule().getActivity());
            builder.setItems(new String[]{
                            AppCore.getInstance().getAppContext().getString(R.string.cloud_share_mail),
                            AppCore.getInstance().getAppContext().getString(R.string.cloud_share_clip)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            showProgressDialog(R.string.cloud_share);

                            AppCore.getInstance().getMetrics().execute(new UrlFetchTask(which, (HM_CloudFileItem) item));
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

        @Override
        public void onItemLongClick(FileItem item) {

        }

        @Override
        public void onMoreClick(FileItem item) {
            showPopup(AppCore.getInstance().getHomeModule().getActivity(), item);
        }

        @Override
        public void onDownloadClick(FileItem e) {

        }

        @Override
        public void onMoveClick(FileItem e) {

        }

        @Override
        public void onCopyClick(FileItem e) {

        }

        @Override
        public void onItemClick(FileItem e) {

        }
    };

    private boolean enabled = true;

    private boolean exitHandled = false;

    private String currentPath = "";

    private Handler mainHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                if (viewMode == 1 || viewMode == 0) {
                    setViewState(2);
                }
                currentFile2 = (HM_CloudFileItem) msg.obj;
                applySort();
                if (popupDialog != null && popupDialog.isShowing()) {
                    Iterator<HM_CloudFileItem> it = fileItems.iterator();
                    while (it.hasNext()) {
                        HM_CloudFileItem item = it.next();
                        item.upload = 65553;
                    }
                }

                fileBrowser.showPanel(true);
                fileBrowser.refresh();

                if (currentServer.provider.getName().equals("Zaltero Drive")) {
                    downloadToolbar.setText(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "fx_string_fxdrive_title", R.string.fx_string_fxdrive_title));
                } else {
                    downloadToolbar.setText(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "cloud_modeltitle", R.string.cloud_modeltitle));
                }
                pathView.setPath("/" + currentServer.provider.getRootPath() + ((HM_CloudFileItem) msg.obj).path);
                if (currentServer.provider.getName().equals("Zaltero Drive") || currentServer.provider.getName().equals("OneDrive Business") || currentServer.provider.getName().equals("Baidu")) {
                    bottomBar.addItem(menuBar);
                } else {
                    bottomBar.addItem(menuBar, ITB_BaseBar.TB_Position.Position_CENTER);
                }
            } else if (msg.what == 13) {
                downloadToolbar.setText(AppResource.getStringRes(AppCore.getInstance().getAppContext(), "cloud_modeltitle", R.string.cloud_modeltitle));
                showAddServerView();
            } else {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_refreshfailed));
            }
            hideProgressDialog();
        }

    };

    private Handler createHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            int result = msg.what;

            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (result > 0) {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_createfailed));
            } else {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_createsuccess));
                refreshFileList();
            }
        }
    };
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(AppCore.getInstance().getAppContext(), AppResource.getAppStringRes("rv_document_open_failed", R.string.rv_document_open_failed), Toast.LENGTH_LONG).show();
        }
    };
    private String fileExtension = null;

    private Handler renameHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            int result = msg.what;

            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (result > 0) {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_renamefailed));
            } else {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_renamesuccess));
                refreshFileList();
            }
        }
    };

    private Handler operationHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            refreshFileList();
        }
    };

    private Handler addServerHandler = new Handler() {

        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            int state = msg.what;
            if (state == 1) {
                ArrayList<Object> args = (ArrayList<Object>) msg.obj;
                final CloudProvider provider = (CloudProvider) args.get(0);
                final DM_Event.EventCallback callback = (DM_Event.EventCallback) args.get(1);
                final BaseSelectView dialog = new BaseSelectView(AppCore.getInstance().getDocModule().getReadModule().getActivity(), R.style.rd_dialog_fullscreen_style, false);
                dialog.setupLayout();
                dialog.setTitle(R.string.cloud_add_server);
                dialog.setContentType(0);
                dialog.setStyle(1);
                dialog.setBackButtonVisible(false);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (dialogDismissed) {
                            return;
                        }

                        callback.onEvent(null, false, 0, null);
                    }
                });
                provider.login(AppCore.getInstance().getDocModule().getReadModule().getActivity(), dialog.getContentView(),
                        new CloudProvider.ProgressListener() {
                            @Override
                            public void onProgress(int state) {
                                dialogDismissed = true;
                                dialog.dismiss();
                                if (state == 0) {
                                    callback.onEvent(null, true, 0, null);
                                } else {
                                    callback.onEvent(null, false, 0, null);
                                }
                            }
                        });
                dialogDismissed = false;
                dialog.show();
            }
            if (state == 2) {
                final DM_Event.EventCallback callback = (DM_Event.EventCallback) msg.obj;
                final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getDocModule().getReadModule().getActivity());
                dialog.setTitle("xxx");
                dialog.getTitleView().setVisibility(View.GONE);
                dialog.getMessageView().setText("xxxxxx ?");
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callback.onEvent(null, true, 0, null);
                    }
                });
                dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callback.onEvent(null, false, 0, null);
                    }
                });
                dialog.show();
            }
        }
    };

    private Handler syncHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            int result = msg.what;

            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (result > 0) {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_deletefailed));
            } else {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_deletesuccess));
                refreshFileList();
            }
        }
    };

    private Handler shareHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            String url = (String) msg.getData().getCharSequence("url");
            HM_CloudFileItem file = (HM_CloudFileItem) msg.obj;
            int which = msg.what;

            try {
                hideProgressDialog();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (url == null) {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_sharefailed));
            } else {
                AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_sharesuccess));
                if (which == 0) {
                    String title = currentServer.accountName + " share.";
                    String content = "Hi, Here's a link to \"" + file.name + "\" in my " + currentServer.provider.getRootPath() + ":" + url;
                    AppCore.getInstance().getAppSettings().share(AppCore.getInstance().getHomeModule().getActivity(),null,null,null,null,title,content);

                } else if (which == 1) {
                    ClipboardManager cmb = (ClipboardManager) AppCore.getInstance().getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(url);
                }
            }
        }
    };
    private boolean filePickerShowing = false;

    private Handler taskHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            initState--;
            if (initState <= 0 && resultCallback != null) {
                resultCallback.onResult(true, 0, null);
            }

            if (msg.what == 0) {
                CloudProvider provider = null;
                for (int i = 0; i < menuItems.size(); i++) {
                    if (menuItems.get(i).getName().equals(currentTask.providerName)) {
                        provider = menuItems.get(i);
                    }
                }
                String message = null;
                // task types 1 and 2 are uploads, all others are downloads
                if (currentTask.type != 1 && currentTask.type != 2) {
                    String tmp = provider.getDisplayName();
                    message = AppCore.getInstance().getAppContext().getString(R.string.cloud_downloadtaskfinishsuccess).replace("%1$s", currentTask.accountName)
                            .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length())).replace("%3$s", tmp);
                } else {
                    message = AppCore.getInstance().getAppContext().getString(R.string.cloud_uploadtaskfinishsuccess).replace("%1$s", currentTask.accountName)
                            .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()));
                }

                AppCore.getInstance().getViewHelper().showToast(message, 6000L);
                currentTask.running = false;
                ImageView img = null;
                View view = null;
                int index = taskList.indexOf(currentTask);
                if (index != -1) {
                    if (hasFooter && ((downloadListLayout != null && downloadListLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0))) {
                        if (taskState == 0) {
                            if (taskList.get(index).type != 1 && taskList.get(index).type != 2) {
                                view = downloadList.findViewWithTag(taskList.get(index).id + 20000);
                            } else {
                                view = downloadListLayout.findViewWithTag(taskList.get(index).id + 20000);
                            }
                            img = (ImageView) view.findViewWithTag(taskList.get(index).id);
                            img.setVisibility(View.GONE);

                            ProgressBar progress = (ProgressBar) view.findViewById(R.id.networkprogressbar);
                            progress.setVisibility(View.GONE);
                            TextView fileSize = (TextView) view.findViewById(R.id.networkfilesize);
                            fileSize.setVisibility(View.GONE);
                        }
                    }
                    taskList.get(index).state = 1;
                } else {
                    index = 0;
                }
                if (AppCore.getInstance().getDocModule().getReadModule().getActivity() == null && !hasFooter && currentTask.type == 1
                        && (AppCore.getInstance().getHomeModule().getCurrentFragment() instanceof CloudManager)) {
                    if (currentTask.accountName.equals(currentServer.accountName) && currentTask.remotePath.equals(currentFile2.path)) {
                        //刷新当前文件夹列表
                        refreshFileList();
                    }
                }
                if (AppCore.getInstance().getDocModule().getReadModule().getActivity() == null && hasFooter && currentTask.type == 1
                        && (AppCore.getInstance().getHomeModule().getCurrentFragment() instanceof CloudManager)) {
                    if (currentTask.accountName.equals(currentServer.accountName) && currentTask.remotePath.equals(currentFile2.path)) {
                        canRename = true;
                    }
                }

                currentTask = null;
                currentTask = createSortMenu(index);
                if (currentTask != null) {
                    if (hasFooter && ((downloadListLayout != null && downloadListLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0))) {
                        if (currentTask.type != 1 && currentTask.type != 2) {
                            view = downloadList.findViewWithTag(Integer.valueOf(currentTask.id + 20000));
                        } else {
                            view = downloadListLayout.findViewWithTag(Integer.valueOf(currentTask.id + 20000));
                        }
                        img = (ImageView) view.findViewWithTag(currentTask.id);

                        if (currentTask.type != 1 && currentTask.type != 2) {
                            img.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
                        } else {
                            img.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
                        }
                    }

                    currentTask.running = true;
                    currentTask.setCallbacks(taskHandler, accountProvider);
                    taskState = 0;
                    AppCore.getInstance().getMetrics().execute(currentTask);
                }
            } else {
                if (msg.what == 50) {
                    AppCore.getInstance().getViewHelper().showToast(AppCore.getInstance().getAppContext().getString(R.string.cloud_mem_full));
                }
                if (null != currentTask) {
                    String message = null;
                    if (currentTask.type != 1 && currentTask.type != 2) {
                        File tempFile = new File(currentTask.localPath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        message = AppCore.getInstance().getAppContext().getString(R.string.cloud_downloadtaskfinishfaild).replace("%1$s", currentTask.accountName)
                                .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()));
                    } else {
                        message = AppCore.getInstance().getAppContext().getString(R.string.cloud_uploadtaskfinishfaild).replace("%1$s", currentTask.accountName)
                                .replace("%2$s", currentTask.localPath.substring(currentTask.localPath.lastIndexOf("/") + 1, currentTask.localPath.length()));
                    }

                    if (progressPopup == null) {
                        progressPopup = new CommonDialog(activity);
                        progressPopup.setTitleRes(R.string.cloud_upload_tasklist);
                        progressPopup.getMessageView().setText(R.string.cloud_foxitcloud_uploadfile_maxsize);
                        progressPopup.getTitleView().setVisibility(View.GONE);
                        progressPopup.getNegativeButton().setVisibility(View.GONE);
                        progressPopup.getDialog().setCanceledOnTouchOutside(true);
                        progressPopup.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressPopup.dismiss();
                            }
                        });
                    }

                    if (msg.what == 1) {
                        if (!progressPopup.isShowing()) {
                            progressPopup.show();
                        }
                    }

                    if (taskState == 0) {
                        AppCore.getInstance().getViewHelper().showToast(message, 6000L);
                    }
                    ImageView img = null;
                    View view = null;

                    if (hasFooter && ((downloadListLayout != null && downloadListLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0))) {
                        if (currentTask.type != 1 && currentTask.type != 2) {
                            view = downloadList.findViewWithTag(currentTask.id + 20000);
                        } else {
                            view = downloadListLayout.findViewWithTag(currentTask.id + 20000);
                        }
                        if (view != null) {
                            img = (ImageView) view.findViewWithTag(currentTask.id);

                            if (currentTask.type != 1 && currentTask.type != 2) {
                                img.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_pressed);
                            } else {
                                img.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_pressed);
                            }
                        }
                    }

                    int index = taskList.indexOf(currentTask);
                    if (index != -1) {
                        if (taskList.size() > index) {
                            taskList.remove(index);
                        }
                        CloudFileTransferWorker task = new CloudFileTransferWorker(currentTask.type, currentTask.providerName, currentTask.localPath, currentTask.remotePath, currentTask.remoteId, currentTask.remoteName,
                                currentTask.fileSize, currentTask.modifiedTime, currentTask.createdTime, currentTask.accountName, currentTask.userId, currentTask.userToken, currentTask.state);
                        task.id = currentTask.id;
                        taskList.add(index, task);
                    }

                    currentTask = null;
                    if (taskList.size() > index + 1 && msg.what != 51) {
                        currentTask = createSortMenu(index + 1);
                        if (currentTask == null) {
                            return;
                        }
                        if (hasFooter && ((downloadListLayout != null && downloadListLayout.getChildCount() > 0) || (downloadList != null && downloadList.getChildCount() > 0)) && downloadListLayout.getChildCount() + downloadList.getChildCount() == taskList.size()) {
                            if (currentTask.type != 1 && currentTask.type != 2) {
                                view = downloadList.findViewWithTag(Integer.valueOf(currentTask.id + 20000));
                            } else {
                                view = downloadListLayout.findViewWithTag(Integer.valueOf(currentTask.id + 20000));
                            }
                            img = (ImageView) view.findViewWithTag(currentTask.id);

                            if (currentTask.type != 1 && currentTask.type != 2) {
                                img.setBackgroundResource(R.drawable._30500_cloud_tasklist_download_normal);
                            } else {
                                img.setBackgroundResource(R.drawable._30500_cloud_tasklist_upload_normal);
                            }
                        }

                        currentTask.running = true;
                        currentTask.setCallbacks(taskHandler, accountProvider);
                        taskState = 0;
                        AppCore.getInstance().getMetrics().execute(currentTask);
                    }
                }
            }
            saveTaskList();
            super.handleMessage(msg);
        }

    };
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            int index = msg.what;
            Point point = (Point) msg.obj;
            try {
                TextView textView = fileSizeViews.get(index);
                textView.setText(CloudFormatUtil.formatFileSize(String.valueOf(point.y)) + "/" + CloudFormatUtil.formatFileSize(String.valueOf(point.x)));
            } catch (Exception e) {
                LogUtil.log("Exception", "\u62a5\u9519\u55661\uff01\uff01\uff01" + getClass() + e.getMessage());
            }
        }
    };

    private CloudProvider.CloudAuthCallback accountProvider = new CloudProvider.CloudAuthCallback() {
        @Override
        public void onFinished() {
            accountList = buildPathStack();
        }

        @Override
        public CloudEntry createAccount(String name, String path) {
            for (int i = 0; i < accountList.size(); i++) {
                if (name.equals(accountList.get(i).provider.getName()) && path.equals(accountList.get(i).accountId)) {
                    return accountList.get(i);
                }
            }
            return null;
        }
    };

    public ImageView iconImageView = null;
    private ArrayList<FileItem> browserItems = new ArrayList<FileItem>();

    private class DownloadTask implements Runnable {
        private String serverName;
        private String localPath;
        private String remotePath;
        private DM_Event.EventCallback listener;

        public DownloadTask(String serverName, String localPath, String remotePath,
                            DM_Event.EventCallback listener) {
            this.serverName = serverName;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.listener = listener;
        }

        @Override
        public void run() {
            currentFolder2 = findServer(serverName, remotePath);

            if (currentFolder2 == null) {
                listener.onEvent(null, false, 0, null);
                return;
            }

            if (fetchFileInfo(localPath, remotePath, serverName) != 0) {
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
            url = currentServer.provider.getShareLink(currentServer, fileItem);
            android.os.Message msg = new android.os.Message();
            Bundle data = new Bundle();
            data.putCharSequence("url", url);
            msg.what = requestCode;
            msg.obj = fileItem;

            msg.setData(data);
            shareHandler.sendMessage(msg);
        }
    }

    private class DeleteTask implements Runnable {
        private List<HM_CloudFileItem> items;
        private int resultCode;

        DeleteTask(List<HM_CloudFileItem> items) {
            this.items = items;
        }

        @Override
        public void run() {
            resultCode = currentServer.provider.deleteFiles(currentServer, items);
            android.os.Message msg = new android.os.Message();
            msg.what = resultCode;
            syncHandler.sendMessage(msg);
        }
    }

    private class RenameTask implements Runnable {

        private String newName;
        private HM_CloudFileItem fileItem;
        private int resultCode;

        public RenameTask(String newName, HM_CloudFileItem item) {
            this.newName = newName;
            this.fileItem = item;
        }

        @Override
        public void run() {
            resultCode = currentServer.provider.renameFile(currentServer, fileItem, newName);
            android.os.Message msg = new android.os.Message();
            msg.what = resultCode;
            renameHandler.sendMessage(msg);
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
            result = currentServer.provider.createFolder(currentServer, currentFile2, folderName);
            android.os.Message msg = new android.os.Message();
            msg.what = result;
            createHandler.sendMessage(msg);
        }
    }

    public static interface ResultCallback {
        public void onResult(boolean success, int code, String message);
    }
}
