/*
 * Wraps the platform Instrumentation so activity creation and lifecycle calls can be redirected to
 * plugin code, while other calls go to the wrapped delegate. When an intent names an initialized
 * plugin, newActivity has that plugin's task dispatcher build the activity. callActivityOnCreate
 * finishes PluginActivity at once. For plugin activities it first swaps in the plugin's context,
 * resources, application, ActivityInfo, theme and title. Saved state for plugin activities is
 * nested under "plugin-bundle-key" on save and unwrapped, with the activity's class loader, on
 * create and restore.
 */
package com.sohu.android.plugin.hookcore.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sohu.android.plugin.app.PluginActivity;
import com.sohu.android.plugin.helper.PluginHelper;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.internal.PluginTaskDispatcher;

public class PluginInstrumentation extends Instrumentation {

	/**
	 * Instrumentation this wrapper forwards to. Methods without plugin handling pass their
	 * arguments straight through to it, and getContext here comes from it too.
	 */
	private final Instrumentation delegate;

	public PluginInstrumentation(Instrumentation delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onCreate(Bundle arguments) {
		delegate.onCreate(arguments);
	}

	@Override
	public void start() {
		delegate.start();
	}

	@Override
	public void onStart() {
		delegate.onStart();
	}

	@Override
	public boolean onException(Object obj, Throwable e) {
		return delegate.onException(obj, e);
	}

	@Override
	public void sendStatus(int resultCode, Bundle results) {
		delegate.sendStatus(resultCode, results);
	}

	@Override
	public void finish(int resultCode, Bundle results) {
		delegate.finish(resultCode, results);
	}

	public void setAutomaticPerformanceSnapshots() {
		delegate.setAutomaticPerformanceSnapshots();
	}

	public void startPerformanceSnapshot() {
		delegate.startPerformanceSnapshot();
	}

	public void endPerformanceSnapshot() {
		delegate.endPerformanceSnapshot();
	}

	@Override
	public void onDestroy() {
		delegate.onDestroy();
	}

	public Context getContext() {
		return delegate.getContext();
	}

	public ComponentName getComponentName() {
		return delegate.getComponentName();
	}

	public Context getTargetContext() {
		return delegate.getTargetContext();
	}

	public boolean isProfiling() {
		return delegate.isProfiling();
	}

	public void startProfiling() {
		delegate.startProfiling();
	}

	public void stopProfiling() {
		delegate.stopProfiling();
	}

	public void setInTouchMode(boolean inTouch) {
		delegate.setInTouchMode(inTouch);
	}

	public void waitForIdle(Runnable recipient) {
		delegate.waitForIdle(recipient);
	}

	public void waitForIdleSync() {
		delegate.waitForIdleSync();
	}

	public void runOnMainSync(Runnable runner) {
		delegate.runOnMainSync(runner);
	}

	public Activity startActivitySync(Intent intent) {
		return delegate.startActivitySync(intent);
	}

	public void addMonitor(ActivityMonitor monitor) {
		delegate.addMonitor(monitor);
	}

	public ActivityMonitor addMonitor(IntentFilter filter,
			ActivityResult result, boolean block) {
		return delegate.addMonitor(filter, result, block);
	}

	public ActivityMonitor addMonitor(String cls, ActivityResult result,
			boolean block) {
		return delegate.addMonitor(cls, result, block);
	}

	public boolean checkMonitorHit(ActivityMonitor monitor, int minHits) {
		return delegate.checkMonitorHit(monitor, minHits);
	}

	public Activity waitForMonitor(ActivityMonitor monitor) {
		return delegate.waitForMonitor(monitor);
	}

	public Activity waitForMonitorWithTimeout(ActivityMonitor monitor,
			long timeOut) {
		return delegate.waitForMonitorWithTimeout(monitor, timeOut);
	}

	public void removeMonitor(ActivityMonitor monitor) {
		delegate.removeMonitor(monitor);
	}

	public boolean invokeMenuActionSync(Activity targetActivity, int id,
			int flag) {
		return delegate.invokeMenuActionSync(targetActivity, id, flag);
	}

	public boolean invokeContextMenuAction(Activity targetActivity, int id,
			int flag) {
		return delegate.invokeContextMenuAction(targetActivity, id, flag);
	}

	public void sendStringSync(String text) {
		delegate.sendStringSync(text);
	}

	public void sendKeySync(KeyEvent event) {
		delegate.sendKeySync(event);
	}

	public void sendKeyDownUpSync(int key) {
		delegate.sendKeyDownUpSync(key);
	}

	public void sendCharacterSync(int keyCode) {
		delegate.sendCharacterSync(keyCode);
	}

	public void sendPointerSync(MotionEvent event) {
		delegate.sendPointerSync(event);
	}

	public void sendTrackballEventSync(MotionEvent event) {
		delegate.sendTrackballEventSync(event);
	}

	public Application newApplication(ClassLoader cl, String className,
			Context context) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		return delegate.newApplication(cl, className, context);
	}

