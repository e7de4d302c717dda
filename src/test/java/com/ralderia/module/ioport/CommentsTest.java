/*
 * Runs the three comment actions of the reader's more menu against PDFs built with PDFBox. pdf()
 * writes a LETTER page with an optional text note, and front() gives the latest dialog's decor
 * view, which each step clicks through. Export is checked by loading the FDF with PDFBox, and
 * import by the reader's own document model and then by the saved file. The summary is checked by
 * extracting its text.
 */
package com.ralderia.module.ioport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.ralderia.module.ReaderDriver;
import com.ralderia.start.StartApp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotationText;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Comments from the start: exported to FDF, imported from FDF and summed up in a PDF, through the reader's more menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a page; with a note "Check this" by Ann when noted */
	File pdf(String name, boolean noted) throws Exception {
		// Uses this test's own folder; CommentsRulesTest calls the overload below with its folder
		// instead.
		return pdf(tmp, name, noted);
	}

	File pdf(TemporaryFolder tmp, String name, boolean noted) throws Exception {
		File file = tmp.newFile(name);
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage(PDRectangle.LETTER);
		doc.addPage(page);
		if (noted) {
			PDAnnotationText note = new PDAnnotationText();
			// The rectangle is x, y, width and height, so the note covers 100 to 120 by 600 to
			// 620.
			note.setRectangle(new PDRectangle(100, 600, 20, 20));
			note.setContents("Check this");
			note.setTitlePopup("Ann");
			// The annotation name is the one the export keeps next to the contents and author.
			note.setAnnotationName("n1");
			page.getAnnotations().add(note);
		}
		doc.save(file);
		doc.close();
		return file;
	}

	static View front() {
		// Throws when no dialog has been shown, so callers use it only after opening one.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void exportToFdf() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = pdf("notes.pdf", true);
		reader.open(file);
		ReaderDriver.click(reader.more(), "Export comments");
		// the document's folder, then the name offered
		ReaderDriver.click(front(), "OK");
		assertTrue(StartApp.texts(front(), new ArrayList<String>()).contains("notes.fdf"));
		ReaderDriver.click(front(), "OK");
		ReaderDriver.settle();

		FDFDocument fdf = FDFDocument.load(new File(file.getParentFile(), "notes.fdf"));
		List<FDFAnnotation> notes = fdf.getCatalog().getFDF().getAnnotations();
		assertEquals(1, notes.size());
		assertEquals("Check this", notes.get(0).getContents());
		assertEquals("Ann", notes.get(0).getTitle());
		// FDF page numbers start at 0, so 0 is the first page.
		assertEquals(0, (int) notes.get(0).getPage());
		fdf.close();
	}

	@Test
	public void importFromFdf() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = pdf("plain.pdf", false);
		File fdfFile = new File(file.getParentFile(), "review.fdf");
		FDFDocument fdf = new FDFDocument();
		FDFAnnotationText note = new FDFAnnotationText();
		note.setPage(0);
		// The note covers 200 to 220 by 500 to 520, so the tap at (210, 510) is its centre.
		note.setRectangle(new PDRectangle(200, 500, 20, 20));
		note.setContents("From the team");
		note.setTitle("Bob");
		note.setName("n2");
		fdf.getCatalog().getFDF().setAnnotations(Arrays.<FDFAnnotation>asList(note));
		fdf.save(fdfFile);
		fdf.close();
		reader.open(file);
		ReaderDriver.click(reader.more(), "Import comments");
		ReaderDriver.tick(front(), "review.fdf");
		ReaderDriver.click(front(), "OK");
		// The import only marks the document modified; the file is written when the reader closes.
		assertTrue(ReaderDriver.docView().getDocument().isModified());
		// the note shows in the reader at once, and a tap on it selects it
		assertEquals(1, ReaderDriver.docView().getDocument().getPage(0).getAnnotCount());
		ReaderDriver.tap(0, 210, 510);
		// The selected annotation's NM is the name given in the FDF, so the import kept it.
		assertEquals("n2", ReaderDriver.docView().getDocument().getCurrentAnnot().getNM());
		// Back lets the note go, then closes the reader
		reader.back();
		reader.back();

		PDDocument saved = PDDocument.load(file);
		List<PDAnnotation> annots = saved.getPage(0).getAnnotations();
		assertEquals(1, annots.size());
		// The FDF text note becomes a PDF annotation of subtype Text.
		assertEquals("Text", annots.get(0).getSubtype());
		assertEquals("From the team", annots.get(0).getContents());
		assertEquals("Bob", ((PDAnnotationText) annots.get(0)).getTitlePopup());
		saved.close();
	}

	@Test
	public void summaryPdf() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = pdf("notes.pdf", true);
		reader.open(file);
		ReaderDriver.click(reader.more(), "Summarize comments");
		ReaderDriver.pick(front(), "Comments only");
		ReaderDriver.click(front(), "OK");
		// the name offered does not take the document's own
		assertTrue(StartApp.texts(front(), new ArrayList<String>()).contains("notes(1).pdf"));
		ReaderDriver.click(front(), "OK");
		ReaderDriver.settle();

		PDDocument summary = PDDocument.load(new File(file.getParentFile(), "notes(1).pdf"));
		String text = new PDFTextStripper().getText(summary);
		assertTrue(text, text.contains("Page 1"));
		// The summary puts the comment type and the author on one line, separated by two spaces.
		assertTrue(text, text.contains("Text  Ann"));
		assertTrue(text, text.contains("Check this"));
		summary.close();
	}
}
