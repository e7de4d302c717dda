/*
 * Static helpers the password tests share, so each test reaches the reader's password items the
 * same way; the private constructor prevents instances. bought must run before protect or remove,
 * since those walk the menus of an open reader.
 */
package com.ralderia.security.standard;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.ralderia.security.SecurityRun;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;

/** What the password tests share: password protection bought, its protect and remove items, a file that needs its password. */
final class Passwords {

	private Passwords() {
	}

	/** with password protection bought, file opened in the reader */
	static Activity bought(Application app, File file) throws Exception {
		BillingClient.addTestPurchase("password_protect");
		return SecurityRun.open(app, file);
	}

	/** the reader's "Protect with password"; the purchase asks for an account first: the user goes on without one */
	static void protect(Activity reader) throws Exception {
		SecurityRun.menu(reader, "Protect with password");
		SecurityRun.closeDialog();
	}

	/** the remove item of the password module, past the account question, confirmed */
	static void remove(Activity reader) throws Exception {
		// Picks the item by its position in the menu, then dismisses the account question and
		// accepts the confirmation.
		SecurityRun.menuItem(reader, 3, 4);
		SecurityRun.closeDialog();
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "OK");
	}

	/** file does not open without a password */
	static void needsPassword(File file) throws Exception {
		// Only InvalidPasswordException counts as a pass; any other IOException from loading
		// propagates and fails the test.
		try {
			PDDocument.load(file).close();
			fail("opens without a password");
		} catch (InvalidPasswordException expected) {
		}
	}
}
