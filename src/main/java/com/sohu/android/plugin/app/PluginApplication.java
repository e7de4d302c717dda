/*
 * Application subclass whose lifecycle hooks do nothing and whose component-callback registration
 * goes to the host application context wrapped by the plugin context. pluginFeatureFlags reports
 * which overwrite options apply.
 */
package com.sohu.android.plugin.app;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import com.sohu.android.plugin.content.PluginContext;

public class PluginApplication extends Application {

	/**
	 * Overwrite application's package name.
	 */
	public static final int OVERWRITE_PACKAGENAME = 1;

	/**
	 * Overwrite applicationContext.
	 */
	public static final int OVERWRITE_APPLICATIONCONTEXT = 1 << 1;

	/**
	 * Overwrite application info.
	 */
	public static final int OVERWRITE_APPLICATIONINFO = 1 << 1;

	/**
	 * Overwrite owner resource.
	 */
	public static final int OVERWRITE_OWNER_RESOURCE = 1 << 2;

    @Override
    public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
    }

	@Override
	public void onCreate() {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onTrimMemory(int level) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * Plugin Application's feature.
	 * 
	 * @return feature flags.
	 */
	public int pluginFeatureFlags() {
		// The complement sets every bit except OVERWRITE_OWNER_RESOURCE (4), so the package-name
		// bit (1) and the application-context bit (2) are on.
		return ~OVERWRITE_OWNER_RESOURCE;
	}

	@Override
	public void registerComponentCallbacks(ComponentCallbacks callback) {
		// The base context must be a PluginContext or the cast throws; callbacks attach to the
		// host application context it wraps, so they receive the host's configuration and memory
		// events.
		final PluginContext pluingnContext = (PluginContext) this
				.getBaseContext();
		pluingnContext.getBaseContext().getApplicationContext()
				.registerComponentCallbacks(callback);
	}
	
	@Override
	public void unregisterComponentCallbacks(ComponentCallbacks callback) {
		final PluginContext pluingnContext = (PluginContext) this
				.getBaseContext();
		pluingnContext.getBaseContext().getApplicationContext()
				.unregisterComponentCallbacks(callback);
	}
}
