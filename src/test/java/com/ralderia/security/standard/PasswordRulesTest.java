/*
 * Checks the reader's password rules on files that PDFBox encrypts before they are opened.
 * Removing protection needs the owner password, saving after an edit keeps the encryption, and
 * protecting refuses an empty open password. protectedPdf writes a one-page text PDF and encrypts
 * it in place with the given passwords. The tests then open it in a device, answer the password
 * prompt and drive the menu through Passwords.
 */
package com.ralderia.security.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.ralderia.app.AppCore;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.read.TestPdfs;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Who may change a password-protected document's security, and what a wrong password does. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File protectedPdf(String user, String owner) throws Exception {
		File file = TestPdfs.text(tmp.newFile("locked.pdf"), "Hello");
		PDDocument doc = PDDocument.load(file);
		// StandardProtectionPolicy takes the owner password first and the user password second,
		// the reverse of this method's parameters; a fresh AccessPermission grants every
		// permission.
		StandardProtectionPolicy policy = new StandardProtectionPolicy(owner, user, new AccessPermission());
		policy.setEncryptionKeyLength(128);
		doc.protect(policy);
		doc.save(file);
		doc.close();
		return file;
	}

	/** opened with the open password, removing the protection asks for the owner password */
	@Test
	public void removingNeedsTheOwnerPassword() throws Exception {
		Application app = StartApp.device();
		File file = protectedPdf("u1", "o1");
		Activity reader = Passwords.bought(app, file);
		// Opens with the user password u1, so the reader holds user rights, not owner rights.
		SecurityRun.answer("OK", "u1");
		Passwords.remove(reader);

		// the open password does not do: the owner password is asked for again
		assertEquals("Enter the document password", SecurityRun.dialogTexts().get(0));
		SecurityRun.answer("OK", "u1");
		assertEquals("The password is not the owner password.", ShadowToast.getTextOfLatestToast());
		assertEquals("Enter the document password", SecurityRun.dialogTexts().get(0));
		// Loading with o1 after the refusal shows that the file on disk is still encrypted.
		PDDocument still = PDDocument.load(file, "o1");
		assertTrue(still.isEncrypted());
		still.close();

		SecurityRun.answer("OK", "o1");
		AccountUi.waitFor("toast Password protection removed.", () -> "Password protection removed.".equals(ShadowToast.getTextOfLatestToast()));
		PDDocument doc = PDDocument.load(file);
		assertFalse(doc.isEncrypted());
		doc.close();
	}

	/** the document changed and saved on leaving the reader keeps its password protection */
	@Test
	public void savingKeepsThePassword() throws Exception {
		Application app = StartApp.device();
		File file = protectedPdf("u1", "o1");
		// Recorded before opening, so a later save can be told apart by a different modification
		// time.
		long before = file.lastModified();
		Activity reader = SecurityRun.open(app, file);
		SecurityRun.answer("OK", "u1");
		// Waits more than a second so a later save gets a newer modification time even where file
		// times have one-second resolution.
		Thread.sleep(1100);
		// "Hello" highlighted, then the reader left, which saves the document
		ReaderDriver.longPress(0, 90, 708);
		ReaderDriver.click(AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper().getContentView(), "Highlight");
		SecurityRun.answer("OK", "Tester");
		ReaderDriver.leave(reader);
		// Leaving the reader saves the file, so the test waits until the file's modification time
		// changes.
		AccountUi.waitFor("the file saved", () -> file.lastModified() != before);

		assertTrue(file.lastModified() != before);
		Passwords.needsPassword(file);
		PDDocument doc = PDDocument.load(file, "u1");
		assertEquals("Hello", SecurityRun.text(doc));
		// The first annotation of page 0 must be the highlight, which shows the edit survived the
		// encrypted save.
		assertEquals("Highlight", doc.getPage(0).getAnnotations().get(0).getSubtype());
		doc.close();
		doc = PDDocument.load(file, "o1");
		assertFalse(doc.getCurrentAccessPermission().isReadOnly());
		doc.close();
	}

	/** the open password may not be left empty */
	@Test
	public void emptyOpenPasswordIsRefused() throws Exception {
		Application app = StartApp.device();
		File file = TestPdfs.text(tmp.newFile("plain.pdf"), "Hello");
		Passwords.protect(Passwords.bought(app, file));
		// The open password is the empty string and the owner password is own1.
		SecurityRun.answer("OK", "", "own1");

		assertEquals("Enter an open password.", ShadowToast.getTextOfLatestToast());
		// The protect dialog stays open after the refusal, and the file is left unencrypted.
		assertEquals("Protect with password", SecurityRun.dialogTexts().get(0));
		PDDocument doc = PDDocument.load(file);
		assertFalse(doc.isEncrypted());
		doc.close();
	}
}
