package com.ralderia.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralderia.home.HomeRun;
import com.ralderia.home.wifi.WifiTransferTest;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Arrays;

/** The reader's jobs with the file: sharing it, a screen capture, reading aloud, reopening, the password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFileJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the device with a mail app that takes PDFs and pictures */
	static Application deviceWithMailApp() throws Exception {
		Application app = StartApp.device();
		HomeRun.addSendApp(app, new ComponentName("org.example.mail", "org.example.mail.ComposeActivity"), "*/*");
		return app;
	}

	/** picks the mail app in the app's share list and returns what it was handed */
	static Intent pickMailApp(Reader r) throws Exception {
		ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(com.readdle.PDFExpert5.R.id.fm_share_listview);
		assertNotNull("the share list is shown", apps);
		int row = 0;
		while (!"org.example.mail".equals(((android.content.pm.ActivityInfo) apps.getItemAtPosition(row)).packageName))
			row++;
		apps.performItemClick(apps.getChildAt(row), row, apps.getItemIdAtPosition(row));
		StartApp.settle();
		Intent sent = shadowOf(r.app).getNextStartedActivity();
		while (sent != null && !Intent.ACTION_SEND.equals(sent.getAction()))
			sent = shadowOf(r.app).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals("org.example.mail", sent.getComponent().getPackageName());
		return sent;
	}

	static byte[] read(Application app, Uri uri) throws Exception {
		return WifiTransferTest.read(app.getContentResolver().openInputStream(uri));
	}

	@Test
	public void sharingHandsTheFileToTheChosenApp() throws Exception {
		File pdf = TestPdfs.book(tmp.newFile("book.pdf"), 2);
		Reader r = Reader.open(deviceWithMailApp(), pdf);
		r.menu("Share");
		r.tap("Send the PDF");
		Intent sent = pickMailApp(r);
		assertEquals("application/pdf", sent.getType());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(pdf.toPath()), read(r.app, stream)));
	}

	@Test
	public void aSaveThatFailsLeavesTheChangesUnsaved() throws Exception {
		// a name of 250 characters: the engine writes the new file beside it under a longer name,
		// which the file system refuses
		char[] name = new char[246];
		Arrays.fill(name, 'b');
		File pdf = TestPdfs.text(tmp.newFile(new String(name) + ".pdf"), "Hello");
		Reader r = Reader.open(deviceWithMailApp(), pdf);
		// "Hello" highlighted, then the document sent, which saves it first
		ReaderDriver.longPress(0, 90, 708);
		ReaderDriver.click(r.controller().getHost().getPropertyBarHelper().getContentView(), "Highlight");
		SecurityRun.answer("OK", "Tester");
		assertTrue(r.docView().getDocument().isModified());
		r.menu("Share");
		r.tap("Send the PDF");
		AccountUi.waitFor("the share list", () -> ShadowDialog.getLatestDialog().findViewById(com.readdle.PDFExpert5.R.id.fm_share_listview) != null);
		assertTrue(r.docView().getDocument().isModified());
	}

	@Test
	public void screenCaptureOfTheWholeAreaIsSharedAsAPicture() throws Exception {
		Reader r = Reader.open(deviceWithMailApp(), TestPdfs.book(tmp.newFile("book.pdf"), 2));
		r.menu("Screen capture");
		r.tap(r.activity.findViewById(com.readdle.PDFExpert5.R.id.read_screen_capture_fullscreen));
		SystemClock.sleep(600);
		r.tap(r.activity.findViewById(com.readdle.PDFExpert5.R.id.read_screen_capture_share));
		Intent sent = pickMailApp(r);
		// the picture is written to the Image folder of the storage and handed over by its name
		File[] images = new File(android.os.Environment.getExternalStorageDirectory(), "Image").listFiles();
		assertEquals(1, images.length);
		assertEquals(images[0].getName(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
		byte[] jpeg = java.nio.file.Files.readAllBytes(images[0].toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull(picture);
		// the top of the first page: white paper with its black text
		assertTrue(Reader.count(picture, 0xffffff) > 100);
		assertTrue(Reader.count(picture, 0x000000) > 10);
	}

	@Test
	public void aSecondScreenCaptureSavesNothingBeforeASelection() throws Exception {
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 2));
		r.menu("Screen capture");
		r.tap(r.activity.findViewById(com.readdle.PDFExpert5.R.id.read_screen_capture_fullscreen));
		SystemClock.sleep(600);
		r.tap(r.activity.findViewById(com.readdle.PDFExpert5.R.id.read_screen_capture_save));
		File images = new File(android.os.Environment.getExternalStorageDirectory(), "Image");
		assertEquals(1, images.listFiles().length);
		// a new capture: save before any area is chosen keeps the capture open and saves nothing
		SystemClock.sleep(600);
		r.menu("Screen capture");
		SystemClock.sleep(600);
		r.tap(r.activity.findViewById(com.readdle.PDFExpert5.R.id.read_screen_capture_save));
		assertEquals(1, images.listFiles().length);
		assertNotNull(r.activity.findViewById(com.readdle.PDFExpert5.R.id.read_screen_capture_save));
	}

	@Test
	public void readAloudSpeaksThePageText() throws Exception {
		// the device's speech engine has an English voice
		ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 2));
		r.tap("View");
		r.tap("Read aloud");
		assertEquals(8, r.controller().getReadMode());
		// the speech engine reports that it is ready, as a device's does (Robolectric's never calls
		// back); the start button is greyed out until then
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		StartApp.settle();
		// the start button in the middle of the read-aloud bar
		r.tap(Reader.barWith(r.activity.getWindow().getDecorView(), 7).getChildAt(2));
		StartApp.settle();
		// the lines of the page one after another, then on to the next page
		java.util.List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		assertEquals(Arrays.asList("Page 1", "Chapter 1 apple", "Page 2"), spoken.subList(0, 3));
	}

	@Test
	public void stopWhilePausedEndsReadingAloud() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
		Reader r = Reader.open(TestPdfs.book(tmp.newFile("book.pdf"), 2));
		r.tap("View");
		r.tap("Read aloud");
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		StartApp.settle();
		android.view.ViewGroup bar = Reader.barWith(r.activity.getWindow().getDecorView(), 7);
		// start, then pause while the first line is still being spoken (Robolectric's engine ends
		// each line as soon as the main looper runs)
		bar.getChildAt(2).performClick();
		bar.getChildAt(2).performClick();
		assertTrue(bar.getChildAt(3).isEnabled());
		// stop: reading ends, its buttons grey out
		r.tap(bar.getChildAt(3));
		assertFalse(bar.getChildAt(3).isEnabled());
		assertFalse(bar.getChildAt(5).isEnabled());
	}

	@Test
	public void theLastDocumentReopensAtItsPage() throws Exception {
		File pdf = TestPdfs.book(tmp.newFile("book.pdf"), 5);
		Reader r = Reader.open(pdf);
		ReaderPanelsTest.goTo(r, 4);
		// the user touches the page: the document counts as read
		View pages = (View) r.docView();
		long t = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		StartApp.settle();
		r.activity.onBackPressed();
		StartApp.settle();

		// the app started again from the launcher goes on to the document, at page 4
		Activity front = StartApp.launch(r.app, r.app.getPackageManager().getLaunchIntentForPackage(r.app.getPackageName()));
		r.activity = front;
		r.waitForDocument();
		assertEquals(pdf.getCanonicalPath(), new File(r.docView().getDocument().getFileDescriptor().displayName).getCanonicalPath());
		assertEquals(3, r.docView().getCurrentPage());
	}

	@Test
	public void passwordDialogRefusesAWrongPasswordAndOpensWithTheRightOne() throws Exception {
		Application app = StartApp.device();
		File pdf = TestPdfs.locked(tmp.newFile("locked.pdf"), 3, "secret");
		Reader r = new Reader(app);
		r.activity = StartApp.launch(app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
		for (int i = 0; i < 5 && r.find("Enter the password of the document") == null; i++)
			StartApp.settle();
		assertNotNull(r.find("Enter the password of the document"));
		assertNull(r.docView().getDocument());

		password(r, "guess");
		assertNotNull(r.find("Wrong password, try again"));
		assertNull(r.docView().getDocument());

		password(r, "secret");
		r.waitForDocument();
		assertEquals(3, r.docView().getDocument().getPageCount());
		assertNull(r.find("Wrong password, try again"));
	}

	static void password(Reader r, String text) throws Exception {
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(com.readdle.PDFExpert5.R.id.dlg_common_input)).setText(text);
		r.tap(dialog.findViewById(com.readdle.PDFExpert5.R.id.dlg_common_ok));
		for (int i = 0; i < 3; i++)
			StartApp.settle();
	}
}
