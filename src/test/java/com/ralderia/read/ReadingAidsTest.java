/*
 * Exercises the controls under "View" by tapping them as a user would, then checks the result on
 * the activity's window or on a snapshot of the drawn page. Colour checks count exact RGB pixels
 * with Reader.count before and after a change. Each assertion compares against the amount of white
 * paper the day view showed first.
 */
package com.ralderia.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.ralderia.start.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The reading aids of the view settings ("View"): night mode, brightness, background, orientation, auto turning. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingAidsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nightModeShowsThePageDark() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 2));
		// The number of exact white pixels in the day view stands for the area of the paper.
		int white = Reader.count(r.snapshot(), 0xffffff);
		r.tap("View");
		CheckBox day = (CheckBox) r.find("Day mode");
		assertTrue(day.isChecked());
		r.tap(day);
		Bitmap night = r.snapshot();
		// the white paper is drawn black and the text white
		assertTrue(Reader.count(night, 0x000000) > white * 3 / 4);
		assertTrue(Reader.count(night, 0xffffff) > 20);
		assertTrue(Reader.count(night, 0xffffff) < white / 4);
	}

	@Test
	public void brightnessFollowsTheSlider() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 2));
		r.tap("View");
		// Turning off system brightness lets the slider set the window's own brightness.
		r.tap(r.find("Use system brightness"));
		SeekBar slider = (SeekBar) Reader.findInstance(r.find("Brightness").getRootView(), SeekBar.class);
		for (int i = 0; i < 3; i++)
			slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		StartApp.settle();
		// The window's brightness is the slider's progress (0 to 255) scaled to 0..1; a progress
		// of 51, for example, gives 0.2.
		float expected = slider.getProgress() / 255f;
		assertEquals(expected, r.activity.getWindow().getAttributes().screenBrightness, 0.01f);
	}

	@Test
	public void readingBackgroundColoursThePage() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 2));
		int white = Reader.count(r.snapshot(), 0xffffff);
		r.tap("View");
		r.tap("6");
		// the sixth preset: dark blue paper
		assertTrue(Reader.count(r.snapshot(), 0x051c2c) > white * 3 / 4);
	}

	@Test
	public void orientationLockKeepsTheScreenInLandscape() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 2));
		r.tap("View");
		r.tap("Screen rotation lock");
		r.tap("Landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, r.activity.getRequestedOrientation());
	}

	@Test
	public void automaticPageTurningMovesOn() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 3));
		r.tap("View");
		r.tap("Auto page turning");
		assertNotNull(r.find("Faster"));
		// the shortest time a page
		for (int i = 0; i < 4; i++)
			r.tap("Faster");
		// Up to 60 settle rounds give the timer time to turn from the first page (index 0) to the
		// second.
		for (int i = 0; i < 60 && r.docView().getCurrentPage() == 0; i++)
			StartApp.settle();
		assertEquals(1, r.docView().getCurrentPage());
		// the back item of its bar stops it
		r.tap(r.find("Auto page turning"));
	}
}
