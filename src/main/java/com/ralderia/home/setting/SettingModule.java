/*
 * Builds and runs the settings screen as a home module. It inflates a layout, shows each stored
 * preference as an on/off image or a label, and on a click writes the flipped value back to
 * AppCore settings. loadModule registers the module and a back-key listener with the home module.
 * loadHomeModule builds the view, the title toolbar, a lifecycle listener and a setting-change
 * listener, and the two unload methods remove these registrations again. buildView runs again on
 * every activation and replaces every view field. Rows that need more input open dialogs or start
 * ST_CPDFCollectActivity, and onActivityResume re-reads the labels those screens may change.
 */
package com.ralderia.home.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.BoolListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.config.AppConfig;
import com.ralderia.home.HomeModule;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.BillingFacade;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.module.emailreview.Setting_TrackerListFragment;
import com.ralderia.module.sharedreview.ShareReviewIdentityDialog;
import com.ralderia.security.rms.RmsAuthManager;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_TitleBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

/**
 * One instance is the click listener for every row in the layout, and onClick picks the branch by
 * view id. The home module compares its current module against this instance to decide whether the
 * key and resume callbacks act.
 */
public class SettingModule implements View.OnClickListener, AppModule, HomeModule {

    /**
     * Root of the inflated layout. Each buildView call replaces it, and getContentView returns
     * whichever root is current. Every view field below is looked up inside this root, so they are
     * all replaced with it.
     */
    private View contentView;

    /**
     * Created only in loadHomeModule. getTopToolbar dereferences it with no null check, so
     * loadHomeModule must run before the toolbar is requested.
     */
    private TB_DefaultBar topToolbar;

    /**
     * Each of these images acts as a switch. setSwitchImage shows the on or off drawable, and the
     * matching onClick branch flips the stored setting.
     */
    private ImageView autoSaveSwitch;
    private ImageView rememberLastPosSwitch;
    private ImageView pagesSwitch;
    private ImageView voiceSwitch;
    private ImageView restoreLastDocSwitch;
    private ImageView highlightLinkSwitch;
    private ImageView keepScaleSwitch;
    private ImageView editToolbarSwitch;
    private ImageView screenHoldSwitch;
    /**
     * These rows open ST_CPDFCollectActivity instead of toggling. The labels they affect are
     * refreshed in onActivityResume when the activity comes back to the front.
     */
    private RelativeLayout volumeKeyActionLayout;
    private RelativeLayout pageModeLayout;
    private ImageView pageFlippingSwitch;
    private ImageView rememberScreenSwitch;
    /**
     * Set by setVolumeKeyText, setPageModeText and the page-flipping branch. They turn a stored
     * number or flag into a resource string.
     */
    private TextView volumeKeyDescription;
    private TextView pageModeDescription;
    private TextView pageFlippingDescription;
    /**
     * Looked up only in the ZALTERO_SUBSCRIBE_ALL branch of buildView and refreshSharedReview. The
     * identity dialog callback in onClick writes into it, and that branch can only be reached when
     * the row was wired under the same entitlement.
     */
    private TextView sharedReviewIdentity;
    private ImageView highlightFormSwitch;
    private ImageView trackerSwitch;

    /**
     * Filled by initRmsViews, and by refreshRmsViews only where still null. The sign-in callback
     * in onClick swaps the visibility of the two layouts and sets the user name text.
     */
    private View rmsUserLayout;
    private View rmsNotifyLayout;
    private TextView rmsUserText;
    private ImageView rmsGotoButton;

    /**
     * Shown only while keep-screen-on is set. buildView and the screen-hold branch of onClick keep
     * its visibility in step with that flag.
     */
    private View screenTimeoutLayout;
    private TextView annotAuthorText;
    private TextView screenTimeoutText;
    private TextView cloudSyncSizeText;
    private TextView cloudSyncCollectionText;
    private ImageView pressureSensitivitySwitch;
    private ToolbarItem titleButton;
    /**
     * Looked up with the plain R.id value, not through AppResource, unlike most views here.
     */
    private ImageView loginInAuthorButton;

    /**
     * Rows that start ST_CPDFCollectActivity for the cloud sync size and the cloud sync collect
     * mode. buildView hides the size row.
     */
    private RelativeLayout cloudSyncSizeLayout;
    private RelativeLayout cloudSyncCollectionLayout;

    private ImageView cpdfConvertSwitch;
    private LinearLayout cpdfCollectRoot;
    private TextView cpdfCollectByText;
    private TextView cpdfCollectPolicyText;
    private LinearLayout cpdfDefaultPermission;

    /**
     * Copy of the stored page-flipping flag, read in buildView. onClick flips this copy and then
     * saves it, so it must stay equal to the stored value between clicks.
     */
    private boolean pageFlippingByTouchBorder;

    /**
     * Kept so that unloadModule passes the same listener instance to unregisterActivityListener
     * that loadModule registered.
     */
    private ActivityListener keyListener;

    private ToolbarItem backButton;

    /**
     * Screen timeout in seconds, as read from settings or picked in the timeout dialog. buildView
     * replaces a stored 0 with 30. The screen-hold toggle pushes this value to the screen wake
     * manager.
     */
    private int screenTimeout;

    private LinearLayout cpdfLayout;
    private TextView cpdfTitle;

    private View sharedReviewLayout;

    private View trackerLayout;

    /**
     * Assigned in onClick just before show(). The row and cancel listeners built by
     * createTimeoutLayout read this field when clicked, which is after the assignment.
     */
    private Dialog timeoutDialog;

    /**
     * Parts of the screen-timeout description string split on '#'. formatTimeout reads indexes 0
     * to 4, so the string needs at least five parts.
     */
    private String[] timeoutLabels;

    /**
     * Current annotation author. buildView turns a null from settings into "", so the label and
     * the rename dialog's prefill never receive null.
     */
    private String annotAuthor;

    /**
     * When true, the author, shared-review and RMS rows get no click listener and the RMS goto
     * button is hidden. The tracker row and all switches stay wired either way.
     */
    private boolean restricted;

    /**
     * Choices for the timeout dialog in seconds, in the order of rows time_1 to time_8 and of
     * cases 0 to 7 in createTimeoutLayout. The entry -1 is formatted by formatTimeout as
     * timeoutLabels[4]. As an example, 600 becomes "10 " + timeoutLabels[2].
     */
    private int[] timeoutSeconds = {30, 60, 120, 300, 600, 1800, 3600, -1};

    @Override
    public String getName() {
        return "setting";
    }

