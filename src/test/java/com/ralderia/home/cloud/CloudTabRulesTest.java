/*
 * Checks the Cloud tab, which lists the signed-in account's cloud kept on a CMIS server. The
 * CloudUi.Servers rule starts the account and CMIS servers around each test. The guest test only
 * starts the app. The other tests go through openSignedIn, which registers and signs in, seeds the
 * account's reading folder with notes.pdf and Scans, and opens the tab, leaving home and root set.
 * Results are read back over a CMIS session to the same server and from the app's database.
 */
package com.ralderia.home.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.home.cloud.box.RepositoryPaths;
import com.readdle.PDFExpert5.R;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The Cloud tab's rules: what a guest sees, and names already taken in the account's cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudTabRulesTest {
    /**
     * Starts both servers before each test and stops them afterwards, even when the test fails.
     */
    @Rule
    public final CloudUi.Servers servers = new CloudUi.Servers();
    private Activity home;
    /**
     * The account's reading folder on the CMIS server, set only by openSignedIn.
     */
    private String root;

    @Test
    public void guestSeesTheStartPageWithoutSearching() throws Exception {
        home = CloudUi.start();

        home.findViewById(R.id.sohu_item_fxnet_cloud).performClick();
        CloudUi.settle();

        List<String> shown = CloudUi.texts(home);
        assertTrue(shown.toString(), shown.contains(home.getString(R.string.cloud_foxitnet_use)));
        assertFalse(shown.contains(home.getString(R.string.hm_searching_documents)));
        // A guest writes no row for the account's cloud server.
        assertTrue(CloudUi.rows("cloud_zaltero_net_server").isEmpty());
    }

    @Test
    public void uploadOfATakenNameKeepsBoth() throws Exception {
        File local = CloudUi.pdf(new File(AppFileUtil.getSDPath(), "notes.pdf"), 4);
        openSignedIn();
        // The existing file's content is read first to prove the upload did not overwrite it.
        byte[] before = CloudUi.content(session(), root + "/notes.pdf");

        CloudUi.upload(home, "notes.pdf");

        assertArrayEquals(before, CloudUi.content(session(), root + "/notes.pdf"));
        // The upload under a taken name is stored beside the original as notes(1).pdf, and its
        // task row is marked finished.
        assertArrayEquals(CloudUi.bytes(local), CloudUi.content(session(), root + "/notes(1).pdf"));
        assertEquals("1", CloudUi.rows("foxitnet_cloudtask").get(0).get("isFinish"));
    }

    @Test
    public void takenFolderNameIsOfferedWithANumber() throws Exception {
        openSignedIn();

        CloudUi.addFolder(home, "Scans");

        List<String> offered = CloudUi.dialogTexts();
        // Here the offered name is Scans(1), unlike the Dropbox drive's Scans(0).
        assertTrue(offered.toString(), offered.contains(home.getString(R.string.fx_string_rename)) && offered.contains("Scans(1)"));
        assertNull(CloudUi.find(session(), root + "/Scans(1)"));
        CloudUi.answer(null);
        assertTrue(CloudUi.find(session(), root + "/Scans(1)") instanceof Folder);
        assertTrue(CloudUi.texts(home).contains("Scans(1)"));
    }

    /** Signed in; the account's cloud holds notes.pdf and a folder Scans; the Cloud tab lists it. */
    private void openSignedIn() throws Exception {
        home = CloudUi.start();
        CloudUi.signIn(home, "secret123");
        // The path depends on the user id the sign-in produced, so it can only be computed after
        // signIn.
        root = RepositoryPaths.getReadingPathStatic(AppCore.getInstance().getConnectAccount().getUserId());
        // The folders are seeded before the tab is opened, so the tab's first listing already
        // contains them.
        CloudUi.put(servers.cmis.makeFolders("/cmis", "foxitnet", root), "notes.pdf", 1);
        servers.cmis.makeFolders("/cmis", "foxitnet", root + "/Scans");
        home.findViewById(R.id.sohu_item_fxnet_cloud).performClick();
        CloudUi.settle();
        assertTrue(CloudUi.texts(home).contains("Scans"));
    }

    private Session session() {
        // A CMIS session on the repository path and name the server was started with, used to read
        // back what the app wrote.
        return servers.cmis.session("/cmis", "foxitnet");
    }
}
