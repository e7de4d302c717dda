/*
 * Drives the account flow end to end on a Robolectric device, against the test server that the
 * inherited AccountUi.ServerTest provides as server. The main activity is launched, the Me tab
 * opened, and the sign-in screen walked through registration. Screens started for a result are
 * never launched by Robolectric; each is built by hand from the recorded intent, and its result is
 * fed back with receiveResult. The server's last SMS code links registration to confirmation, and
 * the shared account in AppCore is checked after sign-out and after the second sign-in.
 */
package com.ralderia.module.connectpdf.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ProgressBar;

import com.ralderia.app.AppCore;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.Callable;

/** The "Me" tab: sign up with a phone number and its SMS code, the profile and storage bar, sign out, sign in again. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest extends AccountUi.ServerTest {

	@Test
	public void signUpWithSmsCodeProfileSignOutAndIn() throws Exception {
		Application app = StartApp.device();
		MainActivity main = AccountUi.firstLaunch(app);
		AccountUi.openMeTab(main);
		assertTrue(AccountUi.texts(main).contains("Sign in to enjoy VIP"));

		// sign up with a phone number
		AccountUi.SignIn signIn = AccountUi.openSignIn(main);
		VipLoginActivity login = signIn.screen;
		AccountUi.click(login, R.id.activity_loginchoose_phonemail_rl);
		AccountUi.click(login, R.id.activity_login_regist_tv);
		AccountUi.type(login, R.id.activity_regist_nick_et, "Ann");
		AccountUi.type(login, R.id.activity_regist_phonemail_et, "13800000001");
		AccountUi.type(login, R.id.activity_regist_password_et, "secret123");
		AccountUi.click(login, R.id.activity_regist_regist_tv);

		// the SMS-code screen takes the code that the server sent
		ShadowActivity.IntentForResult smsRequest = AccountUi.started(login, PhoneRegistSuccessActivity.class);
		// The SMS screen is built from the intent the sign-in screen recorded, so the test owns
		// its lifecycle and can watch it finish.
		final PhoneRegistSuccessActivity sms = AccountUi.open(PhoneRegistSuccessActivity.class, smsRequest.intent);
		assertTrue(AccountUi.texts(sms).toString(), AccountUi.texts(sms).contains("Enter the code sent to 13800000001"));
		// The code is read back from the test server, not fixed, so it always matches what this
		// registration produced.
		AccountUi.type(sms, R.id.et, server.lastSmsCode());
		AccountUi.click(sms, R.id.activity_phone_regist_submit_tv);
		// Confirmation does not finish inside the click, so waitFor repeats the check until the
		// SMS screen is finishing.
		AccountUi.waitFor("code confirmed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sms.isFinishing();
			}
		});
		// Only the SMS screen's result code is handed back, with null data; the sign-in screen
		// must react to it by finishing itself, which the next lines check.
		shadowOf(login).receiveResult(smsRequest.intent, shadowOf(sms).getResultCode(), null);
		StartApp.settle();
		assertTrue(login.isFinishing());
		AccountUi.returnTo(main, signIn.request, login);

		// the profile shows the new account; the storage bar fills when the tab is opened again
		assertTrue(AccountUi.texts(main).contains("Ann"));
		// Leaving for the documents tab and opening Me again is what makes the storage bar load;
		// the first visit shows only the profile.
		main.findViewById(R.id.sohu_item_doc).performClick();
		AccountUi.openMeTab(main);
		AccountUi.waitFor("storage", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AccountUi.texts(main).contains("云文档空间使用情况（0.00KB/1.00G）");
			}
		});
		assertTrue(((ProgressBar) main.findViewById(R.id._71000_hm_zaltero_account_info_volume_progress)).isShown());

		// the profile page signs out
		main.findViewById(R.id._71000_hm_zaltero_account_info_head_ll).performClick();
		ShadowActivity.IntentForResult profileRequest = AccountUi.started(main, UserPersonalActivity.class);
		UserPersonalActivity profile = AccountUi.open(UserPersonalActivity.class, profileRequest.intent);
		AccountUi.click(profile, R.id.activity_user_personal_logout);
		assertTrue(profile.isFinishing());
		AccountUi.returnTo(main, profileRequest, profile);
		// Sign-out is checked on the shared account in AppCore, not just on the screen, so the
		// second sign-in starts from a guest.
		assertTrue(AppCore.getInstance().getConnectAccount().isGuest());
		List<String> texts = AccountUi.texts(main);
		assertTrue(texts.toString(), texts.contains("Sign in to enjoy VIP"));

		// and signs in again with the password
		signIn = AccountUi.openSignIn(main);
		AccountUi.signIn(main, signIn, "13800000001", "secret123");
		assertTrue(signIn.screen.isFinishing());
		assertEquals("Ann", AppCore.getInstance().getConnectAccount().getNickname());
		assertTrue(AccountUi.texts(main).contains("Ann"));
	}
}
