package com.ralderia.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import com.android.billingclient.api.BillingClient;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.home.HomeRun;
import com.ralderia.iab.upgrade.UpgradeDialog;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How a purchase is answered: by the Play store for a store product, through the upgrade dialog's restore otherwise. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {
	private Activity home;
	private final List<Boolean> answers = new ArrayList<Boolean>();
	private final PurchaseCallback callback = new PurchaseCallback() {
		@Override
		public void onResult(boolean result) {
			answers.add(result);
		}
	};

	@Before
	public void start() throws Exception {
		Application app = StartApp.device();
		home = HomeRun.start(app);
	}

	@After
	public void forget() {
		BillingClient.clearTestPurchases();
	}

	/** A purchase; the prompt for an account that comes first is left without one. */
	private void purchase(AppSku sku) throws Exception {
		BillingFacade.purchase(home, sku, callback);
		StartApp.settle();
		assertTrue(SecurityRun.dialogTexts().toString(), SecurityRun.dialogTexts().contains("Sign up"));
		SecurityRun.dialog().dismiss();
		StartApp.settle();
	}

	@Test
	public void storeProductIsAnsweredByThePlayStore() throws Exception {
		purchase(AppSku.PASSWORD);
		assertEquals("unpaid", "[false]", answers.toString());

		BillingClient.addTestPurchase(AppSku.PASSWORD.toString());
		purchase(AppSku.PASSWORD);
		// a second tap at once is dropped
		BillingFacade.purchase(home, AppSku.PASSWORD, callback);
		StartApp.settle();
		assertEquals("[false, true]", answers.toString());
		// a product bought is not the subscription
		assertTrue(!BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL));
	}

	@Test
	public void otherProductIsRestoredThroughTheUpgradeDialog() throws Exception {
		AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "store_product_" + AppSku.PUBKEY, false);
		purchase(AppSku.PUBKEY);
		Dialog upgrade = SecurityRun.dialog();
		assertTrue(String.valueOf(upgrade), upgrade instanceof UpgradeDialog);
		SecurityRun.click(upgrade.getWindow().getDecorView(), "Restore an earlier purchase");
		assertEquals("unpaid", "[false]", answers.toString());
		assertTrue(SecurityRun.dialog() == null);

		BillingClient.addTestPurchase(AppSku.PUBKEY.toString());
		purchase(AppSku.PUBKEY);
		SecurityRun.click(SecurityRun.dialog().getWindow().getDecorView(), "Restore an earlier purchase");
		assertEquals("[false, true]", answers.toString());
		// a restored purchase of the earlier way asks the user to mail its code
		assertTrue(SecurityRun.dialogTexts().toString(), SecurityRun.dialogTexts().contains("Send email"));
	}
}
