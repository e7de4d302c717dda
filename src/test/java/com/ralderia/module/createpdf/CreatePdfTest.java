/*
 * Exercises the home screen's two PDF-making menu items through the real dialogs and checks the
 * output files with PDFBox. Each test gets a ReaderDriver and a test purchase, opens the more menu
 * through moreMenuSignedOut, which sends the sign-in prompt away with Back, and then drives the
 * latest dialog by its visible text. The static helpers are also used by CreatePdfRulesTest: they
 * write sample PDFs into the Zaltero folder on external storage, pick menu items by id, and tick
 * files in the merge chooser in order. Results are checked by the intent that opens the reader and
 * by loading the saved Untitled.pdf for its page count, media boxes and drawing operators.
 */
package com.ralderia.module.createpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.billingclient.api.BillingClient;
import com.ralderia.iab.AppSku;
import com.ralderia.module.ReaderDriver;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** A blank PDF made and PDFs merged from the home screen's menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePdfTest {

	@Test
	public void newPdfFromTheMenu() throws Exception {
		ReaderDriver d = new ReaderDriver();
		BillingClient.addTestPurchase(AppSku.PUBKEY.toString());
		moreMenuSignedOut(home(d), R.string.createpdf_more_create);
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// "Letter", "Portrait" and later "1" are buttons showing the current value; each opens an
		// option dialog that choose() answers, so the click must come before the matching
		// choose().
		ReaderDriver.click(root, "Letter");
		choose("A4");
		ReaderDriver.click(root, "Portrait");
		choose("Landscape");
		// The page-count button opens its own dialog; the count goes into that dialog's first
		// EditText, then its OK closes it and leaves the create dialog in front.
		ReaderDriver.click(root, "1");
		Dialog pages = ShadowDialog.getLatestDialog();
		ReaderDriver.find(pages.getWindow().getDecorView(), EditText.class).get(0).setText("3");
		ReaderDriver.click(pages.getWindow().getDecorView(), "OK");
		ReaderDriver.click(root, "Grid");
		ReaderDriver.click(root, "OK");

		// the new file opens in the reader
		File made = new File(Environment.getExternalStorageDirectory(), "Zaltero/Untitled.pdf");
		// The reader is started with the new file's path, so this intent proves both that the file
		// was made and that it opens.
		Intent next = shadowOf(d.app).getNextStartedActivity();
		assertEquals(RD_ReadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(made.getPath(), next.getStringExtra(RD_ReadActivity.EXTRA_FILE_PATH));
		PDDocument doc = PDDocument.load(made);
		assertEquals(3, doc.getNumberOfPages());
		PDRectangle box = doc.getPage(2).getMediaBox();
		// Landscape swaps A4's sides, so width is compared with A4's height and height with A4's
		// width: about 842 by 595 points, within 0.5 for rounding.
		assertEquals(PDRectangle.A4.getHeight(), box.getWidth(), 0.5f);
		assertEquals(PDRectangle.A4.getWidth(), box.getHeight(), 0.5f);
		// Each PDF "l" operator draws one line segment; more than 40 of them on the first page
		// tells a grid template apart from a blank page.
		assertTrue("grid lines", lines(doc.getPage(0)) > 40);
		doc.close();
	}

	@Test
	public void mergeFromTheMenu() throws Exception {
		ReaderDriver d = new ReaderDriver();
		File dir = mergeable();
		moreMenuSignedOut(home(d), R.string.createpdf_more_frompdf);
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The order of ticking sets the merge order, so two.pdf is ticked before one.pdf on
		// purpose.
		chooseAgain(root, "two.pdf", "one.pdf");
		// Texts in layout order: the name field, the two buttons, then the rows in the order they
		// were ticked.
		assertEquals(Arrays.asList("Untitled", "Choose again", "Merge", "two.pdf", "one.pdf"), StartApp.texts(root, new ArrayList<String>()));
		ReaderDriver.click(root, "Merge");
		ReaderDriver.settle();

		File merged = new File(dir, "Untitled.pdf");
		Intent next = shadowOf(d.app).getNextStartedActivity();
		assertEquals(merged.getPath(), next.getStringExtra(RD_ReadActivity.EXTRA_FILE_PATH));
		PDDocument doc = PDDocument.load(merged);
		// in the order of the grid: two's pages (A5) before one's (Letter)
		assertEquals(3, doc.getNumberOfPages());
		// two.pdf gives two A5 pages and one.pdf one Letter page: page 0 should be about 420
		// points wide and page 2 612.
		assertEquals(PDRectangle.A5.getWidth(), doc.getPage(0).getMediaBox().getWidth(), 0.5f);
		assertEquals(PDRectangle.LETTER.getWidth(), doc.getPage(2).getMediaBox().getWidth(), 0.5f);
		doc.close();
	}

	@Test
	public void organizeTheMergeList() throws Exception {
		ReaderDriver d = new ReaderDriver();
		File dir = mergeable();
		pdf(new File(dir, "three.pdf"), 1, PDRectangle.A4);
		moreMenuSignedOut(home(d), R.string.createpdf_more_frompdf);
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		chooseAgain(root, "one.pdf", "two.pdf", "three.pdf");
		// edit: two is ticked by a tap on its picture and deleted, then done
		ReaderDriver.topRight(root).performClick();
		ReaderDriver.settle();
		View two = ReaderDriver.findText(root, "two.pdf");
		((View) two.getParent()).findViewById(R.id.page_counts_item_img).performClick();
		ReaderDriver.click(root, "Delete");
		// findText gives null when no view shows the text, so this proves the row was removed.
		assertEquals(null, ReaderDriver.findText(root, "two.pdf"));
		ReaderDriver.click(root, "Done");
		ReaderDriver.click(root, "Merge");
		ReaderDriver.settle();

		PDDocument doc = PDDocument.load(new File(dir, "Untitled.pdf"));
		// With two.pdf gone, one (Letter) and three (A4) are merged in that order, two pages in
		// all.
		assertEquals(2, doc.getNumberOfPages());
		assertEquals(PDRectangle.LETTER.getWidth(), doc.getPage(0).getMediaBox().getWidth(), 0.5f);
		assertEquals(PDRectangle.A4.getWidth(), doc.getPage(1).getMediaBox().getWidth(), 0.5f);
		doc.close();
	}

	/** the purchase that merging needs, and one.pdf (a Letter page) and two.pdf (two A5 pages) in the Zaltero folder, which is returned */
	static File mergeable() throws Exception {
		// Without this purchase the merge does not run, so every merge test goes through this
		// helper first.
		BillingClient.addTestPurchase(AppSku.PUBKEY.toString());
		File dir = zaltero();
		pdf(new File(dir, "one.pdf"), 1, PDRectangle.LETTER);
		pdf(new File(dir, "two.pdf"), 2, PDRectangle.A5);
		return dir;
	}

	/**
	 * Writes a file of the given number of blank pages, all of one size, replacing any file of
	 * that name; the document is closed after saving.
	 */
	static void pdf(File file, int pages, PDRectangle size) throws Exception {
		PDDocument doc = new PDDocument();
		for (int i = 0; i < pages; i++)
			doc.addPage(new PDPage(size));
		doc.save(file);
		doc.close();
	}

	/** the lines a page's content draws */
	static int lines(PDPage page) throws Exception {
		// The parser reads the page's content stream into tokens; only operators named "l" are
		// counted, so a path of five points joined by four lines counts 4.
		PDFStreamParser parser = new PDFStreamParser(page);
		parser.parse();
		int n = 0;
		for (Object token : parser.getTokens())
			if (token instanceof Operator && "l".equals(((Operator) token).getName()))
				n++;
		return n;
	}

	/** an item of the home screen's more menu */
	static void moreMenu(Activity home, int item) throws Exception {
		home.findViewById(R.id.fb_local_item_more).performClick();
		ReaderDriver.settle();
		Thread.sleep(600);
		// The popup is looked up only after settle and a 600 ms wait, so the latest popup window
		// is the one the more button opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = ReaderDriver.find(popup.getContentView(), ListView.class).get(0);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getAdapter().getItemId(i) == item)
				list.performItemClick(list.getChildAt(i), i, item);
		ReaderDriver.settle();
	}

	/** the Zaltero folder of the device's storage, made if need be */
	static File zaltero() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Zaltero");
		// mkdirs' result is ignored, so calling this when the folder already exists is harmless.
		dir.mkdirs();
		return dir;
	}

	/** the home screen, from the launcher */
	static Activity home(ReaderDriver d) throws Exception {
		// The package's launch intent reaches the same entry activity a launcher tap would, so the
		// home screen comes up through the app's normal start.
		return StartApp.launch(d.app, d.app.getPackageManager().getLaunchIntentForPackage(d.app.getPackageName()));
	}

	/** an item of the more menu; the purchase asks to sign in first, the user goes on without */
	static void moreMenuSignedOut(Activity home, int item) throws Exception {
		moreMenu(home, item);
		// Must follow moreMenu directly: at that point the latest dialog is the sign-in prompt,
		// and callers then read the next latest dialog as the create or merge dialog.
		ShadowDialog.getLatestDialog().onBackPressed();
		ReaderDriver.settle();
	}

	/** in the merge dialog: the files chosen again, ticked in this order, and confirmed */
	static void chooseAgain(View root, String... names) throws Exception {
		// Choose again opens the file chooser inside the same root; ticks then set the order and
		// the top-right button confirms.
		ReaderDriver.click(root, "Choose again");
		for (String name : names)
			ReaderDriver.tick(root, name);
		ReaderDriver.topRight(root).performClick();
		ReaderDriver.settle();
	}

	/** picks a row of the option dialog in front and confirms it */
	static void choose(String row) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = ReaderDriver.find(dialog.getWindow().getDecorView(), ListView.class).get(0);
		// Only rows currently laid out are searched, so a row scrolled out of view is never
		// picked; every row containing the text is clicked.
		for (int i = 0; i < list.getChildCount(); i++)
			if (ReaderDriver.findText(list.getChildAt(i), row) != null)
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
		ReaderDriver.click(dialog.getWindow().getDecorView(), "OK");
	}

	@Test
	public void backLeavesOnlyTheEditing() throws Exception {
		ReaderDriver d = new ReaderDriver();
		File dir = mergeable();
		moreMenuSignedOut(home(d), R.string.createpdf_more_frompdf);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		chooseAgain(root, "two.pdf", "one.pdf");
		// A second top-right click enters edit mode on the confirmed list.
		ReaderDriver.topRight(root).performClick();
		ReaderDriver.settle();
		// one press of Back while editing: the key goes down, then up
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ReaderDriver.settle();
		assertTrue(dialog.isShowing());
		ReaderDriver.click(root, "Merge");
		ReaderDriver.settle();

		PDDocument doc = PDDocument.load(new File(dir, "Untitled.pdf"));
		// All three pages are still merged, so leaving edit mode with Back dropped no file.
		assertEquals(3, doc.getNumberOfPages());
		doc.close();
	}
}
