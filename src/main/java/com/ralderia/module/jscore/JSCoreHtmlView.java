/*
 * Web view that holds scripts in pendingScripts until the page finishes loading, then runs each
 * one through loadUrl in queue order. initWebView, called from the constructor, sets the client
 * that drains the queue. It also turns on JavaScript, zoom, file and content access, DOM storage
 * and an app cache kept in the app cache directory.
 */
package com.ralderia.module.jscore;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;

import java.util.ArrayList;

public class JSCoreHtmlView extends android.webkit.WebView
{
  int htmlId = 0;

  /**
   * Set true once onPageFinished has run; scripts queued before that wait in pendingScripts.
   */
  boolean pageLoaded = false;

  // scripts queued until the page has finished loading
  ArrayList<String> pendingScripts = new ArrayList<>();

  String htmlSource;

  public JSCoreHtmlView(Context context) {
    super(context);
    initWebView();
    this.setLayoutParams(new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  void initWebView() {
    requestFocus();
    this.setWebViewClient(new android.webkit.WebViewClient() {

      @Override
      public void onLoadResource(android.webkit.WebView view, String url) {
        super.onLoadResource(view, url);
      }

      @Override
      public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        AppLog.warn("HTML", "--- ### load html view - onPageFinished ### --- ");
        pageLoaded = true;
        // The queue is swapped for a new list before the loop, so each queued script runs once and
        // anything queued meanwhile goes to the new list.
        ArrayList<String> scripts = pendingScripts;
        pendingScripts = new ArrayList<>();
        for (int i = 0; i < scripts.size(); i++) {
          AppLog.error("HTML", "--- ### HTJS, " + htmlId + ", JS <<<<<<<<<--- CALL --->>>>>>>>> HTML HtmlJScript:\n" + scripts.get(i));
          view.loadUrl(scripts.get(i));
        }
      }

    });

    this.setWebChromeClient(new android.webkit.WebChromeClient());

    this.getSettings().setSupportZoom(true);
    this.getSettings().setBuiltInZoomControls(true);
    this.getSettings().setJavaScriptEnabled(true);
    getSettings().setAllowFileAccess(true);
    AppUtil.disableZoomControls(this);

    this.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
    this.getSettings().setAllowFileAccess(true);
    this.getSettings().setAllowContentAccess(true);


    // On displays that are not phones the view gets 56 dp of bottom padding.
    if (!AppCore.getInstance().getDisplay().isPhone()) {
      this.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dpToPx(56.0F));
    }
    this.setBackgroundColor(0xFFFFFFFF);

    getSettings().setDomStorageEnabled(true);
    // 1024*1024*8 is 8,388,608 bytes, an 8 MB cap for the app cache.
    getSettings().setAppCacheMaxSize(1024*1024*8);
    String appCachePath = AppFileUtil.getAppCacheDir();
    getSettings().setAppCachePath(appCachePath);
    getSettings().setAllowFileAccess(true);
    getSettings().setAppCacheEnabled(true);

  }
}
