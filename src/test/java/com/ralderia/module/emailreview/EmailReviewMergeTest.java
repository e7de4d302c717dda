/*
 * Checks the merge path of a review. Two copies are built with the same review id, and only the
 * returned one gets a note. The master is opened first so it is recorded for review R-9. When the
 * returned copy opens, the app's notice is confirmed and the merge button is pressed; the reader
 * then shows the master. After two backs the master is loaded from disk to check that it holds
 * exactly the returned note.
 */
package com.ralderia.module.emailreview;

import static org.junit.Assert.assertEquals;

import com.ralderia.app.AppCore;
import com.ralderia.module.ReaderDriver;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * A returned copy of a review whose master this reviewer opened first: the merge button carries
 * the copy's comments into the master, which keeps them once saved.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailReviewMergeTest {
    @Rule
    public final EmailReviewUser review = new EmailReviewUser();

    @Test
    public void mergeCarriesTheReturnedCommentsIntoTheMaster() throws Exception {
        ReaderDriver user = review.subscriber();
        File master = EmailReviewUser.reviewCopy(review.newFile("plan.pdf"), "R-9");
        File returned = EmailReviewUser.reviewCopy(review.newFile("plan-returned.pdf"), "R-9");
        // The note goes into the returned copy only, so finding it in the master later can only
        // come from the merge.
        PDDocument doc = PDDocument.load(returned);
        PDAnnotationText note = new PDAnnotationText();
        note.setRectangle(new PDRectangle(100, 600, 20, 20));
        note.setContents("Looks good");
        note.setAnnotationName("note-1");
        doc.getPage(0).getAnnotations().add(note);
        doc.save(returned);
        doc.close();

        // the master is opened first and recorded for the review
        EmailReviewUser.openReview(user, master);
        // Closes the master; its record for R-9 stays, and the returned copy is matched against
        // it.
        user.back();
        // the returned copy: the app tells that the master is recorded, and offers the merge
        user.open(returned);
        // Confirms the notice that a master is already recorded; after that, the merge button is
        // in the toolbar.
        ReaderDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        user.reader.findViewById(R.id.rv_er_tool_merge_iv).performClick();
        ReaderDriver.settle();
        // Settled twice so that work queued during the first round also runs before the reader is
        // checked.
        ReaderDriver.settle();
        // The merge leaves the reader on the master's file, not on the returned copy.
        assertEquals(master.getPath(), AppCore.getInstance().getReadModule().getReaderView().getDocument().getDocumentInfo().filePath);

        // back leaves the review mode, back again closes the master, which is saved
        user.back();
        user.back();
        PDDocument merged = PDDocument.load(master);
        List<PDAnnotation> annots = merged.getPage(0).getAnnotations();
        // The master had no annotations, so a count of one shows the note arrived once, not twice.
        assertEquals(1, annots.size());
        assertEquals("Looks good", annots.get(0).getContents());
        merged.close();
    }
}
