/*
 * Each test runs a first launch so that the next launch is a later start, which reads the ad
 * settings. launchWithOwnImageAd puts a PNG on the inherited server and points the ad setting at
 * it; the ad then either counts down and closes by itself, or is skipped after the network is cut.
 * With the other ad code no countdown view appears at all. Every case ends with the home screen's
 * bottom bar shown.
 */
package com.ralderia.module.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppInfoPrefs;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.home.imp.MainActivity;
import com.ralderia.module.connectpdf.AccountUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/**
 * A later start shows the launch ad that the ad setting names: the app's own image with its
 * countdown, or the ad SDK's, whose stand-in has none.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAdTest extends AccountUi.ServerTest {

	@Test
	public void ownImageAdCountsDownAndCloses() throws Exception {
		Application app = StartApp.device();
		MainActivity main = launchWithOwnImageAd(app);
		final View root = main.getWindow().getDecorView();
		TextView countdown = (TextView) root.findViewById(R.id.tv_ad_time);
		assertTrue("ad shown", countdown != null && countdown.isShown());
		// At first the countdown view shows this fixed label, not a number.
		assertEquals("VIP去广告", countdown.getText().toString());
		final ViewGroup container = (ViewGroup) root.findViewById(R.id.fullscreen_view);
		// The image is downloaded in the background, so the test waits until the container holds
		// exactly one ImageView with a drawable.
		AccountUi.waitFor("ad image", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return container.getChildCount() == 1 && ((ImageView) container.getChildAt(0)).getDrawable() != null;
			}
		});
		// about six seconds later the countdown ends the ad
		AccountUi.waitFor("countdown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return root.findViewById(R.id.tv_ad_time) == null;
			}
		});
		// splash_ad_finished is true when the countdown has run out; SplashRulesTest relies on it
		// staying false when a check closes the ad instead.
		assertTrue(AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "splash_ad_finished", false));
		assertTrue(AppCore.getInstance().getHomeModule().getHomeLayout().getBottomBar().isShown());
	}

	@Test
	public void skippingOwnImageAdOfflineClosesIt() throws Exception {
		Application app = StartApp.device();
		MainActivity main = launchWithOwnImageAd(app);
		final View root = main.getWindow().getDecorView();
		final ViewGroup container = (ViewGroup) root.findViewById(R.id.fullscreen_view);
		AccountUi.waitFor("ad image", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return container.getChildCount() == 1 && ((ImageView) container.getChildAt(0)).getDrawable() != null;
			}
		});
		// the device loses its network, then the user taps the skip area
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi are marked disconnected, so the app sees no network of either
		// type.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		// ll_ad_view is the skip area. After settle the countdown view is gone and home is shown,
		// even with no network.
		root.findViewById(R.id.ll_ad_view).performClick();
		StartApp.settle();
		assertEquals(null, root.findViewById(R.id.tv_ad_time));
		assertTrue(AppCore.getInstance().getHomeModule().getHomeLayout().getBottomBar().isShown());
	}

	@Test
	public void sdkAdShowsNone() throws Exception {
		Application app = StartApp.device();
		AccountUi.firstLaunch(app);
		// Set after the first launch so the next launch reads it; no download URL is set for this
		// code.
		AppCore.getInstance().getAppInfoPrefs().setAdvertimementCode("301");

		MainActivity main = AccountUi.launch(app);
		StartApp.settle();
		// No countdown view appears, yet splash_ad_finished is still set.
		assertEquals(null, main.getWindow().getDecorView().findViewById(R.id.tv_ad_time));
		assertTrue(AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "splash_ad_finished", false));
		assertTrue(AppCore.getInstance().getHomeModule().getHomeLayout().getBottomBar().isShown());
	}

	/** a later start, with the app's own image ad: the ad server has the image, the ad setting names it */
	private MainActivity launchWithOwnImageAd(Application app) throws Exception {
		AccountUi.firstLaunch(app);
		// A 40x60 plain red PNG; PNG is lossless, so the quality value of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The server serves these bytes at /ad/launch.png.
		server.putFile("/ad/launch.png", png.toByteArray());
		AppInfoPrefs adSetting = AppCore.getInstance().getAppInfoPrefs();
		adSetting.setAdvertimementCode("100");
		// The URL is built from the server's baseUrl, so the app downloads the image from the
		// local server.
		adSetting.setAdvertimementDownloadUrl(server.baseUrl() + "/ad/launch.png");
		return AccountUi.launch(app);
	}
}
