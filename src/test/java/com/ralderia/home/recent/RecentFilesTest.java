package com.ralderia.home.recent;

import static com.ralderia.home.HomeRun.choose;
import static com.ralderia.home.HomeRun.click;
import static com.ralderia.home.HomeRun.dialog;
import static com.ralderia.home.HomeRun.menu;
import static com.ralderia.home.HomeRun.names;
import static com.ralderia.home.HomeRun.pdf;
import static com.ralderia.home.HomeRun.press;
import static com.ralderia.home.HomeRun.row;
import static com.ralderia.home.HomeRun.screen;
import static com.ralderia.home.HomeRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.home.HomeRun;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.account.AccountServer;

/** The Recent list: what was read shows there, opens again, and can be cleared. */
@RunWith(RobolectricTestRunner.class)
public class RecentFilesTest {

    private Application app;
    private File alpha;

    @Before
    public void device() throws Exception {
        app = StartApp.device();
        alpha = pdf(new File(AppFileUtil.getSDPath(), "Docs/alpha.pdf"), 1);
    }

    /** Opens the file from the Documents list, reads it and goes back home. */
    private Activity read(Activity home, String name) throws Exception {
        tap(screen(), name);
        Activity reader = StartApp.launch(app, shadowOf(app).getNextStartedActivity());
        assertTrue(reader instanceof RD_ReadActivity);
        HomeRun.back(reader);
        return HomeRun.home();
    }

    private void showRecent(Activity home) throws Exception {
        click(home, R.id.fb_local_item_document);
        choose("Recent");
    }

    @Test
    public void readDocumentShowsInRecentOpensAgainAndClears() throws Exception {
        Activity home = read(HomeRun.start(app), "alpha.pdf");
        showRecent(home);
        assertTrue(names(screen()).toString(), names(screen()).contains("alpha.pdf"));

        tap(screen(), "alpha.pdf");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(RD_ReadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(alpha.getCanonicalPath(), new File(open.getStringExtra("filePath")).getCanonicalPath());

        click(home, R.id.fb_local_item_more);
        choose("Clear history");
        press(dialog(), "OK");
        assertEquals(Arrays.asList(), names(screen()));
        assertTrue(HomeRun.screen(home).contains(home.getString(R.string.fm_history_no_record)));
        assertEquals(0, AppCore.getInstance().getHistoryManager().getItems().size());
    }

    @Test
    public void plusMenuOffersNewDocumentsAndAsksANewUserToSignIn() throws Exception {
        Activity home = HomeRun.start(app);
        showRecent(home);
        click(home, R.id.fb_local_item_add);
        assertEquals(Arrays.asList("Photo to PDF", "New PDF", "Merge PDF"), menu());
        choose("New PDF");
        assertEquals(VipLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPdfChosenBeforeSigningInGoesOnAfterIt() throws Exception {
        AccountServer server = AccountUi.startServer();
        try {
            Activity home = HomeRun.start(app);
            showRecent(home);
            click(home, R.id.fb_local_item_add);
            choose("New PDF");
            SecurityRun.signInAsVip(home, server, "Neo", "neo@example.com");
            // back on the home screen, the new PDF goes on: its dialog shows
            assertTrue(SecurityRun.dialogTexts().toString(), SecurityRun.dialogTexts().contains(home.getString(R.string.createpdf_new_title)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void readingAgainListsTheFileOnceAndRemovingARowKeepsTheFile() throws Exception {
        pdf(new File(AppFileUtil.getSDPath(), "Docs/beta.pdf"), 1);
        Activity home = read(read(HomeRun.start(app), "alpha.pdf"), "beta.pdf");
        showRecent(home);
        home = read(home, "alpha.pdf");
        List<String> rows = names(screen());
        assertEquals(rows.toString(), 1, Collections.frequency(rows, "alpha.pdf"));
        assertTrue(rows.toString(), rows.contains("beta.pdf"));

        row(screen(), "alpha.pdf").findViewById(R.id.fb_item_func).performClick();
        StartApp.settle();
        row(screen(), "alpha.pdf").findViewById(R.id.fb_item_delete_layout).performClick();
        StartApp.settle();
        rows.remove("alpha.pdf");
        assertEquals(rows, names(screen()));
        assertTrue(alpha.exists());
    }

    @Test
    public void renamingAFolderLeavesTheRecentFilesOfItsSiblingFolder() throws Exception {
        File x = pdf(new File(AppFileUtil.getSDPath(), "Zaltero/a/x.pdf"), 1);
        File y = pdf(new File(AppFileUtil.getSDPath(), "Zaltero/ab/y.pdf"), 1);
        Activity home = read(read(HomeRun.start(app), "x.pdf"), "y.pdf");
        HomeRun.allFiles(home);
        HomeRun.fileMenu(screen(), "a", "Rename");
        HomeRun.find(dialog().getWindow().getDecorView(), EditText.class).setText("c");
        StartApp.settle();
        press(dialog(), "OK");
        assertTrue(new File(x.getParentFile().getParentFile(), "c/x.pdf").exists());

        List<String> paths = new ArrayList<String>();
        for (HistoryManager.HistoryItem item : AppCore.getInstance().getHistoryManager().getItems())
            paths.add(new File(item.getPath()).getCanonicalPath());
        assertTrue(paths.toString(), paths.contains(y.getCanonicalPath()));
        assertTrue(paths.toString(), paths.contains(new File(x.getParentFile().getParentFile(), "c/x.pdf").getCanonicalPath()));
    }
}
