/*
 * Builds a one-page PDF. The constructor writes a line of 30-point Helvetica text at (72, 600).
 * Each method adds one annotation through add(), which gives every annotation the same colour,
 * author, opacity, print flag and 2-point border, and returns this so calls can chain. save() must
 * come last: it builds every appearance stream, writes the file and closes the document, after
 * which the builder can no longer be used.
 */
package com.ralderia.annot;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderEffectDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import java.io.File;
import java.util.List;

/** PDFs with annotations made by PDFBox, as another program leaves them. */
class AnnotPdf {

	static final PDColor RED = new PDColor(new float[] {1, 0, 0}, PDDeviceRGB.INSTANCE);

	private final PDDocument doc = new PDDocument();
	/**
	 * The only page; every annotation is placed on it.
	 */
	private final PDPage page = new PDPage();

	AnnotPdf() throws Exception {
		doc.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(doc, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 30);
		cs.newLineAtOffset(72, 600);
		cs.showText("Hello annotation world");
		cs.endText();
		cs.close();
	}

	/**
	 * A rectangle is its lower-left corner plus width and height in points, so (x, y, 80, 60)
	 * spans x..x+80 by y..y+60.
	 */
	private <T extends PDAnnotationMarkup> T add(T a, String nm, float x, float y, float w, float h) throws Exception {
		a.setAnnotationName(nm);
		a.setRectangle(new PDRectangle(x, y, w, h));
		a.setColor(RED);
		a.setTitlePopup("Someone");
		a.setConstantOpacity(1);
		a.setPrinted(true);
		PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
		bs.setWidth(2);
		a.setBorderStyle(bs);
		// The list is set back on the page so that the page's annotation array includes the new
		// entry.
		List<PDAnnotation> annots = page.getAnnotations();
		annots.add(a);
		page.setAnnotations(annots);
		return a;
	}

	/** a highlight (or other markup subtype) over the word at x..x+w on the text line */
	AnnotPdf markup(String subtype, String nm, float x, float w) throws Exception {
		// The rectangle spans y 595..617 around the text baseline at 600.
		PDAnnotationTextMarkup m = add(new PDAnnotationTextMarkup(subtype), nm, x, 595, w, 22);
		// Quad points give the top edge (y 617) first and then the bottom edge (y 595), each from
		// left to right. For example, x 72 with w 70 spans 72..142.
		m.setQuadPoints(new float[] {x, 617, x + w, 617, x, 595, x + w, 595});
		m.setContents("marked");
		return this;
	}

	AnnotPdf shape(String subtype, String nm, float x, float y) throws Exception {
		// Every square or circle is 80 by 60 points from the given corner.
		add(new PDAnnotationSquareCircle(subtype), nm, x, y, 80, 60);
		return this;
	}

	AnnotPdf ink(String nm) throws Exception {
		PDAnnotationMarkup m = add(new PDAnnotationMarkup(), nm, 60, 440, 120, 60);
		// Subtype is overwritten to Ink on the generic markup dictionary. The single stroke runs
		// through (70,450), (120,490) and (170,450), inside the 60..180 by 440..500 rectangle.
		m.getCOSObject().setName(COSName.SUBTYPE, "Ink");
		m.setInkList(new float[][] {{70, 450, 120, 490, 170, 450}});
		return this;
	}

	AnnotPdf line(String nm, String intent) throws Exception {
		PDAnnotationLine l = add(new PDAnnotationLine(), nm, 250, 440, 150, 60);
		// The line runs from (260,450) to (390,490), inside the 250..400 by 440..500 rectangle.
		l.setLine(new float[] {260, 450, 390, 490});
		// With an intent, the end point also gets an open arrow; a null intent leaves a plain
		// line.
		if (intent != null) {
			l.setIntent(intent);
			l.setEndPointEndingStyle(PDAnnotationLine.LE_OPEN_ARROW);
		}
		return this;
	}

	AnnotPdf poly(String subtype, String nm, boolean cloud) throws Exception {
		return poly(subtype, nm, cloud, 0, 0);
	}

