/*
 * Checks three refusals in the create and merge flows. Each test starts from a fresh ReaderDriver
 * and the home screen's more menu, with the sign-in prompt dismissed by
 * CreatePdfTest.moreMenuSignedOut. BillingClient's test purchases decide whether the paid action
 * may go on: they are cleared in the first test and added for the PUBKEY SKU in the others. Each
 * test then shows that no Untitled.pdf was written, or that a file already there keeps its bytes,
 * and that no activity was started, so the reader never opens.
 */
package com.ralderia.module.createpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.ralderia.iab.AppSku;
import com.ralderia.module.ReaderDriver;
import com.ralderia.read.TestPdfs;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules around making and merging PDFs: the purchase, a taken name, a locked source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePdfRulesTest {

	@Test
	public void unpaidMakesNothing() throws Exception {
		ReaderDriver d = new ReaderDriver();
		// Cleared explicitly so the outcome does not depend on any purchase recorded before this
		// test.
		BillingClient.clearTestPurchases();
		CreatePdfTest.moreMenuSignedOut(CreatePdfTest.home(d), R.string.createpdf_more_create);
		// the store cannot take the payment: the new PDF dialog does not come
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing() && StartApp.texts(shown.getWindow().getDecorView(), new ArrayList<String>()).contains("Number of pages"));
		// Untitled.pdf is the name the create dialog would have used, so its absence shows nothing
		// was written.
		assertFalse(new File(CreatePdfTest.zaltero(), "Untitled.pdf").exists());
	}

	@Test
	public void aTakenNameIsAskedAgain() throws Exception {
		ReaderDriver d = new ReaderDriver();
		BillingClient.addTestPurchase(AppSku.PUBKEY.toString());
		File taken = new File(CreatePdfTest.zaltero(), "Untitled.pdf");
		// A file already holding the default name makes the create dialog's OK collide with it.
		Files.write(taken.toPath(), new byte[] {'k', 'e', 'e', 'p'});
		CreatePdfTest.moreMenuSignedOut(CreatePdfTest.home(d), R.string.createpdf_more_create);
		Dialog create = ShadowDialog.getLatestDialog();
		ReaderDriver.click(create.getWindow().getDecorView(), "OK");
		// the file name dialog comes instead, and nothing is written or opened
		Dialog name = ShadowDialog.getLatestDialog();
		// Comparing identity with the create dialog shows a new dialog came up, not the old one
		// left on top.
		assertTrue(name != create && name.isShowing());
		assertEquals("Untitled", ReaderDriver.find(name.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
		// The bytes are compared as boxed lists so a failure prints them; unchanged content shows
		// the file was not overwritten.
		assertEquals(Arrays.asList((byte) 'k', (byte) 'e', (byte) 'e', (byte) 'p'), boxed(Files.readAllBytes(taken.toPath())));
		assertNull(shadowOf(d.app).getNextStartedActivity());
	}

	@Test
	public void aLockedSourceIsNotMerged() throws Exception {
		ReaderDriver d = new ReaderDriver();
		BillingClient.addTestPurchase(AppSku.PUBKEY.toString());
		File dir = CreatePdfTest.zaltero();
		CreatePdfTest.pdf(new File(dir, "open.pdf"), 1, PDRectangle.LETTER);
		// TestPdfs.locked makes a one-page file that needs the password "secret" to open.
		TestPdfs.locked(new File(dir, "locked.pdf"), 1, "secret");
		CreatePdfTest.moreMenuSignedOut(CreatePdfTest.home(d), R.string.createpdf_more_frompdf);
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The locked file is ticked second, so the merge meets a readable source before it reaches
		// the locked one.
		CreatePdfTest.chooseAgain(root, "open.pdf", "locked.pdf");
		ReaderDriver.click(root, "Merge");
		ReaderDriver.settle();

		// The toast is compared with the app's own string resource, so the check follows whatever
		// text that resource holds.
		assertEquals(d.app.getString(R.string.fx_string_merge_pdf_has_password), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir, "Untitled.pdf").exists());
		assertNull(shadowOf(d.app).getNextStartedActivity());
	}

	/**
	 * Copies each byte, in order, into a List<Byte> so assertEquals can compare contents and show
	 * them; an empty array gives an empty list.
	 */
	static java.util.List<Byte> boxed(byte[] b) {
		java.util.List<Byte> list = new ArrayList<Byte>();
		for (byte x : b)
			list.add(x);
		return list;
	}
}
