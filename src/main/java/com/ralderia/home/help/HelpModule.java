/*
 * Drives the help screen of the home view. The screen is a list page with entries for a web-hosted
 * user manual, a what's-new page, a feedback dialog, an update check and a localized about page,
 * each swapped into one content layout under one toolbar. loadModule registers the module and a
 * back-key listener with the home module, and loadHomeModule builds the views once. Each show
 * method then rewrites the toolbar, sets currentMode and replaces the content child, and the back
 * handler reads currentMode to step back inside a page or return to the list. The update entry
 * runs UpdateChecker on a worker thread, and its reply is handled on the main thread, where it may
 * lead to downloadApk or installApk; PDF links in the manual are downloaded to the cache and
 * opened in the reader.
 */
package com.ralderia.home.help;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.apk.ApkUpdateService;
import com.ralderia.apk.ApkUtils;
import com.ralderia.apk.UpdateApkRes;
import com.ralderia.apk.UpdateDialogs;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.ConfigUtil;
import com.ralderia.home.HomeModule;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.json.JsonParser;
import com.ralderia.module.connectpdf.ConnectPdfHelper;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.read.plugin.FileDownloader;
import com.ralderia.statistic.Statistics;
import com.ralderia.statistic.zaltero.ForceUpdateType;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.toolbar.ITB_BaseBar.TB_Position;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_TopBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves both as an app module registered with AppCore and as a page hosted by the home module.
 * getTopToolbar and getContentView depend on loadHomeModule having built the views first.
 */
public class HelpModule implements AppModule, HomeModule
{
    /**
     * Kept in a field so unloadModule can unregister the very instance that loadModule registered.
     */
    private ActivityListener keyListener;
    /**
     * Shown in the toolbar on the manual, what's-new and about pages, where a tap returns to the
     * list page.
     */
    private ToolbarItem backButton;
    /**
     * Reused across pages: each show method only changes its text and re-adds it after clearing
     * the toolbar.
     */
    private ToolbarItem titleView;
    /**
     * Left toolbar item on the list page, which opens the account module through its onResume; it
     * uses the same image as backButton.
     */
    private ToolbarItem accountButton;

