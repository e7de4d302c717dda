/*
 * Runs the full hand-drawn signature flow in one test. drawAt opens the pad, draws and saves, and
 * a tap commits the signature at the pressed point. A tap elsewhere places the kept signature
 * again without the pad, and two backs leave the reader. The saved page is then rendered and must
 * have ink at both points and none between them. inked is also used by SignatureRulesTest.
 */
package com.ralderia.module.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralderia.module.ReaderDriver;
import com.ralderia.read.TestPdfs;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

/** The hand-drawn signature from the start: drawn on the pad, kept in the list, put on the page and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void drawKeepPlaceAndSave() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = TestPdfs.pages(tmp.newFile("contract.pdf"), 1);
		reader.open(file);

		// a long press on the page offers signing; with no signature kept yet the pad opens
		SignatureRulesTest.drawAt(reader, 300, 300);
		View root = reader.reader.getWindow().getDecorView();
		// After Save, no "Save" text is left in the window.
		assertNull("the pad is closed", ReaderDriver.findText(root, "Save"));
		// the signature stands where the page was pressed: a tap on it puts it into the page
		ReaderDriver.tap(0, 300, 300);

		// still signing, a tap elsewhere places the kept signature again, without the pad
		ReaderDriver.tap(0, 300, 600);
		assertNull(ReaderDriver.findText(root, "Save"));
		ReaderDriver.tap(0, 300, 600);
		reader.back();
		reader.back();

		PDDocument saved = PDDocument.load(file);
		BufferedImage page = new PDFRenderer(saved).renderImage(0);
		assertTrue(inked(page, 300, 300));
		assertTrue(inked(page, 300, 600));
		// The point 450 lies between the two placements, so blank there shows two separate
		// signatures.
		assertFalse(inked(page, 300, 450));
		saved.close();
	}

	/** dark pixels in the 100 pt square around a page point (72 dpi rendering) */
	static boolean inked(BufferedImage page, int x, int y) {
		// A PDF's page origin is at the bottom left while image rows run from the top, so a page y
		// maps to image row height - y; at 72 dpi one point is one pixel. On a page 792 pt tall,
		// y=300 scans rows 442 to 541. Only the low byte of getRGB, the blue channel, is tested,
		// and below 0x80 counts as ink.
		for (int py = page.getHeight() - y - 50; py < page.getHeight() - y + 50; py++)
			for (int px = x - 50; px < x + 50; px++)
				if ((page.getRGB(px, py) & 0xFF) < 0x80)
					return true;
		return false;
	}
}
