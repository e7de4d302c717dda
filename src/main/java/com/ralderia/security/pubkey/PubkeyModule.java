/*
 * Adds certificate-based encryption and removal of that encryption to the reader's "more" menu,
 * and gates both actions behind a stored token, an in-app purchase or a VIP account check.
 * loadModule wires everything together: it creates the PublicKeyPlugin, hands it the encryption
 * callback, adds it to the tool manager, registers document and activity listeners, and builds the
 * two menu buttons. Clicks on those buttons and EventBus Setting events with value 4 or 6 run the
 * same decision chain. Each chain ends in startSigning or cancelSigning on the plugin, or launches
 * a login or VIP web page. When a login page is launched, the pendingAction field carries the
 * request across the activity switch, and onActivityStart resumes it.
 */
package com.ralderia.security.pubkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.DocListener;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.logger.AppLog;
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
import com.ralderia.read.ReaderCore;
import com.ralderia.security.standard.StandardSecurityPolicy;
import com.ralderia.statistic.Statistics;
import com.ralderia.status.Setting;
import com.ralderia.config.MenuGroupNames;
import com.ralderia.view.menu.MenuButton;
import com.ralderia.view.menu.MenuGroupItem;
import com.ralderia.view.menu.MenuManager;
import com.ralderia.view.menu.MenuItemClickListener;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.vip.VipManager;
import com.readdle.PDFExpert5.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Loaded and unloaded by the app's module system; loadModule must run before any menu click or
 * Setting event, because those paths dereference reader and securityHelper, which are set only
 * there.
 */
public class PubkeyModule implements AppModule {

    /**
     * Performs the actual certificate signing and removal; it is shared by every flow below, and
     * its canSign result drives the menu enable state.
     */
    private PublicKeyPlugin securityHelper;
    /**
     * Menu button that starts certificate encryption; it is enabled in refreshMenuState once the
     * plugin reports it can sign.
     */
    private MenuButton menuItem;
    /**
     * Menu button that removes certificate encryption; it is enabled together with menuItem in
     * refreshMenuState.
     */
    private MenuButton removeMenuItem;
    /**
     * Cached read module, assigned in loadModule before setMenuItems, which reads the host context
     * and menu manager through it.
     */
    private ReaderCore reader;
    /**
     * Kept so unloadModule can unregister the same listener instance it registered.
     */
    private LifecycleListener appListener;

    /**
     * Action to resume when the next activity start is reported; -1 means nothing is pending,
     * otherwise it matches actionCertificate or actionRemoveEncryption.
     */
    private int pendingAction = -1;
    /**
     * Marker value stored in pendingAction when the certificate encryption flow has to wait for
     * login or a VIP check.
     */
    private int actionCertificate = 0;
    /**
     * Marker value stored in pendingAction when the encryption removal flow has to wait for login
     * or a VIP check.
     */
    private int actionRemoveEncryption = 1;

    /**
     * Most recently created confirmation dialog; each flow replaces it, and its button listeners
     * dismiss it through this field rather than through a local variable.
     */
    private CommonDialog encryptDialog;

    /**
     * Registers with EventBus, installs the plugin and listeners, and adds the menu items; it
     * returns true even when EventBus registration throws.
     */
    @Override
    public boolean loadModule() {

        // EventBus throws if this subscriber is already registered, so the catch logs the error
        // and lets the rest of the setup continue.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！" + getClass() + e.getMessage());
        }

        // The callback is attached before the plugin is added to the tool manager, so encryption
        // and decryption notifications can already reach refreshMenuState.
        securityHelper = new PublicKeyPlugin();
        securityHelper.setPkiCallback(viewListener);

        // Adding the plugin to the tool manager is what hooks it into the reader; unloadModule
        // removes the same instance.
        AppCore.getInstance().getReadModule().getToolManager().addPlugin(securityHelper);
        // Document events drive PKI resets and page listener registration; this listener object is
        // created by a field initializer, so it is non-null here.
        AppCore.getInstance().getEventManager().registerDocListener(docEventListener);

        // This assignment must precede setMenuItems, which reads reader.getHost() immediately.
        reader = AppCore.getInstance().getReadModule();

        setMenuItems();

