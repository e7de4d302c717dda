package com.ralderia.security.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;

import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.module.connectpdf.account.MailRegistSuccessActivity;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.read.TestPdfs;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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
			// the sign-in screen comes to the front and the reader stops
			VipLoginActivity login = AccountUi.open(VipLoginActivity.class, AccountUi.started(reader, VipLoginActivity.class).intent);
			Instrumentation system = InstrumentationRegistry.getInstrumentation();
			system.callActivityOnPause(reader);
			system.callActivityOnStop(reader);
			// a new account signs up by mail, becomes a VIP and signs in
			AccountUi.click(login, R.id.activity_loginchoose_phonemail_rl);
			AccountUi.click(login, R.id.activity_login_regist_tv);
			AccountUi.type(login, R.id.activity_regist_nick_et, "Pw");
			AccountUi.type(login, R.id.activity_regist_phonemail_et, "pw@example.com");
			AccountUi.type(login, R.id.activity_regist_password_et, "secret123");
			AccountUi.click(login, R.id.activity_regist_regist_tv);
			ShadowActivity.IntentForResult done = AccountUi.started(login, MailRegistSuccessActivity.class);
			MailRegistSuccessActivity mailPage = AccountUi.open(MailRegistSuccessActivity.class, done.intent);
			AccountUi.click(mailPage, R.id.activity_mail_regist_login_tv);
			shadowOf(login).receiveResult(done.intent, shadowOf(mailPage).getResultCode(), null);
			StartApp.settle();
			server.grantVip("pw@example.com", "2030-01-31 00:00:00");
			AccountUi.type(login, R.id.activity_login_phonemail_et, "pw@example.com");
			AccountUi.type(login, R.id.activity_login_password_et, "secret123");
			AccountUi.click(login, R.id.activity_login_login_tv);
			AccountUi.waitFor("sign-in", () -> login.isFinishing());

			// back in the reader, the protection goes on: its passwords are asked for
			system.callActivityOnRestart(reader);
			system.callActivityOnStart(reader);
			system.callActivityOnResume(reader);
			StartApp.settle();
			assertTrue(SecurityRun.dialogTexts().toString(), SecurityRun.dialogTexts().contains("Protect with password"));
		} finally {
			server.stop();
		}
	}
}
