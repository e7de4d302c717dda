/*
 * Builds a one-page PDF with PDFBox, edits it in the reader, then reads the saved file back with
 * PDFBox. Long presses and taps at page points bring up the property bar menu, and text is typed
 * through the first EditText in the window. Each camera request is answered by writing a
 * one-colour PNG to the capture path and returning RESULT_OK. Once the reader closes, the test
 * extracts the text and renders the page, then reads colours at page points through colourAt. The
 * menu view is fetched once, and every later step reads its items again from that same view.
 */
package com.ralderia.module.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.module.ReaderDriver;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Page editing from the start: text and images of a page changed, text, an image and media put in, and the file saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageEditTest {

	/**
	 * Holds page.pdf and is deleted after the test, so each run starts from a fresh file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** "Hello world" at the top of the page, a red square below it */
	static File page(File file) throws Exception {
		// A LETTER page is 612 by 792 points. The text baseline sits at (72, 700) in 24 pt type,
		// so the later tap at (130, 708) lands inside the words.
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage(PDRectangle.LETTER);
		doc.addPage(page);
		BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 40);
		g.dispose();
		PDPageContentStream cs = new PDPageContentStream(doc, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 24);
		cs.newLineAtOffset(72, 700);
		cs.showText("Hello world");
		cs.endText();
		// The 40x40 red bitmap is scaled into a 100x100 box whose lower-left corner is (300, 400),
		// so page point (350, 450) is its centre.
		cs.drawImage(LosslessFactory.createFromImage(doc, red), 300, 400, 100, 100);
		// The content stream has to be closed before save, or its drawing operators are not in the
		// page when the document is written.
		cs.close();
		doc.save(file);
		doc.close();
		return file;
	}

	@Test
	public void editTextAndImagesInsertAndSave() throws Exception {
		// Each ReaderDriver starts the app afresh; reader.reader is the activity that shows the
		// document.
		ReaderDriver reader = new ReaderDriver();
		File file = page(tmp.newFile("page.pdf"));
		reader.open(file);
		// The window's decor view is the root that input() searches for the editor's EditText.
		View root = reader.reader.getWindow().getDecorView();
		// The property bar's content view is fetched once here and read again after every press,
		// because each step refills the same view with its own items.
		View menu = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView();

		// a long press on the page offers to add text there; the keyboard types it
		ReaderDriver.longPress(0, 300, 250);
		// The point (300, 250) lies between the text and the image, so the menu offers only
		// insertions.
		assertEquals(Arrays.asList("Note", "Signature", "Text", "Image"), HomeRun.texts(menu));
		ReaderDriver.click(menu, "Text");
		input(root).setText("New note");
		ReaderDriver.settle();
		// Back ends text entry before the next tap, so that tap reaches the page and not the open
		// editor.
		reader.back();

		// a tap on the page's text, then edit: the keyboard gets the text to change
		ReaderDriver.tap(0, 130, 708);
		assertEquals(Arrays.asList("Edit", "Copy", "Select all", "Delete"), HomeRun.texts(menu));
		ReaderDriver.click(menu, "Edit");
		// The editor starts with the tapped text, which shows that the tap picked the whole "Hello
		// world" line.
		assertEquals("Hello world", input(root).getText().toString());
		input(root).setText("Goodbye world");
		ReaderDriver.settle();
		reader.back();

		// a tap on the image, then replace it with a photo
		ReaderDriver.tap(0, 350, 450);
		assertEquals(Arrays.asList("Rotate", "Replace", "Export", "Delete"), HomeRun.texts(menu));
		ReaderDriver.click(menu, "Replace");
		assertEquals(Arrays.asList("Gallery", "Camera"), HomeRun.texts(menu));
		ReaderDriver.click(menu, "Camera");
		// The blue photo answers the Replace request, so it takes the red square's place.
		photo(reader, Color.BLUE);

		// a long press on the page offers to add an image there, from the camera
		ReaderDriver.longPress(0, 300, 150);
		ReaderDriver.click(menu, "Image");
		ReaderDriver.click(menu, "Camera");
		photo(reader, Color.GREEN);
		// Three backs leave the image mode and close the reader. The assertions below read the
		// file from disk, so they check what was saved on closing.
		reader.back();
		reader.back();
		reader.back();

		PDDocument saved = PDDocument.load(file);
		String text = new PDFTextStripper().getText(saved);
		// The text comes out in content order: the edited line first, then the inserted note.
		assertEquals("Goodbye world\nNew note\n", text);
		// Page 0 is rendered at scale 1, that is 72 dpi, so one pixel is one point and the image
		// is 612x792.
		BufferedImage shown = new PDFRenderer(saved).renderImage(0);
		// the red square replaced by the blue photo, the green photo where the page was pressed
		assertEquals(0x0000FF, colourAt(shown, 350, 450));
		// The green photo is placed at the long-pressed point (300, 150).
		assertEquals(0x00FF00, colourAt(shown, 300, 150));
		saved.close();
	}

	static EditText input(View root) {
		// Returns the first EditText under root; if there is none, get(0) throws and the test
		// fails at this step.
		return ReaderDriver.find(root, EditText.class).get(0);
	}

	/** the camera takes a photo of one colour: the picture is written where the app asked, and the app told */
	static void photo(ReaderDriver reader, Color colour) throws Exception {
		// Takes the request the app started last. The test fails here if the app has not asked for
		// a result.
		ShadowActivity.IntentForResult asked = shadowOf(reader.reader).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		BufferedImage picture = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 60, 40);
		g.dispose();
		// The result carries no data, so the app can only find the picture at CAPTURE_IMAGE_PATH;
		// the file must be written before the result is sent.
		ImageIO.write(picture, "png", new File(EditTxtImgTool.CAPTURE_IMAGE_PATH));
		// Robolectric matches the result to the pending request by its intent, which hands
		// RESULT_OK to the app's result handler.
		shadowOf(reader.reader).receiveResult(asked.intent, Activity.RESULT_OK, null);
		// Lets the app load the picture and place it before the caller goes on.
		ReaderDriver.settle();
	}

	/** the colour shown at a page point (72 dpi rendering) */
	static int colourAt(BufferedImage page, int x, int y) {
		// PDF y counts up from the bottom and image rows count down from the top. For y = 450 on a
		// 792-high render the row is 342. The mask drops the alpha byte, so results compare with
		// plain 0xRRGGBB. A y of 0 would give row 792, which is outside the image.
		return page.getRGB(x, page.getHeight() - y) & 0xFFFFFF;
	}
}
