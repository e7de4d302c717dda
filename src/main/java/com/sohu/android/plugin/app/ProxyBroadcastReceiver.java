/*
 * Receives broadcasts for plugins and hands them to plugin code once the plugin is ready. When
 * getPluginComponentName(intent) names a component, that plugin's receiver class is run directly;
 * otherwise the intent goes to the plugin named by getDefaultPluginName(intent) for the loader to
 * dispatch. Both hooks return null here, so a subclass that overrides neither ignores every
 * broadcast.
 */
package com.sohu.android.plugin.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

public class ProxyBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final ComponentName componentName = getPluginComponentName(intent);
		if (componentName != null) {
			final SHPluginMananger sHPluginMg = SHPluginMananger.sharedInstance(context);
			final SHPluginLoader pluginLoader = sHPluginMg.loadPlugin(componentName.getPackageName());
			// Nothing is delivered if init or download fails; on success the receiver is looked up
			// by class name and run with the plugin application and the original intent.
			pluginLoader.initOrDownloadPluginFromServer(false, new SHPluginLoader.OnPluginInitCallback() {
				@Override
				public void onPluginInited(SHPluginLoader loader, boolean success) {
					if (success) {
						loader.getBroadcastReceiver(componentName.getClassName()).onReceive(loader.getApplication(), intent);
					}
				}
			});
		} else {
			final String pluginName = getDefaultPluginName(intent);
			if (TextUtils.isEmpty(pluginName)) {
				return;
			}

			final SHPluginMananger sHPluginMg = SHPluginMananger.sharedInstance(context);
			final SHPluginLoader pluginLoader = sHPluginMg.loadPlugin(pluginName);
			pluginLoader.initOrDownloadPluginFromServer(false, new SHPluginLoader.OnPluginInitCallback() {
				@Override
				public void onPluginInited(SHPluginLoader loader, boolean success) {
					if (success) {
						try {
							// The extras class loader is set first so a "pluginIntent" built from
							// plugin classes can be read; without one, a copy with the component
							// cleared is dispatched.
							intent.setExtrasClassLoader(loader.getClassLoader());
							Intent pluginIntent = intent.getParcelableExtra("pluginIntent");

							if (pluginIntent == null) {
								pluginIntent = new Intent(intent);
								pluginIntent.setComponent(null);
							}

							loader.handleBroadcastIntent(pluginIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	public String getDefaultPluginName() {
		return null;
	}

	public ComponentName getPluginComponentName() {
		return null;
	}

	public ComponentName getPluginComponentName(Intent intent) {
		return getPluginComponentName();
	}

	public String getDefaultPluginName(Intent intent) {
		return getDefaultPluginName();
	}
}
