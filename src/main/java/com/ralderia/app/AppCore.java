/*
 * Process-wide holder of the application context and of one instance of each helper, preference
 * object and controller, all built together by createInstance and then fetched through
 * getInstance. Modules live in two lists: modules holds every registered one and loadedModules
 * those whose loadModule has already run, so loading and unloading can be repeated without calling
 * a module twice. Besides the getters, it answers small questions about the installed package, the
 * distribution channel and the network, always using the stored application context. getInstance
 * returns null until createInstance has run once.
 */
package com.ralderia.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import com.ralderia.app.common.DialogManager;
import com.ralderia.app.common.HistoryManager;
import com.ralderia.app.common.AppInfoPrefs;
import com.ralderia.app.common.ListenerList;
import com.ralderia.app.common.NamedRegistry;
import com.ralderia.app.common.PersonalSavePolicy;
import com.ralderia.app.common.PluginFolders;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.common.ScreenWakeManager;
import com.ralderia.app.data.DatabaseHelper;
import com.ralderia.app.data.PreferenceStore;
import com.ralderia.app.event.AppEventHub;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.MediaScanner;
import com.ralderia.home.imp.HomePresenter;
import com.ralderia.module.connectpdf.account.AccountPrefs;
import com.ralderia.read.impl.DocumentReadController;
import com.ralderia.statistic.Statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用核心：持有上下文、各个模块以及首页和阅读页的控制器。
 * Several getters are older names of the same object; they delegate to one getter each.
 */
public class AppCore {

	/**
	 * Null until createInstance runs; replaced whenever createInstance sees a different
	 * application context.
	 */
	private static AppCore instance;

	private final Context appContext;
	/**
	 * Registration order; loadModules follows it, and addModule rejects null and anything already
	 * equal to an entry.
	 */
	private final List<AppModule> modules = new ArrayList<AppModule>();
	/**
	 * Subset of modules whose loadModule has run, in load order; unloadModules walks it backwards.
	 */
	private final List<AppModule> loadedModules = new ArrayList<AppModule>();

	private AppThreadManager threadManager;
	private AppDisplay display;
	private AppToast toast;
	private DatabaseHelper database;
	private AppStorage storage;
	private PreferenceStore preferenceStore;
	private PreferenceSettings settings;
	private AccountPrefs accountPrefs;
	private AppInfoPrefs appInfoPrefs;
	private AppEventHub eventHub;
	private DialogManager dialogManager;
	private HistoryManager historyManager;
	private ScreenWakeManager screenWakeManager;
	private PersonalSavePolicy savePolicy;
	private ListenerList reviewListeners;
	private NamedRegistry gatewayRegistry;
	private PluginFolders pluginFolders;
	private MediaScanner shareHelper;
	private LocalStatus localStatus;
	private HomePresenter homePresenter;
	private DocumentReadController readController;

	/**
	 * Starts at 0 and changes only through setPdfMode.
	 */
	private int pdfMode;
	private int loginSource;
	private int vipEntry;

	private AppCore(Context context) {
		// Keeping the application context avoids holding on to an Activity; when
		// getApplicationContext returns null, the given context itself is kept.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Creates the core of the application (one a process; a new application builds its own). The
	 * helpers are built after the instance is set, because their constructors reach back through
	 * getInstance(); the home and reader controllers (and with them their frames) come last.
	 */
	public static synchronized AppCore createInstance(Context context) {
		// A second call from the same application returns the existing core untouched, so helpers
		// are never built twice for one application.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new AppCore(context);
			// Fields assigned later in init are still null while earlier constructors run, so a
			// helper's constructor may only use getters for helpers created before it.
			instance.init();
		}
		return instance;
	}

	public static AppCore getInstance() {
		return instance;
	}