    @Override
    public boolean loadModule()
    {
        // The back key is only handled while this module is the current home module; otherwise the
        // listener returns false so the key reaches other listeners or the activity.
        keyListener = new DefaultActivityListener()
        {
            @Override
            public boolean onKeyDown(Activity act, int keyCode, KeyEvent event)
            {
                // Both conditions must hold: the key is BACK and this module is the one currently
                // on screen.
                if (AppCore.getInstance().getHomeModule().getCurrentModule().equals(HelpModule.this) && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Modes 2 to 4 are the sub pages. The list page sets mode 1 and so takes the
                    // else branch below, which opens the account module and still consumes the
                    // key.
                    if (APP_BACK_MODE_HELP == currentMode || APP_BACK_MODE_ABOUT == currentMode || APP_BACK_MODE_WHATSNEW == currentMode)
                    {
                        if (APP_BACK_MODE_HELP == currentMode)
                        {
                            // In the manual, back first walks the WebView history. For example,
                            // after following two links, two presses step back through them and
                            // the third shows the list.
                            if (webView != null && webView.canGoBack())
                            {
                                webView.goBack();
                            }
                            else
                            {
                                showHomeView();
                            }
                        }
                        else if (APP_BACK_MODE_WHATSNEW == currentMode)
                        {
                            // The what's-new page uses the same history-first rule as the manual.
                            if (webView != null && webView.canGoBack())
                            {
                                webView.goBack();
                            }
                            else
                            {
                                showHomeView();
                            }
                        }
                        else
                        {
                            // The about page always returns straight to the list, whatever links
                            // were followed in its WebView.
                            showHomeView();
                        }
                    }
                    else
                    {
                        ((ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount")).onResume();
                    }
                    // Returning true marks the key as handled, so the activity does not also act
                    // on it.
                    return true;
                }
                return false;
            }

            @Override
            public void onConfigurationChanged(Activity act, Configuration newConfig)
            {
            }

            @Override
            public void onLanguageChanged(Activity act)
            {
            }

            @Override
            public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data)
            {
            }

            @Override
            public void onUserInteraction(Activity act)
            {
            }

            @Override
            public boolean onPrepareOptionsMenu(Activity act)
            {
                return false;
            }
        };
        // Registers the listener, then returns only the outcome of registerModule; the result of
        // the listener registration is not checked.
        AppCore.getInstance().getHomeModule().registerActivityListener(keyListener);
        return AppCore.getInstance().getHomeModule().registerModule(this);
    }

    @Override
    public boolean unloadModule()
    {
        // Mirrors loadModule, removing the same listener instance and then the module.
        AppCore.getInstance().getHomeModule().unregisterActivityListener(keyListener);
        return AppCore.getInstance().getHomeModule().unregisterModule(this);
    }

    private TB_DefaultBar toolbar;

    @Override
    public View getTopToolbar(Context context)
    {
        // toolbar is created in initViews, so this needs loadHomeModule to have run.
        return toolbar.getBarView();
    }

    private RelativeLayout contentLayout;

    @Override
    public View getContentView(Context context)
    {
        // The single container whose only child is swapped by showHomeView, showUserManual,
        // showWhatsNew and showAbout.
        return contentLayout;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getTag()
    {
        return TAG;
    }

    @Override
    public boolean onWillDestroy()
    {
        return false;
    }

    /**
     * NAME is what getName reports to the home module, and TAG is what getTag reports.
     */
    public final static String NAME = "help";
    public final static String TAG = "HM_HELP";

    @Override
    public void loadHomeModule(Context context)
    {
        // Builds every view and shows the list page. The passed context is not used; the views are
        // created from the application context.
        initViews();
    }

    /**
     * Context used for clipboard access and update installs. Both initViews and onActivated set
     * it, preferring the reader's activity and falling back to the home activity.
     */
    private Context context = null;

    @Override
    public void unloadHomeModule(Context context)
    {

    }

    @Override
    public void onActivated()
    {
        // Prefers the reader frame's activity when it is non-null, and otherwise uses the home
        // module's activity.
        Activity act = AppCore.getInstance().getReadModule().getReadFrame().getActivity();
        if (act != null)
        {
            context = act;
        }
        else
        {
            context = AppCore.getInstance().getHomeModule().getActivity();
        }
    }

    @Override
    public void onDeactivated()
    {

    }

    /**
     * Page identifiers stored in currentMode. The list page uses 1, which has no named constant.
     */
    private final static int APP_BACK_MODE_HELP = 2;
    private final static int APP_BACK_MODE_WHATSNEW = 3;
    private final static int APP_BACK_MODE_ABOUT = 4;
    private int currentMode;
    /**
     * Replaced by a fresh instance on each manual, what's-new or about visit; the back handler
     * reads it for history navigation.
     */
    private WebView webView;

    private void initViews()
    {
        // The toolbar and its items are built from the application context, not from an activity.
        toolbar = new TB_TopBar(AppCore.getInstance().getAppContext());
        toolbar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));

        backButton = new ToolbarItem(AppCore.getInstance().getAppContext());
        backButton.setImageResource(R.drawable._30500_cloud_back);
        backButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showHomeView();
            }
        });

        accountButton = new ToolbarItem(AppCore.getInstance().getAppContext());
        accountButton.setImageResource(R.drawable._30500_cloud_back);
        accountButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((ZalteroAccountModule) AppCore.getInstance().findModule("foxitaccount")).onResume();
            }
        });

        titleView = new ToolbarItem(AppCore.getInstance().getAppContext());
        titleView.setTextColor(Color.WHITE);
        // The title size comes from a dimension looked up through AppResource, with
        // R.dimen.ux_text_height_title as fallback. The display helper converts that pixel offset
        // to a text size.
        titleView.setTextSize(AppCore
                .getInstance()
                .getDisplay()
                .pixelsToTextSize(AppCore.getInstance().getAppContext().getResources()
                        .getDimensionPixelOffset(AppResource.getResId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));

        // contentLayout fills its parent, and helpView is later placed into it by showHomeView.
        contentLayout = new RelativeLayout(AppCore.getInstance().getAppContext());
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParam);
        layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        helpView = new LinearLayout(AppCore.getInstance().getAppContext());
        helpView.setLayoutParams(layoutParam);

        // The inflated layout depends on device class: the pad layout on tablets, the phone layout
        // otherwise. Both layouts must contain every id looked up below, because each lookup is
        // cast and used directly.
        if (AppCore.getInstance().getDisplay().isPad())
        {
            helpView = (LinearLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_hm_help_item_pad, null);
        }
        else
        {
            helpView = (LinearLayout) View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_hm_help_item_phone, null);
        }

        ((RelativeLayout) helpView.findViewById(R.id.hm_help_guide)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                showUserManual();

            }
        });

        ((RelativeLayout) helpView.findViewById(R.id.hm_help_whatsnew)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showWhatsNew();

            }
        });

        ((RelativeLayout) helpView.findViewById(R.id.hm_help_sendfeedback)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                    // Builds a non-cancelable feedback dialog on the home activity. Only its OK
                    // and Cancel buttons close it, since touch-outside and back cancelling are
                    // both turned off below.
                    CommonDialog dialog = new CommonDialog(AppCore.getInstance().getHomeModule().getActivity());
                    dialog.setTitle("意见反馈");
                    dialog.getMessageView().setText("加入QQ群（123456789）反馈使用过程中遇到的问题");
                    dialog.getDetailView().setVisibility(View.GONE);
                    dialog.getDialog().setCanceledOnTouchOutside(false);
                    dialog.getDialog().setCancelable(false);
                    // Showing is skipped while the home activity is finishing; the buttons below
                    // are configured either way.
                    if (!AppCore.getInstance().getHomeModule().getActivity().isFinishing())
                    {
                        dialog.show();
                    }
                    dialog.getOkButton().setText("复制QQ群");
                    dialog.getOkButton().setTextColor(AppResource.getColor("ui_color_blue_ff3399ff", R.color.ui_color_blue_ff3399ff));
                    dialog.getOkButton().setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            // Copies the group number as plain text through the module context's
                            // clipboard service, confirms with a toast, and closes the dialog.
                            // context must already be set by initViews or onActivated.
                            ClipboardManager cp = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            String str = "123456789";
                            cp.setText(str);
                            AppCore.getInstance().getToast().showToast("QQ群号码已复制到粘贴版", 100);
                            dialog.dismiss();
                        }
                    });
                    dialog.getCancelButton().setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            dialog.dismiss();
                        }
                    });

            }
        });

        ((RelativeLayout) helpView.findViewById(R.id.hm_apk_update)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Shows the blocking progress dialog first; UpdateChecker's main-thread handler
                // hides it when the reply arrives.
                showProgress(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_update_progress_msg));
                // The check is submitted to the thread manager so the network request runs off the
                // main thread. UpdateChecker is constructed here, on the main thread, which binds
                // its resultHandler to the main looper.
                AppCore.getInstance().getThreadManager().submitTask(new UpdateChecker(AppCore.getInstance().getVersionName(), AppCore.getInstance().getVersionCode()));

            }
        });

        ((RelativeLayout) helpView.findViewById(R.id.hm_help_about)).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                showAbout();
            }
        });

        ((TextView) helpView.findViewById(R.id.text_version)).setText(AppCore.getInstance().getAppContext().getResources()
                .getString(R.string.hm_help_version) + " 8.2.0717");
        // Shows the list page at once, so the content layout is populated before the module is
        // first displayed.
        showHomeView();

        // Same choice as onActivated, made here as well so the clipboard handlers have a context
        // before the first activation.
        Activity act = AppCore.getInstance().getReadModule().getReadFrame().getActivity();
        if (act != null)
        {
            context = act;
        }
        else
        {
            context = AppCore.getInstance().getHomeModule().getActivity();
        }

        final TextView emailView = (TextView) helpView.findViewById(R.id.hm_help_sendfeedback_email);
        // The text is selectable by hand, and a long press copies the whole trimmed text to the
        // clipboard; returning true consumes the long press.
        emailView.setTextIsSelectable(true);
        emailView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                ClipboardManager cp = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                String str = emailView.getText().toString().trim();
                cp.setText(str);
                AppCore.getInstance().getToast().showToast("123456789复制成功", 100);
                return true;
            }
        });
    }

    private void showHomeView()
    {
        // Mode 1 marks the list page; the back handler treats it as the case that is not a sub
        // page.
        currentMode = 1;
        // The toolbar is cleared before items are added, so repeated calls never stack duplicates;
        // every show method follows this pattern.
        toolbar.removeAllItems();
        toolbar.addItem(accountButton, TB_Position.Position_LT);
        titleView.setText(R.string.fm_help);
        toolbar.addItem(titleView, TB_Position.Position_LT);
        // Detaches the previous page view. The webView field still refers to the last WebView
        // afterwards.
        contentLayout.removeAllViews();
        contentLayout.addView(helpView);
    }

    /**
     * Progress view of the running PDF download. It is attached to whichever frame started the
     * download and removed when the download finishes.
     */
    private View loadingView;

    private void showUserManual()
    {
        currentMode = APP_BACK_MODE_HELP;
        toolbar.removeAllItems();
        toolbar.addItem(backButton, TB_Position.Position_LT);
        titleView.setText(R.string.hm_user_manual);
        toolbar.addItem(titleView, TB_Position.Position_LT);
        // A new WebView on every visit, so history starts empty and back returns to the list once
        // that history is used up.
        webView = new WebView(AppCore.getInstance().getAppContext());
        webView.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Initial scale 100 means the page starts at 100 percent.
        webView.setInitialScale(100);

        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // mailto links open in an external app through a chooser, and returning true keeps
                // the WebView from loading them.
                if (url != null && "mailto:".equals(url.substring(0, 7)))
                {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(Intent.createChooser(i, ""));
                    return true;
                }
                // A link ending in .pdf is downloaded and opened in the reader, but only while no
                // download is running. While pdfLoader is set, such a link falls through and
                // returns false, so the WebView loads it itself.
                if (url != null && url.endsWith(".pdf") && pdfLoader == null)
                {
                    try
                    {
                        openPdf(url);
                        return true;

                    }
                    catch (Exception e1)
                    {
                        // If starting the download throws, the loader is cleared so a later PDF
                        // link can try again, and false lets the WebView load the URL itself.
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e1.getMessage());
                        if (e1.getMessage() != null)
                        {
                            AppLog.info("HM_Help", e1.getMessage());
                        }
                        pdfLoader = null;
                        return false;
                    }

                }
                return false;

            }



        });

        // Consuming the long press keeps the WebView from running its own long-press handling,
        // such as text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();

        webSettings.setBuiltInZoomControls(false);
        // JavaScript is enabled for the remote manual page, and the wide viewport setting makes
        // the WebView use the page's viewport width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);

        // The manual request carries locale, version prefix and edition as query values. For
        // example, a zh_TW device on this build sends language tw-cn, version 8.2 and edition
        // free.
        String manualUrl = "https://manual.example/go.php?do=manual&product=mobilepdf for android&language=" + getLocaleCode();

        manualUrl += "&version=" + getVersionPrefix();

        manualUrl += "&edition=" + getEdition();

        webView.loadUrl(manualUrl);
        // The final request address is also written to the file log.
        FileLogger.writeLog("==/wz/manualUrl:", manualUrl);
        contentLayout.removeAllViews();
        contentLayout.addView(webView);
    }

    /**
     * Builds the same WebView setup as the manual page, but loads a fixed page and intercepts only
     * mailto links, so PDF links open inside the WebView.
     */
    private void showWhatsNew()
    {
        currentMode = APP_BACK_MODE_WHATSNEW;
        toolbar.removeAllItems();
        toolbar.addItem(backButton, TB_Position.Position_LT);
        titleView.setText(R.string.hm_help_whatsnew);
        toolbar.addItem(titleView, TB_Position.Position_LT);
        webView = new WebView(AppCore.getInstance().getAppContext());
        webView.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        webView.setInitialScale(100);
        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url != null && "mailto:".equals(url.substring(0, 7)))
                {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        AppCore.getInstance().getHomeModule().getActivity().startActivity(Intent.createChooser(i, ""));
                    return true;
                }
                return false;

            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();

        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);

        String whatsnewUrl = "http://news.example/app/android/newcontent.html";
        webView.loadUrl(whatsnewUrl);
        FileLogger.writeLog("==/wz/whatsnewUrl:", whatsnewUrl);

        contentLayout.removeAllViews();
        contentLayout.addView(webView);
    }

    /**
     * Unlike the other pages, this WebView loads a bundled asset chosen by locale, and it sends
     * every link except tel links to an external app.
     */
    private void showAbout()
    {
        currentMode = APP_BACK_MODE_ABOUT;
        toolbar.removeAllItems();
        toolbar.addItem(backButton, TB_Position.Position_LT);
        titleView.setText(R.string.fx_string_about);
        toolbar.addItem(titleView, TB_Position.Position_LT);
        webView = new WebView(AppCore.getInstance().getAppContext());
        webView.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

                // tel links are swallowed: returning true neither loads nor opens them. Every
                // other link goes to a chooser, so nothing navigates inside this WebView.
                if (url != null && "tel".equals(url.substring(0, 3)))
                {
                    return true;
                }
                else if (url != null)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    AppCore.getInstance().getHomeModule().getActivity().startActivity(Intent.createChooser(i, ""));
                    return true;
                }
                else
                {
                    // A null URL is consumed as well.
                    return true;
                }

            }

        });

        webView.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });

        // The asset choice mirrors getLocaleCode: Chinese depends on the region, most other
        // languages need an exact region, and Korean and Japanese match any region.
        Locale locale = AppCore.getInstance().getAppContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language != null && !language.equals(""))
        {
            if ("zh".equals(language))
            {
                if ("CN".equals(country))
                {
                    webView.loadUrl("file:///android_asset/about/about_cn.html");
                }
                else if ("HK".equals(country))
                {
                    // Hong Kong Chinese gets the English page, as does Chinese with any region
                    // other than CN, HK or TW.
                    webView.loadUrl("file:///android_asset/about/about_en.html");
                }
                else if ("TW".equals(country))
                {
                    webView.loadUrl("file:///android_asset/about/about_cn-TW.html");
                }
                else
                {
                    webView.loadUrl("file:///android_asset/about/about_en.html");
                }
            }
            else if ("de".equals(language) && "DE".equals(country))
            {
                webView.loadUrl("file:///android_asset/about/about_de-DE.html");
            }
            else if ("es".equals(language) && "LA".equals(country))
            {
                // Spanish matches only region LA; for example, es_ES and es_MX fall through to the
                // English page.
                webView.loadUrl("file:///android_asset/about/about_es-LA.html");
            }
            else if ("fr".equals(language) && "FR".equals(country))
            {
                webView.loadUrl("file:///android_asset/about/about_fr-FR.html");
            }
            else if ("it".equals(language) && "IT".equals(country))
            {
                webView.loadUrl("file:///android_asset/about/about_it-IT.html");
            }
            else if ("nl".equals(language) && "NL".equals(country))
            {
                webView.loadUrl("file:///android_asset/about/about_nl-NL.html");
            }
            else if ("pt".equals(language) && "BR".equals(country))
            {
                webView.loadUrl("file:///android_asset/about/about_pt-BR.html");
            }
            else if ("ru".equals(language) && "RU".equals(country))
            {
                webView.loadUrl("file:///android_asset/about/about_ru-RU.html");
            }
            else if ("ko".equals(language))
            {
                webView.loadUrl("file:///android_asset/about/about-KO.html");
            }
            else if ("ja".equals(language))
            {
                webView.loadUrl("file:///android_asset/about/about-JP.html");
            }
            else
            {
                webView.loadUrl("file:///android_asset/about/about_en.html");
            }
        }
        else
        {
            // An empty language also gets the English page.
            webView.loadUrl("file:///android_asset/about/about_en.html");
        }

        contentLayout.removeAllViews();
        contentLayout.addView(webView);
    }

    /**
     * Maps the configuration locale to the language value sent with the manual request. For
     * example, ja_JP returns jp-ja, zh_HK returns en-us, and de_AT returns en-us because German
     * needs region DE.
     */
    private String getLocaleCode()
    {
        Locale locale = AppCore.getInstance().getAppContext().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language != null && !"".equals(language))
        {
            if ("zh".equals(language))
            {
                if ("CN".equals(country))
                {
                    return "zh-cn";
                }
                else if ("HK".equals(country))
                {
                    return "en-us";
                }
                else if ("TW".equals(country))
                {
                    return "tw-cn";
                }
                else
                {
                    return "en-us";
                }
            }
            else if ("de".equals(language) && "DE".equals(country))
            {
                return "de-de";
            }
            else if ("es".equals(language) && "LA".equals(country))
            {
                return "es-la";
            }
            else if ("fr".equals(language) && "FR".equals(country))
            {
                return "fr-fr";
            }
            else if ("it".equals(language) && "IT".equals(country))
            {
                return "it-it";
            }
            else if ("nl".equals(language) && "NL".equals(country))
            {
                return "nl-nl";
            }
            else if ("pt".equals(language) && "BR".equals(country))
            {
                return "pt-br";
            }
            else if ("ru".equals(language) && "RU".equals(country))
            {
                return "ru-ru";
            }
            else if ("ko".equals(language))
            {
                return "ko-kr";
            }
            else if ("ja".equals(language))
            {
                return "jp-ja";
            }
            else
            {
                return "en-us";
            }
        }
        else
        {
            return "en-us";
        }
    }

    /**
     * The inflated list page. showHomeView re-adds this same instance each time, so it is not
     * rebuilt on page switches.
     */
    private LinearLayout helpView;

    /**
     * Takes major and minor from the version string. For example, "8.2.0717" splits into 8, 2 and
     * 0717 and yields 8.2; a string with no dot keeps the default 1.6.
     */
    private String getVersionPrefix()
    {
        String verString = "8.2.0717";
        // split takes a regular expression, so the dot is escaped. An unescaped dot would match
        // every character and give an empty array, leaving the default.
        String[] staArr = verString.split("\\.");
        String res = "1.6";
        if (staArr != null && staArr.length > 1)
        {
            res = staArr[0] + "." + staArr[1];
        }
        return res;
    }

    /**
     * Fixed edition value appended to the manual request.
     */
    private String getEdition()
    {
        return "free";
    }

    /**
     * Non-null while a PDF download runs. It blocks new PDF links in the manual and is cleared
     * when the download ends, whether it succeeds or fails.
     */
    private FileDownloader pdfLoader;

    /**
     * Downloads a PDF link into the cache directory and opens it in the reader when done. If the
     * current activity is MainActivity, the progress view goes into the home main frame; otherwise
     * it goes into the reader frame's root. The same container removes it afterwards.
     */
    private void openPdf(String fileName)
    {
        pdfLoader = new FileDownloader();

        Intent intent = new Intent();
        intent.setData(Uri.parse(fileName));
        String thumbCachePath;
        Activity cur = ConnectPdfHelper.getCurrentActivity();
        if(cur instanceof MainActivity){
            thumbCachePath = AppCore.getInstance().getStorageHelper().getCachePath();
            // The target path is the cache path, a slash, and the file name the loader derives
            // from the intent's URI and that cache path.
            String path = thumbCachePath + "/" + pdfLoader.getFileName(intent, thumbCachePath);
            loadingView = pdfLoader.getProgressView();

            AppCore.getInstance().getHomeModule().getMainFrame().getContentLayout().addView(loadingView);
            // The download callback posts its result to the main handler before touching views or
            // fields.
            pdfLoader.download(intent, path, new TaggedResultAdapter()
            {
                @Override
                public void onResult(boolean success, Object result, Object tag, Object session)
                {
                    handleResult(success, result, (Void) tag, (Void) session);
                }

                public void handleResult(boolean success, Object result, Void tag, Void session)
                {
                    AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Proceeds only while both fields are still set; if either has been
                            // cleared in the meantime, the result is dropped.
                            if (loadingView != null && pdfLoader != null)
                            {
                                if (!success)
                                {
                                    AppCore.getInstance().getHomeModule().getMainFrame().getContentLayout().removeView(loadingView);
                                    loadingView = null;
                                    pdfLoader = null;
                                }
                                else
                                {
                                    AppCore.getInstance().getHomeModule().getMainFrame().getContentLayout().removeView(loadingView);
                                    loadingView = null;
                                    // The reader opens only on success. On failure the view is
                                    // removed and the loader cleared, so another PDF link can
                                    // start.
                                    openReadActivity(path);
                                    pdfLoader = null;
                                }

                            }
                        }
                    });
                }

            });
        }
        else
        {
            thumbCachePath = AppCore.getInstance().getStorageHelper().getCachePath();
            String path = thumbCachePath + "/" + pdfLoader.getFileName(intent, thumbCachePath);
            loadingView = pdfLoader.getProgressView();
            // Outside MainActivity the progress view is laid over the reader frame's root layout,
            // and the callback below removes it from there.
            AppCore.getInstance().getReadModule().getReadFrame().getRootLayout().addView(loadingView);

            pdfLoader.download(intent, path, new TaggedResultAdapter()
            {
                @Override
                public void onResult(boolean success, Object result, Object tag, Object session)
                {
                    handleResult(success, result, (Void) tag, (Void) session);
                }

                public void handleResult(boolean success, Object result, Void tag, Void session)
                {
                    AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (loadingView != null && pdfLoader != null)
                            {
                                if (!success)
                                {
                                    AppCore.getInstance().getReadModule().getReadFrame().getRootLayout().removeView(loadingView);
                                    loadingView = null;
                                    pdfLoader = null;
                                }
                                else
                                {
                                    AppCore.getInstance().getReadModule().getReadFrame().getRootLayout().removeView(loadingView);
                                    loadingView = null;
                                    openReadActivity(path);
                                    pdfLoader = null;
                                }

                            }
                        }
                    });
                }

            });
        }

    }

    /**
     * Starts the reader activity from the activity that ConnectPdfHelper reports as current,
     * passing the downloaded file under the filePath extra. It always returns true.
     */
    private boolean openReadActivity(String path)
    {
        Intent intent = new Intent();
        intent.putExtra("filePath", path);
        Activity cur = ConnectPdfHelper.getCurrentActivity();
        intent.setClass(cur, RD_ReadActivity.class);
        cur.startActivity(intent);
        return true;
    }


    /**
     * Public entry point that behaves exactly like showHelp.
     */
    public void open()
    {
        showHelp();
    }

    /**
     * Records a statistics event, then asks the home module to activate this module.
     */
    public void showHelp()
    {
        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(), "HELP_BUTTON");
        AppCore.getInstance().getHomeModule().activateModule(this);
    }

    /**
     * Download address from the latest update reply. resultHandler sets it before showing a
     * dialog, and downloadApk and installApk read it.
     */
    private String apkUrl = "";

    /**
     * Needs a network connection: on a connection other than Wi-Fi the user confirms first, on
     * Wi-Fi the update starts at once, and with no network only an error message is shown.
     */
    private void downloadApk()
    {
        if (AppCore.getInstance().isNetworkAvailable())
        {
            if (!AppCore.getInstance().isWifiConnected())
            {
                UpdateDialogs.showDownloadConfirmDialog(AppCore.getInstance().getHomeModule().getActivity(), new OnClickListener()
                {

                    @Override
                    public void onClick(View arg0)
                    {
                        ApkUtils.startUpdate(context, apkUrl);
                    }
                });
            }
            else
            {
                ApkUtils.startUpdate(context, apkUrl);
            }

        }
        else
        {
            AppCore.getInstance().getToast().showMessage(AppResource.getString("fx_string_net_error", R.string.fx_string_net_error));
        }

    }

    /**
     * Reuses an already downloaded APK when its MD5 matches the reply, and otherwise downloads
     * again. For example, with apkUrl ending in /files/app.apk it checks app.apk in the download
     * directory and opens it only if the reply carries a non-empty MD5 equal to the file's.
     */
    private void installApk(final UpdateApkRes updateApkRes)
    {
        try
        {
            File file = new File(ApkUpdateService.DOWNLOAD_DIR);
            if (!file.exists())
            {
                downloadApk();
            }
            else
            {
                // The file name is the text after the last slash. With no slash, lastIndexOf gives
                // -1, so substring starts at 0 and keeps the whole string.
                String apkName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1, apkUrl.length());
                file = new File(file, apkName);
                if (file.exists())
                {
                    String fileMd5 = ApkUtils.getFileMd5(file);
                    if (!com.sohu.snsbridge.StringUtil2.isEmpty(updateApkRes.getMd5Str()))
                    {
                        if (updateApkRes.getMd5Str().equals(fileMd5))
                        {
                            ApkUpdateService.openApkFile(context, file);
                        }
                        else
                        {
                            downloadApk();
                        }
                    }
                    else
                    {
                        downloadApk();
                    }
                }
                else
                {
                    downloadApk();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception during the check falls back to a fresh download.
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            downloadApk();
        }
    }

    /**
     * Acts as the task run on the worker thread, and through resultHandler it also receives that
     * task's result on the main thread.
     */
    class UpdateChecker extends Handler implements Runnable
    {
        /**
         * Version values sent to the server in the request body.
         */
        private String versionName;
        private int versionCode;

        public UpdateChecker(String versionName, int versionCode)
        {
            this.versionName = versionName;
            this.versionCode = versionCode;
        }

        /**
         * Posts the version as JSON to an address built from configuration and parses the reply
         * into UpdateApkRes. It sends what 0 with the result, or what -1 when the reply is empty,
         * parses to null, or an exception occurs.
         */
        @Override
        public void run()
        {
            try
            {

                String data = null;
                Message msg = new Message();

                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("versionName", versionName);
                    jsonObject.put("versionCode", versionCode);
                    String url = ConfigUtil.getValue("url_ip_protocol") + "://" + ConfigUtil.getValue("url_ip") + "/" + ConfigUtil.getValue("url_apk_version_path");
                    String action = "fcp_update_apk";
                    data = HttpRequestUtil.post(action, url, jsonObject.toString(), null);

                    if (!AppUtil.isEmpty((CharSequence) data))
                    {
                        // 解析
                        JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
                        // JsonParser maps the reply onto UpdateApkRes, and a null result counts as
                        // failure.
                        UpdateApkRes res = JsonParser.parse(data, UpdateApkRes.class);
                        if (res != null)
                        {
                            msg.what = 0;
                            msg.obj = res;
                        }
                        else
                        {
                            msg.what = -1;
                            msg.obj = null;
                        }
                    }
                    else
                    {
                        msg.what = -1;
                        msg.obj = null;
                    }
                }
                catch (Exception exception)
                {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + exception.getMessage());
                    exception.printStackTrace();
                    msg.what = -1;
                    msg.obj = null;
                }

                // Sent through resultHandler, so the handling runs on the main looper that handler
                // was created on.
                resultHandler.sendMessage(msg);
            }
            catch (Exception exception)
            {
                // An exception here means no message was sent, so the progress dialog is hidden
                // directly.
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + exception.getMessage());
                exception.printStackTrace();
                hideProgress();
            }
        }

        /**
         * A field initializer, so it is created when UpdateChecker is constructed in the click
         * listener on the main thread, and handleMessage runs there.
         */
        Handler resultHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The progress dialog is hidden first, whatever the outcome.
                hideProgress();
                if (msg.what == 0)
                {
                    final UpdateApkRes res = (UpdateApkRes) msg.obj;
                    if (res != null)
                    {
                        // An update is offered only when the server's version code is strictly
                        // greater than the installed one. Equal or lower shows the newest-version
                        // toast.
                        if (AppCore.getInstance().getVersionCode() < res.getVersionCode())
                        {
                            // Forced and optional updates differ only in the dialog shown: both
                            // store apkUrl and call installApk on confirm. An empty download
                            // address shows an error message instead, and any other update type
                            // counts as failure.
                            if (ForceUpdateType.FORCE_UPDATE == res.getIsForceUpdate())
                            {
                                apkUrl = res.getDownurl();
                                if (!com.sohu.snsbridge.StringUtil2.isEmpty(apkUrl))
                                {
                                    UpdateDialogs.showForceUpdateDialog(AppCore.getInstance().getHomeModule().getActivity(), res.getUpdateLog(),
                                            new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View arg0)
                                        {
                                            installApk(res);
                                        }
                                    });
                                }
                                else
                                {
                                    // 更新链接错误
                                    AppCore.getInstance().getToast().showMessage(
                                            AppResource.getString("fx_string_apk_errror_url", R.string.fx_string_apk_errror_url));
                                }
                            }
                            else if (ForceUpdateType.OPTIONAL_UPDATE == res.getIsForceUpdate())
                            {
                                apkUrl = res.getDownurl();
                                if (!com.sohu.snsbridge.StringUtil2.isEmpty(apkUrl))
                                {
                                    UpdateDialogs.showOptionalUpdateDialog(AppCore.getInstance().getHomeModule().getActivity(), res.getUpdateLog(),
                                            new OnClickListener()
                                    {

                                        @Override
                                        public void onClick(View arg0)
                                        {
                                            installApk(res);

                                        }
                                    });
                                }
                                else
                                {
                                    // 更新链接错误
                                    AppCore.getInstance().getToast().showMessage(
                                            AppResource.getString("fx_string_apk_errror_url", R.string.fx_string_apk_errror_url));
                                }

                            }
                            else
                            {
                                // 更新失败
                                AppCore.getInstance().getToast()
                                        .showMessage(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_update_failed));
                            }

                        }
                        else
                        {
                            // 已经是最新版了
                            AppCore.getInstance()
                                    .getToast()
                                    .showToast(AppResource.getString("fx_string_apk_newest_version_tip", R.string.fx_string_apk_newest_version_tip),
                                    100);
                        }
                    }
                }
                else
                {
                    // 更新失败
                    AppCore.getInstance().getToast()
                            .showMessage(AppCore.getInstance().getAppContext().getString(R.string.fx_string_apk_update_failed));
                }
            }
        };
    }

    /**
     * A single dialog shared by showProgress and hideProgress; a new one replaces it whenever the
     * previous one is not showing.
     */
    private ProgressDialog progressDialog;

    void showProgress(String msg)
    {
        try
        {
            // A new dialog is built only when none is showing, so a second call while one is
            // visible keeps the old message.
            if (progressDialog == null || progressDialog != null && !progressDialog.isShowing())

            {
                // Attaches to the reader's activity when one exists, and otherwise to the home
                // activity.
                Activity act = AppCore.getInstance().getReadModule().getReadFrame().getActivity();
                if (act == null)
                {
                    act = AppCore.getInstance().getHomeModule().getActivity();
                }
                progressDialog = new ProgressDialog(act);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                // A null message falls back to the cloud_confirmauth string.
                if (msg == null)
                {
                    progressDialog.setMessage(AppCore.getInstance().getAppContext().getString(R.string.cloud_confirmauth));
                }
                else
                {
                    progressDialog.setMessage(msg);
                }
                // Showing is skipped when the activity is finishing. Exceptions during setup are
                // caught and ignored, so a failed show simply leaves no dialog.
                if (act != null && !act.isFinishing())
                {
                    progressDialog.show();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    void hideProgress()
    {
        // Does nothing if no dialog was ever created.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    /**
     * This module always reports that it has no new version.
     */
    @Override
    public boolean isNewVersion()
    {
        return false;
    }
}
