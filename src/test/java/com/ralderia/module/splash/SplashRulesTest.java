/*
 * Two rules of the start screen. In the first test, the third launch brings the rate prompt and
 * "Rate later" is tapped. The next launch shows no prompt, and a later-time value moved eight days
 * back brings it again. "No, thanks" then records that prompts end, and the last launch shows
 * none. In the second test, a signed-up account granted VIP on its own server gets its launch ad
 * closed by the VIP check, not by the countdown.
 */
package com.ralderia.module.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import server.account.AccountServer;

/** "Rate later" waits seven days and the second prompt is the last; a VIP gets no launch ad. */
@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest {

	@Test
	public void rateLaterWaitsSevenDays() throws Exception {
		Application app = StartApp.device();
		AccountUi.firstLaunch(app);
		AccountUi.launch(app);
		AccountUi.launch(app);
		Dialog first = RatePromptTest.shownDialog();
		// Assumes the third launch showed the prompt, as RatePromptTest checks.
		View later = ReaderDriver.findText(first.getWindow().getDecorView(), "Rate later");
		later.performClick();
		assertFalse(first.isShowing());

		AccountUi.launch(app);
		assertEquals(null, RatePromptTest.shownDialog());

		// eight days after "later" it asks once more, now with "No, thanks"
		String eightDaysAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault())
				.format(new Date(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
		AppCore.getInstance().getPreferences().putString(PreferenceSettings.prefName, "rate_dialog_click_later_time", eightDaysAgo);
		AccountUi.launch(app);
		Dialog second = RatePromptTest.shownDialog();
		assertNotNull(second);
		ReaderDriver.findText(second.getWindow().getDecorView(), "No, thanks").performClick();
		// "No, thanks" sets rate_dialog_no_popup, and the next launch shows no prompt.
		assertTrue(AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "rate_dialog_no_popup", false));

		AccountUi.launch(app);
		assertEquals(null, RatePromptTest.shownDialog());
	}

	@Test
	public void vipGetsNoLaunchAd() throws Exception {
		// This test starts its own server and stops it in finally, even when an assertion fails.
		AccountServer server = AccountUi.startServer();
		try {
			Application app = StartApp.device();
			MainActivity main = AccountUi.firstLaunch(app);
			AccountUi.openMeTab(main);
			// Sign-up goes through the Me tab while the server runs, so the account exists there
			// before grantVip.
			AccountUi.signUpAndIn(main, "Jo", "jo@example.com", "password1");
			server.grantVip("jo@example.com", "2030-01-31 00:00:00");
			// Same ad code and URL as LaunchAdTest, but no image is put on the server.
			AppCore.getInstance().getAppInfoPrefs().setAdvertimementCode("100");
			AppCore.getInstance().getAppInfoPrefs().setAdvertimementDownloadUrl(server.baseUrl() + "/ad/launch.png");

			MainActivity next = AccountUi.launch(app);
			final View root = next.getWindow().getDecorView();
			// The ad view is waited for because the VIP check finishes in the background after
			// launch.
			AccountUi.waitFor("ad closed after the VIP check", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return root.findViewById(R.id.tv_ad_time) == null;
				}
			});
			// The account module reports VIP after the check.
			assertTrue(AppCore.getInstance().getConnectAccount().isVip());
			// closed by the check, not by a countdown that ran out
			assertFalse(AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "splash_ad_finished", false));
		} finally {
			server.stop();
		}
	}
}
