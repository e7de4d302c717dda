package com.ralderia.annot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.ralderia.app.AppCore;
import com.ralderia.module.ReaderDriver;
import com.ralderia.view.propertybar.PropertyBarHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Highlight, underline, strikeout and squiggly over the selected word, and copying it. */
@RunWith(RobolectricTestRunner.class)
public class TextMarkupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** long-presses "Hello", chooses the menu entry, leaves the reader, which saves; the saved markup */
	private PDAnnotationTextMarkup markup(String entry) throws Exception {
		File pdf = AnnotUi.textPdf(tmp.newFile("t.pdf"));
		Activity reader = AnnotUi.open(pdf);
		AnnotUi.longPress(100, 610);
		PropertyBarHelper menu = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper();
		assertTrue(AnnotUi.click(menu.getContentView(), entry));
		AnnotUi.author("Tester");
		ReaderDriver.leave(reader);
		try (PDDocument doc = PDDocument.load(pdf)) {
			List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
			assertEquals(1, annots.size());
			PDAnnotationTextMarkup m = (PDAnnotationTextMarkup) annots.get(0);
			assertEquals("Tester", m.getTitlePopup());
			assertNotNull(m.getNormalAppearanceStream());
			// one quad over "Hello": from x 72 to the word's end, around the baseline at 600
			float[] q = m.getQuadPoints();
			assertEquals(8, q.length);
			assertEquals(72, q[0], 1);
			assertTrue(q[2] > 140 && q[2] < 160);
			assertTrue(q[1] > 610 && q[5] < 600);
			return m;
		}
	}

	@Test
	public void highlight() throws Exception {
		PDAnnotationTextMarkup m = markup("Highlight");
		assertEquals("Highlight", m.getSubtype());
		assertEquals("Hello", m.getContents());
		assertTrue(m.getConstantOpacity() > 0.9f);
	}

	@Test
	public void underline() throws Exception {
		assertEquals("Underline", markup("Underline").getSubtype());
	}

	@Test
	public void strikeout() throws Exception {
		assertEquals("StrikeOut", markup("Strikeout").getSubtype());
	}

	/** a strikeout, underline and squiggly, one per word, each chosen, its style bar opened, then a tap on the page away from it */
	@Test
	public void markupStyleBarCloses() throws Exception {
		AnnotUi.open(AnnotUi.textPdf(tmp.newFile("t.pdf")));
		String[] tools = {"Strikeout", "Underline", "Squiggly"};
		int[] words = {100, 230, 330};
		for (int i = 0; i < tools.length; i++) {
			AnnotUi.longPress(words[i], 610);
			assertTrue(AnnotUi.click(AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView(), tools[i]));
			AnnotUi.author("Tester");
			AnnotUi.tap(words[i], 610);
			AnnotUi.menuItem("Style");
			assertTrue(tools[i], AppCore.getInstance().getReadModule().getHost().getPropertyBar().isShowing());
			AnnotUi.tap(300, 300);
			assertFalse(tools[i], AppCore.getInstance().getReadModule().getHost().getPropertyBar().isShowing());
		}
	}

	@Test
	public void squiggly() throws Exception {
		assertEquals("Squiggly", markup("Squiggly").getSubtype());
	}

	@Test
	public void copy() throws Exception {
		AnnotUi.open(AnnotUi.textPdf(tmp.newFile("t.pdf")));
		AnnotUi.longPress(230, 610);
		PropertyBarHelper menu = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper();
		assertTrue(AnnotUi.click(menu.getContentView(), "Copy"));
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("annotation", clipboard.getText().toString());
	}
}
