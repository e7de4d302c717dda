package com.ralderia.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ralderia.config.ToolbarIds;
import com.ralderia.start.StartApp;
import com.ralderia.view.panel.PanelManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The reader's lists: bookmarks, the outline, the attachments and the search results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPanelsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** opens the side panel ("List") at the tab of that panel type */
	static void panel(Reader r, int type) throws Exception {
		if (!r.controller().getMainFrame().isMenuOpen())
			r.tap("List");
		PanelManager panels = r.controller().getHost().getPanelManager();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) panels.getContentView()).getChildAt(1);
		for (int i = 0; i < panels.getPanelCount(); i++)
			if (panels.getPanelAt(i).getType() == type)
				r.tap(tabs.getChildAt(i));
	}

	static void goTo(Reader r, int page) throws Exception {
		r.menu("Go to page");
		Reader.dialogInput(String.valueOf(page));
	}

	@Test
	public void bookmarkIsAddedListedAndFollowed() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 5));
		goTo(r, 3);
		r.tapTop(ToolbarIds.ITB_ACTION_ID_RV_BOOKMARK_ITEM_ADDBOOKMARK);
		goTo(r, 1);

		panel(r, 1);
		View row = r.find("Page 3");
		assertNotNull("the bookmark is listed", row);
		r.tap(row);
		assertEquals(2, r.docView().getCurrentPage());
		assertTrue(!r.controller().getMainFrame().isMenuOpen());
	}

	@Test
	public void searchListsTheMatchesAndGoesToOne() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 4));
		r.tapTop(ToolbarIds.SEARCH_ITEM);
		EditText field = (EditText) r.activity.findViewById(com.readdle.PDFExpert5.R.id.top_et_content);
		assertTrue(field.isShown());
		field.setText("apple");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		for (int i = 0; i < 5 && r.find("4 results") == null; i++)
			StartApp.settle();
		assertNotNull(r.find("4 results"));
		assertNotNull(r.find("Page 2 Chapter 2 apple"));
		assertNotNull(r.find("Page 4 Chapter 4 apple"));

		r.tap(r.find("Page 3 Chapter 3 apple"));
		assertEquals(2, r.docView().getCurrentPage());
		// the match is marked: a blue box over the word
		assertTrue(Reader.blue(r.snapshot()) > 100);
		r.tap(r.activity.findViewById(com.readdle.PDFExpert5.R.id.bottom_iv_next));
		assertEquals(3, r.docView().getCurrentPage());
		assertTrue(Reader.blue(r.snapshot()) > 100);
	}

	@Test
	public void searchStepsThroughAMatchWhoseTextEndsInTag() throws Exception {
		// two matches on one page; the second one's text ends with "tag", the list's page-header marker
		Reader r = Reader.open(TestPdfs.text(tmp.newFile("tags.pdf"), "apple pie and a long apple tag"));
		r.tapTop(ToolbarIds.SEARCH_ITEM);
		EditText field = (EditText) r.activity.findViewById(com.readdle.PDFExpert5.R.id.top_et_content);
		field.setText("apple");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		for (int i = 0; i < 5 && r.find("2 results") == null; i++)
			StartApp.settle();
		assertNotNull(r.find("2 results"));

		r.tap(r.find("apple pie and a long apple tag"));
		r.tap(r.activity.findViewById(com.readdle.PDFExpert5.R.id.bottom_iv_next));
		assertTrue("the second match is marked", Reader.blue(r.snapshot()) > 100);
		r.tap(r.activity.findViewById(com.readdle.PDFExpert5.R.id.bottom_iv_prev));
		assertTrue("the first match is marked", Reader.blue(r.snapshot()) > 100);
	}

	@Test
	public void theSearchFieldIsShownAgainWhenTheUserComesBack() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 2));
		r.tapTop(ToolbarIds.SEARCH_ITEM);
		EditText field = (EditText) r.activity.findViewById(com.readdle.PDFExpert5.R.id.top_et_content);
		// the user leaves the reader with the search bar open, then returns to it
		android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(r.activity);
		system.callActivityOnStop(r.activity);
		system.callActivityOnRestart(r.activity);
		system.callActivityOnStart(r.activity);
		system.callActivityOnResume(r.activity);
		StartApp.settle();
		assertTrue(field.isShown());
	}

	@Test
	public void attachmentIsListedAndOpened() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 2));
		panel(r, 4);
		View row = r.find("notes.txt");
		assertNotNull(row);
		assertNotNull(r.find("14B"));
		r.tap(row);
		// the attached file is written out and handed to a viewer
		android.content.Intent open = org.robolectric.Shadows.shadowOf(r.app).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		java.io.File saved = new java.io.File(open.getData().getPath());
		assertEquals("notes.txt", saved.getName());
		assertEquals("attached notes", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	@Test
	public void outlineIsListedAndFollowed() throws Exception {
		// the outline panel is offered for documents of open type 3 (OFD); the engine reads the file by its content
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.ofd"), 5));
		panel(r, 5);
		assertNotNull(r.find("Chapter 1"));
		assertNotNull(r.find("Chapter 5"));
		r.tap("Chapter 4");
		assertEquals(3, r.docView().getCurrentPage());
	}
}
