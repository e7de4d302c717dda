package com.ralderia.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.ralderia.home.HomeRun;
import com.ralderia.home.pdftransfer.Pdf365ImgActivity;
import com.ralderia.home.pdftransfer.Pdf365WordActivity;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.Reader;
import com.ralderia.read.TestPdfs;
import com.ralderia.start.StartApp;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/**
 * Web conversion from the local documents: a signed-in VIP chooses "Convert to Word and send" in a
 * file's share menu; the file goes up to the converter (the stand-in at url_pdfio) and the web
 * view opens the converter's page of that upload through the sign-on page. The reader's share
 * menu does the same for the open document, and so do the conversion screens that the reader's
 * two bottom-bar popups open.
 */
public class WebConversionTest extends WebUi.ConverterTest {

    @Test
    public void convertFromLocalListReachesConverter() throws Exception {
        Application app = StartApp.device();
        TestPdfs.text(new File(Environment.getExternalStorageDirectory(), "Zaltero/report.pdf"), "Quarterly figures");
        MainActivity main = WebUi.vip(app, server, "Wen", "wen@example.com");

        WebUi.share(main, "report.pdf", "Convert to Word and send");
        WebViewPdf365Activity page = WebUi.opened(main, WebViewPdf365Activity.class);
        final android.webkit.WebView web = HomeRun.find(page.getWindow().getDecorView(), android.webkit.WebView.class);
        WebUi.waitForPage();

        // the file went up to the converter, and the page of that upload opens through the sign-on page
        assertEquals(Arrays.asList("report.pdf"), convert.uploadedNames());
        String loaded = WebUi.page();
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:" + AccountUi.port("url_sso") + "/sso/login?token=WT-"));
        String answer = WebUi.fetch(loaded);
        assertTrue(answer, answer.contains("report.pdf (") && answer.contains("report.txt</a>"));
        // once the page is there, the app hands it the local file's path
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:sendFilePath('"));
    }

    /** On the converter's page, a link to another site opens in the browser; the service's own links stay in the web view. */
    @Test
    public void linkToOtherSiteOpensInBrowser() throws Exception {
        Application app = StartApp.device();
        TestPdfs.text(new File(Environment.getExternalStorageDirectory(), "Zaltero/links.pdf"), "Links");
        MainActivity main = WebUi.vip(app, server, "Lin", "lin@example.com");
        WebUi.share(main, "links.pdf", "Convert to Word and send");
        WebViewPdf365Activity page = WebUi.opened(main, WebViewPdf365Activity.class);
        android.webkit.WebView web = HomeRun.find(page.getWindow().getDecorView(), android.webkit.WebView.class);
        WebUi.waitForPage();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WebUi.page()));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example/story"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/story", browser.getDataString());
    }

    @Test
    public void convertFromReaderShareMenu() throws Exception {
        Application app = StartApp.device();
        File pdf = TestPdfs.text(new File(Environment.getExternalStorageDirectory(), "Zaltero/open.pdf"), "Open document");
        WebUi.vip(app, server, "Rea", "rea@example.com");

        Reader r = Reader.open(app, pdf);
        r.menu("Share");
        r.tap("Convert to images and send");
        WebUi.opened(r.activity, WebViewPdf365Activity.class);
        WebUi.waitForPage();
        assertEquals(Arrays.asList("open.pdf"), convert.uploadedNames());
        assertTrue(WebUi.page(), WebUi.fetch(WebUi.page()).contains("/pdfio/file/"));
    }

    /** The bottom bar's conversion button (转换), then PDF to Word: the open document goes up to the converter. */
    @Test
    public void convertFromReaderConversionPopup() throws Exception {
        Reader r = readerOfVip("word.pdf");
        r.tap("转换");
        r.tap("PDF to Word");
        convertedInScreen(r, Pdf365WordActivity.class, "word.pdf", "PDF2Word");
    }

    /** The bottom bar's tools button (its last), then PDF to image: the same for the open document. */
    @Test
    public void convertFromReaderToolsPopup() throws Exception {
        Reader r = readerOfVip("image.pdf");
        r.tap(Reader.barWith(r.activity.getWindow().getDecorView(), 5).getChildAt(4));
        assertNotNull("the tools popup", r.find("Tools"));
        r.tap("PDF to image");
        convertedInScreen(r, Pdf365ImgActivity.class, "image.pdf", "PDF2JPG");
    }

    /** a signed-in VIP's reader, opened on a new PDF of that name */
    private Reader readerOfVip(String name) throws Exception {
        Application app = StartApp.device();
        File pdf = TestPdfs.text(new File(Environment.getExternalStorageDirectory(), "Zaltero/" + name), "Open document");
        WebUi.vip(app, server, "Pop", "pop@example.com");
        // the screens the sign-up asked for (kept in the one started-activity queue) are behind the user now
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return Reader.open(app, pdf);
    }

    /** the reader opened that conversion screen, which sent the open document up and shows the converter's page of it */
    private void convertedInScreen(Reader r, Class<? extends android.app.Activity> screen, String name, String type) throws Exception {
        WebUi.opened(r.activity, screen);
        WebUi.waitForPage();
        assertEquals(Arrays.asList(name), convert.uploadedNames());
        String answer = WebUi.fetch(WebUi.page());
        assertTrue(answer, answer.contains("<h2>" + type + "</h2>") && answer.contains(name + " ("));
    }
}
