/*
 * Helpers for tests that sign up, sign in and use the app's account screens against the account
 * server. startServer reads the app's config file for the server's ports and binds the server,
 * retrying while another run still holds a port; ServerTest wraps this in a start and stop around
 * each test. The sign-in helpers are chained: openSignIn taps through the Me tab and keeps the
 * launch request, open builds the named activity, the sign-up and sign-in helpers type and tap on
 * it, and returnTo hands its result back to the home screen. waitFor is the one waiting loop,
 * running the main looper while network replies come in on other threads.
 */
package com.ralderia.module.connectpdf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralderia.app.AppCore;
import com.ralderia.home.HomeRun;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.account.MailRegistSuccessActivity;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import server.account.AccountServer;

/** What the account, VIP, start, review and security tests do as a user: start the app, tap, type, sign up and in. */
public class AccountUi {

	/** A test against the account server stand-in, started before each test and stopped after it. */
	public abstract static class ServerTest {
		/**
		 * Set before each test, and subclasses read its request log.
		 */
		protected AccountServer server;

		@Before
		public void startServer() throws Exception {
			server = AccountUi.startServer();
		}

		@After
		public void stopServer() {
			server.stop();
		}
	}

	/** The account server stand-in on the ports that the app's settings name (app API, sign-on, web, cloud documents). */
	public static AccountServer startServer() throws Exception {
		List<Integer> ports = new ArrayList<Integer>();
		// Several of the addresses can share a port, and each port is bound once, in the order
		// first seen.
		for (String key : new String[]{"url_ip", "url_sso", "url_wap_service", "url_doc_cloud"}) {
			int port = port(key);
			if (!ports.contains(port))
				ports.add(port);
		}
		int[] list = new int[ports.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = ports.get(i);
		// Each retry starts the server afresh on the whole port list.
		return bind(() -> AccountServer.start(list));
	}

	/** The port of the address that the app's settings give under that name. */
	public static int port(String setting) throws Exception {
		// Everything up to and including the last colon is dropped, so a value ending in ":8080"
		// gives 8080.
		return Integer.parseInt(setting(setting).replaceAll(".*:", ""));
	}

	/** The value that the app's settings file gives under that name. */
	public static String setting(String name) throws Exception {
		Properties config = new Properties();
		// A relative path, so the tests must run with the module directory as their working
		// directory.
		try (FileInputStream in = new FileInputStream("src/main/res/raw/config_core.properties")) {
			config.load(in);
		}
		// Null when the file has no such name.
		return config.getProperty(name);
	}

	/** Starts a stand-in on its loopback port, waiting while another run on this machine still holds it. */
	public static <T> T bind(Callable<T> server) throws Exception {
		for (int attempt = 0; ; attempt++) {
			try {
				return server.call();
			} catch (java.net.BindException e) {
				// 60 retries 2 s apart, roughly two minutes, before the BindException is rethrown.
				// Any other exception passes through at once.
				if (attempt == 60)
					throw e;
				Thread.sleep(2000);
			}
		}
	}

	/** The app started from the launcher, as the user taps its icon; returns the home screen. */
	public static MainActivity launch(Application app) throws Exception {
		// the screens the app asked for before (kept in the one started-activity queue) are behind the user now
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		Activity front = StartApp.launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The front activity must be the home screen; anything else fails here.
		assertTrue(front instanceof MainActivity);
		return (MainActivity) front;
	}

	/** The first start: the intro pages are paged through and left with their start button. */
	public static MainActivity firstLaunch(Application app) throws Exception {
		MainActivity main = launch(app);
		View root = main.getWindow().getDecorView();
		// Only the first start shows the intro pager, so calling this on a later launch fails.
		assertNotNull("intro pages", root.findViewById(R.id.app_starting_vp));
		HomeRun.leaveIntro(root);
		return main;
	}

	/** Runs the main looper until the condition holds (network answers come on other threads), ten seconds of app time at most. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, 10, condition);
	}

	/** Runs the main looper until the condition holds, so many seconds of app time at most. */
	public static void waitFor(String what, long seconds, Callable<Boolean> condition) throws Exception {
		// seconds times 20 rounds, each with 50 ms of looper time and a 50 ms sleep, so ten
		// seconds means 200 rounds. The condition is checked only after an idle, so even one that
		// already holds costs one round.
		for (long i = 0; i < seconds * 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		// The what text names the condition in the failure message.
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The activity that the given one started last with the given class (for a result or not). */
	public static ShadowActivity.IntentForResult started(final Activity from, final Class<? extends Activity> cls) throws Exception {
		final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
		waitFor(cls.getSimpleName() + " started", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ShadowActivity.IntentForResult next;
				// Drains the whole queue on every check and keeps the last match. Entries for
				// other classes are dropped, so a later call cannot see them.
				while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
					if (next.intent.getComponent() != null && cls.getName().equals(next.intent.getComponent().getClassName()))
						found[0] = next;
				}
				return found[0] != null;
			}
		});
		// Never null here, because waitFor throws when nothing matched.
		return found[0];
	}

