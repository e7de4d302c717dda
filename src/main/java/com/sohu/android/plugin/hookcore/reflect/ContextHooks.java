/*
 * Gives plugin code reflective access to private Android framework fields and to
 * ContextImpl.setOuterContext, so that a plugin application can take on runtime state from the
 * host. All handles are built once when the class loads. A field or method that cannot be found
 * yields a handle whose calls do nothing and return null, while a missing ContextImpl class makes
 * class initialization fail. setApplicationLoadedApk and createOuterContext both feed host state
 * into a PluginApplication.
 */
package com.sohu.android.plugin.hookcore.reflect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.sohu.android.plugin.app.PluginApplication;

public class ContextHooks {
	private static final ReflectionHelper activityReflector = ReflectionHelper.of(Activity.class);
	private static final ReflectionHelper applicationReflector = ReflectionHelper.of(Application.class);
	private static final ReflectionHelper contextImplReflector = ReflectionHelper.of("android.app.ContextImpl");
	private static final ReflectionHelper contextWrapperReflector = ReflectionHelper.of(ContextWrapper.class);
	private static final ReflectionHelper contextThemeWrapperReflector = ReflectionHelper.of(ContextThemeWrapper.class);
	/**
	 * Each handle looks its field up on the named class only, not on its superclasses, so a name
	 * declared anywhere else leaves the handle inert.
	 */
	public static final ReflectionHelper tokenField = activityReflector.field("mToken");
	public static final ReflectionHelper applicationField = activityReflector.field("mApplication");
	public static final ReflectionHelper activityInfoField = activityReflector.field("mActivityInfo");
	public static final ReflectionHelper loadedApkField = applicationReflector.field("mLoadedApk");
	public static final ReflectionHelper contextWrapperBaseField = contextWrapperReflector.field("mBase");
	public static final ReflectionHelper themeWrapperBaseField = contextThemeWrapperReflector.field("mBase");
	public static final ReflectionHelper themeField = contextThemeWrapperReflector.field("mTheme");
	public static final ReflectionHelper resourcesField = contextThemeWrapperReflector.field("mResources");
	
	public static void setApplicationLoadedApk(Context instrumentationBase, PluginApplication app) {
		// copy Application.mLoadedApk of the given context into the plugin application
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// instrumentationBase must be an Application instance, because Field.get throws
			// IllegalArgumentException for any other receiver and only IllegalAccessException is
			// turned into a null result.
			Object mLoadedApk = loadedApkField.get(instrumentationBase);
			applicationReflector.field("mLoadedApk").set(app, mLoadedApk);
		}
	}
	
	private static final ReflectionHelper setOuterContextMethod = 
			contextImplReflector.method("setOuterContext", Context.class);
	
	public static Context createOuterContext(Context appContext, PluginApplication pluginApp) {
		// Starts as appContext so that when the package lookup throws NameNotFoundException the
		// caller gets the original context back unchanged.
		Context outerContext = appContext;
		try {
			// new package context whose outer context is the plugin application
			outerContext = appContext.createPackageContext(appContext.getPackageName(), Context.CONTEXT_INCLUDE_CODE);
			// If setOuterContext was not found or throws, invoke just returns null and the new
			// context keeps its default outer context.
			setOuterContextMethod.invoke(outerContext, pluginApp);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return outerContext;
	}

}
