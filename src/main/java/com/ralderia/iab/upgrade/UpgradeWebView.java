/*
 * Hosts a progress web view for an upgrade page and controls where its links go. loadUrl records
 * the scheme and host of the given URL as the trusted origin, and it exposes a BrowserJsBridge to
 * page scripts under the name "external". Every navigation then passes through
 * shouldOverrideUrlLoading. A close marker URL notifies the CloseListener, links outside the
 * trusted origin open in another app, and the rest load in place. Back navigation and teardown are
 * passed on to the web view.
 */
package com.ralderia.iab.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.home.view.HM_ProgressWebView;
import com.ralderia.module.connectpdf.BrowserJsBridge;
import com.readdle.PDFExpert5.R;

public class UpgradeWebView {
    private Context context;
    // upgrade web view
    private View view;
    private HM_ProgressWebView webView;

    private CloseListener listener;

    /**
     * Set by loadUrl. While either one is null, isTrustedUrl rejects every URL, so every link
     * opens externally.
     */
    private String trustedScheme;
    private String trustedHost;

    public UpgradeWebView(Context context) {
        this.context = context;
        view = View.inflate(this.context,
                AppResource.resolveResourceId(AppResource.R2.layout,
                        "_50300_iab_zaltero_upgrade", R.layout._50300_iab_zaltero_upgrade),
                null);
        webView = (HM_ProgressWebView) view.findViewById(AppResource.resolveResourceId(AppResource.R2.layout,
                "iab_zaltero_upgrade_webview", R.id.iab_zaltero_upgrade_webview));
        setupWebView();
    }

    public View getView() {
        return view;
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    public void destroyWebView() {
        if (webView != null) {
            webView.destroy();
        }
    }

    public void loadUrl(String url, Dialog dialog) {
        // An empty URL skips this step and keeps the origin and bridge from any earlier call. The
        // bridge is added before loading so the page being loaded can reach it.
        if (!AppUtil.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            trustedScheme = uri.getScheme();
            trustedHost = uri.getHost();
            webView.addJavascriptInterface(new BrowserJsBridge(dialog), "external");
        }
        webView.loadUrl(url);
    }

    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }
        return false;
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    private void setupWebView() {
        webView.requestFocus();
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The close marker is honoured only when the URL lacks "return=" and a listener is
                // set. Otherwise the URL falls through to the origin check.
                if (!AppUtil.isEmpty(url) && !url.contains("return=")) {
                    if (url.contains("zalteroAndroidWebIABClose") && listener != null) {
                        listener.onClose();
                        return true;
                    }
                }
                if (!isTrustedUrl(url)) {
                    openExternally(url);
                    return true;
                }
                // Loading it explicitly and then returning true means the web view never navigates
                // on its own.
                view.loadUrl(url);
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // JavaScript must be on for the page to reach the bridge added in loadUrl.
        webView.getSettings().setJavaScriptEnabled(true);
        AppUtil.disableZoomControls(webView);
    }

    private boolean isTrustedUrl(String url) {
        if (AppUtil.isEmpty(url) || trustedScheme == null || trustedHost == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Scheme and host are compared case-insensitively while port and path are ignored, so the
        // same host over a different scheme counts as external.
        return trustedScheme.equalsIgnoreCase(uri.getScheme())
                && trustedHost.equalsIgnoreCase(uri.getHost());
    }

    private void openExternally(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Required because context may not be an activity, and a non-activity context cannot
            // start an activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // no handler for this link
        }
    }
}
