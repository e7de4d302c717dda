/*
 * Builds small AcroForm PDFs with PDFBox, opens them in the reader and fills the fields through
 * taps, the form filler's input and the navigation buttons. The tests then leave the reader and
 * reload the file to check the saved values. form() makes a text field, a check box and a list
 * box; the combo box test builds its own form and counts ink below the field to tell whether the
 * drop-down list is showing. Taps use page coordinates in points, each chosen inside a rectangle
 * given to Forms.place(), and current() gives the focused annotation after each navigation step.
 */
package com.ralderia.annot.formfiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.EditText;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.module.ReaderDriver;
import com.ralderia.read.Reader;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Form filling from the start: fields are typed into, ticked and chosen in the reader, and the values land in the file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormFillTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a page with a text field "name", a check box "agree" and a list box "colour" (Red, Green, Blue) */
	File form() throws Exception {
		File file = tmp.newFile("form.pdf");
		PDDocument doc = new PDDocument();
		PDAcroForm form = Forms.letter(doc);
		PDPage page = doc.getPage(0);

		PDTextField name = new PDTextField(form);
		name.setPartialName("name");
		Forms.place(page, name, new PDRectangle(100, 650, 200, 24));
		PDCheckBox agree = new PDCheckBox(form);
		agree.setPartialName("agree");
		// Only the check box widget is kept, because it needs an appearance dictionary with an on
		// and an off state.
		PDAnnotationWidget box = Forms.place(page, agree, new PDRectangle(100, 550, 24, 24));
		COSDictionary states = new COSDictionary();
		// The state names must agree with the appearance state "Off" set below and with the field
		// value /Off.
		states.setItem(COSName.getPDFName("Yes"), stream(doc, true));
		states.setItem(COSName.Off, stream(doc, false));
		PDAppearanceDictionary ap = new PDAppearanceDictionary();
		ap.getCOSObject().setItem(COSName.N, states);
		box.setAppearance(ap);
		box.setAppearanceState("Off");
		// A value of /Off makes the field start unticked, matching the widget's appearance state.
		agree.getCOSObject().setItem(COSName.V, COSName.Off);
		PDListBox colour = new PDListBox(form);
		colour.setPartialName("colour");
		colour.setDefaultAppearance("/Helv 12 Tf 0 g");
		colour.setOptions(Arrays.asList("Red", "Green", "Blue"));
		Forms.place(page, colour, new PDRectangle(100, 400, 150, 60));
		form.getFields().addAll(Arrays.asList(name, agree, colour));
		// An empty list leaves no row chosen, so the saved file starts unselected.
		colour.setValue(Collections.<String>emptyList());
		doc.save(file);
		doc.close();
		return file;
	}

	/**
	 * Draws a 22 by 22 square inset 1 point in a 24 by 24 box, filled for the on state and stroked
	 * for off, so the two states differ in pixels.
	 */
	static PDAppearanceStream stream(PDDocument doc, boolean on) throws Exception {
		PDAppearanceStream s = new PDAppearanceStream(doc);
		s.setBBox(new PDRectangle(24, 24));
		s.setResources(new PDResources());
		PDPageContentStream cs = new PDPageContentStream(doc, s);
		cs.addRect(1, 1, 22, 22);
		if (on)
			cs.fill();
		else
			cs.stroke();
		// Closing the content stream writes its operators into s; returning it before the close
		// would give an empty appearance.
		cs.close();
		return s;
	}

	@Test
	public void typeTickChooseAndSave() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = form();
		FormNavigationModule nav = Forms.open(reader, file);

		// the text field: a tap, then the keyboard types into the form filler's input
		ReaderDriver.tap(0, 150, 662);
		assertTrue(nav.getNavigationView().isShown());
		// The first EditText in the reader window is taken as the form filler's input.
		EditText input = ReaderDriver.find(reader.reader.getWindow().getDecorView(), EditText.class).get(0);
		input.append("Ann");
		// settle() lets pending UI work run, so the typed text is taken in before navigation.
		ReaderDriver.settle();
		// next goes on to the check box, a tap ticks it
		nav.getNextButton().performClick();
		ReaderDriver.settle();
		// After Next, the focused annotation must report field type 2.
		assertEquals(2, ((FF_Annot) current()).getFieldType());
		// (112, 562) is inside the check box, which spans 100 to 124 and 550 to 574.
		ReaderDriver.tap(0, 112, 562);
		// next again: the list box, where a tap on its second row chooses Green
		nav.getNextButton().performClick();
		ReaderDriver.settle();
		assertEquals(5, ((FF_Annot) current()).getFieldType());
		ReaderDriver.tap(0, 150, 440);
		nav.getPrevButton().performClick();
		ReaderDriver.settle();
		// previous goes back to the check box
		assertEquals(2, ((FF_Annot) current()).getFieldType());
		// Finish and then Back commit the values and close the reader, which writes them to the
		// file loaded below.
		nav.getFinishButton().performClick();
		ReaderDriver.settle();
		reader.back();

		PDDocument saved = PDDocument.load(file);
		PDAcroForm form = saved.getDocumentCatalog().getAcroForm();
		assertEquals("Ann", form.getField("name").getValueAsString());
		assertTrue(((PDCheckBox) form.getField("agree")).isChecked());
		assertEquals(Collections.singletonList("Green"), ((PDListBox) form.getField("colour")).getValue());
		saved.close();
	}

	@Test
	public void comboBoxOffersItsItemsOnATapAndTakesTheOneChosen() throws Exception {
		File file = tmp.newFile("combo.pdf");
		PDDocument doc = new PDDocument();
		PDAcroForm form = Forms.letter(doc);
		PDComboBox size = new PDComboBox(form);
		size.setPartialName("size");
		size.setDefaultAppearance("/Helv 12 Tf 0 g");
		size.setOptions(Arrays.asList("Small", "Medium", "Large"));
		Forms.place(doc.getPage(0), size, new PDRectangle(100, 300, 150, 24));
		form.getFields().add(size);
		doc.save(file);
		doc.close();
		ReaderDriver reader = new ReaderDriver();
		Forms.open(reader, file);

		// a tap on the field: its three items show in a list below it, a row of 1.35 font sizes each
		assertEquals(0, belowTheField());
		// (150, 312) is inside the combo box, which spans y 300 to 324.
		ReaderDriver.tap(0, 150, 312);
		assertEquals(4, ((FF_Annot) current()).getFieldType());
		// More than 100 inked pixels below the field means the drop-down list is showing.
		assertTrue(belowTheField() > 100);
		// a tap on the second row chooses Medium, and the list goes
		ReaderDriver.tap(0, 150, 276);
		assertEquals(0, belowTheField());
		// Back lets the field go, then closes the reader
		reader.back();
		reader.back();

		PDDocument saved = PDDocument.load(file);
		assertEquals(Collections.singletonList("Medium"), ((PDComboBox) saved.getDocumentCatalog().getAcroForm().getField("size")).getValue());
		saved.close();
	}

	/** the inked pixels the reader shows in the room the form filler keeps below the combo box (clear of the field's outline) */
	static int belowTheField() {
		Bitmap shown = new Reader(null).snapshot();
		// The page region spans x 100 to 250 and y 252 to 292, from 8 points below the combo's
		// bottom edge; screen y grows downward, so the page's top-left maps to from.
		PointF from = ReaderDriver.screen(0, 100, 292), to = ReaderDriver.screen(0, 250, 252);
		// The corners are clamped to the bitmap, so createBitmap is not asked for pixels left of
		// or above the snapshot, nor past its right or bottom edge.
		int left = Math.max(0, (int) from.x), top = Math.max(0, (int) from.y);
		return Reader.ink(Bitmap.createBitmap(shown, left, top, Math.min(shown.getWidth(), (int) to.x) - left, Math.min(shown.getHeight(), (int) to.y) - top));
	}

	static DM_Annot current() {
		return ReaderDriver.docView().getDocument().getCurrentAnnot();
	}
}
