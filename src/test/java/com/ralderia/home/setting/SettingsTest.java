package com.ralderia.home.setting;

import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.dialog;
import static com.ralderia.home.HomeRun.find;
import static com.ralderia.home.HomeRun.pdf;
import static com.ralderia.home.HomeRun.press;
import static com.ralderia.home.HomeRun.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.ralderia.app.AppCore;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.config.AppConfig;
import com.ralderia.home.HomeRun;
import com.ralderia.home.local.LocalDocumentsTest;
import com.ralderia.read.Reader;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Settings from the Me tab, each read back where the app reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalDocumentsTest.UndecodableFile.class)
public class SettingsTest {

    private Application app;

    @Before
    public void device() throws Exception {
        app = StartApp.device();
    }

    private Activity openSettings() throws Exception {
        return openSettings(HomeRun.start(app));
    }

    private Activity openSettings(Activity home) throws Exception {
        click(home, R.id.sohu_item_account);
        tapText(home.getWindow().getDecorView(), "设置");
        assertTrue(AppCore.getInstance().getHomeModule().getActiveModule() instanceof SettingModule);
        return home;
    }

    /** Picks a row of the choice screen that the settings row opens, and comes back. */
    private void pick(Activity home, int row, String choice) throws Exception {
        click(home, row);
        Activity choices = StartApp.launch(app, shadowOf(app).getNextStartedActivity());
        assertTrue(choices instanceof ST_CPDFCollectActivity);
        tapText(choices.getWindow().getDecorView(), choice);
        assertTrue(choices.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        StartApp.settle();
    }

    @Test
    public void readerPreferencesReachTheReader() throws Exception {
        Activity home = openSettings();
        pick(home, R.id.setting_page_mode_set_rl, "Continuous");
        assertTrue(HomeRun.screen(home).contains("Continuous"));

        File pdf = pdf(new File(AppFileUtil.getSDPath(), "Docs/alpha.pdf"), 2);
        StartApp.launch(app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        assertEquals(2, AppCore.getInstance().getReadModule().getReaderView().getViewState().layoutMode);
    }

    @Test
    public void annotationAuthorAndCloudSyncNetwork() throws Exception {
        Activity home = openSettings();
        click(home, R.id.setting_annot_author_layout);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Ann Reader");
        press(dialog(), "OK");
        assertTrue(HomeRun.screen(home).contains("Ann Reader"));
        assertEquals("Ann Reader", AnnotationUtil.getAuthorName(null));

        pick(home, R.id.setting_cloudsync_collection_ly, "Wi-Fi only");
        assertEquals(2, AppCore.getInstance().getSettings().getSyncMode());
        assertTrue(HomeRun.screen(home).contains("Wi-Fi only"));
    }

    @Test
    public void reviewerIdentityAndTrackerListWaitForTheSubscription() throws Exception {
        // the play store stand-in's test purchase is not the account subscription these need
        BillingClient.addTestPurchase("zaltero_subscribe_all");
        Activity home = openSettings();
        assertFalse(home.findViewById(R.id.setting_sharedreview_llayout).isShown());
        assertFalse(home.findViewById(R.id.setting_tracker_llayout).isShown());
        assertTrue(home.findViewById(R.id.setting_annot_author_layout).isShown());
    }

    @Test
    public void betaBuildLinksThePrivacyPolicy() throws Exception {
        Activity home = HomeRun.start(app);
        // the connected-PDF part of the settings shows in a beta build only
        AppConfig.IS_BETA = true;
        try {
            openSettings(home);
            TextView link = home.findViewById(R.id.setting_cpdf_collect_policy);
            ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
            Activity policy = StartApp.launch(app, shadowOf(app).getNextStartedActivity());
            assertTrue(policy instanceof ST_CPDFPolicyActivity);
            assertTrue(HomeRun.screen(policy).contains(home.getString(R.string.setting_cpdf_collect_policy)));
            String url = shadowOf(HomeRun.find(policy.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
            assertTrue(url, url.contains("cPDF-privacy-policy"));
        } finally {
            AppConfig.IS_BETA = false;
        }
    }

    @Test
    public void rememberLastPositionDecidesTheReopenedPage() throws Exception {
        File book = pdf(new File(AppFileUtil.getSDPath(), "Docs/book.pdf"), 5);
        File other = pdf(new File(AppFileUtil.getSDPath(), "Docs/other.pdf"), 1);
        HomeRun.start(app);
        Reader reader = Reader.open(app, book);
        reader.menu("Go to page");
        Reader.dialogInput("4");
        assertEquals(3, reader.docView().getCurrentPage());
        // the reader keeps its document open: another one in between closes it
        Reader.open(app, other);
        assertEquals(3, Reader.open(app, book).docView().getCurrentPage());

        HomeRun.back(reader.activity);
        click(openSettings(HomeRun.home()), R.id.setting_remember_last_pos);
        Reader.open(app, other);
        assertEquals(0, Reader.open(app, book).docView().getCurrentPage());
    }

    @Test
    public void cloudSyncNetworkLeavesTheCollectModeAlone() throws Exception {
        Activity home = HomeRun.start(app);
        AppCore.getInstance().getSettings().setCollectMode(1);
        openSettings(home);
        pick(home, R.id.setting_cloudsync_collection_ly, "Wi-Fi only");
        assertEquals(2, AppCore.getInstance().getSettings().getSyncMode());
        assertEquals(1, AppCore.getInstance().getSettings().getCollectMode());
    }
}
