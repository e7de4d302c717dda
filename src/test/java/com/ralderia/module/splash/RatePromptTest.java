/*
 * Counts app openings from a fresh device: the first and second launch show no dialog, the third
 * shows the rate prompt with "Rate later". Tapping "Rate us" closes the prompt, starts a store
 * VIEW intent and records the click, and a fourth launch shows nothing. shownDialog and texts are
 * shared with SplashRulesTest.
 */
package com.ralderia.module.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.module.ReaderDriver;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rate-us prompt comes on the third opening of the app; rating opens the store and ends the prompts. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

	static Dialog shownDialog() {
		// Robolectric's latest dialog may already be dismissed, so only one still showing is
		// returned; otherwise null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static List<String> texts(Dialog dialog) {
		// Gathers the texts of the dialog's whole view tree into a new list.
		return StartApp.texts(dialog.getWindow().getDecorView(), new ArrayList<String>());
	}

	@Test
	public void thirdOpenAsksForRating() throws Exception {
		Application app = StartApp.device();
		AccountUi.firstLaunch(app);
		assertEquals(null, shownDialog());
		AccountUi.launch(app);
		assertEquals(null, shownDialog());

		AccountUi.launch(app);
		Dialog rate = shownDialog();
		assertTrue("rate prompt", rate != null && texts(rate).contains("Enjoying the app?"));
		assertTrue(texts(rate).contains("Rate later"));

		View rateUs = ReaderDriver.findText(rate.getWindow().getDecorView(), "Rate us");
		((View) rateUs.getParent()).performClick();
		assertFalse(rate.isShowing());
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The intent's data is the market URI with the app's own package name.
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
		assertTrue(AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "has_clicked_rateus_button", false));

		// never again
		AccountUi.launch(app);
		assertEquals(null, shownDialog());
	}
}
