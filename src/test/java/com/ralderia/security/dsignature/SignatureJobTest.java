/*
 * Drives the reader's digital-signature paths through SecurityRun helpers under Robolectric. One
 * test signs from the menu with a key file, then uses PDFBox to check that the saved file gained
 * no signature. The other opens a file already signed with a generated key and asks the signature
 * handler for its verify result. Each test starts its own device and writes its PDF into a fresh
 * temporary folder, so nothing carries over between them.
 */
package com.ralderia.security.dsignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.ralderia.app.AppCore;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.TestPdfs;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Signing from the reader's menu, and verifying a signed field. */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The menu asks for the key file and its password; the vendor PKI SDK has no licence file
	 * among the app's assets, so the key is not read and nothing is signed.
	 */
	@Test
	public void signFromMenu() throws Exception {
		Application app = StartApp.device();
		// The key file is written to external storage, where the picker dialog lists it by the
		// name clicked below; the password given here is the one answered in the password prompt.
		new SecurityRun.Key("Bob").pfx(new File(Environment.getExternalStorageDirectory(), "bob.pfx"), "pfxpass");
		File file = TestPdfs.text(tmp.newFile("contract.pdf"), "Hello");
		Activity reader = SecurityRun.open(app, file);

		SecurityRun.menu(reader, "Digital signature");
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "bob.pfx");
		SecurityRun.answer("OK", "pfxpass");
		// Waits for any toast at all; the assertion below decides which one it was.
		AccountUi.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Wrong certificate password.", ShadowToast.getTextOfLatestToast());
		// Reloading the file from disk shows whether a signature was written: an empty list of
		// signature dictionaries means the file was left unsigned.
		PDDocument doc = PDDocument.load(file);
		assertTrue(doc.getSignatureDictionaries().isEmpty());
		doc.close();
	}

	/** The signed field's verify action (behind the subscription's verify bar) checks the signature. */
	@Test
	public void verifySignedField() throws Exception {
		Application app = StartApp.device();
		File file = SecurityRun.signed(TestPdfs.text(tmp.newFile("signed.pdf"), "Hello"), new SecurityRun.Key("Bob"));
		SecurityRun.open(app, file);

		// The handler is looked up by its tool name, and the cast fails if another kind of tool is
		// registered under that name.
		DigitalSignatureHandler handler = (DigitalSignatureHandler) AppCore.getInstance().getReadModule().getToolManager().findViewTool("MelvevelDigitalSignature");
		DM_Page page = AppCore.getInstance().getReadModule().getReaderView().getDocument().getPage(0);
		// The first annotation on page 0 is taken to be the signed field, since the signed file
		// has one text page whose only annotation is the signature.
		handler.showVerifyResult(page.getAnnot(0));
		// Both the valid and the invalid result contain the word signature, so this waits for
		// either and the assertions tell them apart.
		AccountUi.waitFor("the verify result", () -> SecurityRun.dialogTexts().toString().contains("signature"));

		String result = SecurityRun.dialogTexts().get(0);
		assertTrue(result, result.startsWith("The signature is valid.\nSigned by: Bob\n"));
		assertTrue(result, result.contains("Email address:\nbob@example.com\n"));
		assertTrue(result, result.contains("Signed at: 2024-01-0"));
	}
}
