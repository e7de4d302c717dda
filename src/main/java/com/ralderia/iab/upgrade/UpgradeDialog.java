/*
 * Shows an upgrade dialog with two modes. Mode 1 shows an intro panel with tabs under a title bar,
 * and mode 2 shows a web panel under a back bar that loads an app detail page. setMode is the one
 * switch point: it swaps the bar and content views in their containers, stores the mode that the
 * back key and rotation listener read, and hides the button bar. Intro-panel callbacks require a
 * login before entering mode 2, and a successful restore is reported to the PurchaseCallback
 * before an email alert is offered. Dismissal runs through the overridden setCallback, which tears
 * down the web view and the activity listener registered in the constructor.
 */
package com.ralderia.iab.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.app.util.LogUtil;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.module.connectpdf.ConnectPdfHelper;
import com.ralderia.module.connectpdf.CryptoUtil;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog.DialogDismissListener;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_TitleBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

public class UpgradeDialog extends BaseSelectView {
    /**
     * Shared by the title item and the upgrade item, so labels on both bars render at the same
     * size.
     */
    private final float textSize = 18.0f;

    /**
     * Title bar for mode 1; applyTopBar creates it once and then rebuilds its items in place
     * whenever the intro tab changes.
     */
    private ITB_BaseBar topBar;
    private ITB_BaseItem titleItem;
    private ITB_BaseItem closeButton;
    private View titleLine;

    /**
     * Bar for mode 2, built once by initUpgradeBar and never rebuilt.
     */
    private ITB_BaseBar upgradeTopBar;
    private ITB_BaseItem backItem;
    private ITB_BaseItem upgradeItem;

    private UpgradeIntroView accountPanel;
    private UpgradeWebView webPanel;

    private LinearLayout titleContainer;
    private LinearLayout contentContainer;

    /**
     * Read by the key listener and the configuration listener to pick their behaviour; after
     * construction only setMode writes it.
     */
    private int mode = 1;// 1: account panel, 2: web page
    private AppSku sku;

    private PurchaseCallback listener;

    /**
     * When non-empty, the dialog opens straight into mode 2 on this URL, and leaving the web page
     * closes the dialog instead of returning to mode 1.
     */
    private String sourceUrl;
    private Context context;
    private boolean useBlueTheme;
    private View rootView;
    /**
     * Kept so the dismiss wrapper in setCallback can unregister the same instance that initViews
     * registered.
     */
    private DefaultActivityListener activityListener;

    public UpgradeDialog(Context context, AppSku sku) {
        this(context, null, sku);
    }

    /**
     * The containers and sku must be assigned before initViews, which builds the bars and panels
     * from them, and setMode must come last because it needs those bars and panels; for example, a
     * null url leads to setMode(1) and the intro panel.
     */
    public UpgradeDialog(Context context, String url, AppSku sku) {
        super(context);
        this.context = context;
        useBlueTheme = AppCore.getInstance().getDisplay().isBlueTheme();
        rootView = getDialogView();
        this.titleContainer = rootView.findViewById(R.id.dlg_top_title);
        this.contentContainer = rootView.findViewById(R.id.dlg_contentview);
        sourceUrl = url;
        this.sku = sku;
        initViews();
        if (AppUtil.isEmpty(sourceUrl)) {
            setMode(1);
        } else {
            setMode(2);
        }
    }

    /**
     * Order matters: applyTopBar creates closeButton and initUpgradeBar creates backItem before
     * bindListeners attaches click handlers to them, and both panels exist before their callbacks
     * are bound.
     */
    private void initViews() {
        titleLine = rootView.findViewById(R.id.dlg_top_title_line_blue);
        titleLine.setVisibility(View.GONE);

        applyTopBar(0);
        initUpgradeBar();
        accountPanel = new UpgradeIntroView(context, sku);
        webPanel = new UpgradeWebView(context);

        bindPanelCallbacks();

        initInfoPanel();
        bindListeners();
        // On rotation in mode 1, the intro panel is reset and its view re-added so it lays out
        // again; in mode 2 the web panel is left alone. The listener stays registered until the
        // dismiss wrapper in setCallback removes it.
        AppCore.getInstance().getEventManager().registerActivityListener(activityListener = new DefaultActivityListener(){
            @Override
            public void onConfigurationChanged(Activity act, Configuration newConfig) {
                super.onConfigurationChanged(act, newConfig);
                if (mode != 2) {
                    accountPanel.reset();
                    contentContainer.removeAllViews();
                    contentContainer.addView(accountPanel.getView());
                }
            }
        });
    }

