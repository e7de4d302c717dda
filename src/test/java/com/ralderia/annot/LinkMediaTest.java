package com.ralderia.annot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Links followed with a tap; audio and video annotations added from the reader's buttons. */
@RunWith(RobolectricTestRunner.class)
public class LinkMediaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** three pages; on the first, a link to the third page and a link to a web address */
	private File links() throws Exception {
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 3; i++)
			doc.addPage(new PDPage());
		PDAnnotationLink toPage = new PDAnnotationLink();
		toPage.setRectangle(new PDRectangle(72, 600, 200, 40));
		PDPageXYZDestination dest = new PDPageXYZDestination();
		dest.setPage(doc.getPage(2));
		dest.setTop(700);
		toPage.setDestination(dest);
		PDAnnotationLink toWeb = new PDAnnotationLink();
		toWeb.setRectangle(new PDRectangle(72, 400, 200, 40));
		PDActionURI uri = new PDActionURI();
		uri.setURI("https://example.org/page");
		toWeb.setAction(uri);
		List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
		annots.add(toPage);
		annots.add(toWeb);
		File file = tmp.newFile("links.pdf");
		doc.save(file);
		doc.close();
		return file;
	}

	@Test
	public void linkGoesToItsPage() throws Exception {
		AnnotUi.open(links());
		assertEquals(0, AnnotUi.docView().getCurrentPage());
		AnnotUi.tap(150, 620);
		assertEquals(2, AnnotUi.docView().getCurrentPage());
	}

	@Test
	public void linkOpensItsWebAddress() throws Exception {
		AnnotUi.open(links());
		AnnotUi.tap(150, 420);
		// the reader asks before it leaves for the browser
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(AnnotUi.texts(dialog).toString(), AnnotUi.texts(dialog).toString().contains("https://example.org/page"));
		assertTrue(AnnotUi.click(dialog, "OK"));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(browser);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/page", browser.getDataString());
	}

	@Test
	public void videoAnnotationPlaysItsEmbeddedClip() throws Exception {
		byte[] clip = "not really a movie".getBytes("UTF-8");
		AnnotUi.open(new AnnotPdf().screen("video", "clip.mp4", clip).save(tmp.newFile("v.pdf")));
		assertEquals("clip.mp4", ((com.ralderia.annot.multimedia.MM_Annot) AnnotUi.page(0).getAnnot("video")).getFileName());
		AnnotUi.tap(350, 340);
		// the engine writes the clip out and the player opens it
		Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(player);
		assertEquals("com.ralderia.annot.multimedia.PlayActivity", player.getComponent().getClassName());
		File played = new File(player.getStringExtra("Path"));
		assertEquals("clip.mp4", played.getName());
		assertEquals("not really a movie", new String(java.nio.file.Files.readAllBytes(played.toPath()), "UTF-8"));
	}

	@Test
	public void audioAnnotationPlaysInTheReadersPlayer() throws Exception {
		final List<ShadowMediaPlayer> players = new java.util.ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// the device's decoder knows every clip: five seconds long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		AnnotUi.open(new AnnotPdf().screen("voice", "voice.mp3", "spoken words".getBytes("UTF-8")).save(tmp.newFile("a.pdf")));
		AnnotUi.tap(350, 340);
		// the clip is written out and the in-app player plays it
		File clip = new File(android.os.Environment.getExternalStorageDirectory(), "Acme/MMTmp/voice/voice.mp3");
		assertEquals("spoken words", new String(java.nio.file.Files.readAllBytes(clip.toPath()), "UTF-8"));
		ShadowMediaPlayer playing = null;
		for (ShadowMediaPlayer p : players)
			if (p.getState() == ShadowMediaPlayer.State.STARTED)
				playing = p;
		assertNotNull(playing);
		assertEquals(DataSource.toDataSource(clip.getPath()), playing.getDataSource());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void audioAlreadyOnTheDeviceLeavesNoWaitingDialog() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		AnnotUi.open(new AnnotPdf().screen("voice", "voice.mp3", "spoken words".getBytes("UTF-8")).save(tmp.newFile("a.pdf")));
		// the clip was recorded on this device: the annotation knows its file
		File local = tmp.newFile("voice.mp3");
		((com.ralderia.annot.multimedia.MM_Annot) AnnotUi.page(0).getAnnot("voice")).setPath(local.getPath());
		AnnotUi.tap(350, 340);
		// the dialog shown while a clip is written out is gone, so the reader takes taps again
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}
}
