/*
 * Adds a Share entry to the reader's file menu. From it, a bottom popup either shares the open
 * document's file or sends it to a web conversion page for Word, image, PowerPoint or Excel.
 * Sharing a modified document saves it first behind a spinner dialog. A conversion needs a
 * logged-in account with VIP rights. When the account lacks them, the request's path, URL and type
 * stay in fields, pendingVipAction is set, and the activity-stop listener runs the request on the
 * next stop if rights exist by then. Each document open enables or disables the menu item from the
 * file's share restriction.
 */
package com.ralderia.read.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.ralderia.common.ConfigUtil;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.doc.DocView.DocumentListener;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.home.local.BottomPopupMenu.ShareMenu;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.webview.WebViewPdf365Activity;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.readdle.PDFExpert5.R;

import java.io.File;

public class ShareModule implements AppModule {

    /**
     * Replaced by a new popup on each showSharePopup; the item click listener dismisses the popup
     * through this field.
     */
    ShareMenu sharePopup;
    private MenuButton shareMenuItem;
    private Context context;
    /**
     * Holds pendingVipCode while a conversion waits for login or VIP rights, and -1 otherwise; no
     * other value is assigned.
     */
    private int pendingVipAction = -1;
    private int pendingVipCode = 5;
    /**
     * Together with webUrl and transferType, this is the request saved by openFileInWebView for
     * the stop listener to run later; all three are set to empty strings after that run.
     */
    private String filePath;
    private String webUrl;
    private String transferType;
    ActivityLifecycleAdapter activityListener;

