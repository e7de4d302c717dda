/*
 * Covers two paths for a subscriber: mailing a review copy and finding it in the settings. In the
 * first, a mail app is registered with Robolectric's package manager and the review is opened
 * through EmailReviewUser.openReview. The test then confirms the unchanged copy, picks the mail
 * app, and checks the started ACTION_SEND intent together with the exported file on external
 * storage. In the second, the review is opened so it gets recorded, then the settings' tracker
 * list is reached and searched for the document name and folder.
 */
package com.ralderia.module.emailreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;


/**
 * The email review of a subscriber (the account server stand-in grants the subscription): a copy
 * sent for review opens with the review toolbar, and its send button mails the exported copy.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailReviewJobsTest {
    /**
     * The rule keeps the test's files and stops the account server when the test ends.
     */
    @Rule
    public final EmailReviewUser review = new EmailReviewUser();

    @Test
    public void sendForReviewMailsTheExportedCopy() throws Exception {
        ReaderDriver user = review.subscriber();
        // a mail app on the device
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.ComposeMailActivity";
        mail.nonLocalizedLabel = "Mail";
        // The app's query has to match this intent's action, MIME type and category, or the
        // package manager returns nothing and "Mail" never shows in the chooser.
        shadowOf(user.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf").addCategory(Intent.CATEGORY_DEFAULT), mail);

        // The review id R-7 and the initiator address are set in the copy's review script; the
        // EXTRA_EMAIL check below reads that address back.
        View send = EmailReviewUser.openReview(user, EmailReviewUser.reviewCopy(review.newFile("contract.pdf"), "R-7"));
        assertTrue(send.isShown());
        send.performClick();
        ReaderDriver.settle();
        // nothing changed yet: the app asks, the user sends anyway
        ReaderDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        // Listing the mail apps can finish after settle, so the test polls until the chooser
        // dialog shows the "Mail" entry.
        AccountUi.waitFor("mail apps", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReaderDriver.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Mail") != null;
            }
        });
        ReaderDriver.pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Mail");

        // The compose intent is the activity started last, after the chooser pick.
        Intent intent = shadowOf(user.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.example.mail.ComposeMailActivity", intent.getComponent().getClassName());
        // The first recipient is the initiator named in the review script, so the reply goes back
        // to whoever sent the copy.
        assertEquals("boss@example.com", ((String[]) intent.getStringArrayExtra(Intent.EXTRA_EMAIL))[0]);
        // the mailed file: the exported copy in the review's temp folder, a PDF that keeps the review script
        Uri file = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("contract.pdf", file.getLastPathSegment());
        PDDocument copy = PDDocument.load(new File(Environment.getExternalStorageDirectory(), "Zaltero/ZalteroSharedReview/ReviewTemp/contract.pdf"));
        assertEquals(1, copy.getNumberOfPages());
        // The exported copy still has the named JavaScript entry, so a returned copy can be
        // matched to its review.
        assertNotNull(copy.getDocumentCatalog().getNames().getJavaScript().getValue("___RDPHEMAILS___"));
        copy.close();
    }

    @Test
    public void trackerListInTheSettingsShowsTheReviewedCopy() throws Exception {
        ReaderDriver user = review.subscriber();
        File sent = EmailReviewUser.reviewCopy(review.newFile("contract.pdf"), "R-8");
        // Opening the review records it; that record is what fills the tracker list.
        EmailReviewUser.openReview(user, sent);
        Activity trackers = review.trackerList();
        assertEquals(Setting_TrackerListFragment.class, trackers.getClass());
        // The row shows the file name without its extension and, on the next line, the folder the
        // file sits in.
        assertNotNull(ReaderDriver.findText(trackers.getWindow().getDecorView(), "contract"));
        assertNotNull(ReaderDriver.findText(trackers.getWindow().getDecorView(), sent.getParent()));
    }
}