	private void init() {
		threadManager = new AppThreadManager();
		display = new AppDisplay(appContext);
		toast = new AppToast(appContext);
		storage = new AppStorage(appContext);
		preferenceStore = new PreferenceStore(appContext);
		// settings, accountPrefs and appInfoPrefs all wrap the single preferenceStore built just
		// above, so it must be created first.
		settings = new PreferenceSettings(preferenceStore);
		accountPrefs = new AccountPrefs(preferenceStore);
		appInfoPrefs = new AppInfoPrefs(preferenceStore);
		database = new DatabaseHelper(appContext);
		eventHub = new AppEventHub();
		dialogManager = new DialogManager();
		reviewListeners = new ListenerList();
		historyManager = new HistoryManager();
		screenWakeManager = new ScreenWakeManager();
		savePolicy = new PersonalSavePolicy();
		gatewayRegistry = new NamedRegistry();
		pluginFolders = new PluginFolders();
		shareHelper = new MediaScanner();
		localStatus = new LocalStatus();
		homePresenter = new HomePresenter();
		readController = new DocumentReadController();
		// Runs only after every other helper exists, so the reader controller can reach any of
		// them through getInstance.
		readController.initialize();
	}

	/* ------------------------------ modules ------------------------------ */

	public boolean addModule(AppModule module) {
		// Duplicates are found with equals through contains; returns false for null or a
		// registered module, otherwise the result of add.
		if (module == null || modules.contains(module))
			return false;
		return modules.add(module);
	}

	public boolean removeModule(AppModule module) {
		// A loaded module is unloaded before it leaves the registry. For null or an unknown module
		// both removals fail and the result is false, with no exception.
		if (loadedModules.remove(module))
			module.unloadModule();
		return modules.remove(module);
	}

	public AppModule findModule(String name) {
		// Linear scan in registration order; the first module whose getName equals name wins, and
		// a null name always yields null.
		for (AppModule module : modules) {
			if (name != null && name.equals(module.getName()))
				return module;
		}
		return null;
	}

	public AppModule getModule(String name) {
		return findModule(name);
	}

	public AppModule getModuleByName(String name) {
		return findModule(name);
	}

	/**
	 * Loads every registered module that is not loaded yet, in the order they were added.
	 */
	public void loadModules() {
		// Iterating a copy lets loadModule call addModule or removeModule without a
		// ConcurrentModificationException; a module added during the loop is loaded on the next
		// call.
		for (AppModule module : new ArrayList<AppModule>(modules)) {
			if (loadedModules.contains(module))
				continue;
			// The module is marked loaded before loadModule runs, so a re-entrant loadModules call
			// skips it; if loadModule throws, the module stays marked as loaded.
			loadedModules.add(module);
			module.loadModule();
		}
	}

	public void unloadModules() {
		// Reverse of load order: modules loaded as A, B, C unload as C, B, A.
		for (int i = loadedModules.size() - 1; i >= 0; i--)
			loadedModules.get(i).unloadModule();
		// After clearing, the next loadModules loads every registered module again.
		loadedModules.clear();
	}

	/* ------------------------------ context ------------------------------ */

	public Context getAppContext() {
		return appContext;
	}

	public Context getApplicationContext() {
		return getAppContext();
	}

	/* ------------------------------ home and reader ------------------------------ */

	public HomePresenter getHomeModule() {
		return homePresenter;
	}

	public HomePresenter getHome() {
		return getHomeModule();
	}

	public HomePresenter getMainActivityHolder() {
		return getHomeModule();
	}

	public DocumentReadController getReadModule() {
		return readController;
	}

	public DocumentReadController getReaderCore() {
		return getReadModule();
	}

	public DocumentReadController getReaderManager() {
		return getReadModule();
	}

	public DocumentReadController getReaderModule() {
		return getReadModule();
	}

	public DocumentReadController getDocumentModule() {
		return getReadModule();
	}

	/* ------------------------------ helpers ------------------------------ */

	public AppThreadManager getThreadManager() {
		return threadManager;
	}

	public AppThreadManager getThreadPool() {
		return getThreadManager();
	}

	public AppThreadManager getTaskExecutor() {
		return getThreadManager();
	}

	public AppThreadManager getTaskManager() {
		return getThreadManager();
	}

	public AppDisplay getDisplay() {
		return display;
	}

	public AppDisplay getDevice() {
		return getDisplay();
	}

	public AppDisplay getDisplayInfo() {
		return getDisplay();
	}

	public AppDisplay getDeviceInfo() {
		return getDisplay();
	}

	public AppToast getToast() {
		return toast;
	}

	public AppToast getToastHelper() {
		return getToast();
	}

	public AppToast getToaster() {
		return getToast();
	}

	public AppToast getToastManager() {
		return getToast();
	}

	public AppToast getHintManager() {
		return getToast();
	}

