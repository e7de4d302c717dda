/*
 * Builds PendingIntents for code running inside a plugin. When the caller's context belongs to a
 * plugin, the intent is swapped for a proxy intent from that plugin's loader and the PendingIntent
 * is created on the plugin's application context. Non-plugin contexts go straight to the platform
 * factories, and when no proxy intent is available the original intent is used with the plugin's
 * application context.
 */
package com.sohu.android.plugin.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sohu.android.plugin.helper.PluginHelper;
import com.sohu.android.plugin.internal.SHPluginLoader;

public class PluginPendingIntent {
	/**
	 *  Get Broadcast PendingIntent for plugin.
	 *  
	 *  @param context Original Context which invoke this method.
	 */
	public static PendingIntent getBroadcast(Context context, int requestCode,
                                             Intent intent, int flags) {
		if ( PluginHelper.belongToPlugin(context)) {
			// The loader is looked up by the context's class rather than by a plugin name.
			final SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(context.getClass());
			final Context appContext = pluginLoader.getApplicationContext();
			Intent proxyIntent;

			// Only explicit intents are mapped to a proxy broadcast; implicit ones keep their
			// original form.
			if (intent.getComponent() != null) {
				proxyIntent = pluginLoader.getProxyBroadcastIntent(intent);

				if (proxyIntent != null) {
					// Copying the action keeps PendingIntents for different actions apart, since
					// PendingIntent matching compares the action but not extras.
					proxyIntent.setAction(intent.getAction());
					return PendingIntent.getBroadcast(appContext, requestCode, proxyIntent, flags);
				}

			}

			context = appContext;
		}

		return PendingIntent.getBroadcast(context, requestCode, intent, flags);		
	}
	
	public static PendingIntent getService(Context context, int requestCode,
                                           Intent intent, int flags) {
		if (PluginHelper.belongToPlugin(context)) {
			final SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(context.getClass());
			final Context appContext = pluginLoader.getApplicationContext();

			// Unlike broadcasts, service and activity intents are mapped through the loader
			// whether or not they name a component.
			Intent proxyIntent = pluginLoader.getProxyServiceIntent(intent);
			if (proxyIntent != null) {
				return PendingIntent.getService(appContext, requestCode, proxyIntent, flags);
			}

			context = appContext;
		}

		return PendingIntent.getService(context, requestCode, intent, flags);
	}
	
	public static PendingIntent getActivity(Context context, int requestCode,
                                            Intent intent, int flags) {
		if (PluginHelper.belongToPlugin(context)) {
			final SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(context.getClass());
			final Context appContext = pluginLoader.getApplicationContext();

			Intent proxyIntent = pluginLoader.getProxyActivityIntent(intent);
			if (proxyIntent != null) {
				return PendingIntent.getActivity(
						appContext, requestCode, proxyIntent, flags);
			}

			context = appContext;
		}

		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}
	
	public static PendingIntent getActivity(Context context, int requestCode,
                                            Intent intent, int flags, Bundle options) {
		// Same as the four-argument form, with the options Bundle passed through on both paths.
		if (PluginHelper.belongToPlugin(context)) {
			final SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(context.getClass());
			final Context appContext = pluginLoader.getApplicationContext();
			
			Intent proxyIntent = pluginLoader.getProxyActivityIntent(intent);
			if (proxyIntent != null) {
				return PendingIntent.getActivity(
						appContext, requestCode, proxyIntent, flags, options);
			}

			context = appContext;
		}

		return PendingIntent.getActivity(context, requestCode, intent, flags, options);
	}
}
