/*
 * Drives the update check end to end against the account test server that AccountUi.ServerTest
 * keeps in its server field. startAndWaitForDialog is shared with UpdateRulesTest. It launches
 * twice and polls until a dialog with the common OK button shows, and it checks the version
 * request only on the second launch. The test first seeds the server with a file and a higher
 * version. It then walks through the offer and the mobile-data prompt and runs the download
 * service by hand. Last, it waits for the install intent and compares the saved file with the
 * served bytes.
 */
package com.ralderia.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import server.account.AccountServer;

/** A later start asks the update server; a newer version is offered in a dialog and downloaded for installing. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends AccountUi.ServerTest {

	/** Starts the app a second time (the first start never checks) and waits for the check's dialog. */
	public static Dialog startAndWaitForDialog(Application app, final AccountServer server) throws Exception {
		AccountUi.firstLaunch(app);
		// The list's toString matches the path under any request method. The later check instead
		// needs the exact POST entry.
		assertFalse(server.requests().toString().contains("/api/apk/version"));
		AccountUi.launch(app);
		AccountUi.waitFor("update dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A dismissed or earlier dialog does not count: it must be showing and hold the
				// common OK button.
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dlg_common_ok) != null;
			}
		});
		assertTrue(server.requests().contains("POST /api/apk/version"));
		// The latest dialog is read again. It is the one the wait accepted unless another showed
		// in between.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		// These bytes are served, and the downloaded file is later compared with them byte for
		// byte.
		byte[] apk = "new version".getBytes("UTF-8");
		server.putFile("/apk/reader-1101.apk", apk);
		// One above the installed version code makes the server report a newer version. In
		// UpdateRulesTest, the 2 in this position gives the forced case. Here the 1 leaves the
		// cancel button showing.
		server.setLatestVersion(AppCore.getInstance().getVersionCode() + 1, 1, server.baseUrl() + "/apk/reader-1101.apk");
		Application app = StartApp.device();

		Dialog offer = startAndWaitForDialog(app, server);
		assertTrue(StartApp.texts(offer.getWindow().getDecorView(), new ArrayList<String>()).contains("Fixes and improvements"));
		// A visible cancel button means this offer can be put off.
		assertTrue(offer.findViewById(R.id.dlg_common_cancel).isShown());
		offer.findViewById(R.id.dlg_common_ok).performClick();
		assertFalse(offer.isShowing());
		// Settling lets the Wi-Fi prompt, which follows the OK, come up before it is looked for.
		StartApp.settle();

		// not on Wi-Fi: the user agrees to mobile data
		Dialog wifi = ShadowDialog.getLatestDialog();
		assertTrue(wifi.isShowing());
		assertTrue(StartApp.texts(wifi.getWindow().getDecorView(), new ArrayList<String>()).contains("No Wi-Fi"));
		wifi.findViewById(R.id.dlg_common_ok).performClick();

		// Confirming the prompt starts ApkUpdateService with the file's URL rather than
		// downloading in place. The shadow only records that intent.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(ApkUpdateService.class.getName(), download.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/apk/reader-1101.apk", download.getStringExtra("url"));
		// The recorded intent has to be run by hand: flags 0 and start id 1.
		Robolectric.buildService(ApkUpdateService.class, download).create().startCommand(0, 1);
		final Intent[] install = new Intent[1];
		AccountUi.waitFor("install", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each call consumes one recorded activity start, so any non-VIEW starts are
				// skipped until the install intent or none is left.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				while (next != null && !Intent.ACTION_VIEW.equals(next.getAction()))
					next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				install[0] = next;
				return next != null;
			}
		});
		// This MIME type marks an Android package, which is what the system installer opens.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The data string is the failure message, so a wrong path shows in the report.
		assertTrue(install[0].getDataString(), install[0].getDataString().endsWith("/ZalteroApk/reader-1101.apk"));
		// The file is named by the URL's last segment inside ApkUpdateService.DOWNLOAD_DIR.
		File file = new File(ApkUpdateService.DOWNLOAD_DIR, "reader-1101.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}
}