	public AppToast getNotifier() {
		return getToast();
	}

	public DatabaseHelper getDatabase() {
		return getDatabaseHelper();
	}

	public DatabaseHelper getDatabaseHelper() {
		return database;
	}

	public AppStorage getStorageHelper() {
		return storage;
	}

	public AppStorage getAppFileManager() {
		return getStorageHelper();
	}

	public PreferenceStore getPreferences() {
		return preferenceStore;
	}

	public PreferenceSettings getSettings() {
		return settings;
	}

	public AccountPrefs getConnectAccount() {
		return accountPrefs;
	}

	public AppInfoPrefs getAppInfoPrefs() {
		return appInfoPrefs;
	}

	public AppEventHub getEventManager() {
		return eventHub;
	}

	public AppEventHub getActivityHandler() {
		return getEventManager();
	}

	public AppEventHub getDocumentManager() {
		return getEventManager();
	}

	public DialogManager getDialogManager() {
		return dialogManager;
	}

	public HistoryManager getHistoryManager() {
		return historyManager;
	}

	public ScreenWakeManager getScreenWakeManager() {
		return screenWakeManager;
	}

	public PersonalSavePolicy getRDPermissions() {
		return savePolicy;
	}

	public ListenerList getReviewListeners() {
		return reviewListeners;
	}

	public NamedRegistry getGatewayRegistry() {
		return gatewayRegistry;
	}

	public PluginFolders getPluginFolders() {
		return pluginFolders;
	}

	public MediaScanner getShareManager() {
		return shareHelper;
	}

	public LocalStatus getLocalStatus() {
		return localStatus;
	}

	/* ------------------------------ app state ------------------------------ */

	public int getPdfMode() {
		return pdfMode;
	}

	public void setPdfMode(int mode) {
		pdfMode = mode;
	}

	public void setLoginSource(int source) {
		loginSource = source;
	}

	public void setVipEntry(int entry) {
		vipEntry = entry;
	}

	public boolean getBooleanSetting(String key) {
		// A key that was never written reads as true; all such flags share the file named by
		// PreferenceSettings.prefName.
		return getPreferences().getBoolean(PreferenceSettings.prefName, key, true);
	}

	public void setBooleanSetting(String key, boolean value) {
		getPreferences().putBoolean(PreferenceSettings.prefName, key, value);
	}

	public void setWindowAlpha(Activity activity, float alpha) {
		if (activity == null)
			return;
		// The attributes are changed on the returned object and then passed back with
		// setAttributes, which is what applies them to the window; a null activity is ignored.
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.alpha = alpha;
		activity.getWindow().setAttributes(params);
	}

	/* ------------------------------ package and network ------------------------------ */

	public String getVersionName() {
		PackageInfo info = getPackageInfo();
		// Returns an empty string rather than null when the package lookup fails or versionName is
		// missing.
		return info != null && info.versionName != null ? info.versionName : "";
	}

	public int getVersionCode() {
		PackageInfo info = getPackageInfo();
		// Returns 0 when the package lookup fails.
		return info != null ? info.versionCode : 0;
	}

	private PackageInfo getPackageInfo() {
		try {
			// Flags 0 request only the basic package fields; NameNotFoundException becomes null,
			// and both callers substitute defaults.
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The distribution channel from the manifest's UMENG_CHANNEL meta-data; empty when absent.
	 */
	public String getUmengChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// String.valueOf also covers non-text meta-data: a numeric value stored as the Integer
			// 123 comes back as "123".
			if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null)
				return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
		} catch (PackageManager.NameNotFoundException e) {
			// The failure is only logged, and the method falls through to the empty result.
			e.printStackTrace();
		}
		return "";
	}

	public String getAgentId(Context context) {
		// Returns exactly the same value as getUmengChannel.
		return getUmengChannel(context);
	}

	/**
	 * Tells the statistics layer who the user is now, after a login or logout.
	 */
	public void updateUmengTags() {
		// The user id comes from the shared AccountPrefs, and the channel is always read from the
		// application context.
		Statistics.getInstance().setUserTags(appContext, getConnectAccount().getUserId(), getUmengChannel(appContext));
	}

	public boolean isNetworkAvailable() {
		return AppUtil.isNetworkAvailable(appContext);
	}

	public boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and missing Wi-Fi network info both count as not
		// connected.
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
