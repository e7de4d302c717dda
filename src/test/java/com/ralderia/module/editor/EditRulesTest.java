/*
 * Opens a one-page PDF made by PageEditTest.page in the reader, enters editing with a long press
 * on page 0, acts on the object at a fixed point, and backs out so the reader saves. The saved
 * file is then checked with PDFBox: rendered pixels where the image was and where it went, the
 * extracted text, or byte equality with the file before it was opened. The TemporaryFolder rule
 * gives each test its own file.
 */
package com.ralderia.module.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.module.ReaderDriver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The editor's rules for objects of a page: an image is moved by dragging and removed by delete; text left empty is not written. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the editor, reached as a user does: a long press offers adding an image, which is not taken */
	static View editor(ReaderDriver reader) throws Exception {
		// The property bar's content view is taken before the long press, and the same view then
		// holds the Image, Text and Delete choices.
		View menu = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView();
		ReaderDriver.longPress(0, 300, 250);
		ReaderDriver.click(menu, "Image");
		return menu;
	}

	@Test
	public void anImageIsMovedByDragging() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = PageEditTest.page(tmp.newFile("page.pdf"));
		reader.open(file);
		editor(reader);
		// The tap at (350, 450) selects the object there; the drag then moves it 200 up to (350,
		// 250).
		ReaderDriver.tap(0, 350, 450);
		ReaderDriver.drag(0, 350, 450, 350, 250);
		// The reader writes the file only as it is left, so the saved document is loaded only
		// after these Backs.
		reader.back();
		reader.back();
		reader.back();

		PDDocument saved = PDDocument.load(file);
		BufferedImage page = new PDFRenderer(saved).renderImage(0);
		// Red at the new point and white at the old shows the image was moved, not copied.
		assertEquals(0xFF0000, PageEditTest.colourAt(page, 350, 250));
		assertEquals(0xFFFFFF, PageEditTest.colourAt(page, 350, 450));
		saved.close();
	}

	@Test
	public void anImageIsRemovedByDelete() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = PageEditTest.page(tmp.newFile("page.pdf"));
		reader.open(file);
		View menu = editor(reader);
		ReaderDriver.tap(0, 350, 450);
		ReaderDriver.click(menu, "Delete");
		reader.back();
		reader.back();

		PDDocument saved = PDDocument.load(file);
		BufferedImage page = new PDFRenderer(saved).renderImage(0);
		assertEquals(0xFFFFFF, PageEditTest.colourAt(page, 350, 450));
		// the text of the page stays
		assertEquals("Hello world\n", new PDFTextStripper().getText(saved));
		saved.close();
	}

	@Test
	public void newTextLeftEmptyWritesNothing() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = PageEditTest.page(tmp.newFile("page.pdf"));
		// The bytes are kept before opening so the last check can prove the file was not rewritten
		// at all.
		byte[] original = Files.readAllBytes(file.toPath());
		reader.open(file);
		View menu = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView();
		ReaderDriver.longPress(0, 300, 250);
		ReaderDriver.click(menu, "Text");
		reader.back();
		reader.back();
		// Checked before the last Back, while the document view still exists and can say whether
		// anything changed.
		assertFalse(ReaderDriver.docView().getDocument().isModified());
		reader.back();
		assertTrue(Arrays.equals(original, Files.readAllBytes(file.toPath())));
	}
}
