package com.ralderia.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import server.Loopback;

/** A forced update can't be put off; no dialog when the app is current; one check a day; a failed check says so. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest extends AccountUi.ServerTest {

	private int checks() {
		int n = 0;
		for (String request : server.requests())
			if (request.equals("POST /api/apk/version"))
				n++;
		return n;
	}

	@Test
	public void forcedUpdateCannotBePutOff() throws Exception {
		server.setLatestVersion(AppCore.getInstance().getVersionCode() + 5, 2, server.baseUrl() + "/apk/reader.apk");
		Application app = StartApp.device();
		Dialog forced = UpdateCheckTest.startAndWaitForDialog(app, server);
		assertFalse(forced.findViewById(R.id.dlg_common_cancel).isShown());
		forced.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		forced.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue("back does not close it", forced.isShowing());
	}

	@Test
	public void currentVersionOnceADayAndFailure() throws Exception {
		server.setLatestVersion(AppCore.getInstance().getVersionCode(), 1, server.baseUrl() + "/apk/reader.apk");
		Application app = StartApp.device();
		AccountUi.firstLaunch(app);
		AccountUi.launch(app);
		AccountUi.waitFor("check", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return checks() == 1;
			}
		});
		StartApp.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no offer", dialog == null || !dialog.isShowing());

		// the same day no second check
		AccountUi.launch(app);
		assertEquals(1, checks());

		// on another day the server can't be reached: the check says it failed
		AppCore.getInstance().getAppInfoPrefs().setUpdateCheckDate("2000-01-01");
		// the ports stay this test's while its server is down: no other test's server answers there
		Loopback.take();
		server.stop();
		AccountUi.launch(app);
		AccountUi.waitFor("failure toast", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.showedToast("Could not check for updates.");
			}
		});
		server = AccountUi.startServer();
		Loopback.give();
	}

	/** The downloaded package is kept in the app's own files, where no other app can replace it before it is installed. */
	@Test
	public void packageIsKeptInAppFiles() throws Exception {
		server.putFile("/apk/reader-1101.apk", "new version".getBytes("UTF-8"));
		final Application app = StartApp.device();
		Intent download = new Intent(app, ApkUpdateService.class).putExtra("url", server.baseUrl() + "/apk/reader-1101.apk");
		Robolectric.buildService(ApkUpdateService.class, download).create().startCommand(0, 1);
		AccountUi.waitFor("download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(app.getFilesDir(), "ZalteroApk/reader-1101.apk").exists();
			}
		});
	}
}
