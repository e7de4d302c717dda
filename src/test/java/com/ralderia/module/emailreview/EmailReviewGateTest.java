/*
 * Opens a review copy for a user who has not paid and checks that it stays an ordinary document.
 * It checks for the plain reader activity with its single page, no registered EmailReview module
 * and no send button in the layout. It then reads the shared review records file; the check passes
 * when that file is missing or does not mention the review id.
 */
package com.ralderia.module.emailreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Environment;

import com.ralderia.app.AppCore;
import com.ralderia.module.ReaderDriver;
import com.ralderia.read.impl.RD_ReadActivity;
import com.readdle.PDFExpert5.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Email review sits behind the subscription: the billing stand-in answers unpaid, so a copy sent
 * for review (its review script names the sender) opens as a plain document: no review toolbar,
 * and no review record is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailReviewGateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unpaidReviewCopyOpensWithoutReviewToolbar() throws Exception {
        // The review id R-1 is the text the records check searches for below.
        File pdf = EmailReviewUser.reviewCopy(tmp.newFile("review.pdf"), "R-1");

        ReaderDriver user = new ReaderDriver();
        Activity reader = user.open(pdf);
        // Runs the queued work, so the entitlement answer has arrived before the checks.
        ReaderDriver.settle();

        assertEquals(RD_ReadActivity.class, reader.getClass());
        assertEquals(1, AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount());
        assertNull(AppCore.getInstance().findModule("EmailReview"));
        assertNull(reader.findViewById(R.id.rv_er_tool_send_iv));
        // the review records (the shared review keeps its file there too): none for this review
        File records = new File(Environment.getExternalStorageDirectory(), "Zaltero/ZalteroSharedReview/CollabSyncData.xml");
        // The existence test comes first because a fresh device has no records file, and
        // readAllBytes would throw on a missing one.
        assertFalse(records.exists() && new String(Files.readAllBytes(records.toPath()), "UTF-8").contains("R-1"));
    }
}
