/*
 * Keeps one process-wide cached network type and tells registered listeners when a connectivity
 * broadcast changes it. The type is read through NetWorkUtils at construction and again on each
 * broadcast. Broadcasts are delivered on PluginHandlerThread's default handler, so listeners run
 * there with the new and old values.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sohu.android.plugin.utils.NetWorkUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetWorkMonitor {
    private static NetWorkMonitor instance;
    private int netType;
    private ConnectivityManager connectivityManager;
    /**
     * Copy-on-write set, so listeners may be added while a broadcast iterates, and adding the same
     * listener twice has no effect.
     */
    private Set<NetChangeListener> listeners = new CopyOnWriteArraySet<NetChangeListener>();
    private BroadcastReceiver receiver;
    private Context context;

    public interface NetChangeListener {
        void onNetChanged(int newNetType, int oldNetType);
    }

    public static NetWorkMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (NetWorkMonitor.class) {
                if (instance == null) {
                    // Only the application context is kept, so the singleton holds no activity
                    // whatever context the first caller passes.
                    instance = new NetWorkMonitor(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private NetWorkMonitor(Context context){
        this.context = context;
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Listeners fire only when the refreshed value differs; an updateNetType call made
                // in between has already moved netType, so that change is not reported.
                int oldNetType = netType;
                updateNetType();
                if(oldNetType != netType){
                    for (NetChangeListener listener : listeners) {
                        listener.onNetChanged(netType, oldNetType);
                    }
                }
            }
        };
        netType = NetWorkUtils.getNetWorkType(connectivityManager);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter, null, PluginHandlerThread.defaultHandler());
    }

    public int getNetType(){
        return netType;
    }

    public int updateNetType(){
        netType = NetWorkUtils.getNetWorkType(connectivityManager);
        return netType;
    }

    public void addListener(NetChangeListener listener){
        this.listeners.add(listener);
    }
}
