/*
 * Wraps a host Context so that code loaded from a plugin sees the plugin's own class loader,
 * assets, resources, files, package name and application. System services, broadcasts and the
 * package manager still come from the host. Every plugin-specific value is read from the
 * SHPluginLoader passed in at construction. Resource lookups go through an inner Resources
 * subclass that searches the plugin first and retries against the host resources on a miss.
 * Activity and service requests are offered to the loader first: when it returns a replacement
 * intent, that intent is used or the call goes to PluginServiceManager; otherwise the platform
 * handles the original intent.
 */
package com.sohu.android.plugin.content;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;

import com.sohu.android.plugin.app.PluginApplication;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.internal.PluginServiceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParserException;

public class PluginContext extends ContextWrapper {

	/**
	 * Source of the plugin-specific values used below: class loader, assets, plugin info, feature
	 * flags, application and proxy intents.
	 */
	private SHPluginLoader pluginLoader;
	/**
	 * Weakly held, so after garbage collection getLayoutInflater clones a fresh inflater on the
	 * next request.
	 */
	private WeakReference<LayoutInflater> layoutInflaterRef;
	/**
	 * Weakly held cache for getApplicationInfo; once it is cleared, the info is rebuilt from the
	 * loader.
	 */
	private WeakReference<ApplicationInfo> applicationInfoRef;

	/**
	 * Built lazily on the first getResources call and then kept strongly for the life of this
	 * context.
	 */
	private Resources resources;
	private Resources.Theme theme;
	/**
	 * Records the style applied to theme; it is set only when the theme is first built.
	 */
	private int themeResId;

	/**
	 * Most overrides dereference the loader without a check, so it must be non-null.
	 */
	public PluginContext(SHPluginLoader pluginLoader, Context base) {
		super(base);
		this.pluginLoader = pluginLoader;
	}

	@Override
	public ClassLoader getClassLoader() {
		// Classes requested through this context come from the plugin's loader, not the host's.
		return pluginLoader.getClassLoader();
	}

	@Override
	public Resources getResources() {
		// Display metrics and configuration come from the host manager's resources, so plugin
		// values are resolved for the host's current screen and configuration; the asset manager
		// is the plugin's, from getAssets.
		if (resources == null) {

			Resources host = SHPluginMananger.mananger.getResources();
			resources = new FallbackResources(getAssets(), host.getDisplayMetrics(), host.getConfiguration());

		}
		return resources;
	}

	@Override
	public AssetManager getAssets() {
		// The same AssetManager backs the FallbackResources built in getResources.
		return pluginLoader.getAsset();
	}

