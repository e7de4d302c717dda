/*
 * Drives the home screen of a fresh device under the zh-rCN locale: it opens the Apps tab, taps
 * the bookstore entry and checks that the home module's active module became a MiguModule and that
 * a web view loaded the expected page. It then switches back to Documents and checks that the
 * bottom bar and the page's search item show again and that the screen carries no "Select all"
 * text.
 */
package com.ralderia.home.migu;

import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a device set to Chinese (China) the bookstore joins the Apps tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class BookstoreTest {

    @Test
    public void bookstoreOpensFromTheAppsTab() throws Exception {
        Application app = StartApp.device();
        Activity home = HomeRun.start(app);
        // The Apps tab is selected before the GridView is looked up, so the grid searched for the
        // bookstore label is the one that tab shows; the label comes from resources, so it matches
        // the zh-rCN strings.
        click(home, R.id.sohu_item_application);
        tapText(HomeRun.find(home.getWindow().getDecorView(), GridView.class), home.getString(R.string.migu_navi_item));
        assertTrue(AppCore.getInstance().getHomeModule().getActiveModule() instanceof MiguModule);
        WebView page = HomeRun.find(home.getWindow().getDecorView(), WebView.class);
        // getLastLoadedUrl is the last URL Robolectric recorded for this web view, and it is
        // compared in full, so any change to the query fails the test.
        assertEquals("http://wap.cmread.com/r/p/index.jsp?cm=M30Q0003&vt=3", shadowOf(page).getLastLoadedUrl());

        // leaving the bookstore brings back the Documents page as it was, with its tabs
        View tabs = AppCore.getInstance().getHomeModule().getHomeLayout().getBottomBar();
        // tabs was fetched while the bookstore was active, so isShown checks that this same bar
        // instance, and every parent above it, becomes visible again.
        click(home, R.id.sohu_item_doc);
        assertTrue(tabs.isShown());
        assertTrue(home.findViewById(R.id.fb_local_item_search).isShown());
        // The text HomeRun.screen gathers must not include "Select all", so the Documents page is
        // not left in a state that shows that label.
        assertFalse(HomeRun.screen(home).contains("Select all"));
    }
}
