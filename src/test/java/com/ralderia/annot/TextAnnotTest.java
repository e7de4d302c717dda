package com.ralderia.annot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;

import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.module.ReaderDriver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Note, typewriter, callout, stamp, insert and replace text, and file attachment, placed with their tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextAnnotTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File pdf;
	private Activity reader;

	private void start() throws Exception {
		reader = AnnotUi.open(pdf = AnnotUi.textPdf(tmp.newFile("t.pdf")));
		AnnotUi.editMode();
	}

	/** a tool of the tool set, then a tap on the page at (x, y) */
	private void tapWith(int tool, float x, float y) throws Exception {
		start();
		AnnotUi.tool(tool);
		AnnotUi.tap(x, y);
	}

	/** the reader left, which saves the document, and the file as saved */
	private PDDocument save() throws Exception {
		ReaderDriver.leave(reader);
		return PDDocument.load(pdf);
	}

	private List<PDAnnotation> saved(PDDocument doc, int count) throws Exception {
		List<PDAnnotation> annots = doc.getPage(0).getAnnotations();
		assertEquals(count, annots.size());
		for (PDAnnotation a : annots) {
			assertEquals("Tester", ((PDAnnotationMarkup) a).getTitlePopup());
			assertNotNull(a.getNormalAppearanceStream());
		}
		return annots;
	}

	@Test
	public void note() throws Exception {
		tapWith(ToolbarIds.ACTION_ID_133, 300, 300);
		// the note asks for its comment
		Dialog d = ShadowDialog.getLatestDialog();
		AnnotUi.findEdit(d.getWindow().getDecorView()).setText("Look here");
		AnnotUi.click(d.getWindow().getDecorView(), "OK");
		try (PDDocument doc = save()) {
			PDAnnotationText note = (PDAnnotationText) saved(doc, 1).get(0);
			assertEquals("Look here", note.getContents());
			assertEquals("Comment", note.getName());
			assertEquals(300, note.getRectangle().getLowerLeftX(), 1);
			assertEquals(300, note.getRectangle().getUpperRightY(), 1);
		}
	}

	/** the comment popup of a new note open when Android makes the reader again, as after a change of a system setting */
	@Test
	public void notePopupClosesWhenTheReaderIsMadeAgain() throws Exception {
		tapWith(ToolbarIds.ACTION_ID_133, 300, 300);
		reader.recreate();
		AnnotUi.settle();
		// the popup, made again by Android without the note it writes to, closes instead of crashing
		android.support.v4.app.FragmentActivity again = (android.support.v4.app.FragmentActivity) AnnotUi.frame().getActivity();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("CommentsFragment"));
	}

	@Test
	public void typewriter() throws Exception {
		tapWith(ToolbarIds.ACTION_ID_139, 300, 300);
		AnnotUi.type("Typed words");
		AnnotUi.done();
		try (PDDocument doc = save()) {
			PDAnnotationMarkup tw = (PDAnnotationMarkup) saved(doc, 1).get(0);
			assertEquals("FreeText", tw.getSubtype());
			assertEquals("FreeTextTypeWriter", tw.getIntent());
			assertEquals("Typed words", tw.getContents());
			assertTrue(tw.getDefaultAppearance(), tw.getDefaultAppearance().matches("/\\w+ \\d+ Tf .* rg"));
			// the box starts at the tap and is as wide as the text
			assertEquals(300, tw.getRectangle().getLowerLeftX(), 1);
			assertTrue(tw.getRectangle().getWidth() > 50);
		}
	}

	@Test
	public void callout() throws Exception {
		start();
		AnnotUi.tool(ToolbarIds.ACTION_ID_139);
		AnnotUi.more("Callout");
		AnnotUi.tap(300, 300);
		AnnotUi.type("Called out");
		AnnotUi.done();
		try (PDDocument doc = save()) {
			PDAnnotationMarkup co = (PDAnnotationMarkup) saved(doc, 1).get(0);
			assertEquals("FreeTextCallout", co.getIntent());
			assertEquals("Called out", co.getContents());
			// the leader line starts where the page was tapped
			float[] cl = co.getCallout();
			assertEquals(6, cl.length);
			assertEquals(300, cl[0], 1);
			assertEquals(300, cl[1], 1);
			assertEquals(4, co.getRectDifferences().length);
			assertTrue(co.getDefaultAppearance().contains(" Tf "));
		}
	}

	@Test
	public void stamp() throws Exception {
		tapWith(ToolbarIds.ACTION_ID_145, 300, 300);
		try (PDDocument doc = save()) {
			PDAnnotationRubberStamp stamp = (PDAnnotationRubberStamp) saved(doc, 1).get(0);
			assertEquals("Approved", stamp.getName());
			assertTrue(stamp.getRectangle().contains(300, 300));
		}
	}

	@Test
	public void insertText() throws Exception {
		tapWith(ToolbarIds.ACTION_ID_143, 140, 605);
		try (PDDocument doc = save()) {
			PDAnnotationMarkup caret = (PDAnnotationMarkup) saved(doc, 1).get(0);
			assertEquals("Caret", caret.getSubtype());
			assertEquals("Insert", caret.getIntent());
			// after the character tapped, on the line of text
			assertTrue(caret.getRectangle().getLowerLeftX() > 130);
			assertTrue(caret.getRectangle().getUpperRightY() > 600 && caret.getRectangle().getLowerLeftY() < 600);
		}
	}

	@Test
	public void replaceText() throws Exception {
		start();
		AnnotUi.tool(ToolbarIds.ACTION_ID_149);
		AnnotUi.drag(new float[] {75, 605}, new float[] {110, 605}, new float[] {140, 605});
		try (PDDocument doc = save()) {
			List<PDAnnotation> annots = saved(doc, 2);
			PDAnnotationMarkup caret = (PDAnnotationMarkup) annots.get(0);
			PDAnnotationTextMarkup strike = (PDAnnotationTextMarkup) annots.get(1);
			assertEquals("Replace", caret.getIntent());
			// the struck out words are grouped with the caret
			assertEquals("StrikeOut", strike.getSubtype());
			assertEquals("Group", strike.getReplyType());
			assertEquals(caret.getAnnotationName(), strike.getInReplyTo().getAnnotationName());
			assertTrue(strike.getContents().startsWith("Hello"));
		}
	}

	@Test
	public void fileAttachment() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		Files.write(new File(sd, "notes.txt").toPath(), "attached words".getBytes("UTF-8"));
		start();
		AnnotUi.tool(ToolbarIds.ACTION_ID_139);
		AnnotUi.more("File attachment");
		AnnotUi.tap(300, 300);
		// the file picker: check the file, then OK
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(AnnotUi.click(picker, "notes.txt"));
		assertTrue(AnnotUi.click(picker, "OK"));
		try (PDDocument doc = save()) {
			PDAnnotationFileAttachment fa = (PDAnnotationFileAttachment) saved(doc, 1).get(0);
			assertEquals("PushPin", fa.getAttachmentName());
			PDComplexFileSpecification fs = (PDComplexFileSpecification) fa.getFile();
			assertEquals("notes.txt", fs.getFileUnicode());
			assertArrayEquals("attached words".getBytes("UTF-8"), fs.getEmbeddedFile().toByteArray());
		}
	}

	/** the List panel at its attachments' tab, and the list there */
	private android.widget.ListView attachments() throws Exception {
		assertTrue(AnnotUi.click(AnnotUi.frame().getRootLayout(), "List"));
		com.ralderia.view.panel.PanelManager panels = panels();
		android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) panels.getContentView()).getChildAt(1);
		for (int i = 0; i < panels.getPanelCount(); i++)
			if (panels.getPanelAt(i).getType() == 4)
				AnnotUi.tap(tabs.getChildAt(i));
		return (android.widget.ListView) com.ralderia.read.Reader.findInstance(panels.getContentView(), android.widget.ListView.class);
	}

	private static com.ralderia.view.panel.PanelManager panels() {
		return com.ralderia.app.AppCore.getInstance().getReadModule().getHost().getPanelManager();
	}

	/** a file from the storage, words.txt, attached on the page at (300, 300); back to reading */
	private void attachWords() throws Exception {
		Environment.getExternalStorageDirectory().mkdirs();
		Files.write(new File(Environment.getExternalStorageDirectory(), "words.txt").toPath(), "attached words".getBytes("UTF-8"));
		AnnotUi.editMode();
		AnnotUi.tool(ToolbarIds.ACTION_ID_139);
		AnnotUi.more("File attachment");
		AnnotUi.tap(300, 300);
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(AnnotUi.click(picker, "words.txt"));
		assertTrue(AnnotUi.click(picker, "OK"));
		AnnotUi.leaveEditMode();
	}

	/** the row of the list that shows the file name, and whether its action bar is open */
	private static boolean actionsOpen(android.widget.ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (AnnotUi.find(row, name) != null)
				return row.findViewById(com.readdle.PDFExpert5.R.id.rd_attachment_item_moreview).getVisibility() == View.VISIBLE;
		}
		throw new AssertionError("no row shows " + name + " in " + AnnotUi.texts(list));
	}

	/** a file attached on the page while the list of attachments has the action bar of its last row open */
	@Test
	public void fileAttachmentLeavesTheOpenRowOfTheAttachmentList() throws Exception {
		// the document carries an attached file of its own: notes.txt
		reader = AnnotUi.open(pdf = com.ralderia.read.TestPdfs.book(tmp.newFile("b.pdf"), 1));
		android.widget.ListView list = attachments();
		assertTrue(AnnotUi.tap(list.getChildAt(0).findViewById(com.readdle.PDFExpert5.R.id.rd_panel_attachment_item_more)));
		assertTrue(actionsOpen(list, "notes.txt"));
		assertTrue(AnnotUi.tap(panels().getContentView().findViewById(com.readdle.PDFExpert5.R.id.panel_attachment_topbar_close)));

		attachWords();

		// the page's attachment is listed first; the open action bar stays with notes.txt
		list = attachments();
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(actionsOpen(list, "notes.txt"));
		assertTrue(!actionsOpen(list, "words.txt"));
	}

	/** a file attached on the page while the list of attachments is loaded, then given a colour twice */
	@Test
	public void fileAttachmentIsRestyledTwiceAfterTheAttachmentListLoaded() throws Exception {
		reader = AnnotUi.open(pdf = com.ralderia.read.TestPdfs.book(tmp.newFile("b.pdf"), 1));
		attachments();
		assertTrue(AnnotUi.tap(panels().getContentView().findViewById(com.readdle.PDFExpert5.R.id.panel_attachment_topbar_close)));
		attachWords();

		// the attachment's style: green, then blue
		AnnotUi.tap(305, 295);
		AnnotUi.menuItem("Style");
		AnnotUi.pickColor(0xFF00FF00);
		AnnotUi.pickColor(0xFF0000FF);
		assertEquals(0xFF0000FF, PdfUtil.swapRedBlueChannels(AnnotUi.docView().getDocument().getCurrentAnnot().getColor()) | 0xFF000000);
		assertNotNull(AnnotUi.find(attachments(), "notes.txt"));
	}

	/** a character beyond the basic plane, such as the kanji of the fish hokke, is kept whole */
	@Test
	public void typewriterKeepsACharacterBeyondTheBasicPlane() throws Exception {
		tapWith(ToolbarIds.ACTION_ID_139, 300, 300);
		AnnotUi.type("Hokke \uD867\uDE3D");
		AnnotUi.done();
		try (PDDocument doc = save()) {
			assertEquals("Hokke \uD867\uDE3D", ((PDAnnotationMarkup) saved(doc, 1).get(0)).getContents());
		}
	}
}
