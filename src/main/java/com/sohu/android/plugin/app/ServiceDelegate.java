/*
 * Mirrors Service's lifecycle callbacks one for one. A proxy can forward each call unchanged and
 * return the delegate's answer, such as the start mode from onStartCommand or the binder from
 * onBind.
 */
package com.sohu.android.plugin.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * The service callbacks a ProxyService hands on: to one plugin service, or to the
 * PluginServiceManager that drives several.
 */
public interface ServiceDelegate {

    void onCreate();

    void onStart(Intent intent, int startId);

    int onStartCommand(Intent intent, int flags, int startId);

    IBinder onBind(Intent intent);

    boolean onUnbind(Intent intent);

    void onRebind(Intent intent);

    void onTaskRemoved(Intent rootIntent);

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    void onTrimMemory(int level);

    void onDestroy();
}
