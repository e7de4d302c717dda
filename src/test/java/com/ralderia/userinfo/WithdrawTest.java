/*
 * Tests the invite reward's withdrawal page against the account server from AccountUi.ServerTest.
 * openWithdraw taps the withdraw link on an invite page, opens the started activity by hand and
 * waits until the amount choices arrive. The tests then fill in the account and name and press
 * withdraw. withdrawShowsInRecords follows a successful withdrawal to the records page.
 * withdrawRules covers the checks made on the page and by the server, and counts withdrawal
 * requests to tell the two apart.
 */
package com.ralderia.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.ad.InviteTest;
import com.ralderia.ad.view.InviteActivity;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.ralderia.userinfo.view.ExtractActivity;
import com.ralderia.userinfo.view.ExtractRecordActivity;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/** Withdrawing the invite reward to an Alipay account, and the list of withdrawals; the rules that stop a withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest extends AccountUi.ServerTest {

	private ExtractActivity openWithdraw(Application app, InviteActivity invite) throws Exception {
		AccountUi.click(invite, R.id.tv_extract);
		// Robolectric only records the started intent, so the next activity is checked by class
		// name and then built from that intent.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ExtractActivity.class.getName(), next.getComponent().getClassName());
		final ExtractActivity extract = AccountUi.open(ExtractActivity.class, next);
		AccountUi.waitFor("withdraw data", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The amount buttons are added when the withdraw data comes back, so a non-empty
				// row means the page is ready.
				return ((LinearLayout) extract.findViewById(R.id.ll_extract_type)).getChildCount() > 0;
			}
		});
		return extract;
	}

	private void waitForToast(final String text) throws Exception {
		AccountUi.waitFor("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// showedToast looks at every toast shown since the last reset, not only the
				// latest, so a toast that a later one covers still counts.
				return ShadowToast.showedToast(text);
			}
		});
	}

	@Test
	public void withdrawShowsInRecords() throws Exception {
		Application app = StartApp.device();
		InviteActivity invite = InviteTest.openInvitePage(app, "Fay", "fay@example.com");
		// The reward is in hundredths: 3000 is shown below as 30.0.
		server.addReward("fay@example.com", 3000);
		ExtractActivity extract = openWithdraw(app, invite);
		assertEquals("30.0", ((TextView) extract.findViewById(R.id.tv_money)).getText().toString());
		List<String> texts = AccountUi.texts(extract);
		// Amounts above the balance are still offered, such as 50 against a balance of 30.
		assertTrue(texts.toString(), texts.contains("¥ 10.0") && texts.contains("¥ 20.0") && texts.contains("¥ 50.0"));

		// picks 20 yuan, gives the Alipay account and name
		ReaderDriver.findText(extract.getWindow().getDecorView(), "¥ 20.0").performClick();
		AccountUi.type(extract, R.id.et_alipay_account, "13900000002");
		AccountUi.type(extract, R.id.et_name, "Fay Lee");
		AccountUi.click(extract, R.id.bt_extract);
		waitForToast("您已成功申请提现");
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ExtractRecordActivity.class.getName(), next.getComponent().getClassName());

		final ExtractRecordActivity records = AccountUi.open(ExtractRecordActivity.class, next);
		AccountUi.waitFor("records", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AccountUi.texts(records).contains("13900000002");
			}
		});
		// Lets the remaining UI work run before the totals are read.
		StartApp.settle();
		assertEquals("20.0", ((TextView) records.findViewById(R.id.tv_total_money)).getText().toString());
		texts = AccountUi.texts(records);
		// The records page lists the new withdrawal as pending, with its expected arrival.
		assertTrue(texts.toString(), texts.contains("已发起提现，审核中") && texts.contains("预计3 days到账"));
		assertEquals("20.0", ((TextView) records.findViewById(R.id.tv_money)).getText().toString());
	}

	@Test
	public void withdrawRules() throws Exception {
		Application app = StartApp.device();
		InviteActivity invite = InviteTest.openInvitePage(app, "Gus", "gus@example.com");
		// 1500 gives a balance of 15.0, so 20 is too much while 10 fits once.
		server.addReward("gus@example.com", 1500);
		ExtractActivity extract = openWithdraw(app, invite);
		// Counted before the checks, so the later comparison shows that none of the refused
		// attempts reached the server.
		int asked = withdrawals();

		// an account that is neither a phone number nor a mail address
		AccountUi.type(extract, R.id.et_alipay_account, "gus");
		AccountUi.type(extract, R.id.et_name, "Gus");
		AccountUi.click(extract, R.id.bt_extract);
		// These refusals come from the page itself: the toast is there as soon as the click
		// returns, with no waiting.
		assertEquals("请输入正确的支付宝账号", ShadowToast.getTextOfLatestToast());
		// no name
		AccountUi.type(extract, R.id.et_alipay_account, "gus@example.com");
		AccountUi.type(extract, R.id.et_name, "");
		AccountUi.click(extract, R.id.bt_extract);
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		// more than the reward (20 of 15 yuan)
		AccountUi.type(extract, R.id.et_name, "Gus");
		ReaderDriver.findText(extract.getWindow().getDecorView(), "¥ 20.0").performClick();
		AccountUi.click(extract, R.id.bt_extract);
		assertEquals("可提现金额不足", ShadowToast.getTextOfLatestToast());
		// An unchanged count means the three refusals were made on the page without sending a
		// withdrawal request.
		assertEquals(asked, withdrawals());

		// the server refuses what it no longer holds: its message is shown, no records page opens
		ReaderDriver.findText(extract.getWindow().getDecorView(), "¥ 10.0").performClick();
		AccountUi.click(extract, R.id.bt_extract);
		waitForToast("您已成功申请提现");
		// Drains every recorded started activity, including this success's records page, so the
		// null check below concerns only the next attempt.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		AccountUi.type(extract, R.id.et_alipay_account, "gus@example.com");
		AccountUi.type(extract, R.id.et_name, "Gus");
		// 15 minus 10 leaves 5, yet the request for 10 goes through to the server, which refuses
		// it; its message is shown as a toast.
		AccountUi.click(extract, R.id.bt_extract);
		waitForToast("balance too low");
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// The page stays open after the server's refusal.
		assertFalse(extract.isFinishing());
	}

	/** The withdrawal requests the server has had (other requests go on in the background). */
	private int withdrawals() {
		int n = 0;
		for (String request : server.requests())
			if (request.contains("/api/beginWithdraw"))
				n++;
		return n;
	}
}
