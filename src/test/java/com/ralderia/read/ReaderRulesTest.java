/*
 * Checks how the reader turns away input it cannot use: a missing file, a cancelled password
 * prompt and out-of-range page numbers. It also checks that a document's page labels are shown
 * beside the page count. Documents open through Reader.open or through an ACTION_VIEW intent from
 * view, the way another app hands a file over, and pages are changed with the ReaderPanelsTest
 * helpers.
 */
package com.ralderia.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralderia.start.StartApp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The reader's rules and error paths: files that can't be opened, page numbers, page labels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Launches the app with a view intent that marks the file as a PDF, and returns whichever
	 * activity is in front afterwards.
	 */
	static Activity view(Application app, File pdf) throws Exception {
		return StartApp.launch(app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
	}

	@Test
	public void aMissingFileIsRefusedWithAMessage() throws Exception {
		Application app = StartApp.device();
		Activity front = view(app, new File(tmp.getRoot(), "gone.pdf"));
		assertEquals("The document could not be opened.", ShadowToast.getTextOfLatestToast());
		// the reader closed at once: the screen before it stays in front
		assertTrue(!(front instanceof com.ralderia.read.impl.RD_ReadActivity));
	}

	@Test
	public void cancellingThePasswordClosesTheReader() throws Exception {
		Application app = StartApp.device();
		Reader r = new Reader(app);
		r.activity = view(app, TestPdfs.locked(tmp.newFile("locked.pdf"), 2, "secret"));
		// The password prompt appears only after the file is read, so the test settles up to five
		// times until its text shows.
		for (int i = 0; i < 5 && r.find("Enter the password of the document") == null; i++)
			StartApp.settle();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		r.tap(dialog.findViewById(com.readdle.PDFExpert5.R.id.dlg_common_cancel));
		// Cancelling leaves no document loaded and finishes the reader activity.
		assertNull(r.docView().getDocument());
		assertTrue(r.activity.isFinishing());
	}

	@Test
	public void goToPageKeepsThePageForNumbersOutsideTheDocument() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 5));
		ReaderPanelsTest.goTo(r, 3);
		assertEquals(2, r.docView().getCurrentPage());
		// Zero, one past the last of the 5 pages, and a non-number are each refused, and the view
		// stays at index 2, shown as "3 / 5".
		for (String wrong : new String[] {"0", "6", "three"}) {
			r.menu("Go to page");
			Reader.dialogInput(wrong);
			assertEquals(2, r.docView().getCurrentPage());
		}
		assertNotNull(r.find("3 / 5"));
		// the last page is in range
		ReaderPanelsTest.goTo(r, 5);
		assertEquals(4, r.docView().getCurrentPage());
	}

	@Test
	public void theDocumentsPageLabelsAreShownBesideTheNumber() throws Exception {
		File pdf = TestPdfs.book(tmp.newFile("labels.pdf"), 5);
		PDDocument doc = PDDocument.load(pdf);
		PDPageLabels labels = new PDPageLabels(doc);
		PDPageLabelRange roman = new PDPageLabelRange();
		roman.setStyle(PDPageLabelRange.STYLE_ROMAN_LOWER);
		// A single range starting at page index 0, in lower-case roman style, labels every page.
		// The first page therefore shows "i" and the fourth "iv" before the one-based count.
		labels.setLabelItem(0, roman);
		doc.getDocumentCatalog().setPageLabels(labels);
		// The labels are saved back into the same file before the reader opens it.
		doc.save(pdf);
		doc.close();

		Reader r = Reader.open(pdf);
		assertNotNull(r.find("i (1 / 5)"));
		ReaderPanelsTest.goTo(r, 4);
		assertNotNull(r.find("iv (4 / 5)"));
	}
}
