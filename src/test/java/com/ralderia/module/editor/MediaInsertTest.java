/*
 * Places audio and video on a page through the editor's buttons and checks each as a Screen
 * annotation in the saved PDF. Each test opens a page in the reader, starts editing with edit(),
 * picks the media tool (audioAt taps a point, videoBox draws a box) and then chooses a source from
 * the property bar menu: a file written to the Zaltero folder, the microphone, or the camera.
 * leave() backs out three times so the reader saves, then reloads the file, whose annotations give
 * the subtype, the source file's name as contents, and the rectangle. The camera test registers
 * Robolectric camera and camcorder shadows before the reader is made.
 */
package com.ralderia.module.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.module.ReaderDriver;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Audio and video put on a page from the editor's buttons, from files the device has. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaInsertTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** opens file and starts editing from a long press on the page; gives the property bar's menu */
	private static View edit(ReaderDriver reader, File file) throws Exception {
		reader.open(file);
		View menu = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView();
		ReaderDriver.longPress(0, 300, 250);
		ReaderDriver.click(menu, "Image");
		return menu;
	}

	/** the audio button; the first comment asks for the author's name; a tap on the page places it */
	private static void audioAt(View root) throws Exception {
		ReaderDriver.clickImage(root, R.drawable._60500_edit_btn_audio);
		// The name dialog is accepted as it comes, so the audio tool goes on to wait for its tap.
		ReaderDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
		// Tap at (200, 300) on page 0; the saved audio box is later expected to contain (210,
		// 290), so it is placed around the tap.
		ReaderDriver.tap(0, 200, 300);
	}

	/** the video button, then a box drawn on the page */
	private static void videoBox(View root) throws Exception {
		ReaderDriver.clickImage(root, R.drawable._60500_edit_btn_video);
		// Drag from (300, 600) to (400, 500); the saved box is later expected to contain (350,
		// 550), its middle, and not (420, 550), beyond its right edge.
		ReaderDriver.drag(0, 300, 600, 400, 500);
	}

	/** backs out of the editor and the reader, which saves, and loads the saved file */
	private static PDDocument leave(ReaderDriver reader, File file) throws Exception {
		// Three Backs leave the editor and then the reader, which writes the file; loading before
		// this would read the unsaved page.
		reader.back();
		reader.back();
		reader.back();
		return PDDocument.load(file);
	}

	@Test
	public void insertAudioAndVideo() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = PageEditTest.page(tmp.newFile("page.pdf"));
		File folder = new File(Environment.getExternalStorageDirectory(), "Zaltero");
		folder.mkdirs();
		// Only the names and extensions of these files matter: the pickers list them and the
		// annotation contents repeat the name.
		Files.write(new File(folder, "tune.mp3").toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
		Files.write(new File(folder, "clip.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		View menu = edit(reader, file);
		// The media buttons live in the reader window's decor view, not in the property bar menu,
		// so both roots are kept.
		View root = reader.reader.getWindow().getDecorView();

		// audio: its button, the first comment asks for the author's name; a tap places it, from a file
		audioAt(root);
		ReaderDriver.click(menu, "Audio file");
		View pick = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ReaderDriver.tick(pick, "tune.mp3");
		ReaderDriver.click(pick, "OK");

		// video: its button, a box drawn on the page, from a local file
		videoBox(root);
		ReaderDriver.click(menu, "Video file");
		pick = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ReaderDriver.click(pick, "Local files");
		ReaderDriver.tick(pick, "clip.mp4");
		ReaderDriver.click(pick, "OK");

		PDDocument saved = leave(reader, file);
		List<PDAnnotation> annots = saved.getPage(0).getAnnotations();
		// Annotations come back in the order they were put in: audio at index 0, video at index 1.
		assertEquals(2, annots.size());
		// each where it was put: the audio's box from the tap, the video's the box drawn
		assertEquals("Screen", annots.get(0).getSubtype());
		assertEquals("tune.mp3", annots.get(0).getContents());
		assertTrue(annots.get(0).getRectangle().contains(210, 290));
		assertEquals("Screen", annots.get(1).getSubtype());
		assertEquals("clip.mp4", annots.get(1).getContents());
		assertTrue(annots.get(1).getRectangle().contains(350, 550));
		assertFalse(annots.get(1).getRectangle().contains(420, 550));
		saved.close();
	}

	@Test
	public void theAudioPickerTakesOneFileAndOkWaitsWhileNoneIsTicked() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = PageEditTest.page(tmp.newFile("page.pdf"));
		File folder = new File(Environment.getExternalStorageDirectory(), "Zaltero");
		folder.mkdirs();
		Files.write(new File(folder, "one.mp3").toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
		Files.write(new File(folder, "two.mp3").toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
		View menu = edit(reader, file);
		audioAt(reader.reader.getWindow().getDecorView());
		ReaderDriver.click(menu, "Audio file");

		// ticking two.mp3 takes the tick from one.mp3; unticking two.mp3 leaves none ticked
		View pick = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ReaderDriver.tick(pick, "one.mp3");
		ReaderDriver.tick(pick, "two.mp3");
		ReaderDriver.tick(pick, "two.mp3");
		View ok = ReaderDriver.findText(pick, "OK");
		// The label is a text view; the real button is the nearest ancestor with a click listener,
		// found by walking up parents.
		while (!ok.hasOnClickListeners())
			ok = (View) ok.getParent();
		// With no file ticked the OK button is disabled, so it cannot be confirmed empty.
		assertFalse(ok.isEnabled());
	}

	@Test
	public void recordAudioFromTheMicrophone() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = PageEditTest.page(tmp.newFile("page.pdf"));
		View menu = edit(reader, file);
		View root = reader.reader.getWindow().getDecorView();
		audioAt(root);
		// record: a tap on the panel starts, the microphone fills the file, a second tap stops and puts it in
		ReaderDriver.click(menu, "Record");
		// The prompt's parent is the panel whose clicks start and stop recording.
		View panel = (View) ReaderDriver.findText(root, "Tap to start recording").getParent();
		panel.performClick();
		ReaderDriver.settle();
		// The test writes the recording itself, between start and stop, at the path AudioRecorder
		// reports.
		Files.write(new File(AudioRecorder.getInstance().getFilePath()).toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
		panel.performClick();
		ReaderDriver.settle();
		// The panel hides once the second tap has put the recording in.
		assertFalse(panel.isShown());

		PDDocument saved = leave(reader, file);
		List<PDAnnotation> annots = saved.getPage(0).getAnnotations();
		assertEquals(1, annots.size());
		assertEquals("Screen", annots.get(0).getSubtype());
		// The contents hold only the file name of the recorder's path, not the full path.
		assertEquals(new File(AudioRecorder.getInstance().getFilePath()).getName(), annots.get(0).getContents());
		assertTrue(annots.get(0).getRectangle().contains(210, 290));
		saved.close();
	}

	@Test
	public void recordVideoWithTheCamera() throws Exception {
		// the device has a back camera that records 480p
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 is a back camera, and the profile added for it at 480P records 640 by 480; both
		// are set before the ReaderDriver is made, so the recorder finds them.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
				ShadowCamcorderProfile.createProfile(30, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1, CamcorderProfile.QUALITY_480P));
		ReaderDriver reader = new ReaderDriver();
		File file = PageEditTest.page(tmp.newFile("page.pdf"));
		View menu = edit(reader, file);
		View root = reader.reader.getWindow().getDecorView();
		videoBox(root);
		ReaderDriver.click(menu, "Camera");

		// the recorder screen: start, the camera fills the file, stop, done
		ShadowActivity.IntentForResult asked = shadowOf(reader.reader).getNextStartedActivityForResult();
		// The recorder screen is built from the intent the reader recorded and brought through
		// setup by Robolectric.
		Activity camera = Robolectric.buildActivity(EDIT_RecordVideoAct.class, asked.intent).setup().get();
		camera.findViewById(R.id.recordvideo_start).performClick();
		// testRecord.mp4 in the app's temp folder is the file the recorder finishes with; the test
		// fills it between the two start clicks.
		File clip = new File(AppCore.getInstance().getStorageHelper().getTempDir(), "testRecord.mp4");
		Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		// The second click on the same button stops recording; done then finishes the screen with
		// its result.
		camera.findViewById(R.id.recordvideo_start).performClick();
		camera.findViewById(R.id.recordvideo_done).performClick();
		assertTrue(camera.isFinishing());
		// The camera screen's result code and data are handed back to the reader, so the video box
		// takes the recorded file.
		shadowOf(reader.reader).receiveResult(asked.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		ReaderDriver.settle();

		PDDocument saved = leave(reader, file);
		List<PDAnnotation> annots = saved.getPage(0).getAnnotations();
		assertEquals(1, annots.size());
		assertEquals("Screen", annots.get(0).getSubtype());
		assertEquals("testRecord.mp4", annots.get(0).getContents());
		assertTrue(annots.get(0).getRectangle().contains(350, 550));
		saved.close();
	}

	@Test
	public void videoBoxOnTheNextPage() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		// TestPdfs.pages writes a two-page file, so a box can be drawn on the second page.
		File file = com.ralderia.read.TestPdfs.pages(tmp.newFile("pages.pdf"), 2);
		File folder = new File(Environment.getExternalStorageDirectory(), "Zaltero");
		folder.mkdirs();
		Files.write(new File(folder, "clip.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		reader.open(file);
		// the page is pushed up until the top of the second page shows under the first
		ReaderDriver.drag(0, 300, 100, 300, 300);
		View menu = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView();
		ReaderDriver.longPress(0, 300, 250);
		ReaderDriver.click(menu, "Image");
		// a box drawn on the second page while the first is the current one
		ReaderDriver.clickImage(reader.reader.getWindow().getDecorView(), R.drawable._60500_edit_btn_video);
		// Drawn on page 1 from (300, 770) to (400, 720); the saved box is expected to contain
		// (350, 745), its middle.
		ReaderDriver.drag(1, 300, 770, 400, 720);
		// Drawing on the second page leaves page 0 current; the annotation must still go where the
		// box was drawn.
		assertEquals(0, ReaderDriver.docView().getCurrentPage());
		ReaderDriver.click(menu, "Video file");
		View pick = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ReaderDriver.click(pick, "Local files");
		ReaderDriver.tick(pick, "clip.mp4");
		ReaderDriver.click(pick, "OK");

		PDDocument saved = leave(reader, file);
		// Nothing lands on page 0, so the annotation follows the page the box was drawn on, not
		// the current page.
		assertTrue(saved.getPage(0).getAnnotations().isEmpty());
		List<PDAnnotation> annots = saved.getPage(1).getAnnotations();
		assertEquals(1, annots.size());
		assertEquals("clip.mp4", annots.get(0).getContents());
		assertTrue(annots.get(0).getRectangle().contains(350, 745));
		saved.close();
	}
}
