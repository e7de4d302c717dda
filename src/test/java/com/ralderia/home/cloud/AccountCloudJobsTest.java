/*
 * Runs the cloud jobs of the Cloud tab for a signed-in account against the CMIS server of the
 * CloudUi.Servers rule. openCloudTab signs in and works out the account's reading path from its
 * user id. It seeds two PDFs there and opens the tab, so each test starts from the same listing.
 * Each job then goes through CloudUi on the screen and is checked twice: on the server through a
 * CMIS session and on the screen or in the app's database tables. The session, find and content
 * helpers all open the same repository that makeFolders filled.
 */
package com.ralderia.home.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.home.cloud.box.RepositoryPaths;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.impl.RD_ReadActivity;
import com.readdle.PDFExpert5.R;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The cloud jobs on the Cloud tab of the home screen: the signed-in account's own cloud, kept by
 * the CMIS stand-in in the account's reading folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCloudJobsTest {
    /**
     * The rule starts the servers per test and exposes the CMIS one as servers.cmis.
     */
    @Rule
    public final CloudUi.Servers servers = new CloudUi.Servers();
    private Activity home;
    private String root;

    /** Signed in, the account's cloud holds guide.pdf and Reports 2024/q1.pdf; then the Cloud tab. */
    private void openCloudTab() throws Exception {
        home = CloudUi.start();
        CloudUi.signIn(home, "secret123");
        // Every server-side path in these tests is built under this root, which is derived from
        // the signed-in account's user id.
        root = RepositoryPaths.getReadingPathStatic(AppCore.getInstance().getConnectAccount().getUserId());
        // makeFolders creates the folder path in the repository, and put writes a PDF with the
        // given number of pages into it, here 2.
        CloudUi.put(servers.cmis.makeFolders("/cmis", "foxitnet", root), "guide.pdf", 2);
        CloudUi.put(servers.cmis.makeFolders("/cmis", "foxitnet", root + "/Reports 2024"), "q1.pdf", 3);
        // The Cloud tab's button is clicked directly, and CloudUi.settle waits for the listing.
        home.findViewById(R.id.sohu_item_fxnet_cloud).performClick();
        CloudUi.settle();
    }

    @Test
    public void signedInAccountListsItsCloud() throws Exception {
        openCloudTab();

        List<String> shown = CloudUi.texts(home);
        // The root label, the subfolder and the top-level file must all be listed.
        assertTrue(shown.toString(), shown.contains("/全部文件/") && shown.contains("Reports 2024") && shown.contains("guide.pdf"));
        // The searching text is gone, so the listing has finished.
        assertFalse(shown.contains(home.getString(R.string.hm_searching_documents)));
        // The account's cloud is stored as one database row holding its user id and its ticket as
        // the access token.
        List<Map<String, String>> rows = CloudUi.rows("cloud_zaltero_net_server");
        assertEquals(1, rows.size());
        assertEquals(AppCore.getInstance().getConnectAccount().getUserId(), rows.get(0).get("user_id"));
        assertEquals(AppCore.getInstance().getConnectAccount().getTgt(), rows.get(0).get("accesstoken"));
    }

    @Test
    public void downloadAndRead() throws Exception {
        openCloudTab();
        CloudUi.tapRow(home.getWindow().getDecorView(), "Reports 2024");
        CloudUi.settle();

        CloudUi.tapRow(home.getWindow().getDecorView(), "q1.pdf");
        // Tapping a file downloads it and starts the reader. The shadow only records that start,
        // so the activity is built by hand with the same intent.
        Intent open = shadowOf(home.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(RD_ReadActivity.class, open).setup();
        // Loading is asynchronous; the wait holds until the reader has a document.
        AccountUi.waitFor("the document opens", () -> AppCore.getInstance().getReadModule().getReaderView().getDocument() != null);

        assertEquals(3, AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount());
        // The local copy named in the filePath extra must match the server's bytes exactly.
        assertArrayEquals(content(root + "/Reports 2024/q1.pdf"), CloudUi.bytes(new File(open.getStringExtra("filePath"))));
    }

    @Test
    public void uploadLocalFile() throws Exception {
        // The file is created before the tab opens, so it is there when the upload picker lists
        // local files.
        File notes = CloudUi.pdf(new File(AppFileUtil.getSDPath(), "meeting notes.pdf"), 1);
        openCloudTab();

        CloudUi.upload(home, "meeting notes.pdf");

        assertArrayEquals(CloudUi.bytes(notes), content(root + "/meeting notes.pdf"));
        assertTrue(CloudUi.texts(home).contains("meeting notes.pdf"));
    }

    @Test
    public void createFolder() throws Exception {
        openCloudTab();

        CloudUi.addFolder(home, "Scans 2025");

        assertTrue(session().getObjectByPath(root + "/Scans 2025") instanceof Folder);
        assertTrue(CloudUi.texts(home).contains("Scans 2025"));
    }

    @Test
    public void rename() throws Exception {
        openCloudTab();
        byte[] before = content(root + "/guide.pdf");

        CloudUi.itemMenu(home, "guide.pdf", home.getString(R.string.fm_rename));
        // Only the base name is typed, and the .pdf extension is kept, as the check on
        // handbook.pdf shows.
        CloudUi.answer("handbook");

        assertNull(find(root + "/guide.pdf"));
        assertArrayEquals(before, content(root + "/handbook.pdf"));
        assertTrue(CloudUi.texts(home).contains("handbook.pdf"));
    }

    @Test
    public void delete() throws Exception {
        openCloudTab();

        CloudUi.itemMenu(home, "Reports 2024", home.getString(R.string.remove));
        // The removal is confirmed with no text to type.
        CloudUi.answer(null);

        assertNull(find(root + "/Reports 2024"));
        assertFalse(CloudUi.texts(home).contains("Reports 2024"));
    }

    @Test
    public void transferList() throws Exception {
        CloudUi.pdf(new File(AppFileUtil.getSDPath(), "notes.pdf"), 1);
        openCloudTab();
        CloudUi.upload(home, "notes.pdf");

        CloudUi.openTransfers(home);

        assertTrue(CloudUi.dialogTexts().contains("notes.pdf"));
        // The one task row records an upload of notes.pdf that has finished. serverPath is "/",
        // relative to the account's root, and serverName matches the root label.
        List<Map<String, String>> tasks = CloudUi.rows("foxitnet_cloudtask");
        assertEquals(1, tasks.size());
        assertEquals("1", tasks.get(0).get("isUpload"));
        assertEquals("全部文件", tasks.get(0).get("serverName"));
        assertEquals("1", tasks.get(0).get("isFinish"));
        assertEquals(AppCore.getInstance().getConnectAccount().getUserId(), tasks.get(0).get("user_id"));
        assertEquals("/", tasks.get(0).get("serverPath"));
        assertTrue(find(root + "/notes.pdf") instanceof Document);
    }

    private Session session() {
        return servers.cmis.session("/cmis", "foxitnet");
    }

    private CmisObject find(String path) {
        // A missing path gives null, which the rename and delete checks rely on.
        return CloudUi.find(session(), path);
    }

    private byte[] content(String path) throws Exception {
        return CloudUi.content(session(), path);
    }
}