        // Only onActivityStart does work; it resumes whichever action was deferred while the login
        // or VIP flow had the user in another activity.
        appListener = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStart(Activity activity) {
                // A certificate request recorded before login or during a VIP check is replayed
                // here when the next activity start is reported.
                if (pendingAction == actionCertificate) {
                    // The pending marker is cleared before any check, so the replay happens at
                    // most once even if the account still lacks VIP rights.
                    pendingAction = -1;
                    // The action proceeds only if login is no longer needed and the account now
                    // has VIP rights; otherwise the request is dropped silently.
                    if (!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        // Made final so the anonymous click listeners below can read the type when
                        // the user confirms.
                        final int securityType = reader.getReaderView().getDocument().getSecurityType();
                        // Types 1, 64, 32 and 256 need a confirmation dialog before signing, types
                        // 268435456, 0 and 2 go straight to signing, and any other type leaves the
                        // document unchanged.
                        if (securityType == 1 || securityType == 64 || securityType == 32 || securityType == 256) {
                            // The dialog is tied to the host activity, so it shows above the
                            // reader screen that is active at this moment.
                            encryptDialog = new CommonDialog(reader.getHost().getActivity());
                            // The prompt area is hidden, so only the title, content text and the
                            // two buttons are visible.
                            encryptDialog.getPromptView().setVisibility(View.GONE);
                            encryptDialog.setTitle(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                            encryptDialog.getContentView().setText(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                            // Cancel closes the dialog and leaves the document's current security
                            // untouched.
                            encryptDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    encryptDialog.dismiss();
                                }
                            });
                            // OK closes the dialog first, then either removes the existing type 1
                            // security or starts signing directly.
                            encryptDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    encryptDialog.dismiss();
                                    // Password security is removed before the certificate security is applied
                                    if(securityType == 1)
                                    {
                                        ((StandardSecurityPolicy) reader.getReaderView().getDocument().getSecurityHandler()).removeSecurity(new TaggedResultListener<Void, Void, Void>() {
                                            // Removal reports back asynchronously; the cast to
                                            // StandardSecurityPolicy assumes a type 1 document
                                            // always has that handler.
                                            @Override
                                            public void onResult(boolean success, Void var1, Void var2, Void var3) {
                                                // Signing starts only when removal reports success;
                                                // on failure nothing further happens and no message
                                                // is shown here.
                                                if (success)
                                                    securityHelper.startSigning();
                                            }
                                            // Tags are not used by this flow, so setTag does
                                            // nothing.
                                            @Override
                                            public void setTag(long tag) {}
                                        });
                                    }
                                    else
                                    {
                                        // Types 64, 32 and 256 keep their security handler as is,
                                        // and signing starts as soon as the user confirms.
                                        securityHelper.startSigning();
                                    }
                                }
                            });
                            // The dialog is shown without waiting; the signing or removal work
                            // happens only inside the OK listener.
                            encryptDialog.show();
                        } else if (securityType == 268435456 || securityType == 0 || securityType == 2) {
                            // These types skip the confirmation dialog entirely.
                            securityHelper.startSigning();
                        }
                    }
                } else if (pendingAction == actionRemoveEncryption) {
                    // A pending removal request is cleared first and is replayed only for a
                    // logged-in VIP account.
                    pendingAction = -1;
                    if (!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                        // The menu is dismissed before cancelSigning, so the plugin's removal flow
                        // does not run underneath the open menu.
                        reader.getHost().dismissMenu();
                        securityHelper.cancelSigning();
                    }
                }
            }

            // The remaining lifecycle callbacks are required by the adapter but have no work in
            // this module.
            @Override
            public void onActivityStop(Activity activity) {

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
        };
        // Without this registration a deferred pendingAction would never be replayed.
        AppCore.getInstance().getReadModule().registerActivityListener(appListener);

        // Setup reports success even when EventBus registration failed.
        return true;
    }

    /**
     * Reverses EventBus, activity listener and plugin registration; the document listener
     * registered in loadModule is not removed here.
     */
    @Override
    public boolean unloadModule() {

        try {
            // Unregistering a subscriber that is not registered makes EventBus log or throw, so
            // the call is guarded the same way as registration.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！" + getClass() + e.getMessage());
        }

        AppCore.getInstance().getReadModule().unregisterActivityListener(appListener);
        // The same plugin instance added in loadModule is removed, so the tool manager stops
        // routing to it.
        AppCore.getInstance().getReadModule().getToolManager().removePlugin(securityHelper);
        return true;
    }

    /**
     * Builds both menu buttons and adds them to menu group 3, creating that group first if the
     * menu manager lacks it.
     */
    private void setMenuItems() {
        AppLog.debug("devuser", "setMenuItem!!");

        // The button id is 1, and its label is resolved through AppResource by key with a
        // generated string resource passed alongside.
        menuItem = new MenuButton(reader.getHost().getContext(), 1, AppResource.getStringRes(reader.getHost().getContext(), "menu_more_item_cert", R.string.menu_more_item_cert), null, 0, new MenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuButton t) {

                // Both statistics events fire on every click, before any token, login or VIP
                // check.
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_CERTENCRYPT_CLICK");
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_PROTECT_CERTIFICATE");

                // The menu is closed before any branch, so login pages, purchase screens and
                // dialogs appear over the bare reader.
                reader.getHost().dismissMenu();
            // Without a stored access token the feature is bought through in-app billing
            if(com.sohu.snsbridge.StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken",null))){
                // The purchase result arrives asynchronously, and the document's security type is
                // read only after a successful purchase.
                BillingFacade.purchase(reader.getHost().getActivity(), AppSku.PUBKEY, new PurchaseCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // A failed or cancelled purchase ends the flow with no further action.
                        if (success) {
                            // The type is read at callback time, so it reflects the document open
                            // when the purchase completes.
                            final int securityType = reader.getReaderView().getDocument().getSecurityType();
                            // The same routing applies as in the activity-start replay: four types
                            // confirm first, three types sign directly, and others do nothing.
                            if (securityType == 1 || securityType == 64 || securityType == 32 || securityType == 256) {
                                encryptDialog = new CommonDialog(reader.getHost().getActivity());
                                encryptDialog.getPromptView().setVisibility(View.GONE);
                                encryptDialog.setTitle(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                encryptDialog.getContentView().setText(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                encryptDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        encryptDialog.dismiss();
                                    }
                                });
                                encryptDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The dialog is dismissed before removal starts, so it
                                        // cannot be confirmed twice while removal runs.
                                        encryptDialog.dismiss();
                                        if(securityType == 1)
                                        {
                                            ((StandardSecurityPolicy) reader.getReaderView().getDocument().getSecurityHandler()).removeSecurity(new TaggedResultListener<Void, Void, Void>() {
                                                @Override
                                                public void onResult(boolean success, Void var1, Void var2, Void var3) {
                                                    // A false result from removal leaves signing
                                                    // unstarted.
                                                    if (success)
                                                        securityHelper.startSigning();
                                                }
                                                @Override
                                                public void setTag(long tag) {}
                                            });
                                        }
                                        else
                                        {
                                            // Types 64, 32 and 256 begin signing directly after
                                            // confirmation.
                                            securityHelper.startSigning();
                                        }
                                    }
                                });
                                encryptDialog.show();
                            } else if (securityType == 268435456 || securityType == 0 || securityType == 2) {
                                // These types start signing without any dialog.
                                securityHelper.startSigning();
                            }
                        }
                    }
                });
            }
            else if (AppCore.getInstance().getConnectAccount().needsLogin()) {
                    // The request is recorded before launching login, so onActivityStart can
                    // resume it once the reader comes back.
                    pendingAction = actionCertificate;
                    // The mode is set before the login activity starts; the value 8 is passed as
                    // is.
                    AppCore.getInstance().setPdfMode(8);
                    // Login runs in its own activity; this method returns immediately and does not
                    // wait for its result.
                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), VipLoginActivity.class);
                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().hasVipRights()) {
                    // The Handler is created on the calling thread, which is the UI thread for a
                    // menu click, so handleMessage runs there and can show dialogs and start
                    // activities.
                    VipManager.getInstance().checkVipRights(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // The marker is set for every result code, so returning from a VIP web
                            // page replays the request through onActivityStart if the account has
                            // gained VIP rights by then.
                            pendingAction = actionCertificate;
                            switch (msg.what) {
                                // Result 10000 marks the account as VIP, stores the expire_time
                                // text, and clears the expired flag before rechecking rights.
                                case 10000:
                                    Bundle data = msg.getData();
                                    AppCore.getInstance().getConnectAccount().setVip(true);
                                    // A missing expire_time becomes an empty status text rather
                                    // than null.
                                    AppCore.getInstance().getConnectAccount().setVipStatusText(data.getString("expire_time", ""));
                                    AppCore.getInstance().getConnectAccount().setVipExpired(false);



                                    // Rights are checked again after the setters, because
                                    // hasVipRights may depend on more than the flags set just
                                    // above.
                                    if (AppCore.getInstance().getConnectAccount().hasVipRights()) {
                                        // Read only after the VIP check succeeds, so the type
                                        // matches the document shown at that moment.
                                        final int securityType = reader.getReaderView().getDocument().getSecurityType();
                                        if (securityType == 1 || securityType == 64 || securityType == 32 || securityType == 256) {
                                            encryptDialog = new CommonDialog(reader.getHost().getActivity());
                                            encryptDialog.getPromptView().setVisibility(View.GONE);
                                            encryptDialog.setTitle(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                            encryptDialog.getContentView().setText(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                            encryptDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    encryptDialog.dismiss();
                                                }
                                            });
                                            encryptDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Dismissing first keeps a second tap on OK from
                                                    // starting another removal or signing.
                                                    encryptDialog.dismiss();
                                                    if(securityType == 1)
                                                    {
                                                        ((StandardSecurityPolicy) reader.getReaderView().getDocument().getSecurityHandler()).removeSecurity(new TaggedResultListener<Void, Void, Void>() {
                                                            @Override
                                                            public void onResult(boolean success, Void var1, Void var2, Void var3) {
                                                                // Signing waits for a successful removal of the type
                                                                // 1 security.
                                                                if (success)
                                                                    securityHelper.startSigning();
                                                            }
                                                            @Override
                                                            public void setTag(long tag) {}
                                                        });
                                                    }
                                                    else
                                                    {
                                                        // These types need no removal before signing.
                                                        securityHelper.startSigning();
                                                    }
                                                }
                                            });
                                            encryptDialog.show();
                                        } else if (securityType == 268435456 || securityType == 0 || securityType == 2) {
                                            // Types 268435456, 0 and 2 sign without confirmation.
                                            securityHelper.startSigning();
                                        }

                                         } else {
                                            // If rights are still missing after result 10000, the
                                            // VIP web page opens instead.
                                            Intent intent1 = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                            // The page URL is the VIP URL with the MD parameter
                                            // appended, and all VIP page launches in this class
                                            // use the same value.
                                            intent1.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                            // The web view is asked to show its header.
                                            intent1.putExtra("WEBVIEW_SHOW_HEAD", true);
                                            AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent1);
                                    }

                                    break;
                                // Result 10001 clears the VIP flag, sets the not-VIP status text,
                                // and opens the VIP page.
                                case 10001: {
                                    AppCore.getInstance().getConnectAccount().setVip(false);
                                    AppCore.getInstance().getConnectAccount().setVipStatusText(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                    Intent intent1 = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent1.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent1.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent1);
                                    break;
                                }

                                // Result 10002 only opens the VIP page and leaves the account
                                // flags unchanged.
                                case 10002: {
                                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                                    break;
                                }
                                // Any other result code does nothing, though pendingAction has
                                // already been set above.
                                default:
                                    break;
                            }
                        }

                        ;
                    }, "pdfencryption");
                } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                    // A logged-in VIP account runs the action at once, with no rights check or
                    // purchase.
                    final int securityType = reader.getReaderView().getDocument().getSecurityType();
                    if (securityType == 1 || securityType == 64 || securityType == 32 || securityType == 256) {
                        encryptDialog = new CommonDialog(reader.getHost().getActivity());
                        encryptDialog.getPromptView().setVisibility(View.GONE);
                        encryptDialog.setTitle(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                        encryptDialog.getContentView().setText(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                        encryptDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                encryptDialog.dismiss();
                            }
                        });
                        encryptDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                encryptDialog.dismiss();
                                if(securityType == 1)
                                {
                                    ((StandardSecurityPolicy) reader.getReaderView().getDocument().getSecurityHandler()).removeSecurity(new TaggedResultListener<Void, Void, Void>() {
                                        @Override
                                        public void onResult(boolean success, Void var1, Void var2, Void var3) {
                                            if (success)
                                                securityHelper.startSigning();
                                        }
                                        @Override
                                        public void setTag(long tag) {}
                                    });
                                }
                                else
                                {
                                    securityHelper.startSigning();
                                }
                            }
                        });
                        // Signing or removal happens only after confirmation; Cancel ends the
                        // flow.
                        encryptDialog.show();
                    } else if (securityType == 268435456 || securityType == 0 || securityType == 2) {
                        // No dialog is shown for these types.
                        securityHelper.startSigning();
                    }
                }
            }

        });

        // The removal button uses id 5 and an empty resource key, and its click runs the removal
        // chain with the same order of checks as the certificate button.
        removeMenuItem = new MenuButton(reader.getHost().getContext(), 5, AppResource.getStringRes(reader.getHost().getContext(), "", R.string.menu_more_item_remove_encrytion), null, 0, new MenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuButton item) {


            // With a stored token, removal runs directly, with no purchase step, unlike the
            // certificate flow.
            if(com.sohu.snsbridge.StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken",null))){
                reader.getHost().dismissMenu();
                securityHelper.cancelSigning();
            }
            else if (AppCore.getInstance().getConnectAccount().needsLogin()) {
                    // The removal request is deferred until the login activity hands control back
                    // to the reader.
                    pendingAction = actionRemoveEncryption;
                    AppCore.getInstance().setPdfMode(8);
                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), VipLoginActivity.class);
                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().hasVipRights()) {
                    // The result is delivered to the thread that created this Handler, which is
                    // the UI thread for a menu click.
                    VipManager.getInstance().checkVipRights(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            // The marker is set before the switch for every result code, so a
                            // later activity start retries removal once VIP rights exist.
                            pendingAction = actionRemoveEncryption;
                            switch (msg.what) {
                                // Account flags are updated from the reply before rights are
                                // checked again.
                                case 10000:
                                    Bundle data = msg.getData();
                                    AppCore.getInstance().getConnectAccount().setVip(true);
                                    AppCore.getInstance().getConnectAccount().setVipStatusText(data.getString("expire_time", ""));
                                    AppCore.getInstance().getConnectAccount().setVipExpired(false);

                                    // With VIP rights confirmed, the menu closes and removal
                                    // starts.
                                    if (AppCore.getInstance().getConnectAccount().hasVipRights()) {
                                        reader.getHost().dismissMenu();
                                        securityHelper.cancelSigning();
                                    } else {
                                        // Without rights after the update, the user is sent to the
                                        // VIP page.
                                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);

                                    }
                                    break;
                                // The account is marked non-VIP and given the not-VIP tip text
                                // before the VIP page opens.
                                case 10001: {
                                    AppCore.getInstance().getConnectAccount().setVip(false);
                                    AppCore.getInstance().getConnectAccount().setVipStatusText(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                                    break;
                                }

                                // The VIP page opens without any change to the account state.
                                case 10002: {
                                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                                    break;
                                }
                                // Unlisted result codes are ignored.
                                default:
                                    break;
                            }
                        }


                    }, "pdfencryption");

                } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                    // A logged-in VIP account removes the encryption immediately.
                    reader.getHost().dismissMenu();
                    securityHelper.cancelSigning();
                }
            }

        });
        // Group 3 is created only when findItem returns null, so repeated setup does not add a
        // duplicate group.
        MenuManager menu = reader.getHost().getMenuManager();
        if (menu.findItem(3) == null)
            menu.addItem(new MenuGroupItem(reader.getHost().getContext(), 3, MenuGroupNames.getMenuGroupTitle(3)));
        // The certificate item is added before the removal item, which sets their order within the
        // group.
        menu.addItem(3, menuItem);
        menu.addItem(3, removeMenuItem);
    }

    /**
     * Created by a field initializer, so it already exists when loadModule passes it to
     * setPkiCallback; both callbacks only refresh the menu state.
     */
    private PublicKeyManager.EncryptionListener viewListener = new PublicKeyManager.EncryptionListener() {
        @Override
        public void onEncrypted() {
            // After encryption finishes, the menu is refreshed so the item states match the new
            // document security.
            refreshMenuState();
        }

        @Override
        public void onDecrypted() {
            // Decryption triggers the same refresh as encryption.
            refreshMenuState();
        }
    };

    /**
     * Hides the more menu and enables both items once the plugin can sign; this method only ever
     * enables them and never disables them.
     */
    private void refreshMenuState() {
        // With no open document there is nothing to evaluate, so the menu is left as it is.
        if (reader.getReaderView().getDocument() == null)
            return;

        // On API level 8 or lower the method stops here, so the menu items are never enabled by
        // this path on those versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
            return;

        // The more menu is hidden before the items change, so it is not left open showing stale
        // items.
        AppCore.getInstance().getReadModule().getHost().hideMoreMenu();

        // For security type 2, the plugin's isPkiReady is called before canSign is queried; its
        // return value is not used.
        if (AppCore.getInstance().getReadModule().getReaderView().getDocument().getSecurityType() == 2) {
            securityHelper.isPkiReady();
        }
        // Both items share one condition, so they are enabled together.
        if (securityHelper.canSign()) {
            menuItem.setEnabled(true);
            removeMenuItem.setEnabled(true);
        }
    }

    /**
     * Registered only when a page range is inserted starting at page 0; every reported state
     * change refreshes the menu.
     */
    private ReadStateListener pageChangeListener = new ReadStateListener() {
        @Override
        public void onStateChanged(int changeType, int pageIndex) {
            refreshMenuState();
        }
    };

    /**
     * Document events reset the plugin's PKI state and attach or detach the page listener.
     */
    private DocListener docEventListener = new DocListenerAdapter() {
        @Override
        public void onDocOpened(DocumentSettings document) {

        }

    // An insertion at page 0 registers the page listener, and any other insertion resets the
    // plugin's PKI state.
    @Override
    public void onPageRangeInserted(DM_Document document, int firstPageIndex, int lastPageIndex) {
        // Skipped on API level 8 and below, matching the version guard inside refreshMenuState.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            refreshMenuState();

        // Example: pages inserted at index 3 reset the PKI state, while an insertion at index 0
        // only starts page tracking.
        if (firstPageIndex != 0) {
            securityHelper.resetPki();
        } else {
            // Because this runs on each page-0 insertion, the listener may be registered more than
            // once.
            reader.registerPageListener(pageChangeListener);
        }
    }

    // Any removal resets the PKI state and stops page tracking, even if the page listener was
    // never registered.
    @Override
    public void onPageRangeRemoved(DM_Document document, int firstPageIndex, int lastPageIndex) {
        securityHelper.resetPki();
        reader.unregisterPageListener(pageChangeListener);
    }

    @Override
    public void onDocLoaded(DM_Document document) {

    }

};

    /**
     * Delivered on the main thread, so the dialogs, menu calls and activity launches inside are
     * made from the UI thread; value 4 mirrors the certificate button and value 6 mirrors the
     * removal button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(Setting event) {
        // Value 4 runs the certificate flow: statistics, menu dismissal, then the token, login,
        // VIP-check and VIP branches in that order.
        if (event.value == 4) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_CERTENCRYPT_CLICK");
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "MOREPANEL_PROTECT_CERTIFICATE");
            // The menu is closed before branching, exactly as in the certificate button's click.
            reader.getHost().dismissMenu();

            // A token that passes isNotEmpty sends the user to the purchase flow for the pubkey
            // SKU.
            if(com.sohu.snsbridge.StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken",null))){
                BillingFacade.purchase(reader.getHost().getActivity(), AppSku.PUBKEY, new PurchaseCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // Only a successful purchase goes on to inspect the document's security.
                        if (success) {
                            final int securityType = reader.getReaderView().getDocument().getSecurityType();
                            if (securityType == 1 || securityType == 64 || securityType == 32 || securityType == 256) {
                                encryptDialog = new CommonDialog(reader.getHost().getActivity());
                                encryptDialog.getPromptView().setVisibility(View.GONE);
                                encryptDialog.setTitle(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                encryptDialog.getContentView().setText(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                encryptDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        encryptDialog.dismiss();
                                    }
                                });
                                encryptDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The dialog is closed before the async removal or signing
                                        // starts.
                                        encryptDialog.dismiss();
                                        if(securityType == 1)
                                        {
                                            ((StandardSecurityPolicy) reader.getReaderView().getDocument().getSecurityHandler()).removeSecurity(new TaggedResultListener<Void, Void, Void>() {
                                                @Override
                                                public void onResult(boolean success, Void var1, Void var2, Void var3) {
                                                    // Signing follows only a successful removal.
                                                    if (success)
                                                        securityHelper.startSigning();
                                                }
                                                @Override
                                                public void setTag(long tag) {}
                                            });
                                        }
                                        else
                                        {
                                            // Signing starts with the existing security left in
                                            // place for these types.
                                            securityHelper.startSigning();
                                        }
                                    }
                                });
                                encryptDialog.show();
                            } else if (securityType == 268435456 || securityType == 0 || securityType == 2) {
                                // No confirmation is needed for these types.
                                securityHelper.startSigning();
                            }
                        }
                    }
                });
            }
            else if (AppCore.getInstance().getConnectAccount().needsLogin()) {
                    // Deferred until the next activity start that the read module reports.
                    pendingAction = actionCertificate;
                    AppCore.getInstance().setPdfMode(8);
                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), VipLoginActivity.class);
                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().hasVipRights()) {
                    // The Handler is built on the main thread, since this subscriber is delivered
                    // there.
                    VipManager.getInstance().checkVipRights(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // The marker is kept for every outcome, so returning from the VIP page
                            // can still resume certificate encryption.
                            pendingAction = actionCertificate;

                            switch (msg.what) {
                                // Result 10000 refreshes the VIP flags and expiry text before
                                // rights are checked again.
                                case 10000:
                                    Bundle data = msg.getData();
                                    AppCore.getInstance().getConnectAccount().setVip(true);
                                    AppCore.getInstance().getConnectAccount().setVipStatusText(data.getString("expire_time", ""));
                                    AppCore.getInstance().getConnectAccount().setVipExpired(false);

                                    // Only a successful recheck leads to the confirmation and
                                    // signing path.
                                    if (AppCore.getInstance().getConnectAccount().hasVipRights()) {

                                        final int securityType = reader.getReaderView().getDocument().getSecurityType();
                                        if (securityType == 1 || securityType == 64 || securityType == 32 || securityType == 256) {
                                            encryptDialog = new CommonDialog(reader.getHost().getActivity());
                                            encryptDialog.getPromptView().setVisibility(View.GONE);
                                            encryptDialog.setTitle(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                                            encryptDialog.getContentView().setText(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                                            encryptDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    encryptDialog.dismiss();
                                                }
                                            });
                                            encryptDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    encryptDialog.dismiss();
                                                    if(securityType == 1)
                                                    {
                                                        ((StandardSecurityPolicy) reader.getReaderView().getDocument().getSecurityHandler()).removeSecurity(new TaggedResultListener<Void, Void, Void>() {
                                                            @Override
                                                            public void onResult(boolean success, Void var1, Void var2, Void var3) {
                                                                if (success)
                                                                    securityHelper.startSigning();
                                                            }
                                                            @Override
                                                            public void setTag(long tag) {}
                                                        });
                                                    }
                                                    else
                                                    {
                                                        securityHelper.startSigning();
                                                    }
                                                }
                                            });
                                            encryptDialog.show();
                                        } else if (securityType == 268435456 || securityType == 0 || securityType == 2) {
                                            securityHelper.startSigning();
                                        }

                                    } else {
                                        // Rights are still missing, so the VIP page opens with the
                                        // header shown.
                                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                                    }
                                    break;
                                // Result 10001 records the non-VIP state before opening the VIP
                                // page.
                                case 10001: {
                                    AppCore.getInstance().getConnectAccount().setVip(false);
                                    AppCore.getInstance().getConnectAccount().setVipStatusText(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                                    break;
                                }

                                // Result 10002 opens the VIP page and leaves the account flags
                                // untouched.
                                case 10002: {
                                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        ;
                    }, "pdfencryption");
                } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                    // A VIP account skips straight to the security-type routing.
                    final int securityType = reader.getReaderView().getDocument().getSecurityType();
                    if (securityType == 1 || securityType == 64 || securityType == 32 || securityType == 256) {
                        encryptDialog = new CommonDialog(reader.getHost().getActivity());
                        encryptDialog.getPromptView().setVisibility(View.GONE);
                        encryptDialog.setTitle(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_title));
                        encryptDialog.getContentView().setText(reader.getHost().getActivity().getString(R.string.rv_doc_encrypt_standard_switch_content));
                        encryptDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                encryptDialog.dismiss();
                            }
                        });
                        encryptDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                encryptDialog.dismiss();
                                if(securityType == 1)
                                {
                                    ((StandardSecurityPolicy) reader.getReaderView().getDocument().getSecurityHandler()).removeSecurity(new TaggedResultListener<Void, Void, Void>() {
                                        @Override
                                        public void onResult(boolean success, Void var1, Void var2, Void var3) {
                                            if (success)
                                                securityHelper.startSigning();
                                        }
                                        @Override
                                        public void setTag(long tag) {}
                                    });
                                }
                                else
                                {
                                    securityHelper.startSigning();
                                }
                            }
                        });
                        // The actual work waits for the OK tap.
                        encryptDialog.show();
                    } else if (securityType == 268435456 || securityType == 0 || securityType == 2) {
                        // These types are signed without a dialog.
                        securityHelper.startSigning();
                    }
                }
        } else if (event.value == 6) {
            // With a stored token, removal runs at once and the method returns, skipping every
            // account check below.
            if(com.sohu.snsbridge.StringUtil2.isNotEmpty(AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken",null))){
                reader.getHost().dismissMenu();
                securityHelper.cancelSigning();
                return;
            }

                     // Without a token, the login, VIP-check and VIP branches follow, in the same
                     // order as the removal button.
                     if (AppCore.getInstance().getConnectAccount().needsLogin()) {
                    // The removal request survives the trip through the login activity in
                    // pendingAction.
                    pendingAction = actionRemoveEncryption;
                    AppCore.getInstance().setPdfMode(8);
                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), VipLoginActivity.class);
                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && !AppCore.getInstance().getConnectAccount().hasVipRights()) {
                    // The check is tagged "pdfencryption", the same tag used by all four flows in
                    // this class.
                    VipManager.getInstance().checkVipRights(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            // The marker is set for every result, so a later activity start
                            // retries removal for a VIP account.
                            pendingAction = actionRemoveEncryption;

                            switch (msg.what) {
                                // The VIP state is updated from the reply before rights are
                                // rechecked.
                                case 10000:
                                    Bundle data = msg.getData();
                                    AppCore.getInstance().getConnectAccount().setVip(true);
                                    AppCore.getInstance().getConnectAccount().setVipStatusText(data.getString("expire_time", ""));
                                    AppCore.getInstance().getConnectAccount().setVipExpired(false);

                                    // Removal starts only after rights are confirmed; otherwise
                                    // the VIP page opens.
                                    if (AppCore.getInstance().getConnectAccount().hasVipRights()) {
                                        reader.getHost().dismissMenu();
                                        securityHelper.cancelSigning();
                                    } else {
                                        Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                        AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);

                                    }
                                    break;
                                // The account is marked non-VIP, then the VIP page is shown.
                                case 10001: {
                                    AppCore.getInstance().getConnectAccount().setVip(false);
                                    AppCore.getInstance().getConnectAccount().setVipStatusText(AppCore.getInstance().getAppContext().getResources().getString(R.string.string_zaltero_not_vip_tip));
                                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                                    break;
                                }

                                // Only the VIP page is opened here.
                                case 10002: {
                                    Intent intent = new Intent(AppCore.getInstance().getReadModule().getHost().getActivity(), WebViewVipActivity.class);
                                    intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=admorepage");
                                    intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                    AppCore.getInstance().getReadModule().getHost().getActivity().startActivity(intent);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }


                    }, "pdfencryption");

                } else if (!AppCore.getInstance().getConnectAccount().needsLogin() && AppCore.getInstance().getConnectAccount().hasVipRights()) {
                // A logged-in VIP account removes the encryption directly.
                reader.getHost().dismissMenu();
                securityHelper.cancelSigning();
            }
        }
    }

    /**
     * Returns a fixed string that does not depend on the class name at runtime.
     */
    @Override
    public String getName() {
        return "PubkeyModule";
    }

}
