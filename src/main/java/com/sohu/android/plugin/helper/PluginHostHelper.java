/*
 * Starts, binds and addresses plugin components from the host by wrapping the plugin's intent in
 * an intent aimed at a host proxy activity or service. createProxyIntent is the single builder.
 * Every start and bind overload resolves a proxy class name, then ends in createProxyIntent and
 * hands the result to the Context, Activity or Fragment method, or to PluginServiceManager for
 * binding. The proxy class is the per-process default activity or ProxyService unless one is
 * given. The proxy receives the plugin name and the original intent as the extras "pluginName" and
 * "pluginIntent".
 */
package com.sohu.android.plugin.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.sohu.android.plugin.app.ProxyActivity;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.internal.PluginServiceManager;
import com.sohu.android.plugin.utils.ProcessUtils;

public class PluginHostHelper {

	/**
	 * Seeded with the clock at class load and incremented once per proxy intent to make each
	 * action distinct.
	 */
	private static long lastActionId = System.currentTimeMillis();

	public static Intent createProxyIntent(Context context, String proxyClassName, String pluginName, Intent pluginIntent) {
		Intent proxyIntent = new Intent();
		proxyIntent.setClassName(context, proxyClassName);
		proxyIntent.putExtra("pluginName", pluginName);
		proxyIntent.putExtra("pluginIntent", pluginIntent);

		// The target class name is taken before the package is changed; it is empty when the
		// plugin intent has no component.
		String hostAction = (pluginIntent.getComponent() != null ? pluginIntent.getComponent().getClassName() : "");
		// Changes the caller's intent: its package becomes the plugin name.
		pluginIntent.setPackage(pluginName);

		// a unique action per call keeps proxy intents from being treated as equal
		proxyIntent.setAction("steamerhost:" + pluginName + "/" + hostAction + "#" + (++lastActionId));

		// The caller's flags are copied except SINGLE_TOP, CLEAR_TOP and REORDER_TO_FRONT, which
		// are therefore not applied to the proxy activity.
		proxyIntent.addFlags(pluginIntent.getFlags()
				& ~(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		return proxyIntent;
	}

	public static Class getDefaultProxyActivity(Context context) {
		String processName = context.getApplicationInfo().processName;
		String processSuffix = ProcessUtils.getProcessSuffix(processName);
		// Looks up the proxy registered for this process's suffix and falls back to ProxyActivity
		// when none is found.
		Class proxy = SHPluginMananger.sharedInstance(context).getProxyActivityOfProcess(processSuffix);
		if (proxy == null) {
			proxy = ProxyActivity.class;
		}
		return proxy;
	}

	public static Intent createProxyIntent(Context context, String pluginName, Intent pluginIntent) {
		return createProxyIntent(context, getDefaultProxyActivity(context).getName(), pluginName, pluginIntent);
	}

	public static void startPluginActivity(Context context, String pluginName, Intent pluginIntent) {
		startPluginActivity(context, getDefaultProxyActivity(context), pluginName, pluginIntent);
	}

	public static void startPluginActivity(Context context, Class proxyActivityClass, String pluginName, Intent pluginIntent) {
		startPluginActivity(context, proxyActivityClass.getName(), pluginName, pluginIntent);
	}

	public static void startPluginActivity(Context context, String proxyClassName, String pluginName, Intent pluginIntent) {
		context.startActivity(createProxyIntent(context, proxyClassName, pluginName, pluginIntent));
	}

	public static void startPluginActivityForResult(Activity context, String pluginName, Intent pluginIntent, int requestCode) {
		startPluginActivityForResult(context, getDefaultProxyActivity(context), pluginName, pluginIntent, requestCode);
	}

	public static void startPluginActivityForResult(Activity context, Class proxyActivityClass, String pluginName, Intent pluginIntent,
			int requestCode) {
		startPluginActivityForResult(context, proxyActivityClass.getName(), pluginName, pluginIntent, requestCode);
	}

	public static void startPluginActivityForResult(Activity context, String proxyClassName, String pluginName, Intent pluginIntent,
			int requestCode) {
		context.startActivityForResult(createProxyIntent(context, proxyClassName, pluginName, pluginIntent), requestCode);
	}

	public static void startPluginActivity(Fragment context, String pluginName, Intent pluginIntent) {
		// The fragment overloads use getActivity() as the context, so the fragment must be
		// attached.
		startPluginActivity(context, getDefaultProxyActivity(context.getActivity()), pluginName, pluginIntent);
	}

	public static void startPluginActivity(Fragment context, Class proxyActivityClass, String pluginName, Intent pluginIntent) {
		startPluginActivity(context, proxyActivityClass.getName(), pluginName, pluginIntent);
	}

	public static void startPluginActivity(Fragment context, String proxyClassName, String pluginName, Intent pluginIntent) {
		context.startActivity(createProxyIntent(context.getActivity(), proxyClassName, pluginName, pluginIntent));
	}

	public static void startPluginActivityForResult(Fragment context, String pluginName, Intent pluginIntent, int requestCode) {
		startPluginActivityForResult(context, getDefaultProxyActivity(context.getActivity()), pluginName, pluginIntent, requestCode);
	}

	public static void startPluginActivityForResult(Fragment context, Class proxyActivityClass, String pluginName, Intent pluginIntent,
			int requestCode) {
		startPluginActivityForResult(context, proxyActivityClass.getName(), pluginName, pluginIntent, requestCode);
	}

	public static void startPluginActivityForResult(Fragment context, String proxyClassName, String pluginName, Intent pluginIntent,
			int requestCode) {
		context.startActivityForResult(createProxyIntent(context.getActivity(), proxyClassName, pluginName, pluginIntent), requestCode);
	}

	public static void startPluginService(Context context, String pluginName, Intent pluginIntent) {
		// Service overloads default to ProxyService for every process, unlike activities, which
		// use a per-process lookup.
		startPluginService(context, ProxyService.class, pluginName, pluginIntent);
	}

	public static void startPluginService(Context context, Class proxyServiceClass, String pluginName, Intent pluginIntent) {
		startPluginService(context, proxyServiceClass.getName(), pluginName, pluginIntent);
	}

	public static void startPluginService(Context context, String proxyClassName, String pluginName, Intent pluginIntent) {
		context.startService(createProxyIntent(context, proxyClassName, pluginName, pluginIntent));
	}

	public static boolean bindPluginService(Context context, String pluginName, Intent pluginIntent, ServiceConnection conn, int flag) {
		return bindPluginService(context, ProxyService.class, pluginName, pluginIntent, conn, flag);
	}

	public static boolean bindPluginService(Context context, Class proxyServiceClass, String pluginName, Intent pluginIntent,
			ServiceConnection conn, int flag) {
		return bindPluginService(context, proxyServiceClass.getName(), pluginName, pluginIntent, conn, flag);
	}

	public static boolean bindPluginService(Context context, String proxyClassName, String pluginName, Intent pluginIntent,
			ServiceConnection conn, int flag) {
		// Binding goes through PluginServiceManager rather than Context.bindService. Unbinding
		// must pass the same connection to that manager via unbindPluginService.
		return PluginServiceManager.getInstance(context).bindPluginService(createProxyIntent(context, proxyClassName, pluginName, pluginIntent),
				conn, flag);
	}

	public static void unbindPluginService(Context context, ServiceConnection conn) {
		PluginServiceManager.getInstance(context).unbindPluginService(conn);
	}

	public static Uri createPluginProviderUri(Context context, String pluginName, Uri pluginUri) {
		return Uri.parse(new StringBuffer().append("content://").append(context.getPackageName()).append(".steamer.provider").append("/?")
				.append("pluginName").append("=").append(pluginName).append("&").append("pluginUri").append("=")
				.append(pluginUri.toString()).toString());
	}

	public static Context getApplicationContext(Context context) {
		// Returns the given context when it has no application context.
		return context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}
}
