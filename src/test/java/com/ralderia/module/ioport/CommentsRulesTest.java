/*
 * Tests the edge rules of comment export and import, using files built with PDFBox and
 * CommentsTest's page builder. exportAs walks the export dialogs and records the name offered, so
 * a test can check it and then type another. comments() counts the annotations in a saved FDF.
 * Import is tried with an FDF that has no comments, a file that is not an FDF, and two FDFs to
 * tick between. Each check goes through the dialog that is showing at the moment.
 */
package com.ralderia.module.ioport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.ralderia.module.ReaderDriver;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules of comment export and import: a taken name is asked about (keep both or replace), an FDF without comments or a broken one changes nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Four bytes that are not an FDF. They fill a taken name, serve as the broken import and, by
	 * exact comparison, show that a file was left untouched.
	 */
	static final byte[] JUNK = {'k', 'e', 'e', 'p'};

	/** export under a typed name: the folder offered, then the name typed over the one offered */
	static void exportAs(ReaderDriver reader, String name) throws Exception {
		// The first OK accepts the folder; the next dialog holds the offered name, which is saved
		// in offered before it is typed over.
		ReaderDriver.click(reader.more(), "Export comments");
		ReaderDriver.click(CommentsTest.front(), "OK");
		EditText input = ReaderDriver.find(CommentsTest.front(), EditText.class).get(0);
		offered = input.getText().toString();
		input.setText(name);
		ReaderDriver.click(CommentsTest.front(), "OK");
	}

	/**
	 * Static and shared by every test here; each exportAs call overwrites it.
	 */
	static String offered;

	static int comments(File fdfFile) throws Exception {
		FDFDocument fdf = FDFDocument.load(fdfFile);
		try {
			// close runs even when reading fails, so a bad FDF does not leave the file open.
			return fdf.getCatalog().getFDF().getAnnotations().size();
		} finally {
			fdf.close();
		}
	}

	@Test
	public void aTakenNameIsKeptBesideOrReplaced() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = new CommentsTest().pdf(tmp, "notes.pdf", true);
		// notes.fdf is taken before the export starts, so the offered name has to skip it.
		File taken = new File(file.getParentFile(), "notes.fdf");
		Files.write(taken.toPath(), JUNK);
		reader.open(file);

		// the name offered is free; a taken one typed is asked about: keep both asks again with the next free name
		exportAs(reader, "notes.fdf");
		// Because notes.fdf exists, the first free name is notes(1).fdf.
		assertEquals("notes(1).fdf", offered);
		assertTrue(StartApp.texts(CommentsTest.front(), new ArrayList<String>()).contains(reader.app.getString(R.string.fx_string_filereplace_warning)));
		// Cancel on the replace warning means keep both, and the name dialog comes back.
		CommentsTest.front().findViewById(R.id.dlg_common_cancel).performClick();
		ReaderDriver.settle();
		// The dialog comes back with the next free name in place of the taken one.
		assertTrue(StartApp.texts(CommentsTest.front(), new ArrayList<String>()).contains("notes(1).fdf"));
		ReaderDriver.click(CommentsTest.front(), "OK");
		ReaderDriver.settle();
		assertEquals(1, comments(new File(file.getParentFile(), "notes(1).fdf")));
		// The taken file still holds exactly the four bytes, so keeping both did not touch it.
		assertTrue(Arrays.equals(JUNK, Files.readAllBytes(taken.toPath())));

		// replace: the taken file is written over (the name typed without its extension)
		exportAs(reader, "notes");
		CommentsTest.front().findViewById(R.id.dlg_common_ok).performClick();
		ReaderDriver.settle();
		// After replace, notes.fdf is a real FDF with the one exported comment.
		assertEquals(1, comments(taken));
	}

	@Test
	public void anFdfWithoutCommentsOrBrokenChangesNothing() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = new CommentsTest().pdf(tmp, "plain.pdf", false);
		// The bytes before opening; they are compared again after the reader closes.
		byte[] original = Files.readAllBytes(file.toPath());
		FDFDocument empty = new FDFDocument();
		empty.save(new File(file.getParentFile(), "empty.fdf"));
		empty.close();
		Files.write(new File(file.getParentFile(), "broken.fdf").toPath(), JUNK);
		reader.open(file);

		ReaderDriver.click(reader.more(), "Import comments");
		ReaderDriver.tick(CommentsTest.front(), "empty.fdf");
		ReaderDriver.click(CommentsTest.front(), "OK");
		// An FDF with no annotations gives the no-comments toast and leaves the document
		// unmodified.
		assertEquals(reader.app.getString(R.string.rd_annot_import_no), ShadowToast.getTextOfLatestToast());
		assertFalse(ReaderDriver.docView().getDocument().isModified());

		ReaderDriver.click(reader.more(), "Import comments");
		ReaderDriver.tick(CommentsTest.front(), "broken.fdf");
		ReaderDriver.click(CommentsTest.front(), "OK");
		// Bytes that do not parse give the failed toast, again with no change.
		assertEquals(reader.app.getString(R.string.rd_annot_import_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(ReaderDriver.docView().getDocument().isModified());
		reader.back();
		// The file on disk is unchanged after closing, so nothing was saved.
		assertTrue(Arrays.equals(original, Files.readAllBytes(file.toPath())));
	}

	@Test
	public void importPicksOneFdfAndOkWaitsWhileNoneIsTicked() throws Exception {
		ReaderDriver reader = new ReaderDriver();
		File file = new CommentsTest().pdf(tmp, "plain.pdf", false);
		// Two empty FDFs in the document's folder; the import list shows both.
		for (String name : new String[] {"a.fdf", "b.fdf"}) {
			FDFDocument fdf = new FDFDocument();
			fdf.save(new File(file.getParentFile(), name));
			fdf.close();
		}
		reader.open(file);

		// ticking b.fdf takes the tick from a.fdf; unticking b.fdf leaves none ticked
		ReaderDriver.click(reader.more(), "Import comments");
		ReaderDriver.tick(CommentsTest.front(), "a.fdf");
		ReaderDriver.tick(CommentsTest.front(), "b.fdf");
		ReaderDriver.tick(CommentsTest.front(), "b.fdf");
		View ok = ReaderDriver.findText(CommentsTest.front(), "OK");
		// The text view is not itself the button, so the loop climbs to the first ancestor that
		// has a click listener. If no ancestor has one, the cast fails at the root.
		while (!ok.hasOnClickListeners())
			ok = (View) ok.getParent();
		// With nothing ticked, OK is disabled.
		assertFalse(ok.isEnabled());
	}
}
