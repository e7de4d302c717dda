package com.ralderia.home.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

/** The cloud jobs from the start, through Apps > Cloud documents, against the Dropbox stand-in. */
public class DropboxJobsTest extends CloudUi.DropboxTest {
    public DropboxJobsTest() {
        super("Reports 2024/Old");
    }

    @Test
    public void addAccount() throws Exception {
        String token = dropbox.server.issueToken(CloudUi.EMAIL);
        Activity home = CloudUi.startAndAddDropbox(token);

        List<Map<String, String>> accounts = CloudUi.rows("cloudserver");
        assertEquals(1, accounts.size());
        assertEquals("Dropbox", accounts.get(0).get("servername"));
        assertEquals(token, accounts.get(0).get("accesstoken"));
        assertTrue(accounts.get(0).get("user_id").startsWith("dbid:"));
        assertTrue(CloudUi.toasted(R.string.cloud_confirmauthsuccess));
        // the new account opens at its root
        List<String> shown = CloudUi.texts(home);
        assertTrue(shown.toString(), shown.contains("/DropBox/") && shown.contains("Reports 2024") && shown.contains("guide.pdf"));
    }

    @Test
    public void listFolder() throws Exception {
        Activity home = CloudUi.startWithDropbox(dropbox.server);

        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        List<String> shown = CloudUi.texts(home);
        assertTrue(shown.toString(), shown.contains("/DropBox/Reports 2024/") && shown.contains("q1.pdf") && shown.contains("Old"));
        assertFalse(shown.contains("guide.pdf"));
    }

    @Test
    public void listFolderWithAFileOverTwoGigabytes() throws Exception {
        try (RandomAccessFile large = new RandomAccessFile(new File(dropbox.drive, "Reports 2024/scans.pdf"), "rw")) {
            large.setLength(3L << 30);
        }
        Activity home = CloudUi.startWithDropbox(dropbox.server);

        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        List<String> shown = CloudUi.texts(home);
        assertTrue(shown.toString(), shown.contains("/DropBox/Reports 2024/") && shown.contains("scans.pdf") && shown.contains("q1.pdf"));
    }

    @Test
    public void downloadAndRead() throws Exception {
        Activity home = CloudUi.startWithDropbox(dropbox.server);
        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        CloudUi.tapRow(home.getWindow().getDecorView(), "q1.pdf");
        Intent open = shadowOf(home.getApplication()).getNextStartedActivity();
        Activity reader = StartApp.launch(home.getApplication(), open);
        AccountUi.waitFor("the document opens", () -> AppCore.getInstance().getReadModule().getReaderView().getDocument() != null);

        assertTrue(reader instanceof RD_ReadActivity);
        assertEquals(3, AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount());
        File local = new File(open.getStringExtra("filePath"));
        assertArrayEquals(CloudUi.bytes(new File(dropbox.drive, "Reports 2024/q1.pdf")), CloudUi.bytes(local));
    }

    @Test
    public void uploadLocalFile() throws Exception {
        File notes = CloudUi.pdf(new File(AppFileUtil.getSDPath(), "meeting notes.pdf"), 1);
        Activity home = CloudUi.startWithDropbox(dropbox.server);
        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        CloudUi.upload(home, "meeting notes.pdf");

        File stored = new File(dropbox.drive, "Reports 2024/meeting notes.pdf");
        assertArrayEquals(CloudUi.bytes(notes), CloudUi.bytes(stored));
        // the folder shown is listed again with the new file
        assertTrue(CloudUi.texts(home).contains("meeting notes.pdf"));
    }

    @Test
    public void createFolder() throws Exception {
        Activity home = CloudUi.startWithDropbox(dropbox.server);

        CloudUi.addFolder(home, "Scans 2025");

        assertTrue(new File(dropbox.drive, "Scans 2025").isDirectory());
        assertTrue(CloudUi.texts(home).contains("Scans 2025"));
    }

    @Test
    public void rename() throws Exception {
        Activity home = CloudUi.startWithDropbox(dropbox.server);
        byte[] content = CloudUi.bytes(new File(dropbox.drive, "guide.pdf"));

        CloudUi.itemMenu(home, "guide.pdf", home.getString(R.string.fm_rename));
        // the name is offered without its extension, which the rename keeps
        assertTrue(CloudUi.dialogTexts().contains("guide"));
        CloudUi.answer("handbook");

        assertFalse(new File(dropbox.drive, "guide.pdf").exists());
        assertArrayEquals(content, CloudUi.bytes(new File(dropbox.drive, "handbook.pdf")));
        assertTrue(CloudUi.texts(home).contains("handbook.pdf"));
    }

    @Test
    public void delete() throws Exception {
        Activity home = CloudUi.startWithDropbox(dropbox.server);
        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        CloudUi.itemMenu(home, "Old", home.getString(R.string.remove));
        CloudUi.answer(null);

        assertFalse(new File(dropbox.drive, "Reports 2024/Old").exists());
        assertTrue(new File(dropbox.drive, "Reports 2024/q1.pdf").exists());
        assertFalse(CloudUi.texts(home).contains("Old"));
    }

    @Test
    public void transferList() throws Exception {
        CloudUi.pdf(new File(AppFileUtil.getSDPath(), "notes.pdf"), 1);
        Activity home = CloudUi.startWithDropbox(dropbox.server);
        CloudUi.upload(home, "notes.pdf");

        CloudUi.openTransfers(home);

        List<String> shown = CloudUi.dialogTexts();
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.fm_menu_tasklist)) && shown.contains("notes.pdf"));
        List<Map<String, String>> tasks = CloudUi.rows("cloudtask");
        assertEquals(1, tasks.size());
        assertEquals("1", tasks.get(0).get("isUpload"));
        assertEquals("Dropbox", tasks.get(0).get("serverName"));
        assertEquals(new File(AppFileUtil.getSDPath(), "notes.pdf").getPath(), tasks.get(0).get("localPath"));
        assertEquals("/", tasks.get(0).get("serverPath"));
        // done
        assertEquals("1", tasks.get(0).get("isFinish"));
    }
}
