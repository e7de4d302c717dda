package com.ralderia.annot.formfiller;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.doc.model.DocumentBase;
import com.ralderia.module.ReaderDriver;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFField;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The rules of form filling: which fields next and previous go to, reset, and form data to and from FDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** text fields "first" (default "dflt"), "locked" (read-only), a push button "go" and text field "last", top down */
	File form() throws Exception {
		return form(tmp.newFile("fields.pdf"));
	}

	static File form(File file) throws Exception {
		PDDocument doc = new PDDocument();
		PDAcroForm form = Forms.letter(doc);
		PDPage page = doc.getPage(0);
		PDTextField first = new PDTextField(form);
		first.setPartialName("first");
		first.getCOSObject().setString(COSName.DV, "dflt");
		Forms.place(page, first, new PDRectangle(100, 650, 200, 24));
		PDTextField locked = new PDTextField(form);
		locked.setPartialName("locked");
		locked.setReadOnly(true);
		Forms.place(page, locked, new PDRectangle(100, 550, 200, 24));
		PDPushButton go = new PDPushButton(form);
		go.setPartialName("go");
		Forms.place(page, go, new PDRectangle(100, 450, 60, 24));
		PDTextField last = new PDTextField(form);
		last.setPartialName("last");
		Forms.place(page, last, new PDRectangle(100, 350, 200, 24));
		form.getFields().addAll(Arrays.asList(first, locked, go, last));
		first.setValue("dflt");
		doc.save(file);
		doc.close();
		return file;
	}

	static String current() {
		DM_Annot annot = ReaderDriver.docView().getDocument().getCurrentAnnot();
		return annot == null ? null : String.valueOf((int) annot.getBBox().bottom);
	}

	/** taps the field "last", types "Zed" into the form filler's input and finishes */
	static void typeZedInLast(ReaderDriver reader, FormNavigationModule nav) throws Exception {
		ReaderDriver.tap(0, 150, 362);
		ReaderDriver.find(reader.reader.getWindow().getDecorView(), EditText.class).get(0).append("Zed");
		ReaderDriver.settle();
		nav.getFinishButton().performClick();
		ReaderDriver.settle();
	}

	@Test
	public void nextAndPreviousSkipLockedFieldsAndButtonsAndGoRound() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		FormNavigationModule nav = Forms.open(reader, form());
		ReaderDriver.tap(0, 150, 662);
		assertEquals("650", current());
		nav.getNextButton().performClick();
		ReaderDriver.settle();
		// the read-only field and the button are passed over
		assertEquals("350", current());
		nav.getNextButton().performClick();
		ReaderDriver.settle();
		// past the last field: the first again
		assertEquals("650", current());
		nav.getPrevButton().performClick();
		ReaderDriver.settle();
		// before the first: the last
		assertEquals("350", current());
	}

	@Test
	public void resetFormGivesTheDefaults() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = form();
		typeZedInLast(reader, Forms.open(reader, file));
		ReaderDriver.click(reader.more(), "Reset form");
		reader.back();

		PDDocument saved = PDDocument.load(file);
		PDAcroForm form = saved.getDocumentCatalog().getAcroForm();
		assertEquals("dflt", form.getField("first").getValueAsString());
		assertEquals("", form.getField("last").getValueAsString());
		saved.close();
	}

	@Test
	public void formDataExportedAndImportedAsFdf() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File folder = new File(Environment.getExternalStorageDirectory(), "Forms");
		folder.mkdirs();
		File file = form(new File(folder, "fields.pdf"));
		typeZedInLast(reader, Forms.open(reader, file));

		// export: the name offered is the document's, in its folder
		ReaderDriver.click(reader.more(), "Export form data");
		View named = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("fields.fdf", ReaderDriver.find(named, EditText.class).get(0).getText().toString());
		ReaderDriver.click(named, "OK");
		File fdfFile = new File(file.getParentFile(), "fields.fdf");
		FDFDocument fdf = FDFDocument.load(fdfFile);
		String exported = null;
		for (FDFField field : fdf.getCatalog().getFDF().getFields())
			if ("last".equals(field.getPartialFieldName()))
				exported = (String) field.getValue();
		fdf.close();
		assertEquals("Zed", exported);

		// reset, then the values come back from the file
		ReaderDriver.click(reader.more(), "Reset form");
		ReaderDriver.click(reader.more(), "Import form data");
		View pick = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ReaderDriver.pick(pick, "Forms");
		ReaderDriver.tick(pick, "fields.fdf");
		ReaderDriver.click(pick, "OK");
		reader.back();

		PDDocument saved = PDDocument.load(file);
		assertEquals("Zed", saved.getDocumentCatalog().getAcroForm().getField("last").getValueAsString());
		saved.close();
	}

	@Test
	public void clearedFieldKeepsItsPageBoxForUndo() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		FormNavigationModule nav = Forms.open(reader, form());
		ReaderDriver.tap(0, 150, 662);
		nav.getClearButton().performClick();
		ReaderDriver.settle();
		java.lang.reflect.Field undoItems = DocumentBase.class.getDeclaredField("mUndoItems");
		undoItems.setAccessible(true);
		List<?> steps = (List<?>) undoItems.get(ReaderDriver.docView().getDocument());
		DM_UndoItem cleared = (DM_UndoItem) steps.get(steps.size() - 1);
		// the field "first" on the page, not its place on the screen
		assertEquals(new RectF(100, 674, 300, 650), ((List<?>) cleared.mDatas.getValue(8)).get(0));
	}
}
