/*
 * Two licence flows, each run against a started home screen. The first plants an activated flag
 * with a key that cannot pass, starts the server on port 18085 through AccountUi.bind, activates,
 * and waits for the failure text. The server is stopped in finally, so a failed wait does not
 * leave the port taken for later tests. The second pins the install time, lets the trial checker
 * write its data file, then rewrites the file to date the install 31 days back and expects the
 * closing dialog.
 */
package com.ralderia.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.home.HomeRun;
import com.ralderia.license.OnlineLicenseChecker;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.license.LicenseServer;

/** The online activation against the licence server's stand-in, which refuses, and the 30-day trial. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {

	@Test
	public void onlineActivationIsRefused() throws Exception {
		Application app = StartApp.device();
		final Activity home = HomeRun.start(app);
		// a stored key that fails the local check is dropped and activation starts again
		AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "license_control_actived", true);
		AppCore.getInstance().getPreferences().putString(PreferenceSettings.prefName, "license_control_licenseKey", "made up");
		LicenseServer server = AccountUi.bind(() -> LicenseServer.start(18085));
		try {
			new OnlineLicenseChecker().activate(home);
			// The progress text must already be showing as soon as activate returns, before the
			// server's answer is awaited.
			assertTrue(SecurityRun.dialogTexts().toString(), SecurityRun.dialogTexts().contains("Activating the license…"));
			AccountUi.waitFor("License activation failed.", new Callable<Boolean>() {
				public Boolean call() {
					return SecurityRun.dialogTexts().contains("License activation failed.");
				}
			});
		} finally {
			server.stop();
		}
		// With a default of true, this passes only if the flag was stored as false, not if it was
		// merely removed.
		assertFalse(AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "license_control_actived", true));
	}

	@Test
	public void trialEndsAfterThirtyDays() throws Exception {
		Application app = StartApp.device();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Pins the install time to now, so the first line of the data file can be compared with a
		// known value.
		info.firstInstallTime = System.currentTimeMillis();
		Activity home = HomeRun.start(app);

		com.ralderia.license.LicenseChecker trial = new com.ralderia.license.LicenseChecker();
		trial.activate(home);
		StartApp.settle();
		assertTrue(SecurityRun.dialogTexts().toString(), SecurityRun.dialog() == null);
		File file = new File(Environment.getExternalStorageDirectory(), ".android/.data/." + app.getPackageName() + "/.lcactivate.data");
		// The file holds CRLF-separated lines: the first is the install time in milliseconds, and
		// the second is written back unchanged below.
		String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r\n");
		assertEquals(String.valueOf(info.firstInstallTime), lines[0]);
		assertTrue(trial.isActivated());

		// the file says the app came 31 days ago: the trial has ended
		long then = info.firstInstallTime - 31L * 24 * 60 * 60 * 1000;
		Files.write(file.toPath(), (then + "\r\n" + lines[1]).getBytes(StandardCharsets.UTF_8));
		trial.activate(home);
		StartApp.settle();
		// The dialog must hold exactly the message and a single OK button.
		assertEquals("[The trial period has ended. The app will close., OK]", SecurityRun.dialogTexts().toString());
	}
}
