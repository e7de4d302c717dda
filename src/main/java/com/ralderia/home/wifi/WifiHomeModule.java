/*
 * Provides the Wi-Fi home screen: a start/stop button that launches or stops the
 * HM_WIFIHTTPService service, a label showing the address to browse, and a blue title toolbar with
 * a back button. loadHomeModule builds the layout once and registers a key listener, so it must
 * run before getContentView returns anything but null; unloadHomeModule removes that same
 * listener. The started/stopped state is persisted through WifiServicePrefs. The click handler
 * reads that flag to decide which way to toggle and writes it after each change, and updateButtons
 * and updateIpText redraw the views from the same flag.
 */
package com.ralderia.home.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.home.HomeModule;
import com.ralderia.home.application.ApplicationModule;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

public class WifiHomeModule implements AppModule, HomeModule {
    private TB_DefaultBar topToolbar;
    private ToolbarItem titleText, backButton;
    private Context context;
    private View contentView;
    /**
     * Kept so unloadHomeModule can unregister exactly the instance that loadHomeModule registered.
     */
    private ActivityListener homeListener;
    private boolean initialized = false;

    private void buildContentView() {
        // The context is refreshed from the home module on every call, even when the layout
        // already exists.
        context = AppCore.getInstance().getHomeModule().getContext();

        // The layout is inflated only once; later calls leave the existing view, its click
        // listener and its displayed state untouched.
        if (contentView == null) {
            // Tablets and phones get separate layouts, and both must contain the wifibtnStartStop,
            // wifiinfo, wifiip and wifi_signal views looked up below.
            if (AppCore.getInstance().getDisplay().isPad())
                contentView = View.inflate(context, R.layout._30500_wifi_main_pad, null);
            else
                contentView = View.inflate(context, R.layout._30500_wifi_main_phone, null);

            ((TextView) contentView.findViewById(R.id.wifibtnStartStop)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent serverService = new Intent(context, HM_WIFIHTTPService.class);

                    // The persisted flag, not a query of the running service, picks the branch, so
                    // the flag has to be updated on every start and stop.
                    if (WifiServicePrefs.isServiceStarted(context)) {
                        // Stop server.
                        context.stopService(serverService);
                        WifiServicePrefs.setServiceStarted(context, false);
                        updateButtons(false);
                        updateIpText(false);
                    } else {
                        // The server is started only while the Wi-Fi network reports connected; a
                        // missing Wi-Fi NetworkInfo counts as disconnected, shows a toast and
                        // leaves the flag false.
                        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo ni = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                        if ((ni == null) || (ni != null && !ni.isConnected())) {
                            // Wifi is not connected.
                            AppCore.getInstance().getToast().showToast(context.getString(R.string.fm_wifi_disconnecttips));
                        } else {
                            // Start server.
                            context.startService(serverService);
                            // The flag is written before the views are redrawn, mirroring the stop
                            // branch.
                            WifiServicePrefs.setServiceStarted(context, true);
                            updateButtons(true);
                            updateIpText(true);
                        }
                    }
                }
            });

            linkifyInfoText();

