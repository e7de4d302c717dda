/*
 * Starts the app on a fresh Robolectric device before each test and checks the two ways in. The
 * launcher intent has to land on MainActivity with the local module and its four tabs. A VIEW
 * intent for a generated three-page PDF has to open RD_ReadActivity on page one. The PDF is built
 * with PDFBox so that only the first page is green. Drawing the reader view into a bitmap and
 * counting near-green samples then proves that the first page was really rendered, not just
 * opened.
 */
package com.ralderia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.ralderia.doc.DocView;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.home.local.LocalModule;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.start.StartApp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The start: the launcher goes on to the home screen, and a PDF handed over opens in the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	@Before
	public void device() throws Exception {
		app = StartApp.device();
		StartApp.drawFrames(app);
	}

	@Test
	public void launcherShowsHomeWithTabs() throws Exception {
		// This is the same intent a launcher tap sends, taken from the package manager.
		Activity front = StartApp.launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		assertTrue(front instanceof MainActivity);
		assertTrue(AppCore.getInstance().getHomeModule().getActiveModule() instanceof LocalModule);
		View tabs = AppCore.getInstance().getHomeModule().getHomeLayout().getBottomBar();
		assertTrue(tabs.isShown());
		// Texts come in view-tree order, so the expected list also fixes the tab order.
		assertEquals(Arrays.asList("Documents", "Cloud", "Apps", "Me"), StartApp.texts(tabs, new ArrayList<String>()));
	}

	@Test
	public void viewIntentRendersFirstPage() throws Exception {
		// TemporaryFolder deletes the file after the test.
		File pdf = tmp.newFile("three.pdf");
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 3; i++) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(doc, page);
			// Only page one is filled green; the others are gray. Any green in the view can
			// therefore only come from the first page.
			cs.setNonStrokingColor(i == 0 ? new java.awt.Color(0x20, 0xa0, 0x40) : java.awt.Color.GRAY);
			// With PDFBox's default letter-size page of 612 by 792 points, this rectangle covers
			// most of it.
			cs.addRect(50, 50, 500, 690);
			cs.fill();
			cs.close();
		}
		doc.save(pdf);
		doc.close();

		Activity front = StartApp.launch(app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));

		assertTrue(front instanceof RD_ReadActivity);
		DocView reader = AppCore.getInstance().getReadModule().getReaderView();
		assertEquals(3, reader.getDocument().getPageCount());
		assertEquals(0, reader.getCurrentPage());
		// The page indicator reads current page over page count, so a wrong page or count shows
		// here too.
		assertTrue(StartApp.texts(front.getWindow().getDecorView(), new ArrayList<String>()).contains("1 / 3"));
		// the first page's green shows in the page view
		View view = (View) reader;
		// The view must already be laid out. A zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int green = 0;
		// Every fourth pixel in each direction is sampled, so one pixel in sixteen. The mask drops
		// alpha, and the bound applies to the packed value. Red off by 4 gives 0x40000, which is
		// under 0x40404 and counts; red off by 5 does not.
		for (int y = 0; y < bitmap.getHeight(); y += 4)
			for (int x = 0; x < bitmap.getWidth(); x += 4)
				if (Math.abs((bitmap.getPixel(x, y) & 0xffffff) - 0x20a040) < 0x040404)
					green++;
		// A thousand sampled hits stand for roughly sixteen thousand green pixels. The message
		// reports the count when the check fails.
		assertTrue("green pixels: " + green, green > 1000);
	}
}
