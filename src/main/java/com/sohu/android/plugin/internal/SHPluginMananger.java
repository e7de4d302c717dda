/*
 * Coordinates plugin hosting for one process through a single lazily created instance bound to the
 * application context. The constructor scans the host manifest for proxy activities, services and
 * receivers, starts the core service, detects the CPU architecture, installs hooks and registers
 * the activity tracker. The getProxy methods then pick a stub class for a plugin component by task
 * affinity or process suffix, falling back to fixed defaults. Plugin loaders are created on demand
 * and kept by name, and the lists of built-in and installed plugins are cached on first use and
 * grown by installPlugin.
 */
package com.sohu.android.plugin.internal;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.app.BaseProxyActivity;
import com.sohu.android.plugin.app.PluginActivityTracker;
import com.sohu.android.plugin.app.ProxyActivity;
import com.sohu.android.plugin.app.ProxyBroadcastReceiver;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.app.ProxyTransparentActivity;
import com.sohu.android.plugin.classloader.MultiPluginClassLoader;
import com.sohu.android.plugin.content.PluginDeployInfo;
import com.sohu.android.plugin.helper.PluginHostHelper;
import com.sohu.android.plugin.hookcore.HookInstaller;
import com.sohu.android.plugin.sohufix.SHPatchLoader;
import com.sohu.android.plugin.utils.JniUtils;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.ProcessUtils;
import com.sohu.android.plugin.utils.STeamerUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressLint("NewApi")
public class SHPluginMananger {
	
	/**
	 * Holds only the part of the ABI before the first dash, for example "armeabi-v7a" gives
	 * "armeabi" and "arm64-v8a" gives "arm64".
	 */
	private String cpuArch; 

	private Context hostContext;

	private Resources resources;
	
	/**
	 * One loader per plugin name, created by loadPlugin; no shown code removes entries, and
	 * getLoadedPlugins exposes the key set.
	 */
	private Map<String, SHPluginLoader> loaders = new HashMap<String, SHPluginLoader>();
	
	/**
	 * Keyed by the set of plugin names, so order and repeats do not matter: {"a","b"} and
	 * "b","a","a" share one class loader.
	 */
	private Map<Set<String>, ClassLoader> classLoaders = new HashMap<>();
	
	/**
	 * The plain maps are keyed by task affinity and the ByProcess maps by process suffix; all are
	 * filled by initProxyClassInfo, and a null key is possible and allowed by HashMap.
	 */
	private Map<String, Class<?>> proxyActivities = new HashMap<String, Class<?>>();
	private Map<String, Class<?>> transparentActivities = new HashMap<String, Class<?>>();
	private Map<String, Class<?>> proxyActivitiesByProcess = new HashMap<String, Class<?>>();
	private Map<String, Class<?>> transparentActivitiesByProcess = new HashMap<String, Class<?>>();
	private Map<String, Class<?>> proxyServices = new HashMap<String, Class<?>>();
	private Map<String, Class<?>> proxyReceivers = new HashMap<String, Class<?>>();
	
	private List<String> buildInPlugins;
	private List<String> installedPlugins;
	private Set<String> allPlugins;
	
	/**
	 * True when startService found a matching service; when false, loadPlugin requests an update
	 * check itself for each new plugin.
	 */
	private boolean serviceStarted;
	
	// 双重检查加锁的单例
	public static SHPluginMananger mananger = null;
	/**
	 * The first caller's context is reduced to the application context, so the singleton never
	 * holds an activity; later contexts are ignored.
	 */
	public static SHPluginMananger sharedInstance(Context context) {
		if (mananger == null) {
			synchronized (SHPluginMananger.class) {
				if (mananger == null) {
					Context appCtx = PluginHostHelper.getApplicationContext(context);
					mananger = new SHPluginMananger(appCtx);
				}
			}
		}
		return mananger;
	}
	
	public SHPluginMananger(Context context) {
		hostContext = context;
		resources = context.getResources();
		
		// 让 ProcessUtils 初始化进程信息
		ProcessUtils.init(hostContext);
		
		// ProcessUtils is initialized just before this call, and the scan computes process
		// suffixes through ProcessUtils.getProcessSuffix.
		initProxyClassInfo();
		
		Intent intent = new Intent("com.sohu.plugin.action.CORE_SERVICE");
		intent.putExtra("subAction", 1); 
		intent.setPackage(context.getPackageName());
		// startService returns null when no service in this package handles the action, which is
		// what serviceStarted records.
		ComponentName component = context.startService(intent);
		serviceStarted = component != null;
		
		initCpuArch();
		
		HookInstaller.install();
		
		registerLifecycleCallbacks();
		
		PluginHostInitializer.init(hostContext);
	}
	
