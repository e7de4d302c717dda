/*
 * Walks one sign-in screen through each refusal in turn, ending with a successful sign-in. The
 * refusals are local checks on the sign-up form, a wrong SMS code, a duplicate phone account, an
 * empty sign-in, a sign-in to an unconfirmed account and a wrong password. Server state carries
 * over from step to step: the phone account made early on is what later causes both the duplicate
 * refusal and the unconfirmed sign-in. ServerTest starts and stops the server around the test.
 */
package com.ralderia.module.connectpdf.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** What sign-up, the SMS code and sign-in refuse. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AccountUi.ServerTest {

	private static String text(VipLoginActivity login, int id) {
		// Not trimmed, so the assertions compare the exact text shown.
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	/**
	 * Overwrites all three fields on every call, so each attempt stands on its own values.
	 */
	private static void signUp(VipLoginActivity login, String nickname, String account, String password) {
		AccountUi.type(login, R.id.activity_regist_nick_et, nickname);
		AccountUi.type(login, R.id.activity_regist_phonemail_et, account);
		AccountUi.type(login, R.id.activity_regist_password_et, password);
		AccountUi.click(login, R.id.activity_regist_regist_tv);
	}

	@Test
	public void signUpAndSignInRules() throws Exception {
		Application app = StartApp.device();
		MainActivity main = AccountUi.firstLaunch(app);
		AccountUi.SignIn signIn = AccountUi.openSignIn(main);
		VipLoginActivity login = signIn.screen;
		AccountUi.click(login, R.id.activity_loginchoose_phonemail_rl);
		AccountUi.click(login, R.id.activity_login_regist_tv);
		// The request count before the form checks, which tells whether those checks reached the
		// server.
		int asked = server.requests().size();

		signUp(login, "", "13800000002", "secret123");
		assertEquals("Please enter a nickname", text(login, R.id.activity_regist_tip_tv));
		signUp(login, "Hal", "hal", "secret123");
		assertEquals("Please enter a valid phone number or email", text(login, R.id.activity_regist_tip_tv));
		signUp(login, "Hal", "13800000002", "short");
		assertEquals("The password must have 8 to 32 characters", text(login, R.id.activity_regist_tip_tv));
		signUp(login, "Hal!", "13800000002", "secret123");
		assertEquals("The nickname must not contain special characters", text(login, R.id.activity_regist_tip_tv));
		// The count is unchanged, so all four refused forms were rejected locally and sent
		// nothing.
		assertEquals(asked, server.requests().size());

		// a phone sign-up; a wrong SMS code keeps the account unconfirmed
		signUp(login, "Hal", "13800000002", "secret123");
		ShadowActivity.IntentForResult smsRequest = AccountUi.started(login, PhoneRegistSuccessActivity.class);
		final PhoneRegistSuccessActivity sms = AccountUi.open(PhoneRegistSuccessActivity.class, smsRequest.intent);
		AccountUi.click(sms, R.id.activity_phone_regist_submit_tv);
		assertEquals("Please enter the code", ((TextView) sms.findViewById(R.id.activity_phone_regist_error_tv)).getText().toString());
		// Picking between two fixed codes guarantees one that differs from the code the server
		// last sent.
		String wrong = server.lastSmsCode().equals("000000") ? "111111" : "000000";
		AccountUi.type(sms, R.id.et, wrong);
		AccountUi.click(sms, R.id.activity_phone_regist_submit_tv);
		AccountUi.waitFor("refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) sms.findViewById(R.id.activity_phone_regist_error_tv)).getText().toString().equals("wrong code");
			}
		});
		// A wrong code keeps the code screen open and leaves the app a guest.
		assertFalse(sms.isFinishing());
		assertTrue(AppCore.getInstance().getConnectAccount().isGuest());
		// back leaves the code screen; the sign-in form shows again
		sms.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		// The code screen's result goes back to the sign-in screen by hand, since Robolectric does
		// not deliver it.
		shadowOf(login).receiveResult(smsRequest.intent, shadowOf(sms).getResultCode(), null);
		StartApp.settle();
		assertTrue(login.findViewById(R.id.activity_login_ll).isShown());

		// the same account cannot sign up twice
		AccountUi.click(login, R.id.activity_login_regist_tv);
		signUp(login, "Hal", "13800000002", "secret123");
		final VipLoginActivity screen = login;
		// The duplicate is refused only by the server, so the test waits for its answer.
		AccountUi.waitFor("refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(screen, R.id.activity_regist_tip_tv).equals("the account exists");
			}
		});

		// sign-in: empty fields, an unconfirmed phone account, a wrong password
		AccountUi.click(login, R.id.activity_regist_login_tv);
		// Tapping sign-in with both fields empty is refused locally.
		AccountUi.click(login, R.id.activity_login_login_tv);
		assertEquals("Please enter the account and the password", text(login, R.id.activity_login_error_tv));
		// The phone account exists but was never confirmed, and its sign-in is refused with the
		// same text as a wrong password.
		AccountUi.signIn(main, signIn, "13800000002", "secret123");
		assertEquals("Wrong account or password", text(login, R.id.activity_login_error_tv));
		assertTrue(AppCore.getInstance().getConnectAccount().isGuest());

		AccountUi.click(login, R.id.activity_login_regist_tv);
		// A mail sign-up, whose activation AccountUi treats as done, so only the password decides
		// the next two sign-ins.
		AccountUi.signUpByMail(signIn, "Ida", "ida@example.com", "secret123");
		AccountUi.signIn(main, signIn, "ida@example.com", "wrongpass1");
		assertEquals("Wrong account or password", text(login, R.id.activity_login_error_tv));
		assertFalse(login.isFinishing());
		assertTrue(AppCore.getInstance().getConnectAccount().isGuest());
		assertEquals("", AppCore.getInstance().getConnectAccount().getTgt());

		AccountUi.signIn(main, signIn, "ida@example.com", "secret123");
		// The right password finishes the sign-in screen, and the nickname shown comes from the
		// mail sign-up.
		assertTrue(login.isFinishing());
		assertEquals("Ida", AppCore.getInstance().getConnectAccount().getNickname());
	}
}
