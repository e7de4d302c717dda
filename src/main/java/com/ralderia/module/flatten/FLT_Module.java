/*
 * Adds the document info, save and save-as entries to the reader's file menu. It saves, exports,
 * flattens and optimizes the open document by sending FlattenEvent objects to the tool named
 * "FlattenTool" through the reader's tool manager. Menu clicks and Setting events from EventBus
 * lead to save(), saveAsDialog() or showCompressDialog(); the dialogs call exportDocument(), which
 * picks a local path or a cloud folder and then calls flattenAndSave(). Progress is shown through
 * the shared progressDialog or optimizeDialog fields, and optimize progress and stop requests pass
 * through progressParams. A compress request interrupted by the login screen is held in
 * pendingMenuId and finished by the activity lifecycle callback. loadModule() must run before any
 * of this is wired up, and unloadModule() removes the EventBus and lifecycle registrations.
 */
package com.ralderia.module.flatten;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.home.cloud.CloudFileBrowser;
import com.ralderia.home.cloud.CloudManager;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.module.docinfo.DocInfo;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.status.Setting;
import com.ralderia.view.dialog.BaseDialog;
import com.ralderia.view.dialog.SaveAsDialog;
import com.ralderia.view.dialog.base.RateDialog.DialogCallback;
import com.ralderia.view.selectfile.FileNameDialog;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.filebrowser.list.FileItem;
import com.ralderia.vip.VipManager;
import com.ralderia.view.webview.WebViewVipActivity;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The module keeps no document reference of its own and asks the reader view for the current
 * document at each step, including inside callbacks, so a document switch between steps changes
 * which document later steps touch.
 */
public class FLT_Module implements AppModule {
    /**
     * Values written into DM_Event.mType to tell the flatten tool which operation to run: save()
     * uses TYPE_SAVE, and flattenAndSave() maps modes 0, 1 and any other value to
     * TYPE_SAVE_ORIGINAL, TYPE_OPTIMIZE and TYPE_FLATTEN. They are not final, so assigning them
     * elsewhere would change what every later event requests.
     */
    public static int TYPE_FLATTEN = 1;
    public static int TYPE_SAVE = 2;
    public static int TYPE_SAVE_ORIGINAL = 3;
    public static int TYPE_OPTIMIZE = 4;
    /**
     * Spinner dialog shared by save() and the non-optimize paths of flattenAndSave(). It is built
     * lazily with the host activity of that moment and set back to null after each dismissal, so
     * the next operation creates a fresh one.
     */
    private ProgressDialog progressDialog;
    /**
     * Optimize progress dialog, built on first use in flattenAndSave() and cleared by the optimize
     * callback once closed; the polling runnable stops when it finds this field null.
     */
    private BaseDialog optimizeDialog;
    /**
     * Parameter bag for an optimize run, handed to the tool under event key 110. Key 1 holds the
     * stop flag (0 at start, 1 after the stop icon is tapped), and key 2 is read as the progress
     * shown on a bar whose maximum is 100.
     */
    private AppParams progressParams = new AppParams();

