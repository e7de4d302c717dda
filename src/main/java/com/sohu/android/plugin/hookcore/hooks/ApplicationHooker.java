/*
 * Two static steps that both hand the work to ContextHooks. attach links the plugin application to
 * the host's LoadedApk, and createBaseContext builds the context the plugin context rests on.
 */
package com.sohu.android.plugin.hookcore.hooks;

import android.content.Context;

import com.sohu.android.plugin.app.PluginApplication;
import com.sohu.android.plugin.hookcore.reflect.ContextHooks;

/**
 * Wires a plugin application into the host the way the system wires an app's own application.
 */
public final class ApplicationHooker {

	/**
	 * Gives the plugin application the host application's LoadedApk; hostContext is the host's
	 * Application.
	 */
	public static void attach(Context hostContext, PluginApplication application) {
		// Changes the plugin application in place and returns nothing. Any failure comes from
		// ContextHooks.
		ContextHooks.setApplicationLoadedApk(hostContext, application);
	}

	/**
	 * A host package context whose outer context is the plugin application; the plugin context
	 * is built on it.
	 */
	public static Context createBaseContext(Context hostContext, PluginApplication application) {
		// Returns a new context. The host context itself is only read.
		return ContextHooks.createOuterContext(hostContext, application);
	}
}
