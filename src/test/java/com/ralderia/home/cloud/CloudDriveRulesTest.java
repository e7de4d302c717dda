package com.ralderia.home.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.ralderia.app.util.AppFileUtil;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The rules the cloud drives' jobs rest on: refused sign-in, name conflicts, the transfer table, navigation. */
public class CloudDriveRulesTest extends CloudUi.DropboxTest {
    public CloudDriveRulesTest() {
        super("Scans");
    }

    @Test
    public void refusedTokenStoresNoAccount() throws Exception {
        Activity home = CloudUi.startAndAddDropbox("a-token-the-server-never-gave");

        assertTrue(CloudUi.rows("cloudserver").isEmpty());
        assertTrue(CloudUi.toasted(R.string.cloud_confirmauthfailed));
        assertTrue(CloudUi.texts(home).contains("+ " + home.getString(R.string.cloud_add_server)));
    }

    @Test
    public void unreachableServerKeepsTheList() throws Exception {
        Activity home = CloudUi.startWithDropbox(dropbox.server);
        dropbox.server.stop();

        CloudUi.more(home, home.getString(R.string.cloud_toolbar_more_sync));
        CloudUi.settle();

        assertTrue(CloudUi.toasted(R.string.cloud_refreshfailed));
        assertTrue(CloudUi.texts(home).contains("guide.pdf"));
    }

    @Test
    public void takenFolderNameIsOfferedWithANumber() throws Exception {
        Activity home = CloudUi.startWithDropbox(dropbox.server);

        CloudUi.addFolder(home, "Scans");

        List<String> offered = CloudUi.dialogTexts();
        assertTrue(offered.toString(), offered.contains(home.getString(R.string.fx_string_rename)) && offered.contains("Scans(0)"));
        assertFalse(new File(dropbox.drive, "Scans(0)").exists());
        CloudUi.answer(null);
        assertTrue(new File(dropbox.drive, "Scans(0)").isDirectory());
    }

    @Test
    public void transferTableKeepsFailedUploadsPending() throws Exception {
        byte[] remote = CloudUi.bytes(new File(dropbox.drive, "guide.pdf"));
        CloudUi.pdf(new File(AppFileUtil.getSDPath(), "guide.pdf"), 5);
        CloudUi.pdf(new File(AppFileUtil.getSDPath(), "notes.pdf"), 1);
        Activity home = CloudUi.startWithDropbox(dropbox.server);

        // the drive has a guide.pdf already: the upload is refused and left to be tried again
        CloudUi.upload(home, "guide.pdf");
        CloudUi.upload(home, "notes.pdf");

        assertArrayEquals(remote, CloudUi.bytes(new File(dropbox.drive, "guide.pdf")));
        assertTrue(new File(dropbox.drive, "notes.pdf").exists());
        assertTrue(CloudUi.toasted(R.string.cloud_adddownloadtask));
        List<Map<String, String>> tasks = CloudUi.rows("cloudtask");
        assertEquals(2, tasks.size());
        assertTrue(tasks.get(0).get("localPath").endsWith("/guide.pdf"));
        assertEquals("0", tasks.get(0).get("isFinish"));
        assertEquals("1", tasks.get(1).get("isFinish"));

        // the finished one is removed from the transfer list, and so from the table
        CloudUi.openTransfers(home);
        assertTrue(CloudUi.dialogTexts().contains("notes.pdf"));
        View done = CloudUi.dialog().getWindow().getDecorView().findViewWithTag(Integer.valueOf(tasks.get(1).get("ViewID")) + 20000);
        done.findViewById(R.id.networkdelete).performClick();
        StartApp.settle();

        tasks = CloudUi.rows("cloudtask");
        assertEquals(1, tasks.size());
        assertTrue(tasks.get(0).get("localPath").endsWith("/guide.pdf"));
        assertFalse(CloudUi.dialogTexts().contains("notes.pdf"));
    }

    @Test
    public void backGoesUpAFolderThenToTheAccounts() throws Exception {
        Activity home = CloudUi.startWithDropbox(dropbox.server);
        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        back(home);
        List<String> shown = CloudUi.texts(home);
        assertTrue(shown.toString(), shown.contains("/DropBox/") && shown.contains("guide.pdf"));

        back(home);
        shown = CloudUi.texts(home);
        assertTrue(shown.toString(), shown.contains("+ " + home.getString(R.string.cloud_add_server)));
        assertTrue(shown.contains(CloudUi.rows("cloudserver").get(0).get("user_id")));
    }

    @Test
    public void removingTheAccountDropsItsRow() throws Exception {
        Activity home = CloudUi.startWithDropbox(dropbox.server);
        back(home);
        String account = CloudUi.rows("cloudserver").get(0).get("user_id");

        View row = CloudUi.row(home.getWindow().getDecorView(), account);
        row.findViewById(R.id.fb_item_func).performClick();
        row.findViewById(R.id.fb_item_func_layout).performClick();
        StartApp.settle();

        assertTrue(CloudUi.rows("cloudserver").isEmpty());
        assertFalse(CloudUi.texts(home).contains(account));
    }

    @Test
    public void eachAccountListsItsOwnFiles() throws Exception {
        String token = dropbox.server.issueToken("second@example.com");
        CloudUi.pdf(new File(dropbox.server.home("second@example.com"), "minutes.pdf"), 1);
        Activity home = CloudUi.startWithDropbox(dropbox.server);
        String first = CloudUi.rows("cloudserver").get(0).get("user_id");
        back(home);
        CloudUi.tapRow(home.getWindow().getDecorView(), "+ " + home.getString(R.string.cloud_add_server));
        StartApp.settle();
        CloudUi.tapRow(home.getWindow().getDecorView(), "Dropbox");
        StartApp.settle();
        CloudUi.addDropbox(home, token);
        assertTrue(CloudUi.texts(home).contains("minutes.pdf"));
        back(home);

        CloudUi.tapRow(home.getWindow().getDecorView(), first);
        CloudUi.settle();

        List<String> shown = CloudUi.texts(home);
        assertTrue(shown.toString(), shown.contains("guide.pdf") && !shown.contains("minutes.pdf"));
    }

    @Test
    public void serverTimestampsAreRead() {
        long read = CloudFormatUtil.parseTimestamp("2024-03-05T10:20:30.000Z");

        assertEquals("2024-03-05 10:20:30", CloudFormatUtil.formatTime(read - TimeZone.getDefault().getRawOffset()));
        assertEquals(CloudFormatUtil.formatTime(read), CloudFormatUtil.formatTimestampText("2024-03-05T10:20:30.000Z"));
        assertEquals(CloudFormatUtil.formatTime(read + 7 * 3600000L), CloudFormatUtil.formatTimestampUtc("2024-03-05T10:20:30-08:00"));
    }

    @Test
    public void sizesOfTwoGigabytesAndMoreAreShown() {
        assertEquals("2.50", CloudFormatUtil.formatFileSize(String.valueOf(5L << 29)));
    }

    private static void back(Activity home) throws Exception {
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        CloudUi.settle();
    }
}