    @Override
    public boolean loadModule() {
        // Registration failures are only logged, so the menu setup below still runs even when
        // EventBus rejects the subscriber, for example on a second registration.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + ex.getMessage());
        }
        // The lifecycle callback lets a compress request interrupted by the login screen resume
        // when an activity stops.
        this.app.getReadModule().registerActivityListener(lifecycleCallback);
        MenuManager menuManager = this.app.getReadModule().getHost().getMenuManager();
        // Group 1 is created only when absent, so a group already registered under that id is
        // reused rather than duplicated.
        if (menuManager.findItem(1) == null) {
            menuManager.addItem(new MenuGroupItem(this.app.getAppContext(), 1, AppResource.getAppStringRes("rd_menu_file", R.string.rd_menu_file)));
        }
        // The compress entry gates the compress dialog on account state. When login is needed it
        // records the request in pendingMenuId, calls setPdfMode(8) and opens the login screen. A
        // logged-in account whose isVip() is false goes through the VipManager check. Any other
        // account goes straight to showCompressDialog().
        MenuButton CompressMenuItem = new MenuButton(this.app.getAppContext(), -1, AppResource.getAppStringRes("fx_string_compress", R.string.fx_string_compress), null, 0, new MenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuButton menuButton) {
                Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_COMPRESSION_CLICK");
                if (FLT_Module.this.app.getConnectAccount().needsLogin()) {
                    FLT_Module.this.pendingMenuId = FLT_Module.this.compressMenuId;
                    FLT_Module.this.app.setPdfMode(8);
                    Intent intent = new Intent(FLT_Module.this.app.getReadModule().getHost().getActivity(), VipLoginActivity.class);
                    FLT_Module.this.app.getReadModule().getHost().getActivity().startActivity(intent);
                } else if (!FLT_Module.this.app.getConnectAccount().needsLogin() && !FLT_Module.this.app.getConnectAccount().isVip()) {
                    // Handles the outcome of the "pdfcompress" rights check. Code 10000 marks the
                    // account VIP, stores the expire_time extra and shows the compress dialog.
                    // Code 10001 marks it non-VIP, stores a tip string as the expire time and
                    // opens the VIP web page. Code 10002 only opens that page, and other codes are
                    // ignored.
                    VipManager.getInstance().checkVipRights(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            FLT_Module.this.pendingMenuId = FLT_Module.this.compressMenuId;
                            Intent intent;
                            switch (msg.what) {
                                case 10000:
                                    Bundle bundle = msg.getData();
                                    FLT_Module.this.app.getConnectAccount().setVip(true);
                                    FLT_Module.this.app.getConnectAccount().setExpireTime(bundle.getString("expire_time", ""));
                                    FLT_Module.this.app.getConnectAccount().setRefreshing(false);
                                    if (FLT_Module.this.app.getConnectAccount().isVip()) {
                                        Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_COMPRESS");
                                        FLT_Module.this.showCompressDialog();
                                        return;
                                    }
                                    // The VIP web page is opened with the VIP URL plus the
                                    // "&MD=admorepage" suffix and with its header shown.
                                    intent = new Intent(FLT_Module.this.app.getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    FLT_Module.this.app.getReadModule().getHost().getActivity().startActivity(intent);
                                    return;
                                case 10001:
                                    FLT_Module.this.app.getConnectAccount().setVip(false);
                                    FLT_Module.this.app.getConnectAccount().setExpireTime(FLT_Module.this.app.getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                    intent = new Intent(FLT_Module.this.app.getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    FLT_Module.this.app.getReadModule().getHost().getActivity().startActivity(intent);
                                    return;
                                case 10002:
                                    intent = new Intent(FLT_Module.this.app.getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    FLT_Module.this.app.getReadModule().getHost().getActivity().startActivity(intent);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }, "pdfcompress");
                } else {
                    Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_COMPRESS");
                    FLT_Module.this.showCompressDialog();
                }
            }
        });

        // Document info, save and save-as are added to group 1 with ids 0, 1 and 2.
        menuManager.addItem(1, new MenuButton(this.app.getAppContext(), 0, AppResource.getAppStringRes("rv_doc_info", R.string.rv_doc_info), null, 0, new MenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuButton menuButton) {
                Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_PROPERTIES");
                new DocInfo().show();
            }
        }));
        // saveItem and saveAsItem are final so the document listeners below can keep enabling and
        // disabling these same button objects.
        final MenuButton saveItem = new MenuButton(this.app.getAppContext(), 1, AppResource.getAppStringRes("fx_string_save", R.string.fx_string_save), null, 0, new MenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuButton menuButton) {
                Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_SAVE");
                FLT_Module.this.save();
            }
        });
        menuManager.addItem(1, saveItem);
        final MenuButton saveAsItem = new MenuButton(this.app.getAppContext(), 2, AppResource.getAppStringRes("fx_string_saveas", R.string.fx_string_saveas), null, 0, new MenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuButton menuButton) {
                Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_SAVEAS");
                FLT_Module.this.saveAsDialog();
            }
        });
        menuManager.addItem(1, saveAsItem);
        // Button state is recomputed when a document is attached or a page range is inserted or
        // removed, so both buttons follow the document after each such change.
        this.app.getEventManager().addDocListener(new DocListenerAdapter() {
            @Override
            public void onPageRangeInserted(DM_Document doc, int posInserted, int countInserted) {
                FLT_Module.this.updateMenuItems(doc, saveItem, saveAsItem);
            }

            @Override
            public void onDocAttached(DM_Document doc) {
                FLT_Module.this.updateMenuItems(doc, saveItem, saveAsItem);
            }

            @Override
            public void onPageRangeRemoved(DM_Document doc, int posRemoved, int countRemoved) {
                FLT_Module.this.updateMenuItems(doc, saveItem, saveAsItem);
            }
        });
        // A second adapter handles single-page removal with the same update.
        this.app.getEventManager().addDocListener(new DocListenerAdapter() {

            @Override
            public void onPageRemoved(DM_Document doc, int pageIndex) {
                FLT_Module.this.updateMenuItems(doc, saveItem, saveAsItem);
            }
        });
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Mirrors the registration in loadModule(). Any exception is logged and ignored so that
        // the lifecycle listener is still removed.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + ex.getMessage());
        }
        this.app.getReadModule().unregisterActivityListener(this.lifecycleCallback);
        return true;
    }

    /**
     * Dependencies are read once when the module is constructed. reader and context are
     * initialised from app, so app must stay declared above them for the field initialisers to see
     * a non-null value.
     */
    protected AppCore app = AppCore.getInstance();

    protected ReaderCore reader = this.app.getReadModule();

    protected Context context = this.app.getAppContext();

    /**
     * Sets the enabled state of the save and save-as buttons for doc; a null doc disables both.
     */
    public void updateMenuItems(DM_Document doc, MenuButton saveItem, MenuButton saveAsItem) {
        if (doc == null) {
            saveItem.setEnabled(false);
            saveAsItem.setEnabled(false);
            return;
        }

        // A shared review file that refuses annotations can never be saved. Otherwise saving needs
        // unsaved changes, file modification rights and edit permission, so an unmodified document
        // keeps Save disabled.
        if ((doc.isShareReviewFile()) && !doc.canAddAnnot()) {
            saveItem.setEnabled(false);
        } else {
            if ((doc.isModified()) && (doc.canModifyFile()) && this.app.getRDPermissions().isEditEnabled()) {
                saveItem.setEnabled(true);
            } else {
                saveItem.setEnabled(false);
            }
        }

        // Save-as needs save-as rights and edit permission, and neither the descriptor's page nor
        // its viewMode may equal 2. For example, viewMode 2 disables the button even when every
        // permission is granted.
        if ((doc.canSaveAsFile()) && doc.getFileDescriptor().page != 2 && doc.getFileDescriptor().viewMode != 2 && this.app.getRDPermissions().isEditEnabled()) {
            saveAsItem.setEnabled(true);
        } else {
            saveAsItem.setEnabled(false);
        }
    }


    /**
     * Event sent to "FlattenTool". It reports that it changes both the document and its security.
     * When key 101 of its data holds a target path, it supplies a descriptor copied from the
     * current document with displayName replaced by that path.
     */
    class FlattenEvent extends DM_Event {
        FlattenEvent() {
        }

        @Override
        public DocumentSettings reloadFileDescriptor() {
            DM_Document pdfDoc = FLT_Module.this.reader.getReaderView().getCurrentDocument();
            // Without a current document or a path in key 101 there is nothing to supply, so null
            // is returned; save() never sets key 101, so its events always get null here.
            if (pdfDoc == null || this.mDatas.getValue(101) == null) {
                return null;
            }
            DocumentSettings fs = pdfDoc.getFileDescriptor();
            // The descriptor is copied before displayName is replaced, so the current document's
            // own descriptor stays unchanged.
            DocumentSettings fsNew = new DocumentSettings(fs);
            fsNew.displayName = (String) this.mDatas.getValue(101);
            return fsNew;
        }

        @Override
        public boolean isModifyDocument() {
            return true;
        }

        @Override
        public boolean isModifySecurity() {
            return true;
        }
    }

    /**
     * Saves the current document in place. It shows the spinner, sends a TYPE_SAVE event with page
     * index -1 and, on success, clears the modified flag and announces the save. Without a current
     * document it does nothing.
     */
    void save() {
        if (this.reader.getReaderView().getCurrentDocument() == null) {
            return;
        }
        // The spinner is non-cancelable, so it stays up until the tool's callback dismisses it.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.reader.getHost().getActivity());
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(false);
        }
        // The message and show steps are skipped when the dialog is already up, so a second call
        // during a save does not stack dialogs, though the event is still sent again.
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.setMessage(this.context.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_saving", R.string.fx_string_saving)));
            FLT_Module.this.app.getDialogManager().showDialog(this.progressDialog, null);
        }
        DM_Event event = new FlattenEvent();
        event.mType = TYPE_SAVE;
        event.mPageIndex = -1;
        this.reader.getToolManager().sendEvent(1, "FlattenTool", event, this.reader.getReaderView().getCurrentDocument(), new DM_Event.EventCallback() {
            @Override
            public void onEvent(DM_Event event, boolean success, int error, DM_Page newPage) {
                // The dialog is nulled only when it was found showing; a dialog closed some other
                // way keeps its object for the next call.
                if (FLT_Module.this.progressDialog.isShowing()) {
                    FLT_Module.this.progressDialog.dismiss();
                    FLT_Module.this.progressDialog = null;
                }
                if (success) {
                    // The document is fetched again rather than captured, so the flag is cleared
                    // on whichever document is current when the tool answers.
                    FLT_Module.this.reader.getReaderView().getCurrentDocument().setModified(false);
                    app.getEventManager().notifyDocSaved(FLT_Module.this.reader.getReaderView().getCurrentDocument());
                } else {
                    String strError = AppResource.getAppStringRes("rv_savedoc_error", R.string.rv_savedoc_error);
                    app.getToast().showToast(strError);
                }
            }
        });
    }

    /**
     * Routes an export in the given mode. For the cloud it first asks for a remote folder, writes
     * the result into the app cache under newName and uploads it. Locally it asks for a file path
     * and writes there with reload set, so the open document's state is updated after a successful
     * write.
     */
    void exportDocument(final int mode, final String newName, final boolean toCloud) {
        DM_Document doc = this.reader.getReaderView().getCurrentDocument();
        if (doc == null) {
            return;
        }
        if (toCloud) {
            // The account module's login requirement picks the cloud backend: the "zaltero_cloud"
            // browser when login is required, otherwise the "cloud" manager. Both casts expect the
            // module registered under that name to be of that type.
            if (ZalteroAccountModule.getInstance().isLoginRequired()) {
                CloudFileBrowser plugin = (CloudFileBrowser) app.findModule("zaltero_cloud");
                plugin.showCloudDialog(this.app.getReadModule().getHost().getActivity(), new CloudFileBrowser.ResultCallback() {
                    @Override
                    public void onResult2(boolean success, int error, String remotePath) {
                        // A cancelled pick or an empty remote path ends the flow. Otherwise the
                        // file goes to the app cache directory plus "/" plus newName (newName
                        // "report.pdf" gives <cache>/report.pdf) with reload false, so the open
                        // document is left as it is.
                        if (success && remotePath != null && remotePath.length() > 0) {
                            final String newPath = AppFileUtil.getAppCacheDir() + "/" + newName;
                            flattenAndSave(mode, newPath, false, new DM_Event.EventCallback() {
                                @Override
                                public void onEvent(DM_Event event, boolean success, int error, DM_Page newPage) {
                                    // The upload starts only after the local write succeeded. On
                                    // failure flattenAndSave() has already shown an error toast,
                                    // except for a stopped optimization.
                                    if (!success) {
                                        return;
                                    }
                                    FileItem fi = new FileItem();
                                    fi.path = newPath;
                                    ArrayList<FileItem> list = new ArrayList<FileItem>();
                                    list.add(fi);
                                    app.getAppInfoPrefs().setEnabled(false);
                                    CloudFileBrowser pluginZaltero = (CloudFileBrowser) app.findModule("zaltero_cloud");
                                    pluginZaltero.uploadFiles(app.getReadModule().getHost().getActivity(), remotePath, list, new CloudFileBrowser.ResultCallback() {

                                        @Override
                                        public void onResult2(boolean success, int error, String resultPath) {
                                            // the local cache copy is no longer needed once the upload finished
                                            File file = new File(newPath);
                                            // The cached copy is deleted once the upload callback
                                            // fires, without checking the upload's success flag.
                                            if (file.exists() && file.isFile()) {
                                                file.delete();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            } else {
                // Same flow through the CloudManager module: showDialog picks the folder, and
                // showForFolder uploads the single cached file.
                CloudManager plugin = (CloudManager) app.findModule("cloud");
                plugin.showDialog(this.app.getReadModule().getHost().getActivity(), new CloudManager.ResultCallback() {
                    @Override
                    public void onResult(boolean success, int error, String remotePath) {
                        if (success && remotePath != null && remotePath.length() > 0) {
                            final String newPath = AppFileUtil.getAppCacheDir() + "/" + newName;
                            flattenAndSave(mode, newPath, false, new DM_Event.EventCallback() {
                                @Override
                                public void onEvent(DM_Event event, boolean success, int error, DM_Page newPage) {
                                    if (!success) {
                                        return;
                                    }
                                    FileItem fi = new FileItem();
                                    fi.path = newPath;
                                    ArrayList<FileItem> list = new ArrayList<FileItem>();
                                    list.add(fi);
                                    app.getAppInfoPrefs().setEnabled(false);
                                    CloudManager plugin = (CloudManager) app.findModule("cloud");
                                    plugin.showForFolder(app.getReadModule().getHost().getActivity(), remotePath, list, new CloudManager.ResultCallback() {
                                        @Override
                                        public void onResult(boolean success, int error, String resultPath) {
                                            // the local cache copy is no longer needed once the upload finished
                                            File file = new File(newPath);
                                            if (file.exists() && file.isFile()) {
                                                file.delete();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // The name dialog starts from the current displayName and its extension, and
            // showWithName pre-fills newName without its extension. Only onOkClick continues,
            // writing to the chosen path with reload on and no callback.
            FileNameDialog saveAsDialog = new FileNameDialog(this.reader.getHost().getActivity(), doc.getFileDescriptor().displayName, AppFileUtil.getFileExtension(doc.getFileDescriptor().displayName), new FileNameDialog.SaveAsDialogListener() {
                @Override
                public void onOkClick(String filePath) {
                    flattenAndSave(mode, filePath, true, null);
                }

                @Override
                public void onCancelClick() {
                }
            });
            saveAsDialog.showWithName(true, AppFileUtil.getFileNameWithoutExt(newName));
        }
    }

    /**
     * Opens the save-as dialog and turns the user's choice into an exportDocument() call.
     */
    void saveAsDialog() {

        DM_Document doc = this.reader.getReaderView().getCurrentDocument();
        if (doc == null)
            return;

        final boolean secEnaled;
        // The security check needs all of these: not a shared review file, a descriptor page other
        // than 3, content modification, annotation, form filling and edit permission.
        if ((doc == null || doc.isShareReviewFile() || doc.getFileDescriptor().page == 3 || !doc.canModifyContents() || !doc.canAddAnnot() || !doc.canFillForm() || !this.app.getRDPermissions().isEditEnabled()) ? false : true) {
            secEnaled = true;
        } else {
            secEnaled = false;
        }

        final boolean flatEnabled;
        // Flattening needs the same conditions as the security check, without annotation and form
        // filling.
        if ((doc == null || doc.isShareReviewFile() || doc.getFileDescriptor().page == 3 || !doc.canModifyContents() || !this.app.getRDPermissions().isEditEnabled()) ? false : true) {
            flatEnabled = true;
        } else {
            flatEnabled = false;
        }
        // The format flags form a bit set. 1 is always present, 2 is added when flattening is
        // allowed, and 4 is added when the security check passes. Both checks give 1+2+4 = 7, and
        // flattening alone gives 1+2 = 3.
        final SaveAsDialog dialog = new SaveAsDialog(this.app.getReadModule().getHost().getActivity(), 0);
        if (secEnaled && flatEnabled) {
            dialog.setFormatFlags(7);
        } else if (secEnaled) {
            dialog.setFormatFlags(5);
        } else if (flatEnabled) {
            dialog.setFormatFlags(3);
        } else {
            dialog.setFormatFlags(1);
        }

        // The dialog is not cancelable, so it stays open until the callback dismisses it.
        dialog.setCancelable(false);
        dialog.show();
        dialog.setDialogCallback(new DialogCallback() {

            @Override
            public void onResult(long which) {
                // Only result 4 reads the choices; any other result just closes the dialog.
                if (which == 4L) {
                    final String fullFileName = dialog.getFullFileName();
                    final int formatMode = dialog.getFormatMode();
                    final int locationMode = dialog.getLocationMode();
                    // A cloud target (location 2) while login is still needed opens the login
                    // screen and returns before dismiss(), leaving the dialog open for another
                    // attempt after login.
                    if (locationMode == 2 && ZalteroAccountModule.getInstance().isLoginRequired() && FLT_Module.this.app.getConnectAccount().needsLogin()) {
                        Intent intent = new Intent(FLT_Module.this.app.getReadModule().getHost().getActivity(), VipLoginActivity.class);
                        FLT_Module.this.app.getReadModule().getHost().getActivity().startActivity(intent);
                        return;
                    }
                    dialog.dismiss();

                    // Format 1 exports with mode 0, format 2 with mode 2 and format 4 with mode 1.
                    // The last runs only after a successful purchase of ZALTERO_SUBSCRIBE_ALL, and
                    // other formats do nothing.
                    switch (formatMode) {
                        case 1:
                            Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_SAVEAS_Original");
                            exportDocument(0, fullFileName, locationMode == 2);
                            break;
                        case 2:
                            Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_SAVEAS_Flattened");
                            exportDocument(2, fullFileName, locationMode == 2);
                            break;
                        case 4:
                            BillingFacade.purchase(reader.getHost().getActivity(), AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_SAVEAS_Optimize");
                                        FLT_Module.this.exportDocument(1, fullFileName, locationMode == 2);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                } else {
                    dialog.dismiss();
                }

            }

            @Override
            public void onBackClick() {
            }
        });
    }

    /**
     * Shows the same dialog with second argument 1 and always exports in optimize mode (mode 1),
     * whatever format is selected. Without a current document it does nothing.
     */
    void showCompressDialog() {

        DM_Document doc = this.reader.getReaderView().getCurrentDocument();
        if (doc == null)
            return;

        final boolean secEnaled;
        if ((doc == null || doc.isShareReviewFile() || doc.getFileDescriptor().page == 3 || !doc.canModifyContents() || !doc.canAddAnnot() || !doc.canFillForm() || !this.app.getRDPermissions().isEditEnabled()) ? false : true) {
            secEnaled = true;
        } else {
            secEnaled = false;
        }

        final boolean flatEnabled;
        if ((doc == null || doc.isShareReviewFile() || doc.getFileDescriptor().page == 3 || !doc.canModifyContents() || !this.app.getRDPermissions().isEditEnabled()) ? false : true) {
            flatEnabled = true;
        } else {
            flatEnabled = false;
        }
        // Flags are derived exactly as in saveAsDialog(), e.g. 7 when both checks pass.
        final SaveAsDialog dialog = new SaveAsDialog(this.app.getReadModule().getHost().getActivity(), 1);
        if (secEnaled && flatEnabled) {
            dialog.setFormatFlags(7);
        } else if (secEnaled) {
            dialog.setFormatFlags(5);
        } else if (flatEnabled) {
            dialog.setFormatFlags(3);
        } else {
            dialog.setFormatFlags(1);
        }
        dialog.show();
        // Outside taps are disabled once the dialog is shown.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setDialogCallback(new DialogCallback() {

            @Override
            public void onResult(long which) {

                // Every result dismisses the dialog first, including the cloud case, which here
                // has no login check.
                dialog.dismiss();

                if (which == 4L) {
                    final String fullFileName = dialog.getFullFileName();
                    final int locationMode = dialog.getLocationMode();
                    // A non-empty access token stored under these preference keys routes the
                    // export through the purchase flow, which exports only on success. With no
                    // token the optimized export starts directly.
                    String accessToken = app.getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null);
                    if (StringUtil2.isNotEmpty(accessToken)) {
                        BillingFacade.purchase(reader.getHost().getActivity(), AppSku.ZALTERO_SUBSCRIBE_ALL, new PurchaseCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_SAVEAS_Optimize");
                                    FLT_Module.this.exportDocument(1, fullFileName, locationMode == 2);
                                }
                            }
                        });
                    } else {
                        Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_FILE_SAVEAS_Optimize");
                        FLT_Module.this.exportDocument(1, fullFileName, locationMode == 2);
                    }

                }
            }

            @Override
            public void onBackClick() {
            }
        });
    }

    /**
     * Completes a compress request that was deferred while the login screen was open.
     */
    ActivityLifecycleAdapter lifecycleCallback = new ActivityLifecycleAdapter() {

        @Override
        public void onActivityCreate(Activity act, Bundle savedInstanceState) {
            // A newly created activity drops any pending request.
            pendingMenuId = -1;
        }

        @Override
        public void onActivityStop(Activity act) {
            // When an activity stops with the compress request pending, and the account is now
            // logged in and VIP, the request is consumed and the compress dialog opened.
            if (pendingMenuId != -1 && pendingMenuId == compressMenuId && !app.getConnectAccount().needsLogin() && app.getConnectAccount().isVip()) {
                pendingMenuId = -1;
                Statistics.getInstance().trackEvent(app.getAppContext(), "MOREPANEL_FILE_COMPRESS");
                showCompressDialog();
            }
            // A pending compress request is dropped on this stop in any case, so it gets a single
            // chance to resume.
            if (pendingMenuId == compressMenuId) {
                pendingMenuId = -1;
            }
        }

        @Override
        public void onActivityStart(Activity act) {
        }

        @Override
        public void onActivityResume(Activity act) {
        }

        @Override
        public void onActivityPause(Activity act) {
        }

        @Override
        public void onActivityRestart(Activity act) {
        }
    };
    /**
     * -1 means nothing is pending; the value of compressMenuId (0) marks a pending compress
     * request.
     */
    private int pendingMenuId = -1;
    private int compressMenuId = 0;

    /**
     * EventBus delivers Setting events here on the main thread. The method must stay public and
     * annotated for EventBus to find it after register(this). Only value 2 acts, running the same
     * login, VIP check and compress dialog flow as the compress menu entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(Setting setting) {

        if (setting.value == 2) {
            Statistics.getInstance().trackEvent(FLT_Module.this.app.getAppContext(), "MOREPANEL_COMPRESSION_CLICK");
            if (app.getConnectAccount().needsLogin()) {
                pendingMenuId = compressMenuId;
                app.setPdfMode(8);
                Intent intent = new Intent(app.getReadModule().getHost().getActivity(), VipLoginActivity.class);
                app.getReadModule().getHost().getActivity().startActivity(intent);
            } else if (!app.getConnectAccount().needsLogin() && !app.getConnectAccount().isVip()) {
                // Same message handling as the menu entry. Codes 10000, 10001 and 10002 update the
                // account and then show either the compress dialog or the VIP page, and every
                // message records the pending compress request.
                VipManager.getInstance().checkVipRights(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        pendingMenuId = compressMenuId;
                        Intent intent;
                        switch (msg.what) {
                            case 10000:
                                Bundle bundle = msg.getData();
                                app.getConnectAccount().setVip(true);
                                app.getConnectAccount().setExpireTime(bundle.getString("expire_time", ""));
                                app.getConnectAccount().setRefreshing(false);
                                if (app.getConnectAccount().isVip()) {
                                    Statistics.getInstance().trackEvent(app.getAppContext(), "MOREPANEL_FILE_COMPRESS");
                                    showCompressDialog();
                                    return;
                                }
                                intent = new Intent(app.getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                app.getReadModule().getHost().getActivity().startActivity(intent);
                                return;
                            case 10001:
                                app.getConnectAccount().setVip(false);
                                app.getConnectAccount().setExpireTime(app.getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                intent = new Intent(app.getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                app.getReadModule().getHost().getActivity().startActivity(intent);
                                return;
                            case 10002:
                                intent = new Intent(app.getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                app.getReadModule().getHost().getActivity().startActivity(intent);
                                return;
                            default:
                                return;
                        }
                    }
                }, "pdfcompress");
            } else {
                Statistics.getInstance().trackEvent(app.getAppContext(), "MOREPANEL_FILE_COMPRESS");
                showCompressDialog();
            }
        }
    }

    @Override
    public String getName() {
        return "FlattenModule";
    }

    // mode: 0 = keep original, 1 = optimize, anything else = flatten
    void flattenAndSave(int mode, final String newFilePath, final boolean reload, final DM_Event.EventCallback callback) {
        // Without a current document no event is sent and no dialog shown, and callback is not
        // invoked.
        if (this.reader.getReaderView().getCurrentDocument() == null) {
            return;
        }

        // Optimize mode shows its own progress dialog with a stop icon; every other mode uses the
        // shared spinner.
        if (mode == 1) {
            if (optimizeDialog == null) {
                // The dialog uses a transparent window background and can be closed neither by
                // back nor by outside taps.
                optimizeDialog = new BaseDialog(reader.getHost().getActivity(), R.layout._50200_saveas_optimize_progress, ScreenUtil.getScreenSize());
                optimizeDialog.getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                optimizeDialog.getDialog().setCancelable(false);
                optimizeDialog.getDialog().setCanceledOnTouchOutside(false);
            }
            View view = optimizeDialog.getContentView();
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.saveas_optimize_progress);
            progressBar.setProgressDrawable(reader.getHost().getActivity().getResources()
                    .getDrawable(R.drawable._30700_rd_url_download_view_progressbar_color));
            // The bar is reset to 0 of 100 on every run because the dialog object may be reused.
            progressBar.setMax(100);
            progressBar.setProgress(0);
            if (!optimizeDialog.getDialog().isShowing()) {
                optimizeDialog.showDialog();
            }
            // Polls progressParams key 2 every 200 ms on the thread manager's handler and copies
            // it to the bar. For example, a value of 45 sets the bar to 45 and schedules the next
            // poll. Polling ends once the value is missing or optimizeDialog has been cleared.
            final Runnable progressRunnable = new Runnable() {

                @Override
                public void run() {
                    Integer progress = (Integer) progressParams.getValue(2);
                    if (progress != null && optimizeDialog != null) {
                        progressBar.setProgress(progress.intValue());
                        app.getThreadManager().getHandler().postDelayed(this, 200);
                    }
                }
            };
            app.getThreadManager().getHandler().postDelayed(progressRunnable, 200);

            ImageView stopIcon = (ImageView) view.findViewById(R.id.saveas_optimize_stop);
            stopIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tap only writes 1 into key 1; the completion callback reads it later to
                    // suppress the error toast.
                    progressParams.setValue(1, 1);//stop
                }
            });
            // The stop flag is reset before the event is sent, so a stop from an earlier run does
            // not carry over.
            progressParams.setValue(1, 0);
        } else {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this.reader.getHost().getActivity());
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setIndeterminate(false);
            }
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.setMessage(this.context.getResources().getString(AppResource.resolveResourceId(AppResource.R2.string, "fx_string_saving", R.string.fx_string_saving)));
                FLT_Module.this.app.getDialogManager().showDialog(this.progressDialog, null);
            }
        }
        // The anonymous subclass makes isModifyDocument and isModifySecurity follow reload, so
        // cloud exports (reload false) report no change to the open document.
        DM_Event event = new FlattenEvent() {

            @Override
            public boolean isModifyDocument() {
                return reload;
            }

            @Override
            public boolean isModifySecurity() {
                return reload;
            }
        };
        event.mPageIndex = -1;
        // mTag mirrors reload as 1 or 0. Key 101 carries the target path, which
        // FlattenEvent.reloadFileDescriptor() puts in place of displayName.
        event.mTag = reload ? 1 : 0;
        event.mDatas.setValue(101, newFilePath);
        if (mode == 0) {
            event.mType = TYPE_SAVE_ORIGINAL;
            this.reader.getToolManager().sendEvent(1, "FlattenTool", event, this.reader.getReaderView().getCurrentDocument(), new DM_Event.EventCallback() {
                @Override
                public void onEvent(DM_Event event, boolean success, int error, DM_Page newPage) {
                    if (FLT_Module.this.progressDialog.isShowing()) {
                        FLT_Module.this.progressDialog.dismiss();
                        FLT_Module.this.progressDialog = null;
                    }

                    // On success with reload, the descriptor is marked encrypted, the modified
                    // flag cleared and a reload announced; without reload the open document is not
                    // touched.
                    if (success) {
                        if (reload) {
                            FLT_Module.this.reader.getReaderView().getCurrentDocument().getFileDescriptor().encrypted = true;
                            FLT_Module.this.reader.getReaderView().getCurrentDocument().setModified(false);
                            app.getEventManager().notifyDocReloaded(reader.getReaderView().getCurrentDocument());
                        }
                    } else {
                        String strError = AppResource.getAppStringRes("rv_savedoc_error", R.string.rv_savedoc_error);
                        app.getToast().showToast(strError);
                    }
                    // The caller's callback receives only success and error, with a null event and
                    // page.
                    if (callback != null) {
                        callback.onEvent(null, success, error, null);
                    }
                }
            });
        } else {
            if (mode == 1) {
                event.mType = TYPE_OPTIMIZE;
                // progressParams is passed by reference, so the tool and this module share the
                // same stop flag and progress values.
                event.mDatas.setValue(110, progressParams);
                // The size before optimizing is taken now from the file at the descriptor's
                // displayName, so it can be compared with the output afterwards.
                final long originalSize = AppFileUtil.getFileSize(this.reader.getReaderView().getCurrentDocument().getFileDescriptor().displayName);
                this.reader.getToolManager().sendEvent(1, "FlattenTool", event, this.reader.getReaderView().getCurrentDocument(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int error, DM_Page newPage) {
                        // The optimize dialog is closed through showDialogDefault(), and the field
                        // is cleared only if it was showing; clearing it also stops the polling
                        // runnable.
                        if (optimizeDialog != null) {
                            if (optimizeDialog.getDialog().isShowing()) {
                                optimizeDialog.showDialogDefault();
                                optimizeDialog = null;
                            }
                        }

                        if (success) {
                            if (reload) {
                                FLT_Module.this.reader.getReaderView().getCurrentDocument().getFileDescriptor().encrypted = true;
                                FLT_Module.this.reader.getReaderView().getCurrentDocument().setModified(false);
                                app.getEventManager().notifyDocOptimized(reader.getReaderView().getCurrentDocument());
                                // The output size is read from newFilePath, and both sizes are
                                // formatted into the optimize toast string.
                                long optimizedSize = AppFileUtil.getFileSize(newFilePath);
                                String originalSizeStr = AppFileUtil.formatFileSize(originalSize);
                                String optimizedSizeStr = AppFileUtil.formatFileSize(optimizedSize);
                                String toastStr = String.format(AppResource.getAppStringRes("rv_saveas_optimize_toast", R.string.rv_saveas_optimize_toast), originalSizeStr, optimizedSizeStr);
                                final BaseDialog toast = new BaseDialog(reader.getHost().getActivity(), R.layout._50200_saveas_optimize_toast, ScreenUtil.getScreenSize());
                                View view = toast.getContentView();
                                ImageView iconImg = (ImageView) view.findViewById(R.id.saveas_optimize_icon);
                                // An optimized size no larger than the original picks the success
                                // image; for example, 2,400,000 bytes shrinking to 1,800,000 gets
                                // it, while 1,000,000 growing to 1,100,000 gets the fail image.
                                if (optimizedSize <= originalSize) {
                                    iconImg.setImageResource(R.drawable._50200_saveas_optimize_toast);
                                } else {
                                    iconImg.setImageResource(R.drawable._50200_saveas_optimize_toast_fail);
                                }
                                TextView textView = (TextView) view.findViewById(R.id.saveas_optimize_toast);
                                textView.setText(toastStr);
                                toast.getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                toast.showDialog();
                                // Listeners hear notifyDocOptimized first and notifyDocReloaded
                                // after the toast is shown.
                                app.getEventManager().notifyDocReloaded(reader.getReaderView().getCurrentDocument());
                            }
                        } else {
                            // no error toast when the user stopped the optimization
                            Integer stop = (Integer) progressParams.getValue(1);
                            // A null flag counts as not stopped, so the error toast is still
                            // shown.
                            if (stop == null || stop.intValue() != 1) {
                                String strError = AppResource.getAppStringRes("rv_savedoc_error", R.string.rv_savedoc_error);
                                app.getToast().showToast(strError);
                            }
                        }
                        if (callback != null) {
                            callback.onEvent(null, success, error, null);
                        }
                    }
                });
            } else {
                event.mType = TYPE_FLATTEN;
                // Listeners are told the document is being prepared before the flatten event is
                // sent.
                this.app.getEventManager().notifyDocPrepared(this.reader.getReaderView().getCurrentDocument());
                this.reader.getToolManager().sendEvent(1, "FlattenTool", event, this.reader.getReaderView().getCurrentDocument(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int error, DM_Page newPage) {
                        if (FLT_Module.this.progressDialog.isShowing()) {
                            FLT_Module.this.progressDialog.dismiss();
                            FLT_Module.this.progressDialog = null;
                        }
                        // After a successful in-place flatten, undo history is cleared and the
                        // modified flag reset, and a reset (argument 0) is announced before the
                        // reload. A successful flatten without reload changes nothing on the open
                        // document and shows nothing.
                        if (success && reload) {
                            FLT_Module.this.reader.getReaderView().getCurrentDocument().clearUndoRedo();
                            FLT_Module.this.reader.getReaderView().getCurrentDocument().setModified(false);
                            app.getEventManager().notifyDocReset(reader.getReaderView().getCurrentDocument(), 0);
                            app.getEventManager().notifyDocReloaded(reader.getReaderView().getCurrentDocument());
                        } else if (!success) {
                            String strError = AppResource.getAppStringRes("rv_savedoc_error", R.string.rv_savedoc_error);
                            app.getToast().showToast(strError);
                        }
                        if (callback != null) {
                            callback.onEvent(null, success, error, null);
                        }
                    }
                });
            }
        }
    }
}
