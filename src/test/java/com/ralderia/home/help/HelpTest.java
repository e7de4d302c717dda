/*
 * Walks the Help page of the Me tab. openHelp() starts home, opens the account tab and taps the
 * help row by its text, then asserts that HelpModule is active, so a wrong tap fails at once.
 * page() reads the URL that the page's WebView loaded last, which is how the manual and
 * what-is-new screens are told apart. The update test runs an AccountServer on the app API port,
 * first with a version above the installed version code and then with one equal to it, expecting
 * an offer dialog and then the up-to-date toast.
 */
package com.ralderia.home.help;

import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.dialog;
import static com.ralderia.home.HomeRun.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import server.account.AccountServer;

/** The Help page of the Me tab: the manual, what is new, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private Application app;

    @Before
    public void device() throws Exception {
        app = StartApp.device();
    }

    private Activity openHelp() throws Exception {
        Activity home = HomeRun.start(app);
        click(home, R.id.sohu_item_account);
        tapText(home.getWindow().getDecorView(), "帮助");
        // Checked here so that a missed tap fails at its cause rather than in a later assertion.
        assertTrue(AppCore.getInstance().getHomeModule().getActiveModule() instanceof HelpModule);
        return home;
    }

    private static String page(Activity home) {
        // Only the last URL loaded into the first WebView found is seen.
        return shadowOf(HomeRun.find(home.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /** The update server stand-in on the app API port that the settings name. */
    static AccountServer updateServer() throws Exception {
        return AccountUi.bind(() -> AccountServer.start(AccountUi.port("url_ip")));
    }

    @Test
    public void manualAndWhatsNewPages() throws Exception {
        Activity home = openHelp();
        click(home, R.id.hm_help_guide);
        assertTrue(HomeRun.screen(home).contains("User manual"));
        String manual = page(home);
        // The manual is one page picked by query parameters, so both do=manual and language=en-us
        // must be in the URL.
        assertTrue(manual, manual.contains("do=manual") && manual.contains("language=en-us"));

        HomeRun.back(home);
        click(home, R.id.hm_help_whatsnew);
        assertTrue(HomeRun.screen(home).contains("What is new"));
        // The WebView must be read again after back and the second tap; the URL from the manual
        // page would not end this way.
        assertTrue(page(home), page(home).endsWith("/newcontent.html"));

        HomeRun.back(home);
        assertTrue(HomeRun.screen(home).contains("Check for updates"));
    }

    @Test
    public void updateCheckAsksTheUpdateServer() throws Exception {
        AccountServer server = updateServer();
        try {
            Activity home = openHelp();
            int version = AppCore.getInstance().getVersionCode();
            // One above the installed code makes the server's version newer; the download URL
            // points back at the same server.
            server.setLatestVersion(version + 1, 1, server.baseUrl() + "/reader.apk");
            click(home, R.id.hm_apk_update);
            // The update check answers later, so this settles up to ten times until a dialog
            // shows.
            for (int i = 0; i < 10 && dialog() == null; i++)
                StartApp.settle();
            assertNotNull("the update offer", dialog());
            assertTrue(HomeRun.texts(dialog().getWindow().getDecorView()).contains("Fixes and improvements"));
            // Dismissed so that no offer dialog is still showing when the second check runs.
            dialog().dismiss();

            // An equal version with an empty URL means nothing newer is available, which should
            // give the up-to-date toast rather than a dialog.
            server.setLatestVersion(version, 1, "");
            click(home, R.id.hm_apk_update);
            for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++)
                StartApp.settle();
            assertEquals(home.getString(R.string.fx_string_apk_newest_version_tip), ShadowToast.getTextOfLatestToast());
        } finally {
            // In finally, so the port is released even when an assertion fails.
            server.stop();
        }
    }
}
