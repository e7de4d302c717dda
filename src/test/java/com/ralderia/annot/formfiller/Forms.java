/*
 * Builds the parts shared by the form tests: letter() adds a page and an AcroForm whose default
 * resources hold Helvetica, place() puts a field's widget on that page, and open() loads a file
 * into the reader and gives back the form navigation module. letter() must run before place(), so
 * that the page and form exist when fields are added.
 */
package com.ralderia.annot.formfiller;

import com.ralderia.app.AppCore;
import com.ralderia.module.ReaderDriver;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import java.io.File;

/** What the form tests share: a page with an empty form, a field's widget placed on it, and a form opened in the reader. */
final class Forms {

	private Forms() {
	}

	/** adds a letter page to doc and gives it a form whose default appearance is Helvetica 12, black */
	static PDAcroForm letter(PDDocument doc) {
		// The page is appended, so the tests' getPage(0) finds it only in a new, empty document.
		doc.addPage(new PDPage(PDRectangle.LETTER));
		PDAcroForm form = new PDAcroForm(doc);
		doc.getDocumentCatalog().setAcroForm(form);
		PDResources dr = new PDResources();
		// Helvetica is registered under Helv, the name the appearance strings use; without it
		// "/Helv 12 Tf" would name a font the form does not have.
		dr.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
		form.setDefaultResources(dr);
		form.setDefaultAppearance("/Helv 12 Tf 0 g");
		return form;
	}

	static PDAnnotationWidget place(PDPage page, PDTerminalField field, PDRectangle rect) throws Exception {
		// A new terminal field has one widget, and placing uses the first.
		PDAnnotationWidget w = field.getWidgets().get(0);
		w.setRectangle(rect);
		w.setPage(page);
		w.setPrinted(true);
		// Adding the widget to the page's annotations puts it on the page; setPage() above only
		// links the widget back to its page.
		page.getAnnotations().add(w);
		return w;
	}

	/** opens file in the reader and gives the form navigation module */
	static FormNavigationModule open(ReaderDriver reader, File file) throws Exception {
		reader.open(file);
		// The module is looked up by name, and the cast fails if another type is registered under
		// it.
		return (FormNavigationModule) AppCore.getInstance().findModule("FormNavigation");
	}
}
