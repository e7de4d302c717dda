package com.ralderia.iab;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;

import com.ralderia.home.cloud.CloudUi;
import com.ralderia.start.StartApp;
import com.readdle.PDFExpert5.R;

/** A user at the licence and purchase screens: starts the app and taps rows. */
public class IabRun {

	/** The app started from the launcher, the intro pages left with their start button; returns the home screen. */
	public static Activity start(Application app) throws Exception {
		Activity home = StartApp.launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		ViewPager intro = (ViewPager) home.findViewById(R.id.app_starting_vp);
		if (intro != null && intro.isShown()) {
			intro.setCurrentItem(intro.getAdapter().getCount() - 1);
			StartApp.settle();
			home.findViewById(R.id.starting_vp_item_last_tv_in).performClick();
			StartApp.settle();
		}
		return home;
	}

	/** Apps tab, "Cloud documents", "+ Add cloud", then the row of the named drive. */
	public static void addCloud(Activity home, String drive) throws Exception {
		CloudUi.openCloudDrives(home);
		CloudUi.tapRow(home.getWindow().getDecorView(), "+ " + home.getString(R.string.cloud_add_server));
		StartApp.settle();
		CloudUi.tapRow(home.getWindow().getDecorView(), drive);
		StartApp.settle();
	}
}