	@Override
	public Resources.Theme getTheme() {
		if (theme == null) {
			// The theme is built from plugin resources but starts from a framework translucent,
			// no-title style; callers who want another style must apply it to the returned theme.
			themeResId = android.R.style.Theme_Translucent_NoTitleBar;
			theme = getResources().newTheme();
			theme.applyStyle(themeResId, true);
		}
		return theme;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public Context createConfigurationContext(Configuration overrideConfiguration) {
		// The derived context is re-wrapped so it keeps the plugin's loader and these overrides;
		// the platform context alone would answer with host resources and the host class loader.
		Context wrappedContext = super.createConfigurationContext(overrideConfiguration);
		return new PluginContext(pluginLoader, wrappedContext);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public Context createDisplayContext(Display display) {
		// As with createConfigurationContext, the display context is re-wrapped around the same
		// loader.
		Context wrappedContext = super.createDisplayContext(display);
		return new PluginContext(pluginLoader, wrappedContext);
	}

	@Override
	public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
		// Names registered as plugins are served through the plugin manager, and flags are ignored
		// on this path; loadPlugin is called on every such request.
		if (SHPluginMananger.mananger.getAllPlugins().contains(packageName)) {
			SHPluginLoader loader = SHPluginMananger.mananger.loadPlugin(packageName);
			return new PluginContextWrapper(loader.getPluginBaseContext());
		}
		return super.createPackageContext(packageName, flags);
	}

	@Override
	public ApplicationInfo getApplicationInfo() {
		// A reference that was never set, or has been cleared, falls through to a rebuild.
		if (applicationInfoRef != null && applicationInfoRef.get() != null) {
			return applicationInfoRef.get();
		}
		// Bit value 2 of featureFlags selects the plugin's own application identity; without it,
		// the host's info is returned unchanged.
		if ((pluginLoader.featureFlags & 2) != 0x00) {
			ApplicationInfo appInfo = pluginLoader.getPluginPackageInfo().applicationInfo;
			PluginInfo pluginInfo = pluginLoader.getPluginInfo();
			// When the parsed package has no applicationInfo, a minimal one is made, naming
			// PluginApplication as the class and the plugin name as both package and task
			// affinity.
			if (appInfo == null) {
				appInfo = new ApplicationInfo();
				appInfo.className = PluginApplication.class.getName();
				appInfo.packageName = pluginInfo.pluginName;
				appInfo.taskAffinity = appInfo.packageName;
			}
			// Paths are pointed at the plugin file and plugin directories on every rebuild,
			// whether the info came from the package or was made above.
			appInfo.publicSourceDir = pluginInfo.pluginFile;
			appInfo.dataDir = pluginInfo.dataDir;
			appInfo.sourceDir = pluginInfo.pluginFile;
			// nativeLibraryDir exists only from API 9.
			if (Build.VERSION.SDK_INT >= 9) {
				appInfo.nativeLibraryDir = pluginInfo.libraryDir;
			}

			// Cached only weakly, so later calls may repeat this path and write the same fields
			// again.
			applicationInfoRef = new WeakReference<>(appInfo);
			return appInfo;
		} else {
			return super.getApplicationInfo();
		}
	}

	@Override
	public String getPackageResourcePath() {
		// Returns the same plugin file as getPackageCodePath.
		return pluginLoader.getPluginInfo().pluginFile;
	}

	@Override
	public Context getApplicationContext() {
		// Uses the same bit as getApplicationInfo, so both report either the plugin's application
		// or the host's.
		if ((pluginLoader.featureFlags & 2) != 0x00) {
			return pluginLoader.getApplication();
		} else {
			return super.getApplicationContext();
		}
	}

	@Override
	public PackageManager getPackageManager() {
		return super.getPackageManager();
	}

	@Override
	public String getPackageName() {
		// Bit value 1 controls the package name independently of bit value 2; with it clear, the
		// host's package name is reported even when getApplicationInfo describes the plugin.
		if ((pluginLoader.featureFlags & 1) != 0x00) {
			return pluginLoader.getPluginInfo().pluginName;
		} else {
			return pluginLoader.getHostApplicationContext().getPackageName();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// A null result means the loader does not redirect this intent, so the original intent is
		// started.
		Intent newIntent = pluginLoader.getProxyActivityIntent(intent);
		if (newIntent != null) {
			super.startActivity(newIntent);
		} else {
			super.startActivity(intent);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void startActivity(Intent intent, Bundle options) {
		// Same redirection as the one-argument form; options pass through unchanged.
		Intent newIntent = pluginLoader.getProxyActivityIntent(intent);
		if (newIntent != null) {
			super.startActivity(newIntent, options);
		} else {
			super.startActivity(intent, options);
		}
	}

	@Override
	public ComponentName startService(Intent intent) {
		// Null means the loader does not treat this as a plugin service, and the platform handles
		// the intent.
		Intent newServiceIntent = pluginLoader.getProxyServiceIntent(intent);
		if (newServiceIntent != null) {
			// The platform's result for the replacement intent is discarded; the caller receives
			// the component of its own intent, which is null for an implicit intent.
			super.startService(newServiceIntent);
			return intent.getComponent();
		} else {
			return super.startService(intent);
		}

	}

	@Override
	public boolean stopService(Intent intent) {
		// The proxy intent is computed only to test whether this is a plugin service; the stop
		// uses the original component and a manager obtained with the base context.
		if (pluginLoader.getProxyServiceIntent(intent) != null) {
			return PluginServiceManager.getInstance(getBaseContext()).stopPluginService(intent.getComponent());
		}
		return super.stopService(intent);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		Intent newServiceIntent = pluginLoader.getProxyServiceIntent(intent);
		if (newServiceIntent != null) {
			// Plugin bindings are tracked by PluginServiceManager under the replacement intent,
			// which is why unbindService goes to the same manager first.
			return PluginServiceManager.getInstance(pluginLoader.getHostApplicationContext()).bindPluginService(
					newServiceIntent, conn, flags);
		}
		return super.bindService(intent, conn, flags);
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		try {
			// Every connection is offered to the plugin manager first; only if that call throws is
			// the connection unbound through the platform.
			PluginServiceManager.getInstance(pluginLoader.getHostApplicationContext()).unbindPluginService(conn);
		} catch (Exception e) {
			super.unbindService(conn);
		}
	}

	private File getDataSubDir(String dirName) {
		// For example, dataDir "/data/p" and dirName "files" give "/data/p/files".
		String baseDir = pluginLoader.getPluginInfo().dataDir + File.separator + dirName;
		File dir = new File(baseDir);
		// Created on demand; a failed mkdirs is not reported, and the File is returned either way.
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	private File setFileAccess(File fd, int mode) {
		// The file permission setters exist only from API 9; below that the mode is ignored.
		if (Build.VERSION.SDK_INT >= 9) {
			// ownerOnly is true unless the matching world flag is set: mode 0 gives owner-only
			// read and write, while MODE_WORLD_READABLE alone gives read to everyone and write to
			// the owner.
			fd.setReadable(true, (mode & MODE_WORLD_READABLE) == 0);
			fd.setWritable(true, (mode & MODE_WORLD_WRITEABLE) == 0);
		}
		return fd;
	}

	@Override
	public File getFilesDir() {
		// Sits beside the databases and app_ directories under the plugin's dataDir, not under the
		// host's files directory.
		return getDataSubDir("files");
	}

	@Override
	public File getDir(String name, int mode) {
		// The "app_" prefix follows the platform naming for getDir; for example, name "cfg" gives
		// dataDir/app_cfg.
		return setFileAccess(getDataSubDir("app_" + name), mode);
	}

	@Override
	public File getCacheDir() {
		// Unlike the other directories, the cache lives under the host's cache directory, in a
		// folder named after the plugin.
		File cacheDir = new File(super.getCacheDir(), pluginLoader.getPluginInfo().pluginName);
		if (!cacheDir.isDirectory()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	@Override
	public File getDatabasePath(String name) {
		// Only the databases directory is created here; the database file itself is left to the
		// caller or to openOrCreateDatabase.
		File dbDir = getDataSubDir("databases");
		return new File(dbDir, name);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		// The mode is applied to the file's permissions before the platform opens or creates the
		// database.
		return SQLiteDatabase.openOrCreateDatabase(setFileAccess(getDatabasePath(name), mode), factory);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
											   DatabaseErrorHandler errorHandler) {
		// Same as the overload above, but it passes the absolute path so that the error-handler
		// form of the platform call can be used.
		return SQLiteDatabase.openOrCreateDatabase(setFileAccess(getDatabasePath(name), mode).getAbsolutePath(),
				factory, errorHandler);
	}

	@Override
	public File getCodeCacheDir() {
		// Returns the plugin's data directory itself, with no subfolder and no mkdirs.
		return new File(pluginLoader.getPluginInfo().dataDir);
	}

	@Override
	public String getPackageCodePath() {
		return pluginLoader.getPluginInfo().pluginFile;
	}

	/**
	 * Clones the host application's inflater into the plugin's Application rather than into this
	 * context, so inflated views receive that Application as their context.
	 */
	private LayoutInflater getLayoutInflater() {
		LayoutInflater layoutInflater = null;
		if (layoutInflaterRef != null) {
			layoutInflater = layoutInflaterRef.get();
			if (layoutInflater != null) {
				return layoutInflater;
			}
		}
		Context hostContext = pluginLoader.getHostApplicationContext();
		layoutInflater = ((LayoutInflater) hostContext.getSystemService(LAYOUT_INFLATER_SERVICE)).cloneInContext(pluginLoader.getApplication());

		layoutInflaterRef = new WeakReference<>(layoutInflater);
		return layoutInflater;
	}

	@Override
	public Object getSystemService(String name) {
		// Only the inflater is plugin-specific; every other service comes from the host
		// application context, not from the base context.
		if (LAYOUT_INFLATER_SERVICE.equals(name)) {
			return getLayoutInflater();
		}

		Context hostContext = pluginLoader.getHostApplicationContext();
		return hostContext.getSystemService(name);
	}

	@Override
	public void sendBroadcast(Intent intent) {
		super.sendBroadcast(intent);
	}

	/**
	 * Each override tries the plugin's table first and, on NotFoundException, repeats the same
	 * call against the host resources; if the host also lacks the id, its exception reaches the
	 * caller.
	 */
	private class FallbackResources extends Resources {

		/**
		 * Read once when the instance is built, from the same manager that getResources uses for
		 * metrics and configuration.
		 */
		Resources hostResources = SHPluginMananger.mananger.getResources();

		public FallbackResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
			super(assets, metrics, config);
		}

		@Override
		public CharSequence getText(int id) throws NotFoundException {
			CharSequence text = null;
			try {
				text = super.getText(id);
			} catch (NotFoundException e) {
				// For example, a host string id used by plugin code misses in the plugin table and
				// is then read from the host.
				text = hostResources.getText(id);
			}
			return text;
		}

		@Override
		public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
			CharSequence text = null;
			try {
				text = super.getQuantityText(id, quantity);
			} catch (NotFoundException e) {
				text = hostResources.getQuantityText(id, quantity);
			}
			return text;
		}

		@Override
		public String getString(int id) throws NotFoundException {
			String str = null;
			try {
				str = super.getString(id);
			} catch (NotFoundException e) {
				str = hostResources.getString(id);
			}
			return str;
		}

		@Override
		public String getString(int id, Object... formatArgs) throws NotFoundException {

			String str = null;
			try {
				str = super.getString(id, formatArgs);
			} catch (NotFoundException e) {
				str = hostResources.getString(id, formatArgs);
			}
			return str;
		}

		@Override
		public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
			String str = null;
			try {
				str = super.getQuantityString(id, quantity, formatArgs);
			} catch (NotFoundException e) {
				str = hostResources.getQuantityString(id, quantity, formatArgs);
			}
			return str;
		}

		@Override
		public String getQuantityString(int id, int quantity) throws NotFoundException {
			String str = null;
			try {
				str = super.getQuantityString(id, quantity);
			} catch (NotFoundException e) {
				str = hostResources.getQuantityString(id, quantity);
			}
			return str;
		}

		@Override
		public CharSequence getText(int id, CharSequence def) {
			CharSequence text = null;
			try {
				text = super.getText(id, def);
			} catch (NotFoundException e) {
				text = hostResources.getText(id, def);
			}
			return text;
		}

		@Override
		public CharSequence[] getTextArray(int id) throws NotFoundException {
			CharSequence[] text = null;
			try {
				text = super.getTextArray(id);
			} catch (NotFoundException e) {
				text = hostResources.getTextArray(id);
			}
			return text;
		}

		@Override
		public String[] getStringArray(int id) throws NotFoundException {
			String[] str = null;
			try {
				str = super.getStringArray(id);
			} catch (NotFoundException e) {
				str = hostResources.getStringArray(id);
			}
			return str;
		}

		@Override
		public int[] getIntArray(int id) throws NotFoundException {
			int[] ints = null;
			try {
				ints = super.getIntArray(id);
			} catch (NotFoundException e) {
				ints = hostResources.getIntArray(id);
			}
			return ints;
		}

		@Override
		public TypedArray obtainTypedArray(int id) throws NotFoundException {
			TypedArray typedArray = null;
			try {
				typedArray = super.obtainTypedArray(id);
			} catch (NotFoundException e) {
				typedArray = hostResources.obtainTypedArray(id);
			}
			return typedArray;
		}

		@Override
		public float getDimension(int id) throws NotFoundException {
			// The zero default is never returned: either a lookup assigns the value or an
			// exception escapes.
			float dimens = 0;
			try {
				dimens = super.getDimension(id);
			} catch (NotFoundException e) {
				dimens = hostResources.getDimension(id);
			}
			return dimens;
		}

		@Override
		public int getDimensionPixelOffset(int id) throws NotFoundException {
			int ints = 0;
			try {
				ints = super.getDimensionPixelOffset(id);
			} catch (NotFoundException e) {
				ints = hostResources.getDimensionPixelOffset(id);
			}
			return ints;
		}

		@Override
		public int getDimensionPixelSize(int id) throws NotFoundException {
			int ints = 0;
			try {
				ints = super.getDimensionPixelSize(id);
			} catch (NotFoundException e) {
				ints = hostResources.getDimensionPixelSize(id);
			}
			return ints;
		}

		@Override
		public float getFraction(int id, int base, int pbase) {
			float ret = 0;
			try {
				ret = super.getFraction(id, base, pbase);
			} catch (NotFoundException e) {
				ret = hostResources.getFraction(id, base, pbase);
			}
			return ret;
		}

		@Override
		public Drawable getDrawable(int id) throws NotFoundException {
			Drawable drawable = null;
			try {
				drawable = super.getDrawable(id);
			} catch (NotFoundException e) {
				drawable = hostResources.getDrawable(id);
			}
			return drawable;
		}

		@Override
		public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
			Drawable drawable = null;
			try {
				drawable = super.getDrawable(id, theme);
			} catch (NotFoundException e) {
				drawable = hostResources.getDrawable(id, theme);
			}
			return drawable;
		}

		@Override
		public Drawable getDrawableForDensity(int id, int density) throws NotFoundException {
			Drawable drawable = null;
			try {
				drawable = super.getDrawableForDensity(id, density);
			} catch (NotFoundException e) {
				drawable = hostResources.getDrawableForDensity(id, density);
			}
			return drawable;
		}

		@Override
		public Drawable getDrawableForDensity(int id, int density, Theme theme) {
			Drawable drawable = null;
			try {
				drawable = super.getDrawableForDensity(id, density, theme);
			} catch (NotFoundException e) {
				drawable = hostResources.getDrawableForDensity(id, density, theme);
			}
			return drawable;
		}

		@Override
		public Movie getMovie(int id) throws NotFoundException {
			Movie movie = null;
			try {
				movie = super.getMovie(id);
			} catch (NotFoundException e) {
				movie = hostResources.getMovie(id);
			}
			return movie;
		}

		@Override
		public int getColor(int id) throws NotFoundException {
			int color = 0;
			try {
				color = super.getColor(id);
			} catch (NotFoundException e) {
				color = hostResources.getColor(id);
			}
			return color;
		}

		@Override
		public ColorStateList getColorStateList(int id) throws NotFoundException {
			ColorStateList tint = null;
			try {
				tint = super.getColorStateList(id);
			} catch (NotFoundException e) {
				tint = hostResources.getColorStateList(id);
			}
			return tint;
		}

		@Override
		public boolean getBoolean(int id) throws NotFoundException {
			boolean bo = false;
			try {
				bo = super.getBoolean(id);
			} catch (NotFoundException e) {
				bo = hostResources.getBoolean(id);
			}
			return bo;
		}

		@Override
		public int getInteger(int id) throws NotFoundException {
			int ret = 0;
			try {
				ret = super.getInteger(id);
			} catch (NotFoundException e) {
				ret = hostResources.getInteger(id);
			}
			return ret;
		}

		@Override
		public XmlResourceParser getLayout(int id) throws NotFoundException {
			XmlResourceParser parser = null;
			try {
				parser = super.getLayout(id);
			} catch (NotFoundException e) {
				parser = hostResources.getLayout(id);
			}
			return parser;
		}

		@Override
		public XmlResourceParser getAnimation(int id) throws NotFoundException {
			XmlResourceParser parser = null;
			try {
				parser = super.getAnimation(id);
			} catch (NotFoundException e) {
				parser = hostResources.getAnimation(id);
			}
			return parser;
		}

		@Override
		public XmlResourceParser getXml(int id) throws NotFoundException {
			XmlResourceParser parser = null;
			try {
				parser = super.getXml(id);
			} catch (NotFoundException e) {
				parser = hostResources.getXml(id);
			}
			return parser;
		}

		@Override
		public InputStream openRawResource(int id) throws NotFoundException {
			// The caller owns and must close the stream, whichever table supplied it.
			InputStream is = null;
			try {
				is = super.openRawResource(id);
			} catch (NotFoundException e) {
				is = hostResources.openRawResource(id);
			}
			return is;
		}

		@Override
		public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
			InputStream is = null;
			try {
				is = super.openRawResource(id, value);
			} catch (NotFoundException e) {
				is = hostResources.openRawResource(id, value);
			}
			return is;
		}

		@Override
		public AssetFileDescriptor openRawResourceFd(int id) throws NotFoundException {
			AssetFileDescriptor afd = null;
			try {
				afd = super.openRawResourceFd(id);
			} catch (NotFoundException e) {
				afd = hostResources.openRawResourceFd(id);
			}
			return afd;
		}

		@Override
		public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
			try {
				// outValue is filled by whichever lookup succeeds.
				super.getValue(id, outValue, resolveRefs);
			} catch (NotFoundException e) {
				hostResources.getValue(id, outValue, resolveRefs);
			}
		}

		@Override
		public void getValueForDensity(int id, int density, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
			try {
				super.getValueForDensity(id, density, outValue, resolveRefs);
			} catch (NotFoundException e) {
				hostResources.getValueForDensity(id, density, outValue, resolveRefs);
			}
		}

		@Override
		public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
			try {
				super.getValue(name, outValue, resolveRefs);
			} catch (NotFoundException e) {
				hostResources.getValue(name, outValue, resolveRefs);
			}
		}

		@Override
		public int getIdentifier(String name, String defType, String defPackage) {
			int id = 0;
			// getIdentifier reports a miss as 0 instead of throwing, so the fallback tests the
			// result; a name that only the host defines yields 0 here and the host's id below.
			id = super.getIdentifier(name, defType, defPackage);
			if (id == 0) {
				id = hostResources.getIdentifier(name, defType, defPackage);
			}
			return id;
		}

		@Override
		public String getResourceName(int id) throws NotFoundException {
			String text = null;
			try {
				text = super.getResourceName(id);
			} catch (NotFoundException e) {
				text = hostResources.getResourceName(id);
			}
			return text;
		}

		@Override
		public String getResourcePackageName(int id) throws NotFoundException {
			String text = null;
			try {
				text = super.getResourcePackageName(id);
			} catch (NotFoundException e) {
				text = hostResources.getResourcePackageName(id);
			}
			return text;
		}

		@Override
		public String getResourceTypeName(int id) throws NotFoundException {
			String text = null;
			try {
				text = super.getResourceTypeName(id);
			} catch (NotFoundException e) {
				text = hostResources.getResourceTypeName(id);
			}
			return text;
		}

		@Override
		public String getResourceEntryName(int id) throws NotFoundException {
			String text = null;
			try {
				text = super.getResourceEntryName(id);
			} catch (NotFoundException e) {
				text = hostResources.getResourceEntryName(id);
			}
			return text;
		}

		@Override
		public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle) throws XmlPullParserException, IOException {
			try {
				// Catches any Exception, not only NotFoundException, and reruns the parse with the
				// host on the same parser.
				super.parseBundleExtras(parser, outBundle);
			} catch (Exception e) {
				hostResources.parseBundleExtras(parser, outBundle);
			}
		}

		@Override
		public void parseBundleExtra(String tagName, AttributeSet attrs, Bundle outBundle) throws XmlPullParserException {
			try {
				// Here only XmlPullParserException triggers the retry with the host.
				super.parseBundleExtra(tagName, attrs, outBundle);
			} catch (XmlPullParserException e) {
				hostResources.parseBundleExtra(tagName, attrs, outBundle);
			}
		}
	}
}
