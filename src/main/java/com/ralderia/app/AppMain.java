/*
 * Starts the app in a fixed order in onCreate: it publishes itself as instance, begins tracking
 * activities, sets up xUtils, creates the core, registers the modules and then loads them, so each
 * step finds the one before it done. A lifecycle tracker keeps every activity that has been
 * created and not yet destroyed in a list, which finishAllActivities walks. It also hands each
 * resumed activity to CurrentActivityHolder as the one in front.
 */
package com.ralderia.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralderia.app.event.CurrentActivityHolder;
import com.ralderia.config.ModuleRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: creates the core with its context, registers the modules and loads them (the
 * home and reader frames exist by then, built by the core), and keeps the list of open
 * activities and the one in front.
 */
public class AppMain extends Application {

	/**
	 * Set in onCreate; it is null until the application has been created.
	 */
	public static AppMain instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityTracker());
		// xUtils (x.http() of the account and VIP code) needs the application first.
		org.xutils.x.Ext.init(this);
		AppCore.createInstance(this);
		ModuleRegistry.registerModules();
		AppCore.getInstance().loadModules();
	}

	/** Closes every open activity of the app. */
	public void finishAllActivities() {
		// A copy is walked because onActivityDestroyed removes entries from the list, and that
		// must not disturb the loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing())
				activity.finish();
		}
	}

	private class ActivityTracker implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			activities.add(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			CurrentActivityHolder.getInstance().setActivity(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			activities.remove(activity);
		}
	}
}
