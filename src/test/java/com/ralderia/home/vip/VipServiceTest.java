package com.ralderia.home.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralderia.app.AppCore;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/** Signing in starts the VIP heartbeat service, whose timer keeps the sign-on ticket alive on the server. */
@RunWith(RobolectricTestRunner.class)
public class VipServiceTest extends AccountUi.ServerTest {

	@Test
	public void signInStartsHeartbeat() throws Exception {
		Application app = StartApp.device();
		MainActivity main = AccountUi.firstLaunch(app);
		AccountUi.openMeTab(main);
		AccountUi.signUpAndIn(main, "Cy", "cy@example.com", "password1");

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(VipService.class.getName(), started.getComponent().getClassName());

		// the service's timer fires after five minutes and then hourly; its beat is run here at once
		VipService service = Robolectric.buildService(VipService.class, started).create().startCommand(0, 1).get();
		Field beat = VipService.class.getDeclaredField("heartbeatTask");
		beat.setAccessible(true);
		((TimerTask) beat.get(service)).run();
		final String ticket = "GET /sso/login/second/" + AppCore.getInstance().getConnectAccount().getTgt();
		AccountUi.waitFor("heartbeat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.requests().contains(ticket);
			}
		});
		assertTrue(AppCore.getInstance().getConnectAccount().isLoggedIn());
	}
}
