/*
 * Builds a three-page PDF with one text note on its last page and opens it in the reader. It
 * switches the side panel to its annotations tab and checks that the note's contents are listed.
 * Tapping the note's author row must then move the view to page index 2 and make that note,
 * identified by its name, the current annotation.
 */
package com.ralderia.annot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ralderia.app.AppCore;
import com.ralderia.view.panel.PanelManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The list of the document's annotations in the side panel. */
@RunWith(RobolectricTestRunner.class)
public class AnnotListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listShowsTheAnnotationsAndGoesToOne() throws Exception {
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 3; i++)
			doc.addPage(new PDPage());
		PDAnnotationText note = new PDAnnotationText();
		note.setAnnotationName("far-note");
		note.setRectangle(new PDRectangle(300, 500, 20, 20));
		note.setTitlePopup("Someone");
		note.setContents("On the third page");
		// Index 2 is the third page, the one the getCurrentPage check below expects.
		doc.getPage(2).getAnnotations().add(note);
		File pdf = tmp.newFile("n.pdf");
		doc.save(pdf);
		doc.close();

		AnnotUi.open(pdf);
		View root = AnnotUi.frame().getRootLayout();
		assertTrue(AnnotUi.click(root, "List"));
		// the annotations' tab of the panel
		PanelManager panels = AppCore.getInstance().getReadModule().getHost().getPanelManager();
		// Child 1 of the panel's content view holds one tab per panel, in the order getPanelAt
		// uses, so the tab at the annotation panel's index is the one tapped.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) panels.getContentView()).getChildAt(1);
		for (int i = 0; i < panels.getPanelCount(); i++)
			if (panels.getPanelAt(i).getType() == com.ralderia.read.panel.annot.AnnotPanelModule.PANEL_TYPE)
				tabs.getChildAt(i).performClick();
		AnnotUi.settle();
		View panel = panels.getContentView();
		// If the check fails, every text in the panel is included in the message.
		assertNotNull(AnnotUi.texts(panel).toString(), AnnotUi.find(panel, "On the third page"));
		// a tap on the row (its author) goes to the annotation; a tap on the contents edits them
		assertTrue(AnnotUi.click(panel, "Someone"));
		assertEquals(2, AnnotUi.docView().getCurrentPage());
		// The name set with setAnnotationName is what getNM reports.
		assertEquals("far-note", AnnotUi.docView().getDocument().getCurrentAnnot().getNM());
	}
}
