/*
 * Stands in on the host side for a plugin entry point: it makes sure the plugin is present and
 * initialised, shows a loading view with a status label meanwhile, then starts a new proxy aimed
 * at the plugin and finishes. onCreate gets the loader and calls initOrUpgradePluginFromServer,
 * which either downloads (reporting through the state and progress callbacks) or initialises in
 * the background (reporting through onPluginInited). A successful init ends in launchPlugin.
 * Timestamps and a launchToMain flag in the extras let onCreate finish at once when it is reopened
 * as the main entry within ten seconds of the last launch.
 */
package com.sohu.android.plugin.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sohu.android.plugin.helper.PluginHostHelper;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.widget.PluginUpgradeStateTextViewController;

import java.util.Locale;

/**
 * 使用者应该让自己定义的proxy从此类继承 这个类封装了插件下载，更新逻辑。
 */
public class BaseProxyActivity extends Activity implements
		SHPluginLoader.OnPluginInitCallback, SHPluginLoader.PluginStateListener {
	private long launchTime;

	private boolean destroyed;
	private SHPluginLoader pluginLoader;
	private Intent pluginIntentCache;
	private TextView messageView = null;

	/**
	 * Tries sources in order: the component package of the plugin intent (returned at once), then
	 * that intent's package, then a "pluginName" extra, then getDefaultPluginName(); an empty
	 * result from the later steps counts as missing.
	 */
	private String resolvePluginName() {
		String pluginName = null;

		// 优先从pluginIntent里获取进行解析
		Intent pluginIntent = getPluginIntent();
		if (pluginIntent != null) {
			ComponentName c = pluginIntent.getComponent();
			if (c != null) {
				return c.getPackageName();
			}

			pluginName = pluginIntent.getPackage();
		}

		// 如果无法从pluginIntent解析出包名，看是否有传递进来的pluginName
		if (TextUtils.isEmpty(pluginName)) {
			pluginName = getIntent().getStringExtra("pluginName");
		}

		// 如果启动项配置默认插件名称，使用默认
		if (TextUtils.isEmpty(pluginName)) {
			pluginName = getDefaultPluginName();
		}

		return pluginName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String pluginName = resolvePluginName();
		SHPluginMananger pluginMg = SHPluginMananger
				.sharedInstance(BaseProxyActivity.this);
		boolean comeFromMain = getIntent().getBooleanExtra(
				"com.sohu.plugin.ProxyActivity.launchToMain." + pluginName,
				false);

		SHPluginLoader pluginLoader = pluginMg.loadPlugin(pluginName);
		this.pluginLoader = pluginLoader;

		// An inited plugin skips the loading UI: a fresh proxy is started with a MAIN/LAUNCHER
		// intent limited to the plugin's package and CLEAR_TASK, and this instance finishes. null
		// is passed to super.onCreate so no saved state is restored.
		if (pluginLoader.isInited()) {
			super.onCreate(null);

			// 插件已初始化，以新任务重新打开插件的主入口
			Intent proxyIntent = new Intent(BaseProxyActivity.this, this.getClass());


			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.setPackage(pluginName);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			proxyIntent.putExtra("pluginName", pluginName);
			proxyIntent.putExtra("pluginIntent", launchIntent);
			proxyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			proxyIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(proxyIntent);
			finish();
			return;
		} else {
			Log.e("STeamer", "plugin do not loaded : " + pluginName);
		}

		// 设置默认主题
		super.setTheme(this.getDefaultTheme());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(null);

		launchTime = System.currentTimeMillis();
		long launcherTime = getIntent().getLongExtra(
				"com.sohu.plugin.ProxyActivity.launcherTime." + pluginName, 0L);

		// launcherTime is 0 when the extra is absent, giving a huge interval; an extra written
		// 3000 ms earlier gives 3000, and with launchToMain set the proxy finishes instead of
		// loading again.
		long interval = launchTime - launcherTime;

		Log.e("SOHUPLUGIN", "Launch interval:" + interval);
		if (interval < 10000L && comeFromMain) {
			Log.e("SOHUPLUGIN",
					"Launch to MAIN LAUNCHER Activity Error. finish plugin");
			finish();
			return;
		}
		// 设置loadingView,如果Loader定义了layout，使用layout，否则加载onCreateLoadingView()的view
		int layoutId = pluginLoader.getDefaultLoadingLayoutId();
		View loadingView;
		if (layoutId != 0) {
			super.setContentView(layoutId);
			loadingView = getWindow().getDecorView();
		} else {
			loadingView = onCreateLoadingView();
			super.setContentView(loadingView);
		}

		// 从loadingView中查找messageview，找不到则新建一个
		messageView = findMessageLableView(loadingView);
		if (messageView == null) {
			messageView = new TextView(BaseProxyActivity.this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			params.setMargins(0, 0, 0, 50);
			addContentView(messageView, params);
		}
		// A tap retries, with upgrade set, only when the label shows a failed state, so taps
		// during loading do nothing.
		loadingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PluginUpgradeStateTextViewController
						.isStateFailed(messageView)) {
					initOrUpgradePluginFromServer(true);
				}
			}
		});

		// 开始加载插件
		initOrUpgradePluginFromServer(false);

	}

	/**
	 * 如果传入的view本身是TextView，将其作为messageview返回，否则返回null
	 * 
	 * @param root_view loading view
	 */
	protected TextView findMessageLableView(View root_view) {
		if (root_view instanceof TextView) {
			return (TextView) root_view;
		}
		return null;
	}

	protected View onCreateLoadingView() {
		TextView textView = new TextView(BaseProxyActivity.this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		textView.setGravity(Gravity.CENTER);
		textView.setLayoutParams(params);
		return textView;
	}

	protected void onUpdateProgress(int progress) {
		messageView.setText(String.format(Locale.getDefault(), "正在同步数据..."
				+ "%d%%", progress));
	}

	@Override
	public void onPluginInited(SHPluginLoader loader, boolean success) {
		// Results that arrive after onDestroy are dropped, so nothing is launched or drawn for a
		// finished proxy.
		if (destroyed) {
			return;
		}

		if (success) {
			launchPlugin();
		} else {
			PluginUpgradeStateTextViewController.refreshText(messageView,
					9);
		}
	}

	@Override
	public void onPluginStateChanged(SHPluginLoader loader,
			int currentPluginState) {
		PluginUpgradeStateTextViewController.refreshText(messageView,
				currentPluginState);
		// State 6 calls initOrUpgradePluginFromServer again, which switches to background init
		// once the loader reports the plugin built in or installed.
		if (currentPluginState == 6) {
			initOrUpgradePluginFromServer(false);
		}
	}

	@Override
	public void onPluginProgress(SHPluginLoader loader, long totalSize,
			long finishedSize) {
		// Computes in double before truncating, so 512 of 2048 bytes gives 25.
		onUpdateProgress((int) (1.0 * finishedSize / totalSize * 100));
	}

	/**
	 * A plugin neither built in nor installed is downloaded, with this activity registered for
	 * state and progress events; otherwise init runs in the background and ends in onPluginInited.
	 * upgrade only affects the download.
	 */
	public void initOrUpgradePluginFromServer(boolean upgrade) {
		if (!pluginLoader.isBuildIn() && !pluginLoader.isInstalled()) {
			pluginLoader.registerPluginStateListener(this);
			pluginLoader.downloadPlugin(upgrade);
		} else {
			pluginLoader.initInBackground(this);
		}
	}

	private void launchPlugin() {
		String pluginName = pluginLoader.getPluginInfo().pluginName;
		long launcherTime = getIntent().getLongExtra(
				"com.sohu.plugin.ProxyActivity.launcherTime." + pluginName, 0L);

		Intent proxyIntent;
		Intent pluginIntent;

		// Within ten seconds of the recorded launch time, the target becomes a generic
		// MAIN/LAUNCHER intent in a cleared task.
		if (launchTime - launcherTime < 10000L) {

			Log.e("SOHUPLUGIN", "Launch to MAIN LAUNCHER Activity");
			proxyIntent = new Intent(BaseProxyActivity.this, this.getClass());


			pluginIntent = new Intent(Intent.ACTION_MAIN);
			pluginIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			proxyIntent.putExtra("pluginIntent", pluginIntent);
			proxyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			pluginIntent = getPluginIntent();

			// Without a plugin intent, the current intent is copied with component and package
			// cleared, so it no longer names this proxy.
			if (pluginIntent == null) {

				proxyIntent = new Intent(this, getClass());

				pluginIntent = new Intent(getIntent());
				pluginIntent.setComponent(null);
				pluginIntent.setPackage(null);
				proxyIntent.putExtra("pluginIntent", pluginIntent);

			} else {

				proxyIntent = PluginHostHelper.createProxyIntent(
						BaseProxyActivity.this, getClass().getName(),
						pluginName, pluginIntent);
			}
		}

		// This fresh time, written into both intents, is what the next proxy's onCreate compares
		// against.
		launcherTime = System.currentTimeMillis();

		// Setting the class loader and extras on the plugin intent may throw; any failure is
		// swallowed so the proxy intent still starts.
		try {
			pluginIntent.setExtrasClassLoader(pluginLoader.getClassLoader());
			pluginIntent.putExtra("com.sohu.plugin.ProxyActivity.launchToMain." + pluginName, true);
			pluginIntent.putExtra("com.sohu.plugin.ProxyActivity.launcherTime." + pluginName, launcherTime);
			pluginIntent.putExtra("com.sohu.plugin.ProxyActivity.launcherTimestamp", launchTime);
		} catch (Throwable ignored) {
		}

		proxyIntent.putExtra("com.sohu.plugin.ProxyActivity.launchToMain." + pluginName, true);
		proxyIntent.putExtra("com.sohu.plugin.ProxyActivity.launcherTime." + pluginName,	launcherTime);
		proxyIntent.putExtra("com.sohu.plugin.ProxyActivity.launcherTimestamp",launchTime);
		proxyIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		proxyIntent.putExtra("pluginName", pluginName);
		startActivity(proxyIntent);
		overridePendingTransition(0, 0);
		finish();
	}


	Intent getPluginIntent() {
		if (pluginIntentCache == null) {
			pluginIntentCache = getIntent().getParcelableExtra("pluginIntent");
		}

		return pluginIntentCache;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.pluginLoader.unregisterPluginStateListener(this);
		this.destroyed = true;
	}

	public int getDefaultTheme() {
		return android.R.style.Theme_Light_NoTitleBar;
	}
	public String getDefaultPluginName() {
		return "com.sohu.newsclient.lite.channel";
	}
}