            // On first build the flag is forced to false and the views show the stopped state, so
            // a flag left true earlier cannot make the first click take the stop branch.
            WifiServicePrefs.setServiceStarted(context, false);
            updateIpText(false);
            updateButtons(false);
        }
    }

    private void linkifyInfoText() {
        TextView infoText = (TextView) contentView.findViewById(R.id.wifiinfo);
        Linkify.addLinks(infoText, Linkify.ALL);
    }

    private void updateIpText(boolean status) {
        TextView wifiIp = (TextView) contentView.findViewById(R.id.wifiip);

        String ip = context.getString(R.string.fm_wifi_notrunning);

        if (status) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            ip = "http://" + WifiNetUtils.getLocalIpAddress(context) + ":" + prefs.getString("prefServerPort", "8080");
        }
        wifiIp.setText(ip);
    }

    /**
     * The single started flag selects the button caption, the button background and the signal
     * icon together, so all three always show the same state.
     */
    private void updateButtons(boolean started) {
        ((TextView) contentView.findViewById(R.id.wifibtnStartStop)).setText(context.getString(started ? R.string.fm_wifi_stop_caption : R.string.fm_wifi_start_caption));
        ((TextView) contentView.findViewById(R.id.wifibtnStartStop)).setBackgroundResource(started ? R.drawable._30500_wifi_stop_btn : R.drawable._30500_wifi_start_btn);

        ((ImageView) contentView.findViewById(R.id.wifi_signal)).setBackgroundResource(started ? R.drawable._30500_wifi_sig_open : R.drawable._30500_wifi_sig_close);
    }

    @Override
    public boolean loadModule() {
        // Registering with the home module is the whole load step, and its boolean result is
        // passed straight back.
        return AppCore.getInstance().getHomeModule().registerHomeModule(this);
    }

    @Override
    public boolean unloadModule() {
        return AppCore.getInstance().getHomeModule().unregisterHomeModule(this);
    }

    @Override
    public View getTopToolbar(Context context) {
        // The back button and toolbar are built lazily on the first call and reused afterwards;
        // both use the application context, not the context argument.
        if (backButton == null) {
            backButton = new ToolbarItem(AppCore.getInstance().getAppContext());
            backButton.setImageResource(R.drawable._30500_cloud_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ApplicationModule) AppCore.getInstance().findModule("application")).backToHome();
                }
            });
        }
        if (topToolbar == null) {
            topToolbar = new TB_DefaultBar(AppCore.getInstance().getAppContext());
            topToolbar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));

            titleText = new ToolbarItem(AppCore.getInstance().getAppContext());

            // The back button and the title are both placed at the left-top position, the back
            // button first.
            topToolbar.addView(backButton, ITB_BaseBar.TB_Position.Position_LT);

            titleText.setText(AppCore.getInstance().getAppContext().getString(R.string.hm_bottom_wifi));
            titleText.setTextColor(Color.WHITE);
            // The title dimension is looked up by name through AppResource with
            // R.dimen.ux_text_height_title as fallback, then converted from pixels to dp for the
            // text size.
            titleText.setTextSize(AppCore.getInstance().getDisplay().px2dp(
                    AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(
                            AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_title",R.dimen.ux_text_height_title))));
            topToolbar.addView(titleText, ITB_BaseBar.TB_Position.Position_LT);
        }
        return topToolbar.getContentView();
    }

    @Override
    public View getContentView(Context context) {
        return contentView;
    }

    @Override
    public boolean isNewVersion() {
        return false;
    }

    @Override
    public void loadHomeModule(Context context) {
        buildContentView();

        // Only onKeyDown does any work; the other callbacks are empty overrides.
        homeListener = new DefaultActivityListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            }

            @Override
            public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            	// Back is consumed only while this module is the current home module; returning
            	// false otherwise lets the key reach other handlers.
            	if(AppCore.getInstance().getHomeModule().getCurrentHomeModule().equals(WifiHomeModule.this) && keyCode == KeyEvent.KEYCODE_BACK) {
                    AppCore.getInstance().getHomeModule().goBack();
                    return true;
               }
                return false;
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

            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            }
        };
        AppCore.getInstance().getHomeModule().registerActivityListener(homeListener);
    }

    @Override
    public void unloadHomeModule(Context context) {
        AppCore.getInstance().getHomeModule().unregisterActivityListener(homeListener);
    }

    public void activate() {
        AppCore.getInstance().getHomeModule().activateHomeModule(this);
    }

    /**
     * show is an alias of activate.
     */
    public void show() {
        activate();
    }

    @Override
    public void onActivated() {
    }

    @Override
    public void onDeactivated() {
    }

    @Override
    public boolean onWillDestroy() {
        return false;
    }

    @Override
    public String getName() {
        return "wifi";
    }

    @Override
    public String getTag() {
        return "HM_WIFI";
    }
}
