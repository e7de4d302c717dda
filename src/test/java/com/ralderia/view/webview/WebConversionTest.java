package com.ralderia.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.ralderia.home.HomeRun;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.Reader;
import com.ralderia.start.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import server.account.AccountServer;
import server.convert.ConvertServer;

/**
 * Web conversion from the local documents: a signed-in VIP chooses "Convert to Word and send" in a
 * file's share menu; the file goes up to the converter (the stand-in at url_pdfio) and the web
 * view opens the converter's page of that upload through the sign-on page. The reader's share
 * menu does the same for the open document.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebUi.LoadedUrls.class)
public class WebConversionTest {

    private AccountServer account;
    private ConvertServer convert;

    @Before
    public void servers() throws Exception {
        account = AccountUi.startServer();
        convert = ConvertServer.start(WebUi.port("url_pdfio"));
        WebUi.LoadedUrls.urls.clear();
    }

    @After
    public void stop() {
        convert.stop();
        account.stop();
    }

    @Test
    public void convertFromLocalListReachesConverter() throws Exception {
        Application app = StartApp.device();
        WebUi.pdf(new File(Environment.getExternalStorageDirectory(), "Zaltero/report.pdf"), "Quarterly figures");
        MainActivity main = AccountUi.firstLaunch(app);
        AccountUi.signUpAndIn(main, "Wen", "wen@example.com", "password1");
        account.grantVip("wen@example.com", "2030-01-31 00:00:00");

        WebUi.share(main, "report.pdf", "Convert to Word and send");
        ShadowActivity.IntentForResult request = AccountUi.started(main, WebViewPdf365Activity.class);
        WebViewPdf365Activity page = AccountUi.open(WebViewPdf365Activity.class, request.intent);
        final android.webkit.WebView web = HomeRun.find(page.getWindow().getDecorView(), android.webkit.WebView.class);
        AccountUi.waitFor("the converter page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WebUi.page() != null;
            }
        });

        // the file went up to the converter, and the page of that upload opens through the sign-on page
        assertEquals(Arrays.asList("report.pdf"), convert.uploadedNames());
        String loaded = WebUi.page();
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:" + WebUi.port("url_sso") + "/sso/login?token=WT-"));
        String answer = WebUi.fetch(loaded);
        assertTrue(answer, answer.contains("report.pdf (") && answer.contains("report.txt</a>"));
        // once the page is there, the app hands it the local file's path
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:sendFilePath('"));
    }

    @Test
    public void convertFromReaderShareMenu() throws Exception {
        Application app = StartApp.device();
        File pdf = WebUi.pdf(new File(Environment.getExternalStorageDirectory(), "Zaltero/open.pdf"), "Open document");
        MainActivity main = AccountUi.firstLaunch(app);
        AccountUi.signUpAndIn(main, "Rea", "rea@example.com", "password1");
        account.grantVip("rea@example.com", "2030-01-31 00:00:00");

        Reader r = Reader.open(app, pdf);
        r.menu("Share");
        r.tap("Convert to images and send");
        ShadowActivity.IntentForResult request = AccountUi.started(r.activity, WebViewPdf365Activity.class);
        AccountUi.open(WebViewPdf365Activity.class, request.intent);
        AccountUi.waitFor("the converter page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WebUi.page() != null;
            }
        });
        assertEquals(Arrays.asList("open.pdf"), convert.uploadedNames());
        assertTrue(WebUi.page(), WebUi.fetch(WebUi.page()).contains("/pdfio/file/"));
    }
}