	/** a four-cornered polygon (or polyline) at 310..440 x 160..260, moved by dx, dy */
	AnnotPdf poly(String subtype, String nm, boolean cloud, float dx, float dy) throws Exception {
		// The rectangle sits 10 points outside the vertices on every side. For example, dx 20
		// gives vertices at x 330..460 and a rectangle at 320..470.
		PDAnnotationMarkup m = add(new PDAnnotationMarkup(), nm, 300 + dx, 150 + dy, 150, 120);
		m.getCOSObject().setName(COSName.SUBTYPE, subtype);
		m.setVertices(new float[] {310 + dx, 160 + dy, 440 + dx, 160 + dy, 440 + dx, 260 + dy, 310 + dx, 260 + dy});
		// A cloudy polygon gets both the PolygonCloud intent and a cloudy border effect of
		// intensity 1.
		if (cloud) {
			m.setIntent("PolygonCloud");
			PDBorderEffectDictionary be = new PDBorderEffectDictionary();
			be.setStyle(PDBorderEffectDictionary.STYLE_CLOUDY);
			be.setIntensity(1);
			m.setBorderEffect(be);
		}
		return this;
	}

	AnnotPdf note(String nm) throws Exception {
		// A 20-point note icon at 500..520 by 700..720 that uses the Comment icon name.
		PDAnnotationText t = add(new PDAnnotationText(), nm, 500, 700, 20, 20);
		t.setName(PDAnnotationText.NAME_COMMENT);
		t.setContents("Note text");
		return this;
	}

	AnnotPdf typewriter(String nm) throws Exception {
		PDAnnotationMarkup m = add(new PDAnnotationMarkup(), nm, 72, 700, 200, 30);
		m.getCOSObject().setName(COSName.SUBTYPE, "FreeText");
		m.setIntent("FreeTextTypeWriter");
		// The default appearance uses the font resource Helv at 18 points and an RGB fill of red.
		m.setDefaultAppearance("/Helv 18 Tf 1 0 0 rg");
		m.setContents("Typed");
		return this;
	}

	AnnotPdf stamp(String nm) throws Exception {
		PDAnnotationRubberStamp s = add(new PDAnnotationRubberStamp(), nm, 72, 150, 150, 50);
		s.setName("Draft");
		return this;
	}

	/** a screen playing the embedded file: a rendition action of a media clip, as PDF 1.5 has it */
	AnnotPdf screen(String nm, String fileName, byte[] bytes) throws Exception {
		PDAnnotationMarkup m = add(new PDAnnotationMarkup(), nm, 300, 300, 100, 80);
		m.getCOSObject().setName(COSName.SUBTYPE, "Screen");
		org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile ef =
				new org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile(doc, new java.io.ByteArrayInputStream(bytes));
		// The size records the byte count; for example, "a movie" in UTF-8 is 7 bytes.
		ef.setSize(bytes.length);
		org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification fs =
				new org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification();
		fs.setFile(fileName);
		fs.setFileUnicode(fileName);
		fs.setEmbeddedFile(ef);
		// The chain is: the annotation's A entry holds a Rendition action, its R entry a rendition
		// of type MR, whose C entry is a clip of type MCD, whose D entry is the file specification
		// with the embedded bytes.
		org.apache.pdfbox.cos.COSDictionary clip = new org.apache.pdfbox.cos.COSDictionary();
		clip.setName(COSName.S, "MCD");
		clip.setItem(COSName.D, fs);
		org.apache.pdfbox.cos.COSDictionary rendition = new org.apache.pdfbox.cos.COSDictionary();
		rendition.setName(COSName.S, "MR");
		rendition.setItem(COSName.C, clip);
		org.apache.pdfbox.cos.COSDictionary action = new org.apache.pdfbox.cos.COSDictionary();
		action.setName(COSName.S, "Rendition");
		action.setItem(COSName.R, rendition);
		m.getCOSObject().setItem(COSName.A, action);
		return this;
	}

	File save(File file) throws Exception {
		// Each annotation gets its appearance stream built before the document is written.
		for (PDAnnotation a : page.getAnnotations())
			a.constructAppearances(doc);
		doc.save(file);
		// The document is closed here, so the builder cannot be used again after save.
		doc.close();
		return file;
	}
}
