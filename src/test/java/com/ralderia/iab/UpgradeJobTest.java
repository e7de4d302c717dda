package com.ralderia.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.KeyEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.AppEventHub;
import com.ralderia.home.HomeRun;
import com.ralderia.home.cloud.CloudUi;
import com.ralderia.iab.upgrade.UpgradeDialog;
import com.ralderia.security.SecurityRun;
import com.ralderia.start.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A drive behind the subscription (OneDrive Business in the cloud list): the purchase shows the
 * upgrade dialog, its upgrade asks for an account, and closing it answers unpaid, so the drive
 * stays locked.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

	@Test
	public void subscriptionDriveShowsTheUpgradeDialogAndStaysLocked() throws Exception {
		Application app = StartApp.device();
		Activity home = HomeRun.start(app);
		CloudUi.addCloud(home, "OneDrive Business");

		// the purchase asks for an account first: the user goes on without one
		assertTrue(SecurityRun.dialogTexts().toString(), SecurityRun.dialogTexts().contains("Sign up"));
		SecurityRun.dialog().dismiss();
		StartApp.settle();

		Dialog upgrade = SecurityRun.dialog();
		assertTrue(String.valueOf(upgrade), upgrade instanceof UpgradeDialog);
		List<String> texts = SecurityRun.dialogTexts();
		assertTrue(texts.toString(), texts.contains("Digital signatures") && texts.contains("Business plan"));

		// upgrading goes to the store's page, which needs an account: without one, a toast
		SecurityRun.click(upgrade.getWindow().getDecorView(), "Upgrade to Mobile");
		assertTrue(SecurityRun.dialogTexts().contains("Sign up"));
		SecurityRun.dialog().dismiss();
		StartApp.settle();
		assertEquals("Please sign in to upgrade.", ShadowToast.getTextOfLatestToast());
		assertTrue(upgrade.isShowing());

		// back closes the dialog; the subscription check answers unpaid
		upgrade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StartApp.settle();
		assertFalse(upgrade.isShowing());
		assertNull(String.valueOf(SecurityRun.dialogTexts()), SecurityRun.dialog());
		assertFalse(BillingFacade.isEntitled(AppSku.ZALTERO_SUBSCRIBE_ALL));
		// the drive's sign-in never starts
		assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(StartApp.texts(d.getWindow().getDecorView(), new java.util.ArrayList<String>()).contains("Please wait…") && d.isShowing());
	}

	@Test
	public void closedUpgradeDialogStopsListeningToTheActivity() throws Exception {
		Activity home = HomeRun.start(StartApp.device());
		CloudUi.addCloud(home, "OneDrive Business");
		SecurityRun.dialog().dismiss();
		StartApp.settle();
		Dialog upgrade = SecurityRun.dialog();
		assertTrue(String.valueOf(upgrade), upgrade instanceof UpgradeDialog);
		upgrade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StartApp.settle();
		assertFalse(upgrade.isShowing());

		// the closed dialog's rotation listener is gone from the app's activity listeners
		java.lang.reflect.Field field = AppEventHub.class.getDeclaredField("activityListeners");
		field.setAccessible(true);
		for (Object listener : (List<?>) field.get(AppCore.getInstance().getEventManager()))
			assertFalse(listener.getClass().getName(), listener.getClass().getName().startsWith(UpgradeDialog.class.getName()));
	}
}
