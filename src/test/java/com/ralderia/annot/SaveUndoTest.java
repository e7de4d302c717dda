/*
 * Exercises the undo stack and Save As. Annotations are drawn or deleted through the UI and undo
 * and redo are pressed on the top bar. The page's annotation count in memory is checked, then the
 * file, saved on leaving or written as a copy, is read back with PDFBox. Save As goes through two
 * dialogs, and the reader then goes on with the new file, so later edits and saves go to the copy
 * and the first file stays as it was.
 */
package com.ralderia.annot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.config.ToolbarIds;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.security.SecurityRun;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

/** Undo and redo from the top bar; Save As a copy or flattened. */
@RunWith(RobolectricTestRunner.class)
public class SaveUndoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void undo() throws Exception {
		AnnotUi.press(AnnotUi.frame().getTopToolbar(), ToolbarIds.UNDO_ID);
	}

	private void redo() throws Exception {
		AnnotUi.press(AnnotUi.frame().getTopToolbar(), ToolbarIds.REDO_ID);
	}

	@Test
	public void undoAndRedoGoBackAndForthInOrder() throws Exception {
		File pdf = AnnotUi.textPdf(tmp.newFile("t.pdf"));
		android.app.Activity reader = AnnotUi.open(pdf);
		AnnotUi.editMode();
		AnnotUi.tool(ToolbarIds.ACTION_ID_120);
		AnnotUi.drag(new float[] {100, 400}, new float[] {200, 300});
		AnnotUi.tool(ToolbarIds.ACTION_ID_122);
		AnnotUi.drag(new float[] {300, 400}, new float[] {400, 300});
		AnnotUi.leaveEditMode();
		// Leaving the annotation mode gives read mode 1; undo and redo still work from the top bar
		// there.
		assertEquals(1, AppCore.getInstance().getReadModule().getReadMode());
		assertEquals(2, AnnotUi.page(0).getAnnotCount());

		// Undo takes back the newest edit first: the square goes and the circle stays, then the
		// circle goes; one redo brings back only the circle.
		undo();
		assertEquals("Circle", AnnotUi.page(0).getAnnot(0).getType());
		assertEquals(1, AnnotUi.page(0).getAnnotCount());
		undo();
		assertEquals(0, AnnotUi.page(0).getAnnotCount());
		redo();
		assertEquals(1, AnnotUi.page(0).getAnnotCount());
		assertEquals("Circle", AnnotUi.page(0).getAnnot(0).getType());
		// The square is still undone when the reader is left, so the saved file holds the circle
		// alone.
		ReaderDriver.leave(reader);
		try (PDDocument doc = PDDocument.load(pdf)) {
			List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
			assertEquals(1, annots.size());
			assertEquals("Circle", annots.get(0).getSubtype());
		}
	}

	@Test
	public void undoBringsBackADeletedAnnotation() throws Exception {
		File pdf = new AnnotPdf().shape("Circle", "circle", 60, 300).save(tmp.newFile("a.pdf"));
		android.app.Activity reader = AnnotUi.open(pdf);
		// (100, 330) lies on the circle written with 60, 300; ModifyDeleteTest uses the same
		// point.
		AnnotUi.tap(100, 330);
		AnnotUi.menuItem("Delete");
		assertNull(AnnotUi.page(0).getAnnot("circle"));
		undo();
		assertNotNull(AnnotUi.page(0).getAnnot("circle"));
		ReaderDriver.leave(reader);
		try (PDDocument doc = PDDocument.load(pdf)) {
			// The restored annotation keeps its name, circle, in the saved file.
			assertEquals("circle", doc.getPage(0).getAnnotations().get(0).getAnnotationName());
		}
	}

	/** More > Save As, the format, OK, then the name of the new file, OK */
	private File saveAs(File pdf, String format, String name) throws Exception {
		AnnotUi.menu("Save As");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(AnnotUi.click(dialog, format));
		assertTrue(AnnotUi.click(dialog, "OK"));
		View nameDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		AnnotUi.findEdit(nameDialog).setText(name);
		assertTrue(AnnotUi.click(nameDialog, "OK"));
		// The copy is expected next to the source, with .pdf added to the name: copy becomes
		// copy.pdf beside a.pdf.
		return new File(pdf.getParentFile(), name + ".pdf");
	}

	@Test
	public void saveAsWritesTheCopyAndGoesOnWithIt() throws Exception {
		File pdf = new AnnotPdf().shape("Circle", "circle", 60, 300).save(tmp.newFile("a.pdf"));
		AnnotUi.open(pdf);
		AnnotUi.tap(100, 330);
		AnnotUi.menuItem("Delete");
		File copy = saveAs(pdf, "Original", "copy");
		// The copy has no annotation because the circle was deleted before Save As, while the
		// source file keeps its one.
		try (PDDocument doc = PDDocument.load(copy)) {
			assertEquals(0, doc.getPage(0).getAnnotations().size());
		}
		// the reader goes on with the copy
		assertEquals(copy.getAbsolutePath(), AnnotUi.docView().getDocument().getFileDescriptor().displayName);
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, doc.getPage(0).getAnnotations().size());
		}
	}

	@Test
	public void editsAfterSaveAsGoToTheCopy() throws Exception {
		File pdf = new AnnotPdf().shape("Circle", "circle", 60, 300).save(tmp.newFile("a.pdf"));
		// A test purchase is recorded with the billing client before the reader opens, ahead of
		// the password protection further down.
		com.android.billingclient.api.BillingClient.addTestPurchase("password_protect");
		android.app.Activity reader = AnnotUi.open(pdf);
		File copy = saveAs(pdf, "Original", "copy");
		AnnotUi.editMode();
		AnnotUi.tool(ToolbarIds.ACTION_ID_122);
		AnnotUi.drag(new float[] {300, 400}, new float[] {400, 300});
		AnnotUi.leaveEditMode();
		// protecting the document the user sees writes the copy, with the square, and leaves the first file alone
		SecurityRun.menu(reader, "Protect with password");
		SecurityRun.closeDialog();
		// open1 and own1 are the two passwords given; the copy is afterwards opened with own1.
		SecurityRun.answer("OK", "open1", "own1");
		AccountUi.waitFor("the protection", () -> "Password protection added.".equals(ShadowToast.getTextOfLatestToast()));
		// The copy holds the circle it was saved with plus the new square, two annotations, while
		// the first file still has one.
		try (PDDocument doc = PDDocument.load(copy, "own1")) {
			assertEquals(2, doc.getPage(0).getAnnotations().size());
		}
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, doc.getPage(0).getAnnotations().size());
		}
	}

	@Test
	public void flattenedCopyDrawsTheAnnotationsIntoThePage() throws Exception {
		File pdf = new AnnotPdf().shape("Square", "square", 200, 300).save(tmp.newFile("a.pdf"));
		AnnotUi.open(pdf);
		File flat = saveAs(pdf, "Flattened", "flat");
		try (PDDocument doc = PDDocument.load(flat)) {
			assertEquals(0, doc.getPage(0).getAnnotations().size());
			// the square's red border is now part of the page: its left edge at x 201
			BufferedImage image = new PDFRenderer(doc).renderImage(0);
			int red = 0;
			// The loop takes the page as 792 points high and PDFRenderer's renderImage draws at
			// scale 1, so PDF y 305 to 355 becomes image rows 437 to 486, 50 rows, of which more
			// than 40 must be pure red in column 201.
			for (int y = 792 - 355; y < 792 - 305; y++)
				if ((image.getRGB(201, y) & 0xFFFFFF) == 0xFF0000)
					red++;
			assertTrue("red pixels " + red, red > 40);
		}
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, doc.getPage(0).getAnnotations().size());
		}
		// the reader goes on with the flattened copy: no annotation left, and none written back
		assertEquals(flat.getAbsolutePath(), AnnotUi.docView().getDocument().getFileDescriptor().displayName);
		assertEquals(0, AnnotUi.page(0).getAnnotCount());
		File again = saveAs(flat, "Original", "again");
		try (PDDocument doc = PDDocument.load(again)) {
			assertEquals(0, doc.getPage(0).getAnnotations().size());
		}
	}

	@Test
	public void savedAnnotationIsThereWhenTheFileIsOpenedAgain() throws Exception {
		File pdf = AnnotUi.textPdf(tmp.newFile("t.pdf"));
		android.app.Activity reader = AnnotUi.open(pdf);
		AnnotUi.editMode();
		AnnotUi.tool(ToolbarIds.ACTION_ID_122);
		AnnotUi.drag(new float[] {100, 400}, new float[] {200, 300});
		AnnotUi.leaveEditMode();
		// the reader is left, which saves the document, and the file opened anew from the file manager
		ReaderDriver.leave(reader);
		// isFinishing shows that the reader closed before the file is launched again.
		assertTrue(reader.isFinishing());
		com.ralderia.start.StartApp.launch(org.robolectric.RuntimeEnvironment.getApplication(),
				new android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(pdf), "application/pdf"));
		// The reopened page has the one square with author Tester, the name tool gave the dialog.
		assertEquals(1, AnnotUi.page(0).getAnnotCount());
		assertEquals("Square", AnnotUi.page(0).getAnnot(0).getType());
		assertEquals("Tester", AnnotUi.page(0).getAnnot(0).getAuthor());
	}

	@Test
	public void redoIsOfferedOnceAnEditIsUndone() throws Exception {
		File pdf = new AnnotPdf().shape("Circle", "circle", 60, 300).save(tmp.newFile("r.pdf"));
		android.app.Activity reader = AnnotUi.open(pdf);
		AnnotUi.tap(100, 330);
		AnnotUi.menuItem("Delete");
		undo();
		// Deleting and then undoing leaves an edit to redo, so the redo item's view must be
		// enabled.
		assertTrue(AnnotUi.item(AnnotUi.frame().getTopToolbar(), ToolbarIds.REDO_ID).getContentView().isEnabled());
		ReaderDriver.leave(reader);
	}
}
