/*
 * Draws ink, circle and square annotations by dragging across page 0 of a one-page PDF, leaves the
 * reader so the document is saved, and reads the file back with PDFBox. Each test opens its own
 * file in a temporary folder. only requires exactly one annotation of the expected subtype, with
 * the author given to the tool's dialog and an appearance stream.
 */
package com.ralderia.annot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralderia.app.AppCore;
import com.ralderia.config.ToolbarIds;
import com.ralderia.module.ReaderDriver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Ink, circle and square drawn with the tools on the page. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File pdf;
	private Activity reader;

	/** the reader left, which saves the document; its one annotation as saved */
	private PDAnnotationMarkup only(String subtype) throws Exception {
		ReaderDriver.leave(reader);
		try (PDDocument doc = PDDocument.load(pdf)) {
			List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
			assertEquals(1, annots.size());
			PDAnnotationMarkup m = (PDAnnotationMarkup) annots.get(0);
			assertEquals(subtype, m.getSubtype());
			assertEquals("Tester", m.getTitlePopup());
			assertNotNull(m.getNormalAppearanceStream());
			return m;
		}
	}

	@Test
	public void inkStrokes() throws Exception {
		reader = AnnotUi.open(pdf = AnnotUi.textPdf(tmp.newFile("t.pdf")));
		AnnotUi.press(AnnotUi.frame().getTopToolbar(), ToolbarIds.ACTION_ID_141);
		AnnotUi.author("Tester");
		AnnotUi.drag(new float[] {100, 400}, new float[] {150, 420}, new float[] {200, 380});
		AnnotUi.drag(new float[] {100, 300}, new float[] {250, 300});
		AnnotUi.done();
		// Both drags end up as two strokes of a single ink annotation, each stroke holding its
		// points as x, y pairs in PDF space, matched within half a point.
		float[][] ink = only("Ink").getInkList();
		assertEquals(2, ink.length);
		assertArrayEquals(new float[] {100, 400, 150, 420, 200, 380}, ink[0], 0.5f);
		assertArrayEquals(new float[] {100, 300, 250, 300}, ink[1], 0.5f);
	}

	/** The eraser is an entry of the panel of further tools, opened from a tool's More button. */
	@Test
	public void eraserTakesAwayTheStrokeItPassesOver() throws Exception {
		reader = AnnotUi.open(pdf = AnnotUi.textPdf(tmp.newFile("t.pdf")));
		AnnotUi.press(AnnotUi.frame().getTopToolbar(), ToolbarIds.ACTION_ID_141);
		AnnotUi.author("Tester");
		AnnotUi.drag(new float[] {100, 400}, new float[] {150, 420}, new float[] {200, 380});
		AnnotUi.drag(new float[] {100, 300}, new float[] {175, 300}, new float[] {250, 300});
		AnnotUi.done();
		AnnotUi.editMode();
		AnnotUi.tool(ToolbarIds.ACTION_ID_139);
		AnnotUi.more("Eraser");
		// The eraser runs along y 300 from x 95 to 255, across the whole second stroke (x 100 to
		// 250) and away from the first, whose y stays between 380 and 420.
		AnnotUi.drag(new float[] {95, 300}, new float[] {130, 300}, new float[] {175, 300}, new float[] {210, 300}, new float[] {255, 300});
		AnnotUi.done();
		// undo brings the erased stroke back, redo takes it away again: it is gone from the saved file
		AnnotUi.press(AnnotUi.frame().getTopToolbar(), ToolbarIds.UNDO_ID);
		assertEquals(2, ((com.ralderia.annot.ink.IA_Annot) AnnotUi.page(0).getAnnot(0)).getInkList().size());
		AnnotUi.press(AnnotUi.frame().getTopToolbar(), ToolbarIds.REDO_ID);
		assertEquals(1, ((com.ralderia.annot.ink.IA_Annot) AnnotUi.page(0).getAnnot(0)).getInkList().size());
		float[][] ink = only("Ink").getInkList();
		assertEquals(1, ink.length);
		assertArrayEquals(new float[] {100, 400, 150, 420, 200, 380}, ink[0], 0.5f);
	}

	private PDRectangle shape(int tag, String subtype) throws Exception {
		reader = AnnotUi.open(pdf = AnnotUi.textPdf(tmp.newFile("t.pdf")));
		AnnotUi.editMode();
		assertEquals(4, AppCore.getInstance().getReadModule().getReadMode());
		AnnotUi.tool(tag);
		// No done is pressed for a shape: the one drag from (100, 400) to (200, 300) makes it, and
		// leaving the reader inside only saves it.
		AnnotUi.drag(new float[] {100, 400}, new float[] {150, 350}, new float[] {200, 300});
		return only(subtype).getRectangle();
	}

	@Test
	public void circle() throws Exception {
		PDRectangle r = shape(ToolbarIds.ACTION_ID_120, "Circle");
		// The drag spans x 100 to 200 and y 300 to 400, so the rectangle's edges are compared with
		// those values within 3 points.
		assertEquals(100, r.getLowerLeftX(), 3);
		assertEquals(400, r.getUpperRightY(), 3);
		assertEquals(200, r.getUpperRightX(), 3);
	}

	@Test
	public void square() throws Exception {
		PDRectangle r = shape(ToolbarIds.ACTION_ID_122, "Square");
		// The bottom edge comes from the drag's last y, 300.
		assertEquals(300, r.getLowerLeftY(), 3);
	}
}
