/*
 * Robolectric test that an account without VIP rights is sent to the VIP web page after signing
 * up, and that the "Me" tab then shows it as unpaid. It drives the real MainActivity through the
 * AccountUi helpers and uses the `server` field that AccountUi.ServerTest provides. It then reads
 * the activities the app started from the Robolectric shadow of the Application, and nextVipPage
 * filters them. Reading consumes the started intents, so each check sees only activities started
 * since the one before.
 */
package com.ralderia.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.ralderia.view.webview.WebViewVipActivity;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The VIP server answers unpaid: the "Me" tab says so, and its VIP entries open the VIP page. */
@RunWith(RobolectricTestRunner.class)
public class VipGateTest extends AccountUi.ServerTest {

	/**
	 * Takes started intents off the shadow's queue until one targets WebViewVipActivity, dropping
	 * any other activity started on the way, and returns null when the queue runs out first.
	 */
	private Intent nextVipPage(Application app) {
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			// An intent with no component is implicit and is skipped, since it cannot name the VIP
			// page.
			if (next.getComponent() != null && WebViewVipActivity.class.getName().equals(next.getComponent().getClassName()))
				return next;
		}
		return null;
	}

	@Test
	public void unpaidAccountIsSentToTheVipPage() throws Exception {
		Application app = StartApp.device();
		final MainActivity main = AccountUi.firstLaunch(app);
		AccountUi.openMeTab(main);
		AccountUi.signUpAndIn(main, "Bo", "bo@example.com", "password1");
		// a signed-in account that is no VIP is shown the VIP page right after signing in
		assertTrue(nextVipPage(app) != null);

		// the tab asks the VIP server, which answers unpaid
		main.findViewById(R.id.sohu_item_doc).performClick();
		AccountUi.openMeTab(main);
		// Waits until the VIP rights request has reached the server, so the assertions below see
		// the state after the check and not the state before it.
		AccountUi.waitFor("VIP check", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.requests().toString().contains("/api/vip/rights");
			}
		});
		StartApp.settle();
		assertFalse(AppCore.getInstance().getConnectAccount().isVip());
		assertTrue(AccountUi.texts(main).contains("Not a VIP member"));
		View openVip = main.findViewById(R.id._71000_hm_zaltero_account_info_head_vip_open_tv);
		assertTrue(openVip.isShown());
		assertFalse(main.findViewById(R.id._71000_hm_zaltero_account_info_head_vip_tv).isShown());

		openVip.performClick();
		Intent page = nextVipPage(app);
		assertEquals(ApiUtil.getVipUrl() + "&MD=wd", page.getStringExtra("UMENG_URL"));

		// the "会员" entry of the menu opens it too
		ListView menu = (ListView) main.findViewById(R.id.fragment_mine_menu_listview);
		View vipRow = ReaderDriver.findText(menu, "会员");
		// findText may return a view nested inside the row, so this climbs to the list's direct
		// child, which is the view performItemClick is given along with its position and id.
		while (vipRow.getParent() != menu)
			vipRow = (View) vipRow.getParent();
		int position = menu.getPositionForView(vipRow);
		menu.performItemClick(vipRow, position, menu.getItemIdAtPosition(position));
		assertEquals(ApiUtil.getVipUrl() + "&MD=wd", nextVipPage(app).getStringExtra("UMENG_URL"));
	}
}
