/*
 * Builds the upgrade introduction screen: a layout chosen by orientation and device type, two
 * selectable tabs, an upgrade button, an optional restore link and a list of feature rows that
 * depends on the selected tab. initView inflates the layout and binds the click handlers.
 * updateTabs then restyles the tabs and button for selectedTab and calls buildItems, which refills
 * the row list. getView runs updateTabs before handing out the root view, so the rows only appear
 * once the view is fetched through it. Button taps go to an IntroCallback, tab refreshes go to a
 * TabChangeListener, and the restore link launches the purchase flow for the SKU given at
 * construction.
 */
package com.ralderia.iab.upgrade;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.iab.PurchaseLauncher;
import com.ralderia.module.connectpdf.ConnectPdfHelper;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Not a View itself: it owns an inflated view tree and keeps references to child views, and all of
 * them are replaced whenever initView runs.
 */
public class UpgradeIntroView {
    private Context context;
    private View rootView;
    private ScrollView scrollView;
    private TextView restoreButton;
    private LinearLayout itemListLayout;
    private View topPanel;
    private View topPanelPhantom;
    private View mobileTab;
    private View phantomTab;
    private View mobileIcon;
    private View phantomIcon;
    private View upgradeButton;
    /**
     * Only 0 and 1 are handled; any other value would leave the button untouched and the row list
     * empty. Kept across reset, since initView never changes it.
     */
    private int selectedTab; // 0: mobile, 1: phantom
    private IntroCallback callback;
    /**
     * Package-private, unlike the other fields. It is called on every updateTabs run, not only
     * when the tab actually changes.
     */
    TabChangeListener tabListener;
    /**
     * Reused model for the rows. buildItems clears and refills it, so switching tabs never appends
     * to the previous set.
     */
    private ArrayList<IntroItem> items = new ArrayList<IntroItem>();
    private AppSku sku;

    /**
     * Inflates and wires the view at once, so sku must be non-null here because initView calls
     * sku.equals on it.
     */
    public UpgradeIntroView(Context context, AppSku sku) {
        this.context = context;
        this.sku = sku;
        this.selectedTab = 0; // default: mobile
        initView();
    }

    /**
     * Each call restyles the tabs and rebuilds the rows, so repeated calls also notify tabListener
     * again and inflate every row again.
     */
    public View getView() {
        updateTabs();
        return rootView;
    }

    public void setCallback(IntroCallback callback) {
        this.callback = callback;
    }

    public void setTabListener(TabChangeListener listener) {
        this.tabListener = listener;
    }

