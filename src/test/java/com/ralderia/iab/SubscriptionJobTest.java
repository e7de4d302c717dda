/*
 * Runs a subscribed user through adding a drive that needs the subscription. The server is told to
 * grant the subscription before the app starts, so adding the drive brings up the account dialog
 * and the entitlement only flips once sign-up there succeeds. The test then checks three things:
 * the server saw the apps query with an access token, the settings hold the expiry the server
 * granted, and no upgrade dialog was ever shown. The server field is shared with the After method,
 * so its ports are released even when an assertion fails midway.
 */
package com.ralderia.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.home.cloud.CloudUi;
import com.ralderia.iab.upgrade.UpgradeDialog;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.account.AccountServer;

/**
 * A subscriber (the account server's stand-in grants the subscription): the account that the
 * purchase asks for is made in its dialog, the app store's list then answers subscribed, and the
 * drive behind the subscription goes on without the upgrade dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {
	private AccountServer server;

	@After
	public void stop() {
		// Null when AccountUi.startServer threw, for instance after bind gave up on a port that
		// stayed taken.
		if (server != null)
			server.stop();
	}

	@Test
	public void subscriberPassesTheGate() throws Exception {
		server = AccountUi.startServer();
		server.grantSubscription("sam@example.com", "2027-12-14");
		Application app = StartApp.device();
		Activity home = HomeRun.start(app);
		// False before sign-up, so the true awaited below comes from the sign-up and not from
		// earlier state.
		assertFalse(BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL));

		CloudUi.addCloud(home, "OneDrive Business");
		Dialog account = SecurityRun.dialog();
		AccountUi.signUpInDialog(account, "Sam", "sam@example.com", "secret123");
		// The entitlement follows network replies that arrive on other threads, so the main looper
		// is run until it holds, for up to ten seconds.
		AccountUi.waitFor("subscribed", new Callable<Boolean>() {
			public Boolean call() {
				return BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL);
			}
		});
		StartApp.settle();

		boolean asked = false;
		// Only the start of each request is matched, because the token after the query parameter
		// differs from one sign-up to the next.
		for (String request : server.requests())
			asked |= request.startsWith("GET /" + AccountServer.MY_APPS + "?access-token=");
		// On failure the message is the whole request list, which shows what the server did
		// receive.
		assertTrue(server.requests().toString(), asked);
		// The expiry granted to the server before sign-up reaches the app's settings unchanged.
		assertEquals("2027-12-14", AppCore.getInstance().getSettings().getExpireDate());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse("no upgrade dialog", d instanceof UpgradeDialog);
		// past the gate, the drive's own sign-in runs: its directory service's stand-in refuses
		assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
	}
}
