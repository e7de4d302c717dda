package com.ralderia.security.pubkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.android.billingclient.api.BillingClient;
import com.ralderia.app.AppCore;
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
import java.io.IOException;
import java.util.Arrays;

import server.account.AccountServer;

/** Certificate protection from the reader's menu: the file written opens only with the recipient's key. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void protectForCertificate() throws Exception {
		AccountServer server = AccountServer.start(18080, 18081, 18082);
		try {
			protect();
		} finally {
			server.stop();
		}
	}

	void protect() throws Exception {
		Application app = StartApp.device();
		BillingClient.addTestPurchase("certificate_protect");
		SecurityRun.Key alice = new SecurityRun.Key("Alice");
		alice.cer(new File(Environment.getExternalStorageDirectory(), "alice.cer"));
		File file = TestPdfs.text(tmp.newFile("plain.pdf"), "Hello");
		Activity reader = SecurityRun.open(app, file);
		// the account the certificate feature is bought with: signed up where a purchase first asks
		SecurityRun.menu(reader, "Protect with password");
		SecurityRun.signUp("tester@example.com");
		SecurityRun.closeDialog();
		Thread.sleep(600);

		SecurityRun.menuItem(reader, 3, 1);
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "alice.cer");
		AccountUi.waitFor("toast The document is protected with the certificate.", () -> "The document is protected with the certificate.".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(2, AppCore.getInstance().getReadModule().getReaderView().getDocument().getSecurityType());
		try {
			PDDocument.load(file).close();
			fail("opens without the key");
		} catch (IOException expected) {
		}
		PDDocument doc = SecurityRun.PrivateKeyHandler.load(file, alice.pair.getPrivate());
		assertEquals("Hello", SecurityRun.text(doc));
		assertTrue(doc.getCurrentAccessPermission().isOwnerPermission());
		doc.close();
		// nor with another key
		try {
			SecurityRun.PrivateKeyHandler.load(file, new SecurityRun.Key("Bob").pair.getPrivate()).close();
			fail("opens with another key");
		} catch (IOException expected) {
		}
	}

	@Test
	public void certificateChosenBeforeSigningInGoesOnAfterIt() throws Exception {
		AccountServer server = AccountUi.startServer();
		try {
			Application app = StartApp.device();
			new SecurityRun.Key("Alice").cer(new File(Environment.getExternalStorageDirectory(), "alice.cer"));
			Activity reader = SecurityRun.open(app, TestPdfs.text(tmp.newFile("plain.pdf"), "Hello"));
			SecurityRun.menuItem(reader, 3, 1);
			SecurityRun.signInAsVip(reader, server, "Cert", "cert@example.com");
			// back in the reader, the protection goes on: the certificates are offered
			assertTrue(SecurityRun.dialogTexts().toString(), SecurityRun.dialogTexts().contains("alice.cer"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Opening asks the "PublicKey" handler for a key file and its password; the vendor PKI SDK has
	 * no licence file among the app's assets, so the key is not read and the document does not open.
	 */
	@Test
	public void openWithKeyFile() throws Exception {
		Application app = StartApp.device();
		SecurityRun.Key alice = new SecurityRun.Key("Alice");
		alice.pfx(new File(Environment.getExternalStorageDirectory(), "alice.pfx"), "pfxpass");
		alice.cer(new File(Environment.getExternalStorageDirectory(), "alice.cer"));
		File file = SecurityRun.protectFor(TestPdfs.text(tmp.newFile("sent.pdf"), "Hello"), alice.cert);
		Activity reader = SecurityRun.open(app, file);

		// key files only: no .cer
		assertEquals(Arrays.asList("Choose a certificate", "alice.pfx", "Cancel"), SecurityRun.dialogTexts());
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "alice.pfx");
		SecurityRun.answer("OK", "pfxpass");
		AccountUi.waitFor("the reader closing", () -> reader.isFinishing());

		assertEquals("The document could not be opened.", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.isFinishing());
	}
}
