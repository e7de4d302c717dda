/*
 * Tests moving through documents in the reader: scrolling, double-tap zoom, jumps to a page with
 * back and forward, thumbnails, reflow from the settings, and document tabs on large screens. Each
 * test opens a PDF made in a temporary folder through Reader. It then reads the current page and
 * view state from the doc view and the page counter's text, and counts black pixels in snapshots
 * to see that pages are really drawn. Page indices are zero-based, while the counter and labels
 * show them plus one.
 */
package com.ralderia.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralderia.start.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Moving through a document: the pages shown, scrolling, zoom, going to a page, back and forward. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderNavigationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensAndShowsThePagesAsTheyScroll() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 5));
		assertEquals(5, r.docView().getDocument().getPageCount());
		assertNotNull(r.find("1 / 5"));
		// the text of the first page is drawn in black on white
		assertTrue(Reader.count(r.snapshot(), 0x000000) > 20);

		View pages = (View) r.docView();
		// Drags upward from y 400 to y 60 up to three times, until the first page has scrolled
		// away.
		for (int i = 0; i < 3 && r.docView().getCurrentPage() == 0; i++)
			Reader.drag(pages, 160, 400, 160, 60);
		StartApp.settle();
		assertTrue(r.docView().getCurrentPage() > 0);
		// The counter shows the zero-based index plus one over the page count.
		assertNotNull(r.find((r.docView().getCurrentPage() + 1) + " / 5"));
		assertTrue(Reader.count(r.snapshot(), 0x000000) > 20);
	}

	@Test
	public void doubleTapZoomsInAndOut() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 3));
		View pages = (View) r.docView();
		// the text at the top of the first page
		int before = Reader.count(r.snapshot(), 0x000000, 200);
		// Double-tapping near the top left zooms in around the start of the text.
		Reader.doubleTap(pages, 40, 60);
		StartApp.settle();
		assertEquals(2f, r.docView().getViewState().scale, 0.01f);
		// the text is drawn twice as large: about four times the black pixels
		assertTrue(Reader.count(r.snapshot(), 0x000000, 200) > 2 * before);
		// A second double tap at the same point returns to scale 1.
		Reader.doubleTap(pages, 40, 60);
		StartApp.settle();
		assertEquals(1f, r.docView().getViewState().scale, 0.01f);
	}

	@Test
	public void goesToAPageAndBackAndForward() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 5));
		r.menu("Go to page");
		// Typing 4 moves to index 3.
		Reader.dialogInput("4");
		assertEquals(3, r.docView().getCurrentPage());
		assertNotNull(r.find("4 / 5"));

		// Back returns to where the jump started, and Forward repeats the jump.
		r.menu("Back");
		assertEquals(0, r.docView().getCurrentPage());
		assertNotNull(r.find("1 / 5"));
		r.menu("Forward");
		assertEquals(3, r.docView().getCurrentPage());
		r.menu("Previous");
		assertEquals(2, r.docView().getCurrentPage());
		r.menu("Next");
		assertEquals(3, r.docView().getCurrentPage());
	}

	@Test
	public void thumbnailsShowThePagesAndATapGoesThere() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 5));
		r.tap("List");
		assertTrue(r.controller().getMainFrame().isMenuOpen());
		// The thumbnail labels show page numbers, so 4 is the fourth page's label.
		View label = r.find("4");
		assertNotNull(label);
		// the thumbnail beside the label shows the page: dark text on white
		android.view.ViewGroup row = (android.view.ViewGroup) label.getParent();
		// The thumbnail image is the view just before its label in the row.
		android.widget.ImageView image = (android.widget.ImageView) row.getChildAt(row.indexOfChild(label) - 1);
		android.graphics.drawable.Drawable d = image.getDrawable();
		assertNotNull(d);
		android.graphics.Bitmap thumb = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
		// At least 20 inked pixels and some white show the page was drawn into the thumbnail.
		assertTrue(Reader.ink(thumb) > 20);
		assertTrue(Reader.count(thumb, 0xffffff) > 0);

		r.tap(label);
		assertEquals(3, r.docView().getCurrentPage());
		assertTrue(!r.controller().getMainFrame().isMenuOpen());
	}

	@Test
	public void reflowModeFromTheSettingsShowsTheTextAcrossTheScreen() throws Exception {
		android.app.Application app = StartApp.device();
		// the settings' "Page display mode" row opens this choice
		android.app.Activity choice = StartApp.launch(app, new android.content.Intent(app, com.ralderia.home.setting.ST_CPDFCollectActivity.class)
				.putExtra("settingItemName", "page_layout_mode"));
		// A Reader wrapped around the settings screen, so tap searches that screen's windows.
		Reader chooser = new Reader(app);
		chooser.activity = choice;
		chooser.tap("Reflow");

		Reader r = Reader.open(app, TestPdfs.book(tmp.newFile("book.pdf"), 3));
		// Opening a file in the same app picks up the choice saved by the settings screen.
		assertEquals(3, r.docView().getViewState().layoutMode);
		// "Chapter 1 apple" in letters a tenth of the screen wide: far more black than the page shows
		assertTrue(Reader.count(r.snapshot(), 0x000000, 200) > 250);
	}

	/** the tabs are offered on pads */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "xlarge")
	public void tabsOfOpenDocumentsSwitchBetweenThem() throws Exception {
		android.app.Application app = StartApp.device();
		java.io.File first = TestPdfs.book(tmp.newFile("first.pdf"), 2);
		Reader.open(app, first);
		// Both files are opened in one app, so the second reader shows a tab for each.
		Reader r = Reader.open(app, TestPdfs.book(tmp.newFile("second.pdf"), 3));
		assertEquals(3, r.docView().getDocument().getPageCount());
		assertNotNull(r.find("first.pdf"));
		assertNotNull(r.find("second.pdf"));

		r.tap("first.pdf");
		r.waitForDocument();
		assertEquals(2, r.docView().getDocument().getPageCount());
		// The display name is the file's path exactly as it was opened.
		assertEquals(first.getPath(), r.docView().getDocument().getFileDescriptor().displayName);
	}

	/** a tab closes from the area around its close icon */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "xlarge")
	public void tabClosesFromItsCloseArea() throws Exception {
		android.app.Application app = StartApp.device();
		Reader.open(app, TestPdfs.book(tmp.newFile("first.pdf"), 2));
		Reader r = Reader.open(app, TestPdfs.book(tmp.newFile("second.pdf"), 3));
		View tab = r.find("first.pdf");
		// Walks up from the title to the tab that is a direct child of the tab row, so the close
		// icon found next belongs to this tab.
		while (((View) tab.getParent()).getId() != com.readdle.PDFExpert5.R.id._feature_rd_multiple_rl)
			tab = (View) tab.getParent();

		// The static tap finds the nearest clickable view at or above the close icon, which is the
		// area around it.
		Reader.tap(tab.findViewById(com.readdle.PDFExpert5.R.id.multiple_rl_ig_close));
		assertNull(r.find("first.pdf"));
		assertNotNull(r.find("second.pdf"));
		assertEquals(3, r.docView().getDocument().getPageCount());
	}
}