    @Override
    public boolean loadModule() {
        // Registers this module first and then the key listener. unloadModule removes both
        // registrations.
        AppCore.getInstance().getHomeModule().registerHomeModule(this);

        // The listener is assigned inline so the field holds the exact instance that unloadModule
        // must unregister later.
        AppCore.getInstance().getHomeModule().registerActivityListener(keyListener = new DefaultActivityListener() {

            @Override
            public boolean onKeyDown(Activity act, int keyCode, KeyEvent event) {
                // Acts only while this module is the one shown. Otherwise the method returns false
                // and the key event goes on to other handling.
                if (AppCore.getInstance().getHomeModule().getCurrentModule().equals(SettingModule.this)) {
                    // The back key is consumed by returning true. It is passed to the account
                    // module's onResume, the same path the toolbar back button takes.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Relies on findModule returning a ZalteroAccountModule under this name. A
                        // null result would fail at the onResume call.
                        ZalteroAccountModule zalteroAccountModule = (ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount");
                        zalteroAccountModule.onResume();
                        return true;
                    }
                }
                return false;
            }

            // The remaining activity callbacks do nothing. onPrepareOptionsMenu returns false, so
            // this module adds no menu handling.
            @Override
            public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
            }

            @Override
            public void onLanguageChanged(Activity act) {
            }

            @Override
            public void onConfigurationChanged(Activity act, Configuration newConfig) {
            }

            @Override
            public boolean onPrepareOptionsMenu(Activity act) {
                return false;
            }

            @Override
            public void onUserInteraction(Activity act) {
            }
        });
        return true;
    }

    @Override
    public boolean unloadModule() {
        // Undoes both registrations from loadModule and uses the stored keyListener to find the
        // listener.
        AppCore.getInstance().getHomeModule().unregisterHomeModule(this);
        AppCore.getInstance().getHomeModule().unregisterActivityListener(keyListener);
        return true;
    }

    @Override
    public boolean onWillDestroy() {
        return false;
    }

    @Override
    public String getTag() {
        return "HM_SETTING";
    }

    @Override
    public View getTopToolbar(Context context) {
        // Throws if loadHomeModule has not yet created topToolbar.
        return topToolbar.getContentView();
    }

    @Override
    public View getContentView(Context context) {
        // Null until the first buildView, and after each later buildView a different root.
        return contentView;
    }

    @Override
    public void loadHomeModule(Context context) {
        // buildView runs first so contentView and all view fields exist before the listeners
        // registered below can touch them. The toolbar is built with the application context.
        buildView();
        topToolbar = new TB_TitleBar(AppCore.getInstance().getAppContext());
        topToolbar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));
        titleButton = new ToolbarItem(AppCore.getInstance().getAppContext());
        titleButton.setText(R.string.setting);
        titleButton.setTextColor(Color.WHITE);
        // The title dimension is read in pixels, converted with px2dp and then passed to
        // setTextSize.
        titleButton.setTextSize(AppCore.getInstance().getDisplay().px2dp(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(
                AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));

        backButton = new ToolbarItem(AppCore.getInstance().getAppContext());
        backButton.setImageResource(R.drawable._30500_cloud_back);
        // Tapping back hands control to the account module's onResume, the same action as the
        // hardware back key in loadModule's listener.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZalteroAccountModule zalteroAccountModule = (ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount");
                zalteroAccountModule.onResume();
            }
        });
        // Both items go to the left-top position, and back is added before the title.
        topToolbar.addView(backButton, ITB_BaseBar.TB_Position.Position_LT);
        topToolbar.addView(titleButton, ITB_BaseBar.TB_Position.Position_LT);

        // These two registrations are removed again in unloadHomeModule.
        AppCore.getInstance().getHomeModule().registerLifecycleListener(activityListener);
        AppCore.getInstance().getEventManager().registerBoolListener(settingChangeListener);
    }

    /**
     * A field initializer, so the listener exists from construction, before loadHomeModule
     * registers it.
     */
    private LifecycleListener activityListener = new ActivityLifecycleAdapter() {

        @Override
        public void onActivityResume(Activity act) {
            // Refreshes only while this module is shown. That is when a return from a screen
            // started in onClick makes the labels possibly stale.
            if (AppCore.getInstance().getHomeModule().getCurrentModule() == SettingModule.this) {
                // getCollectModeText also writes the normalized mode back, so this line can change
                // the stored collect mode. For example, a stored 0 is saved as 3.
                cpdfCollectByText.setText(getCollectModeText(AppCore.getInstance().getSettings().getCollectMode()));
                setVolumeKeyText(AppCore.getInstance().getSettings().getVolumeKeyAction());
                setPageModeText(AppCore.getInstance().getSettings().getPageLayoutMode());
                // Saves the collect mode because getCollectModeText, called here with the cloud
                // sync mode, overwrites it. The saved value is written back afterwards. With
                // collect mode 2 and cloud mode 1, the restore keeps 2 instead of leaving 1.
                int collectMode = AppCore.getInstance().getSettings().getCollectMode();
                cloudSyncCollectionText.setText(getCollectModeText(AppCore.getInstance().getSettings().getCloudSyncCollectMode()));
                AppCore.getInstance().getSettings().setCollectMode(collectMode);
                // The stored size is shown with an "M" suffix. For example, 50 becomes "50M".
                cloudSyncSizeText.setText(AppCore.getInstance().getSettings().getCloudSyncSize() + "M");
            }
        }

        // The other lifecycle callbacks do nothing.
        @Override
        public void onActivityStart(Activity act) {
        }

        @Override
        public void onActivityCreate(Activity act, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPause(Activity act) {
        }

        @Override
        public void onActivityStop(Activity act) {
        }

        @Override
        public void onActivityDestroy(Activity act) {
        }
    };

    /**
     * The boolean value is ignored. Any boolean event from the event manager re-runs
     * refreshSharedReview, which re-checks entitlement and redraws the shared-review and RMS rows.
     */
    private BoolListener settingChangeListener = new BoolListener() {

        @Override
        public void onBoolEvent(boolean b) {
            refreshSharedReview();
        }
    };

    @Override
    public void unloadHomeModule(Context context) {
        // Undoes the two registrations made at the end of loadHomeModule.
        AppCore.getInstance().getHomeModule().unregisterLifecycleListener(activityListener);
        AppCore.getInstance().getEventManager().unregisterBoolListener(settingChangeListener);
    }

    @Override
    public void onActivated() {
        // Rebuilds the whole view on each activation, so every switch and label shows the settings
        // as they are now. References to the previous root's views are dropped.
        buildView();
    }

    @Override
    public void onDeactivated() {

    }

    @Override
    public boolean isNewVersion() {
        return false;
    }

    /**
     * Inflates a new root and binds every field. It sets each switch and label from settings,
     * builds the clickable policy link, wires click listeners, and shows or hides sections by
     * IS_BETA, keep-screen-on, entitlement and the restricted flag. Every later method that reads
     * a view field depends on this having run.
     */
    private void buildView() {
        // Inflated with no parent. The root is attached only where the home module places the view
        // returned by getContentView.
        contentView = View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_setting_layout, null);
        // Each id is resolved by AppResource from the string name, with the R.id value as the
        // fallback. onClick resolves ids the same way, so both sides must agree.
        autoSaveSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_general_settings_auto_save", R.id.setting_general_settings_auto_save));
        rememberLastPosSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_remember_last_pos", R.id.setting_remember_last_pos));
        pagesSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_pages", R.id.setting_pages));
        voiceSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_voice", R.id.setting_voice));
        restoreLastDocSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_restore_last_doc", R.id.setting_restore_last_doc));
        highlightLinkSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_highlight_link", R.id.setting_highlight_link));
        keepScaleSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_keep_scale", R.id.setting_keep_scale));
        editToolbarSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_edit_toolbar", R.id.setting_edit_toolbar));
        screenHoldSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_screen_hold", R.id.setting_screen_hold));
        volumeKeyActionLayout = (RelativeLayout) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_volume_key_action_set_rl", R.id.setting_volume_key_action_set_rl));
        pageModeLayout = (RelativeLayout) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_page_mode_set_rl", R.id.setting_page_mode_set_rl));
        pageFlippingSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_page_flipping_by_touch_border", R.id.setting_page_flipping_by_touch_border));
        rememberScreenSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_remember_document_screen", R.id.setting_remember_document_screen));
        screenTimeoutText = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_screen_timeout", R.id.setting_screen_timeout));

        //annotation author name
        annotAuthorText = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_annot_author", R.id.setting_annot_author));
        volumeKeyDescription = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_volume_key_action_description", R.id.setting_volume_key_action_description));
        pageModeDescription = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_page_mode_description", R.id.setting_page_mode_description));
        pageFlippingDescription = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_page_flipping_by_touch_border_description", R.id.setting_page_flipping_by_touch_border_description));

        highlightFormSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_highlight_form", R.id.setting_highlight_form));

        trackerSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_data_statistic_track", R.id.setting_data_statistic_track));

        //cloudsync
        cloudSyncSizeText = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cloudsync_size_value", R.id.setting_cloudsync_size_value));
        cloudSyncCollectionText = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cloudsync_collection_value", R.id.setting_cloudsync_collection_value));
        cloudSyncSizeLayout = (RelativeLayout) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cloudsync_size_ly", R.id.setting_cloudsync_size_ly));
        cloudSyncCollectionLayout = (RelativeLayout) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cloudsync_collection_ly", R.id.setting_cloudsync_collection_ly));

        //CPDF
        cpdfTitle = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_title", R.id.setting_cpdf_title));
        cpdfLayout = (LinearLayout) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_llayout", R.id.setting_cpdf_llayout));
        // The CPDF title and section are shown only when IS_BETA is set. Their fields are still
        // bound and wired below in either case.
        if (AppConfig.IS_BETA) {
            cpdfTitle.setVisibility(View.VISIBLE);
            cpdfLayout.setVisibility(View.VISIBLE);
        } else {
            cpdfTitle.setVisibility(View.GONE);
            cpdfLayout.setVisibility(View.GONE);
        }
        cpdfConvertSwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_convert_img", R.id.setting_cpdf_convert_img));
        cpdfCollectRoot = (LinearLayout) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_collect_root", R.id.setting_cpdf_collect_root));
        cpdfCollectByText = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_collect_by", R.id.setting_cpdf_collect_by));
        cpdfCollectPolicyText = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_collect_policy", R.id.setting_cpdf_collect_policy));
        cpdfDefaultPermission = (LinearLayout) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_default_permission", R.id.setting_cpdf_default_permission));
        // Sets each switch's first image from its stored flag. onClick later flips both the image
        // and the flag together.
        setSwitchImage(AppCore.getInstance().getSettings().isShowPages(), pagesSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isShowVoice(), voiceSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isAutoSave(), autoSaveSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isRememberLastPosition(), rememberLastPosSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isRestoreLastDocument(), restoreLastDocSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isHighlightLinks(), highlightLinkSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isKeepEditToolbar(), editToolbarSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isKeepZoomScale(), keepScaleSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isKeepScreenOn(), screenHoldSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isRememberScreenOrientation(), rememberScreenSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isHighlightFormFields(), highlightFormSwitch);
        setVolumeKeyText(AppCore.getInstance().getSettings().getVolumeKeyAction());
        setPageModeText(AppCore.getInstance().getSettings().getPageLayoutMode());
        // Takes the copy that the page-flipping branch in onClick toggles, instead of re-reading
        // settings.
        pageFlippingByTouchBorder = AppCore.getInstance().getSettings().isPageFlippingByTouchBorder();
        setSwitchImage(pageFlippingByTouchBorder, pageFlippingSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isDataTrackingAllowed(), trackerSwitch);
        setSwitchImage(AppCore.getInstance().getSettings().isConvertToCpdf(), cpdfConvertSwitch);
        cpdfCollectByText.setText(getCollectModeText(AppCore.getInstance().getSettings().getCollectMode()));

        // Text for the collect-policy link, which is made clickable below.
        String clickString = AppCore.getInstance().getAppContext().getResources().getString(AppResource.getResourceId(AppResource.R2.string, "setting_cpdf_collect_policy", R.string.setting_cpdf_collect_policy));
        // The same mapping is used for the cloud sync collect mode; the collect mode it writes
        // back is restored afterwards.
        int collectMode = AppCore.getInstance().getSettings().getCollectMode();
        cloudSyncCollectionText.setText(getCollectModeText(AppCore.getInstance().getSettings().getCloudSyncCollectMode()));
        AppCore.getInstance().getSettings().setCollectMode(collectMode);

        // The size row is hidden here, although it is still given a click listener further down.
        cloudSyncSizeLayout.setVisibility(View.GONE);

        /** set clickable span
         *
         */
        SpannableString string = new SpannableString(clickString);
        // A ClickableSpan over the whole string. Tapping anywhere on the text starts
        // ST_CPDFPolicyActivity from the attached activity with the extra type=toPolicy.
        string.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(AppCore.getInstance().getHomeModule().getAttachedActivity(),
                        ST_CPDFPolicyActivity.class);
                intent.putExtra("type", "toPolicy");
                AppCore.getInstance().getHomeModule().getAttachedActivity().startActivity(intent);
            }

            // Keeps the default link styling and adds an underline.
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        }, 0, clickString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Colors the same full range blue, so the text reads as a link.
        string.setSpan(new ForegroundColorSpan(AppCore.getInstance().getAppContext().getResources()
                .getColor(AppResource.getResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))), 0, clickString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod. Without
        // this line, the policy link would not respond.
        cpdfCollectPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        cpdfCollectPolicyText.setText(string);

        // The description follows the current page-flipping state. The same two strings are
        // swapped in onClick.
        if (pageFlippingByTouchBorder)
            pageFlippingDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_page_flipping_by_touch_border_on_description", R.string.setting_page_flipping_by_touch_border_on_description));
        else
            pageFlippingDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_page_flipping_by_touch_border_off_description", R.string.setting_page_flipping_by_touch_border_off_description));

        // All rows share this one listener, and onClick tells them apart by view id.
        pagesSwitch.setOnClickListener(this);
        voiceSwitch.setOnClickListener(this);
        autoSaveSwitch.setOnClickListener(this);
        rememberLastPosSwitch.setOnClickListener(this);
        restoreLastDocSwitch.setOnClickListener(this);
        highlightLinkSwitch.setOnClickListener(this);
        keepScaleSwitch.setOnClickListener(this);
        screenHoldSwitch.setOnClickListener(this);
        volumeKeyActionLayout.setOnClickListener(this);
        pageModeLayout.setOnClickListener(this);
        editToolbarSwitch.setOnClickListener(this);
        rememberScreenSwitch.setOnClickListener(this);
        highlightFormSwitch.setOnClickListener(this);
        pageFlippingSwitch.setOnClickListener(this);
        cloudSyncSizeLayout.setOnClickListener(this);
        cloudSyncCollectionLayout.setOnClickListener(this);

        trackerSwitch.setOnClickListener(this);
        cpdfConvertSwitch.setOnClickListener(this);
        cpdfCollectRoot.setOnClickListener(this);
        cpdfDefaultPermission.setOnClickListener(this);
        // The author row stays inert when restricted is set.
        if (!restricted) {
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_annot_author_layout", R.id.setting_annot_author_layout)).setOnClickListener(this);
        }
        screenTimeoutLayout = contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_screen_timeout_layout", R.id.setting_screen_timeout_layout));
        screenTimeoutLayout.setOnClickListener(this);
        // The timeout row shows only while keep-screen-on is set. The screen-hold branch of
        // onClick switches it on the same condition.
        if (AppCore.getInstance().getSettings().isKeepScreenOn()) {
            screenTimeoutLayout.setVisibility(View.VISIBLE);
        } else {
            screenTimeoutLayout.setVisibility(View.GONE);
        }

        annotAuthor = AppCore.getInstance().getSettings().getAnnotAuthor();
        if (annotAuthor == null) {
            annotAuthor = "";
        }
        annotAuthorText.setText(annotAuthor);
        // A stored 0 is shown as 30 seconds and the field becomes 30. The timeout dialog then
        // finds index 0 as the current choice.
        screenTimeout = AppCore.getInstance().getSettings().getScreenTimeout();
        // Splits the description resource on '#' into the unit labels that formatTimeout uses.
        timeoutLabels = AppCore.getInstance().getAppContext().getString(AppResource.getResourceId(AppResource.R2.string, "setting_screen_timeout_description", R.string.setting_screen_timeout_description)).split("#");
        String str;
        if (screenTimeout == 0) {
            str = formatTimeout(30, timeoutLabels);
            screenTimeout = 30;
        } else {
            str = formatTimeout(screenTimeout, timeoutLabels);
        }
        screenTimeoutText.setText(str);

        // The pressure-sensitivity row is made visible regardless of the layout's own default.
        contentView.findViewById(R.id.setting_psi_layout).setVisibility(View.VISIBLE);
        pressureSensitivitySwitch = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_psi", R.id.setting_psi));
        pressureSensitivitySwitch.setOnClickListener(this);
        setSwitchImage(AppCore.getInstance().getSettings().isPressureSensitivity(), pressureSensitivitySwitch);

        // Shared review and tracker entries are bound and shown only with the ZALTERO_SUBSCRIBE_ALL
        // entitlement; otherwise they are hidden. refreshSharedReview repeats this logic, so keep
        // the two in step.
        if (BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL)) {
            sharedReviewIdentity = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview_identity_description", R.id.setting_sharedreview_identity_description));
            sharedReviewLayout = contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview_llayout", R.id.setting_sharedreview_llayout));
            trackerLayout = contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_tracker_llayout", R.id.setting_tracker_llayout));

            if (!restricted) {
                sharedReviewLayout.setOnClickListener(this);
            }
            trackerLayout.setOnClickListener(this);

            String name = AppCore.getInstance().getPreferences().getValue("ShareReviewModule", "ReviewerID", null);
            if (name != null) {
                String email = AppCore.getInstance().getPreferences().getValue("ShareReviewModule", "ReviewEmail", "");
                if (email != null) {
                    sharedReviewIdentity.setText(name + "(" + email + ")");
                }
            }

            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview", R.id.setting_sharedreview)).setVisibility(View.VISIBLE);
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview_llayout", R.id.setting_sharedreview_llayout)).setVisibility(View.VISIBLE);
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_tracker_llayout", R.id.setting_tracker_llayout)).setVisibility(View.VISIBLE);
        } else {
            //不支持Share Review功能的,隐藏分享评论功能
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview", R.id.setting_sharedreview)).setVisibility(View.GONE);
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview_llayout", R.id.setting_sharedreview_llayout)).setVisibility(View.GONE);
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_tracker_llayout", R.id.setting_tracker_llayout)).setVisibility(View.GONE);
        }

        // Binds the RMS rows after the shared-review block. Both are gated by the same
        // entitlement.
        initRmsViews();

        // This switch is bound last. Its click branch flips the login-as-author setting.
        loginInAuthorButton = (ImageView) contentView.findViewById(R.id.setting_login_in_author_button);
        loginInAuthorButton.setOnClickListener(this);
        setSwitchImage(AppCore.getInstance().getSettings().isLoginAsAuthor(), loginInAuthorButton);
    }

    /**
     * Binds the RMS section. On SDK_INT below 15 it returns at once and touches nothing. Without
     * ZALTERO_SUBSCRIBE_ALL it also does nothing and leaves the section as the layout has it,
     * unlike refreshRmsViews, which hides it.
     */
    private void initRmsViews() {
        if (AppConfig.SDK_INT < 15)
            return;

        if (BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL)) {
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_layout", R.id.setting_rms_layout)).setVisibility(View.VISIBLE);
            rmsUserLayout = contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_user_layout", R.id.setting_rms_user_layout));
            rmsNotifyLayout = contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_notify_layout", R.id.setting_rms_notify_layout));
            rmsUserText = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_user", R.id.setting_rms_user));
            rmsGotoButton = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_goto", R.id.setting_rms_goto));

            String name = AppCore.getInstance().getSettings().getRmsUser();
            // With no stored RMS user, it shows the notify row instead of the user row. With a
            // user, it shows that name.
            if (AppUtil.isEmpty(name)) {
                rmsUserLayout.setVisibility(View.GONE);
                rmsNotifyLayout.setVisibility(View.VISIBLE);
            } else {
                rmsUserLayout.setVisibility(View.VISIBLE);
                rmsNotifyLayout.setVisibility(View.GONE);
                rmsUserText.setText(name);
            }

            // The goto button is visible only when not restricted, matching the click wiring just
            // below.
            if (!restricted) {
                rmsGotoButton.setVisibility(View.VISIBLE);
            } else {
                rmsGotoButton.setVisibility(View.GONE);
            }

            // Click listeners are attached only when the screen is not restricted.
            if (!restricted) {
                rmsUserLayout.setOnClickListener(this);
                rmsNotifyLayout.setOnClickListener(this);
                rmsGotoButton.setOnClickListener(this);
            }
        }

    }


    /**
     * Redoes the shared-review block of buildView on the current root and then refreshes the RMS
     * rows. It reads contentView without a check, so buildView must have run. Any change made to
     * one copy of this block must be made to the other as well.
     */
    private void refreshSharedReview() {
        if (BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL)) {
            sharedReviewIdentity = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview_identity_description", R.id.setting_sharedreview_identity_description));
            sharedReviewLayout = contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview_llayout", R.id.setting_sharedreview_llayout));
            trackerLayout = contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_tracker_llayout", R.id.setting_tracker_llayout));

            if (!restricted) {
                sharedReviewLayout.setOnClickListener(this);
            }

            trackerLayout.setOnClickListener(this);

            String name = AppCore.getInstance().getPreferences().getValue("ShareReviewModule", "ReviewerID", null);
            if (name != null) {
                String email = AppCore.getInstance().getPreferences().getValue("ShareReviewModule", "ReviewEmail", "");
                if (email != null) {
                    sharedReviewIdentity.setText(name + "(" + email + ")");
                }
            }
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview", R.id.setting_sharedreview)).setVisibility(View.VISIBLE);
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview_llayout", R.id.setting_sharedreview_llayout)).setVisibility(View.VISIBLE);
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_tracker_llayout", R.id.setting_tracker_llayout)).setVisibility(View.VISIBLE);
        } else {
            //不支持Share Review功能的,隐藏分享评论功能
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview", R.id.setting_sharedreview)).setVisibility(View.GONE);
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview_llayout", R.id.setting_sharedreview_llayout)).setVisibility(View.GONE);
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_tracker_llayout", R.id.setting_tracker_llayout)).setVisibility(View.GONE);
        }
        // Keeps the RMS rows in step whenever the shared-review rows are refreshed.
        refreshRmsViews();
    }

    /**
     * Same layout choices as initRmsViews, with two differences. It looks up an RMS field only if
     * it is still null, and it hides the whole RMS section when the entitlement is missing.
     */
    private void refreshRmsViews() {
        if (AppConfig.SDK_INT < 15)
            return;

        if (BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL)) {
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_layout", R.id.setting_rms_layout)).setVisibility(View.VISIBLE);
            // Already-bound fields are reused. After a buildView, initRmsViews has set them on the
            // new root when entitled.
            if (rmsUserLayout == null) {
                rmsUserLayout = contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_user_layout", R.id.setting_rms_user_layout));
            }
            if (rmsNotifyLayout == null) {
                rmsNotifyLayout = contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_notify_layout", R.id.setting_rms_notify_layout));
            }
            if (rmsUserText == null) {
                rmsUserText = (TextView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_user", R.id.setting_rms_user));
            }
            if (rmsGotoButton == null) {
                rmsGotoButton = (ImageView) contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_goto", R.id.setting_rms_goto));
            }

            String name = AppCore.getInstance().getSettings().getRmsUser();
            // Same rule as initRmsViews: an empty user name shows the notify row, and otherwise
            // the user row shows the name.
            if (AppUtil.isEmpty(name)) {
                rmsUserLayout.setVisibility(View.GONE);
                rmsNotifyLayout.setVisibility(View.VISIBLE);
            } else {
                rmsUserLayout.setVisibility(View.VISIBLE);
                rmsNotifyLayout.setVisibility(View.GONE);
                rmsUserText.setText(name);
            }

            if (!restricted) {
                rmsGotoButton.setVisibility(View.VISIBLE);
            } else {
                rmsGotoButton.setVisibility(View.GONE);
            }

            if (!restricted) {
                rmsUserLayout.setOnClickListener(this);
                rmsNotifyLayout.setOnClickListener(this);
                rmsGotoButton.setOnClickListener(this);
            }
        } else {
            //不支持RMS的,隐藏RMS设置
            contentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "setting_rms_layout", R.id.setting_rms_layout)).setVisibility(View.GONE);
        }
    }

    /**
     * Turns seconds into a label. If the labels are null, it returns "". For -1 it returns
     * labels[4], for 30 "30 " + labels[0], and for 3600 "1 " + labels[3]. Any other value goes
     * through whole minutes.
     */
    private String formatTimeout(int seconds, String[] timeoutLabels) {
        if (null == timeoutLabels) return "";
        if (-1 == seconds) return timeoutLabels[4];
        if (30 == seconds) return "30 " + timeoutLabels[0];
        if (3600 == seconds) return "1 " + timeoutLabels[3];

        // Integer division rounds down. 60 gives "1 " + labels[1], 120 gives "2 " + labels[2],
        // 1800 gives "30 " + labels[2], and 90 would give "1 " + labels[1].
        int minute = seconds / 60;
        if (minute == 1) return minute + " " + timeoutLabels[1];
        return minute + " " + timeoutLabels[2];
    }


    /**
     * Dispatches a click by view id through an if/else chain, so the first matching branch wins.
     * Switch branches flip a stored flag. Row branches open a dialog or start an activity and
     * leave the saving to that screen.
     */
    @Override
    public void onClick(View v) {
        // Drops a click that AppUtil treats as a repeat, so one tap cannot flip a switch twice.
        if (AppUtil.isRepeatedClick()) {
            return;
        }

        // Compared against ids resolved the same way as in buildView.
        int id = v.getId();
        if (id == AppResource.getResourceId(AppResource.R2.id, "setting_pages", R.id.setting_pages)) {
            // The pattern for each switch: read the stored flag, show the negated image, then
            // store the negation.
            boolean showPage = AppCore.getInstance().getSettings().isShowPages();
            setSwitchImage(!showPage, pagesSwitch);
            AppCore.getInstance().getSettings().setShowPages(!showPage);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_voice", R.id.setting_voice)) {
            boolean showVoice = AppCore.getInstance().getSettings().isShowVoice();
            setSwitchImage(!showVoice, voiceSwitch);
            AppCore.getInstance().getSettings().setShowVoice(!showVoice);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_general_settings_auto_save", R.id.setting_general_settings_auto_save)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_DOC_AUTO_SAVE");

            boolean autoSave = AppCore.getInstance().getSettings().isAutoSave();
            setSwitchImage(!autoSave, autoSaveSwitch);
            AppCore.getInstance().getSettings().setAutoSave(!autoSave);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_remember_last_pos", R.id.setting_remember_last_pos)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_LASTPOSITION");

            // The flag is read twice, once before the image call and once in the setter argument.
            // No write happens in between, so both reads see the same value.
            setSwitchImage(!AppCore.getInstance().getSettings().isRememberLastPosition(), rememberLastPosSwitch);
            AppCore.getInstance().getSettings().setRememberLastPosition(!AppCore.getInstance().getSettings().isRememberLastPosition());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_restore_last_doc", R.id.setting_restore_last_doc)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_RESTORE_LAST_DOCUMENT");

            setSwitchImage(!AppCore.getInstance().getSettings().isRestoreLastDocument(), restoreLastDocSwitch);
            AppCore.getInstance().getSettings().setRestoreLastDocument(!AppCore.getInstance().getSettings().isRestoreLastDocument());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_highlight_link", R.id.setting_highlight_link)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_HIGHLISHTLINKS");

            setSwitchImage(!AppCore.getInstance().getSettings().isHighlightLinks(), highlightLinkSwitch);
            AppCore.getInstance().getSettings().setHighlightLinks(!AppCore.getInstance().getSettings().isHighlightLinks());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_edit_toolbar", R.id.setting_edit_toolbar)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_LASTANNOTPANEL");

            setSwitchImage(!AppCore.getInstance().getSettings().isKeepEditToolbar(), editToolbarSwitch);
            AppCore.getInstance().getSettings().setKeepEditToolbar(!AppCore.getInstance().getSettings().isKeepEditToolbar());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_keep_scale", R.id.setting_keep_scale)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_KEEPZOOMRATIO");

            setSwitchImage(!AppCore.getInstance().getSettings().isKeepZoomScale(), keepScaleSwitch);
            AppCore.getInstance().getSettings().setKeepZoomScale(!AppCore.getInstance().getSettings().isKeepZoomScale());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_screen_hold", R.id.setting_screen_hold)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_KEEPSCREENON");

            // eHold is the old state. Turning it on shows the timeout row and first pushes the
            // current screenTimeout to the wake manager. Turning it off hides the row.
            boolean eHold = AppCore.getInstance().getSettings().isKeepScreenOn();
            setSwitchImage(!eHold, screenHoldSwitch);
            if (!eHold) {
                screenTimeoutLayout.setVisibility(View.VISIBLE);
                AppCore.getInstance().getScreenWakeManager().setScreenTimeout(screenTimeout);
            } else {
                screenTimeoutLayout.setVisibility(View.GONE);
            }
            // The new state goes through the screen wake manager with the attached activity. This
            // branch calls no settings setter directly.
            AppCore.getInstance().getScreenWakeManager().setKeepScreenOn(!eHold, AppCore.getInstance().getHomeModule().getAttachedActivity());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "volume_key_action_set", R.id.setting_volume_key_action_set_rl)) {
            // Opens the shared selector screen for the volume key. onActivityResume refreshes the
            // label when this module comes back.
            Intent intent = new Intent();
            intent.setClass(AppCore.getInstance().getHomeModule().getAttachedActivity(),
                    ST_CPDFCollectActivity.class);
            intent.putExtra("settingItemName", "volume_key_mode");
            AppCore.getInstance().getHomeModule().getAttachedActivity().startActivity(intent);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_page_mode_set_rl", R.id.setting_page_mode_set_rl)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_FILEDISPLAYMODE");

            Intent intent = new Intent();
            intent.setClass(AppCore.getInstance().getHomeModule().getAttachedActivity(),
                    ST_CPDFCollectActivity.class);
            intent.putExtra("settingItemName", "page_layout_mode");
            AppCore.getInstance().getHomeModule().getAttachedActivity().startActivity(intent);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_page_flipping_by_touch_border", R.id.setting_page_flipping_by_touch_border)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_PAGEFLIPPING");

            // Flips the stored copy first, so the image, the description and the saved value below
            // all use the new state.
            pageFlippingByTouchBorder = !pageFlippingByTouchBorder;
            setSwitchImage(pageFlippingByTouchBorder, pageFlippingSwitch);

            if (pageFlippingByTouchBorder)
                pageFlippingDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_page_flipping_by_touch_border_on_description", R.string.setting_page_flipping_by_touch_border_on_description));
            else
                pageFlippingDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_page_flipping_by_touch_border_off_description", R.string.setting_page_flipping_by_touch_border_off_description));
            AppCore.getInstance().getSettings().setPageFlippingByTouchBorder(pageFlippingByTouchBorder);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_annot_author_layout", R.id.setting_annot_author_layout)) {

            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_ANNOTAUTHOR");

            // A rename dialog that edits the annotation author. Its prompt line is hidden and only
            // the input field is used.
            final CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule().getAttachedActivity());
            dialog.setTitle(AppResource.getResourceId(AppResource.R2.string, "fx_string_rename", R.string.fx_string_rename));
            dialog.getPromptView().setVisibility(View.GONE);
            final EditText editText = dialog.getInputEditText();
            // LengthFilter caps input at 15 characters. The second filter checks each inserted
            // chunk for the listed characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15), new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start,
                                           int end, Spanned dest, int dstart, int dend) {
                    // Scans only the inserted source. If any character matches, it returns "",
                    // which drops the whole insertion. Returning null accepts the source
                    // unchanged.
                    char[] v = source.toString().toCharArray();
                    for (int i = 0; i < v.length; i++) {
                        //防止输入各种表情，特殊表情对部分合法字符也有影响
                        if (v[i] == '\uD83C' || v[i] == '\uD83D' || v[i] == '\u2693' || v[i] == '\u270C' || v[i] == '\u263A') {
                            return "";
                        }
                    }

                    return null;
                }
            }});
            // Prefills the current author and selects it, so typing replaces it.
            editText.setText(annotAuthor);
            editText.selectAll();
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //refresh ui and save
                    annotAuthor = editText.getText().toString().trim();
                    annotAuthorText.setText(annotAuthor);
                    AppCore.getInstance().getSettings().setAnnotAuthor(annotAuthor);
                    AppUtil.hideSoftInput(editText);
                    dialog.dismiss();
                }
            });
            dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //cancel
                    AppUtil.hideSoftInput(editText);
                    dialog.dismiss();
                }
            });
            // The keyboard is requested after show(), once the input field is on screen.
            dialog.show();
            AppUtil.showSoftInput2(editText);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_screen_timeout_layout", R.id.setting_screen_timeout_layout)) {

            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_SCREENTIMEOUT");

            AlertDialog.Builder builder = new AlertDialog.Builder(AppCore.getInstance().getHomeModule().getAttachedActivity());
            // Builds the row labels and finds the row for the current value. With screenTimeout
            // 300 the index is 3. A value not in timeoutSeconds leaves the index at 0.
            int index = 0, currentIndex = 0;
            String[] items = new String[timeoutSeconds.length];
            for (int time : timeoutSeconds) {
                items[index] = formatTimeout(time, timeoutLabels);
                if (screenTimeout == time) {
                    currentIndex = index;
                }
                index++;
            }
            // The row listeners are created before timeoutDialog is assigned. They read the field
            // only on click, after the assignment below.
            LinearLayout timeoutLayout = createTimeoutLayout(currentIndex, items);
            timeoutDialog = new Dialog(AppCore.getInstance().getHomeModule().getAttachedActivity(), R.style.setting_timeout_dialog_style);
            timeoutDialog.setContentView(timeoutLayout);
            timeoutDialog.setCanceledOnTouchOutside(true);
            timeoutDialog.show();

            // The dialog window is widened to the full screen width after show().
            WindowManager.LayoutParams timeoutWindowParams = timeoutDialog.getWindow().getAttributes();
            timeoutWindowParams.width = AppCore.getInstance().getDisplay().getScreenWidth();
            timeoutDialog.getWindow().setAttributes(timeoutWindowParams);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_psi", R.id.setting_psi)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_PRESSURESENSITIVITY");

            setSwitchImage(!AppCore.getInstance().getSettings().isPressureSensitivity(), pressureSensitivitySwitch);
            AppCore.getInstance().getSettings().setPressureSensitivity(!AppCore.getInstance().getSettings().isPressureSensitivity());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_login_in_author_button", R.id.setting_login_in_author_button)) {
            // Same flip-image-then-store pattern as the other switches, without a statistics
            // event.
            setSwitchImage(!AppCore.getInstance().getSettings().isLoginAsAuthor(), loginInAuthorButton);
            AppCore.getInstance().getSettings().setLoginAsAuthor(!AppCore.getInstance().getSettings().isLoginAsAuthor());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_sharedreview_llayout", R.id.setting_sharedreview_llayout)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_IDENTITYINFORMATION");
            // The result listener is attached after showDialog. It re-reads the identity from
            // preferences rather than using the result value.
            ShareReviewIdentityDialog identityDialog = new ShareReviewIdentityDialog(AppCore.getInstance().getHomeModule().getAttachedActivity(), 0);
            identityDialog.showIdentityView();
            identityDialog.showDialog();
            identityDialog.setResultListener(new ShareReviewIdentityDialog.ResultListener() {
                @Override
                public void onResult4(int result) {
                    // With no reviewer ID stored, the label falls back to the identity dialog's
                    // title string. Otherwise it shows "name(email)".
                    String name = AppCore.getInstance().getPreferences().getValue("ShareReviewModule", "ReviewerID", null);
                    String email = AppCore.getInstance().getPreferences().getValue("ShareReviewModule", "ReviewEmail", "");
                    if (name != null && email != null) {
                        sharedReviewIdentity.setText(name + "(" + email + ")");
                    } else {
                        sharedReviewIdentity.setText(AppResource.getResourceId(AppResource.R2.string, "rv_sharereview_identity_dgtitle", R.string.rv_sharereview_identity_dgtitle));
                    }
                }
            });
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_remember_document_screen", R.id.setting_remember_document_screen)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_LASTSCREENORIENTATION");

            setSwitchImage(!AppCore.getInstance().getSettings().isRememberScreenOrientation(), rememberScreenSwitch);
            AppCore.getInstance().getSettings().setRememberScreenOrientation(!AppCore.getInstance().getSettings().isRememberScreenOrientation());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_highlight_form", R.id.setting_highlight_form)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_HIGHLIGHTFROMFIELD");

            setSwitchImage(!AppCore.getInstance().getSettings().isHighlightFormFields(), highlightFormSwitch);
            AppCore.getInstance().getSettings().setHighlightFormFields(!AppCore.getInstance().getSettings().isHighlightFormFields());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_data_statistic_track", R.id.setting_data_statistic_track)) {
            // showTrash holds the old tracking flag. Both the image and the stored setting take
            // its negation.
            boolean showTrash = AppCore.getInstance().getSettings().isDataTrackingAllowed();
            setSwitchImage(!showTrash, trackerSwitch);
            AppCore.getInstance().getSettings().setDataTrackingAllowed(!showTrash);
            // When tracking is switched off, the event is sent before stopTracking. When it is
            // switched on, the event is sent after startTracking, so in both directions the event
            // call sits on the side where tracking is on.
            if (showTrash) {
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_ALLOWTRACKING");
                Statistics.stopTracking();
            } else {
                Statistics.startTracking();
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_ALLOWTRACKING");
            }
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_convert_img", R.id.setting_cpdf_convert_img)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_CONVERT2CPDF");

            setSwitchImage(!AppCore.getInstance().getSettings().isConvertToCpdf(), cpdfConvertSwitch);
            AppCore.getInstance().getSettings().setConvertToCpdf(!AppCore.getInstance().getSettings().isConvertToCpdf());
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_collect_root", R.id.setting_cpdf_collect_root)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_DATACOLLECTION");

            // Opens the collect-mode selector. The label is re-read in onActivityResume.
            Intent intent = new Intent();
            intent.setClass(AppCore.getInstance().getHomeModule().getAttachedActivity(),
                    ST_CPDFCollectActivity.class);
            intent.putExtra("settingItemName", "setting_cpdf_collect_type");
            AppCore.getInstance().getHomeModule().getAttachedActivity().startActivity(intent);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_cpdf_default_permission", R.id.setting_cpdf_default_permission)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_DEFAULTPERMISSIONS");

            Intent intent = new Intent();
            intent.setClass(AppCore.getInstance().getHomeModule().getAttachedActivity(),
                    ST_CPDFCollectActivity.class);
            intent.putExtra("settingItemName", "setting_cpdf_permission");
            AppCore.getInstance().getHomeModule().getAttachedActivity().startActivity(intent);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_tracker_llayout", R.id.setting_tracker_llayout)) {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_TRACKER");

            // Starts Setting_TrackerListFragment through an Intent from the attached activity.
            Intent intent = new Intent();
            intent.setClass(AppCore.getInstance().getHomeModule().getAttachedActivity(),
                    Setting_TrackerListFragment.class);
            AppCore.getInstance().getHomeModule().getAttachedActivity().startActivity(intent);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_rms_notify_layout", R.id.setting_rms_notify_layout) ||
                id == AppResource.getResourceId(AppResource.R2.id, "setting_rms_goto", R.id.setting_rms_goto) ||
                id == AppResource.getResourceId(AppResource.R2.id, "setting_rms_user_layout", R.id.setting_rms_user_layout)) {
            // The notify row, the goto button and the user row all lead to the same RMS sign-in.
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_CHANGECREDENTIAL");
            RmsAuthManager manager = new RmsAuthManager();
            // Each click creates a new RmsAuthManager and starts sign-in from the attached
            // activity.
            manager.signIn(AppCore.getInstance().getHomeModule().getAttachedActivity(), new RmsAuthManager.ResultCallback() {

                @Override
                public void onResult(final String name) {
                    // The view updates are posted to the main handler, so they run on the main
                    // thread whichever thread calls onResult.
                    AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            // An empty name shows the notify row again. Otherwise the user row
                            // shows the signed-in name.
                            if (AppUtil.isEmpty(name)) {
                                rmsNotifyLayout.setVisibility(View.VISIBLE);
                                rmsUserLayout.setVisibility(View.GONE);
                            } else {
                                rmsNotifyLayout.setVisibility(View.GONE);
                                rmsUserLayout.setVisibility(View.VISIBLE);
                                rmsUserText.setText(name);
                            }
                        }
                    });
                }
            });
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_cloudsync_size_ly", R.id.setting_cloudsync_size_ly)) {
            // Row for the cloud sync size. buildView hides this row, so the branch runs only if
            // the row becomes visible.
            Intent intent = new Intent();
            intent.setClass(AppCore.getInstance().getHomeModule().getAttachedActivity(),
                    ST_CPDFCollectActivity.class);
            intent.putExtra("settingItemName", "setting_cloud_sync_size");
            AppCore.getInstance().getHomeModule().getAttachedActivity().startActivity(intent);
        } else if (id == AppResource.getResourceId(AppResource.R2.id, "setting_cloudsync_collection_ly", R.id.setting_cloudsync_collection_ly)) {
            // Opens the selector for the cloud sync collect mode. onActivityResume refreshes its
            // label and restores the plain collect mode.
            Intent intent = new Intent();
            intent.setClass(AppCore.getInstance().getHomeModule().getAttachedActivity(),
                    ST_CPDFCollectActivity.class);
            intent.putExtra("settingItemName", "setting_cloud_sync_collection");
            AppCore.getInstance().getHomeModule().getAttachedActivity().startActivity(intent);
        }
    }

    /**
     * Shows the on or off drawable. The image is the only place a switch's state appears on
     * screen.
     */
    private void setSwitchImage(boolean on, ImageView image) {
        if (on) {
            image.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "setting_on", R.drawable._30500_setting_on));
        } else {
            image.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "setting_off", R.drawable._30500_setting_off));
        }
    }

    /**
     * 0 shows none, 1 page flipping and 2 zoom. Any other value also shows page flipping.
     */
    private void setVolumeKeyText(int result) {
        if (result == 0) {
            volumeKeyDescription.setText(AppResource.getResourceId(AppResource.R2.string, "fx_string_none", R.string.fx_string_none));
        } else if (result == 1) {
            volumeKeyDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_volume_key_action_page_flipping", R.string.setting_volume_key_action_page_flipping));
        } else if (result == 2) {
            volumeKeyDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_volume_key_action_zoom", R.string.setting_volume_key_action_zoom));
        } else {
            volumeKeyDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_volume_key_action_page_flipping", R.string.setting_volume_key_action_page_flipping));
        }
    }

    /**
     * 1 shows single page, 2 continuous and 3 reflow. Any other value shows single page.
     */
    private void setPageModeText(int result) {
        if (result == 1) {
            pageModeDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_page_mode_description_single_page", R.string.setting_page_mode_description_single_page));
        } else if (result == 2) {
            pageModeDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_page_mode_description_continue_page", R.string.setting_page_mode_description_continue_page));
        } else if (result == 3) {
            pageModeDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_page_mode_description_reflow_page", R.string.setting_page_mode_description_reflow_page));
        } else {
            pageModeDescription.setText(AppResource.getResourceId(AppResource.R2.string, "setting_page_mode_description_single_page", R.string.setting_page_mode_description_single_page));
        }
    }

    // Maps the collect mode to its label; unknown values fall back to Wi-Fi and cellular.
    private String getCollectModeText(int result) {
        String text;
        // Every branch also saves the mode it labels through setCollectMode. Reading a label
        // therefore persists a normalized value, so a stored 0 or 4 becomes 3. Callers that pass
        // another mode must save and restore the collect mode around this call.
        if (result == 1) {
            AppCore.getInstance().getSettings().setCollectMode(1);
            text = AppCore.getInstance().getAppContext().getResources().getString(AppResource.getResourceId(AppResource.R2.string, "setting_cpdf_collect_disable", R.string.setting_cpdf_collect_disable));
        } else if (result == 2) {
            AppCore.getInstance().getSettings().setCollectMode(2);
            text = AppCore.getInstance().getAppContext().getResources().getString(AppResource.getResourceId(AppResource.R2.string, "setting_cpdf_collect_wifi", R.string.setting_cpdf_collect_wifi));
        } else if (result == 3) {
            AppCore.getInstance().getSettings().setCollectMode(3);
            text = AppCore.getInstance().getAppContext().getResources().getString(AppResource.getResourceId(AppResource.R2.string, "setting_cpdf_collect_wifi_cell", R.string.setting_cpdf_collect_wifi_cell));
        } else {
            AppCore.getInstance().getSettings().setCollectMode(3);
            text = AppCore.getInstance().getAppContext().getResources().getString(AppResource.getResourceId(AppResource.R2.string, "setting_cpdf_collect_wifi_cell", R.string.setting_cpdf_collect_wifi_cell));
        }
        return text;
    }

    /**
     * Inflates the eight-row timeout picker, labels each row from timeoutSeconds, marks the row at
     * current and wires each row and the cancel button. items must hold at least eight labels in
     * timeoutSeconds order.
     */
    private LinearLayout createTimeoutLayout(int current, final String[] items) {
        LinearLayout timeoutLayout = (LinearLayout) View.inflate(AppCore.getInstance().getHomeModule().getAttachedActivity(), R.layout._30500_setting_timeout, null);

        ((TextView) timeoutLayout.findViewById(R.id.time_1)).setText(formatTimeout(timeoutSeconds[0], timeoutLabels));
        ((TextView) timeoutLayout.findViewById(R.id.time_2)).setText(formatTimeout(timeoutSeconds[1], timeoutLabels));
        ((TextView) timeoutLayout.findViewById(R.id.time_3)).setText(formatTimeout(timeoutSeconds[2], timeoutLabels));
        ((TextView) timeoutLayout.findViewById(R.id.time_4)).setText(formatTimeout(timeoutSeconds[3], timeoutLabels));
        ((TextView) timeoutLayout.findViewById(R.id.time_5)).setText(formatTimeout(timeoutSeconds[4], timeoutLabels));
        ((TextView) timeoutLayout.findViewById(R.id.time_6)).setText(formatTimeout(timeoutSeconds[5], timeoutLabels));
        ((TextView) timeoutLayout.findViewById(R.id.time_7)).setText(formatTimeout(timeoutSeconds[6], timeoutLabels));
        ((TextView) timeoutLayout.findViewById(R.id.time_8)).setText(formatTimeout(timeoutSeconds[7], timeoutLabels));

        // Changes the radio image of the row at current only. The other rows keep the image from
        // the layout. A current outside 0 to 7 changes nothing.
        switch (current) {
            case 0:
                ((ImageView) timeoutLayout.findViewById(R.id.time_radio_1)).setImageResource(R.drawable._30500_setting_radio_btn_normal);
                break;
            case 1:
                ((ImageView) timeoutLayout.findViewById(R.id.time_radio_2)).setImageResource(R.drawable._30500_setting_radio_btn_normal);
                break;
            case 2:
                ((ImageView) timeoutLayout.findViewById(R.id.time_radio_3)).setImageResource(R.drawable._30500_setting_radio_btn_normal);
                break;
            case 3:
                ((ImageView) timeoutLayout.findViewById(R.id.time_radio_4)).setImageResource(R.drawable._30500_setting_radio_btn_normal);
                break;
            case 4:
                ((ImageView) timeoutLayout.findViewById(R.id.time_radio_5)).setImageResource(R.drawable._30500_setting_radio_btn_normal);
                break;
            case 5:
                ((ImageView) timeoutLayout.findViewById(R.id.time_radio_6)).setImageResource(R.drawable._30500_setting_radio_btn_normal);
                break;
            case 6:
                ((ImageView) timeoutLayout.findViewById(R.id.time_radio_7)).setImageResource(R.drawable._30500_setting_radio_btn_normal);
                break;
            case 7:
                ((ImageView) timeoutLayout.findViewById(R.id.time_radio_8)).setImageResource(R.drawable._30500_setting_radio_btn_normal);
                break;
            default:
                break;
        }

        ((RelativeLayout) timeoutLayout.findViewById(R.id.time_layout_1)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each row does the same steps with its own index. It stores the choice, pushes it
                // to the wake manager, updates the label, dismisses the dialog and then applies
                // the timeout to the attached activity. Row 4, for example, picks 300 seconds.
                screenTimeout = timeoutSeconds[0];
                AppCore.getInstance().getScreenWakeManager().setScreenTimeout(screenTimeout);
                screenTimeoutText.setText(items[0]);
                timeoutDialog.dismiss();
                AppCore.getInstance().getScreenWakeManager().applyScreenTimeout(AppCore.getInstance().getHomeModule().getAttachedActivity());
            }
        });

        ((RelativeLayout) timeoutLayout.findViewById(R.id.time_layout_2)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenTimeout = timeoutSeconds[1];
                AppCore.getInstance().getScreenWakeManager().setScreenTimeout(screenTimeout);
                screenTimeoutText.setText(items[1]);
                timeoutDialog.dismiss();
                AppCore.getInstance().getScreenWakeManager().applyScreenTimeout(AppCore.getInstance().getHomeModule().getAttachedActivity());
            }
        });

        ((RelativeLayout) timeoutLayout.findViewById(R.id.time_layout_3)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenTimeout = timeoutSeconds[2];
                AppCore.getInstance().getScreenWakeManager().setScreenTimeout(screenTimeout);
                screenTimeoutText.setText(items[2]);
                timeoutDialog.dismiss();
                AppCore.getInstance().getScreenWakeManager().applyScreenTimeout(AppCore.getInstance().getHomeModule().getAttachedActivity());
            }
        });

        ((RelativeLayout) timeoutLayout.findViewById(R.id.time_layout_4)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenTimeout = timeoutSeconds[3];
                AppCore.getInstance().getScreenWakeManager().setScreenTimeout(screenTimeout);
                screenTimeoutText.setText(items[3]);
                timeoutDialog.dismiss();
                AppCore.getInstance().getScreenWakeManager().applyScreenTimeout(AppCore.getInstance().getHomeModule().getAttachedActivity());
            }
        });

        ((RelativeLayout) timeoutLayout.findViewById(R.id.time_layout_5)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenTimeout = timeoutSeconds[4];
                AppCore.getInstance().getScreenWakeManager().setScreenTimeout(screenTimeout);
                screenTimeoutText.setText(items[4]);
                timeoutDialog.dismiss();
                AppCore.getInstance().getScreenWakeManager().applyScreenTimeout(AppCore.getInstance().getHomeModule().getAttachedActivity());
            }
        });

        ((RelativeLayout) timeoutLayout.findViewById(R.id.time_layout_6)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenTimeout = timeoutSeconds[5];
                AppCore.getInstance().getScreenWakeManager().setScreenTimeout(screenTimeout);
                screenTimeoutText.setText(items[5]);
                timeoutDialog.dismiss();
                AppCore.getInstance().getScreenWakeManager().applyScreenTimeout(AppCore.getInstance().getHomeModule().getAttachedActivity());
            }
        });

        ((RelativeLayout) timeoutLayout.findViewById(R.id.time_layout_7)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenTimeout = timeoutSeconds[6];
                AppCore.getInstance().getScreenWakeManager().setScreenTimeout(screenTimeout);
                screenTimeoutText.setText(items[6]);
                timeoutDialog.dismiss();
                AppCore.getInstance().getScreenWakeManager().applyScreenTimeout(AppCore.getInstance().getHomeModule().getAttachedActivity());
            }
        });

        ((RelativeLayout) timeoutLayout.findViewById(R.id.time_layout_8)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The last row picks -1, which formatTimeout labels with timeoutLabels[4].
                screenTimeout = timeoutSeconds[7];
                AppCore.getInstance().getScreenWakeManager().setScreenTimeout(screenTimeout);
                screenTimeoutText.setText(items[7]);
                timeoutDialog.dismiss();
                AppCore.getInstance().getScreenWakeManager().applyScreenTimeout(AppCore.getInstance().getHomeModule().getAttachedActivity());
            }
        });

        ((TextView) timeoutLayout.findViewById(R.id.time_cancel)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. screenTimeout and the wake manager stay
                // unchanged.
                timeoutDialog.dismiss();
            }
        });

        return timeoutLayout;
    }


    /**
     * Entry point that logs the SETTING_BUTTON event and asks the home module to show this module.
     */
    public void open() {
        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "SETTING_BUTTON");

        AppCore.getInstance().getHomeModule().showHomeModule(this);
    }

}
