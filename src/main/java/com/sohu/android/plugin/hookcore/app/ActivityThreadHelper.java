/*
 * Gives reflective access to the process's android.app.ActivityThread so the Instrumentation it
 * uses can be read or replaced, and a new intent can be delivered to a running activity. One
 * lazily created instance resolves the reflective handles once. The ActivityThread object is
 * fetched on first use and then cached. The cached instrumentation is kept once it is a
 * PluginInstrumentation and re-read from the field otherwise.
 */
package com.sohu.android.plugin.hookcore.app;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.sohu.android.plugin.hookcore.reflect.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * (实际上是instrumentation辅助帮助类)
 */
public final class ActivityThreadHelper {

	private Object activityThread;

	private Instrumentation instrumentation;
	private final ReflectionHelper instrumentationField;
	private final ReflectionHelper currentActivityThreadMethod;
	private final ReflectionHelper performNewIntentsMethod;

	private ActivityThreadHelper() {
		ReflectionHelper clz = ReflectionHelper.of("android.app.ActivityThread");
		this.instrumentationField = clz.field("mInstrumentation");
		this.currentActivityThreadMethod = clz.method("currentActivityThread", new Class[0]);
		this.performNewIntentsMethod = clz.method("performNewIntents", new Class[]{IBinder.class, List.class});
	}

	private static ActivityThreadHelper instance;

	public static synchronized ActivityThreadHelper getInstance() {
		if (instance == null) {
			instance = new ActivityThreadHelper();
		}
		return instance;
	}

	// 获取ActivityThread当前的Instrumentation
	public Instrumentation getInstrumentation() {
		// Re-reads the field until a PluginInstrumentation appears, so a value cached before
		// setInstrumentation installed the wrapper is not kept.
		if (instrumentation == null || !(instrumentation instanceof PluginInstrumentation)) {
			instrumentation = (Instrumentation) instrumentationField.get(getActivityThread());
		}
		return instrumentation;
	}

	public void setInstrumentation(Instrumentation inst) {
		instrumentationField.set(getActivityThread(), inst);
		// Reads back through getInstrumentation so the cache matches what the field now holds.
		instrumentation = getInstrumentation();
	}


	private Object getActivityThread() {
		if (activityThread == null) {
			activityThread = currentActivityThreadMethod.invoke(null, new Object[0]);
		}
		return activityThread;
	}

	// 版本逻辑不同
	public void dispatchNewIntent(Activity activity, Intent intent) {// 将新的Intent分发给Activity
		// On API 23 and below the intent goes through the thread's own performNewIntents with the
		// activity token. Newer levels drive pause, new intent and resume through the
		// instrumentation.
		if (Build.VERSION.SDK_INT <= 23) {
			// ActivityThread.performNewIntents(IBinder token, List<Intent> intents)
			IBinder token = (IBinder) com.sohu.android.plugin.hookcore.reflect.activity.TokenField.get(activity);

			// 包装成ReferrerIntent，失败时使用原Intent
			Intent referrerIntent = intent;
			try {
				Class clz = Class.forName("com.android.internal.content.ReferrerIntent");
				Constructor<Intent> constructor = clz.getConstructor(Intent.class, String.class);
				referrerIntent = constructor.newInstance(intent, activity.getPackageName());
			} catch (Exception e) {
			}

			List<Intent> intents = new ArrayList<>();
			intents.add(referrerIntent);

			performNewIntentsMethod.invoke(getActivityThread(), token, intents);
		} else {

			getInstrumentation().callActivityOnPause(activity);
			// Extras are read with the activity's class loader so classes it defines can be
			// unparcelled.
			intent.setExtrasClassLoader(activity.getClassLoader());
			getInstrumentation().callActivityOnNewIntent(activity, intent);
			getInstrumentation().callActivityOnResume(activity);
		}
	}


}
