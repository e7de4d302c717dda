/*
 * Provides a home-screen module that shows a mobile web page inside the app's home frame, and
 * registers with the home module only when the device locale's country code is CN. loadHomeModule
 * builds the blue toolbar and the web view, restores the last visited address from preferences,
 * and hooks back-key handling. The page-start callback keeps lastUrl current and onWillDestroy
 * writes it back, so the next load resumes there. A stored new-version flag starts true and is
 * cleared when the module is activated or its button is clicked.
 */
package com.ralderia.home.migu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.home.HomeModule;
import com.ralderia.home.view.HM_WebView;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.toolbar.imp.TB_CustomBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.readdle.PDFExpert5.R;

public class MiguModule implements AppModule, HomeModule {
    /**
     * Preference file and keys that hold the last visited address and the new-version flag.
     */
    private final String prefsName = "zaltero_migu";
    private final String urlKey = "zaltero_migu_url";
    private final String newVersionKey = "zaltero_new_version";

    private final String homeUrl = "http://wap.cmread.com/r/p/index.jsp?cm=M30Q0003&vt=3";

    private HM_WebView webView;
    private TextView titleView;
    private TB_DefaultBar toolbar;
    /**
     * Null until a stored address is read or a page starts loading; onWillDestroy saves it only
     * when set.
     */
    private String lastUrl;
    private ActivityListener moduleListener;

    public MiguModule() {
    }

    @Override
    public boolean loadModule() {
        // Only devices whose locale country code is CN register the module; elsewhere loadModule
        // returns false without touching the home module.
        boolean load = "CN".equals(AppCore.getInstance().getAppContext().getResources().getConfiguration().locale.getCountry());
        if (load) {
            return AppCore.getInstance().getHomeModule().addModule(this);
        }
        return false;
    }

    @Override
    public boolean unloadModule() {
        return AppCore.getInstance().getHomeModule().removeModule(this);
    }

    @Override
    public View getTopToolbar(Context context) {
        // The toolbar exists only after loadHomeModule, so before that this returns null, as
        // getContentView does for the web view.
        if (this.toolbar != null) {
            return this.toolbar.getContentView();
        }
        return null;
    }

    @Override
    public View getContentView(Context context) {
        return this.webView;
    }

    @Override
    public boolean isNewVersion() {
        // Defaults to true, so the module counts as new until onActivated or onMiguButtonClick
        // stores false.
        return AppCore.getInstance().getPreferences().getSetting(this.prefsName, this.newVersionKey, true);
    }

    @Override
    public void loadHomeModule(Context context) {
        RelativeLayout backLayout = new RelativeLayout(AppCore.getInstance().getHomeModule().getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backLayout.setLayoutParams(params);
        backLayout.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));
        backLayout.setGravity(Gravity.CENTER_VERTICAL);

        titleView = new TextView(AppCore.getInstance().getHomeModule().getActivity());
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.migu_toggle);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // This margin is set directly in pixels, unlike the sizes converted through the display
        // elsewhere.
        params.leftMargin = 54;
        titleView.setLayoutParams(params);
        titleView.setTextColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_white));
        titleView.setSingleLine();
        titleView.setText(R.string.migu_navi_item);
        // Takes a dimension in pixels, resolved through AppResource with the R.dimen value as
        // fallback, converts it with toDp, and passes it to setTextSize, which reads a bare number
        // as scaled pixels.
        titleView.setTextSize(AppCore.getInstance().getDisplay().toDp(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
        titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        backLayout.addView(titleView);

        this.toolbar = new TB_CustomBar(AppCore.getInstance().getHomeModule().getActivity());
        this.toolbar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));
        this.toolbar.setCustomView(backLayout);

        this.webView = new HM_WebView(AppCore.getInstance().getHomeModule().getActivity(), AppCore.getInstance().getDisplay().isPhone());
        this.webView.setLoadWebListener(new HM_WebView.IWebViewEventListener() {
            @Override
            public void onPageStarted(String url) {
                // Recording each page start keeps lastUrl on the most recent page for
                // onWillDestroy to persist.
                MiguModule.this.lastUrl = url;
            }

            // The page can show or hide the home frame's tab bar through these two callbacks.
            @Override
            public void onToolbarShow() {
                AppCore.getInstance().getHomeModule().getHomeFrame().showTabBar();
            }

            @Override
            public void onToolbarHide() {
                AppCore.getInstance().getHomeModule().getHomeFrame().hideTabBar();
            }
        });
        this.webView.setHomeUrl(this.homeUrl);
        // A null stored address means nothing was saved yet, so the home page loads; otherwise
        // browsing resumes at the saved page.
        this.lastUrl = AppCore.getInstance().getPreferences().getSetting(this.prefsName, this.urlKey, null);
        if (this.lastUrl == null) {
            this.webView.loadUrl(this.homeUrl);
        } else {
            this.webView.loadUrl(this.lastUrl);
        }

        // The listener is kept in moduleListener; it reacts only to the back key and leaves the
        // other activity events empty.
        AppCore.getInstance().getHomeModule().addActivityListener(this.moduleListener = new DefaultActivityListener() {
            @Override
            public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
                // Back presses are consumed only while this module is the current one and the web
                // view has history; in every other case false leaves the key to other handling.
                if (AppCore.getInstance().getHomeModule().getCurrentModule().equals(MiguModule.this)) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (MiguModule.this.webView.canGoBack()) {
                            MiguModule.this.webView.goBack();
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                return false;
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            }

            @Override
            public void onConfigurationChanged(Activity activity, Configuration configuration) {
            }

            @Override
            public void onLanguageChanged(Activity activity) {
            }

            @Override
            public boolean onPrepareOptionsMenu(Activity activity) {
                return false;
            }

            @Override
            public void onUserInteraction(Activity activity) {
            }
        });
    }

    @Override
    public void unloadHomeModule(Context context) {
    }

    @Override
    public void onActivated() {
        AppCore.getInstance().getPreferences().setSetting(this.prefsName, this.newVersionKey, false);
    }

    @Override
    public void onDeactivated() {
        // When this module stops being the active one, the tab bar that the page may have hidden
        // comes back.
        AppCore.getInstance().getHomeModule().getHomeFrame().showTabBar();
    }

    @Override
    public boolean onWillDestroy() {
        // Returns false whether or not an address was saved.
        if (this.lastUrl != null) {
            AppCore.getInstance().getPreferences().setSetting(this.prefsName, this.urlKey, this.lastUrl);
        }
        return false;
    }

    public void onMiguButtonClick() {
        // Clears the new-version flag, records a statistics event, then makes this module the
        // active one in the home module; show does the same.
        AppCore.getInstance().getPreferences().setSetting(this.prefsName, this.newVersionKey, false);
        Statistics.getInstance().logEvent(AppCore.getInstance().getAppContext(), "MIGU_BUTTON");
        AppCore.getInstance().getHomeModule().setActiveModule(this);
    }

    public void show() {
        onMiguButtonClick();
    }

    @Override
    public String getName() {
        return "migu";
    }

    @Override
    public String getTag() {
        return "HM_MIGU";
    }
}