    /**
     * Tab 0 yields six rows and tab 1 yields eight. Several titles appear on both tabs but with
     * different icons.
     */
    private void buildItems() {
        items.clear();
        if (selectedTab == 0) { // mobile
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_rms_big", R.string.account_upgrade_rms_big), AppResource.getAppStringRes("account_upgrade_rms_smile", R.string.account_upgrade_rms_smile), R.drawable._50300_account_upgrade_rms));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_digital_signtures_big", R.string.account_upgrade_digital_signtures_big), AppResource.getAppStringRes("account_upgrade_digital_signtures_smile", R.string.account_upgrade_digital_signtures_smile), R.drawable._50300_account_upgrade_sign));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_optimize_document_big", R.string.account_upgrade_optimize_document_big), AppResource.getAppStringRes("account_upgrade_optimize_document_smile", R.string.account_upgrade_optimize_document_smile), R.drawable._50300_account_upgrade_compression));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_protect_document_big", R.string.account_upgrade_protect_document_big), AppResource.getAppStringRes("account_upgrade_protect_document_smile", R.string.account_upgrade_protect_document_smile), R.drawable._50300_account_upgrade_protect));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_intune_big", R.string.account_upgrade_intune_big), AppResource.getAppStringRes("account_upgrade_intune_smile", R.string.account_upgrade_intune_smile), R.drawable._50300_account_upgrade_intune));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_review_big", R.string.account_upgrade_review_big), AppResource.getAppStringRes("account_upgrade_review_smile", R.string.account_upgrade_review_smile), R.drawable._50300_account_upgrade_review));
        } else if (selectedTab == 1) { // phantom
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_rms_big", R.string.account_upgrade_rms_big), AppResource.getAppStringRes("account_upgrade_rms_smile", R.string.account_upgrade_rms_smile), R.drawable._60000_account_upgrade_review_p_rms));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_digital_signtures_big", R.string.account_upgrade_digital_signtures_big), AppResource.getAppStringRes("account_upgrade_digital_signtures_smile", R.string.account_upgrade_digital_signtures_smile), R.drawable._60000_account_upgrade_p_sign));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_optimize_document_big", R.string.account_upgrade_optimize_document_big), AppResource.getAppStringRes("account_upgrade_optimize_document_smile", R.string.account_upgrade_optimize_document_smile), R.drawable._60000_account_upgrade_p_compression));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_connectedpdf_big", R.string.account_upgrade_connectedpdf_big), AppResource.getAppStringRes("account_upgrade_connectedpdf_small", R.string.account_upgrade_connectedpdf_small), R.drawable._60000_account_upgrade_p_cpdf));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_editor_big", R.string.account_upgrade_editor_big), AppResource.getAppStringRes("account_upgrade_editor_small", R.string.account_upgrade_editor_small), R.drawable._60000_account_upgrade_p_editor));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_creator_big", R.string.account_upgrade_creator_big), AppResource.getAppStringRes("account_upgrade_creator_small", R.string.account_upgrade_creator_small), R.drawable._60000_account_upgrade_p_creator));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_organize_big", R.string.account_upgrade_organize_big), AppResource.getAppStringRes("account_upgrade_organize_small", R.string.account_upgrade_organize_small), R.drawable._60000_account_upgrade_p_organize));
            items.add(new IntroItem(AppResource.getAppStringRes("account_upgrade_scan_ocr_big", R.string.account_upgrade_scan_ocr_big), AppResource.getAppStringRes("account_upgrade_scan_ocr_small", R.string.account_upgrade_scan_ocr_small), R.drawable._60000_account_upgrade_p_ocr));
        }
        // Looked up on every build rather than once in initView, so it always points into the
        // current rootView, which reset replaces.
        itemListLayout = (LinearLayout) rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "iab_zaltero_account_upgrade_introduce_listview_layout", R.id.iab_zaltero_account_upgrade_introduce_listview_layout));
        // Drops the rows from the previous build before populateList adds the new ones.
        itemListLayout.removeAllViews();
        populateList();
    }

    private void populateList() {
        for (IntroItem item : items) {
            // Inflated with the application context from AppCore and no parent. The row is
            // attached by addView below, in the order of items.
            View view = View.inflate(AppCore.getInstance().getAppContext(), R.layout._50300_iab_zaltero_introduce_list_item, null);
            ImageView img = (ImageView) view.findViewById(R.id.iab_zaltero_account_introduce_item_img);
            TextView bigText = (TextView) view.findViewById(R.id.iab_zaltero_account_introduce_item_big_text);
            TextView smileText = (TextView) view.findViewById(R.id.iab_zaltero_account_introduce_item_smile_text);
            img.setImageResource(item.iconRes);
            bigText.setText(item.bigText);
            smileText.setText(item.smileText);
            itemListLayout.addView(view);
        }
    }

    private void bindListeners() {
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps so one intended press does not reach the callback
                // twice.
                if (AppUtil.isFastDoubleClick()) return;
                // Passes the current tab so the caller knows which plan was chosen. With no
                // callback set, the tap does nothing.
                if (callback != null) callback.onUpgradeClicked(selectedTab);
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback learns of the tap before the purchase flow starts, and later gets
                // its outcome through onRestoreResult.
                if (callback != null) callback.onRestoreClicked();
                // Runs the purchase flow for the constructor's SKU on the activity from
                // ConnectPdfHelper.getCurrentActivity. Unlike the other handlers, this one has no
                // double-tap guard.
                PurchaseLauncher.purchase(ConnectPdfHelper.getCurrentActivity(), sku, new PurchaseCallback() {
                    @Override
                    public void onResult(boolean status) {
                        if (callback != null) callback.onRestoreResult(status);
                    }
                });
            }
        });

        mobileTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isFastDoubleClick()) return;
                // Tapping the tab that is already selected returns early, so it causes no row
                // rebuild and no listener call.
                if (selectedTab == 0) return;
                selectedTab = 0;
                updateTabs();
            }
        });

        phantomTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isFastDoubleClick()) return;
                if (selectedTab == 1) return;
                selectedTab = 1;
                updateTabs();
            }
        });
    }

    /**
     * Scrolls the current scroll view to the top and then inflates a fresh tree. selectedTab is
     * kept, but the new tree shows no rows and no tab styling until getView runs updateTabs.
     */
    public void reset() {
        scrollView.smoothScrollTo(0, 0);
        initView();
    }

    private void initView() {
        // Landscape is checked before pad, so a pad in landscape gets the landscape layout. The
        // phone layout is the fallback.
        if (AppCore.getInstance().getDisplay().isLandscape()) {
            rootView = View.inflate(this.context, AppResource.resolveResourceId(AppResource.R2.layout, "_60000_iab_zaltero_introduce_landscape", R.layout._60000_iab_zaltero_introduce_landscape), null);
        } else if (AppCore.getInstance().getDisplay().isPad()) {
            rootView = View.inflate(this.context, AppResource.resolveResourceId(AppResource.R2.layout, "_50300_iab_zaltero_introduce_pad", R.layout._50300_iab_zaltero_introduce_pad), null);
        } else {
            rootView = View.inflate(this.context, AppResource.resolveResourceId(AppResource.R2.layout, "_50300_iab_zaltero_introduce_phone", R.layout._50300_iab_zaltero_introduce_phone), null);
        }
        scrollView = (ScrollView) rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "root_scrollview", R.id.root_scrollview));
        upgradeButton = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "iab_zaltero_account_upgrade_btn", R.id.iab_zaltero_account_upgrade_btn));
        restoreButton = (TextView) rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "iab_zaltero_account_upgrade_restore_old_way", R.id.iab_zaltero_account_upgrade_restore_old_way));
        // With ZALTERO_SUBSCRIBE_ALL the restore link is hidden. Otherwise its text is drawn
        // underlined so it reads as a link.
        if (sku.equals(AppSku.ZALTERO_SUBSCRIBE_ALL)) {
            restoreButton.setVisibility(View.GONE);
        } else {
            // setFlags replaces every paint flag with the underline flag alone, which is why
            // anti-aliasing is switched back on in the next step.
            restoreButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            restoreButton.getPaint().setAntiAlias(true);
        }

        topPanel = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "introduce_top_panel", R.id.introduce_top_panel));
        topPanelPhantom = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "introduce_top_panel_phantom", R.id.introduce_top_panel_phantom));
        mobileTab = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "iab_zaltero_account_mobile", R.id.iab_zaltero_account_mobile));
        mobileIcon = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "iab_zaltero_account_mobile_iv", R.id.iab_zaltero_account_mobile_iv));
        phantomTab = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "iab_zaltero_account_phantom", R.id.iab_zaltero_account_phantom));
        phantomIcon = rootView.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "iab_zaltero_account_phantom_iv", R.id.iab_zaltero_account_phantom_iv));

        // Runs last so every view it references has already been found. After reset, this attaches
        // the handlers to the new views.
        bindListeners();
    }

    private void updateTabs() {
        // The listener is told before any view is restyled.
        if (tabListener != null) {
            tabListener.onTabChanged(selectedTab);
        }
        // Path prefix derived from the stored app key. It is compared below against fixed prefixes
        // to decide whether the button offers an upgrade or shows the upgraded text.
        String path = UrlBuilder.getAppPathPrefix(AppCore.getInstance().getSettings().getAppKey());

        if (selectedTab == 0) { // mobile
            // Example: a Free account always sees the upgrade offer. A non-Free account whose
            // prefix matches either listed value sees the upgraded text instead.
            if (AppCore.getInstance().getSettings().getAccountType().equals("Free") || (!path.equals("MobilePDF/") && !path.equals("PhantomPDF Business/"))) {
                ((TextView) upgradeButton).setText(R.string.connected_pdf_account_upgrade_mobile);
            } else {
                ((TextView) upgradeButton).setText(R.string.connected_pdf_account_upgraded);
            }
            upgradeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.ui_color_blue_ff179cd8));
            // Only the top panel for the selected tab stays visible; GONE removes the other one
            // from layout. The icons switch to their pressed variants the same way.
            topPanel.setVisibility(View.VISIBLE);
            topPanelPhantom.setVisibility(View.GONE);
            ((ImageView) mobileIcon).setImageResource(R.drawable._60000_iab_zaltero_mobile_pressed);
            ((ImageView) phantomIcon).setImageResource(R.drawable._60000_iab_zaltero_phantom);
        } else if (selectedTab == 1) { // phantom
            // Stricter than tab 0 because only one prefix counts. A non-Free account with the
            // other prefix sees the upgraded text on tab 0 but the upgrade offer here.
            if (AppCore.getInstance().getSettings().getAccountType().equals("Free") || !path.equals("PhantomPDF Business/")) {
                ((TextView) upgradeButton).setText(R.string.connected_pdf_account_upgrade_phantom);
            } else {
                ((TextView) upgradeButton).setText(R.string.connected_pdf_account_upgraded);
            }
            // The button colour also follows the tab: the color resource named blue for tab 0 and
            // the one named purple for tab 1.
            upgradeButton.setBackgroundColor(ContextCompat.getColor(context, R.color.ui_color_purple_ff9477cd));
            topPanel.setVisibility(View.GONE);
            topPanelPhantom.setVisibility(View.VISIBLE);
            ((ImageView) mobileIcon).setImageResource(R.drawable._60000_iab_zaltero_mobile);
            ((ImageView) phantomIcon).setImageResource(R.drawable._60000_iab_zaltero_phantom_pressed);
        }
        // Rows are rebuilt after the styling, so the list always matches selectedTab.
        buildItems();
    }

    /**
     * Returns 0 unless the user has tapped the second tab since construction.
     */
    public int getSelectedTab() {
        return selectedTab;
    }
}
