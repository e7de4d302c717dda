package com.ralderia.annot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.config.ToolbarIds;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The rules the tools keep: what makes no annotation, what is refused, what waits behind a gate. */
@RunWith(RobolectricTestRunner.class)
public class AnnotRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int saved(File pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getPage(0).getAnnotations().size();
		}
	}

	@Test
	public void typewriterWithoutTextMakesNoAnnotation() throws Exception {
		File pdf = AnnotUi.textPdf(tmp.newFile("t.pdf"));
		AnnotUi.open(pdf);
		AnnotUi.editMode();
		AnnotUi.tool(ToolbarIds.ACTION_ID_139);
		AnnotUi.tap(300, 300);
		AnnotUi.done();
		assertEquals(0, AnnotUi.page(0).getAnnotCount());
		assertFalse(AnnotUi.docView().getDocument().isModified());
	}

	@Test
	public void documentThatForbidsAnnotationsTakesNone() throws Exception {
		File pdf = AnnotUi.textPdf(tmp.newFile("locked.pdf"));
		try (PDDocument doc = PDDocument.load(pdf)) {
			// the file's owner allows nothing to other readers
			AccessPermission ap = new AccessPermission(0);
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "", ap);
			policy.setEncryptionKeyLength(128);
			doc.protect(policy);
			doc.save(pdf);
		}
		AnnotUi.open(pdf);
		assertFalse(AnnotUi.docView().getDocument().canAddAnnot());
		// the ink button is greyed out: a tap on it does nothing
		assertFalse(AnnotUi.item(AnnotUi.frame().getTopToolbar(), ToolbarIds.ACTION_ID_141).getContentView().isEnabled());
		AnnotUi.drag(new float[] {100, 400}, new float[] {200, 300});
		assertEquals(0, AnnotUi.page(0).getAnnotCount());
		assertFalse(AnnotUi.docView().getDocument().isModified());
	}

	@Test
	public void mediaClipIsNotWrittenWithoutRoomOnTheStorage() throws Exception {
		AnnotUi.open(new AnnotPdf().screen("video", "clip.mp4", "a movie".getBytes("UTF-8")).save(tmp.newFile("v.pdf")));
		// the storage is full
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
		AnnotUi.tap(350, 340);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Acme/MMTmp/video/clip.mp4").exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void firstAttachmentIconStaysChosenWhenTheModuleLoadsAgain() throws Exception {
		AnnotUi.open(AnnotUi.textPdf(tmp.newFile("t.pdf")));
		AppModule module = AppCore.getInstance().findModule("FileAttachmentAnnot");
		module.unloadModule();
		// the first icon of the list was chosen and saved
		AnnotationUtil.setAnnotInt2("FileAttachment", "FlagType", 0);
		module.loadModule();
		module.unloadModule();
		assertEquals(0, AnnotationUtil.getAnnotInt("FileAttachment", "FlagType", -1));
		module.loadModule();
	}
}
