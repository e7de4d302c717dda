/*
 * Manages one named plugin for the host app: it puts the plugin archive in place, reads its deploy
 * properties and package metadata, and builds its class loader, context, assets and application
 * object on demand. Most of this state is created lazily and cached in fields. The plugin must be
 * initialised before its application starts, and its dependencies are initialised and started
 * before it. onDeployed clears the cached state when a new archive arrives, as long as no class
 * loader exists yet. The class also turns plugin intents into intents for host proxy components,
 * delivers broadcasts to plugin receivers, and relays update progress and state changes to
 * registered listeners on the main thread.
 */
package com.sohu.android.plugin.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import com.sohu.android.plugin.app.PluginActivity;
import com.sohu.android.plugin.app.PluginActivityTracker;
import com.sohu.android.plugin.app.PluginApplication;
import com.sohu.android.plugin.classloader.PluginClassLoader;
import com.sohu.android.plugin.content.PluginContext;
import com.sohu.android.plugin.content.PluginDeployInfo;
import com.sohu.android.plugin.content.PluginInfo;
import com.sohu.android.plugin.crash.CrashReporter;
import com.sohu.android.plugin.exception.STeamerException;
import com.sohu.android.plugin.helper.ManifestParser.ComponentFilter;
import com.sohu.android.plugin.helper.PluginAssetManagerBuilder;
import com.sohu.android.plugin.helper.PluginHostHelper;
import com.sohu.android.plugin.hookcore.hooks.ApplicationHooker;
import com.sohu.android.plugin.utils.CPResourceUtil;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.IOUtils;
import com.sohu.android.plugin.utils.PackageInfoUtils;
import com.sohu.android.plugin.utils.STeamerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SHPluginLoader extends PluginDeployer {
    private AssetManager assetManager;
    private PluginContext pluginBaseContext;
    private Context baseContext;
    private PluginClassLoader pluginClassLoader;
    private boolean newDeploy;
    private PackageInfo packageInfo;
    private PluginPackageManager pluginPackageManager;
    private PluginApplication application;
    private int loadingLayoutId;
    private boolean deployed;
    private String[] dependNames;
    private int installedVersion;
    private PluginDeployInfo updateInfo;
    /**
     * Every bit from 0 to 15 is set, so 65535 & 4 is nonzero and getHostResourceId returns plugin
     * ids unchanged. That lasts until getApplication replaces the flags with the application's
     * pluginFeatureFlags().
     */
    public int featureFlags = 65535;
    /**
     * Caches one receiver instance per class name, so registering and later delivery both reach
     * the same object.
     */
    private Map<String, BroadcastReceiver> broadcastReceivers = new HashMap();
    /**
     * Maps a plugin resource id to the host id found for it, or to itself when no host match
     * exists. Zero is never stored, because get() returns 0 to mean "not cached".
     */
    private SparseIntArray resourceIdCache = new SparseIntArray();
    /**
     * Keyed by the caller's listener and valued by its DefaultPluginStateListener wrapper, so
     * unregistering with the original object removes the wrapper. The concurrent map lets a
     * wrapper unregister itself while notification loops iterate over the values.
     */
    private Map<PluginStateListener, PluginStateListener> stateListeners = new ConcurrentHashMap();

    public interface OnPluginInitCallback {
        void onPluginInited(SHPluginLoader loader, boolean success);
    }

    public interface PluginStateListener {
        void onPluginProgress(SHPluginLoader loader, long received, long total);

        void onPluginStateChanged(SHPluginLoader loader, int state);
    }

    /**
     * Wraps a caller's listener. Before forwarding each event it clears the cached update info on
     * states 5 and 7. On state 6 it removes the wrapped listener, so a listener hears a state 6
     * event at most once.
     */
    public static class DefaultPluginStateListener implements PluginStateListener {
        private final PluginStateListener listener;

        public DefaultPluginStateListener(PluginStateListener listener) {
            this.listener = listener;
        }

        public void onPluginStateChanged(SHPluginLoader p, int state) {
            switch (state) {
                case 5:
                case 7:
                    p.setPluginUpdateInfo(null);
                    break;
                case 6:
                    p.unregisterPluginStateListener(this.listener);
                    break;
            }
            this.listener.onPluginStateChanged(p, state);
        }

        public void onPluginProgress(SHPluginLoader p, long recv, long total) {
            this.listener.onPluginProgress(p, recv, total);
        }
    }

    /**
     * Keeps the host application context in the inherited field before the three setup steps run
     * on this instance.
     */
    SHPluginLoader(Context context, String pluginName) {
        this.context = PluginHostHelper.getApplicationContext(context);
        initPluginInfo(pluginName);
        loadBuildInInfo();
        setupDeployDir();
    }

    public void emptyUUID() {
        this.pluginInfo.pluginUUID = null;
        this.updateInfo = null;
    }

    /**
     * Works only for classes defined by a PluginClassLoader. Any other class, including host
     * classes, gives null.
     */
    public static SHPluginLoader getPluginLoader(Class<?> pluginMainActivityClass) {
        ClassLoader classLoader = pluginMainActivityClass.getClassLoader();
        if (classLoader instanceof PluginClassLoader) {
            return SHPluginMananger.mananger.loadPlugin(((PluginClassLoader) classLoader).getPluginInfo().pluginName);
        }
        return null;
    }

    public void setInstalledVersion(int mInstalledVersion) {
        this.installedVersion = mInstalledVersion;
    }

    public int getInstalledVersion() {
        return this.installedVersion;
    }

    public int getHostLayoutId(int pluginLayoutId) {
        return getHostResourceId("layout", pluginLayoutId);
    }

    public int getHostAnimId(int pluginAnimId) {
        return getHostResourceId("anim", pluginAnimId);
    }

    public int getHostStyleId(int pluginStyleId) {
        return getHostResourceId("style", pluginStyleId);
    }

    public int getHostId(int pluginId) {
        return getHostResourceId("id", pluginId);
    }

    public int getHostDrawableId(int pluginDrawableId) {
        return getHostResourceId("drawable", pluginDrawableId);
    }

    /**
     * Falls back to the plugin id itself when the type does not match, the name cannot be found,
     * or the host has no resource with that name. The fallback is cached too, so a miss is not
     * retried. Example: with no resource-mapping bit set, a plugin layout named "P:layout/main",
     * where P is the plugin name, becomes "H:layout/main" with H the host package, and that name
     * is looked up in the host resources.
     */
    public int getHostResourceId(String resourceType, int pluginResourceId) {
        if ((this.featureFlags & 4) != 0) {
            return pluginResourceId;
        }
        if (pluginResourceId == 0) {
            return 0;
        }
        int hostResourceId = this.resourceIdCache.get(pluginResourceId);
        if (hostResourceId != 0) {
            return hostResourceId;
        }
        try {
            Resources res = getPluginBaseContext().getResources();
            String typeName = res.getResourceTypeName(pluginResourceId);
            // Guards against mapping across types, for example asking for a "layout" with an id
            // that is really a "drawable".
            if (TextUtils.isEmpty(typeName) || !resourceType.equals(typeName)) {
                hostResourceId = 0;
            } else {
                // replace() swaps every occurrence of the plugin name, not only the package
                // prefix.
                String identifier = res.getResourceName(pluginResourceId).replace(this.pluginInfo.pluginName, this.context.getPackageName());
                hostResourceId = this.context.getResources().getIdentifier(identifier, null, null);
            }
        } catch (Resources.NotFoundException e) {
            hostResourceId = 0;
        }
        if (hostResourceId == 0) {
            hostResourceId = pluginResourceId;
        }
        this.resourceIdCache.put(pluginResourceId, hostResourceId);
        return hostResourceId;
    }

    public int getDefaultLoadingLayoutId() {
        // Looks for the layout first in the package named pluginName + ".api", then in the host
        // package. A result of 0 means neither package has it.
        this.loadingLayoutId = CPResourceUtil.getIdentifier("sohu_plugin_default_loading", "layout", new StringBuilder(String.valueOf(this.pluginInfo.pluginName)).append(".api").toString());
        if (this.loadingLayoutId == 0) {
            this.loadingLayoutId = this.context.getResources().getIdentifier("sohu_plugin_default_loading", "layout", this.context.getPackageName());
        }
        return this.loadingLayoutId;
    }

    /**
     * Reads deploy_plugin.properties from inside the plugin archive into pluginInfo. Any throwable
     * stops parsing at that point: fields set before it keep their new values, and later ones keep
     * their old values.
     */
    private void loadDeployProperties() {
        Properties properties = new Properties();
        ZipFile apk = null;
        InputStream propInput = null;
        try {
            apk = new ZipFile(this.pluginInfo.pluginFile);
            propInput = apk.getInputStream(apk.getEntry("deploy_plugin.properties"));
            properties.load(propInput);
            String depend = properties.getProperty("deploy.plugin.depends");
            if (!TextUtils.isEmpty(depend)) {
                // Dependencies are colon-separated, so "a:b" gives ["a", "b"]. Each name is loaded
                // through the manager so that its PluginInfo is ready.
                this.dependNames = depend.split(":");
                PluginInfo[] dependInfos = new PluginInfo[this.dependNames.length];
                for (int i = 0; i < this.dependNames.length; i++) {
                    dependInfos[i] = SHPluginMananger.mananger.loadPlugin(this.dependNames[i]).getPluginInfo();
                }
                this.pluginInfo.depends = dependInfos;
            }
            this.pluginInfo.pluginUUID = properties.getProperty("deploy.plugin.uuid", null);
            Log.e("steamer", "uuid = " + this.pluginInfo.pluginUUID);
            String value = properties.getProperty("deploy.plugin.hostVer", null);
            if (!TextUtils.isEmpty(value)) {
                this.pluginInfo.hostVersion = Integer.valueOf(value);
            }
            value = properties.getProperty("deploy.plugin.minSTeamerVersion");
            if (!TextUtils.isEmpty(value)) {
                this.pluginInfo.minSTeamerVersion = Integer.valueOf(value);
            }
            value = properties.getProperty("deploy.plugin.library");
            if (!TextUtils.isEmpty(value)) {
                this.pluginInfo.isLibrary = Boolean.valueOf(value);
            }
            String buildTime = properties.getProperty("deploy.plugin.buildTime", null);
            if (!TextUtils.isEmpty(buildTime)) {
                try {
                    // A malformed build time is ignored and the earlier value is kept. Malformed
                    // numbers in the other keys reach the outer catch instead.
                    this.pluginInfo.buildTime = Long.valueOf(buildTime);
                } catch (Exception e) {
                }
            }
            value = properties.getProperty("deploy.plugin.patch");
            if (!TextUtils.isEmpty(value)) {
                this.pluginInfo.isPatch = Integer.valueOf(value).intValue() == 1;
            }
            // The patch version is read only for patch archives. getCurrentVersion relies on it
            // when the package cannot be parsed.
            if (this.pluginInfo.isPatch) {
                value = properties.getProperty("deploy.plugin.version");
                if (!TextUtils.isEmpty(value)) {
                    this.pluginInfo.patchVersion = Integer.valueOf(value);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            Log.w("SHPluginLoader", "Plugin: " + this.pluginInfo.pluginName + "do not has plugin_deploy.properties");
        } finally {
            IOUtils.closeQuietly(propInput);
            IOUtils.closeQuietly(apk);
        }
    }

    /**
     * Copies the values into final locals so the posted Runnable can capture them. Listeners
     * always run on the main handler, whatever thread reports the progress.
     */
    public void onProgress(long recv, long total) {
        final long j = recv;
        final long j2 = total;
        PluginHandlerThread.mainHandler().post(new Runnable() {
            public void run() {
                for (PluginStateListener listener : SHPluginLoader.this.stateListeners.values()) {
                    listener.onPluginProgress(SHPluginLoader.this, j, j2);
                }
            }
        });
    }

    /**
     * Registering the same listener again replaces its wrapper rather than adding a second one.
     * Returns this so a download call can be chained.
     */
    public SHPluginLoader registerPluginStateListener(PluginStateListener listener) {
        this.stateListeners.put(listener, new DefaultPluginStateListener(listener));
        return this;
    }

    public void unregisterPluginStateListener(PluginStateListener listener) {
        this.stateListeners.remove(listener);
    }

    public void setPluginUpdateInfo(PluginDeployInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    /**
     * A cached update info is delivered on the UI thread as a one-element array without a network
     * fetch. Otherwise the update manager is asked for information on this plugin's name only.
     */
    public void loadPluginUpdateInfo(final SHPluginMananger.LoadPluginInfoListener listener) {
        if (this.updateInfo != null) {
            PluginHandlerThread.runInUIThread(new Runnable() {
                public void run() {
                    listener.onPluginInfoLoaded(new PluginDeployInfo[]{SHPluginLoader.this.updateInfo});
                }
            });
            return;
        }
        List<String> names = new ArrayList();
        names.add(this.pluginInfo.pluginName);
        PluginUpdateManager.getInstance(this.context).fetchUpdateInfo(names, new SHPluginMananger.LoadPluginInfoListener() {
            public void onPluginInfoLoaded(PluginDeployInfo[] serverInfoList) {
                listener.onPluginInfoLoaded(serverInfoList);
            }
        });
    }

    /**
     * Does nothing for a plugin that is neither built in nor installed, so the callback is never
     * invoked in that case.
     */
    public void initPluginInBackground(OnPluginInitCallback listener) {
        if (isBuildIn() || isInstalled()) {
            initInBackground(listener);
        }
    }

    public void initOrDownloadPluginFromServer(OnPluginInitCallback listener) {
        initOrDownloadPluginFromServer(false, listener);
    }

    /**
     * When the plugin is missing, a listener is registered that starts initialisation on state 6.
     * That is the same state for which notifyUpdateStateChanged broadcasts the UPDATE_SUCCESS
     * action. The wrapper then drops the listener, so initialisation starts only once.
     */
    public void initOrDownloadPluginFromServer(boolean wifiOnly, final OnPluginInitCallback listener) {
        if (isBuildIn() || isInstalled()) {
            initInBackground(listener);
        } else {
            registerPluginStateListener(new PluginStateListener() {
                public void onPluginStateChanged(SHPluginLoader p, int state) {
                    if (state == 6) {
                        SHPluginLoader.this.initInBackground(listener);
                    }
                }

                public void onPluginProgress(SHPluginLoader p, long recv, long total) {
                }
            }).downloadPlugin(wifiOnly);
        }
    }

    /**
     * Defaults to wifiOnly = true, unlike initOrDownloadPluginFromServer, which defaults to false.
     */
    public void downloadPlugin() {
        downloadPlugin(true);
    }

    public void downloadPlugin(final boolean wifiOnly) {
        loadPluginUpdateInfo(new SHPluginMananger.LoadPluginInfoListener() {
            public void onPluginInfoLoaded(PluginDeployInfo[] serverInfoList) {
                // A null list from the update fetch means nothing is applied and no state change
                // is reported from here.
                if (serverInfoList != null) {
                    PluginUpdateManager.getInstance(SHPluginLoader.this.context).applyUpdates(serverInfoList, wifiOnly);
                }
            }
        });
    }

    /**
     * Guarantees the callback runs on the main thread. It is called directly when already there,
     * and posted otherwise.
     */
    private void notifyInitResult(final OnPluginInitCallback listener, final boolean result) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onPluginInited(this, result);
        } else {
            PluginHandlerThread.mainHandler().post(new Runnable() {
                public void run() {
                    listener.onPluginInited(SHPluginLoader.this, result);
                }
            });
        }
    }

    /**
     * An already initialised plugin reports success at once. Otherwise init runs on the plugin
     * background handler, and any exception is recorded with the deploy and storage directories
     * and reported as a false result rather than thrown.
     */
    public void initInBackground(final OnPluginInitCallback listener) {
        if (isInited()) {
            notifyInitResult(listener, true);
        } else {
            PluginHandlerThread.defaultHandler().post(new Runnable() {
                public void run() {
                    boolean result = true;
                    try {
                        SHPluginLoader.this.init();
                    } catch (Exception e) {
                        result = false;
                        e.printStackTrace();
                        CrashReporter.saveError(new STeamerException(new StringBuilder(String.valueOf("this exception should not restart tha app. Using dir:")).append(SHPluginLoader.this.pluginInfo.deployDir).append(", internal dir:").append(STeamerUtils.getSTeamerDir(SHPluginLoader.this.context)).append(", external dir:").append(STeamerUtils.getExternalSTeamerDir(SHPluginLoader.this.context)).toString(), e));
                    }
                    SHPluginLoader.this.notifyInitResult(listener, result);
                }
            });
        }
    }

    /**
     * The order matters. The archive must be upgraded and installed before it is parsed.
     * Installing reads the deploy properties, which fill dependNames. Dependencies are initialised
     * recursively before this plugin's class loader is built from their loaders. Only then is the
     * plugin added to the manager's set and marked initialised.
     */
    public synchronized void init() {
        if (!isInited()) {
            FileUtils.mkdirs(this.pluginInfo.dataDir);
            upgradePlugin();
            installBuildInPlugin(false);
            loadPackageInfo();
            if (!(this.dependNames == null || this.dependNames.length == 0)) {
                for (String name : this.dependNames) {
                    SHPluginMananger.mananger.loadPlugin(name).init();
                }
            }
            registerUpdateReceiver();
            getPluginPackageManager();
            getClassLoader();
            SHPluginMananger.mananger.getAllPlugins().add(this.pluginInfo.pluginName);
            this.inited = true;
        }
    }

    public boolean isPluginPackageManagerLoaded() {
        return this.pluginPackageManager != null;
    }

    public PluginPackageManager getPluginPackageManager() {
        if (this.pluginPackageManager == null) {
            this.pluginPackageManager = new PluginPackageManager(this.context, this);
        }
        return this.pluginPackageManager;
    }

    public boolean isPluginPackageInfoLoaded() {
        return this.packageInfo != null;
    }

    /**
     * Makes sure the built-in archive is in place before parsing, so the first call describes the
     * deployed file rather than a stale or missing one.
     */
    public PackageInfo getPluginPackageInfo() {
        if (this.packageInfo != null) {
            return this.packageInfo;
        }
        installBuildInPlugin(false);
        return loadPackageInfo();
    }

    private PackageInfo loadPackageInfo() {
        if (this.packageInfo == null) {
            // Stays null when the archive cannot be parsed, and a later call tries again.
            this.packageInfo = PackageInfoUtils.getPackageArchiveInfo(this.context.getPackageManager(), new File(this.pluginInfo.pluginFile), 65535);
        }
        return this.packageInfo;
    }

    public ActivityInfo getPluginActivityInfo(String className) {
        return (ActivityInfo) getPluginComponentInfo(className, 0);
    }

    public ServiceInfo getPluginServiceInfo(String className) {
        return (ServiceInfo) getPluginComponentInfo(className, 1);
    }

    public ActivityInfo getPluginReceiverInfo(String className) {
        return (ActivityInfo) getPluginComponentInfo(className, 2);
    }

    public ProviderInfo getPluginProviderInfo(String className) {
        return (ProviderInfo) getPluginComponentInfo(className, 3);
    }

    /**
     * Type codes are 0 for activities, 1 for services, 2 for receivers and 3 for providers, and
     * any other code gives null. A name that starts with a dot is made relative to the plugin
     * name: ".Main" becomes pluginName + ".Main". Matching is exact on the fully qualified class
     * name.
     */
    public <T extends ComponentInfo> T getPluginComponentInfo(String name, int type) {
        loadPackageInfo();
        if (this.packageInfo == null) {
            return null;
        }
        ComponentInfo[] array;
        switch (type) {
            case 0:
                array = this.packageInfo.activities;
                break;
            case 1:
                array = this.packageInfo.services;
                break;
            case 2:
                array = this.packageInfo.receivers;
                break;
            case 3:
                array = this.packageInfo.providers;
                break;
            default:
                return null;
        }
        if (array == null) {
            return null;
        }
        if (name.startsWith(".")) {
            name = this.pluginInfo.pluginName + name;
        }
        for (ComponentInfo componentInfo : array) {
            if (componentInfo.name.equals(name)) {
                return (T) componentInfo;
            }
        }
        return null;
    }

    /**
     * Non-built-in plugins are never copied here. They are only marked deployed, with their
     * properties read, once both the ok marker and the archive exist. For built-in plugins, force
     * = true skips reuse of the deployed copy and always copies the bundled archive again.
     */
    public synchronized void installBuildInPlugin(boolean force) {
        File pluginFile = new File(this.pluginInfo.pluginFile);
        File okFile = new File(this.pluginInfo.deployDir, "deploy_plugin_v2.ok");
        if (!isBuildIn()) {
            if (this.deployed) {
                return;
            }
            if (okFile.exists() && pluginFile.exists()) {
                loadDeployProperties();
                this.deployed = true;
            }
            return;
        }
        // Example: built-in version 10 against a deployed versionCode 12 keeps the deployed copy.
        // Built-in version 10 against 10 keeps it only if the built-in build time is not later. A
        // minSTeamerVersion above 32, or a failure while extracting libraries, leads to a
        // reinstall.
        if (!force && okFile.exists() && pluginFile.exists() && loadPackageInfo() != null) {
            if (this.deployed) {
                return;
            }
            loadDeployProperties();
            // keep the deployed copy unless the built-in one is newer
            if ((this.pluginInfo.buildInVersion < this.packageInfo.versionCode
                    || this.pluginInfo.buildInVersion == this.packageInfo.versionCode && this.pluginInfo.buildInBuildTime <= this.pluginInfo.buildTime)
                    && this.pluginInfo.minSTeamerVersion <= 32) {
                try {
                    extractNativeLibs(pluginFile, false);
                    this.deployed = true;
                    return;
                } catch (Exception e) {
                }
            }
        }
        try {
            // The old archive and marker are removed first, so an interrupted copy leaves no ok
            // marker and the next call copies again.
            pluginFile.delete();
            okFile.delete();
            // The bundled archive is stored as buildInSplit resource parts, copied into pluginFile
            // in index order.
            for (int i = 0; i < this.pluginInfo.buildInSplit; i++) {
                InputStream inputStream = getPluginResource("deploy_plugin.jet" + indexToLetters(i));
                FileUtils.copyToFile(inputStream, pluginFile, true);
                inputStream.close();
            }
            loadDeployProperties();
            onDeployed(pluginFile);
            // The marker is written last, after onDeployed. deployed reflects whether it now
            // exists, which also undoes the reset made inside onDeployed.
            okFile.createNewFile();
            this.deployed = okFile.exists();
        } catch (Exception e) {
            throw new STeamerException("Error when install build-in plugin. plugin name: " + this.pluginInfo.pluginName, e);
        }
    }

    /**
     * Removes the compiled dex and native libraries left from the previous archive, then extracts
     * the libraries again, ignoring extraction errors. If the class loader already exists, the
     * cached state is kept and the loaded code keeps running. Otherwise everything derived from
     * the archive is cleared so it is rebuilt from the new file, and newDeploy is set.
     */
    @Override
    protected void onDeployed(File pluginFile) throws IOException {
        new File(new StringBuilder(String.valueOf(this.pluginInfo.dataDir)).append(File.separator).append("deploy_plugin_v2.dex").toString()).delete();
        FileUtils.deleteRecyle(new File(this.pluginInfo.libraryDir));
        try {
            extractNativeLibs(pluginFile, true);
        } catch (Exception e) {
        }
        synchronized (this) {
            if (this.pluginClassLoader == null) {
                this.pluginBaseContext = null;
                this.packageInfo = null;
                this.assetManager = null;
                this.inited = false;
                this.newDeploy = true;
                this.deployed = false;
            }
        }
    }

    /**
     * When alwaysCopy is false and the library directory already exists, nothing is extracted.
     */
    private void extractNativeLibs(File pluginFile, boolean alwaysCopy) throws IOException {
        File libDir = new File(this.pluginInfo.libraryDir);
        if (alwaysCopy || !libDir.exists()) {
            FileUtils.mkdirs(libDir);
            ZipFile zip = new ZipFile(pluginFile);
            try {
                // For a CPU arch of "x86", "lib/x86/libfoo.so" matches and is written to
                // libraryDir as "libfoo.so". The [/-] also accepts a hyphen after the arch name.
                Pattern pattern = Pattern.compile(String.format(Locale.getDefault(), "^lib/%s[/-].*\\.so$", new Object[]{SHPluginMananger.mananger.getCpuArch()}));
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (pattern.matcher(name).find()) {
                        name = name.substring(name.lastIndexOf(File.separator) + 1);
                        File file = new File(this.pluginInfo.libraryDir + File.separator + name);
                        // A file whose modification time already equals the entry's time is
                        // skipped, so repeated extraction copies only changed libraries.
                        if (entry.getTime() != file.lastModified()) {
                            InputStream in = zip.getInputStream(entry);
                            FileUtils.copyToFile(in, file);
                            in.close();
                        }
                    }
                }
            } finally {
                zip.close();
            }
        }
    }

    public PluginInfo getPluginInfo() {
        return this.pluginInfo;
    }

    /**
     * Returns the higher of the built-in version and the installed one. Example: built-in 3 and an
     * installed package with versionCode 5 give 5, and a plugin that is not installed gives 3. An
     * unparsable install counts as its patch version, or 0 when it is not a patch.
     */
    public int getCurrentVersion() {
        int installedVersion = 0;
        if (isInstalled()) {
            PackageInfo mPackageInfo = loadPackageInfo();
            if (mPackageInfo != null) {
                installedVersion = mPackageInfo.versionCode;
            } else {
                loadDeployProperties();
                installedVersion = this.pluginInfo.isPatch ? this.pluginInfo.patchVersion : 0;
            }
        }
        return Math.max(this.pluginInfo.buildInVersion, installedVersion);
    }

    public Context getHostApplicationContext() {
        return this.context;
    }

    public Context getApplicationContext() {
        return this.context;
    }

    /**
     * The asset manager covers only the plugin archive path and is built once. A build that
     * returns null throws on each call.
     */
    public AssetManager getAsset() {
        if (this.assetManager == null) {
            PluginAssetManagerBuilder pluginAssetManagerBuilder = new PluginAssetManagerBuilder();
            pluginAssetManagerBuilder.addAssetPath(this.pluginInfo.pluginFile);
            this.assetManager = pluginAssetManagerBuilder.build();
        }
        if (assetManager == null) {
            throw new RuntimeException("can not get plugin assets");
        }
        return assetManager;
    }

    /**
     * Double-checked lock so the context is created once. The built-in archive is installed first
     * because the context is backed by the plugin files.
     */
    public Context getPluginBaseContext() {
        if (this.pluginBaseContext == null) {
            synchronized (this) {
                if (this.pluginBaseContext == null) {
                    installBuildInPlugin(false);
                    this.pluginBaseContext = new PluginContext(this, this.baseContext);
                }
            }
        }
        return this.pluginBaseContext;
    }

    /**
     * The parent loader combines the loaders of the plugins in dependNames, so dependNames must be
     * known from the deploy properties before the first call. installBuildInPlugin reads those
     * properties.
     */
    public PluginClassLoader getClassLoader() {
        if (this.pluginClassLoader == null) {
            synchronized (this) {
                if (this.pluginClassLoader == null) {
                    installBuildInPlugin(false);
                    this.pluginClassLoader = new PluginClassLoader(this.pluginInfo, SHPluginMananger.mananger.getClassLoaderOfPlugins(this.dependNames));
                }
            }
        }
        return this.pluginClassLoader;
    }

    private <T> Class<T> loadClassByName(String className) throws ClassNotFoundException {
        return (Class<T>) getClassLoader().loadClass(className);
    }

    /**
     * Wraps any lookup failure, including a missing class, in an unchecked RuntimeException.
     */
    public <T> Class<T> loadPluginClass(String className) {
        try {
            return loadClassByName(className);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T newPluginInstance(String className) {
        try {
            return (T) loadClassByName(className).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized and cached, so the application is created once. A failed creation leaves the
     * field null, and the next call tries again.
     */
    public synchronized PluginApplication getApplication() {
        if (this.application != null) {
            return this.application;
        }
        init();
        // Dependencies that are not libraries are started first, so their applications exist
        // before this plugin's one runs.
        if (this.dependNames != null) {
            for (String name : this.dependNames) {
                SHPluginLoader loader = SHPluginMananger.mananger.loadPlugin(name);
                if (!loader.pluginInfo.isLibrary) {
                    loader.getApplication();
                }
            }
        }
        // A plugin with no parsed package or no declared application class gets a plain
        // PluginApplication.
        if (this.packageInfo == null || this.packageInfo.applicationInfo == null || this.packageInfo.applicationInfo.className == null) {
            this.application = new PluginApplication();
        } else {
            try {
                this.application = (PluginApplication) loadClassByName(this.packageInfo.applicationInfo.className).newInstance();
            } catch (Exception e) {
                try {
                    // Copies the built-in archive in again so a later attempt can load the class
                    // from a fresh copy. Errors from that step are ignored, and the original
                    // failure is still thrown.
                    installBuildInPlugin(true);
                } catch (Throwable th) {
                }
                throw new RuntimeException(this.packageInfo.applicationInfo.className + " class can not be loaded", e);
            }
        }
        ApplicationHooker.attach(this.context, this.application);
        // baseContext must be set before the plugin context is first created below, because
        // PluginContext is built from it and then cached.
        this.baseContext = ApplicationHooker.createBaseContext(this.context, this.application);
        // Read before attachBaseContext and onCreate, so resource-id mapping follows the plugin's
        // own flags from the start of its lifecycle.
        this.featureFlags = this.application.pluginFeatureFlags();
        this.application.attachBaseContext(getPluginBaseContext());
        // Receivers are registered after this.application is set, because registerReceivers skips
        // them while it is null, and before onCreate.
        registerReceivers();
        this.application.onCreate();
        return this.application;
    }

    /**
     * Library plugins are only initialised, while other plugins also have their application
     * started before the class is created. A missing class becomes an STeamerException.
     */
    public <T> T newComponent(String className) throws InstantiationException, IllegalAccessException {
        ensureStarted();
        try {
            T t = (T) loadClassByName(className).newInstance();
            return t;
        } catch (ClassNotFoundException e) {
            throw new STeamerException("this is cause of Dexclassloader when loading dex file, and this exception should not crash app", e);
        }
    }

    /**
     * Builds a PluginActivity that takes over the state of the real activity. Every field declared
     * by Activity is copied across, except mApplication, which is pointed at the plugin
     * application. The theme is applied after the copy so it is not overwritten. The pair is then
     * registered with the tracker.
     */
    public PluginActivity createStubPluginActivity(Activity newActivity, int newTheme) {
        ensureStarted();
        PluginActivity stubActivityInstance = new PluginActivity(this);
        stubActivityInstance.attachBaseContext(getPluginBaseContext());
        for (Field field : Activity.class.getDeclaredFields()) {
            if (field != null) {
                field.setAccessible(true);
                try {
                    if ("mApplication".equals(field.getName())) {
                        field.set(stubActivityInstance, getApplication());
                    } else {
                        field.set(stubActivityInstance, field.get(newActivity));
                    }
                } catch (IllegalAccessException e) {
                }
            }
        }
        stubActivityInstance.setTheme(newTheme);
        PluginActivityTracker.getInstance().registerPluginActivity(newActivity, stubActivityInstance);
        return stubActivityInstance;
    }

    /**
     * The class must have a public constructor that takes a single Context.
     */
    public <T> T loadViewByClassName(String className, Context context) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        ensureStarted();
        try {
            return (T) loadClassByName(className).getConstructor(new Class[]{Context.class}).newInstance(new Object[]{context});
        } catch (ClassNotFoundException e) {
            throw new STeamerException("this is cause of Dexclassloader when loading dex file, and this exception should not crash app", e);
        }
    }

    /**
     * The layout id is found in the plugin's resources under the plugin package, and the view is
     * inflated with the caller's context.
     */
    public <T> T loadViewByLayoutResource(String layoutResourceName, Context context) {
        ensureStarted();
        return (T) View.inflate(context, getPluginBaseContext().getResources().getIdentifier(layoutResourceName, "layout", this.pluginInfo.pluginName), null);
    }

    public int loadIdResource(String resourceName) {
        return getPluginBaseContext().getResources().getIdentifier(resourceName, "id", this.pluginInfo.pluginName);
    }

    private void ensureStarted() {
        if (!this.pluginInfo.isLibrary) {
            getApplication();
        } else {
            init();
        }
    }

    public boolean isNewDeploy() {
        return this.newDeploy;
    }

    /**
     * Resolves the target activity, choosing the transparent or normal proxy for its task
     * affinity. An explicit TRANSPARENT extra wins over the activity's metadata. The plugin's
     * launch mode is then turned into flags on the original intent. Returns null when no plugin
     * activity matches.
     */
    public Intent getProxyActivityIntent(Intent originIntent) {
        boolean transparent = false;
        ActivityInfo activityInfo = (ActivityInfo) resolveComponentInfo(originIntent, 0);
        SHPluginMananger mananger = SHPluginMananger.mananger;
        if (activityInfo == null) {
            return null;
        }
        ActivityStack activityStack = PluginTaskDispatcher.getActivityStack(mananger.getTaskAffinity(activityInfo));
        if (originIntent.hasExtra("TRANSPARENT")) {
            transparent = originIntent.getBooleanExtra("TRANSPARENT", false);
        } else if (activityInfo.metaData != null) {
            transparent = activityInfo.metaData.getBoolean("TRANSPARENT");
        }
        String proxyActivity = transparent ? mananger.getProxyTransparentActivityOfTaskAffinity(activityInfo).getName() : mananger.getProxyActivityOfTaskAffinity(activityInfo).getName();
        // The package is read after resolveComponentInfo has rewritten the component, so it names
        // the plugin or the host package.
        Intent proxyIntent = PluginHostHelper.createProxyIntent(this.context, proxyActivity, originIntent.getComponent().getPackageName(), originIntent);
        // Copies the caller's flags except FLAG_ACTIVITY_SINGLE_TOP, FLAG_ACTIVITY_CLEAR_TOP and
        // FLAG_ACTIVITY_REORDER_TO_FRONT.
        proxyIntent.addFlags(originIntent.getFlags() & 0xdbfdffff);
        // Mode 1 adds the single-top bit (0x20000000), and modes 2 and 3 add the clear-top bit
        // (0x04000000). The flags go on the original intent, which travels with the proxy intent.
        switch (activityInfo.launchMode) {
            case 1:
                originIntent.addFlags(536870912);
                break;
            case 2:
            case 3:
                originIntent.addFlags(67108864);
                break;
        }
        // Uses the same three bits that were removed from the proxy's flags. When one is set and
        // the target already sits on top of its stack, the proxy gets bit 0x10000.
        if ((originIntent.getFlags() & 0x24020000) != 0 && activityStack.findTopActivity(originIntent.getComponent()) != null) {
            proxyIntent.addFlags(65536);
        }
        proxyIntent.putExtra("TRANSPARENT", transparent);
        proxyIntent.putExtra("pluginTaskAffinity", mananger.getTaskAffinity(activityInfo));
        return proxyIntent;
    }

    /**
     * The proxy service gets the plugin name and the original intent as extras and is chosen by
     * the manager from the service's info.
     */
    public Intent getProxyServiceIntent(Intent originIntent) {
        ServiceInfo serviceInfo = (ServiceInfo) resolveComponentInfo(originIntent, 1);
        if (serviceInfo == null) {
            return null;
        }
        Intent proxyIntent = new Intent(this.context, SHPluginMananger.mananger.getProxyService(serviceInfo));
        proxyIntent.putExtra("pluginName", originIntent.getComponent().getPackageName());
        proxyIntent.putExtra("pluginIntent", originIntent);
        return proxyIntent;
    }

    /**
     * Copies action, categories, data and type onto the proxy receiver intent, and carries the
     * plugin name and the original intent as extras.
     */
    public Intent getProxyBroadcastIntent(Intent originIntent) {
        ActivityInfo receiverInfo = (ActivityInfo) resolveComponentInfo(originIntent, 2);
        if (receiverInfo == null) {
            return null;
        }
        Intent proxyReceiver = new Intent(this.context, SHPluginMananger.mananger.getProxyBroadcastReceiver(receiverInfo));
        proxyReceiver.setAction(originIntent.getAction());
        if (originIntent.getCategories() != null) {
            for (String category : originIntent.getCategories()) {
                proxyReceiver.addCategory(category);
            }
        }
        proxyReceiver.setData(originIntent.getData());
        proxyReceiver.setType(originIntent.getType());
        proxyReceiver.putExtra("pluginName", originIntent.getComponent().getPackageName());
        proxyReceiver.putExtra("pluginIntent", originIntent);
        return proxyReceiver;
    }

    public ActivityInfo getPluginActivityInfo(Intent intent) {
        return (ActivityInfo) resolveComponentInfo(intent, 0);
    }

    public ServiceInfo getPluginServiceInfo(Intent intent) {
        return (ServiceInfo) resolveComponentInfo(intent, 1);
    }

    public ActivityInfo getPluginReceiverInfo(Intent intent) {
        return (ActivityInfo) resolveComponentInfo(intent, 2);
    }

    public ProviderInfo getPluginProviderInfo(Intent intent) {
        return (ProviderInfo) resolveComponentInfo(intent, 3);
    }

    /**
     * Takes the first match from the package manager, writes its component into the intent and
     * returns its filter. Returns null when nothing matches.
     */
    private ComponentFilter resolveIntentTarget(Intent intent, int componentType) {
        List<PluginPackageManager.ResolvedComponent> receiverComponentNames = getPluginPackageManager().queryPluginIntentBundle(intent, componentType);
        if (receiverComponentNames.size() <= 0) {
            return null;
        }
        intent.setComponent(receiverComponentNames.get(0).componentName);
        return receiverComponentNames.get(0).filter;
    }

    /**
     * An explicit component naming this plugin or the host is looked up in this plugin only. The
     * intent is then pointed at the plugin package if found, or at the host package if not. Any
     * other intent is resolved through the package manager, and the first match is looked up in
     * its owning plugin, which may be another plugin.
     */
    private <T extends ComponentInfo> T resolveComponentInfo(Intent intent, int componentType) {
        T t = null;
        ComponentName componentName = intent.getComponent();
        List<PluginPackageManager.ResolvedComponent> receiverComponentNames;
        if (componentName == null || !(componentName.getPackageName().equals(this.pluginInfo.pluginName) || componentName.getPackageName().equals(this.context.getPackageName()))) {
            receiverComponentNames = getPluginPackageManager().queryPluginIntentBundle(intent, componentType);
            if (receiverComponentNames.size() > 0) {
                ComponentName component = receiverComponentNames.get(0).componentName;
                intent.setComponent(component);
                t = SHPluginMananger.sharedInstance(this.context).loadPlugin(component.getPackageName()).getPluginComponentInfo(component.getClassName(), componentType);
            }
        } else {
            t = getPluginComponentInfo(componentName.getClassName(), componentType);
            if (t == null) {
                intent.setComponent(new ComponentName(this.context.getPackageName(), componentName.getClassName()));
            } else {
                intent.setComponent(new ComponentName(this.pluginInfo.pluginName, componentName.getClassName()));
            }
        }
        return t;
    }

    /**
     * Creating the receiver starts the plugin. A failed creation is logged, returns null and is
     * not cached, so the next call tries again.
     */
    public BroadcastReceiver getBroadcastReceiver(String receiverName) {
        BroadcastReceiver broadcastReceiver = this.broadcastReceivers.get(receiverName);
        if (broadcastReceiver == null) {
            try {
                broadcastReceiver = (BroadcastReceiver) newComponent(receiverName);
                this.broadcastReceivers.put(receiverName, broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return broadcastReceiver;
    }

    /**
     * Creates a receiver for each of this plugin's receiver filters. Only filters not marked
     * isHostProxy are registered on the plugin application, and the others are left to the proxy
     * path.
     */
    private void registerReceivers() {
        Set<ComponentFilter> componentFilters = getPluginPackageManager().getReceiverIntentFilters(this.pluginInfo.pluginName);
        if (componentFilters != null) {
            for (ComponentFilter filter : componentFilters) {
                BroadcastReceiver receiver = getBroadcastReceiver(filter.className);
                if (receiver != null && this.application != null) {
                    getPluginComponentInfo(filter.className, 2);
                    if (!filter.isHostProxy) {
                        this.application.registerReceiver(receiver, filter.filter);
                    }
                }
            }
        }
    }

    /**
     * An intent without a component is resolved first. If the plugin application is already
     * running and the match is missing or not a host-proxy receiver, nothing is delivered here. A
     * resolved target that belongs to another plugin is also ignored.
     */
    public void handleBroadcastIntent(Intent intent) {
        ComponentName comp = intent.getComponent();
        if (comp == null) {
            ComponentFilter receiverFilter = resolveIntentTarget(intent, 2);
            if ((receiverFilter == null || !receiverFilter.isHostProxy) && this.application != null) {
                return;
            }
            comp = intent.getComponent();
            if (comp == null || !comp.getPackageName().equals(this.pluginInfo.pluginName)) {
                return;
            }
        }
        getApplication();
        // Sets the plugin loader for the extras so any plugin classes in them can be unmarshalled
        // inside onReceive.
        intent.setExtrasClassLoader(getClassLoader());
        BroadcastReceiver receiver = getBroadcastReceiver(comp.getClassName());
        if (receiver != null) {
            receiver.onReceive(getApplication(), intent);
        } else {
            Log.e("SOHUPLUGIN", "handle Intent but pluginBroadcastRecevier is null. pluginIntent:" + intent);
        }
    }

    /**
     * Listeners are called on the main handler. For state 6 the UPDATE_SUCCESS broadcast is sent
     * at once from the calling thread, so it may arrive before the listeners run.
     */
    public void notifyUpdateStateChanged(final int state) {
        PluginHandlerThread.mainHandler().post(new Runnable() {
            public void run() {
                for (PluginStateListener listener : SHPluginLoader.this.stateListeners.values()) {
                    listener.onPluginStateChanged(SHPluginLoader.this, state);
                }
            }
        });
        if (state == 6) {
            Intent intent = new Intent("com.sohu.steamer.action.UPDATE_SUCCESS");
            intent.putExtra("pluginName", this.pluginInfo.pluginName);
            this.context.sendBroadcast(intent);
        }
    }
}
