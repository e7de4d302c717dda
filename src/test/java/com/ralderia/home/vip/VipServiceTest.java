package com.ralderia.home.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralderia.app.AppCore;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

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

	@Test
	public void signInAsVipKeepsEndDate() throws Exception {
		Application app = StartApp.device();
		MainActivity main = AccountUi.firstLaunch(app);
		AccountUi.SignIn signIn = AccountUi.openSignIn(main);
		AccountUi.signUpByMail(signIn, "Val", "val@example.com", "password1");
		server.grantVip("val@example.com", "2030-01-31 00:00:00");

		// the sign-in form's check of VIP rights keeps the end date that the server answers, and so does
		// the check that the "Me" tab makes when the user comes back to it, which shows the date
		final VipLoginActivity login = signIn.screen;
		AccountUi.type(login, R.id.activity_login_phonemail_et, "val@example.com");
		AccountUi.type(login, R.id.activity_login_password_et, "password1");
		AccountUi.click(login, R.id.activity_login_login_tv);
		AccountUi.waitFor("signed in as a VIP", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertTrue(AppCore.getInstance().getConnectAccount().isVip());
		assertEquals("2030-01-31 00:00:00", AppCore.getInstance().getConnectAccount().getValidTime());
		AccountUi.returnTo(main, signIn.request, login);
		final int checks = vipChecks();
		main.findViewById(R.id.sohu_item_doc).performClick();
		AccountUi.openMeTab(main);
		AccountUi.waitFor("the \"Me\" tab's VIP check", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return vipChecks() > checks;
			}
		});
		StartApp.settle();
		assertTrue(AccountUi.texts(main).toString(), AccountUi.texts(main).contains("2030-01-31到期"));
	}

	private int vipChecks() {
		int n = 0;
		for (String request : server.requests())
			if (request.contains("/api/vip/rights"))
				n++;
		return n;
	}
}
