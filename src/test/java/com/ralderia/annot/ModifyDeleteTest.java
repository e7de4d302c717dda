/*
 * Checks selecting and changing annotations that the app did not create. AnnotPdf writes a page
 * holding one or more kinds, a tap on a known PDF point selects an annotation, and the menu shown
 * for it deletes, restyles or comments. Leaving the reader saves the file, which PDFBox then reads
 * back. ON pairs with the file from kinds, one point per annotation, and the delete and restyle
 * tests both walk it in order.
 */
package com.ralderia.annot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralderia.annot.polygon.PLG_Annot;
import com.ralderia.app.AppCore;
import com.ralderia.module.ReaderDriver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Annotations another program made: each kind selected on the page, restyled or deleted, and saved on leaving the reader. */
@RunWith(RobolectricTestRunner.class)
public class ModifyDeleteTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** each kind with a point on it */
	private File kinds() throws Exception {
		return new AnnotPdf().markup("Highlight", "highlight", 72, 70).shape("Circle", "circle", 60, 300).shape("Square", "square", 180, 300)
				.ink("ink").line("line", null).poly("Polygon", "polygon", false).note("note").typewriter("typewriter")
				.stamp("stamp").save(tmp.newFile("kinds.pdf"));
	}

	/**
	 * Nine points for the nine annotations kinds writes, in the same order: highlight, circle,
	 * square, ink, line, polygon, note, typewriter, stamp; each point must select its own
	 * annotation.
	 */
	private static final float[][] ON = {{100, 606}, {100, 330}, {220, 330}, {120, 490}, {325, 470}, {310, 210}, {510, 710}, {100, 715}, {140, 175}};

	@Test
	public void deleteEachKind() throws Exception {
		File pdf = kinds();
		Activity reader = AnnotUi.open(pdf);
		assertEquals(9, AnnotUi.page(0).getAnnotCount());
		// Each tap selects the annotation under the point and Delete removes it, so the count
		// falls by one per point, from 9 to 0.
		for (float[] p : ON) {
			AnnotUi.tap(p[0], p[1]);
			AnnotUi.menuItem("Delete");
		}
		assertEquals(0, AnnotUi.page(0).getAnnotCount());
		ReaderDriver.leave(reader);
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(0, doc.getPage(0).getAnnotations().size());
		}
	}

	@Test
	public void restyleEachKind() throws Exception {
		File pdf = kinds();
		Activity reader = AnnotUi.open(pdf);
		List<String> styled = new ArrayList<String>();
		for (float[] p : ON) {
			AnnotUi.tap(p[0], p[1]);
			// the kinds whose menu has Style get another colour
			if (AnnotUi.texts(AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView()).contains("Style")) {
				styled.add(AnnotUi.docView().getDocument().getCurrentAnnot().getNM());
				AnnotUi.menuItem("Style");
				// 0xFF00FF00 has red 0, green 0xFF and blue 0, which the saved file holds as the
				// components 0, 1, 0.
				AnnotUi.pickColor(0xFF00FF00);
			}
			// Every kind is followed by this tap at (560, 60), whether it was restyled or not.
			AnnotUi.tap(560, 60);
		}
		assertEquals(styled.toString(), 7, styled.size());
		ReaderDriver.leave(reader);
		try (PDDocument doc = PDDocument.load(pdf)) {
			for (PDAnnotation a : doc.getPage(0).getAnnotations()) {
				float[] rgb = a.getColor().getComponents();
				// The styled kinds must read green; the others must still read red, 1, 0, 0,
				// within 0.01.
				if (styled.contains(a.getAnnotationName()))
					assertArrayEquals(a.getAnnotationName(), new float[] {0, 1, 0}, rgb, 0.01f);
				else
					assertArrayEquals(a.getAnnotationName(), new float[] {1, 0, 0}, rgb, 0.01f);
			}
		}
	}

	/** polygons come with the file (the code offers no tool button for them): commented and deleted */
	@Test
	public void polygonPolylineCloud() throws Exception {
		// The polyline is shifted 250 points left and the cloud 300 up from the polygon, so the
		// taps at (310, 210), (60, 210) and (310, 510) reach the polygon, the polyline and the
		// cloud.
		File pdf = new AnnotPdf().poly("Polygon", "polygon", false).poly("PolyLine", "polyline", false, -250, 0)
				.poly("Polygon", "cloud", true, 0, 300).save(tmp.newFile("p.pdf"));
		Activity reader = AnnotUi.open(pdf);
		PLG_Annot cloud = (PLG_Annot) AnnotUi.page(0).getAnnot("cloud");
		assertEquals("C", cloud.getBEStyle());
		assertEquals(4, cloud.getVertices().size());
		assertEquals("PolyLine", AnnotUi.page(0).getAnnot("polyline").getType());

		// a comment on the cloud
		AnnotUi.tap(310, 510);
		AnnotUi.menuItem("Comment");
		View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		AnnotUi.findEdit(popup).setText("Four corners");
		assertTrue(AnnotUi.click(popup, "OK"));
		AnnotUi.tap(560, 60);
		// the polygon and the polyline deleted
		AnnotUi.tap(310, 210);
		AnnotUi.menuItem("Delete");
		AnnotUi.tap(60, 210);
		AnnotUi.menuItem("Delete");
		ReaderDriver.leave(reader);
		try (PDDocument doc = PDDocument.load(pdf)) {
			List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
			assertEquals(1, annots.size());
			PDAnnotationMarkup left = (PDAnnotationMarkup) annots.get(0);
			assertEquals("cloud", left.getAnnotationName());
			assertEquals("Four corners", left.getContents());
			assertEquals("C", left.getBorderEffect().getStyle());
			// The cloud's corners run from (310, 460) to (440, 560), 130 points across and 100 up,
			// unchanged by the comment.
			assertArrayEquals(new float[] {310, 460, 440, 460, 440, 560, 310, 560}, left.getVertices(), 0.01f);
		}
	}

	/** a dimension line goes to its own handler: its end dragged further, it stays a dimension */
	@Test
	public void dimensionLineEndIsDragged() throws Exception {
		File pdf = new AnnotPdf().line("dim", "LineDimension").save(tmp.newFile("d.pdf"));
		Activity reader = AnnotUi.open(pdf);
		AnnotUi.tap(325, 470);
		assertEquals("dim", AnnotUi.docView().getDocument().getCurrentAnnot().getNM());
		AnnotUi.drag(new float[] {390, 490}, new float[] {420, 490}, new float[] {450, 490});
		AnnotUi.tap(560, 60);
		ReaderDriver.leave(reader);
		try (PDDocument doc = PDDocument.load(pdf)) {
			org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine line =
					(org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine) doc.getPage(0).getAnnotations().get(0);
			assertEquals("LineDimension", line.getIntent());
			// The start stays near (260, 450), within a point, while the end follows the drag from
			// (390, 490) to about (450, 490): within 8 points in x and 3 in y.
			assertEquals(260, line.getLine()[0], 1);
			assertEquals(450, line.getLine()[1], 1);
			assertEquals(450, line.getLine()[2], 8);
			assertEquals(490, line.getLine()[3], 3);
		}
	}

	/** a squiggly from the file is selected and deleted */
	@Test
	public void squigglyIsDeleted() throws Exception {
		File pdf = new AnnotPdf().markup("Squiggly", "squiggly", 72, 70).save(tmp.newFile("s.pdf"));
		Activity reader = AnnotUi.open(pdf);
		// The squiggly is written with the highlight's arguments, 72 and 70, so the highlight's
		// point from ON, (100, 606), selects it.
		AnnotUi.tap(100, 606);
		AnnotUi.menuItem("Delete");
		ReaderDriver.leave(reader);
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(0, doc.getPage(0).getAnnotations().size());
		}
	}
}
