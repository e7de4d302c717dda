/*
 * Adds menu entries for setting and for removing a standard password on the open document, and
 * routes each click through one of three gates before the PasswordController dialog appears.
 * loadModule builds the controller and the StandardSecurityPolicy around it, registers both with
 * the reader, and adds the two MenuButtons. onMoonEvent runs the same encrypt and remove flows for
 * EventBus Setting values 3 and 5. With no stored access token a click goes to in-app purchase; a
 * logged-out user goes to the login activity, and pendingAction carries the request over to
 * onActivityStart; a logged-in user without rights is checked online first. The document listener
 * refreshes the menu and tracks open and closed state as page ranges starting at index 0 arrive or
 * leave, and unloadModule undoes the registrations.
 */
package com.ralderia.security.standard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.read.ReadStateListener;
import com.ralderia.status.Setting;
import com.ralderia.statistic.Statistics;
import com.ralderia.config.MenuGroupNames;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * AppModule whose working state exists only between loadModule and unloadModule; uiController is
 * null before the first load and after unload, which is why every dialog call in the purchase,
 * rights and lifecycle callbacks tests it first.
 */
public class PasswordModule implements AppModule {
    /**
     * Built in loadModule with item ids 0 and 4; refreshMenuItems only ever enables them, and it
     * enables both together.
     */
    private MenuButton encryptItem, removeEncryptItem;
    /**
     * Shared by every flow that needs a confirmation; each flow assigns a new CommonDialog here,
     * and the button listeners read this field at click time, so they dismiss whichever dialog was
     * stored most recently rather than the one they were attached to.
     */
    private CommonDialog switchDialog;
    /**
     * Registered with the reader's security handler manager in loadModule and removed in
     * unloadModule; refreshMenuItems asks it whether the document's security can be changed.
     */
    private StandardSecurityPolicy securityChecker = null;
    /**
     * Passed into the policy at construction, so both objects share one controller; unloadModule
     * sets it to null, after which the guarded showPasswordDialog calls do nothing.
     */
    private PasswordController uiController = null;
    /**
     * Holds the state listener created in onPageRangeInserted, so onPageRangeRemoved can
     * unregister that same instance; each insert at index 0 overwrites it with a fresh listener.
     */
    private ReadStateListener readListener;
    /**
     * Kept so unloadModule can pass the identical adapter instance back to
     * unregisterLifecycleListener.
     */
    private LifecycleListener activityListener;
    /**
     * Action to resume once the login activity returns:
     * actionEncrypt, actionRemove, or -1 for none.
     */
    private int pendingAction = -1;
    /**
     * Tag values for pendingAction; the checks in onActivityStart compare against them by value,
     * so they have to stay distinct from each other and from -1, the empty marker.
     */
    private int actionEncrypt = 0;
    private int actionRemove = 1;
    /**
     * Registers everything in a fixed order: EventBus, controller, policy built on the controller,
     * security handler, document listener, lifecycle adapter, then the two menu items. It returns
     * true in every case; an EventBus registration error is only logged, and loading carries on.
     */
    @Override
    public boolean loadModule() {
        try {
            // EventBus.register throws when the object is already registered or has no @Subscribe
            // methods; catching it means a repeated load still reaches the menu setup below.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！"+ getClass() +e.getMessage());
        }
        // The controller has to exist before the policy, because the policy takes it as its
        // constructor argument.
        uiController = new PasswordController(this);
        securityChecker = new StandardSecurityPolicy(uiController);
        AppCore.getInstance().getReadModule().getSecurityHandlerManager().registerSecurityHandler(securityChecker);
        AppCore.getInstance().getEventManager().registerDocEventListener(documentListener);
        // The adapter is assigned to activityListener inside the call expression, so the field and
        // the registered listener are the same object.
        AppCore.getInstance().getReadModule().registerLifecycleListener(activityListener = new ActivityLifecycleAdapter() {
            // Only pause and start do any work; stop, restart, create and resume are empty
            // overrides.
            @Override
            public void onActivityStop(Activity activity) {
            }

            @Override
            public void onActivityRestart(Activity activity) {
            }

            @Override
            public void onActivityCreate(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityResume(Activity activity) {
            }

            @Override
            public void onActivityPause(Activity activity) {
                // Any password dialog still showing is closed when the reader pauses, for example
                // when login, purchase or the VIP page takes over the screen.
                if (uiController != null) {
                    uiController.dismissDialog();
                }

            }
            // Runs on every start of the reader activity, not only after login; with pendingAction
            // at -1 neither branch does anything.
            @Override
            public void onActivityStart(Activity activity) {
                // The login screen launched from the menu stops this activity, so the action
                // recorded before startActivity is picked up when it starts again. It is cleared
                // before anything else, so a later start cannot replay it; if the account still
                // lacks login or rights at this point, the action is dropped rather than kept.
                if (pendingAction == actionEncrypt) {
                    pendingAction = -1;
                    // Login and rights are read again here rather than taken from the moment of
                    // the click, because the login screen may or may not have changed the account
                    // state.
                    if (!AppCore.getInstance().getConnectAccount().needLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        // A security type of 0 or 0x10000000 opens the set-password dialog in mode
                        // 11 directly; any other value first shows a confirmation dialog, where OK
                        // opens that same mode-11 dialog and cancel only closes it.
                        int format = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getSecurityType();
                        if (format == 0x10000000 || format == 0) {
                            if (uiController != null) {
                                uiController.showPasswordDialog(11);
                            }
                        } else {
                            // The dialog is built on the activity attached to the main frame,
                            // because a dialog needs an activity context; the prompt view is
                            // hidden so only the title, the text and the two buttons show.
                            switchDialog = new CommonDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
                            switchDialog.getPromptView().setVisibility(View.GONE);
                            switchDialog.setTitle(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                            switchDialog.getContentView().setText(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                            switchDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Dismisses through the field, which at this point is normally
                                    // the dialog this listener belongs to.
                                    switchDialog.dismiss();
                                }
                            });
                            switchDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchDialog.dismiss();
                                    if (uiController != null) {
                                        uiController.showPasswordDialog(11);
                                    }
                                }
                            });
                            switchDialog.show();
                        }
                    }
                } else if (pendingAction == actionRemove) {
                    pendingAction = -1;
                    // Removal has no security-type check: once login and rights hold, mode 13
                    // opens immediately.
                    if (!AppCore.getInstance().getConnectAccount().needLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        if (uiController != null) {
                            uiController.showPasswordDialog(13);
                        }
                    }
                }
            }

        });
        // Three routes lead to the encrypt dialog. An empty stored access token sends the user to
        // in-app purchase. Otherwise a logged-out account goes to login and resumes in
        // onActivityStart. A logged-in account without rights is checked online, and one that has
        // rights opens the dialog at once. onMoonEvent case 3 repeats this logic and must be kept
        // in step.
        encryptItem = new MenuButton(AppCore.getInstance().getAppContext(), 0, AppResource.getAppStringRes("rv_doc_encrpty_standard", R.string.rv_doc_encrpty_standard), null, 0, new MenuItemClickListener() {
            @Override
            public void onClick(MenuButton button) {
                // Both statistics events fire before any gate, so they count clicks, including
                // those that end in purchase, login or the VIP page.
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_PWENCRYPT_CLICK");
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_PROTECT_PASSWORD");
                // The access token is read with a null default and tested with
                // StringUtil2.isEmpty; this test alone decides between the purchase route and the
                // account checks in the else branch.
                if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().readPreference("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
                    // Buys the PASSWORD sku from the attached activity; pendingAction is not
                    // touched on this route, so a failed or cancelled purchase leaves nothing to
                    // resume.
                    BillingFacade.purchase(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), AppSku.PASSWORD, new PurchaseCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // The current document is read when the purchase result arrives,
                                // not at click time, so the type check reflects whatever document
                                // is open once the purchase flow returns.
                                int format = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getSecurityType();
                                if (format == 0x10000000 || format == 0) {
                                    if (uiController != null) {
                                        uiController.showPasswordDialog(11);
                                    }
                                } else {
                                    switchDialog = new CommonDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
                                    switchDialog.getPromptView().setVisibility(View.GONE);
                                    switchDialog.setTitle(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                    switchDialog.getContentView().setText(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                    switchDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            switchDialog.dismiss();
                                        }
                                    });
                                    switchDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            switchDialog.dismiss();
                                            if (uiController != null) {
                                                uiController.showPasswordDialog(11);
                                            }
                                        }
                                    });
                                    switchDialog.show();
                                }
                            }

                        }
                    });
                } else {
                    // The three account branches below are checked in order, and each of the two
                    // later branches repeats the needLogin test, so at most one of them runs per
                    // click.
                    if (AppCore.getInstance().getConnectAccount().needLogin()) {
                        // Read by the start callback when the reader comes back from the login
                        // screen.
                        pendingAction = actionEncrypt;
                        // Login source 8 is set before VipLoginActivity starts; this class never
                        // reads it back.
                        AppCore.getInstance().setLoginSource(8);
                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), VipLoginActivity.class);
                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                    } else if (!AppCore.getInstance().getConnectAccount().needLogin() && !AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        // The Handler is created without a Looper argument, so it binds to the
                        // calling thread's looper; for a menu click that is the main thread, which
                        // is where handleMessage builds dialogs and starts activities.
                        VipManager.getInstance().checkVipRights(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // pendingAction is set for every result code, not only success.
                                // The next start of this activity, such as coming back from the VIP
                                // web page, replays the encrypt step if rights hold by then.
                                pendingAction = actionEncrypt;
                                Bundle data = null;
                                // Code 10000 means the check returned data: the Bundle's
                                // expire_time is stored, and the account is marked VIP and not
                                // expired before rights are asked again. Code 10001 marks the
                                // account non-VIP, and both 10001 and 10002 open the VIP web page.
                                // Any other code does nothing beyond setting pendingAction.
                                switch (msg.what) {
                                    case 10000:
                                        data = msg.getData();
                                        AppCore.getInstance().getConnectAccount().setVip(true);
                                        // A missing expire_time stores an empty string instead of
                                        // null.
                                        AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time", ""));
                                        AppCore.getInstance().getConnectAccount().setVipExpired(false);
                                        // hasVipRights is asked again after the account update, so
                                        // even after setVip(true) it can still return false, and
                                        // the VIP web page opens instead of the dialog.
                                        if (AppCore.getInstance().getConnectAccount().hasVipRights()) {
                                            // The same type test as in onActivityStart: 0 or
                                            // 0x10000000 goes straight to mode 11, anything else
                                            // goes through the confirmation dialog first.
                                            int format = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getSecurityType();
                                            if (format == 0x10000000 || format == 0) {
                                                if (uiController != null) {
                                                    uiController.showPasswordDialog(11);
                                                }
                                            } else {
                                                switchDialog = new CommonDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
                                                switchDialog.getPromptView().setVisibility(View.GONE);
                                                switchDialog.setTitle(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                                switchDialog.getContentView().setText(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                                switchDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        switchDialog.dismiss();
                                                    }
                                                });
                                                switchDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        switchDialog.dismiss();
                                                        if (uiController != null) {
                                                            uiController.showPasswordDialog(11);
                                                        }
                                                    }
                                                });
                                                switchDialog.show();
                                            }
                                        } else {
                                            Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                            // Every VIP page launch in this class appends the same
                                            // fixed suffix to ApiUtil.getVipUrl() and sets
                                            // WEBVIEW_SHOW_HEAD to true.
                                            intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                            AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                                        }
                                        break;
                                    case 10001:
                                        AppCore.getInstance().getConnectAccount().setVip(false);
                                        // For a non-VIP result, the expiry field holds a localized
                                        // tip string instead of a time.
                                        AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                                        break;
                                    case 10002:
                                        Intent intent2 = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                        intent2.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent2);
                                        break;
                                }
                            }
                        }, "pdfencryption");
                    } else if (!AppCore.getInstance().getConnectAccount().needLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        int format = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getSecurityType();
                        if (format == 0x10000000 || format == 0) {
                            if (uiController != null) {
                                uiController.showPasswordDialog(11);
                            }
                        } else {
                            switchDialog = new CommonDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
                            switchDialog.getPromptView().setVisibility(View.GONE);
                            switchDialog.setTitle(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                            switchDialog.getContentView().setText(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                            switchDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchDialog.dismiss();
                                }
                            });
                            switchDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchDialog.dismiss();
                                    if (uiController != null) {
                                        uiController.showPasswordDialog(11);
                                    }
                                }
                            });
                            switchDialog.show();
                        }
                    }
                }
            }
        });
        // Item id 4 in group 3. It uses the same token, login and rights gates as the encrypt
        // item, but every route that succeeds opens mode 13 directly, with no security-type test
        // and no confirmation.
        removeEncryptItem = new MenuButton(AppCore.getInstance().getAppContext(), 4, AppResource.getAppStringRes("menu_more_item_remove_encrytion", R.string.menu_more_item_remove_encrytion), null, 0, new MenuItemClickListener() {
            @Override
            public void onClick(MenuButton button) {
                if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().readPreference("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
                    BillingFacade.purchase(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), AppSku.PASSWORD, new PurchaseCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // A successful purchase opens the remove dialog at once; a failure, or
                            // a controller already cleared by unload, leaves nothing to do.
                            if (success && uiController != null) {
                                uiController.showPasswordDialog(13);
                            }
                        }
                    });
                } else {
                    if (AppCore.getInstance().getConnectAccount().needLogin()) {
                        // Read by the start callback on return from login, which opens mode 13
                        // only if login and rights hold by then.
                        pendingAction = actionRemove;
                        AppCore.getInstance().setLoginSource(8);
                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), VipLoginActivity.class);
                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                    } else if (!AppCore.getInstance().getConnectAccount().needLogin() && !AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        VipManager.getInstance().checkVipRights(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // As on the encrypt path, this is recorded for every result code,
                                // so a later activity start may open the remove dialog.
                                pendingAction = actionRemove;
                                Bundle data = null;
                                switch (msg.what) {
                                    // A 10000 result updates the account exactly as on the encrypt
                                    // path; the difference is that granted rights lead straight to
                                    // mode 13.
                                    case 10000:
                                        data = msg.getData();
                                        AppCore.getInstance().getConnectAccount().setVip(true);
                                        AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time", ""));
                                        AppCore.getInstance().getConnectAccount().setVipExpired(false);
                                        // If rights are still refused after the update, the VIP
                                        // page opens, and the pendingAction already set may replay
                                        // removal on the next activity start.
                                        if (AppCore.getInstance().getConnectAccount().hasVipRights()) {
                                            if (uiController != null) {
                                                uiController.showPasswordDialog(13);
                                            }
                                        } else {
                                            Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                            AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                                        }
                                        break;
                                    case 10001:
                                        AppCore.getInstance().getConnectAccount().setVip(false);
                                        AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                                        break;
                                    case 10002:
                                        Intent intent2 = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                        intent2.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent2);
                                        break;
                                }
                            }
                        }, "pdfencryption");
                    } else if (!AppCore.getInstance().getConnectAccount().needLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        // Both conditions hold already, so the remove dialog opens without any
                        // network check.
                        if (uiController != null) {
                            uiController.showPasswordDialog(13);
                        }
                    }
                }
            }
        });
        // Group 3 is created only when findItem returns null, so loading again does not add a
        // second group; the two buttons are added to it each time loadModule runs.
        MenuManager menu = AppCore.getInstance().getReadModule().getHost().getMenuManager();
        if (menu.findItem(3) == null)
            menu.addItem(new MenuGroupItem(AppCore.getInstance().getAppContext(), 3, MenuGroupNames.getMenuGroupTitle(3)));
        menu.addItem(3, encryptItem);
        menu.addItem(3, removeEncryptItem);
        return true;
    }

    /**
     * Reverses loadModule's registrations: EventBus, security handler, document listener and
     * lifecycle adapter, then clears the controller so later guarded callbacks stop opening
     * dialogs. Returns true in every case.
     */
    @Override
    public boolean unloadModule() {
        try {
            // EventBus.unregister can fail when the object was never registered; the error is
            // logged and the remaining removals still run.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！"+ getClass() +e.getMessage());
        }
        AppCore.getInstance().getReadModule().getSecurityHandlerManager().unregisterSecurityHandler(securityChecker);
        AppCore.getInstance().getEventManager().unregisterDocEventListener(documentListener);
        AppCore.getInstance().getReadModule().unregisterLifecycleListener(activityListener);
        // Cleared last, after every listener that could reach it has been unregistered.
        uiController = null;
        return true;
    }

    /**
     * Fixed name under which the host identifies this module.
     */
    @Override
    public String getName() {
        return "PwdModule";
    }

    //refresh encrypt and decrypt menu show status.
    public void refreshMenuItems() {
        AppCore.getInstance().getReadModule().getMainFrame().hideMoreMenu();
        if (AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() != null) {
            AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getSecurityType();
            // The policy decides for both items at once, so the encrypt and remove entries are
            // always enabled together.
            if (securityChecker.canChangeSecurity()) {
                encryptItem.setEnable(true);
                removeEncryptItem.setEnable(true);
            }
        }
    }

    /**
     * Reacts only to page ranges starting at index 0; it treats that insert and that removal as
     * the points where a document appears and disappears for this module.
     */
    private DocListener documentListener = new DocListenerAdapter() {
        @Override
        public void onDocOpened(DocumentSettings documentSettings) {
        }

        @Override
        public void onDocLoaded(DM_Document docInfo) {
        }

        @Override
        public void onPageRangeInserted(DM_Document doc, int startIndex, int endIndex) {
            // Inserts that start at any other page index return early, so only a range starting at
            // page 0 triggers the refresh and the encrypted-document handling.
            if (startIndex != 0) {
                return;
            }
            refreshMenuItems();
            // A document with security type 1 is handed to the controller as soon as its first
            // range arrives.
            if (doc.getSecurityType() == 1) {
                uiController.handleEncryptedDocOpened();
            }
            // From here on, every read-state change re-runs refreshMenuItems; the listener is
            // saved in readListener so the matching removal can take it off again.
            AppCore.getInstance().getReadModule().registerStateChangeListener(readListener = new ReadStateListener() {
                @Override
                public void onStateChanged(int lastState, int curState) {
                    refreshMenuItems();
                }
            });
        }

        @Override
        public void onPageRangeRemoved(DM_Document doc, int startIndex, int endIndex) {
            // Removals that start at any other page index are ignored, matching the insert side.
            if (startIndex != 0) {
                return;
            }
            // Marks the controller's document as closed and not encrypted, then unregisters the
            // state listener that the insert at index 0 stored.
            uiController.setDocumentClosed(true);
            uiController.setDocumentEncrypted(false);
            AppCore.getInstance().getReadModule().unregisterStateChangeListener(readListener);
        }
    };

    //eventbus methods:
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(Setting setting) {
        switch (setting.value) {
            case 3:
                // The same two statistics events as the encrypt menu item, so event-driven and
                // menu-driven requests are counted together.
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_PWENCRYPT_CLICK");
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_PROTECT_PASSWORD");
                // Token test as on the menu item: an empty result from StringUtil2.isEmpty sends
                // the request to purchase instead of the account checks.
                if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().readPreference("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
                    BillingFacade.purchase(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), AppSku.PASSWORD, new PurchaseCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Read after the purchase completes; 0 or 0x10000000 leads
                                // straight to mode 11, any other type to the confirmation dialog.
                                int format = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getSecurityType();
                                if (format == 0x10000000 || format == 0) {
                                    if (uiController != null) {
                                        uiController.showPasswordDialog(11);
                                    }
                                } else {
                                    switchDialog = new CommonDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
                                    switchDialog.getPromptView().setVisibility(View.GONE);
                                    switchDialog.setTitle(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                    switchDialog.getContentView().setText(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                    switchDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            switchDialog.dismiss();
                                        }
                                    });
                                    switchDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            switchDialog.dismiss();
                                            if (uiController != null) {
                                                uiController.showPasswordDialog(11);
                                            }
                                        }
                                    });
                                    switchDialog.show();
                                }
                            }

                        }
                    });
                } else {
                    if (AppCore.getInstance().getConnectAccount().needLogin()) {
                        // Picked up and cleared by onActivityStart once the login screen is
                        // left.
                        pendingAction = actionEncrypt;
                        AppCore.getInstance().setLoginSource(8);
                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), VipLoginActivity.class);
                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                    } else if (!AppCore.getInstance().getConnectAccount().needLogin() && !AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        VipManager.getInstance().checkVipRights(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Recorded for every result code, so returning from the VIP page
                                // can replay the encrypt step in onActivityStart if rights hold
                                // then.
                                pendingAction = actionEncrypt;
                                Bundle data = null;
                                switch (msg.what) {
                                    case 10000:
                                        data = msg.getData();
                                        AppCore.getInstance().getConnectAccount().setVip(true);
                                        AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time", ""));
                                        AppCore.getInstance().getConnectAccount().setVipExpired(false);
                                        // Rights are asked again after the account update; a
                                        // refusal here opens the VIP page instead of the dialog.
                                        if (AppCore.getInstance().getConnectAccount().hasVipRights()) {
                                            int format = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getSecurityType();
                                            if (format == 0x10000000 || format == 0) {
                                                if (uiController != null) {
                                                    uiController.showPasswordDialog(11);
                                                }
                                            } else {
                                                switchDialog = new CommonDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
                                                switchDialog.getPromptView().setVisibility(View.GONE);
                                                switchDialog.setTitle(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                                switchDialog.getContentView().setText(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                                switchDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        switchDialog.dismiss();
                                                    }
                                                });
                                                switchDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        switchDialog.dismiss();
                                                        if (uiController != null) {
                                                            uiController.showPasswordDialog(11);
                                                        }
                                                    }
                                                });
                                                switchDialog.show();
                                            }
                                        } else {
                                            Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                            AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                                        }
                                        break;
                                    case 10001:
                                        AppCore.getInstance().getConnectAccount().setVip(false);
                                        AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                                        break;
                                    case 10002:
                                        Intent intent2 = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                        intent2.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent2);
                                        break;
                                }
                            }
                        }, "pdfencryption");
                    } else if (!AppCore.getInstance().getConnectAccount().needLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        int format = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getSecurityType();
                        if (format == 0x10000000 || format == 0) {
                            if (uiController != null) {
                                uiController.showPasswordDialog(11);
                            }
                        } else {
                            switchDialog = new CommonDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity());
                            switchDialog.getPromptView().setVisibility(View.GONE);
                            switchDialog.setTitle(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                            switchDialog.getContentView().setText(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                            switchDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchDialog.dismiss();
                                }
                            });
                            switchDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchDialog.dismiss();
                                    if (uiController != null) {
                                        uiController.showPasswordDialog(11);
                                    }
                                }
                            });
                            switchDialog.show();
                        }
                    }
                }
                // Without this break the encrypt flow would fall through into the remove flow of
                // case 5.
                break;
            // Remove request: the same token, login and rights gates as the remove menu item,
            // always ending in mode 13 when they pass.
            case 5:
                if (StringUtil2.isEmpty(AppCore.getInstance().getPreferences().readPreference("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null))) {
                    BillingFacade.purchase(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), AppSku.PASSWORD, new PurchaseCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Mode 13 opens only when the purchase succeeded and the module is
                            // still loaded.
                            if (success && uiController != null) {
                                uiController.showPasswordDialog(13);
                            }
                        }
                    });
                } else {
                    if (AppCore.getInstance().getConnectAccount().needLogin()) {
                        // Resumed in onActivityStart with the remove dialog, provided login and
                        // rights hold then.
                        pendingAction = actionRemove;
                        AppCore.getInstance().setLoginSource(8);
                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), VipLoginActivity.class);
                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                    } else if (!AppCore.getInstance().getConnectAccount().needLogin() && !AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        VipManager.getInstance().checkVipRights(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Set for every result code, so any later start of the reader
                                // activity may open the remove dialog once rights hold.
                                pendingAction = actionRemove;
                                Bundle data = null;
                                switch (msg.what) {
                                    case 10000:
                                        data = msg.getData();
                                        AppCore.getInstance().getConnectAccount().setVip(true);
                                        AppCore.getInstance().getConnectAccount().setVipExpireTime(data.getString("expire_time", ""));
                                        AppCore.getInstance().getConnectAccount().setVipExpired(false);
                                        // Rights are asked again after the account update; a
                                        // refusal opens the VIP page, and the recorded
                                        // actionRemove waits for the next activity start.
                                        if (AppCore.getInstance().getConnectAccount().hasVipRights()) {
                                            if (uiController != null) {
                                                uiController.showPasswordDialog(13);
                                            }
                                        } else {
                                            Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                            intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                            intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                            AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                                        }
                                        break;
                                    case 10001:
                                        AppCore.getInstance().getConnectAccount().setVip(false);
                                        AppCore.getInstance().getConnectAccount().setVipExpireTime(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent);
                                        break;
                                    case 10002:
                                        Intent intent2 = new Intent(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), WebViewVipActivity.class);
                                        intent2.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent2.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().startActivity(intent2);
                                        break;
                                }
                            }
                        }, "pdfencryption");
                    } else if (!AppCore.getInstance().getConnectAccount().needLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        // Login and rights are already in place, so the remove dialog opens with
                        // no network call and pendingAction is not touched.
                        if (uiController != null) {
                            uiController.showPasswordDialog(13);
                        }
                    }
                }
                break;
        }
    }

}