	/** Opens the activity that the intent names, as Android would. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
		// setup drives the activity through creation to resumed and visible, and settle then lets
		// its first posted work run.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		StartApp.settle();
		return activity;
	}

	/** Hands the finished child's result to the activity that started it, which then comes back to the front. */
	public static void returnTo(Activity parent, ShadowActivity.IntentForResult request, Activity child) throws Exception {
		// The parent receives the child's result code and data, matched to the intent of the
		// original request.
		shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// A pause followed by a resume stands for the parent coming back to the front after the
		// child.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(parent);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
		StartApp.settle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		// The tap must report true, or the test fails here.
		assertTrue(HomeRun.tapOn(null, activity.findViewById(id), 0));
	}

	public static List<String> texts(Activity activity) {
		return StartApp.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
	}

	/** Taps the "Me" tab of the home screen. */
	public static void openMeTab(MainActivity main) throws Exception {
		// The tab is tapped whatever its current state, and the result is not checked.
		HomeRun.tapOn(null, main.findViewById(R.id.sohu_item_account), 0);
		StartApp.settle();
	}

	/** From the "Me" tab: taps the profile head, which opens the sign-in screen for a guest. */
	private static VipLoginActivity openSignIn(MainActivity main, ShadowActivity.IntentForResult[] request) throws Exception {
		openMeTab(main);
		// For a guest the profile head opens the sign-in screen, which Robolectric records but
		// does not start.
		HomeRun.tapOn(null, main.findViewById(R.id._71000_hm_zaltero_account_info_head_ll), 0);
		// The request is kept so that returnTo can later hand the sign-in result back to the home
		// screen.
		request[0] = started(main, VipLoginActivity.class);
		return open(VipLoginActivity.class, request[0].intent);
	}

	/** The sign-in screen opened from the "Me" tab, with the request that opened it. */
	public static class SignIn {
		public final VipLoginActivity screen;
		public final ShadowActivity.IntentForResult request;

		SignIn(VipLoginActivity screen, ShadowActivity.IntentForResult request) {
			this.screen = screen;
			this.request = request;
		}
	}

	public static SignIn openSignIn(MainActivity main) throws Exception {
		// A one-element array lets the private overload hand back the request alongside the
		// screen.
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		VipLoginActivity screen = openSignIn(main, request);
		return new SignIn(screen, request[0]);
	}

