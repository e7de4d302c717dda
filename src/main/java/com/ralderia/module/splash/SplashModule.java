package com.ralderia.module.splash;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.CurrentActivityHolder;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.app.logger.Logger;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.apk.ApkUtils;
import com.ralderia.config.AppConfig;
import com.ralderia.utils.AppInstallUtil;
import com.ralderia.permission.PermissionUtil;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.home.imp.PermissionActivity;
import com.ralderia.home.setting.ST_CPDFPolicyActivity;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.webview.WebViewVipActivity;
import com.ralderia.view.webview.WebviewTaoBaoActivity;
import com.ralderia.vip.VipManager;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.readdle.PDFExpert5.R;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import pub.devrel.easypermissions.EasyPermissions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashModule implements AppModule, SplashADListener {
    /**
     * Two drawable ids set in showSplashPages: index 0 is the selected page dot and index 1 the
     * unselected one; onPageSelected, the dot click handler and the initial dot setup choose
     * between them by comparing each dot's index with the page position.
     */
    private int[] dotResIds;
    /**
     * Phone page images, one per pager page. pageImageIds.length is the page count that
     * showSplashPages, applyPageLayouts and resetPageState all loop over, so the pad, title and
     * content arrays below must have at least as many entries.
     */
    private int[] pageImageIds;
    /**
     * Pad images for the same pages; applyPageLayouts picks the portrait or landscape array from
     * the activity's current configuration orientation.
     */
    private int[] padPortraitImageIds, padLandscapeImageIds;
    /**
     * String resource ids indexed by page position; applyPageLayouts reads the entry that matches
     * the page it is laying out.
     */
    private int[] pageTitleIds;
    /**
     * Body text ids in the same page order as pageTitleIds; on the last page this text may be
     * turned into a clickable link by applyPageLayouts.
     */
    private int[] pageContentIds;
    /**
     * Inflated page views in page order. The same list instance is handed to SplashPagerAdapter,
     * so clearing it in resetPageState also empties the adapter's data.
     */
    private List<View> pageViews;

    private LinearLayout dotsLayout;
    private ViewPager viewPager;
    private SplashPagerAdapter pagerAdapter;
    private ImageView checkConvertIcon;
    private ImageView checkShareIcon;
    private CommonDialog rateDialogHolder;
    private RateDialog rateDialog;
    /**
     * Checkbox states for the last introduction page; showSplashPages sets both to true each time
     * it builds that page, the click listeners toggle them, and saveCheckboxState or the enter
     * button writes them to settings.
     */
    private boolean convertChecked = true;
    private boolean shareChecked = true;
    /**
     * Index of the page whose dot is highlighted; onPageSelected and the dot click handler keep it
     * in step, so a tap on the dot of the page already shown does nothing.
     */
    private int currentPage = 0;
    /**
     * Last activity handed to onActivityCreate or onActivityDestroy. The VIP check callback in
     * checkVipStatus starts the countdown on this activity, not on the one showAd received.
     */
    private Activity currentActivity;

    /**
     * True when MainActivity was created while the read module reported an open document; in that
     * case the rate prompt is not checked for MainActivity, and a reader opened over the home
     * screen is checked instead.
     */
    boolean vipChecked = false;
    /**
     * Timer behind the self-served ad countdown; startCountdown creates a new one on each call and
     * the skip handlers and the final tick cancel it.
     */
    private Timer countdownTimer;
    /**
     * Remaining ticks before the self-served ad ends. With the first tick 500 ms after scheduling
     * and one every 1000 ms after that, six ticks close the ad about 500 + 5 * 1000 = 5500 ms
     * after scheduling. Every path that stops the timer puts it back to 6.
     */
    private int countdown = 6;
    private ImageView adImage;
    private TextView adTimeText;
    private RelativeLayout vipLayout;
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    /**
     * Ad type strings compared with the value from getAdType(): in startCountdown vipAdType shows
     * the self-served image ad, vipAdTypeSecond removes the overlay at once, and tencentAdType
     * hands the container to the SplashAD SDK.
     */
    private String vipAdType = "100";
    private String vipAdTypeSecond = "201";
    private String tencentAdType = "301";//广点通
    /**
     * Ad settings copied from the app info preferences in startCountdown; the click handlers read
     * these fields at click time, and the jump code for one package value writes a rewritten link
     * back into adTarget.
     */
    String adType;
    String adUrl;
    String adTarget;
    String adJumpType;
    String adJumpPackage;
    private ViewGroup adContainer;
    private TextView titleView;
    private View adRootView;
    private LinearLayout adViewLayout;
    /**
     * Keeps a reference to the SDK splash ad object created in startCountdown while it runs; the
     * SDK reports back through the SplashADListener methods of this class.
     */
    private SplashAD tencentSplashAd;//广点通开屏广告
    /**
     * Dialog that offers to open the app's system settings page after an ad permission was denied
     * without a rationale; it is built on first need and only re-shown after that.
     */
    private CommonDialog rateDialogHolderTwo;
    /**
     * Gate for rateDialogHolderTwo: set to true before each permission request and cleared by the
     * first denial without rationale, so a request that denies several permissions raises the
     * settings dialog only once.
     */
    private boolean firstAdShown = true;

    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };

    /**
     * Registers the lifecycle listener with both the home and the read module, but the key and
     * configuration listener only with the home module; unloadModule removes the same three
     * registrations. Both listeners are field initializers, so they already exist when this runs,
     * and the method always returns true.
     */
    @Override
    public boolean loadModule() {
        AppCore.getInstance().getHomeModule().registerLifecycleListener(activityListener);
        AppCore.getInstance().getHomeModule().registerActivityListener(eventListener);
        AppCore.getInstance().getReadModule().registerLifecycleListener(activityListener);
        return true;
    }

    @Override
    public boolean unloadModule() {
        AppCore.getInstance().getHomeModule().unregisterLifecycleListener(activityListener);
        AppCore.getInstance().getHomeModule().unregisterActivityListener(eventListener);
        AppCore.getInstance().getReadModule().unregisterLifecycleListener(activityListener);
        return true;
    }

    /**
     * Lifecycle callbacks shared by the home and read activities: onActivityCreate chooses which
     * overlay to show and runs the rating logic, onActivityResume removes an introduction overlay
     * left behind after returning from reading, and onActivityDestroy may put an ad on screen
     * again.
     */
    private LifecycleListener activityListener = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityCreate(final Activity activity, Bundle savedInstanceState) {
            // Stored first so the permission, dialog and VIP callbacks that run later refer to
            // this activity.
            currentActivity = activity;
            // Records in preferences whether a reader is opening on top of a live MainActivity;
            // onActivityResume reads the flag to decide whether an introduction overlay left in
            // the main frame has to be removed, and clears it afterwards.
            if (activity != null && activity instanceof RD_ReadActivity) {
                if (AppCore.getInstance().getHomeModule().getActivity() != null && AppCore.getInstance().getHomeModule().getActivity() instanceof MainActivity) {
                    AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "app_splash_back_from_read", true);
                } else {
                    AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "app_splash_back_from_read", false);
                }
            } else if (activity != null && activity instanceof MainActivity) {
                AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "app_splash_back_from_read", false);
            }

            if (activity != null && activity instanceof MainActivity) {

                // Recomputed on every MainActivity creation; creating any other activity keeps the
                // previous value.
                vipChecked = AppCore.getInstance().getReadModule().isDocumentOpened();
            }
            Log.i("splash_ssc_ad", "去除结束705");
            // Detaches any overlay still attached from an earlier run before a new one can be
            // added; hideSplash changes nothing when adRootView is not a child of either
            // container.
            hideSplash(false);

            if (activity != null && activity instanceof MainActivity) {
                // The first-open flag defaults to true and only the buttons on the last
                // introduction page set it to false, so the introduction is shown on each
                // MainActivity creation until the user finishes it; no ad is shown while it is
                // set.
                if (AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName,
                        "app_first_open_starting", true)) {//首次广告展示
                    LogUtil.log("jingdong", "首次广告显示");
                    // Builds and attaches the introduction pager, then fixes the screen
                    // orientation for the device type.
                    showFirstTimeAd(activity);
                } else if (HttpUtil.isNetworkAvailable(activity)) {//打开app显示广告
                    LogUtil.log("jingdong", "广告显示" + adType);
                    // Reread on each creation so a changed stored type takes effect; the log line
                    // above runs before this assignment and prints the value from the previous
                    // read.
                    adType = AppCore.getInstance().getAppInfoPrefs().getAdType();
                    if (HttpUtil.isNetworkAvailable(activity)) {
                        // The SDK ad needs PermissionUtil.AD_PERMISSIONS. With all of them granted
                        // the ad is added at once; otherwise RxPermissions asks for them through
                        // the home activity and emits one Permission result per requested
                        // permission.
                        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adType) && tencentAdType.equals(adType)) {
                            if (EasyPermissions.hasPermissions(activity, PermissionUtil.AD_PERMISSIONS)) {
                                showAd(currentActivity);//广告显示
                            } else {
                                // Re-armed before each request so that the first denial without
                                // rationale in this round can show the settings dialog.
                                firstAdShown = true;
                                RxPermissions permissions = new RxPermissions(AppCore.getInstance().getHomeModule().getActivity());
                                permissions.setLogging(false);
                                // requestEach delivers a separate result for every permission, so
                                // onPermission can run several times for one request and the
                                // dialogs below guard against stacking.
                                permissions.requestEach(PermissionUtil.AD_PERMISSIONS)
                                        .subscribe(new Consumer<Permission>() {
                                            @Override
                                            public void accept(Permission permissionResult) throws Exception {
                                                onPermission(permissionResult);
                                            }

                                            public void onPermission(Permission permissionResult) {
                                                // A granted result needs no action in this callback.
                                                if (permissionResult.granted) {

                                                } else if (permissionResult.shouldShowRequestPermissionRationale) {
                                                    // Rationale case: the permission was denied but may
                                                    // be asked again, so a single-button dialog explains
                                                    // it. The dialog is built once on the home activity
                                                    // and afterwards only shown again when it is not
                                                    // already visible.
                                                    if (rateDialogHolder == null) {
                                                        rateDialogHolder = new CommonDialog(
                                                                AppCore.getInstance().getHomeModule().getActivity());
                                                        rateDialogHolder
                                                                .setTitle(R.string.fx_string_power_check_title);
                                                        rateDialogHolder
                                                                .getContentView()
                                                                .setText(
                                                                        R.string.fx_string_ad_check_apply);
                                                        rateDialogHolder.getCheckView()
                                                                .setVisibility(
                                                                        View.GONE);
                                                        rateDialogHolder.getCancelButton()
                                                                .setVisibility(
                                                                        View.GONE);
                                                        rateDialogHolder.getOkButton()
                                                                .setText("确定");
                                                        // Not cancelable, so only the OK button closes it.
                                                        rateDialogHolder.getDialog()
                                                                .setCancelable(
                                                                        false);
                                                        rateDialogHolder.show();
                                                        // The OK listener is attached after show() and only
                                                        // dismisses; it does not request the permissions
                                                        // again.
                                                        rateDialogHolder
                                                                .getOkButton()
                                                                .setOnClickListener(
                                                                        new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                rateDialogHolder
                                                                                        .dismiss();
                                                                            }
                                                                        });
                                                    } else if (!rateDialogHolder.isShowing()) {
                                                        rateDialogHolder.show();
                                                    }
                                                } else {
                                                    // Reached when a permission is denied and Android no
                                                    // longer offers a rationale, which is how it reports
                                                    // a permission the user has asked not to be asked
                                                    // about again; firstAdShown limits this to one
                                                    // settings dialog per request round.
                                                    if (firstAdShown) {
                                                        firstAdShown = false;
                                                        if (rateDialogHolderTwo == null) {
                                                            rateDialogHolderTwo = new CommonDialog(
                                                                    AppCore.getInstance().getHomeModule().getActivity());
                                                            rateDialogHolderTwo
                                                                    .setTitle(R.string.fx_string_power_check_title);
                                                            rateDialogHolderTwo
                                                                    .getContentView()
                                                                    .setText(
                                                                            R.string.fx_string_ad_check_apply);
                                                            rateDialogHolderTwo.getCheckView()
                                                                    .setVisibility(View.GONE);
                                                            // Any dismissal keeps firstAdShown false, so later
                                                            // denials delivered in the same round stay silent.
                                                            rateDialogHolderTwo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialog) {
                                                                    firstAdShown = false;
                                                                }
                                                            });
                                                            rateDialogHolderTwo.show();
                                                            rateDialogHolderTwo.getOkButton().setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    rateDialogHolderTwo.dismiss();
                                                                    // Builds an intent to this app's system details page
                                                                    // so the permissions can be granted there;
                                                                    // FLAG_ACTIVITY_NEW_TASK is added before the target
                                                                    // is chosen.
                                                                    Intent goApplicationSettings = new Intent();
                                                                    goApplicationSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    // From API level 9 the
                                                                    // ACTION_APPLICATION_DETAILS_SETTINGS action with a
                                                                    // package: URI opens the page; at level 8 or lower
                                                                    // the settings component is addressed by class name
                                                                    // and the package name is passed as an extra.
                                                                    if (AppConfig.SDK_INT >= 9) {
                                                                        goApplicationSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                                        Uri uri = Uri.fromParts("package", AppCore.getInstance().getHomeModule().getActivity().getPackageName(), null);
                                                                        goApplicationSettings.setData(uri);
                                                                    } else if (AppConfig.SDK_INT <= 8) {
                                                                        goApplicationSettings.setAction(Intent.ACTION_VIEW);
                                                                        goApplicationSettings.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                                                        goApplicationSettings.putExtra("com.android.settings.ApplicationPkgName", AppCore.getInstance().getHomeModule().getActivity().getPackageName());
                                                                    }
                                                                    // Settings record that the app sent the user to its
                                                                    // settings page before the intent is started.
                                                                    AppCore.getInstance().getSettings().setOpenedAppSettings(true);
                                                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(goApplicationSettings);
                                                                }
                                                            });
                                                            rateDialogHolderTwo.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    rateDialogHolderTwo.dismiss();
                                                                }
                                                            });
                                                        } else if (!rateDialogHolderTwo.isShowing()) {
                                                            rateDialogHolderTwo.show();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                            }
                        }// 广点通开屏广告
                        else if ("301".equals(AppCore.getInstance().getAppInfoPrefs().getBackupAdType())) {
                            if (EasyPermissions.hasPermissions(activity, PermissionUtil.AD_PERMISSIONS)) {
                                showAd(currentActivity);//广告显示
                            } else {
                                firstAdShown = true;
                                RxPermissions permissions = new RxPermissions(AppCore.getInstance().getHomeModule().getActivity());
                                permissions.setLogging(false);
                                permissions.requestEach(PermissionUtil.AD_PERMISSIONS)
                                        .subscribe(new Consumer<Permission>() {
                                            @Override
                                            public void accept(Permission permissionResult) throws Exception {
                                                onPermission(permissionResult);
                                            }

                                            public void onPermission(Permission permissionResult) {
                                                if (permissionResult.granted) {

                                                } else if (permissionResult.shouldShowRequestPermissionRationale) {
                                                    if (rateDialogHolder == null) {
                                                        rateDialogHolder = new CommonDialog(
                                                                AppCore.getInstance().getHomeModule().getActivity());
                                                        rateDialogHolder
                                                                .setTitle(R.string.fx_string_power_check_title);
                                                        rateDialogHolder
                                                                .getContentView()
                                                                .setText(
                                                                        R.string.fx_string_ad_check_apply);
                                                        rateDialogHolder.getCheckView()
                                                                .setVisibility(
                                                                        View.GONE);
                                                        rateDialogHolder.getCancelButton()
                                                                .setVisibility(
                                                                        View.GONE);
                                                        rateDialogHolder.getOkButton()
                                                                .setText("确定");
                                                        rateDialogHolder.getDialog()
                                                                .setCancelable(
                                                                        false);
                                                        rateDialogHolder.show();
                                                        rateDialogHolder
                                                                .getOkButton()
                                                                .setOnClickListener(
                                                                        new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                rateDialogHolder
                                                                                        .dismiss();
                                                                            }
                                                                        });
                                                    } else if (!rateDialogHolder.isShowing()) {
                                                        rateDialogHolder.show();
                                                    }
                                                } else {
                                                    if (firstAdShown) {
                                                        firstAdShown = false;
                                                        if (rateDialogHolderTwo == null) {
                                                            rateDialogHolderTwo = new CommonDialog(
                                                                    AppCore.getInstance().getHomeModule().getActivity());
                                                            rateDialogHolderTwo
                                                                    .setTitle(R.string.fx_string_power_check_title);
                                                            rateDialogHolderTwo
                                                                    .getContentView()
                                                                    .setText(
                                                                            R.string.fx_string_ad_check_apply);
                                                            rateDialogHolderTwo.getCheckView()
                                                                    .setVisibility(View.GONE);
                                                            rateDialogHolderTwo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialog) {
                                                                    firstAdShown = false;
                                                                }
                                                            });
                                                            rateDialogHolderTwo.show();
                                                            rateDialogHolderTwo.getOkButton().setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    rateDialogHolderTwo.dismiss();
                                                                    Intent goApplicationSettings = new Intent();
                                                                    goApplicationSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    if (AppConfig.SDK_INT >= 9) {
                                                                        goApplicationSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                                        Uri uri = Uri.fromParts("package", AppCore.getInstance().getHomeModule().getActivity().getPackageName(), null);
                                                                        goApplicationSettings.setData(uri);
                                                                    } else if (AppConfig.SDK_INT <= 8) {
                                                                        goApplicationSettings.setAction(Intent.ACTION_VIEW);
                                                                        goApplicationSettings.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                                                        goApplicationSettings.putExtra("com.android.settings.ApplicationPkgName", AppCore.getInstance().getHomeModule().getActivity().getPackageName());
                                                                    }
                                                                    AppCore.getInstance().getSettings().setOpenedAppSettings(true);
                                                                    AppCore.getInstance().getHomeModule().getActivity().startActivity(goApplicationSettings);
                                                                }
                                                            });
                                                            rateDialogHolderTwo.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    rateDialogHolderTwo.dismiss();
                                                                }
                                                            });
                                                        } else if (!rateDialogHolderTwo.isShowing()) {
                                                            rateDialogHolderTwo.show();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                            }
                        } else if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adType)) {
                            // Any other non-empty ad type goes straight to showAd; startCountdown
                            // later decides what that type actually shows.
                            showAd(activity);
                        } else {
                            Log.i("splash_ssc_ad", "去除结束824");
                            // An empty ad type leaves nothing to show, so any overlay is detached
                            // without marking the ad finished.
                            hideSplash(false);
                        }
                    }
                    if (vipChecked) {
                    }
                }
            }

            // 判断当前version和上次版本
            String version = getVersionName(activity);
            // Compares the installed version name with the one stored at the last check. The first
            // run only stores it; a later change of version stores the new one and, unless the
            // user once pressed the rate button, resets the launch counters, the popup count, the
            // no-popup flag and the later timestamp so the prompt cycle starts over.
            String preVersion = AppCore.getInstance().getPreferences().getString(PreferenceSettings.prefName,
                    "rate_first_open_version", "none");
            // "none" is both the stored default and what getVersionName returns when the package
            // lookup fails, so a failed lookup on the first run stores "none" and the next run is
            // treated as the first again.
            if ("none".equals(preVersion)) {
                AppCore.getInstance().getPreferences().putString(PreferenceSettings.prefName,
                        "rate_first_open_version", version);
            } else if (!version.equals(preVersion)) {
                AppCore.getInstance().getPreferences().putString(PreferenceSettings.prefName,
                        "rate_first_open_version", version);

                // Pressing the rate button sets this flag for good, which keeps later version
                // changes from reviving the prompt.
                boolean hasClickedRateusButton = AppCore.getInstance()
                        .getPreferences()
                        .getBoolean(PreferenceSettings.prefName,
                                "has_clicked_rateus_button",
                                false);
                if (!hasClickedRateusButton) {
                    AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName,
                            "rate_app_open_times", 0);
                    AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName,
                            "rate_dialog_popup_times", 0);
                    AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName,
                            "rate_app_open_times_fromfirst", 0);
                    AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName,
                            "rate_dialog_no_popup", false);
                    AppCore.getInstance().getPreferences().putString(PreferenceSettings.prefName,
                            "rate_dialog_click_later_time", "");
                }
            }

            // Which launches count for the rate prompt: a reader with no home activity always
            // counts, a reader opened over the home screen counts only when vipChecked is true,
            // and MainActivity counts only when vipChecked is false. Other activities never reach
            // checkRatePrompt.
            if (activity != null && activity instanceof RD_ReadActivity) {
                if (AppCore.getInstance().getHomeModule().getActivity() == null) {
                    checkRatePrompt(activity);
                } else {
                    if (vipChecked) {
                        checkRatePrompt(activity);
                    }
                }
            } else if (activity != null && activity instanceof MainActivity) {
                if (vipChecked) {
                } else {
                    checkRatePrompt(activity);
                }
            }
        }

        // Acts only when an overlay exists, the resumed activity is MainActivity and is also the
        // current one, and the back-from-read flag is set. An overlay still in the main frame that
        // contains the dots view is the introduction pager and is removed through removeAdViews;
        // the flag is then cleared so this happens once per return.
        @Override
        public void onActivityResume(final Activity activity) {
            if (adRootView != null && activity != null) {
                if (activity instanceof MainActivity) {
                    if (CurrentActivityHolder.getInstance().getActivity() instanceof MainActivity) {
                        if (AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "app_splash_back_from_read", false)) {
                            if (AppCore.getInstance().getHomeModule().getMainFrame().getContentView().indexOfChild(adRootView) >= 0) {
                                if (adRootView.findViewById(R.id.app_starting_ll_dots) == null) {
                                    String language = activity.getResources().getConfiguration().locale.getLanguage();
                                    String country = activity.getResources().getConfiguration().locale.getCountry();
                                } else {
                                    // removeAdViews also resets the page state, so the
                                    // introduction can be rebuilt from scratch later.
                                    removeAdViews(activity);
                                }
                            }
                            AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "app_splash_back_from_read", false);
                        }
                    }
                }
            }

        }

        // Runs when a home or read activity is destroyed and, if ads are enabled, may add an ad on
        // the current MainActivity. isADMode requires the destroyed activity to be the current
        // reader or main activity and ApkUtils.isSupported(); for the SDK ad type the ad
        // permissions must also be granted. Any exception is logged and swallowed.
        @Override
        public void onActivityDestroy(final Activity activity) {
            if (!AppCore.getInstance().getAppInfoPrefs().isAdEnabled()) {
                return;
            }
            // The destroyed activity becomes currentActivity, so a VIP check started after this
            // starts its countdown on it.
            currentActivity = activity;
            try {
                Log.i("splash_ssc_ad", "去除结束940");
                // Detaches any overlay before deciding whether to show a new one.
                hideSplash(false);
                boolean isADMode = false;
                // Reread here so the type checks below and the later showAd use the current stored
                // value.
                adType = AppCore.getInstance().getAppInfoPrefs().getAdType();
                if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adType) && tencentAdType.equals(adType)) {
                    if (EasyPermissions.hasPermissions(activity, PermissionUtil.AD_PERMISSIONS)) {
                        if (activity != null
                                && activity instanceof RD_ReadActivity
                                && activity == CurrentActivityHolder.getInstance()
                                .getActivity()) {
                            isADMode = ApkUtils.isSupported();
                        } else if (activity != null
                                && activity instanceof MainActivity
                                && activity == CurrentActivityHolder.getInstance()
                                .getActivity()) {
                            isADMode = ApkUtils.isSupported();
                        }
                    } else {
                        isADMode = false;
                    }
                } else if (activity != null
                        && activity instanceof RD_ReadActivity
                        && activity == CurrentActivityHolder.getInstance().getActivity()) {
                    isADMode = ApkUtils.isSupported();
                } else if (activity != null
                        && activity instanceof MainActivity
                        && activity == CurrentActivityHolder.getInstance().getActivity()) {
                    isADMode = ApkUtils.isSupported();
                }
                // Nothing else happens without a network connection or when isADMode stayed false.
                if (HttpUtil.isNetworkAvailable(activity) && isADMode) {
                    // Stores today's date in yyyy-MM-dd form as the ad date; onNoAD and the image
                    // load failure callback clear it to an empty string again.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date curDate = new Date(System.currentTimeMillis());
                    String today = dateFormat.format(curDate);
                    AppCore.getInstance().getAppInfoPrefs().setAdDate(today);
                    // The ad-disabled setting stops everything past the date update.
                    if (!AppCore.getInstance().getSettings().isAdDisabled()) {
                        // The ad is only considered while the home module's current page has one
                        // of the seven listed tags; for any other tag nothing further happens.
                        if (AppCore.getInstance().getHomeModule().getCurrentModule().getTag().equals("HM_FOXITACCOUNT")
                                || AppCore.getInstance().getHomeModule().getCurrentModule().getTag().equals("HM_LOCAL")
                                || AppCore.getInstance().getHomeModule().getCurrentModule().getTag().equals("HM_APPLICATION")
                                || AppCore.getInstance().getHomeModule().getCurrentModule().getTag().equals("HM_WIFI")
                                || AppCore.getInstance().getHomeModule().getCurrentModule().getTag().equals("HM_CLOUD")
                                || AppCore.getInstance().getHomeModule().getCurrentModule().getTag().equals("HM_RECENT")
                                || AppCore.getInstance().getHomeModule().getCurrentModule().getTag().equals("HM_ZALTERO_CLOUD")) {
                            // Repeats the back-from-read bookkeeping of onActivityCreate for the
                            // destroyed activity.
                            if (activity != null && activity instanceof RD_ReadActivity) {
                                if (AppCore.getInstance().getHomeModule().getActivity() != null && AppCore.getInstance().getHomeModule().getActivity() instanceof MainActivity) {
                                    AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "app_splash_back_from_read", true);
                                } else {
                                    AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "app_splash_back_from_read", false);
                                }
                            } else if (activity != null && activity instanceof MainActivity) {
                                AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "app_splash_back_from_read", false);
                            }


                            // Same vipChecked refresh as in onActivityCreate.
                            if (activity != null && activity instanceof MainActivity) {
                                vipChecked = AppCore.getInstance().getReadModule().isDocumentOpened();
                            }
                            // An ad is added only when the destroyed activity is itself the
                            // current MainActivity and the network is up; for the SDK type the
                            // permissions must already be granted, because this path asks for
                            // none.
                            if (activity != null && activity instanceof MainActivity && activity == CurrentActivityHolder.getInstance().getActivity()) {
                                if (HttpUtil.isNetworkAvailable(activity)) {
                                    if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adType) && tencentAdType.equals(adType)) {
                                        if (EasyPermissions.hasPermissions(activity, PermissionUtil.AD_PERMISSIONS)) {
                                            showAd(activity);//广告显示
                                        }
                                    }// 广点通开屏广告
                                    else {
                                        showAd(activity);//广告显示
                                    }
                                }
                                boolean flag3 = vipChecked;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.log("Exception", "报错啦6！！！" + getClass() + e.getMessage());
            }
        }

        @Override
        public void onActivityPause(Activity activity) {
            Log.i("splash_ssc_ad", "去除结束1049");
        }

        @Override
        public void onActivityStart(Activity activity) {
        }

        @Override
        public void onActivityStop(Activity activity) {
        }

        @Override
        public void onActivityRestart(Activity activity) {
        }
    };

    /**
     * Home module event hooks: the back key is swallowed while an overlay covers the main frame,
     * and the introduction pages are laid out again when a pad rotates.
     */
    private ActivityListener eventListener = new DefaultActivityListener() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Returning true consumes BACK while adRootView is a child of the main frame content
            // view, so the overlay cannot be left with the back key; any other key, or BACK with
            // no overlay attached, returns false and is handled normally.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && null != adRootView
                    && null != activity) {
                if (activity instanceof MainActivity) {
                    if (AppCore.getInstance().getHomeModule().getMainFrame().getContentView().indexOfChild(adRootView) >= 0)
                        return true;
                }
            }
            return false;
        }

        // Relayout happens only while the overlay is attached to the main frame, the first-open
        // flag is still set and the device is a pad; phones are locked to portrait by
        // showFirstTimeAd. Both orientation branches call the same applyPageLayouts, which reads
        // the orientation from the activity's resources on its own.
        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            if (null != activity && null != adRootView) {
                // Stays -1 for activities other than MainActivity, which skips the relayout.
                int indexChild = -1;
                if (activity instanceof MainActivity) {
                    indexChild = AppCore.getInstance().getHomeModule().getMainFrame().getContentView().indexOfChild(adRootView);
                }
                if (indexChild >= 0) {
                    if (AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName,
                            "app_first_open_starting", true)) {
                        if (AppCore.getInstance().getDisplay().isPad()) {
                            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                applyPageLayouts(activity);
                            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                applyPageLayouts(activity);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onLanguageChanged(Activity activity) {
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return false;
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode,
                                     Intent data) {
        }

        @Override
        public void onUserInteraction(Activity activity) {
        }
    };

    /**
     * Adds the introduction pager, then lets a pad rotate freely and locks a phone to portrait;
     * removeAdViews gives phones free rotation back when the pager is removed.
     */
    private void showFirstTimeAd(Activity activity) {
        showSplashPages(activity);
        if (AppCore.getInstance().getDisplay().isPad()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Removes the introduction overlay and drops all its page state. Fullscreen is cleared before
     * the try, so that step runs even when the rest throws. The overlay comes off the document
     * viewer root when a reader is current, otherwise off the main frame with its bars shown
     * again, and resetPageState then releases the pages. Activities other than the three listed
     * only get the fullscreen flag cleared.
     */
    private void removeAdViews(final Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            if (null != adRootView && null != activity
                    && (activity instanceof MainActivity
                    || activity instanceof PermissionActivity
                    || activity instanceof RD_ReadActivity)) {
                // Undoes the portrait lock that showFirstTimeAd set on phones; pads already use
                // SCREEN_ORIENTATION_USER.
                if (!AppCore.getInstance().getDisplay().isPad()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (CurrentActivityHolder.getInstance().getActivity() instanceof RD_ReadActivity) {
                    // The reader branch shows the document toolbars again before removing the
                    // overlay from the viewer root.
                    AppCore.getInstance().getReadModule().getDocViewer().showToolbars();
                    ((ViewGroup) AppCore.getInstance().getReadModule().getDocViewer().getRootView()).removeView(adRootView);
                } else {
                    AppCore.getInstance().getHomeModule().getMainFrame().getContentView().removeView(adRootView);
                    AppCore.getInstance().getHomeModule().getMainFrame().setBarsVisible(true);
                }
                // Runs only after the overlay is detached, because it nulls adRootView and clears
                // the page list.
                resetPageState();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦2！！！" + getClass() + e.getMessage());
        }
    }

    /**
     * Drops everything showSplashPages built so the next call starts fresh: each page image is
     * replaced by a color resource, all id arrays are filled with zeros, the page list is cleared
     * and the pager, adapter, dots and checkbox references are nulled. It needs showSplashPages to
     * have run first; with null arrays the first loop throws, which removeAdViews catches and
     * logs.
     */
    private void resetPageState() {
        for (int i = 0; i < pageImageIds.length; i++) {
            View pagerViewItem = pageViews.get(i);

            ImageView ivPage;
            // The last page is inflated from its own layout, so its image view has a different id
            // from the earlier pages.
            if (i == pageImageIds.length - 1) {
                ivPage = (ImageView) pagerViewItem.findViewById(R.id.starting_vp_item_last_pic);
            } else {
                ivPage = (ImageView) pagerViewItem.findViewById(R.id.starting_vp_item_first_pic);
            }
            ivPage.setImageResource(AppResource.getResourceId(AppResource.R2.color, "ui_color_red_fff64f46", R.color.ui_color_red_fff64f46));

        }
        // Zeroing keeps the array lengths, so pageImageIds.length still gives the page count until
        // showSplashPages creates new arrays.
        for (int i = 0; i < dotResIds.length; i++) {
            dotResIds[i] = 0;
        }
        for (int i = 0; i < pageImageIds.length; i++) {
            pageImageIds[i] = 0;
        }
        for (int i = 0; i < padPortraitImageIds.length; i++) {
            padPortraitImageIds[i] = 0;
        }
        for (int i = 0; i < padLandscapeImageIds.length; i++) {
            padLandscapeImageIds[i] = 0;
        }
        for (int i = 0; i < pageTitleIds.length; i++) {
            pageTitleIds[i] = 0;
        }
        for (int i = 0; i < pageContentIds.length; i++) {
            pageContentIds[i] = 0;
        }
        adRootView = null;
        // pageViews is the adapter's own list, so this also leaves the adapter with zero pages.
        pageViews.clear();
        viewPager = null;
        pagerAdapter = null;
        dotsLayout = null;
        checkConvertIcon = null;
        checkShareIcon = null;
    }

    /**
     * Counts this launch and decides whether the rate dialog appears. The counter goes from 0 to
     * 1, then up by one, and a stored value above 10000 is pulled back to 10000, so it stays
     * between 1 and 10001. The dialog needs more than two counted launches and a network
     * connection: stored counts 0, 1 and 2 become 1, 2 and 3, so the third counted launch is the
     * first that can show it.
     */
    private void checkRatePrompt(Activity activity) {
        int rateAppOpenTimes = AppCore.getInstance()
                .getPreferences()
                .getInt(PreferenceSettings.prefName,
                        "rate_app_open_times",
                        0);
        if (rateAppOpenTimes < 1) {
            rateAppOpenTimes = 1;
        } else if (rateAppOpenTimes > 10000) {
            rateAppOpenTimes = 10000;
        } else {
            rateAppOpenTimes += 1;
        }
        AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName,
                "rate_app_open_times", rateAppOpenTimes);

        // The second counter only advances while the dialog has been shown exactly once; it uses
        // the same clamp and is reset with the others on a version change.
        int rateAppOpenTimesFromFirst = 0;
        int ratePopupTimes = AppCore.getInstance()
                .getPreferences()
                .getInt(PreferenceSettings.prefName,
                        "rate_dialog_popup_times",
                        0);
        rateAppOpenTimesFromFirst = AppCore.getInstance()
                .getPreferences()
                .getInt(PreferenceSettings.prefName,
                        "rate_app_open_times_fromfirst",
                        0);
        if (ratePopupTimes == 1) {
            if (rateAppOpenTimesFromFirst < 1) {
                rateAppOpenTimesFromFirst = 1;
            } else if (rateAppOpenTimesFromFirst > 10000) {
                rateAppOpenTimesFromFirst = 10000;
            } else {
                rateAppOpenTimesFromFirst += 1;
            }
            AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName,
                    "rate_app_open_times_fromfirst", rateAppOpenTimesFromFirst);
        }

        // The popup count is read again here because the block above only read it for the second
        // counter.
        if (rateAppOpenTimes > 2 && HttpUtil.isNetworkAvailable(activity)) {
            int rateDialogPopupTimes = AppCore.getInstance()
                    .getPreferences()
                    .getInt(PreferenceSettings.prefName,
                            "rate_dialog_popup_times",
                            0);
            // Never shown before: show it now; showRateDialog raises the popup count to 1.
            if (rateDialogPopupTimes <= 0) {
                showRateDialog(activity);
            } else if (rateDialogPopupTimes >= 1) {
                // After the first showing the dialog comes back only while no-popup is still false
                // and a later time has been recorded; with an empty stored time nothing happens.
                if (!AppCore.getInstance()
                        .getPreferences()
                        .getBoolean(PreferenceSettings.prefName,
                                "rate_dialog_no_popup",
                                false)) {
                    String clickLaterTime = AppCore.getInstance()
                            .getPreferences()
                            .getString(PreferenceSettings.prefName,
                                    "rate_dialog_click_later_time",
                                    "");
                    if (null != clickLaterTime && !"".equals(clickLaterTime)) {
                        // This pattern must match the one the cancel button uses to write the time
                        // in showRateDialog; a mismatch makes parse throw, and the ParseException
                        // is only printed.
                        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
                        try {
                            Date laterClickDate = format2.parse(clickLaterTime);
                            Date now = new Date();
                            // Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000,
                            // which fits in an int. Once that much time has passed the dialog is
                            // shown again and no-popup is set, so this path shows it no more until
                            // a version change resets the flag.
                            if ((now.getTime() - laterClickDate.getTime()) > 7 * 24 * 60 * 60 * 1000) {
                                showRateDialog(activity);
                                AppCore.getInstance()
                                        .getPreferences()
                                        .putBoolean(
                                                PreferenceSettings.prefName,
                                                "rate_dialog_no_popup",
                                                true);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns the installed package's version name, or "none" when PackageManager cannot find the
     * package; onActivityCreate compares the result with the stored version.
     */
    private String getVersionName(Activity activity) {
        String version = "none";
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.log("==/dev/splash/SSC_Module4.java", "version:" + version);
        return version;
    }

    /**
     * Builds and shows the rate dialog with three rows: rate, send feedback, and later or never.
     * The popup count is raised before the views are built, so the cancel label follows the new
     * value: 1 shows the later text, 2 or more the never text. Each choice records its outcome in
     * preferences and sets rateDialog back to null.
     */
    private void showRateDialog(final Activity activity) {
        int rateDialogPopupTimes =
                AppCore.getInstance()
                        .getPreferences()
                        .getInt(PreferenceSettings.prefName,
                                "rate_dialog_popup_times",
                                0);
        // Counts this showing: a stored 0 or less becomes 1, any other value goes up by one.
        if (rateDialogPopupTimes <= 0) {
            rateDialogPopupTimes = 1;
            AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName,
                    "rate_dialog_popup_times", rateDialogPopupTimes);
        } else {
            rateDialogPopupTimes += 1;
            AppCore.getInstance().getPreferences().putInt(PreferenceSettings.prefName,
                    "rate_dialog_popup_times", rateDialogPopupTimes);
        }
        // Reused only while no earlier dialog has been dismissed, since every button and the
        // dismiss listener set the field to null.
        if (null == rateDialog) {
            rateDialog = new BaseSelectView(activity, 0, false);
        }
        // Title centred, button mode 1, no bottom bar and no dismiss delay; the three rows in the
        // content view act as the buttons.
        rateDialog.setTitle(activity.getResources().getString(AppResource.getResourceId(AppResource.R2.string, "app_rate_dialog_title", R.string.app_rate_dialog_title)));
        rateDialog.setTitlePosition(ITB_BaseBar.TB_Position.Position_CENTER);
        rateDialog.setButtonMode(1);
        rateDialog.setBottomBarVisibility(View.GONE);
        rateDialog.setDismissDelay(0L);
        View rateContentView = LayoutInflater.from(activity).inflate(R.layout._50200_rate_content,
                null, false);
        LinearLayout llRate = (LinearLayout) rateContentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rate_dialog_item_rate", R.id.rate_dialog_item_rate));
        TextView tvRate = (TextView) rateContentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rate_dialog_button_rate", R.id.rate_dialog_button_rate));
        TextView tvSend = (TextView) rateContentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rate_dialog_button_send", R.id.rate_dialog_button_send));
        TextView tvCancel = (TextView) rateContentView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rate_dialog_button_cancel", R.id.rate_dialog_button_cancel));

        LinearLayout.LayoutParams llpRate = (LinearLayout.LayoutParams) llRate.getLayoutParams();
        LinearLayout.LayoutParams llpSend = (LinearLayout.LayoutParams) tvSend.getLayoutParams();
        LinearLayout.LayoutParams llpCancel = (LinearLayout.LayoutParams) tvCancel.getLayoutParams();
        // Pad and phone use different row height and side padding dimensions; all three rows get
        // the same values so they line up.
        if (AppCore.getInstance().getDisplay().isPad()) {
            int height = AppCore.getInstance().getAppContext().getResources().getDimensionPixelSize(AppResource.getResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_pad", R.dimen.ux_list_item_height_1l_pad));
            int padding_side = AppCore.getInstance().getAppContext().getResources().getDimensionPixelSize(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad));
            llpRate.height = height;
            llpSend.height = height;
            llpCancel.height = height;
            llRate.setPadding(padding_side, 0, padding_side, 0);
            tvSend.setPadding(padding_side, 0, padding_side, 0);
            tvCancel.setPadding(padding_side, 0, padding_side, 0);

        } else {
            int height = AppCore.getInstance().getAppContext().getResources().getDimensionPixelSize(AppResource.getResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone));
            int padding_side = AppCore.getInstance().getAppContext().getResources().getDimensionPixelSize(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));
            llpRate.height = height;
            llpSend.height = height;
            llpCancel.height = height;
            llRate.setPadding(padding_side, 0, padding_side, 0);
            tvSend.setPadding(padding_side, 0, padding_side, 0);
            tvCancel.setPadding(padding_side, 0, padding_side, 0);
        }
        // The layout parameter objects were changed in place, and setting them back makes each row
        // request a new layout.
        llRate.setLayoutParams(llpRate);
        tvSend.setLayoutParams(llpSend);
        tvCancel.setLayoutParams(llpCancel);

        tvRate.setText(AppResource.getResourceId(AppResource.R2.string, "app_rate_dialog_rateus", R.string.app_rate_dialog_rateus));
        tvSend.setText(AppResource.getResourceId(AppResource.R2.string, "app_rate_dialog_tellus", R.string.app_rate_dialog_tellus));
        if (rateDialogPopupTimes == 1) {
            tvCancel.setText(AppResource.getResourceId(AppResource.R2.string, "app_rate_dialog_ratelater", R.string.app_rate_dialog_ratelater));
        } else {
            tvCancel.setText(AppResource.getResourceId(AppResource.R2.string, "app_rate_dialog_rateno", R.string.app_rate_dialog_rateno));
        }

        // Rate: sets both no-popup and has-clicked-rate, which also stops the version check from
        // resetting the counters later, then opens the store page for this package when the
        // package name is not empty.
        llRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCore.getInstance().getPreferences()
                        .putBoolean(
                                PreferenceSettings.prefName,
                                "rate_dialog_no_popup",
                                true);
                AppCore.getInstance()
                        .getPreferences()
                        .putBoolean(
                                PreferenceSettings.prefName,
                                "has_clicked_rateus_button",
                                true);
                rateDialog.dismiss();
                rateDialog = null;
                String packageName = activity.getPackageName();
                if (null != packageName && !"".equals(packageName)) {
                    // AppConfig.IS_AMAZON sends the user to openAmazonStore; other builds go
                    // through openMarketStore.
                    if (AppConfig.IS_AMAZON) {
                        openAmazonStore(activity);
                    } else {
                        openMarketStore(activity);
                    }
                }
            }
        });
        // Send feedback: stops further prompts and opens a mail chooser whose subject is a fixed
        // app label followed by Build.BRAND, Build.MODEL and the Android release.
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCore.getInstance().getPreferences()
                        .putBoolean(
                                PreferenceSettings.prefName,
                                "rate_dialog_no_popup",
                                true);
                rateDialog.dismiss();
                rateDialog = null;
                String subject = "PDF Reader 8.2.0717, " + Build.BRAND + " " + Build.MODEL
                        + ", Android " + Build.VERSION.RELEASE + "_Send Feedback";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // ACTION_SENDTO with a mailto: URI limits the choice to apps that handle mail; the
                // address list extras are empty arrays.
                intent.setAction(Intent.ACTION_SENDTO);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setData(Uri.parse("mailto:" + "support@pdfapp.example"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                intent.putExtra(Intent.EXTRA_CC, new String[]{});
                intent.putExtra(Intent.EXTRA_BCC, new String[]{});
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, "");

                activity.startActivity(Intent.createChooser(intent, ""));
            }
        });
        // Cancel: on a second or later showing it sets no-popup so the prompt stops; on the first
        // showing it stores the current time, which checkRatePrompt uses for its seven-day wait.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int times = AppCore.getInstance().getPreferences().getInt(PreferenceSettings.prefName,
                        "rate_dialog_popup_times", 0);
                if (times > 1) {
                    AppCore.getInstance()
                            .getPreferences()
                            .putBoolean(
                                    PreferenceSettings.prefName,
                                    "rate_dialog_no_popup",
                                    true);
                } else if (times == 1) {//当前是第一次弹出对话框，点击ratelater，等待7天再次弹出提示，记下当前时间
                    // Same pattern checkRatePrompt uses to parse the stored time.
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
                    String date = sDateFormat.format(new java.util.Date());
                    AppCore.getInstance()
                            .getPreferences()
                            .putString(
                                    PreferenceSettings.prefName,
                                    "rate_dialog_click_later_time",
                                    date);
                }
                rateDialog.dismiss();
                rateDialog = null;
            }
        });

        // Nulls the field on any dismissal so a dismissed dialog is never shown again.
        rateDialog.setDismissListener(new RateDialog.DialogDismissListener() {

            @Override
            public void onDismiss() {
                rateDialog = null;
            }
        });

        rateDialog.setContentView(rateContentView);
        ((BaseSelectView) rateDialog).setCancelable(false);
        rateDialog.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (null != rateDialog && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
        // Shown as non-cancelable, so only the three rows close it.
        rateDialog.show(false);
    }

    /**
     * Opens the store's details page for this package, limited by setPackage to the store app
     * named on the intent; when no activity can take it startActivity throws and the catch opens
     * the store's web page through openUrlInBrowser instead.
     */
    private void openAmazonStore(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.amazon.venezia");
            intent.setData(Uri.parse("market://details?id="
                    + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦3！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            openUrlInBrowser(
                    activity,
                    "https://play.google.com/store/apps/details?id=com.example.pdfreader");
        }
    }

    /**
     * Chooses the store by the app's locale. For language zh with country CN the market: URI goes
     * to any app that handles it, with the product website as fallback; for every other locale it
     * is limited to the store package set on the intent, with that store's web page as fallback.
     */
    private void openMarketStore(Activity activity) {
        String language = AppCore.getInstance().getAppContext().getResources().getConfiguration().locale
                .getLanguage();
        String country = AppCore.getInstance().getAppContext().getResources().getConfiguration().locale
                .getCountry();
        if (language != null && country != null) {
            if ("zh".equals(language) && "CN".equals(country)) {
                try {
                    Uri uri = Uri.parse("market://details?id="
                            + activity.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦4！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    openUrlInBrowser(activity, "http://www.pdfapp.example");
                }
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.android.vending");
                    intent.setData(Uri.parse("market://details?id="
                            + activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦5！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                    openUrlInBrowser(
                            activity,
                            "https://play.google.com/store/apps/details?id=com.example.pdfreader");
                }
            }
        }
    }

    /**
     * Wraps the URL in a chooser with an empty title so the user picks which app opens it.
     */
    private void openUrlInBrowser(Activity activity, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * Builds the introduction pager and adds it on top of the main frame. It fills the image,
     * title and content id arrays for three pages, inflates one view per page with the consent
     * controls on the last one, connects the ViewPager to SplashPagerAdapter and the dot row, lays
     * everything out through applyPageLayouts, and last hides the main frame bars and adds
     * adRootView to the content view.
     */
    public void showSplashPages(final Activity activity) {
        if (AppCore.getInstance().getDisplay().isPad()) {
            dotResIds = new int[]{R.drawable._30700_splash_pad_p_page_selected, R.drawable._30700_splash_pad_p_page_point};
        } else {
            dotResIds = new int[]{R.drawable._30700_splash_phone_page_selected, R.drawable._30700_splash_phone_page_point};
        }
        // Beta builds get a last page with two checkboxes and accept and skip texts; other builds
        // get a last page with one checkbox and a single enter button. In both cases the arrays
        // hold three entries and differ only in the last one.
        if (AppConfig.IS_BETA) {
            pageImageIds = new int[]{R.drawable._30700_splash_phone_page1, R.drawable._30700_splash_phone_page2, R.drawable._50000_splash_phone_pagelast};
            padPortraitImageIds = new int[]{R.drawable._30700_splash_pad_p_page1, R.drawable._30700_splash_pad_p_page2, R.drawable._50000_splash_pad_p_pagelast};
            padLandscapeImageIds = new int[]{R.drawable._30700_splash_pad_l_page1, R.drawable._30700_splash_pad_l_page2, R.drawable._50000_splash_pad_l_pagelast};
            pageTitleIds = new int[]{R.string.splash_vp_item_first_title, R.string.splash_vp_item_second_title, R.string.splash_vp_item_last_title3};
            pageContentIds = new int[]{R.string.splash_vp_item_first_content, R.string.splash_vp_item_second_content, R.string.setting_cpdf_collect_policy};
        } else {
            pageImageIds = new int[]{R.drawable._30700_splash_phone_page1, R.drawable._30700_splash_phone_page2, R.drawable._30700_splash_phone_pagelast};
            padPortraitImageIds = new int[]{R.drawable._30700_splash_pad_p_page1, R.drawable._30700_splash_pad_p_page2, R.drawable._30700_splash_pad_p_pagelast};
            padLandscapeImageIds = new int[]{R.drawable._30700_splash_pad_l_page1, R.drawable._30700_splash_pad_l_page2, R.drawable._30700_splash_pad_p_pagelast};
            pageTitleIds = new int[]{R.string.splash_vp_item_first_title, R.string.splash_vp_item_second_title, R.string.splash_vp_item_last_title};
            pageContentIds = new int[]{R.string.splash_vp_item_first_content, R.string.splash_vp_item_second_content, R.string.splash_vp_item_last_content};
        }
        pageViews = new ArrayList<View>();
        pageViews.clear();
        for (int i = 0; i < pageImageIds.length; i++) {
            View pagerViewItem = null;
            // Only the last index gets the interactive layout; every earlier page uses the plain
            // first-page layout.
            if (i == pageImageIds.length - 1) {
                if (AppConfig.IS_BETA) {
                    pagerViewItem = LayoutInflater.from(activity).inflate(
                            R.layout._50000_starting_vp_item_last, null, false);
                    TextView tvAccept = (TextView) pagerViewItem.findViewById(R.id.splash_vp_item_last_accept);
                    TextView tvSkip = (TextView) pagerViewItem.findViewById(R.id.splash_vp_item_last_skip);
                    LinearLayout llCheckConvert = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_last_ll_check_convert);
                    checkConvertIcon = (ImageView) pagerViewItem.findViewById(R.id.starting_vp_item_last_iv_check_convert);
                    checkShareIcon = (ImageView) pagerViewItem.findViewById(R.id.starting_vp_item_last_iv_check_share);
                    TextView tvShare = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_tv_check_share);
                    // Both boxes start checked each time the page is built, whatever was saved
                    // before.
                    convertChecked = true;
                    shareChecked = true;
                    setCheckIcon(checkConvertIcon, convertChecked);
                    setCheckIcon(checkShareIcon, shareChecked);
                    // Accept and skip do the same work: save the checkbox choices, set the
                    // first-open flag to false so the introduction does not come back, and remove
                    // the overlay. Accept posts the removal to the main handler so it runs after
                    // this click has been handled; skip removes at once.
                    tvAccept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveCheckboxState();
                            AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName,
                                    "app_first_open_starting",
                                    false);
                            AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    removeAdViews(activity);
                                }
                            });
                        }
                    });
                    tvSkip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveCheckboxState();
                            AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName,
                                    "app_first_open_starting",
                                    false);
                            removeAdViews(activity);
                        }
                    });
                    // Tapping the convert row flips convertChecked and repaints its icon; nothing
                    // is saved until accept or skip.
                    llCheckConvert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (convertChecked) {
                                convertChecked = false;
                            } else {
                                convertChecked = true;
                            }
                            setCheckIcon(checkConvertIcon, convertChecked);
                        }
                    });
                    // One listener serves both the share checkbox icon and its label, so a tap on
                    // either flips the same state.
                    View.OnClickListener shareListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shareChecked) {
                                shareChecked = false;
                            } else {
                                shareChecked = true;
                            }
                            setCheckIcon(checkShareIcon, shareChecked);
                        }
                    };
                    checkShareIcon.setOnClickListener(shareListener);
                    tvShare.setOnClickListener(shareListener);
                } else {
                    pagerViewItem = LayoutInflater.from(activity).inflate(
                            R.layout._30700_starting_vp_item_last, null, false);
                    TextView tvIn = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_tv_in);
                    LinearLayout llCheck = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_last_ll_check);
                    checkShareIcon = (ImageView) pagerViewItem
                            .findViewById(R.id.starting_vp_item_last_iv_check);
                    shareChecked = true;
                    setCheckIcon(checkShareIcon, shareChecked);
                    // Enter button: applies the share choice directly, statistics level 3 with
                    // Statistics enabled or level 1 with it disabled, clears the first-open flag
                    // and removes the overlay.
                    tvIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shareChecked) {
                                AppCore.getInstance().getSettings()
                                        .setShareStatistics(true);
                                AppCore.getInstance().getSettings()
                                        .setStatisticsLevel(3);
                                Statistics.enable();
                            } else {
                                AppCore.getInstance().getSettings()
                                        .setShareStatistics(false);
                                AppCore.getInstance().getSettings()
                                        .setStatisticsLevel(1);
                                Statistics.disable();
                            }
                            AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName,
                                    "app_first_open_starting",
                                    false);
                            removeAdViews(activity);
                        }
                    });
                    llCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shareChecked) {
                                shareChecked = false;
                            } else {
                                shareChecked = true;
                            }
                            setCheckIcon(checkShareIcon, shareChecked);
                        }
                    });
                }
            } else {
                pagerViewItem = LayoutInflater.from(activity).inflate(R.layout._30700_starting_vp_item_first, null, false);
            }
            pageViews.add(pagerViewItem);
        }
        // The root layout holds the ViewPager and the dot row; the number of dots comes from this
        // layout, not from the page count, and the dot handlers use the page position as a dot
        // index.
        adRootView = LayoutInflater.from(activity).inflate(R.layout._30700_activity_starting, null, false);
        dotsLayout = (LinearLayout) adRootView.findViewById(R.id.app_starting_ll_dots);
        viewPager = (ViewPager) adRootView.findViewById(R.id.app_starting_vp);
        pagerAdapter = new SplashPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        // setOnPageChangeListener replaces any earlier listener; only onPageSelected does any
        // work.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Returns early when the dots are gone, for example after resetPageState nulled
                // dotsLayout.
                if (dotsLayout == null || dotsLayout.getChildCount() <= 0) {
                    return;
                }
                for (int i = 0; i < dotsLayout.getChildCount(); i++) {
                    ImageView iv = (ImageView) dotsLayout.getChildAt(i);
                    if (i == position) {
                        iv.setImageResource(dotResIds[0]);
                    } else {
                        iv.setImageResource(dotResIds[1]);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // Sizes the pages and dots for the current device and orientation before the dots get
        // their handlers and first images.
        applyPageLayouts(activity);
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            ImageView iv = (ImageView) dotsLayout.getChildAt(i);
            // Each dot stores its index as a tag; a click reads it back, repaints the dots and
            // moves the pager. For example, tapping dot 2 while on page 0 highlights dot 2, sets
            // currentPage to 2 and calls setCurrentItem(2), after which onPageSelected paints the
            // same state again.
            iv.setTag(Integer.valueOf(i));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    if (currentPage != pos) {
                        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
                            ImageView iv = (ImageView) dotsLayout.getChildAt(i);
                            if (i == pos) {
                                iv.setImageResource(dotResIds[0]);
                            } else {
                                iv.setImageResource(dotResIds[1]);
                            }
                        }
                        currentPage = pos;
                        viewPager.setCurrentItem(pos);
                    }
                }
            });
            // The pager opens on page 0, so the first dot starts as selected.
            if (i == 0) {
                iv.setImageResource(dotResIds[0]);
            } else {
                iv.setImageResource(dotResIds[1]);
            }
        }

        // The overlay is added only after every view is configured.
        AppCore.getInstance().getHomeModule().getMainFrame().setBarsVisible(false);
        AppCore.getInstance().getHomeModule().getMainFrame().getContentView().addView(adRootView);

    }

    /**
     * Puts the ad overlay on screen and starts whichever path ends it. The window goes fullscreen
     * and a pad or phone ad layout is inflated into adRootView. Guests get the countdown at once,
     * logged-in users who are not VIP get it once checkVipStatus answers, and VIP users have the
     * overlay removed again right after it was added.
     */
    public void showAd(final Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (AppCore.getInstance().getDisplay().isPad()) {
            adRootView = LayoutInflater.from(activity).inflate(R.layout._30500_ad_activity_main_pad_land, null, false);
        } else {
            adRootView = LayoutInflater.from(activity).inflate(R.layout._30500_ad_activity_main_land, null, false);
        }
        // A clickable root consumes touches that land on empty parts of the overlay, so they do
        // not reach the screen underneath.
        adRootView.setClickable(true);
        adContainer = (ViewGroup) adRootView.findViewById(R.id.fullscreen_view);
        RelativeLayout adLayout = (RelativeLayout) adRootView.findViewById(R.id._30500_ad_activity_main_layout);

        vipLayout = (RelativeLayout) adRootView.findViewById(R.id._30500_ad_activity_main_vip_ll);
        adViewLayout = (LinearLayout) adRootView.findViewById(R.id.ll_ad_view);

        // vipLayout is visible only for a logged-in user whose numeric user id is below 100000000;
        // guests and empty ids leave it invisible. The id is parsed with Integer.valueOf, which
        // throws NumberFormatException for text that is not a decimal integer.
        String name = AppCore.getInstance().getConnectAccount().getUserId();

        //如果是登录
        if (!AppCore.getInstance().getConnectAccount().isGuest() && com.sohu.snsbridge.StringUtil2.isNotEmpty(name)) {
            int last_opened_id = Integer.valueOf(name);
            if (last_opened_id < 100000000) {
                LogUtil.log("fx_cloud", "是企业帐号");
                vipLayout.setVisibility(View.VISIBLE);
            } else {
                vipLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            vipLayout.setVisibility(View.INVISIBLE);
        }

        adTimeText = (TextView) adRootView.findViewById(R.id.tv_ad_time);

        // The reader branch requires the activity to be the current one; any other activity,
        // including a reader that is not current, gets the main frame with its bars hidden.
        if (activity != null && activity instanceof RD_ReadActivity && activity == CurrentActivityHolder.getInstance().getActivity()) {
            AppCore.getInstance().getReadModule().getDocViewer().hideToolbars();
            ((ViewGroup) AppCore.getInstance().getReadModule().getDocViewer().getRootView()).addView(adRootView);
        } else {
            AppCore.getInstance().getHomeModule().getMainFrame().setBarsVisible(false);
            AppCore.getInstance().getHomeModule().getMainFrame().getContentView().addView(adRootView);
        }

        boolean flag = AppCore.getInstance().getDisplay().isPad();
        // Users who are logged in but not VIP wait for the asynchronous VIP check, whose handler
        // either removes the overlay or starts the countdown.
        if (AppCore.getInstance().getConnectAccount().isGuest()) {
            startCountdown(activity);
        } else {
            if (!AppCore.getInstance().getConnectAccount().isVip()) {
                LogUtil.log("ssc_vip", "不是vip");
                checkVipStatus();
            } else {
                Log.i("splash_ssc_ad", "去除结束1427");
                hideSplash(false);
                LogUtil.log("ssc_vip", "是vip");
            }
        }
    }

    /**
     * Loads the ad settings and, by ad type, shows the self-served image ad with a six-tick
     * countdown, removes the overlay at once, or hands the overlay's container to the SplashAD
     * SDK. A new Timer is created on every call, but its task is scheduled only for the
     * self-served type; for the SDK type onADTick ends the overlay instead. Any exception during
     * setup is logged and the overlay removed without marking the ad finished.
     */
    private void startCountdown(final Activity activity) {
        Log.i("splash_ssc_ad", "++++++++++++++++++++执行广告需要执行几次++++++++++++++++++++");
        try {
            countdownTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public synchronized void run() {
                    // Timer runs its task on a background thread, so the counter update, the view
                    // change and hideSplash are posted to the UI thread. After the decrement from
                    // 1 to 0 the timer is cancelled, the counter goes back to 6, fullscreen is
                    // cleared and the overlay ends with the ad marked finished.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public synchronized void run() {
                            countdown--;
                            adTimeText.setText("VIP去广告");
                            if (countdown == 0) {
                                countdownTimer.cancel();
                                countdown = 6;
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                Log.i("splash_ssc_ad", "去除结束1453");
                                hideSplash(true);
                            }
                        }
                    });
                }
            };

            adTimeText.setText("VIP去广告");

            // An empty listener makes the VIP area consume its own taps so they do not fall
            // through to the ad beneath it.
            vipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //不做任何响应
                }
            });

            // Read fresh on every call; the click handlers below read these fields when they fire.
            adType = AppCore.getInstance().getAppInfoPrefs().getAdType();
            adUrl = AppCore.getInstance().getAppInfoPrefs().getAdImageUrl();
            adTarget = AppCore.getInstance().getAppInfoPrefs().getAdTargetUrl();
            adJumpType = AppCore.getInstance().getAppInfoPrefs().getAdJumpType();
            adJumpPackage = AppCore.getInstance().getAppInfoPrefs().getAdJumpPackage();
            // Self-served ad type: the skip area leads to VIP login or the VIP page, and the
            // picture is loaded from adUrl.
            if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adType) && vipAdType.equals(adType)) {
                adViewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skip stops the countdown before the repeated-click check, then, when
                        // online, records the skip event, removes the overlay and opens VIP login
                        // for guests or the VIP page for logged-in users who are not VIP; when
                        // offline it only removes the overlay.
                        countdownTimer.cancel();
                        countdown = 6;
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        if (HttpUtil.isNetworkAvailable(activity)) {
                            if (AppUtil.isRepeatedClick()) {
                                return;
                            }
                            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "AD_VIPSKIP_CLICK");
                            Log.i("splash_ssc_ad", "去除结束1502");
                            hideSplash(false);
                            if (AppCore.getInstance().getConnectAccount().isGuest()) {
                                openVipLogin(activity);
                            } else if (!AppCore.getInstance().getConnectAccount().isVip()) {//如果不是VIP，则展示VIP广告
                                openVipWebPage(activity);
                            }
                        } else {
                            hideSplash(false);
                        }
                    }
                });
                // The image fills the container in both directions (-1 is MATCH_PARENT), and
                // FIT_XY stretches the picture to those bounds.
                adImage = new ImageView(activity);
                adImage.setScaleType(ImageView.ScaleType.FIT_XY);

                adContainer.removeAllViews();
                int parentWidth = adContainer.getWidth();
                adContainer.addView(adImage, new LinearLayout.LayoutParams(-1, -1));

                // No image request is made for an empty URL; the countdown still runs over the
                // empty container.
                if (!com.sohu.snsbridge.StringUtil2.isEmpty(adUrl)) {
                    Glide.with(activity).load(adUrl).into(new GlideDrawableImageViewTarget(adImage) {
                        @Override
                        public void onLoadStarted(Drawable drawable) {
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // A failed load clears the ad date written in onActivityDestroy.
                            AppCore.getInstance().getAppInfoPrefs().setAdDate("");
                        }

                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            // The super call puts the drawable into adImage; only after a
                            // successful load does the show event get counted and the image become
                            // clickable.
                            super.onResourceReady(resource, glideAnimation);
                            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "AD_MINE_SHOW");
                            adImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "AD_MINE_CLICK");
                                    LogUtil.log("fx_ssc", "广告跳转的类型：+++++++" + adJumpType);
                                    // Jump type "0" opens an in-app web view: the VIP web activity
                                    // with the header shown when the target contains the VIP page
                                    // path tested here, otherwise the shopping web view activity,
                                    // each with the target URL as an extra.
                                    if ("0".equals(adJumpType)) {
                                        try {
                                            Thread jump = new Thread() {
                                                @Override
                                                public void run() {
                                                    if (adTarget.contains("wap.pdfapp.example/vip")) {
                                                        Intent intent = new Intent(activity, WebViewVipActivity.class);
                                                        intent.putExtra("UMENG_URL", adTarget);
                                                        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
                                                        activity.startActivity(intent);
                                                    } else {
                                                        Intent intent = new Intent(activity,
                                                                WebviewTaoBaoActivity.class);
                                                        intent.putExtra("TAOBAO_URL", adTarget);
                                                        activity.startActivity(intent);
                                                    }
                                                }
                                            };
                                            jump.start();

                                        } catch (Exception e) {
                                            LogUtil.log("Exception", "报错啦8！！！" + getClass() + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    } else if ("1".equals(adJumpType)) {
                                        // Jump type "1" depends on adJumpPackage and on which
                                        // shopping app is installed; when no package value matches
                                        // an installed app, the target is opened through a plain
                                        // VIEW intent if it contains http: or https:.
                                        if (AppInstallUtil.isInstalled(activity, "com.taobao.taobao") && "taobao".equals(adJumpPackage)) {
                                            try {
                                                Thread jump = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        // Launches the installed app through its launcher
                                                        // intent first, then, once it reports running, waits
                                                        // and opens the target with its web scheme rewritten
                                                        // to the app's own scheme.
                                                        Intent it = activity.getPackageManager()
                                                                .getLaunchIntentForPackage(
                                                                        "com.taobao.taobao");
                                                        it.setAction(Intent.ACTION_VIEW);
                                                        activity.startActivity(it);

                                                        int taobao_uid = AppInstallUtil.getUid(
                                                                activity,
                                                                "com.taobao.taobao");
                                                        // A uid above zero means the package was found;
                                                        // otherwise the target goes to the shopping web view
                                                        // activity when it contains http: or https:.
                                                        if (taobao_uid > 0) {
                                                            boolean isTaobaoRunning = AppInstallUtil
                                                                    .isRunning(
                                                                            activity,
                                                                            "com.taobao.taobao");
                                                            boolean isTaobaoRunningForeground = AppInstallUtil
                                                                    .isRunningForeground(
                                                                            activity,
                                                                            taobao_uid);
                                                            if (!isTaobaoRunning && !isTaobaoRunningForeground) {
                                                                while (!isTaobaoRunning
                                                                        && !isTaobaoRunningForeground) {
                                                                    isTaobaoRunning = AppInstallUtil
                                                                            .isRunning(
                                                                                    activity,
                                                                                    "com.taobao.taobao");
                                                                    isTaobaoRunningForeground = AppInstallUtil
                                                                            .isRunningForeground(
                                                                                    activity,
                                                                                    taobao_uid);
                                                                }
                                                                try {
                                                                    Thread.sleep(2000);
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            try {
                                                                Thread.sleep(1000);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            Intent intent = new Intent();
                                                            if (adTarget.contains("http://")) {
                                                                adTarget = adTarget.replace(
                                                                        "http://",
                                                                        "taobao://");
                                                            } else {
                                                                adTarget = adTarget.replace(
                                                                        "https://",
                                                                        "taobao://");
                                                            }
                                                            Uri content_url = Uri
                                                                    .parse(adTarget);
                                                            intent.setData(content_url);
                                                            activity.startActivity(intent);
                                                        } else {
                                                            if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adTarget)
                                                                    && (adTarget
                                                                    .contains("http:") || adTarget
                                                                    .contains("https:"))) {
                                                                Intent intent = new Intent(
                                                                        activity,
                                                                        WebviewTaoBaoActivity.class);
                                                                intent.putExtra(
                                                                        "TAOBAO_URL",
                                                                        adTarget);
                                                                activity.startActivity(intent);
                                                            }
                                                        }
                                                    }
                                                };
                                                jump.start();
                                            } catch (Exception e) {
                                                LogUtil.log("Exception", "报错啦9！！！" + getClass() + e.getMessage());
                                                e.printStackTrace();
                                            }

                                        } else if (AppInstallUtil.isInstalled(activity, "com.jingdong.app.mall") && "jd".equals(adJumpPackage)) {
                                            // For this package value an http or https target is
                                            // opened through a plain VIEW intent; any other target
                                            // does nothing.
                                            try {
                                                Thread jump = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adTarget)
                                                                && (adTarget.contains("http:") || adTarget
                                                                .contains("https:"))) {
                                                            Intent intent = new Intent();
                                                            intent.setAction(Intent.ACTION_VIEW);
                                                            intent.setData(Uri.parse(adTarget));
                                                            activity.startActivity(intent);
                                                        }
                                                    }
                                                };
                                                jump.start();
                                            } catch (Exception e) {
                                                LogUtil.log("Exception", "报错啦10！！！" + getClass() + e.getMessage());
                                                e.printStackTrace();
                                            }
                                        } else if (AppInstallUtil.isInstalled(activity, "com.tmall.wireless") && "tmall".equals(adJumpPackage) && adTarget.contains("&id=")) {
                                            // For this package value the target must contain
                                            // "&id="; the item id is the text between the first
                                            // "&id=" and the next "&", placed into the app's own
                                            // link format. Example: a target ending in
                                            // "?a=1&id=123&b=2" gives string_with_id "123&b=2" and
                                            // item id "123". When no "&" follows the id, or it
                                            // comes first, indexOf is not above 0 and no intent is
                                            // sent.
                                            try {
                                                Thread jump = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        String string_for_id = adTarget.split("&id=")[0];
                                                        String string_with_id = adTarget.split("&id=")[1];
                                                        if (string_with_id.indexOf("&") > 0) {
                                                            adTarget = string_with_id.substring(0, string_with_id.indexOf("&"));
                                                            adTarget = "tmall://tmallclient/?{\"action\":\"item:id=" + adTarget + "}";
                                                            Intent intent = new Intent();
                                                            intent.setAction(Intent.ACTION_VIEW);
                                                            intent.setData(Uri.parse(adTarget));
                                                            activity.startActivity(intent);
                                                        }

                                                    }
                                                };
                                                jump.start();
                                            } catch (Exception e) {
                                                LogUtil.log("Exception", "报错啦11！！！" + getClass() + e.getMessage());
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Fallback when no package value matches an installed
                                            // app: open an http or https target through a plain
                                            // VIEW intent.
                                            try {
                                                Thread jump = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adTarget)
                                                                && (adTarget.contains("http:") || adTarget
                                                                .contains("https:"))) {
                                                            Intent intent = new Intent();
                                                            intent.setAction(Intent.ACTION_VIEW);
                                                            intent.setData(Uri.parse(adTarget));
                                                            activity.startActivity(intent);
                                                        }
                                                    }
                                                };
                                                jump.start();
                                            } catch (Exception e) {
                                                LogUtil.log("Exception", "报错啦12！！！" + getClass() + e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if ("2".equals(adJumpType)) {
                                        // Jump type "2" opens an http or https target through a
                                        // plain VIEW intent; any other jump type does nothing on
                                        // click.
                                        try {
                                            Thread jump = new Thread() {
                                                @Override
                                                public void run() {
                                                    if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adTarget)
                                                            && (adTarget.contains("http:") || adTarget
                                                            .contains("https:"))) {
                                                        Intent intent = new Intent();
                                                        intent.setAction(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse(adTarget));
                                                        activity.startActivity(intent);
                                                    }
                                                }
                                            };
                                            jump.start();
                                        } catch (Exception e) {
                                            LogUtil.log("Exception", "报错啦13！！！" + getClass() + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }

                // The skip area is hidden only for a logged-in VIP with a user id; guests and
                // users who are not VIP see it.
                if (!AppCore.getInstance().getConnectAccount().isGuest() && com.sohu.snsbridge.StringUtil2.isNotEmpty(AppCore.getInstance().getConnectAccount().getUserId())) {
                    if (AppCore.getInstance().getConnectAccount().isVip()) {
                        adViewLayout.setVisibility(View.INVISIBLE);
                    } else {
                        adViewLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    adViewLayout.setVisibility(View.VISIBLE);
                }

                // The counter is reset right before scheduling: the first tick comes after 500 ms
                // and one more every 1000 ms, so the sixth tick ends the ad about 5.5 seconds
                // later.
                countdown = 6;
                countdownTimer.schedule(task, 500, 1000);
            } else if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adType) && vipAdTypeSecond.equals(adType)) {
                // This ad type shows nothing; the overlay is removed and the ad marked finished.
                Log.i("splash_ssc_ad", "去除结束1714");
                hideSplash(true);
            } else if (com.sohu.snsbridge.StringUtil2.isNotEmpty(adType) && tencentAdType.equals(adType)) {
                // 广点通开屏广告
                if (!"huawei".equals(AppCore.getInstance().getUmengChannel(AppCore.getInstance().getAppContext()))) {
                    // SDK ad path, taken for every channel except the one tested above, which ends
                    // the overlay instead. With the permissions granted the container is emptied
                    // and adTimeText becomes the SDK's skip view; without them nothing is added
                    // here.
                    if (EasyPermissions.hasPermissions(activity, PermissionUtil.AD_PERMISSIONS)) {
                        try {
                            adContainer.removeAllViews();
                            adTimeText.requestFocus();
                            // Touching the skip text cancels the Timer, whose task was never
                            // scheduled on this path, leaves fullscreen and, when online, removes
                            // the overlay and opens VIP login or the VIP page like the self-served
                            // skip. It returns false so the touch goes on to the view's normal
                            // handling, while a repeated click returns true and consumes it.
                            adTimeText.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    countdownTimer.cancel();
                                    countdown = 6;
                                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                    if (HttpUtil.isNetworkAvailable(activity)) {
                                        if (AppUtil.isRepeatedClick()) {
                                            return true;
                                        }
                                        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "TECENTAD_SKIP_CLICK");
                                        Log.i("splash_ssc_ad", "去除结束1734");
                                        hideSplash(false);
                                        if (AppCore.getInstance().getConnectAccount().isGuest()) {
                                            openVipLogin(activity);
                                        } else if (!AppCore.getInstance().getConnectAccount().isVip()) {//如果不是VIP，则展示VIP广告
                                            openVipWebPage(activity);
                                        }
                                    }
                                    return false;
                                }
                            });
                            //如果是登录
                            if (!AppCore.getInstance().getConnectAccount().isGuest() && com.sohu.snsbridge.StringUtil2.isNotEmpty(AppCore.getInstance().getConnectAccount().getUserId())) {
                                // Same skip area visibility rule as for the self-served ad.
                                if (AppCore.getInstance().getConnectAccount().isVip()) {
                                    adViewLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    adViewLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                adViewLayout.setVisibility(View.VISIBLE);
                            }
                            // Creating the SplashAD starts the SDK ad in adContainer with
                            // adTimeText as its skip view and this class as listener, so the
                            // SplashADListener methods below end the overlay.
                            tencentSplashAd = new SplashAD(activity, adContainer, adTimeText, "YOUR_TENCENT_APP_ID", "YOUR_TENCENT_POS_ID", this, 2000);
                        } catch (Exception e) {
                            // A failure while setting up the SDK ad removes the overlay and marks
                            // the ad finished.
                            LogUtil.log("Exception", "报错啦14！！！" + getClass() + e.getMessage());
                            Log.i("splash_ssc_ad", "去除结束1763");
                            hideSplash(true);
                        }
                    }
                } else {
                    Log.i("splash_ssc_ad", "去除结束1768");
                    hideSplash(true);
                }
            } else {
                // Any other ad type ends the overlay and marks the ad finished.
                Log.i("splash_ssc_ad", "去除结束1773");
                hideSplash(true);
            }

        } catch (Exception e) {
            // Exceptions anywhere above end here; the overlay is removed but not marked finished.
            LogUtil.log("Exception", "报错啦15！！！" + getClass() + e.getMessage());
            Log.i("splash_ssc_ad", "去除结束1778");
            hideSplash(false);
        }
    }


    /**
     * Writes the beta last page choices to settings: the convert setting follows convertChecked,
     * and shareChecked selects statistics level 3 with Statistics enabled or level 1 with it
     * disabled. Accept and skip call it before clearing the first-open flag.
     */
    private void saveCheckboxState() {
        if (convertChecked) {
            AppCore.getInstance().getSettings().setConvertEnabled(true);
        } else {
            AppCore.getInstance().getSettings().setConvertEnabled(false);
        }
        if (shareChecked) {
            AppCore.getInstance().getSettings().setShareStatistics(true);
            AppCore.getInstance().getSettings().setStatisticsLevel(3);
            Statistics.enable();
        } else {
            AppCore.getInstance().getSettings().setShareStatistics(false);
            AppCore.getInstance().getSettings().setStatisticsLevel(1);
            Statistics.disable();
        }
    }

    /**
     * Serves the prebuilt page views directly: instantiateItem adds the view at the position to
     * the container and returns that same view as the page key, isViewFromObject compares by
     * identity, and destroyItem removes it again. The views live in the shared list, so a page
     * keeps its state while off screen.
     */
    class SplashPagerAdapter extends PagerAdapter {
        private List<View> pages;

        public SplashPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is just the position as text, for example "2" for the last page.
            return "" + position;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Chooses among four checkbox drawables, pad or phone and checked or not, each id obtained
     * from AppResource.getResourceId with its resource name and R id.
     */
    private void setCheckIcon(ImageView imageView, boolean checked) {
        if (AppCore.getInstance().getDisplay().isPad()) {
            if (checked) {
                imageView.setImageResource(
                        AppResource.getResourceId(AppResource.R2.drawable, "_30700_splash_checkbox_pad_checked", R.drawable._30700_splash_checkbox_pad_checked));
            } else {
                imageView.setImageResource(
                        AppResource.getResourceId(AppResource.R2.drawable, "_30700_splash_checkbox_pad", R.drawable._30700_splash_checkbox_pad));
            }
        } else {
            if (checked) {
                imageView.setImageResource(
                        AppResource.getResourceId(AppResource.R2.drawable, "_30700_splash_checkbox_phone_checked", R.drawable._30700_splash_checkbox_phone_checked));
            } else {
                imageView.setImageResource(
                        AppResource.getResourceId(AppResource.R2.drawable, "_30700_splash_checkbox_phone", R.drawable._30700_splash_checkbox_phone));
            }
        }
    }

    /**
     * Positions the dot row and spaces the dots. Pad portrait centres the row with 25 dp bottom
     * padding, pad landscape aligns it right with a 27 dp right margin and 19 dp bottom padding,
     * and phones centre it with 19 dp bottom padding. The gap is 5 dp on pads and 3 dp on phones,
     * added as left margin to every dot after the first, so three dots get two gaps.
     */
    private void layoutDots(Activity activity) {
        RelativeLayout.LayoutParams rlpDots = (RelativeLayout.LayoutParams) dotsLayout.getLayoutParams();
        int disFireFly = AppCore.getInstance().getDisplay().dp2px(3f);
        if (AppCore.getInstance().getDisplay().isPad()) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                dotsLayout.setGravity(Gravity.CENTER);
                rlpDots.rightMargin = AppCore.getInstance().getDisplay().dp2px(0f);
                dotsLayout.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(25f));
            } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dotsLayout.setGravity(Gravity.RIGHT);
                rlpDots.rightMargin = AppCore.getInstance().getDisplay().dp2px(27f);
                dotsLayout.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(19f));
            }
            disFireFly = AppCore.getInstance().getDisplay().dp2px(5f);
        } else {
            dotsLayout.setGravity(Gravity.CENTER);
            rlpDots.rightMargin = AppCore.getInstance().getDisplay().dp2px(0f);
            dotsLayout.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(19f));
            disFireFly = AppCore.getInstance().getDisplay().dp2px(3f);
        }

        // Assigned back so the changed margin takes effect; on a pad reporting neither orientation
        // only the gap changes.
        dotsLayout.setLayoutParams(rlpDots);
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            if (i > 0) {
                ImageView iv = (ImageView) dotsLayout.getChildAt(i);
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) iv.getLayoutParams();
                llp.leftMargin = disFireFly;
                iv.setLayoutParams(llp);
            }
        }
    }

    /**
     * Sizes and fills every page for the current device, orientation and build type;
     * showSplashPages calls it once and onConfigurationChanged calls it again on pads. All pages
     * except the non-beta last one split into a picture part and a text part by layout weights, 52
     * to 48 stacked vertically on phones and pad portrait, 54 to 46 side by side on pad landscape.
     * The last page also gets its link spans, and layoutDots runs at the end. It needs pageViews
     * and the id arrays from showSplashPages.
     */
    private void applyPageLayouts(final Activity activity) {
        for (int i = 0; i < pageImageIds.length; i++) {
            View pagerViewItem = pageViews.get(i);

            ImageView ivPage;
            if (i == pageImageIds.length - 1) {
                if (AppConfig.IS_BETA) {
                    LinearLayout llRoot = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_ll_root);
                    LinearLayout llPart1 = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_ll_part1);
                    LinearLayout.LayoutParams llpPart1 = (LinearLayout.LayoutParams) llPart1.getLayoutParams();
                    LinearLayout llPart2 = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_ll_part2);
                    LinearLayout.LayoutParams llpPart2 = (LinearLayout.LayoutParams) llPart2.getLayoutParams();
                    ivPage = (ImageView) pagerViewItem.findViewById(R.id.starting_vp_item_last_pic);
                    TextView tvTitle = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_title);
                    TextView tvContent = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_content);
                    TextView tvCheckConvert = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_tv_check_convert);
                    TextView tvCheckShare = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_tv_check_share);
                    LinearLayout llBottom = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_last_ll_bottom);
                    TextView tvTAccept = (TextView) pagerViewItem.findViewById(R.id.splash_vp_item_last_accept);
                    TextView tvSkip = (TextView) pagerViewItem.findViewById(R.id.splash_vp_item_last_skip);
                    LinearLayout llCenterall = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_last_centerall);
                    LinearLayout llCheck = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_last_ll_check_convert);
                    RelativeLayout rlCheck = (RelativeLayout) pagerViewItem.findViewById(R.id.starting_vp_item_last_rl_check_share);
                    ImageView ivCheck = (ImageView) pagerViewItem.findViewById(R.id.starting_vp_item_last_iv_check_share);

                    LinearLayout.LayoutParams llpPic = (LinearLayout.LayoutParams) ivPage.getLayoutParams();
                    LinearLayout.LayoutParams llpTitle = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                    RelativeLayout.LayoutParams rlpTContent = (RelativeLayout.LayoutParams) tvContent.getLayoutParams();
                    LinearLayout.LayoutParams llpCenterall = (LinearLayout.LayoutParams) llCenterall.getLayoutParams();
                    LinearLayout.LayoutParams llpSkip = (LinearLayout.LayoutParams) llCheck.getLayoutParams();
                    LinearLayout.LayoutParams rlpSkip = (LinearLayout.LayoutParams) rlCheck.getLayoutParams();
                    RelativeLayout.LayoutParams ivpSkip = (RelativeLayout.LayoutParams) ivCheck.getLayoutParams();
                    LinearLayout.LayoutParams llpBottom = (LinearLayout.LayoutParams) llBottom.getLayoutParams();
                    LinearLayout.LayoutParams llpTAccept = (LinearLayout.LayoutParams) tvTAccept.getLayoutParams();
                    LinearLayout.LayoutParams llpSkipa = (LinearLayout.LayoutParams) tvSkip.getLayoutParams();
                    if (AppCore.getInstance().getDisplay().isPad()) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // With height 0, weights 52 and 48 share the root's height in that
                            // ratio: a 1000 px tall root gives 520 px to the picture part and 480
                            // px to the text part.
                            llRoot.setOrientation(LinearLayout.VERTICAL);
                            llpPart1.width = LayoutParams.MATCH_PARENT;
                            llpPart1.height = 0;
                            llpPart1.weight = 52;
                            llPart1.setGravity(Gravity.CENTER);
                            llPart1.setPadding(0, 0, 0, 0);
                            llpPart2.width = LayoutParams.MATCH_PARENT;
                            llpPart2.height = 0;
                            llpPart2.weight = 48;
                            llPart2.setGravity(Gravity.CENTER);
                            llPart2.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(40));
                            llCenterall.setGravity(Gravity.CENTER);
                            llCenterall.setPadding(0, 0, 0, 0);

                            // The text block's side margins are three times the pad side margin in
                            // portrait and one times it in landscape.
                            llpCenterall.leftMargin = activity.getResources().getDimensionPixelSize(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)) * 3;
                            llpCenterall.rightMargin = llpCenterall.leftMargin;
                            llpCenterall.height = 0;
                            llpCenterall.weight = 2;
                            llpBottom.height = 0;
                            llpBottom.weight = 1;

                            llpSkip.topMargin = AppCore.getInstance().getDisplay().dp2px(50);
                            rlpSkip.topMargin = AppCore.getInstance().getDisplay().dp2px(20);
                            ivpSkip.topMargin = AppCore.getInstance().getDisplay().dp2px(3);
                            rlpTContent.topMargin = AppCore.getInstance().getDisplay().dp2px(14);
                            llBottom.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            llpTAccept.width = AppCore.getInstance().getDisplay().dp2px(360);
                            llpTAccept.height = AppCore.getInstance().getDisplay().dp2px(43);
                            llpSkipa.topMargin = AppCore.getInstance().getDisplay().dp2px(30);
                        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // Landscape puts the parts side by side, so widths become 0 and
                            // weights 54 and 46 split the width instead.
                            llRoot.setOrientation(LinearLayout.HORIZONTAL);
                            llpPart1.width = 0;
                            llpPart1.height = LayoutParams.MATCH_PARENT;
                            llpPart1.weight = 54;
                            llPart1.setGravity(Gravity.CENTER);
                            llPart1.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(30));
                            llpPart2.width = 0;
                            llpPart2.height = LayoutParams.MATCH_PARENT;
                            llpPart2.weight = 46;
                            llPart2.setGravity(Gravity.CENTER);
                            llPart2.setPadding(0, AppCore.getInstance().getDisplay().dp2px(40), 0, AppCore.getInstance().getDisplay().dp2px(40));
                            llCenterall.setGravity(Gravity.CENTER);
                            llCenterall.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(50));

                            llpCenterall.leftMargin = activity.getResources().getDimensionPixelSize(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)) * 1;
                            llpCenterall.rightMargin = llpCenterall.leftMargin;
                            llpCenterall.height = LayoutParams.WRAP_CONTENT;
                            llpCenterall.weight = 0;
                            llpBottom.height = LayoutParams.WRAP_CONTENT;
                            llpBottom.weight = 0;
                            llpSkip.topMargin = AppCore.getInstance().getDisplay().dp2px(50);
                            rlpSkip.topMargin = AppCore.getInstance().getDisplay().dp2px(20);
                            ivpSkip.topMargin = AppCore.getInstance().getDisplay().dp2px(1);
                            rlpTContent.topMargin = AppCore.getInstance().getDisplay().dp2px(20);
                            llBottom.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            llpTAccept.width = AppCore.getInstance().getDisplay().dp2px(300);
                            llpTAccept.height = AppCore.getInstance().getDisplay().dp2px(43);
                            llpSkipa.topMargin = AppCore.getInstance().getDisplay().dp2px(30);
                        }

                        // Pad text sizes are given in dp and converted to pixels, so
                        // COMPLEX_UNIT_PX applies them unscaled.
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(17));

                        tvCheckConvert.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(16));

                        tvCheckShare.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(16));

                        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(15));

                        tvTAccept.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(21));

                        tvSkip.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(16));

                    } else {//手机
                        // Phones always stack the parts vertically with a 52 to 48 split and
                        // smaller fixed sizes for the texts and the accept button.
                        llRoot.setOrientation(LinearLayout.VERTICAL);
                        llpPart1.width = LayoutParams.MATCH_PARENT;
                        llpPart1.height = 0;
                        llpPart1.weight = 52;
                        llPart1.setGravity(Gravity.CENTER);
                        llpPart2.width = LayoutParams.MATCH_PARENT;
                        llpPart2.height = 0;
                        llpPart2.weight = 48;
                        llPart2.setGravity(Gravity.CENTER);
                        llPart2.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(30));

                        llpCenterall.leftMargin = activity.getResources().getDimensionPixelSize(AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone));
                        llpCenterall.rightMargin = llpCenterall.leftMargin;

                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(12));
                        llpSkip.topMargin = AppCore.getInstance().getDisplay().dp2px(15);
                        rlpSkip.topMargin = AppCore.getInstance().getDisplay().dp2px(8);
                        ivpSkip.topMargin = AppCore.getInstance().getDisplay().dp2px(1);
                        tvCheckConvert.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(11));

                        tvCheckShare.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(11));
                        rlpTContent.topMargin = AppCore.getInstance().getDisplay().dp2px(8);
                        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(11));

                        llBottom.setGravity(Gravity.CENTER);
                        llpTAccept.width = AppCore.getInstance().getDisplay().dp2px(230);
                        llpTAccept.height = AppCore.getInstance().getDisplay().dp2px(27);
                        tvTAccept.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(14));
                        llpSkipa.topMargin = AppCore.getInstance().getDisplay().dp2px(12);
                        tvSkip.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppCore.getInstance().getDisplay().dp2px(11));

                    }
                    // The layout parameter objects were changed in place; setting them back makes
                    // each view request a new layout.
                    llCenterall.setLayoutParams(llpCenterall);
                    tvTitle.setLayoutParams(llpTitle);
                    llCheck.setLayoutParams(llpSkip);
                    rlCheck.setLayoutParams(rlpSkip);
                    ivCheck.setLayoutParams(ivpSkip);
                    tvContent.setLayoutParams(rlpTContent);
                    llBottom.setLayoutParams(llpBottom);
                    tvTAccept.setLayoutParams(llpTAccept);
                    tvSkip.setLayoutParams(llpSkipa);


                    // On the beta last page the part of the title equal to the CPDF title string
                    // becomes a blue underlined link that opens ST_CPDFPolicyActivity with type
                    // "toCPDF". Example: if that string starts at index 10 and is 5 characters
                    // long, both spans cover 10 to 15, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text
                    // inserted at either edge out of the link.
                    String strSkip = activity.getResources().getString(pageTitleIds[i]);
                    String cpdffromskip = activity.getResources().getString(AppResource.getResourceId(AppResource.R2.string, "setting_cpdf_title", R.string.setting_cpdf_title));
                    SpannableString spandd = new SpannableString(strSkip);

                    if (strSkip.indexOf(cpdffromskip) >= 0) {
                        spandd.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(activity, ST_CPDFPolicyActivity.class);
                                intent.putExtra("type", "toCPDF");
                                activity.startActivity(intent);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(true);
                            }
                        }, strSkip.indexOf(cpdffromskip), strSkip.indexOf(cpdffromskip) + cpdffromskip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spandd.setSpan(new ForegroundColorSpan(activity.getResources().getColor(AppResource.getResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))), strSkip.indexOf(cpdffromskip), strSkip.indexOf(cpdffromskip) + cpdffromskip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // LinkMovementMethod is what lets a ClickableSpan respond to taps in a
                        // TextView.
                        tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
                        tvTitle.setText(spandd);
                    } else {
                        tvTitle.setText(activity.getResources().getString(pageTitleIds[i]));
                    }

                    // The content text is made one link over its whole length, opening the policy
                    // activity with type "toPolicy".
                    String strcpdfSKip = activity.getResources().getString(pageContentIds[i]);
                    SpannableString spandpSKip = new SpannableString(strcpdfSKip);
                    if (strcpdfSKip.indexOf(strcpdfSKip) >= 0) {
                        spandpSKip.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(activity, ST_CPDFPolicyActivity.class);
                                intent.putExtra("type", "toPolicy");
                                activity.startActivity(intent);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(true);
                            }
                        }, 0, strcpdfSKip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spandpSKip.setSpan(new ForegroundColorSpan(activity.getResources().getColor(AppResource.getResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))), 0, strcpdfSKip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                        tvContent.setText(spandpSKip);
                    } else {
                        tvContent.setText(strcpdfSKip);
                    }

                    // The skip text is styled as an underlined blue link whose span onClick does
                    // nothing; the skip action itself is the tvSkip listener set in
                    // showSplashPages.
                    String seipSkip = activity.getResources().getString(AppResource.getResourceId(AppResource.R2.string, "splash_vp_item_last_skip", R.string.splash_vp_item_last_skip));
                    SpannableString seipSkipshuang = new SpannableString(seipSkip);
                    if (seipSkip.indexOf(seipSkip) >= 0) {
                        seipSkipshuang.setSpan(new ClickableSpan() {

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(true);
                            }

                            @Override
                            public void onClick(View widget) {
                            }
                        }, 0, seipSkip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        seipSkipshuang.setSpan(new ForegroundColorSpan(activity.getResources().getColor(AppResource.getResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))), 0, seipSkip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        tvSkip.setMovementMethod(LinkMovementMethod.getInstance());
                        tvSkip.setText(seipSkipshuang);
                    } else {
                        tvSkip.setText(seipSkip);
                    }

                } else {
                    // Non-beta last page: no weights; spacing comes from top margins that differ
                    // between pad portrait, pad landscape and phone, and the enter button gets a
                    // fixed size in dp.
                    ivPage = (ImageView) pagerViewItem.findViewById(R.id.starting_vp_item_last_pic);
                    TextView tvTitle = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_title);
                    TextView tvContent = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_content);
                    LinearLayout llRoot = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_last_topall);
                    LinearLayout llCheck = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_last_ll_check);
                    TextView tvCheck = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_tv_check);
                    LinearLayout llIn = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_last_ll_in);
                    TextView tvIn = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_last_tv_in);

                    LayoutParams llpImage = (LinearLayout.LayoutParams) ivPage.getLayoutParams();
                    LayoutParams llpTitle = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                    LayoutParams llpContent = (LinearLayout.LayoutParams) tvContent.getLayoutParams();
                    LayoutParams llpCheck = (LinearLayout.LayoutParams) llCheck.getLayoutParams();
                    LayoutParams llpIn = (LinearLayout.LayoutParams) llIn.getLayoutParams();

                    if (AppCore.getInstance().getDisplay().isPad()) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            llRoot.setGravity(Gravity.CENTER_HORIZONTAL);
                            llpImage.topMargin = AppCore.getInstance().getDisplay().dp2px(164);
                            llpTitle.topMargin = AppCore.getInstance().getDisplay().dp2px(88f);
                            llpContent.topMargin = AppCore.getInstance().getDisplay().dp2px(24);
                            // setLineSpacing adds the given pixels between lines with a multiplier
                            // of 1.0.
                            tvContent.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(13), 1.0f);
                            llpCheck.topMargin = AppCore.getInstance().getDisplay().dp2px(49);
                            tvCheck.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(16), 1.0f);
                            llpIn.bottomMargin = AppCore.getInstance().getDisplay().dp2px(83);
                        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            llRoot.setGravity(Gravity.CENTER);
                            llpImage.topMargin = AppCore.getInstance().getDisplay().dp2px(0f);
                            llpTitle.topMargin = AppCore.getInstance().getDisplay().dp2px(40f);
                            llpContent.topMargin = AppCore.getInstance().getDisplay().dp2px(23f);
                            tvContent.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(10), 1.0f);
                            llpCheck.topMargin = AppCore.getInstance().getDisplay().dp2px(39);
                            tvCheck.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(10), 1.0f);
                            llpIn.bottomMargin = AppCore.getInstance().getDisplay().dp2px(70);
                        }
                        tvCheck.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                        tvIn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
                        llpIn.width = AppCore.getInstance().getDisplay().dp2px(244);
                        llpIn.height = AppCore.getInstance().getDisplay().dp2px(54);
                    } else {
                        llRoot.setGravity(Gravity.CENTER);
                        llpImage.topMargin = AppCore.getInstance().getDisplay().dp2px(0f);
                        llpTitle.topMargin = AppCore.getInstance().getDisplay().dp2px(56f);
                        llpContent.topMargin = AppCore.getInstance().getDisplay().dp2px(16f);
                        tvContent.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(5), 1.0f);
                        llpCheck.topMargin = AppCore.getInstance().getDisplay().dp2px(35);
                        tvCheck.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(5), 1.0f);
                        // Phone check and content texts use the body text dimension in pixels, the
                        // title uses the title dimension.
                        tvCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_body1", R.dimen.ux_text_height_body1)));
                        tvIn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                        llpIn.width = AppCore.getInstance().getDisplay().dp2px(162f);
                        llpIn.height = AppCore.getInstance().getDisplay().dp2px(36f);
                        llpIn.bottomMargin = AppCore.getInstance().getDisplay().dp2px(60f);
                    }
                    ivPage.setLayoutParams(llpImage);
                    tvTitle.setLayoutParams(llpTitle);
                    tvContent.setLayoutParams(llpContent);
                    tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity
                            .getResources()
                            .getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_body1", R.dimen.ux_text_height_body1)));
                    llCheck.setLayoutParams(llpCheck);
                    llIn.setLayoutParams(llpIn);

                    // The image set here is set again by the block after this branch.
                    if (AppCore.getInstance().getDisplay().isPad()) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            ivPage.setImageResource(padPortraitImageIds[i]);
                        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            ivPage.setImageResource(padLandscapeImageIds[i]);
                        }
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
                        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                    } else {
                        ivPage.setImageResource(pageImageIds[i]);
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title)));
                    }

                    tvTitle.setText(activity.getResources().getString(pageTitleIds[i]));

                    // In the non-beta content text only the terms-of-service substring becomes a
                    // link, blue and not underlined, opening the policy activity with type
                    // "toTermsOfService"; when the substring is absent the plain text is set.
                    String strT = activity.getResources().getString(pageContentIds[i]);
                    String termofseve = activity.getResources().getString(AppResource.getResourceId(AppResource.R2.string, "splash_vp_item_last_terms_of_service", R.string.splash_vp_item_last_terms_of_service));
                    SpannableString sp = new SpannableString(strT);
                    if (strT.indexOf(termofseve) >= 0) {
                        sp.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(activity, ST_CPDFPolicyActivity.class);
                                intent.putExtra("type", "toTermsOfService");
                                activity.startActivity(intent);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }
                        }, strT.indexOf(termofseve), strT.indexOf(termofseve) + termofseve.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sp.setSpan(
                                new ForegroundColorSpan(activity.getResources().getColor(
                                        AppResource.getResourceId(AppResource.R2.color, "ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff))), strT.indexOf(termofseve), strT.indexOf(termofseve)
                                        + termofseve.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                        tvContent.setText(sp);
                    } else {
                        tvContent.setText(strT);
                    }
                }
            } else {
                // Beta pages before the last: in pad portrait and pad landscape the first page's
                // picture part gets 20 dp of top padding; titles sit 114 dp below their part in
                // pad portrait, 221 dp in pad landscape and 79 dp on phones.
                if (AppConfig.IS_BETA) {
                    LinearLayout llRoot = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_ll_root);
                    LinearLayout llPart1 = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_ll_part1);
                    LinearLayout.LayoutParams llpPart1 = (LinearLayout.LayoutParams) llPart1.getLayoutParams();
                    LinearLayout llPart2 = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_ll_part2);
                    LinearLayout.LayoutParams llpPart2 = (LinearLayout.LayoutParams) llPart2.getLayoutParams();
                    ivPage = (ImageView) pagerViewItem.findViewById(R.id.starting_vp_item_first_pic);
                    TextView tvTitle = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_first_title);
                    TextView tvContent = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_first_content);

                    LinearLayout.LayoutParams llpPic = (LinearLayout.LayoutParams) ivPage.getLayoutParams();
                    LinearLayout.LayoutParams llpTitle = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                    LinearLayout.LayoutParams rlpContent = (LinearLayout.LayoutParams) tvContent.getLayoutParams();
                    if (AppCore.getInstance().getDisplay().isPad()) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            llRoot.setOrientation(LinearLayout.VERTICAL);
                            llpPart1.width = LayoutParams.MATCH_PARENT;
                            llpPart1.height = 0;
                            llpPart1.weight = 52;
                            if (i == 0) {
                                llPart1.setPadding(0, AppCore.getInstance().getDisplay().dp2px(20), 0, 0);
                                llPart1.setGravity(Gravity.CENTER);
                                llpPic.bottomMargin = 0;
                            } else {
                                llPart1.setGravity(Gravity.CENTER);
                                llpPic.bottomMargin = 0;
                            }
                            llpPic.topMargin = 0;

                            llpPart2.width = LayoutParams.MATCH_PARENT;
                            llpPart2.height = 0;
                            llpPart2.weight = 48;
                        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            llRoot.setOrientation(LinearLayout.HORIZONTAL);
                            llpPart1.width = 0;
                            llpPart1.height = LayoutParams.MATCH_PARENT;
                            llpPart1.weight = 54;

                            if (i == 0 && AppCore.getInstance().getDisplay().isPad()) {
                                llPart1.setPadding(0, AppCore.getInstance().getDisplay().dp2px(20), 0, 0);
                                llPart1.setGravity(Gravity.CENTER);
                                llpPic.topMargin = 0;
                            } else {
                                llPart1.setGravity(Gravity.CENTER);
                                llpPic.topMargin = 0;
                            }
                            llpPic.bottomMargin = 0;
                            llpPart2.width = 0;
                            llpPart2.height = LayoutParams.MATCH_PARENT;
                            llpPart2.weight = 46;
                        }
                    } else {
                        llRoot.setOrientation(LinearLayout.VERTICAL);
                        llpPart1.width = LayoutParams.MATCH_PARENT;
                        llpPart1.height = 0;
                        llpPart1.weight = 52;
                        llPart1.setGravity(Gravity.CENTER);
                        llpPic.bottomMargin = 0;
                        llpPic.topMargin = 0;
                        llpPart2.width = LayoutParams.MATCH_PARENT;
                        llpPart2.height = 0;
                        llpPart2.weight = 48;
                    }
                    llPart1.setLayoutParams(llpPart1);
                    llPart2.setLayoutParams(llpPart2);

                    if (AppCore.getInstance().getDisplay().isPad()) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            llpTitle.topMargin = AppCore.getInstance().getDisplay().dp2px(114);
                            rlpContent.topMargin = AppCore.getInstance().getDisplay().dp2px(22);
                        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            llpTitle.topMargin = AppCore.getInstance().getDisplay().dp2px(221);
                            rlpContent.topMargin = AppCore.getInstance().getDisplay().dp2px(28);
                        }
                        tvContent.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(10), 1.0f);
                        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
                    } else {//手机
                        llpTitle.topMargin = AppCore.getInstance().getDisplay().dp2px(79);
                        rlpContent.topMargin = AppCore.getInstance().getDisplay().dp2px(16);
                        tvContent.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(5), 1.0f);
                        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title)));
                    }
                    tvTitle.setLayoutParams(llpTitle);

                    tvContent.setText(activity.getResources().getString(pageContentIds[i]));
                    // Content text is centred for Korean on the first two pages and left-aligned
                    // otherwise.
                    if ((i == 0 || i == 1) && "ko".equals(activity.getResources().getConfiguration().locale.getLanguage())) {
                        rlpContent.gravity = Gravity.CENTER;
                    } else {
                        rlpContent.gravity = Gravity.LEFT;
                    }
                    tvContent.setLayoutParams(rlpContent);

                    tvTitle.setText(activity.getResources().getString(pageTitleIds[i]));
                } else {
                    // Non-beta pages before the last: same weights, but the first page's picture
                    // sits at the bottom of its part with 6 dp below it in pad portrait and 165 dp
                    // from the top in pad landscape.
                    ivPage = (ImageView) pagerViewItem.findViewById(R.id.starting_vp_item_first_pic);
                    TextView tvTitle = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_first_title);
                    TextView tvContent = (TextView) pagerViewItem.findViewById(R.id.starting_vp_item_first_content);

                    LinearLayout.LayoutParams llpPic = (LinearLayout.LayoutParams) ivPage.getLayoutParams();
                    LinearLayout.LayoutParams llpTitle = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                    LinearLayout.LayoutParams rlpContent = (LinearLayout.LayoutParams) tvContent.getLayoutParams();
                    LinearLayout llRoot = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_ll_root);
                    LinearLayout llPart1 = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_ll_part1);
                    LinearLayout.LayoutParams llpPart1 = (LinearLayout.LayoutParams) llPart1.getLayoutParams();
                    LinearLayout llPart2 = (LinearLayout) pagerViewItem.findViewById(R.id.starting_vp_item_ll_part2);
                    LinearLayout.LayoutParams llpPart2 = (LinearLayout.LayoutParams) llPart2.getLayoutParams();
                    if (AppCore.getInstance().getDisplay().isPad()) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            llRoot.setOrientation(LinearLayout.VERTICAL);
                            llpPart1.width = LayoutParams.MATCH_PARENT;
                            llpPart1.height = 0;
                            llpPart1.weight = 52;
                            if (i == 0) {
                                llPart1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                                llpPic.bottomMargin = AppCore.getInstance().getDisplay().dp2px(6);
                            } else {
                                llPart1.setGravity(Gravity.CENTER);
                                llpPic.bottomMargin = 0;
                            }
                            llpPic.topMargin = 0;

                            llpPart2.width = LayoutParams.MATCH_PARENT;
                            llpPart2.height = 0;
                            llpPart2.weight = 48;
                        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            llRoot.setOrientation(LinearLayout.HORIZONTAL);
                            llpPart1.width = 0;
                            llpPart1.height = LayoutParams.MATCH_PARENT;
                            llpPart1.weight = 54;

                            if (i == 0 && AppCore.getInstance().getDisplay().isPad()) {
                                llPart1.setGravity(Gravity.CENTER_HORIZONTAL);
                                llpPic.topMargin = AppCore.getInstance().getDisplay().dp2px(165);
                            } else {
                                llPart1.setGravity(Gravity.CENTER);
                                llpPic.topMargin = 0;
                            }
                            llpPic.bottomMargin = 0;
                            llpPart2.width = 0;
                            llpPart2.height = LayoutParams.MATCH_PARENT;
                            llpPart2.weight = 46;
                        }
                    } else {
                        llRoot.setOrientation(LinearLayout.VERTICAL);
                        llpPart1.width = LayoutParams.MATCH_PARENT;
                        llpPart1.height = 0;
                        llpPart1.weight = 52;
                        llPart1.setGravity(Gravity.CENTER);
                        llpPic.bottomMargin = 0;
                        llpPic.topMargin = 0;
                        llpPart2.width = LayoutParams.MATCH_PARENT;
                        llpPart2.height = 0;
                        llpPart2.weight = 48;
                    }
                    llPart1.setLayoutParams(llpPart1);
                    llPart2.setLayoutParams(llpPart2);
                    // Unlike the beta branch, the picture's layout parameters are applied here, so
                    // its margins take effect.
                    ivPage.setLayoutParams(llpPic);

                    if (AppCore.getInstance().getDisplay().isPad()) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            llpTitle.topMargin = AppCore.getInstance().getDisplay().dp2px(114);
                            rlpContent.topMargin = AppCore.getInstance().getDisplay().dp2px(22);
                        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            llpTitle.topMargin = AppCore.getInstance().getDisplay().dp2px(221);
                            rlpContent.topMargin = AppCore.getInstance().getDisplay().dp2px(28);
                        }
                        tvContent.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(10), 1.0f);
                    } else {//手机
                        llpTitle.topMargin = AppCore.getInstance().getDisplay().dp2px(79);
                        rlpContent.topMargin = AppCore.getInstance().getDisplay().dp2px(16);
                        tvContent.setLineSpacing(AppCore.getInstance().getDisplay().dp2px(5), 1.0f);
                        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
                    }
                    tvTitle.setLayoutParams(llpTitle);
                    if ((i == 0 || i == 1) && "ko".equals(activity.getResources().getConfiguration().locale.getLanguage())) {
                        rlpContent.gravity = Gravity.CENTER;
                    } else {
                        rlpContent.gravity = Gravity.LEFT;
                    }
                    tvContent.setLayoutParams(rlpContent);

                    if (AppCore.getInstance().getDisplay().isPad()) {
                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            ivPage.setImageResource(padPortraitImageIds[i]);
                        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            ivPage.setImageResource(padLandscapeImageIds[i]);
                        }
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
                        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                    } else {
                        ivPage.setImageResource(pageImageIds[i]);
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title)));
                    }
                    tvTitle.setText(activity.getResources().getString(pageTitleIds[i]));

                    tvContent.setText(activity.getResources().getString(pageContentIds[i]));
                }

            }

            // Runs for every page after its branch, so this image choice is the one that stays. On
            // a pad whose configuration reports neither portrait nor landscape the image is left
            // as it was.
            if (AppCore.getInstance().getDisplay().isPad()) {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ivPage.setImageResource(padPortraitImageIds[i]);
                } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ivPage.setImageResource(padLandscapeImageIds[i]);
                }
            } else {
                ivPage.setImageResource(pageImageIds[i]);
            }
        }
        // Dots are laid out once, after all pages.
        layoutDots(activity);
    }

    /**
     * SDK callback when the splash ad closes: the overlay is removed and the ad marked finished.
     */
    @Override
    public void onADDismissed() {//关闭开屏广告
        Log.i("splash_ssc_ad", "去除结束2483");
        hideSplash(true);
    }

    /**
     * SDK callback when no ad can be shown: clears the stored ad date and ends the overlay as
     * finished. The catch repeats those steps if reading the error message throws, for example
     * when arg0 is null.
     */
    @Override
    public void onNoAD(AdError arg0) {
        try {
            AppCore.getInstance().getAppInfoPrefs().setAdDate("");
            Log.i("splash_ssc_ad", "去除结束2492" + arg0.getErrorMsg());
            hideSplash(true);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦16！！！" + getClass() + e.getMessage());
            AppCore.getInstance().getAppInfoPrefs().setAdDate("");
            Log.i("splash_ssc_ad", "去除结束2497");
            hideSplash(true);
        }
    }

    /**
     * Only counts a show event; the overlay stays until a dismiss, click, no-ad or final tick
     * callback.
     */
    @Override
    public void onADPresent() {
        try {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "AD_TENCENT_SHOW");
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦17！！！" + getClass() + e.getMessage());
        }
    }

    /**
     * A click counts an event and ends the overlay as finished; the catch ends it too when
     * counting throws.
     */
    @Override
    public void onADClicked() {
        try {
            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "AD_TENCENT_CLICK");
            Log.i("splash_ssc_ad", "去除结束2520");
            hideSplash(true);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦18！！！" + getClass() + e.getMessage());
            Log.i("splash_ssc_ad", "去除结束2523");
            hideSplash(true);
        }

    }

    /**
     * Called by the SDK with the remaining time; the skip text is set again on every tick, and a
     * value of 0 or less ends the overlay as finished.
     */
    @Override
    public void onADTick(long arg0) {
        adTimeText.setText("VIP去广告");
        if (arg0 <= 0) {
            LogUtil.log("jingdong", "时间到了");
            Log.i("splash_ssc_ad", "去除结束2535");
            hideSplash(true);
        }
    }

    @Override
    public void onADExposure() {
    }

    /**
     * Detaches adRootView from whichever container holds it and restores that container: the
     * toolbars for the document viewer, the bars for the main frame. Nothing is detached when the
     * main frame has no content view. The view fields are nulled and, when isADEnd is true,
     * settings record that the splash ad finished; last the home activity leaves fullscreen. An
     * exception from any lookup is logged and skips the remaining steps.
     */
    private void hideSplash(boolean isADEnd) {

        try {
            if (AppCore.getInstance().getHomeModule().getMainFrame().getContentView() != null) {
                // indexOfChild returns -1 for a view that is not a child, including null, so
                // repeated calls are harmless and only the container that really holds the overlay
                // is changed.
                if (((ViewGroup) AppCore.getInstance().getReadModule().getDocViewer().getRootView()).indexOfChild(adRootView) >= 0) {
                    AppCore.getInstance().getReadModule().getDocViewer().showToolbars();
                    ((ViewGroup) AppCore.getInstance().getReadModule().getDocViewer().getRootView()).removeView(adRootView);
                }
                if (AppCore.getInstance().getHomeModule().getMainFrame().getContentView().indexOfChild(adRootView) >= 0) {
                    AppCore.getInstance().getHomeModule().getMainFrame().getContentView()
                            .removeView(adRootView);
                    AppCore.getInstance().getHomeModule().getMainFrame().setBarsVisible(true);
                }
                // Nulling adRootView makes the listeners that check it, such as the back-key and
                // resume handlers, treat the overlay as gone.
                titleView = null;
                topLayout = null;
                bottomLayout = null;
                adRootView = null;
                if (isADEnd) {
                    AppCore.getInstance().getSettings().setSplashAdFinished(true);
                }
            }
            // Fullscreen is cleared on the home activity even when the overlay was on a reader.
            if (AppCore.getInstance().getHomeModule().getActivity() != null && AppCore.getInstance().getHomeModule().getActivity().getWindow() != null) {
                AppCore.getInstance().getHomeModule().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦19！！！" + getClass() + e.getMessage());
        }

    }

    /**
     * Opens the VIP web page with a fixed source parameter appended to the URL from
     * ApiUtil.getVipUrl() and the web view header shown.
     */
    private void openVipWebPage(Activity activity) {
        Intent intent = new Intent(activity, WebViewVipActivity.class);
        intent.putExtra("UMENG_URL", ApiUtil.getVipUrl() + "&MD=adkp");
        intent.putExtra("WEBVIEW_SHOW_HEAD", true);
        activity.startActivity(intent);
    }


    /**
     * Used by both skip handlers for guests: sets the app's PDF mode to 2 and starts
     * VipLoginActivity.
     */
    private void openVipLogin(Activity activity) {
        AppCore.getInstance().setPdfMode(2);
        Intent intent = new Intent(activity, VipLoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Holds the tip only between reading it from the message and passing it to the account; it is
     * emptied right after.
     */
    private String vipToken = "";

    /**
     * Starts an asynchronous VIP rights check. The Handler is created without a Looper argument,
     * so it binds to the calling thread's Looper and this must run on a thread that has one, such
     * as the main thread. Code 10000 marks the account verified, stores the tip and removes the
     * overlay with no countdown; 10001 marks it unverified with the not-VIP tip and starts the
     * countdown; 10002 only starts the countdown; other codes are ignored.
     */
    public void checkVipStatus() {
        Log.i("ssc_vip", "VIP会员鉴权中...");
        VipManager.getInstance().checkVipRights(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10000:
                        // the tip set here is the end date of the VIP rights that the answer carries
                        vipToken = msg.getData().getString("expire_time", "");
                        AppCore.getInstance().getConnectAccount().setVipTip(vipToken);
                        vipToken = "";
                        AppCore.getInstance().getConnectAccount().setVipVerified(true);
                        Log.i("splash_ssc_ad", "去除结束2619");
                        hideSplash(false);
                        break;
                    case 10001:
                        AppCore.getInstance().getConnectAccount().setVipVerified(false);
                        AppCore.getInstance()
                                .getConnectAccount()
                                .setVipTip(AppCore.getInstance().getAppContext().getResources()
                                        .getString(R.string.string_zaltero_not_vip_tip));
                        // The countdown runs on currentActivity, the activity the lifecycle
                        // listener stored last, not necessarily the one showAd used.
                        startCountdown(currentActivity);
                        break;
                    case 10002:
                        String message = (String) msg.obj;
                        startCountdown(currentActivity);
                        break;
                    default:
                        break;
                }
            }
        }, "");
    }

    @Override
    public String getName() {
        return "SplashScreen";
    }
}