	private void registerLifecycleCallbacks() {
		// Registration happens only if the stored context is itself an Application; otherwise no
		// activity lifecycle is tracked here.
		if ((hostContext != null) && (hostContext instanceof Application)) {
			Application application = (Application) hostContext;
			application.registerActivityLifecycleCallbacks(PluginActivityTracker.getInstance());
		}
	}
	
	// ------------------ 基本属性 ------------------
	
	private void initCpuArch() {
		String cpuAbi;
		// On Lollipop and later the native library reports the running ABI; without it, a native
		// library directory named like "arm64" gives "arm64" and any other name falls back to
		// Build.CPU_ABI. Older versions always use Build.CPU_ABI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (isSteamerLibAvailable()) {
				cpuAbi = JniUtils.getApkRunningArc();
			} else {
				String nativeLibDir = hostContext.getApplicationInfo().nativeLibraryDir;
				Log.e("steamer", "系统版本为：" + Build.VERSION.SDK_INT + ",没有找到libsteamer.so");
				File nativeLibFile = new File(nativeLibDir);
				cpuAbi = nativeLibFile.getName();
				if (cpuAbi.startsWith("arm64")) {
					cpuAbi = "arm64";
				} else {
					cpuAbi = Build.CPU_ABI;
				}
			}
		} else {
			cpuAbi = Build.CPU_ABI;
		}
		// 只取第一个 '-' 之前的部分
		cpuAbi = cpuAbi.split("-")[0];
		this.cpuArch = cpuAbi;
	}
	
	public String getCpuArch() {
		return cpuArch;
	}
	
	public Context getAppContext() {
		return hostContext;
	}
	
	public Resources getResources() {
		return resources;
	}
	
	// ------------------------------------------------
	
	private Class<?> loadComponentClass(ComponentInfo comp) {
		String compClsName = comp.name;
		// Manifest names may be relative: ".ProxyService" in package "com.example" becomes
		// "com.example.ProxyService".
		if (compClsName.startsWith(".")) {
			compClsName = hostContext.getPackageName() + compClsName;
		}
		try {
			ClassLoader cl = hostContext.getClassLoader();
			Class<?> compCls = cl.loadClass(compClsName);
			return compCls;
		}
		catch (ClassNotFoundException cnfe) {
			Log.w("STeamer", "ComponentInfo class not found in host: " + comp);
			// A null result makes every scanning loop skip the component.
			return null;
		}
	}
	
	private String getComponentProcessSuffix(ComponentInfo comp) {
		String processName = comp.processName;
		// The component's own process wins, then the application's; when both are empty the result
		// is null, which the maps then use as a key.
		if (TextUtils.isEmpty(processName)) {
			processName = comp.applicationInfo.processName;
			if (TextUtils.isEmpty(processName)) {
				return null;
			}
		}
		return ProcessUtils.getProcessSuffix(processName);
	}
	
	// ------------------ 管理 proxy activity ------------------ 
	
	public void initProxyClassInfo() {
		// 已经初始化，一般情况只需初始化一次
		if (!proxyActivities.isEmpty()) {
			return;
		}
		try {
			PackageInfo pkgInfo;
			String hostApplicationTaskAffinity;
			synchronized (hostContext) {
				pkgInfo = hostContext.getPackageManager().getPackageInfo(
						hostContext.getPackageName(),
						PackageManager.GET_ACTIVITIES
								| PackageManager.GET_RECEIVERS
								| PackageManager.GET_SERVICES);
				hostApplicationTaskAffinity = pkgInfo.applicationInfo == null ? null
						: pkgInfo.applicationInfo.taskAffinity;
			}
			ActivityInfo[] activities = pkgInfo.activities;
			if (activities != null) {
				for (ActivityInfo ai : pkgInfo.activities) {
					Class<?> compCls = loadComponentClass(ai);
					// Only subclasses of BaseProxyActivity are registered; other host activities
					// are ignored.
					if (compCls == null || !BaseProxyActivity.class.isAssignableFrom(compCls)) {
						continue;
					}
					String processSuffix = getComponentProcessSuffix(ai);
					String taskAffinityKey = getTaskAffinity(ai);
					if (TextUtils.isEmpty(taskAffinityKey)) {
						taskAffinityKey = hostApplicationTaskAffinity;
					}
					// Only these three exact theme ids count as transparent; a custom theme
					// derived from one of them is registered as an opaque proxy.
					if (ai.theme == android.R.style.Theme_Translucent
							|| ai.theme == android.R.style.Theme_Translucent_NoTitleBar
							|| ai.theme == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
						// put overwrites, so when two stubs share an affinity or process suffix
						// the later one in manifest order wins.
						transparentActivities.put(taskAffinityKey, compCls);
						transparentActivitiesByProcess.put(processSuffix, compCls);
					} else {
						proxyActivities.put(taskAffinityKey, compCls);
						proxyActivitiesByProcess.put(processSuffix, compCls);
					}
				}
			}
			
			if (pkgInfo.services != null) {
				for (ServiceInfo si : pkgInfo.services) {
					Class<?> compCls = loadComponentClass(si);
					if (compCls == null || !ProxyService.class.isAssignableFrom(compCls)) {
						continue;
					}
					String processSuffix = getComponentProcessSuffix(si);
					proxyServices.put(processSuffix, compCls);
				}
			}
			
			if (pkgInfo.receivers != null) {
				for (ActivityInfo ri : pkgInfo.receivers) {
					Class<?> compCls = loadComponentClass(ri);
					if (compCls == null || !ProxyBroadcastReceiver.class.isAssignableFrom(compCls)) {
						continue;
					}
					String processSuffix = getComponentProcessSuffix(ri);
					proxyReceivers.put(processSuffix, compCls);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (RuntimeException re) {
			re.printStackTrace();
		}
	}

	public String getTaskAffinity(ActivityInfo ai) {
        // 未设置 taskAffinity 时取应用的 taskAffinity 并写回 ActivityInfo
        if (TextUtils.isEmpty(ai.taskAffinity)){
            // Besides returning the fallback, this writes the application affinity into
            // ai.taskAffinity; it returns null when applicationInfo is absent.
            return ai.applicationInfo == null ? null : (ai.taskAffinity = ai.applicationInfo.taskAffinity);
        }
        return ai.taskAffinity;
    }

	/**
	 * Looks up by task affinity, then by process suffix, then falls back to ProxyActivity, so the
	 * result is never null.
	 */
	public Class<?> getProxyActivityOfTaskAffinity(ActivityInfo ai) {
        String taskAffinity = getTaskAffinity(ai);

        Class<?> cls = proxyActivities.get(taskAffinity);
		if (cls == null) {
			String procSfx = getComponentProcessSuffix(ai);
			cls = proxyActivitiesByProcess.get(procSfx);
			if (cls == null) {
				cls = ProxyActivity.class;
			}
		}
		return cls;
	}

	/**
	 * Unlike the affinity-based lookup this has no fallback and returns null for an unknown
	 * suffix.
	 */
	public Class<?> getProxyActivityOfProcess(String procSfx) {
		return proxyActivitiesByProcess.get(procSfx);
	}
	
	public Class<?> getProxyTransparentActivityOfTaskAffinity(ActivityInfo ai) {
        String taskAffinity = getTaskAffinity(ai);

        Class<?> cls = transparentActivities.get(taskAffinity);
		if (cls == null) {
			String procSfx = getComponentProcessSuffix(ai);
			cls = transparentActivitiesByProcess.get(procSfx);
			if (cls == null) {
				cls = ProxyTransparentActivity.class;
			}
		}
		return cls;
	}	
	
	/**
	 * Services are matched by process suffix only, defaulting to ProxyService.
	 */
	public Class<?> getProxyService(ServiceInfo si) {
		String procSfx = getComponentProcessSuffix(si);
		Class<?> cls = proxyServices.get(procSfx);
		if (cls == null) {
			cls = ProxyService.class;
		}
		return cls;
	}

	public Class<?> getProxyBroadcastReceiver(ActivityInfo ri) {
		String procSfx = getComponentProcessSuffix(ri);
		Class<?> cls = proxyReceivers.get(procSfx);
		if (cls == null) {
			cls = ProxyBroadcastReceiver.class;
		}
		return cls;
	}
	
	// ------------------ 管理插件 ------------------

	public boolean isPluginLoaded(String pluginName) {
		return loaders.containsKey(pluginName);
	}
	
	/**
	 * The second lookup inside the lock keeps two threads from creating two loaders for the same
	 * name; the result is never null.
	 */
	public SHPluginLoader loadPlugin(String pluginName) {
		SHPluginLoader loader = loaders.get(pluginName);
		if (loader == null) {
			synchronized (loaders) {
				// Must check again
				loader = loaders.get(pluginName);
				if (loader == null) {
					loader = new SHPluginLoader(hostContext, pluginName);
					loaders.put(pluginName, loader);
					if (!serviceStarted) {
						PluginUpdateManager.getInstance(hostContext).checkPluginUpdate(pluginName);
					}
				}
			}
		}
		return loader;
	}
	
	/**
	 * 不加载插件，只获取插件信息并交给 PluginUpdateManager 处理
	 */
	public void preloadPlugins(final LoadPluginInfoListener listener, 
			String... pluginNames) {
		// A null or empty name list returns at once and the listener is never called.
		if ((pluginNames == null) || (pluginNames.length <= 0)) {
			return;
		}
		List<String> pluginNameList = new ArrayList<String>();
		Collections.addAll(pluginNameList, pluginNames);
		PluginUpdateManager updateManager = PluginUpdateManager.getInstance(hostContext);
		// The caller's listener is told first, even with null infos; updates are applied only for
		// non-null infos.
		updateManager.fetchUpdateInfo(pluginNameList, new LoadPluginInfoListener() {
			@Override
			public void onPluginInfoLoaded(PluginDeployInfo[] infos) {
				if (listener != null) {
					listener.onPluginInfoLoaded(infos);
				}
				if (infos == null) {
					return;
				}
				PluginUpdateManager.getInstance(hostContext).applyUpdates(infos, false);
			}
		});
	}
	
	@Deprecated
	public void initPluginInBackground(final String pluginName, final InitPluginFeatureResult result) {
		initOrUpgradePluginFromServer(pluginName, new SHPluginLoader.OnPluginInitCallback() {
			@Override
			public void onPluginInited(SHPluginLoader loader, boolean inited) {
				// A failed init produces no callback at all, so result never learns of the
				// failure.
				if (inited) {
					result.onPluginLoaded(loader);
				}
			}
		});
	}
	
	@Deprecated
	public void initOrUpgradePluginFromServer(String pluginName, final SHPluginLoader.OnPluginInitCallback callback) {
		SHPluginLoader loader = loadPlugin(pluginName);
		// A plugin that is neither built in nor installed is not initialized and the callback is
		// never called.
		if (loader.isBuildIn() || loader.isInstalled()) {
			loader.initInBackground(callback);
		}
	}
	
	public ClassLoader getClassLoaderOfPlugins(String... pluginNames) {
		if ((pluginNames == null) || (pluginNames.length == 0)) {
			// No names gives the manager's own class loader, one name gives that plugin's loader
			// after loading it, and two or more share a cached MultiPluginClassLoader.
			return getClass().getClassLoader();
		}
		if (pluginNames.length == 1) {
			return loadPlugin(pluginNames[0]).getClassLoader();
		}
		Set<String> clLookupKey = new HashSet<String>(Arrays.asList(pluginNames));
		ClassLoader cl = classLoaders.get(clLookupKey);
		if (cl == null) {
			synchronized (classLoaders) {
				if (cl == null) {
					cl = new MultiPluginClassLoader(this, getClass().getClassLoader(), pluginNames);
					classLoaders.put(clLookupKey, cl);
				}
			}
		}
		return cl;
	}
	
	public List<String> getAllBuildInPlugins() {
		if (buildInPlugins == null) {
			try {
				// The names are the entries of the "SHPlugins" assets folder; on failure the field
				// stays null, so the next call retries the listing.
				buildInPlugins = Arrays.asList(hostContext.getAssets().list("SHPlugins"));
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		}
		return buildInPlugins;
	}
	
	public List<String> getAllInstalledPlugins() {
		if (installedPlugins == null) {
			Set<String> pluginSet = new HashSet<String>();
			String[] files = STeamerUtils.getSTeamerDir(hostContext).list();
			if (files != null) {
				pluginSet.addAll(Arrays.asList(files));
			}
			files = STeamerUtils.getExternalSTeamerDir(hostContext).list();
			if (files != null) {
				pluginSet.addAll(Arrays.asList(files));
			}
			// The union of the internal and external plugin directories with duplicates removed,
			// in no fixed order; the list is mutable so installPlugin can append to it.
			installedPlugins = new ArrayList<>(pluginSet);
		}
		return installedPlugins;
	}
	
	public Collection<String> getAllPlugins() {
		if (allPlugins == null) {
			// 注意，installPlugin 会向 allPlugins 动态添加插件
			Set<String> plugins = new CopyOnWriteArraySet<>();
			
			List<String> buildIn = getAllBuildInPlugins();
			if (buildIn != null) {
				plugins.addAll(buildIn);
			}
			plugins.addAll(getAllInstalledPlugins());
			if (buildIn == null) {
				// When the built-in listing failed the set is returned uncached, so a later call
				// builds it again.
				return plugins;
			}
			allPlugins = plugins;
		}
		return allPlugins;
	}
	
	public Collection<String> getLoadedPlugins() {
		// A live view of the loader map's keys, not a copy.
		return loaders.keySet();
	}

	// ------------------ so support ------------------

	public boolean isSteamerLibAvailable() {
		File file = new File(hostContext.getApplicationInfo().nativeLibraryDir, "libsteamer.so");
		// Both the library file and a zero JniUtils.exceptionCount are required for true.
		return file.exists() && (JniUtils.exceptionCount == 0);
	}

	public File applyPatch(String pluginName, String patchFilePath, String newPluginMd5, String newPluginName) {
		SHPluginLoader loader = loadPlugin(pluginName);
		// The patch is applied to deploy_plugin_v2.jar in the plugin's deploy directory.
		String oldPluginPath = loader.getPluginInfo().deployDir + File.separator + "deploy_plugin_v2.jar";
		if (!(new File(oldPluginPath).exists())
			|| !(new File(patchFilePath).exists())
			|| TextUtils.isEmpty(newPluginMd5)
			|| TextUtils.isEmpty(newPluginName)) {
			// On any missing input the plugin's UUID is cleared and a full download is started
			// before the exception is thrown.
			loader.emptyUUID();
			loader.downloadPlugin(false);
			throw new RuntimeException("Can not apply patch : " + patchFilePath);
		}

		String newPluginPath = loader.getPluginInfo().deployDir + File.separator + newPluginName;

		Log.e("steamer", "oldPath = " + oldPluginPath);
		Log.e("steamer", "patchPath = " + patchFilePath);
		Log.e("steamer", "newPlugin = " + newPluginPath);

		// The native call writes the patched plugin to newPluginPath.
		JniUtils.apply(oldPluginPath, newPluginPath, patchFilePath);
		File newPluginFile = new File(newPluginPath);
		String newFileMd5 = null;
		try {
			newFileMd5 = MD5Utils.md5File(newPluginFile);
		} catch (Exception e) {
		}
		// The comparison ignores case; if hashing failed newFileMd5 stays null, which never
		// matches, so the same download fallback runs.
		if (newPluginMd5.equalsIgnoreCase(newFileMd5)) {
			return newPluginFile;
		} else {
			loader.emptyUUID();
			loader.downloadPlugin(false);
			throw new RuntimeException("Can not apply patch : " + patchFilePath);
		}
	}

	/**
	 * 从输入流安装插件；名称为 包名 + ".fix.patch" 时作为补丁安装
	 */
	public void installPlugin(String name, InputStream inputStream) throws Exception {
		// Only the exact name of the host package plus ".fix.patch" goes to the patch loader;
		// every other name is installed as a plugin.
		if(name.equals(hostContext.getPackageName()+".fix.patch")){
			SHPatchLoader stPatchLoader = SHPatchLoader.newInstance(hostContext);
			stPatchLoader.installFromStream(inputStream);
		}else{
			SHPluginLoader loader = loadPlugin(name);
			loader.installFromStream(inputStream);
		}
		// The name is appended to both cached lists even for a patch; the installed list can then
		// hold it twice, while the plugin set ignores a repeat.
		getAllInstalledPlugins().add(name);
		getAllPlugins().add(name);
	}

	@Deprecated
	public static interface InitPluginFeatureResult {
		public void onPluginLoaded(SHPluginLoader loader);
	}
	
	public interface LoadPluginInfoListener {
		void onPluginInfoLoaded(PluginDeployInfo[] infos);
	}
}
