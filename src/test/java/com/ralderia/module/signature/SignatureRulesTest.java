/*
 * Covers a signature that has been drawn but not yet committed to the page. One test drags it
 * before committing it and checks where ink shows on the saved, rendered page. The other presses
 * back right after drawing and checks that the file's bytes did not change. drawAt is shared with
 * SignatureTest and ends with the drawn signature standing at the pressed point.
 */
package com.ralderia.module.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralderia.app.AppCore;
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

/** What happens to a signature placed but not yet put into the page: it can be moved, or dropped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** signs at a page point: the pad opens from the long press menu, a stroke is drawn and saved */
	static void drawAt(ReaderDriver reader, float x, float y) throws Exception {
		// The long press at the given page point is what puts the signature there once the pad is
		// saved.
		ReaderDriver.longPress(0, x, y);
		View menu = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView();
		ReaderDriver.click(menu, "Signature");
		// The pad is found through its "Save" text in the window's view tree.
		View save = ReaderDriver.findText(reader.reader.getWindow().getDecorView(), "Save");
		// The drawing surface is taken as the first child of Save's grandparent, so this depends
		// on how the pad's layout is nested.
		View sheet = ((ViewGroup) save.getParent().getParent()).getChildAt(0);
		long down = SystemClock.uptimeMillis();
		// The stroke is in view coordinates: down at (60,150), twenty moves stepping x by 10 up to
		// 260 while y alternates between 190 and 150, then up at (260,150). Event times advance 10
		// ms per move, giving a zigzag line.
		sheet.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, 150, 0));
		for (int i = 1; i <= 20; i++)
			sheet.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 60 + i * 10, 150 + (i % 2) * 40, 0));
		sheet.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 260, 150, 0));
		save.performClick();
		// Lets the save and the placement finish before the caller goes on.
		ReaderDriver.settle();
	}

	@Test
	public void aDraggedSignatureGoesWhereItIsLeft() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = TestPdfs.pages(tmp.newFile("contract.pdf"), 1);
		reader.open(file);
		drawAt(reader, 300, 300);
		// Drags on page 0 from (300,300) to (300,550); the tap at the new spot commits it, and the
		// two backs leave signing and then the reader.
		ReaderDriver.drag(0, 300, 300, 300, 550);
		ReaderDriver.tap(0, 300, 550);
		reader.back();
		reader.back();

		PDDocument saved = PDDocument.load(file);
		BufferedImage page = new PDFRenderer(saved).renderImage(0);
		// Ink near 550 and none near 300 shows the signature was moved, not copied.
		assertTrue(SignatureTest.inked(page, 300, 550));
		assertFalse(SignatureTest.inked(page, 300, 300));
		saved.close();
	}

	@Test
	public void backDropsAPlacedSignature() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = TestPdfs.pages(tmp.newFile("contract.pdf"), 1);
		// The file's bytes before opening, for a whole-file comparison at the end.
		byte[] original = java.nio.file.Files.readAllBytes(file.toPath());
		reader.open(file);
		drawAt(reader, 300, 300);
		// the first back drops the placed signature, the second leaves signing
		reader.back();
		// After the first back the current tool is still SignatureTool, so that back removed the
		// placement without leaving signing.
		assertEquals("SignatureTool", AppCore.getInstance().getReadModule().getToolManager().getCurrentTool().getName());
		reader.back();
		// After the second back the document reports no change.
		assertFalse(ReaderDriver.docView().getDocument().isModified());
		reader.back();

		// Byte equality shows nothing at all was written to the file.
		assertTrue(java.util.Arrays.equals(original, java.nio.file.Files.readAllBytes(file.toPath())));
	}
}
