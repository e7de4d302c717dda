/*
 * Runs one start to the home screen and checks that the licence gate stayed silent. It requires
 * that HomeRun.start ends on MainActivity, that no security dialog is open, that LicenseManager
 * reports the app as activated, and that the home window shows a "Documents" text.
 */
package com.ralderia.activation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.ralderia.home.HomeRun;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start runs the licence check that the build's flags choose: no online activation, trial or
 * stub flag is set, so the default checker lets the home screen through with no licence dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseJobTest {

	@Test
	public void startPassesTheChosenCheck() throws Exception {
		Application app = StartApp.device();
		Activity home = HomeRun.start(app);
		assertTrue(home instanceof MainActivity);
		// The dialog's texts are the failure message, so an unexpected dialog's wording shows up
		// in the report.
		assertNull(String.valueOf(SecurityRun.dialogTexts()), SecurityRun.dialog());
		assertTrue(LicenseManager.isActivated());
		assertTrue(StartApp.texts(home.getWindow().getDecorView(), new java.util.ArrayList<String>()).contains("Documents"));
	}
}
