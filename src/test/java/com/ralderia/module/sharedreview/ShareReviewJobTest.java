package com.ralderia.module.sharedreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.app.AppCore;
import com.ralderia.config.AppConfig;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.module.connectpdf.CTP_TaskService;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.read.TestPdfs;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import server.account.AccountServer;

/**
 * The shared review of a connected PDF in the beta build: the engine makes the document connected
 * as it opens (auto-convert ticked in the intro), the service announces a review session of it,
 * the app's polling shows the review's toolbar to join, and a comment made in the reader reaches
 * the service through the review's own sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareReviewJobTest {
    private static AccountServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** the beta build's flag and the service are there as the app starts */
    @BeforeClass
    public static void betaBuild() throws Exception {
        AppConfig.IS_BETA = true;
        server = AccountUi.startServer();
    }

    @AfterClass
    public static void stop() {
        AppConfig.IS_BETA = false;
        server.stop();
    }

    /** the connected-PDF module binds its task service as soon as the service's settings arrive */
    private static Application device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CTP_TaskService.class);
        Service task = Robolectric.buildService(CTP_TaskService.class, intent).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), task.onBind(intent));
        StartApp.device();
        return app;
    }

    @Test
    public void reviewOfAConnectedDocument() throws Exception {
        Application app = device();
        // the beta build's intro: its last page keeps "Keep converted files in sync" ticked, Accept
        MainActivity main = AccountUi.launch(app);
        ViewPager pager = (ViewPager) main.findViewById(R.id.app_starting_vp);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        StartApp.settle();
        main.findViewById(R.id.splash_vp_item_last_accept).performClick();
        StartApp.settle();
        assertTrue(AppCore.getInstance().getSettings().isCpdfConvertAuto());
        AccountUi.signUpInDialog(AccountUi.loginDialog(main), "Rita", "rita@example.com", "secret123");
        final String user = ZalteroAccountModule.getInstance().getUserId();

        // the PDF opens: the engine keeps a document id in the file, the service has its first version
        File pdf = TestPdfs.text(tmp.newFile("plan.pdf"), "Hello annotation");
        final ReaderDriver reader = new ReaderDriver();
        reader.open(pdf);
        AccountUi.waitFor("the document connected", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DM_Document doc = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument();
                return doc.getCpdfDocId() != null && server.documentVersions(doc.getCpdfDocId()).size() == 1;
            }
        });
        String docId = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getCpdfDocId();
        try (PDDocument saved = PDDocument.load(pdf)) {
            COSDictionary cpdf = (COSDictionary) saved.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.getPDFName("CPDF"));
            assertEquals(docId, cpdf.getString(COSName.getPDFName("DocID")));
        }
        reader.back();

        // a colleague starts a review of it on the service; as it opens again, the review's toolbar offers to join
        final String session = server.startReview(docId, "100000900");
        assertNotNull(session);
        reader.open(pdf);
        AccountUi.waitFor("the review's toolbar", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View join = reader.reader.findViewById(R.id.rv_sr_tool2_join_iv);
                return join != null && join.isShown();
            }
        });
        reader.reader.findViewById(R.id.rv_sr_tool2_join_iv).performClick();
        AccountUi.waitFor("joined", 20, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.reviewParticipants(session).contains(user);
            }
        });

        // a highlight over the text, published to the session
        ReaderDriver.longPress(0, 100, 708);
        ReaderDriver.click(AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView(), "Highlight");
        final DM_Annot highlight = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getPage(0).getAnnot(0);
        assertEquals("Highlight", highlight.getType());
        AccountUi.waitFor("the comment on the service", 40, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.reviewAnnot(session, highlight.getNM()) != null;
            }
        });
        // the service holds it from this user, the highlight over "Hello" as the reader made it
        assertEquals(user, server.reviewAnnot(session, highlight.getNM()).getString("cUserID"));
        String item = server.reviewAnnot(session, highlight.getNM()).getString("item");
        assertTrue(item, item.contains("<highlight") && item.contains("name=\"" + highlight.getNM() + "\"") && item.contains(">Hello<"));
    }

    /** the document info dialog opened with no values shows the cached ones: its list is as tall as their reviewers */
    @Test
    public void docInfoListSizedForCachedReviewers() throws Exception {
        MainActivity main = AccountUi.launch(device());
        ArrayList<ReviewerInfo> reviewers = new ArrayList<ReviewerInfo>();
        for (String mail : new String[] {"rita@example.com", "tom@example.com"}) {
            ReviewerInfo info = new ReviewerInfo();
            info.email = mail;
            reviewers.add(info);
        }
        SharedReviewManager.setCachedLists(new ArrayList<String>(Arrays.asList("tag", "/plan.pdf", "", "", "1")), reviewers);
        DocInfoDialog dialog = new DocInfoDialog(main);
        dialog.updateDisplay(1, false);
        assertEquals(dialog.listHeight * 2 + dialog.listHeight / 4, dialog.reviewerList.getLayoutParams().height);
    }

    /** a list update reaches the annotation panel's callback while no badge listener is set */
    @Test
    public void listUpdateWithoutBadgeListener() throws Exception {
        ReviewTracker tracker = ReviewTracker.getInstance();
        tracker.setCountListener(null);
        final int[] counts = new int[3];
        tracker.setCallback(new ReviewTracker.ReviewCallback() {
            @Override
            public boolean onItemFound(String path) {
                return true;
            }

            @Override
            public void onToggled(boolean toggled) {
            }

            @Override
            public void onCounts(int started, int joined, int stopped) {
                counts[0] = started;
                counts[1] = joined;
                counts[2] = stopped;
            }
        });
        Field field = ReviewTracker.class.getDeclaredField("listener");
        field.setAccessible(true);
        ShareReviewModule.ShareReviewListener module = (ShareReviewModule.ShareReviewListener) field.get(tracker);
        module.onDocumentClosed();
        module.onAnnotAdded("note-1");
        module.onAnnotModified("note-2");
        module.onListUpdated();
        assertEquals("[1, 1, 0]", Arrays.toString(counts));
    }

    /** a file attachment whose file is gone is still written, only without its data */
    @Test
    public void attachmentWithMissingFile() throws Exception {
        device();
        FAT_Annot annot = new FAT_Annot(new DM_Page(null, 0), "FileAttachment");
        annot.setPath(new File(tmp.getRoot(), "gone.txt").getPath());
        AnnotRecord record = new AnnotSerializer().createAnnotRecord(annot, 0);
        assertEquals("gone.txt", record.file);
        assertNull(record.data);
    }

    /** another reviewer edited two comments, listed in another order than the last sync holds them: both count as edits */
    @Test
    public void editsInAnotherOrderThanLastSync() throws Exception {
        device();
        Document lastSync = DocumentHelper.parseText("<LastSyncData><SyncData><author>tom@example.com</author><lastBuildDate/>"
                + "<item><page>0</page><guid>note-1</guid><modDate/></item><item><page>0</page><guid>note-2</guid><modDate/></item>"
                + "</SyncData></LastSyncData>");
        ReviewSummary tom = new ReviewSummary();
        tom.title = "tom@example.com";
        tom.subtitle = "20240102000000";
        tom.items = new ArrayList<ShareSettings>();
        for (String name : new String[] {"note-2", "note-1"}) {
            ShareSettings edit = new ShareSettings();
            edit.url = "0";
            edit.author = name;
            edit.owner = new AnnotRecord();
            edit.owner.action = "edit";
            edit.owner.name = name;
            edit.owner.modifiedDate = "D:20240102000000";
            tom.items.add(edit);
        }
        ArrayList<ArrayList<AnnotRecord>> changes = new ArrayList<ArrayList<AnnotRecord>>();
        new SharedReviewManager().collectSyncChanges(lastSync, new ArrayList<ReviewSummary>(Arrays.asList(tom)), changes);
        assertEquals(2, changes.get(1).size());
        assertEquals("D:20240102000000", lastSync.valueOf("//item[guid='note-1']/modDate"));
    }

    /** a shared folder given by its server name alone is probed, not thrown out */
    @Test
    public void sharedFolderOnServerWithoutPath() {
        SmbFileSystem share = new SmbFileSystem();
        share.setServers(new ArrayList<String>());
        share.setBaseUrl("smb://reviews");
        assertFalse(share.checkConnection());
    }
}
