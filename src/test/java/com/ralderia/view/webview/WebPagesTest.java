package com.ralderia.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.read.TestPdfs;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import server.convert.ConvertServer;

/**
 * The gates before a conversion (sign-in, VIP), a failed upload and its retry, and the web pages
 * that other screens open in the web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebUi.LoadedUrls.class)
public class WebPagesTest extends AccountUi.ServerTest {

    private ConvertServer convert;

    @Before
    public void servers() throws Exception {
        WebUi.LoadedUrls.urls.clear();
    }

    @After
    public void stop() {
        if (convert != null)
            convert.stop();
    }

    @Test
    public void guestSignsInAndNonVipGetsVipPage() throws Exception {
        convert = ConvertServer.start(AccountUi.port("url_pdfio"));
        Application app = StartApp.device();
        TestPdfs.text(new File(Environment.getExternalStorageDirectory(), "Zaltero/memo.pdf"), "Memo");
        MainActivity main = AccountUi.firstLaunch(app);

        // a guest is sent to sign in
        WebUi.share(main, "memo.pdf", "Convert to PowerPoint and send");
        AccountUi.started(main, VipLoginActivity.class);

        // signed in without VIP: the VIP page of the share menu opens instead of the converter
        AccountUi.signUpAndIn(main, "Nov", "nov@example.com", "password1");
        WebViewVipActivity vip = WebUi.opened(main, WebViewVipActivity.class);
        WebUi.waitForPage();
        assertTrue(WebUi.page(), WebUi.page().contains("/vip?") && WebUi.page().endsWith("MD=adsharepopup"));
        assertEquals(Collections.emptyList(), convert.uploadedNames());

        // leaving the page asks the server again whether the account is a VIP now
        server.grantVip("nov@example.com", "2030-01-31 00:00:00");
        int asked = server.requests().size();
        vip.finish();
        AccountUi.waitFor("leaving", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return vip.isFinishing();
            }
        });
        assertTrue(server.requests().subList(asked, server.requests().size()).toString().contains("/api/vip/rights"));
        assertTrue(AppCore.getInstance().getConnectAccount().isVip());
    }

    @Test
    public void failedUploadOffersRetry() throws Exception {
        Application app = StartApp.device();
        TestPdfs.text(new File(Environment.getExternalStorageDirectory(), "Zaltero/table.pdf"), "Table");
        MainActivity main = WebUi.vip(app, server, "Ret", "ret@example.com");

        // the converter is not there: the upload fails and the page offers to try again
        WebUi.share(main, "table.pdf", "Convert to Excel and send");
        final WebViewPdf365Activity page = WebUi.opened(main, WebViewPdf365Activity.class);
        final TextView tip = page.findViewById(R.id._73000_webview_pdf365_fileupload_result_tip_txt);
        AccountUi.waitFor("the upload's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tip.isShown();
            }
        });
        assertEquals("The upload failed. Check the network and try again", tip.getText().toString());
        assertTrue(page.findViewById(R.id._73000_webview_pdf365_fileupload_result_retry_txt).isShown());
        assertEquals(null, WebUi.page());

        // with the converter back, the retry uploads the file and opens its page
        convert = ConvertServer.start(AccountUi.port("url_pdfio"));
        page.findViewById(R.id._73000_webview_pdf365_fileupload_result_retry_txt).performClick();
        WebUi.waitForPage();
        assertEquals(Arrays.asList("table.pdf"), convert.uploadedNames());
        assertTrue(WebUi.fetch(WebUi.page()).contains("table.pdf ("));
    }

    @Test
    public void forgotPasswordOpensInWebView() throws Exception {
        WebviewCommonActivity page = forgotPasswordPage();
        assertTrue(WebUi.page(), WebUi.page().startsWith("https://sso.reader.example/forgot?agent="));
        page.findViewById(R.id.common_head_left_btn).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void vipPagePaysInAlipayApp() throws Exception {
        Application app = StartApp.device();
        TestPdfs.text(new File(Environment.getExternalStorageDirectory(), "Zaltero/bill.pdf"), "Bill");
        MainActivity main = AccountUi.firstLaunch(app);
        AccountUi.signUpAndIn(main, "Ali", "ali@example.com", "password1");
        WebUi.share(main, "bill.pdf", "Convert to PowerPoint and send");
        WebViewVipActivity vip = WebUi.opened(main, WebViewVipActivity.class);
        WebUi.waitForPage();

        // the page's pay button goes to Alipay's app link: the app opens it, the web view does not
        String pay = "intent://platformapi/startapp?saId=10000007#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end";
        android.webkit.WebView web = HomeRun.find(vip.getWindow().getDecorView(), android.webkit.WebView.class);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay));
        Intent started = shadowOf(vip).getNextStartedActivity();
        assertEquals("alipays://platformapi/startapp?saId=10000007", started.getDataString());
    }

    @Test
    public void fileChosenForPageIsKept() throws Exception {
        fileChosenIsKept(forgotPasswordPage());
    }

    @Test
    public void fileChosenForShopPageIsKept() throws Exception {
        StartApp.device();
        fileChosenIsKept(AccountUi.open(WebviewTaoBaoActivity.class, new Intent()
                .putExtra(WebviewTaoBaoActivity.TAOBAO_URL, "https://shop.example/item?id=7")));
    }

    /** the page's file field opens the chooser; the picked file reaches the page, which is not loaded again over it */
    private static void fileChosenIsKept(Activity page) throws Exception {
        final Uri[][] given = new Uri[1][];
        android.webkit.WebView web = HomeRun.find(page.getWindow().getDecorView(), android.webkit.WebView.class);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                given[0] = value;
            }
        }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        int loads = WebUi.LoadedUrls.urls.size();
        Uri picked = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Zaltero/id.pdf"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
        StartApp.settle();
        assertEquals(Arrays.asList(picked), Arrays.asList(given[0]));
        assertEquals(WebUi.LoadedUrls.urls.subList(loads, WebUi.LoadedUrls.urls.size()).toString(), loads, WebUi.LoadedUrls.urls.size());
    }

    /** the forgot-password page, opened from sign-in on a first launch */
    private static WebviewCommonActivity forgotPasswordPage() throws Exception {
        Application app = StartApp.device();
        MainActivity main = AccountUi.firstLaunch(app);
        AccountUi.SignIn signIn = AccountUi.openSignIn(main);
        signIn.screen.findViewById(R.id.activity_login_forge_tv).performClick();
        WebviewCommonActivity page = WebUi.opened(signIn.screen, WebviewCommonActivity.class);
        WebUi.waitForPage();
        return page;
    }
}