	public void callApplicationOnCreate(Application app) {
		delegate.callApplicationOnCreate(app);
	}

	public Activity newActivity(Class<?> clazz, Context context,
			IBinder token, Application application, Intent intent,
			ActivityInfo info, CharSequence title, Activity parent, String id,
			Object lastNonConfigurationInstance) throws InstantiationException,
			IllegalAccessException {
		return delegate.newActivity(clazz, context, token, application, intent,
				info, title, parent, id, lastNonConfigurationInstance);
	}

	public Activity newActivity(ClassLoader cl, String className, Intent intent)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {

		// 设置extras的classLoader，以便读取pluginIntent
		intent.setExtrasClassLoader(cl);

		// 判断跳转的是哪个插件
		String pluginPackageName = getPluginPackageName(intent);
		// Read after setExtrasClassLoader so the nested Intent extra is unparcelled with the
		// loader the caller passed in.
		Intent pluginIntent = (Intent) intent.getParcelableExtra("pluginIntent");

		// Redirection needs both a package name and a plugin whose loader reports isInited.
		// Otherwise, for example with an intent carrying neither extra, the delegate builds
		// className as usual.
		if (pluginPackageName != null
				&& SHPluginMananger.sharedInstance(getContext())
						.loadPlugin(pluginPackageName).isInited()) {

			SHPluginMananger mananger = SHPluginMananger
					.sharedInstance(getContext());

			SHPluginLoader pluginLoader = mananger
					.loadPlugin(pluginPackageName);

			// The ActivityInfo is looked up from the nested pluginIntent, not the outer intent.
			// Its task affinity picks the dispatcher that creates the activity, and a null info
			// falls through to the delegate.
			ActivityInfo info = pluginLoader.getPluginActivityInfo(pluginIntent);

			if (info != null) {
				return PluginTaskDispatcher
						.forTaskAffinity(mananger.getTaskAffinity(info)).newActivity(pluginLoader,
								pluginIntent);
			}
		}

		return delegate.newActivity(cl, className, intent);
	}