	/** Signs up with an e-mail address on the sign-in screen; the stand-in counts its activation mail as opened, and the sign-in form shows again. */
	public static void signUpByMail(SignIn signIn, String nickname, String mail, String password) throws Exception {
		VipLoginActivity login = signIn.screen;
		// The phone-or-mail choice comes first, and the sign-up link then switches to the sign-up
		// form.
		click(login, R.id.activity_loginchoose_phonemail_rl);
		click(login, R.id.activity_login_regist_tv);
		type(login, R.id.activity_regist_nick_et, nickname);
		type(login, R.id.activity_regist_phonemail_et, mail);
		type(login, R.id.activity_regist_password_et, password);
		click(login, R.id.activity_regist_regist_tv);
		// A successful sign-up asks for the mail page, which is opened here by hand from its
		// recorded intent.
		ShadowActivity.IntentForResult done = started(login, MailRegistSuccessActivity.class);
		MailRegistSuccessActivity mailPage = open(MailRegistSuccessActivity.class, done.intent);
		click(mailPage, R.id.activity_mail_regist_login_tv);
		// Only the result code goes back, with no data, and the sign-in screen then shows its form
		// again.
		shadowOf(login).receiveResult(done.intent, shadowOf(mailPage).getResultCode(), null);
		StartApp.settle();
	}

	/** Signs in with account and password on the sign-in form; when that succeeds, the "Me" tab comes back. */
	public static void signIn(MainActivity main, final SignIn signIn, String account, String password) throws Exception {
		final VipLoginActivity login = signIn.screen;
		// The choice button is tapped only when the form is hidden, so repeated calls on the same
		// screen skip it.
		if (login.findViewById(R.id.activity_login_ll).getVisibility() != View.VISIBLE)
			click(login, R.id.activity_loginchoose_phonemail_rl);
		type(login, R.id.activity_login_phonemail_et, account);
		type(login, R.id.activity_login_password_et, password);
		click(login, R.id.activity_login_login_tv);
		waitFor("sign-in", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Stops on either outcome: the screen finishing, which is success, or any error
				// text. Text made only of whitespace counts as none.
				return login.isFinishing() || ((TextView) login.findViewById(R.id.activity_login_error_tv)).getText().toString().trim().length() > 0;
			}
		});
		// On failure the screen stays open with its error, for the caller to read.
		if (login.isFinishing())
			returnTo(main, signIn.request, login);
	}

	/** Signs up by mail and signs in from the "Me" tab: the usual start of a test that needs an account. */
	public static void signUpAndIn(MainActivity main, String nickname, String mail, String password) throws Exception {
		SignIn signIn = openSignIn(main);
		signUpByMail(signIn, nickname, mail, password);
		signIn(main, signIn, mail, password);
		assertTrue("signed in", signIn.screen.isFinishing());
		// Passing requires both the finished screen and an account that is no longer a guest.
		assertTrue(!AppCore.getInstance().getConnectAccount().isGuest());
	}

	/** The module's account dialog, shown over the activity. */
	public static Dialog loginDialog(Activity activity) throws Exception {
		ZalteroAccountModule.getInstance().showLoginDialog(activity, null);
		StartApp.settle();
		// The latest dialog the shadow recorded is taken to be the account dialog.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Signs up in the account dialog (the module's, or the one a purchase asks for first) against
	 * the account server stand-in: the module has the account's token and id, the app keeps its access token.
	 */
	public static void signUpInDialog(Dialog dialog, String name, String mail, String password) throws Exception {
		// The sign-up link switches the dialog to its form, which has to settle before the fields
		// can be filled.
		HomeRun.tapOn(null, dialog.findViewById(R.id.zaltero_cloud_sign_up), 0);
		StartApp.settle();
		((EditText) dialog.findViewById(R.id.zaltero_cpdf_name_input)).setText(name);
		((EditText) dialog.findViewById(R.id.zaltero_cpdf_email_input)).setText(mail);
		((EditText) dialog.findViewById(R.id.zaltero_cpdf_password_input)).setText(password);
		HomeRun.tapOn(null, dialog.findViewById(R.id.zaltero_cloud_signup_btn), 0);
		waitFor("signed up, the app keeping the access token", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// All three must be present: the module's token, its user id and the access token
				// stored in preferences. Any one missing keeps the wait going.
				return ZalteroAccountModule.getInstance().getToken() != null && ZalteroAccountModule.getInstance().getUserId() != null
						&& AppCore.getInstance().getPreferences().getString("zaltero_hm_foxitaccout", "zaltero_hm_accesstoken", null) != null;
			}
		});
		StartApp.settle();
	}
}