    /**
     * Type 0 gives the mobile title, blue close icon and blue text; type 1 gives the phantom
     * title, purple icon and purple text. The bar and its items are created on the first call and
     * reused later, with the bar's items cleared and re-added. The blue theme uses TB_DefaultBar
     * and hides the close button.
     */
    private void applyTopBar(int type) {
        if (topBar == null) {
            if (useBlueTheme)
                topBar = new TB_DefaultBar(context);
            else
                topBar = new TB_TitleBar(context);
        } else
            topBar.removeAllItems();

        // applyBarBackground compares its argument with topBar, so topBar must already be assigned
        // when this runs.
        applyBarBackground(topBar);

        if (closeButton == null)
            closeButton = new ToolbarItem(context);
        if (titleItem == null)
            titleItem = new ToolbarItem(context);

        titleItem.setTextSize(textSize);
        if (type == 0) {//mobile
            titleItem.setText(AppResource.getAppStringRes("connected_pdf_account_button_mobile", R.string.connected_pdf_account_button_mobile));
            closeButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"_50000_panel_topbar_close_blue_selector", R.drawable._50000_panel_topbar_close_blue_selector));
            titleItem.setTextColor(AppResource.getColorValue("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
        } else if (type == 1) {//phantom
            titleItem.setText(AppResource.getAppStringRes("connected_pdf_account_button_phantom", R.string.connected_pdf_account_button_phantom));
            closeButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"_60000_panel_topbar_close_purple_selector", R.drawable._60000_panel_topbar_close_purple_selector));
            titleItem.setTextColor(AppResource.getColorValue("ui_color_purple_ff9477cd", R.color.ui_color_purple_ff9477cd));
        }

        // Items are re-added on each call in this order, close first and then title, both at the
        // left-top position.
        topBar.addItem(closeButton, ITB_BaseBar.TB_Position.Position_LT);
        topBar.addItem(titleItem, ITB_BaseBar.TB_Position.Position_LT);

        if (useBlueTheme) {
            closeButton.getContentView().setVisibility(View.GONE);
        }
    }

    /**
     * With the blue theme the bar gets a blue back icon and blue text; otherwise it gets the
     * default back icon and white text, paired with the blue background chosen by
     * applyBarBackground.
     */
    private void initUpgradeBar() {
        upgradeTopBar = new TB_DefaultBar(context);
        applyBarBackground(upgradeTopBar);

        backItem = new ToolbarItem(context);
        upgradeItem = new ToolbarItem(context);
        upgradeItem.setText(AppResource.getAppStringRes("connected_pdf_account_upgrade", R.string.connected_pdf_account_upgrade));
        upgradeItem.setTextSize(textSize);

        if (useBlueTheme) {
            backItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"dlg_back_blue_selector", R.drawable._30500_dlg_back_blue_selector));
            upgradeItem.setTextColor(AppResource.getColorValue("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
        } else {
            backItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable,"cloud_back", R.drawable._30500_cloud_back));
            upgradeItem.setTextColor(AppResource.getColorValue("ui_color_white", R.color.ui_color_white));
        }
        upgradeTopBar.addItem(backItem, ITB_BaseBar.TB_Position.Position_LT);
        upgradeTopBar.addItem(upgradeItem, ITB_BaseBar.TB_Position.Position_LT);

    }

    /**
     * A bar equal to topBar always gets the white rounded background; any other bar gets white in
     * the blue theme and the blue color otherwise.
     */
    private void applyBarBackground(ITB_BaseBar bar) {
        if (bar.equals(topBar)) {
            bar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable,"dlg_title_bg_circle_corner_white", R.drawable._30500_dlg_title_bg_circle_corner_white));
        } else {
            if (useBlueTheme) {
                bar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable,"dlg_title_bg_circle_corner_white", R.drawable._30500_dlg_title_bg_circle_corner_white));
            } else {
                bar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color,"ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
            }
        }
    }

    private void bindPanelCallbacks() {
        accountPanel.setCallback(new IntroCallback() {
            @Override
            public void onUpgradeClicked(int index) {
                // An empty access token is treated as not logged in: the login dialog is shown,
                // and mode 2 is entered only when it reports success, otherwise a toast is shown.
                // With a token present, mode 2 is entered at once.
                if (AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())) {
                    ZalteroAccountModule.getInstance().showLoginDialog(ConnectPdfHelper.getCurrentActivity(), new TaggedResultAdapter() {
                        @Override
                        public void onResult(boolean isSuccess, Object arg2, Object arg3, Object tag) {
                            if (isSuccess) {
                                setMode(2);
                            } else {
                                AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("account_upgrade_no_login_toast", R.string.account_upgrade_no_login_toast));
                            }
                        }
                    });
                } else {
                    setMode(2);
                }
            }

            @Override
            public void onRestoreClicked() {
                // Goes through the overridden setCallback, so besides destroying the web view
                // here, the wrapper also runs when closeDialog dismisses the dialog.
                setCallback(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        webPanel.destroyWebView();
                    }
                });
                closeDialog();
            }

            @Override
            public void onRestoreResult(boolean success) {
                // The listener is null unless setListener was called; the result is reported
                // before any alert appears.
                if (listener != null) {
                    listener.onResult(success);
                }
                if (success) {
                    showOldWayAlert();
                }
            }
        });
    }

    public void setListener(PurchaseCallback listener) {
        this.listener = listener;
    }

    /**
     * Builds an alert with only the OK button visible. OK stores a boolean setting keyed by the
     * sku name, opens an email draft, and then dismisses the alert.
     */
    private void showOldWayAlert() {
        final CommonDialog d = new CommonDialog(ConnectPdfHelper.getCurrentActivity());
        d.setTitleText(AppResource.getAppStringRes("account_upgrade_old_way_alert_title", R.string.account_upgrade_old_way_alert_title));
        d.getPromptView().setText(AppResource.getAppStringRes("account_upgrade_old_way_alert_text", R.string.account_upgrade_old_way_alert_text));
        d.getCancelButton().setVisibility(View.GONE);
        d.getButtonDivider().setVisibility(View.VISIBLE);
        d.getOkButton().setVisibility(View.VISIBLE);
        d.getOkButton().setText(AppResource.getAppStringRes("account_upgrade_old_way_alert_button_text", R.string.account_upgrade_old_way_alert_button_text));
        d.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves a flag for the current sku
                AppCore.getInstance().getSettings().setBoolean(sku.toString(),true);

                // The email body has three lines: the alert text, the code label, and the token
                // from getSkuToken.
                AppCore.getInstance().getShareManager().sendEmail(context,
                        null,
                        "support@vendor.example",
                        "",
                        "",
                        AppResource.getAppStringRes("account_upgrade_old_way_alert_email_title", R.string.account_upgrade_old_way_alert_email_title),
                        AppResource.getAppStringRes("account_upgrade_old_way_alert_email_text", R.string.account_upgrade_old_way_alert_email_text) + "\n" +
                                AppResource.getAppStringRes("account_upgrade_old_way_alert_email_text_code", R.string.account_upgrade_old_way_alert_email_text_code) + "\n" +
                                getSkuToken());
                d.dismissDialog();
            }
        });
        d.showDialog();
    }

    /**
     * Encrypts the sku name, the text "TandroidT" and the device id into one token. If any step
     * throws, the error is logged and the default "buy" is returned.
     */
    private String getSkuToken() {
        String token = "buy";
        try {
            String sn = DeviceInfo.getDeviceId(ConnectPdfHelper.getCurrentActivity());
            token = CryptoUtil.encrypt("VendorTSku", sku.toString() + "TandroidT" + sn);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(getClass()) + e.getMessage());
            e.printStackTrace();
        }
        return token;
    }

    /**
     * A close event from the web panel closes the whole dialog.
     */
    private void initInfoPanel() {
        webPanel.setListener(new CloseListener() {
            @Override
            public void onClose() {
                closeDialog();
            }
        });
    }

    /**
     * Updates the title before the content and then the buttons; tapping outside cancels the
     * dialog in either mode.
     */
    private void setMode(int mode) {
        this.mode = mode;

        updateTitle(mode);
        updateContent(mode);
        resetButtons(mode);
        setCanceledOnTouchOutside(true);
    }

    /**
     * A mode other than 1 or 2 leaves the title container unchanged. The blue title line is shown
     * only in the blue theme.
     */
    private void updateTitle(int mode) {
        if (mode == 1) {
            titleContainer.removeAllViews();
            titleContainer.addView(topBar.getBarView());
        } else if (mode == 2) {
            titleContainer.removeAllViews();
            titleContainer.addView(upgradeTopBar.getBarView());
        }

        if (useBlueTheme) {
            titleLine.setVisibility(View.VISIBLE);
        } else {
            titleLine.setVisibility(View.GONE);
        }
    }

    private void updateContent(int mode) {
        if (mode == 1) {
            // Passes an empty URL to the web panel before the intro panel is shown again.
            webPanel.loadUrl("", this);

            contentContainer.removeAllViews();
            contentContainer.addView(accountPanel.getView());
        } else if (mode == 2) {
            contentContainer.removeAllViews();
            contentContainer.addView(webPanel.getView());

            // A non-empty sourceUrl always wins. Otherwise Free builds use the selected tab (0 for
            // MobilePDF, 1 for phantom_ga_business). Paid builds with the "MobilePDF/" prefix use
            // phantom_ga_business on tab 1 and MobilePDF on other tabs, and any other prefix uses
            // phantom_ga_business. Example: paid, app code "reader_android_ga", tab 0, gives
            // prefix "MobilePDF/" and then buildAppUrlForCode("MobilePDF").
            if (AppUtil.isEmpty(sourceUrl)) {
                String path = UrlBuilder.getAppPathPrefix(AppCore.getInstance().getSettings().getAppCode());
                if (AppCore.getInstance().getSettings().getVersionType().equals("Free")) {
                    webPanel.loadUrl(UrlBuilder.buildAppUrl(accountPanel.getSelectedTab()), this);
                } else if (path.equals("MobilePDF/")) {
                    if (accountPanel.getSelectedTab() == 1) {
                        webPanel.loadUrl(UrlBuilder.buildAppUrlForCode("phantom_ga_business"), this);
                    } else {
                        webPanel.loadUrl(UrlBuilder.buildAppUrlForCode("MobilePDF"), this);
                    }
                } else {
                    webPanel.loadUrl(UrlBuilder.buildAppUrlForCode("phantom_ga_business"), this);
                }
            } else {
                webPanel.loadUrl(sourceUrl, this);
            }
        }
    }

    /**
     * Only hides the button bar, through the overridden setDuration with zero.
     */
    private void resetButtons(int mode) {
        setDuration(0L);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler ignores clicks that AppUtil reports as repeated.
                if (AppUtil.isRepeatedClick()) return;
                closeDialog();
            }
        });

        backItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick()) return;
                // Without a source URL, back returns to the intro panel; a dialog opened on a URL
                // closes instead.
                if (AppUtil.isEmpty(sourceUrl)) {
                    setMode(1);
                } else {
                    closeDialog();
                }
            }
        });

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A repeated event is consumed whatever the key, so it reaches nothing else.
                if (AppUtil.isRepeatedClick()) return true;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mode == 1) {
                        closeDialog();
                        return true;
                    } else if (mode == 2) {
                        // Web history is used first; once it is exhausted, the same rule as the
                        // back item applies.
                        if (webPanel.canGoBack()) {
                            webPanel.goBack();
                        } else if (AppUtil.isEmpty(sourceUrl)) {
                            setMode(1);
                        } else {
                            closeDialog();
                        }
                        return true;
                    }
                }
                // Keys other than back, or back in an unknown mode, are not consumed.
                return false;
            }
        });

        // The tab position is passed as the title type, so tab 0 gives the mobile title and tab 1
        // the phantom title.
        accountPanel.setTabListener(new TabChangeListener() {
            @Override
            public void onTabChanged(int position) {
                applyTopBar(position);
            }
        });
    }

    // A zero value hides the button bar
    @Override
    public void setDuration(long duration) {
        // INVISIBLE keeps the button bar's layout space, unlike GONE.
        if (duration == 0L) {
            rootView.findViewById(R.id.dlg_buttonview).setVisibility(View.INVISIBLE);
        } else {
            super.setDuration(duration);
        }
    }

    @Override
    public void setCallback(final DialogDismissListener dismissListener) {
        // Wraps the given listener so the web view is always destroyed and the rotation listener
        // unregistered after it runs. A null listener throws on dismiss.
        super.setCallback(new DialogDismissListener() {
            @Override
            public void onDismiss() {
                // The caller's listener runs first, then the web view is destroyed, then the
                // activity listener is unregistered.
                dismissListener.onDismiss();
                webPanel.destroyWebView();
                AppCore.getInstance().getEventManager().unregisterActivityListener(activityListener);
            }
        });
    }

}
