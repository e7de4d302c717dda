package com.sohu.android.plugin.app;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.sohu.android.plugin.content.PluginContextWrapper;
import com.sohu.android.plugin.internal.PluginServiceManager;
import com.sohu.android.plugin.internal.SHPluginLoader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Service-like base for plugins, driven by a host ProxyService, and not a real Android Service.
 */
public abstract class PluginService extends PluginContextWrapper implements ServiceDelegate {
	public static final String TAG = "PluginService";
	private ProxyService proxy;
	public PluginService() {
		// The base context is attached later through attachBaseContext.
		super(null);
	}

	public void setProxy(Object proxy) {
		setProxy((ProxyService)proxy);
	}

	public void setProxy(ProxyService proxy) {
		this.proxy = proxy;
	}

	public ProxyService getProxy() {
		return proxy;
	}

	/**
	 * Return the application that owns this service.
	 */
	public final PluginApplication getApplication() {
		return SHPluginLoader.getPluginLoader(getClass()).getApplication();
	}


	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Apps targeting below ECLAIR get the compatibility sticky start value, as a platform
		// Service would.
		mStartCompatibility = getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		writer.println("nothing to dump");
	}

	@Override
	public abstract IBinder onBind(Intent intent);

	/**
	 * A default implementation for onStartCommand, forwarding to onStart.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return mStartCompatibility
				? START_STICKY_COMPATIBILITY : START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	/**
	 * A default implementation for onRebind, do nothing
	 */
	@Override
	public void onRebind(Intent intent) {
		return;
	}

	/**
	 * A default implementation for onTaskRemoved, do nothing 
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {

	}
	
	/**
	 * A default implementation for onConfigurationChanged, do nothing
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		// do nothing.
	}

	@Override
	public void onLowMemory() {
		// do nothing.
	}

	@Override
	public void onTrimMemory(int level) {
		// do nothing
	}

	public final void stopSelf() {
		this.stopSelf(-1);
	}

	public final void stopSelf(final int startId) {
		// Without a proxy bound to a component, the stop goes through PluginServiceManager for
		// this class.
		if (proxy == null || proxy.getPluginComponentName() == null) {
			PluginServiceManager mg = PluginServiceManager.getInstance(
					this);
			mg.stopPluginService(new ComponentName(this, this.getClass().getName()));
		} else {
			proxy.stopSelf(startId);
		}
	}

	public final boolean stopSelfResult(final int startId) {
		boolean ret = false;
		// As in stopSelf, without a proxy bound to a component, the stop goes through
		// PluginServiceManager.
		if (proxy == null || proxy.getPluginComponentName() == null) {
			PluginServiceManager mg = PluginServiceManager.getInstance(this);
			ret = mg.stopPluginService(new ComponentName(this, this.getClass().getName()));
		} else {
			ret = proxy.stopSelfResult(startId);
		}

		return ret;
	}
	
	/**
	 * WARNING: It's mean nothing for plugin service.
	 */
	@Deprecated
	public final void setForeground(boolean b) {
		Log.w(TAG, "setForeground: ignoring old API call on " + getClass().getName());
	}
	
	public final void startForeground(int id, Notification notification) {
		// Foreground state belongs to the host proxy service; the proxy must be set before calling
		// this.
		proxy.startForeground(id, notification);
	}
	
	public final void stopForeground(boolean removeNotification) {
		proxy.stopForeground(removeNotification);
	}
  
  /**
   * value start flags specified by targetSDKVersion support.
   */
  public static final int START_STICKY_COMPATIBILITY = 0;

  /**
   * Equals to 
   * @see Service#START_STICKY
   */
  public static final int START_STICKY = 1;
  
  /**
   * Equals to
   * @see Service#START_NOT_STICKY
   */
  public static final int START_NOT_STICKY = 2;
  
  /**
   * Equals to 
   * @see Service#START_REDELIVER_INTENT
   */
  public static final int START_REDELIVER_INTENT = 3;
  
  /**
   * Bit mask of the parts of the return value that the framework is free to interpret.
   * Equals to 
   * @see Service#START_CONTINUATION_MASK
   */
  public static final int START_CONTINUATION_MASK = 0x0f;

  /**
   * Equals to 
   * @see Service#START_FLAG_REDELIVERY
   */
  public static final int START_FLAG_REDELIVERY = 1;

  protected boolean mStartCompatibility = false;
}
