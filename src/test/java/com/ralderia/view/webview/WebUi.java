/*
 * Shared steps for the web view tests. LoadedUrls shadows WebView.loadUrl to add each address to a
 * static list before the usual shadow behaviour, and page and waitForPage read the latest http
 * entry from that list. ConverterTest starts the converter on the url_pdfio port and clears the
 * list before each test. share, vip and opened drive the home screen and open the screen that was
 * asked for, and fetch requests a page over HTTP to see what the web view would show.
 */
package com.ralderia.view.webview;

import static com.ralderia.home.HomeRun.allFiles;
import static com.ralderia.home.HomeRun.choose;
import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.fileMenu;

import android.app.Activity;
import android.app.Application;

import com.ralderia.home.imp.MainActivity;
import com.ralderia.home.wifi.WifiTransferTest;
import com.ralderia.module.connectpdf.AccountUi;
import com.readdle.PDFExpert5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.account.AccountServer;
import server.convert.ConvertServer;

/** What the web page tests do: a PDF, the local list's share menu, the pages the web view loads. */
public class WebUi {

    /** The web view as the host has it (it fetches nothing), noting each address it is asked to load. */
    @Implements(android.webkit.WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        /**
         * The list is static and outlives each test, so ConverterTest and WebPagesTest empty it
         * before every test.
         */
        static final List<String> urls = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // The call to super keeps ShadowWebView's own record, which getLastLoadedUrl reads.
            super.loadUrl(url);
        }
    }

    /** A test against the account server and the converter stand-in (at url_pdfio), each started before each test; the web view notes what it loads. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = LoadedUrls.class)
    public abstract static class ConverterTest extends AccountUi.ServerTest {
        protected ConvertServer convert;

        @Before
        public void servers() throws Exception {
            // A new converter for each test, so its uploadedNames starts empty.
            convert = ConvertServer.start(AccountUi.port("url_pdfio"));
            LoadedUrls.urls.clear();
        }

        @After
        public void stop() {
            // Stopping the converter after every test frees the url_pdfio port for the next test's
            // converter.
            convert.stop();
        }
    }

    /** The last web page (not script) that a web view was asked to load. */
    public static String page() {
        String page = null;
        // javascript: calls are skipped and the last http or https address wins: for an sso page
        // followed by a javascript: call, the sso page is returned. The result is null when no
        // page has been loaded.
        for (String url : LoadedUrls.urls)
            if (url.startsWith("http"))
                page = url;
        return page;
    }

    /** In the Documents tab's list of all files: the file's menu, Share, then the given row of the share menu. */
    static void share(Activity main, String name, String row) throws Exception {
        // R.id.sohu_item_doc is clicked to reach the Documents tab. allFiles then switches to the
        // full list, and fileMenu opens the named row's menu at Share.
        click(main, R.id.sohu_item_doc);
        allFiles(main);
        fileMenu(main.getWindow().getDecorView(), name, "Share");
        choose(row);
    }

    /** The app's first launch, signed up and in as nickname (mail), whom the account server then makes a VIP. */
    static MainActivity vip(Application app, AccountServer account, String nickname, String mail) throws Exception {
        MainActivity main = AccountUi.firstLaunch(app);
        AccountUi.signUpAndIn(main, nickname, mail, "password1");
        // The server grants VIP after sign-up with a fixed end date, and every account made here
        // uses the password password1.
        account.grantVip(mail, "2030-01-31 00:00:00");
        return main;
    }

    /** The screen of type cls that from started for a result, opened with the intent it was given. */
    static <T extends Activity> T opened(Activity from, Class<T> cls) throws Exception {
        // started gives the intent that from started for cls, and open builds a cls activity from
        // that intent.
        return AccountUi.open(cls, AccountUi.started(from, cls).intent);
    }

    /** Waits until a web view is asked to load a web page. */
    static void waitForPage() throws Exception {
        AccountUi.waitFor("a web page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page() != null;
            }
        });
    }

    /** Fetches the page as the web view would, following redirects. */
    public static String fetch(String url) throws Exception {
        // HttpURLConnection follows same-protocol redirects by default, so the body is that of the
        // final page, decoded as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return new String(WifiTransferTest.read(c.getInputStream()), StandardCharsets.UTF_8);
    }
}
