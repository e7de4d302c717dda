/*
 * Installs both hooks at most once per process, under the class lock. The instrumentation is
 * wrapped unless it already is one of ours. The activity manager held in the Singleton is replaced
 * by a dynamic proxy around the original. Where any step finds nothing to hook, it returns and
 * leaves that part unhooked.
 */
package com.sohu.android.plugin.hookcore;

import android.app.ActivityManager;
import android.app.Instrumentation;

import com.sohu.android.plugin.hookcore.app.ActivityThreadHelper;
import com.sohu.android.plugin.hookcore.app.PluginInstrumentation;
import com.sohu.android.plugin.hookcore.handler.PackageHookHandler;
import com.sohu.android.plugin.hookcore.reflect.ReflectionHelper;

import java.lang.reflect.Proxy;

/**
 * Installs the framework's hooks into the host process once: PluginInstrumentation in front of
 * the ActivityThread's instrumentation, so proxy activities become plugin activities, and
 * PackageHookHandler in front of the activity manager proxy, so calls made with a plugin's
 * package name go out with the host's.
 */
public final class HookInstaller {

	/**
	 * Guarded by the synchronized install, so concurrent callers see one install.
	 */
	private static boolean installed;

	public static synchronized void install() {
		if (installed) {
			return;
		}
		// Set before any hooking, so a call that returns early or throws partway is not retried by
		// later calls.
		installed = true;

		ActivityThreadHelper helper = ActivityThreadHelper.getInstance();
		Instrumentation instrumentation = helper.getInstrumentation();
		// A null instrumentation is left alone. An existing PluginInstrumentation is not wrapped a
		// second time.
		if (instrumentation != null && !(instrumentation instanceof PluginInstrumentation)) {
			helper.setInstrumentation(new PluginInstrumentation(instrumentation));
		}

		// The activity manager proxy is kept in a Singleton: ActivityManager.IActivityManagerSingleton
		// from API 26 on. Where the field is missing the hook is left out.
		Object singleton = ReflectionHelper.of(ActivityManager.class).field("IActivityManagerSingleton").get(null);
		if (singleton == null) {
			return;
		}
		ReflectionHelper singletonClass = ReflectionHelper.of("android.util.Singleton");
		Object activityManager = singletonClass.method("get").invoke(singleton);
		// Any dynamic proxy already in place, ours or another, is kept, so the hook never stacks
		// on itself.
		if (activityManager == null || Proxy.isProxyClass(activityManager.getClass())) {
			return;
		}
		Class<?> iActivityManager = ReflectionHelper.forName("android.app.IActivityManager");
		// The proxy implements only IActivityManager and sends each call through
		// PackageHookHandler to the original manager.
		Object hooked = Proxy.newProxyInstance(iActivityManager.getClassLoader(), new Class[]{iActivityManager},
				new PackageHookHandler(activityManager));
		// Written back into the Singleton's cached instance, so later get calls return the hooked
		// manager.
		singletonClass.field("mInstance").set(singleton, hooked);
	}
}