    @Override
    public boolean loadModule() {
        context = AppCore.getInstance().getAppContext();
        addShareMenuItem();
        AppCore.getInstance().getReadModule().getReaderView().addDocumentListener(documentListener);

        // Kept in a field so unloadModule can unregister the same instance.
        AppCore.getInstance().getReadModule().registerActivityListener(activityListener = new ActivityLifecycleAdapter() {
        @Override
            public void onActivityStop(Activity activity) {
            // back from the login or VIP page: continue the pending conversion if the rights are there now
            if (pendingVipAction != -1&&pendingVipAction == pendingVipCode&& !AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                // Cleared before the page starts, so a later stop cannot launch it a second time.
                pendingVipAction = -1;
                Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewPdf365Activity.class);
                intent.putExtra("UMENG_URL", webUrl);
                intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                intent.putExtra("FILE_PATH", filePath);
                intent.putExtra("TRANSFER_TYPE", transferType);
                AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                // The stored request is blanked after use; openFileInWebView stores a new one
                // before the next conversion.
                webUrl = "";
                filePath = "";
                transferType = "";
            }
            // A pending request that could not run is dropped here as well, so it gets only one
            // chance: the first stop after it was set.
            if (pendingVipAction == pendingVipCode) {
                pendingVipAction = -1;
            }
        }
            @Override
            public void onActivityStart(Activity activity) {
            }
            @Override
            public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
            }
            @Override
            public void onActivityResume(Activity activity) {
            }
            @Override
            public void onActivityPause(Activity activity) {
            }
            @Override
            public void onActivityRestart(Activity activity) {
            }
        });

        return true;
    }

    @Override
    public boolean unloadModule() {
        // Removes both listeners added in loadModule.
        AppCore.getInstance().getReadModule().unregisterActivityListener(activityListener);
        AppCore.getInstance().getReadModule().getReaderView().removeDocumentListener(documentListener);
        return true;
    }

    private void addShareMenuItem() {
        // Group 1 is created with the file title only if the host menu lacks it, so it can hold
        // items from elsewhere; the Share button takes id 3 in that group.
        MenuGroupItem item = AppCore.getInstance().getReadModule().getHost().getMainMenu().getGroup(1);
        if (item == null) {
            item = new MenuGroupItem(context, 1, AppResource.getAppStringRes("rd_menu_file", R.string.rd_menu_file));
            AppCore.getInstance().getReadModule().getHost().getMainMenu().addGroup(item);
        }
        shareMenuItem = new MenuButton(context, 3, AppResource.getStringRes(context, "fx_string_share", R.string.fx_string_share), null, 0, new MenuItemClickListener() {
            @Override
            public void onClick(MenuButton item) {
                showSharePopup();
            }
        });
        item.addItem(shareMenuItem);
    }

    DocumentListener documentListener = new DocumentListener() {

        @Override
        public void onDocumentOpened(final DM_Document document) {
            // Checked again on every open, so a restricted file disables Share and the next
            // unrestricted one turns it back on.
            if (document.getFileDescriptor().shareRestriction != null) {
                shareMenuItem.setItemEnabled(false);
            }
            else {
                shareMenuItem.setItemEnabled(true);
            }
        }

        @Override
        public void onDocumentClosed(DM_Document document) {

        }

    };

    public void shareDocument() {
        // A modified document is saved before sharing, so the shared file holds the changes. The
        // spinner cannot be cancelled and stays until the save callback dismisses it.
        if(AppCore.getInstance().getReadModule().getReaderView().getDocument().isModified()) {
            final ProgressDialog dialog = new ProgressDialog(AppCore.getInstance().getReadModule().getHost().getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setIndeterminate(false);
            AppCore.getInstance().getDialogManager().showDialog(dialog, null);
            // The save is keyed by the document's file id; the callback delivers the document and
            // two integers as its extras, which handleResult casts.
            AppCore.getInstance().getReadModule().getDocumentManager().saveDocument(AppCore.getInstance().getReadModule().getReaderView().getDocument().getFileId(), new TaggedResultAdapter() {
                @Override
                public void onResult(boolean success, Object resultObject, Object extra1, Object extra2) {
                    handleResult(success, (DM_Document) resultObject, (Integer) extra1, (Integer) extra2);
                }
                public void handleResult(boolean success, final DM_Document doc, final Integer extra1, final Integer extra2) {
                    // The dialog is dismissed only if still showing, and the file is shared only
                    // if a document is still open in the reader view at callback time.
                    if (dialog.isShowing()) {
                        AppCore.getInstance().getDialogManager().dismissDialog(dialog);
                    }
                    if (AppCore.getInstance().getReadModule().getReaderView().getDocument() != null) {
                        AppCore.getInstance().getShareManager().shareFile(AppCore.getInstance().getReadModule().getHost().getActivity(), AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath);
                    }
                }
            });
        }
        else {
            // An unmodified document is shared straight from its current file path.
            AppCore.getInstance().getShareManager().shareFile(AppCore.getInstance().getReadModule().getHost().getActivity(), AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath);
        }
    }


    private void showSharePopup() {
        // A new ShareMenu is built on each call. The window is dimmed to half alpha while the menu
        // shows, and its dismiss listener restores full alpha.
        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_FILE_SHARE");
        sharePopup = new ShareMenu(AppCore.getInstance().getReadModule().getHost().getActivity(), null);
        sharePopup.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is closed before any share, login, VIP or conversion page is started.
                sharePopup.dismiss();
                // The popup items are told apart by the row id (its text's id), not the position. Each conversion
                // needs a file path, and a null path does nothing.
                if (id == R.string.fx_string_sp16_share_transfer_send) {
                    shareDocument();
                } else if (id == R.string.fx_string_sp16_share_transfer_word) {
                    if(AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath != null) {
                        openFileInWebView(AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath, ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Word?MD=adsharepopup", "PDF2Word");
                    }
                } else if (id == R.string.fx_string_sp16_share_transfer_img) {
                    if(AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath != null) {
                        openFileInWebView(AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath, ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2JPG?MD=adsharepopup", "PDF2JPG");
                    }
                } else if (id == R.string.fx_string_sp16_share_transfer_ppt) {
                    if(AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath != null) {
                        openFileInWebView(AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath, ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2PPT?MD=adsharepopup", "PDF2PPT");
                    }
                } else if (id == R.string.fx_string_sp16_share_transfer_excel) {
                    if(AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath != null) {
                        openFileInWebView(AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath, ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_pdfio") + "/pdfio/PDF2Excel?MD=adsharepopup", "PDF2Excel");
                    }
                }
            }
        });
        sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getReadModule().getHost().getActivity(), 1f);
            }
        });
        // Shown at the bottom of the host's root view only while the activity exists and is not
        // finishing.
        if (AppCore.getInstance().getReadModule().getHost().getActivity() != null && !AppCore.getInstance().getReadModule().getHost().getActivity().isFinishing()) {
            sharePopup.showAtLocation(AppCore.getInstance().getReadModule().getHost().getRootView(), Gravity.BOTTOM, 0, 0);
        }
        AppCore.getInstance().setWindowAlpha(AppCore.getInstance().getReadModule().getHost().getActivity(), 0.5f);
    }

    /**
     * Checks that the file exists and records the request. It then takes one of three routes from
     * the account state: not logged in, logged in without VIP rights, or logged in with them.
     */
    private void openFileInWebView(String filePath, String url, String transferType) {
        File file = new File(filePath);
        // A missing file shows a toast and returns before the stored request or the pending flag
        // changes.
        if (!file.exists()) {
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cloud_file_no_exist", R.string.cloud_file_no_exist));
            return;
        }
        // Stored before branching, so the stop listener can run this exact request after a login
        // or purchase.
        this.filePath = filePath;
        this.webUrl = url;
        this.transferType = transferType;
        if (AppCore.getInstance().getConnectAccount().needsLogin()) {
            // Marks the request pending and opens the login page; the stop listener runs it if
            // rights exist afterwards.
            pendingVipAction = pendingVipCode;
            AppCore.getInstance().setPdfMode(11);
            final Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), VipLoginActivity.class);
            AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
        } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().hasVipRights()) {
            // Rights are checked for the "pdfio" service. A Handler built with no Looper argument
            // binds to the calling thread's Looper, so handleMessage runs on that thread.
            VipManager.getInstance().checkVipRights(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // On 10000, the account is marked as a current VIP with the returned
                        // expire time, or empty if none. If that now grants rights, the conversion
                        // opens at once with this call's arguments. Otherwise the VIP page opens
                        // and the request is marked pending.
                        case 10000: {
                            final Bundle data = msg.getData();
                            AppCore.getInstance().getConnectAccount().setVipMember(true);
                            AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time", ""));
                            AppCore.getInstance().getConnectAccount().setVipExpired(false);
                            if (AppCore.getInstance().getConnectAccount().hasVipRights()) {
                                Intent intent1 = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewPdf365Activity.class);
                                intent1.putExtra("UMENG_URL", url);
                                intent1.putExtra("WEBVIEW_SHOW_HEAD", true);
                                intent1.putExtra("FILE_PATH", filePath);
                                intent1.putExtra("TRANSFER_TYPE", transferType);
                                AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent1);
                            } else {
                                pendingVipAction = pendingVipCode;
                                Intent intent2 = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                intent2.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adkp");
                                intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
                                AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent2);
                            }
                            break;
                        }
                        // On 10001, the account is marked as not a VIP, its expire-time text is
                        // set to a notice string, and the VIP page opens with the request pending.
                        case 10001: {
                            pendingVipAction = pendingVipCode;
                            AppCore.getInstance().getConnectAccount().setVipMember(false);
                            AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                            Intent intent1 = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                            intent1.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adkp");
                            intent1.putExtra("WEBVIEW_SHOW_HEAD", true);
                            AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent1);
                            break;
                        }
                        // On 10002, the VIP page opens with the request pending, and the account
                        // state is left as it was.
                        case 10002: {
                            pendingVipAction = pendingVipCode;
                            Intent intent1 = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                            intent1.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adkp");
                            intent1.putExtra("WEBVIEW_SHOW_HEAD", true);
                            AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent1);
                            break;
                        }
                        // Any other code does nothing, so the stored request and the pending flag
                        // keep their values.
                        default:
                            break;
                    }
                }
            }, "pdfio");
        } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
            // Logged in with rights: the conversion page opens at once with this call's URL, path
            // and type, and nothing is marked pending.
            Intent intent1 = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewPdf365Activity.class);
            intent1.putExtra("UMENG_URL", url);
            intent1.putExtra("WEBVIEW_SHOW_HEAD", true);
            intent1.putExtra("FILE_PATH", filePath);
            intent1.putExtra("TRANSFER_TYPE", transferType);
            AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent1);
        }
    }

    @Override
    public String getName() {
        return "ShareModel";
    }

}
