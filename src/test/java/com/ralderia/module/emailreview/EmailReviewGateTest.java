package com.ralderia.module.emailreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ralderia.app.AppCore;
import com.ralderia.module.ReaderDriver;
import com.ralderia.read.impl.RD_ReadActivity;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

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
        File pdf = tmp.newFile("review.pdf");
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        PDJavascriptNameTreeNode scripts = new PDJavascriptNameTreeNode();
        scripts.setNames(Collections.singletonMap("___RDPHEMAILS___", new PDActionJavaScript(
                "var review = \"<regeister><reviewID>R-1</reviewID><initiator>boss@example.com</initiator>"
                        + "<invitees>rita@example.com</invitees><cc></cc><sentDate>20261214</sentDate></regeister>\";")));
        PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
        names.setJavascript(scripts);
        doc.getDocumentCatalog().setNames(names);
        doc.save(pdf);
        doc.close();

        ReaderDriver user = new ReaderDriver();
        Activity reader = user.open(pdf);
        ReaderDriver.settle();

        assertEquals(RD_ReadActivity.class, reader.getClass());
        assertEquals(1, AppCore.getInstance().getReadModule().getReaderView().getDocument().getPageCount());
        assertNull(AppCore.getInstance().findModule("EmailReview"));
        assertNull(reader.findViewById(R.id.rv_er_tool_send_iv));
        // the review records (the shared review keeps its file there too): none for this review
        File records = new File(Environment.getExternalStorageDirectory(), "Zaltero/ZalteroSharedReview/CollabSyncData.xml");
        assertFalse(records.exists() && new String(Files.readAllBytes(records.toPath()), "UTF-8").contains("R-1"));
    }
}
