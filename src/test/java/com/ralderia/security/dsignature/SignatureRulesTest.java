/*
 * Verifies a signed file after one of its bytes is changed on disk, and expects the handler to
 * report the signature invalid while still naming the signer. The verify helper opens the file in
 * a fresh device, shows the first annotation's verify result and returns the first text of the
 * result dialog.
 */
package com.ralderia.security.dsignature;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralderia.app.AppCore;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.TestPdfs;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

/** What verifying a signature field answers for a changed file. */
@RunWith(RobolectricTestRunner.class)
public class SignatureRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String verify(File file) throws Exception {
		Application app = StartApp.device();
		SecurityRun.open(app, file);
		DigitalSignatureHandler handler = (DigitalSignatureHandler) AppCore.getInstance().getReadModule().getToolManager().findViewTool("MelvevelDigitalSignature");
		DM_Page page = AppCore.getInstance().getReadModule().getReaderView().getDocument().getPage(0);
		handler.showVerifyResult(page.getAnnot(0));
		// Waits for the word signature, which appears in both the valid and the invalid result, so
		// either one is returned.
		AccountUi.waitFor("the verify result", () -> SecurityRun.dialogTexts().toString().contains("signature"));
		return SecurityRun.dialogTexts().get(0);
	}

	/** a byte changed inside the signed ranges after signing */
	@Test
	public void changedFileFailsToVerify() throws Exception {
		File file = SecurityRun.signed(TestPdfs.text(tmp.newFile("signed.pdf"), "Hello"), new SecurityRun.Key("Bob"));
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Offset 7 is the minor version digit of the %PDF-1.x header, which the signature's byte
		// ranges cover from the start of the file.
		raf.seek(7);
		int minor = raf.read();
		raf.seek(7);
		// Writing the other of 4 and 5 makes sure the byte really changes: a header ending 1.4
		// becomes 1.5, and any other becomes 1.4.
		raf.write(minor == '4' ? '5' : '4');
		raf.close();

		String result = verify(file);
		assertTrue(result, result.startsWith("The signature is invalid.\nSigned by: Bob\n"));
	}
}
