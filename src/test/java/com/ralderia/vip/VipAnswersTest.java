/*
 * Asks VipManager for VIP rights in each account state within one session and checks the message
 * code it sends back. ask passes a main-looper Handler that copies the message it receives,
 * because Android recycles the original once handleMessage returns, and then waits until the copy
 * is set. The states run in order: guest, signed in without VIP, VIP, an unknown ticket and no
 * server. Each step changes the account or server that the next step uses.
 */
package com.ralderia.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import server.Loopback;

/** The VIP check's three answers: 10002 (not signed in or refused), 10001 (no VIP), 10000 (VIP, with its end date). */
@RunWith(RobolectricTestRunner.class)
public class VipAnswersTest extends AccountUi.ServerTest {

	private Message ask() throws Exception {
		final Message[] answer = new Message[1];
		VipManager.getInstance().checkVipRights(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = Message.obtain(msg);
			}
		}, "");
		AccountUi.waitFor("VIP answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer[0] != null;
			}
		});
		return answer[0];
	}

	@Test
	public void answers() throws Exception {
		Application app = StartApp.device();
		MainActivity main = AccountUi.firstLaunch(app);

		// a guest gets 10002 without asking the server
		assertEquals(10002, ask().what);
		// A guest's answer comes without any request to the rights endpoint.
		assertFalse(server.requests().toString().contains("/api/vip/rights"));

		AccountUi.openMeTab(main);
		AccountUi.signUpAndIn(main, "Di", "di@example.com", "password1");
		// Signed in but not yet granted VIP, the account gets 10001.
		assertEquals(10001, ask().what);

		// a VIP granted by the test (as a purchase would) gets 10000 with its end date, and the tab shows the badge
		server.grantVip("di@example.com", "2030-01-31 00:00:00");
		Message vip = ask();
		assertEquals(10000, vip.what);
		// The end date granted on the server comes back unchanged in the message's expire_time.
		assertEquals("2030-01-31 00:00:00", vip.getData().getString("expire_time"));
		// The Me tab is left and reopened so its header is drawn again after the VIP answer. The
		// badge must show, and the link to open VIP must be hidden.
		main.findViewById(R.id.sohu_item_doc).performClick();
		AccountUi.openMeTab(main);
		StartApp.settle();
		assertTrue(AppCore.getInstance().getConnectAccount().isVip());
		View badge = main.findViewById(R.id._71000_hm_zaltero_account_info_head_vip_tv);
		assertTrue(badge.isShown());
		assertFalse(main.findViewById(R.id._71000_hm_zaltero_account_info_head_vip_open_tv).isShown());

		// a ticket the server does not know is refused: 10002
		AppCore.getInstance().getConnectAccount().setTgt("TGT-unknown");
		assertEquals(10002, ask().what);

		// no server: 10002
		// the ports stay this test's while its server is down: no other test's server answers there
		Loopback.take();
		server.stop();
		AppCore.getInstance().getConnectAccount().setTgt("TGT-any");
		assertEquals(10002, ask().what);
		server = AccountUi.startServer();
		Loopback.give();
	}
}
