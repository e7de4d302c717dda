package com.ralderia.security.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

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

import server.account.AccountServer;

/** Password protection from the reader's menu: on, so the file asks for the password, and off again. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void protectAndUnprotect() throws Exception {
		Application app = StartApp.device();
		File file = TestPdfs.text(tmp.newFile("plain.pdf"), "Hello");
		Activity reader = Passwords.bought(app, file);

		Passwords.protect(reader);
		SecurityRun.answer("OK", "open1", "own1");
		AccountUi.waitFor("toast Password protection added.", () -> "Password protection added.".equals(ShadowToast.getTextOfLatestToast()));

		Passwords.needsPassword(file);
		PDDocument doc = PDDocument.load(file, "open1");
		assertEquals("Hello", SecurityRun.text(doc));
		assertTrue(doc.getCurrentAccessPermission().isReadOnly());
		doc.close();
		doc = PDDocument.load(file, "own1");
		assertFalse(doc.getCurrentAccessPermission().isReadOnly());
		doc.close();

		Passwords.remove(reader);
		AccountUi.waitFor("toast Password protection removed.", () -> "Password protection removed.".equals(ShadowToast.getTextOfLatestToast()));

		doc = PDDocument.load(file);
		assertFalse(doc.isEncrypted());
		assertEquals("Hello", SecurityRun.text(doc));
		doc.close();
	}

	@Test
	public void protectionChosenBeforeSigningInGoesOnAfterIt() throws Exception {
		AccountServer server = AccountUi.startServer();
		try {
			Application app = StartApp.device();
			Activity reader = SecurityRun.open(app, TestPdfs.text(tmp.newFile("plain.pdf"), "Hello"));
			// the account the purchase asks for first is signed up, the app is not signed in yet
			SecurityRun.menu(reader, "Protect with password");
			SecurityRun.signUp("buyer@example.com");
			SecurityRun.closeDialog();
			SecurityRun.menu(reader, "Protect with password");
			SecurityRun.signInAsVip(reader, server, "Pw", "pw@example.com");
			// back in the reader, the protection goes on: its passwords are asked for
			assertTrue(SecurityRun.dialogTexts().toString(), SecurityRun.dialogTexts().contains("Protect with password"));
		} finally {
			server.stop();
		}
	}
}