	public void callActivityOnCreate(Activity activity, Bundle icicle) {
		Class<?> activityClass = activity.getClass();

		// PluginActivity只做跳转，创建后立即结束
		if (PluginActivity.class == activityClass) {
			// The class is compared exactly, so a subclass of PluginActivity takes the plugin or
			// plain path instead. The delegate still runs onCreate before finish is requested.
			delegate.callActivityOnCreate(activity, icicle);
			activity.finish();
			return;
		}

		// 先初始化插件Activity，再取出插件保存的Bundle
		if (PluginHelper.belongToPlugin(activity)) {
			// The plugin loader is found from the activity's class. The reflective setup runs
			// before onCreate, so the activity's own onCreate already sees the plugin's context,
			// resources and theme.
			initPluginActivity(
					SHPluginLoader.getPluginLoader(activity.getClass()),
					activity);
			// callActivityOnSaveInstanceState nests the plugin's state under "plugin-bundle-key".
			// A null icicle or a missing key hands onCreate a null bundle, the same as a fresh
			// start.
			Bundle _innerBundle = icicle == null ? null : icicle
					.getBundle("plugin-bundle-key");
			if (_innerBundle != null) {
				_innerBundle.setClassLoader(activity.getClassLoader());
			}
			delegate.callActivityOnCreate(activity, _innerBundle);
			return;
		}
		delegate.callActivityOnCreate(activity, icicle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void callActivityOnCreate(Activity activity, Bundle icicle,
			PersistableBundle persistentState) {
		// The persistable variant passes straight through, so the plugin setup and bundle
		// unwrapping of the two-argument form do not happen on this path.
		delegate.callActivityOnCreate(activity, icicle, persistentState);
	}

	private void initPluginActivity(SHPluginLoader pluginLoader,
			Activity activity) {

		// Replaces the activity's intent with the nested pluginIntent when there is one. The
		// ActivityInfo lookup and the plugin's own code then see the intent the plugin was started
		// with.
		activity.setIntent(getPluginIntent(activity.getIntent()));

		// 拿到此启动Activity指定的ActivityInfo
		ActivityInfo info = pluginLoader.getPluginActivityInfo(activity
				.getIntent());

		// 给该启动Activity加入插件加载器classLoader
		activity.getIntent().setExtrasClassLoader(pluginLoader.getClassLoader());

		// 获取插件的base context
		Context pluginBaseContext = pluginLoader.getPluginBaseContext();

		// 用pluginBaseContext替换Activity的context
		com.sohu.android.plugin.hookcore.reflect.activity.BaseContextField.set(activity,
				pluginBaseContext);

		com.sohu.android.plugin.hookcore.reflect.activity.ThemeWrapperContextField.set(activity,
				pluginBaseContext);

		// 设置pluginBaseContext的Resources
		com.sohu.android.plugin.hookcore.reflect.activity.ResourcesField
				.set(activity, pluginBaseContext.getResources());

		// 设置插件的application
		com.sohu.android.plugin.hookcore.reflect.activity.ApplicationField.set(
				activity, pluginLoader.getApplication());

		// 设置正确的ActivityInfo
		com.sohu.android.plugin.hookcore.reflect.activity.ActivityInfoField.set(activity,
				info);

		// 设置方向，键盘模式
		activity.setRequestedOrientation(info.screenOrientation);
		// info must be non-null by now, because its fields are read directly from here on.
		activity.getWindow().setSoftInputMode(info.softInputMode);

		// 设置theme
		int themeRes = info.getThemeResource();
		// A new theme copies the activity's current theme, and the plugin theme is then applied
		// over it with force set to true. getThemeResource gives the activity theme, or the
		// application theme when that is 0. If both are 0, Theme_Light_NoTitleBar is used instead.
		Resources.Theme theme = activity.getResources().newTheme();
		theme.setTo(activity.getTheme());
		if (themeRes == 0) {
			theme.applyStyle(android.R.style.Theme_Light_NoTitleBar, true);
		} else {
			theme.applyStyle(themeRes, true);
		}

		com.sohu.android.plugin.hookcore.reflect.activity.ThemeField.set(activity, theme);

		// 设置标题
		setActivityTitle(info, activity);
	}

	// 获得插件真实的Intent
	private Intent getPluginIntent(Intent wIntent) {
		// Prefers the nested "pluginIntent" extra, and an intent without it is returned unchanged.
		if (wIntent.getParcelableExtra("pluginIntent") != null) {
			return (Intent) wIntent.getParcelableExtra("pluginIntent");
		}
		return wIntent;
	}

	private void setActivityTitle(ActivityInfo info, Activity activity) {
		// Title lookup order is the activity's label resource, then the application's plain label,
		// then the application's label resource. If none is set, the title is left as it was.
		if (info.labelRes != 0) {
			activity.setTitle(info.labelRes);
		} else if (info.applicationInfo.nonLocalizedLabel != null) {
			activity.setTitle(info.applicationInfo.nonLocalizedLabel);
		} else if (info.applicationInfo.labelRes != 0) {
			activity.setTitle(info.applicationInfo.labelRes);
		}
	}

	public void callActivityOnDestroy(Activity activity) {
		// Only plugin activities with a stored ActivityInfo notify a task dispatcher, chosen by
		// the same affinity lookup newActivity uses. The delegate's callActivityOnDestroy runs
		// afterwards in every case.
		if (PluginHelper.belongToPlugin(activity)) {
			ActivityInfo info = (ActivityInfo) com.sohu.android.plugin.hookcore.reflect.activity.ActivityInfoField
					.get(activity);
			if (info != null) {
				PluginTaskDispatcher
						.forTaskAffinity(
								SHPluginMananger.sharedInstance(activity)
										.getTaskAffinity(info)).onActivityDestroy(activity);
			}
		}
		delegate.callActivityOnDestroy(activity);
	}

	public void callActivityOnRestoreInstanceState(Activity activity,
			Bundle savedInstanceState) {
		// A null savedInstanceState skips unwrapping. For a plugin activity whose state lacks
		// "plugin-bundle-key", the delegate receives null.
		if (PluginHelper.belongToPlugin(activity)
				&& savedInstanceState != null) {
			Bundle _innerBundle = savedInstanceState
					.getBundle("plugin-bundle-key");

			if (_innerBundle != null) {
				_innerBundle.setClassLoader(activity.getClassLoader());
			}

			delegate.callActivityOnRestoreInstanceState(activity, _innerBundle);
			return;
		}
		delegate.callActivityOnRestoreInstanceState(activity,
				savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void callActivityOnRestoreInstanceState(Activity activity,
			Bundle savedInstanceState, PersistableBundle persistentState) {
		// Same unwrapping as the two-argument form, and persistentState is passed on untouched.
		if (PluginHelper.belongToPlugin(activity)
				&& savedInstanceState != null) {
			Bundle _innerBundle = savedInstanceState
					.getBundle("plugin-bundle-key");
			if (_innerBundle != null) {
				_innerBundle.setClassLoader(activity.getClassLoader());
			}
			delegate.callActivityOnRestoreInstanceState(activity, _innerBundle,
					persistentState);
			return;
		}
		delegate.callActivityOnRestoreInstanceState(activity,
				savedInstanceState, persistentState);
	}

	public void callActivityOnPostCreate(Activity activity, Bundle icicle) {
		delegate.callActivityOnPostCreate(activity, icicle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void callActivityOnPostCreate(Activity activity, Bundle icicle,
			PersistableBundle persistentState) {
		delegate.callActivityOnPostCreate(activity, icicle, persistentState);
	}

	/**
	 * No plugin handling here. On newer API levels ActivityThreadHelper.dispatchNewIntent reaches
	 * the activity through this method when this wrapper is the installed instrumentation.
	 */
	public void callActivityOnNewIntent(Activity activity, Intent intent) {
		delegate.callActivityOnNewIntent(activity, intent);
	}

	public void callActivityOnStart(Activity activity) {
		delegate.callActivityOnStart(activity);
	}

	public void callActivityOnRestart(Activity activity) {
		delegate.callActivityOnRestart(activity);
	}

	public void callActivityOnResume(Activity activity) {
		delegate.callActivityOnResume(activity);
	}

	public void callActivityOnStop(Activity activity) {
		delegate.callActivityOnStop(activity);
	}

	public void callActivityOnSaveInstanceState(Activity activity,
			Bundle outState) {
		// A plugin activity saves into a new bundle that carries its class loader, and that bundle
		// is then nested under "plugin-bundle-key", where create and restore look for it. A null
		// outState goes to the delegate directly.
		if (PluginHelper.belongToPlugin(activity) && outState != null) {
			Bundle _innerBundle = new Bundle();
			_innerBundle.setClassLoader(activity.getClassLoader());
			delegate.callActivityOnSaveInstanceState(activity, _innerBundle);
			outState.putBundle("plugin-bundle-key", _innerBundle);
		} else {
			delegate.callActivityOnSaveInstanceState(activity, outState);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void callActivityOnSaveInstanceState(Activity activity,
			Bundle outState, PersistableBundle outPersistentState) {
		// Only the regular bundle is nested, and outPersistentState is filled by the delegate as
		// is.
		if (PluginHelper.belongToPlugin(activity) && outState != null) {
			Bundle _innerBundle = new Bundle();
			_innerBundle.setClassLoader(activity.getClassLoader());
			delegate.callActivityOnSaveInstanceState(activity, _innerBundle,
					outPersistentState);
			outState.putBundle("plugin-bundle-key", _innerBundle);
		} else {
			delegate.callActivityOnSaveInstanceState(activity, outState,
					outPersistentState);
		}
	}

	public void callActivityOnPause(Activity activity) {
		delegate.callActivityOnPause(activity);
	}

	public void callActivityOnUserLeaving(Activity activity) {
		delegate.callActivityOnUserLeaving(activity);
	}

	public void startAllocCounting() {
		delegate.startAllocCounting();
	}

	public void stopAllocCounting() {
		delegate.stopAllocCounting();
	}

	public Bundle getAllocCounts() {
		return delegate.getAllocCounts();
	}

	public Bundle getBinderCounts() {
		return delegate.getBinderCounts();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public UiAutomation getUiAutomation() {
		return delegate.getUiAutomation();
	}

	/**
	 * Resolves the target plugin package from the nested intent's component package, then its
	 * explicit package, then the "pluginName" string extra. For example, a nested intent whose
	 * component is in package "p.a" yields "p.a" even when pluginName says "p.b". Returns null
	 * when none is present.
	 */
	private String getPluginPackageName(Intent intent) {

		Intent pluginIntent = (Intent) intent.getParcelableExtra("pluginIntent");

		if (pluginIntent != null) {
			ComponentName component = pluginIntent.getComponent();

			if (null != component) {
				return component.getPackageName();
			}
			if (!TextUtils.isEmpty(pluginIntent.getPackage())) {
				return pluginIntent.getPackage();
			}
		}

		String pluginName = intent.getStringExtra("pluginName");
		if (!TextUtils.isEmpty(pluginName)) {
			return pluginName;
		}

		return null;
	}

}
