/*
 * Routes Android service lifecycle calls from one host proxy service to plugin service instances
 * loaded through SHPluginMananger, with one ServiceRecord per plugin ComponentName in
 * serviceRecords. Start and bind intents carry "pluginName" and "pluginIntent" extras.
 * dispatchToRecord resolves the plugin, waits for its loader init callback, then creates or reuses
 * a record and passes it to a ServiceCallback. On the client side, ConnectionWrapper binds to the
 * proxy and then asks the returned PluginServiceBinder for the plugin's own binder; unbinding
 * calls back through that stub to release the bind count. A plugin service is destroyed once it is
 * neither started nor bound, and the proxy stops itself when no records remain.
 */
package com.sohu.android.plugin.internal;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.app.PluginService;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.app.ServiceDelegate;
import com.sohu.android.plugin.crash.CrashReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class PluginServiceManager implements ServiceDelegate {
    private static PluginServiceManager instance;

    private Context context;

    /**
     * Keyed by the caller's own connection so unbindPluginService can find the wrapper that was
     * actually registered with the system; weak keys let an entry go once the caller no longer
     * references its connection.
     */
    private Map<ServiceConnection, ConnectionWrapper> connectionWrappers = new WeakHashMap<ServiceConnection, ConnectionWrapper>();

    private ProxyService proxyService;

    /**
     * True when the app targets below ECLAIR; onStartCommand then returns
     * START_STICKY_COMPATIBILITY instead of START_STICKY.
     */
    boolean compatMode;

    /**
     * A component is present here only after its plugin service was created and given onCreate;
     * every removal is paired with onDestroy.
     */
    private Map<ComponentName, ServiceRecord> serviceRecords = new HashMap<ComponentName, ServiceRecord>();

    /**
     * The context is only used on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static PluginServiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PluginServiceManager.class) {
                if (instance == null) {
                    instance = new PluginServiceManager(context);
                }
            }
        }
        return instance;
    }

    private PluginServiceManager(Context context) {
        // The application context is kept so the singleton does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();

        compatMode = this.context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR;
    }

    public void setProxy(ProxyService proxyService) {
        this.proxyService = proxyService;
    }

    /**
     * Teardown is posted to the main handler, so it runs later; the return value only says whether
     * a record existed at call time, and the runnable looks the record up again because it may
     * have changed meanwhile.
     */
    public boolean stopPluginService(final ComponentName componentName) {

        ServiceRecord serviceRecord = serviceRecords.get(componentName);
        if (serviceRecord != null) {
            PluginHandlerThread.mainHandler().post(new Runnable() {

                @Override
                public void run() {
                    ServiceRecord serviceRecord = serviceRecords.get(componentName);
                    if (serviceRecord != null) {
                        serviceRecord.started = false;
                        // A record that is still bound stays alive; its last release through the
                        // binder stub calls back here once started is false.
                        if (serviceRecord.bindCount <= 0) {
                            serviceRecords.remove(componentName);
                            serviceRecord.service.onDestroy();
                        }
                    }
                }

            });
        }

        // Posted after the teardown runnable on the same handler, so it sees the map after that
        // removal; for example, removing the last record leads the proxy to stop itself.
        PluginHandlerThread.mainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (serviceRecords.isEmpty()) {
                    if (proxyService != null) {
                        proxyService.stopSelf();
                    }
                }
            }
        });

        return serviceRecord != null;
    }

    @Override
    public void onCreate() {
        // Records can outlive a proxy instance when onDestroy restarts the proxy, so each one is
        // handed the current proxy when the proxy is created again.
        for (ServiceRecord record : serviceRecords.values()) {
            record.service.setProxy(getProxy());
        }
    }

    /**
     * Reuses an existing record for the component or loads the class through the plugin's loader.
     * The new record is registered, then gets the proxy and the plugin base context before
     * onCreate, in the order the framework uses for services.
     */
    private ServiceRecord createServiceRecord(Intent intent) throws Exception {
        ComponentName componentName = intent.getComponent();
        ServiceRecord serviceRecord = serviceRecords.get(componentName);
        if (serviceRecord != null) {
            return serviceRecord;
        }

        serviceRecord = new ServiceRecord();

        SHPluginMananger sharedInstance = SHPluginMananger.sharedInstance(context);
        SHPluginLoader pluginLoader = sharedInstance.loadPlugin(componentName.getPackageName());
        serviceRecord.service = (PluginService) pluginLoader.newComponent(componentName.getClassName());

        serviceRecords.put(componentName, serviceRecord);

        serviceRecord.service.setProxy(getProxy());
        serviceRecord.service.attachBaseContext(pluginLoader.getPluginBaseContext());
        serviceRecord.service.onCreate();
        return serviceRecord;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final ResultHolder<Integer> result = new ResultHolder<Integer>();
        // This default is returned when the intent is null, as in a sticky restart, and when no
        // record is delivered.
        result.value = compatMode ? Service.START_STICKY_COMPATIBILITY : Service.START_STICKY;
        if (intent == null) {
            return result.value;
        }

        dispatchToRecord(intent, new ServiceCallback() {

            @Override
            public void deliver(Intent intent, ServiceRecord serviceRecord) {
                if (serviceRecord != null) {
                    serviceRecord.started = true;
                    result.value = serviceRecord.service.onStartCommand(intent, flags, startId);
                } else if (intent != null) {
                    // No plugin service was resolved, so stopPluginService only posts the check
                    // that stops an idle proxy.
                    stopPluginService(intent.getComponent());
                }
            }

        });
        return result.value;
    }

    /**
     * The plugin name comes from the "pluginName" extra, then from the package of the
     * "pluginIntent" component, then from the proxy's default for this intent. If all of these are
     * empty, the callback is never invoked.
     */
    private void dispatchToRecord(final Intent intent, final ServiceCallback callback) {
        String pluginName = "";
        try {
            // Caught so that a failure reading the extras falls through to the other name sources.
            pluginName = intent.getStringExtra("pluginName");
        } catch (Exception ex) {

        }
        final Intent pluginIntent = intent.getParcelableExtra("pluginIntent");
        if (TextUtils.isEmpty(pluginName)) {
            if (pluginIntent != null) {
                ComponentName realComponent = pluginIntent.getComponent();
                if (realComponent != null) {
                    pluginName = realComponent.getPackageName();
                }
            }
            if (TextUtils.isEmpty(pluginName)) {
                pluginName = getProxy().getDefaultPluginName(intent);
            }
        }
        if (!TextUtils.isEmpty(pluginName)) {
            SHPluginMananger sharedInstance = SHPluginMananger.sharedInstance(context);
            SHPluginLoader pluginLoader = sharedInstance.loadPlugin(pluginName);
            // The callback may run after a download rather than at once. On failure it still
            // delivers, with a null record.
            pluginLoader.initOrDownloadPluginFromServer(false, new SHPluginLoader.OnPluginInitCallback() {
                @Override
                public void onPluginInited(SHPluginLoader pluginLoader, boolean success) {
                    ServiceRecord record = null;
                    Intent actualIntent = pluginIntent;
                    if (success) {
                        // Without "pluginIntent", a copy of the proxy intent with its component
                        // cleared is used, so the plugin's own service info resolves it.
                        if (actualIntent == null) {
                            actualIntent = new Intent(intent);
                            actualIntent.setComponent(null);
                        }
                        if (actualIntent.getComponent() == null) {
                            // Expected to set the component by matching against the plugin's
                            // services; if it stays null, no record is created.
                            pluginLoader.getPluginServiceInfo(actualIntent);
                        }
                        if (actualIntent.getComponent() != null) {
                            // Lets extras whose classes come from the plugin be unmarshalled.
                            actualIntent.setExtrasClassLoader(pluginLoader.getClassLoader());
                            try {
                                record = createServiceRecord(actualIntent);
                            } catch (Exception ex) {
                                CrashReporter.saveError(ex);
                            }
                        }
                    }
                    callback.deliver(actualIntent, record);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (ServiceRecord record : serviceRecords.values()) {
            record.service.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        if (!serviceRecords.isEmpty()) {
            // Restarting the proxy keeps the records alive, and onCreate then reattaches them;
            // otherwise every plugin service is destroyed.
            if (STeamerConfiguration.getInstance().isAutoResumeProxyService()) {
                Intent restartIntent = new Intent(context, getProxy().getClass());
                context.startService(restartIntent);
            } else {
                for (ServiceRecord record : serviceRecords.values()) {
                    record.service.onDestroy();
                }
                serviceRecords.clear();
            }
        } else {
            proxyService = null;
        }
    }

    @Override
    public void onLowMemory() {
        for (ServiceRecord record : serviceRecords.values()) {
            record.service.onLowMemory();
        }
    }

    /**
     * The "pluginIntent" extra names the plugin component, and the wrapper reports that component
     * to the caller in place of the proxy's.
     */
    public boolean bindPluginService(Intent intent, ServiceConnection conn, int flags) {
        ConnectionWrapper wrapper = new ConnectionWrapper(conn,
            (Intent) intent.getParcelableExtra("pluginIntent"));
        connectionWrappers.put(conn, wrapper);
        return context.bindService(intent, wrapper, flags);
    }

    public void unbindPluginService(ServiceConnection conn) {
        ConnectionWrapper conn2 = connectionWrappers.remove(conn);
        if (conn2 != null) {
            context.unbindService(conn2);
            // Releases the bind count that the proxy-side stub took for this connection.
            conn2.unregister();
        } else {
            // A connection without a wrapper was bound directly, so it is handed to the system
            // unchanged.
            context.unbindService(conn);
        }
    }

    @Override
    public IBinder onBind(final Intent bindIntent) {
        // Each bind of the proxy gets a fresh stub. boundRecord remembers which record this stub
        // counted, so the release decrements the same one.
        return new PluginServiceBinder.Stub() {
            private ServiceRecord boundRecord;

            @Override
            public void startServiceWithCallback(final Intent intent, final PluginServiceCallback callback)
                    throws RemoteException {
                // The record is resolved from the proxy's bindIntent, not from the intent
                // argument, and deliver receives the plugin's resolved intent.
                dispatchToRecord(bindIntent, new ServiceCallback() {

                    @Override
                    public void deliver(Intent bindIntent, ServiceRecord serviceRecord) {
                        if (serviceRecord != null) {
                            IBinder binder = serviceRecord.binder;
                            // The first bind calls onBind once and caches the binder. Later binds
                            // reuse it and call onRebind only if the count had dropped to zero.
                            // For example: bind sets the count to 1; release brings it to 0 with
                            // onUnbind; bind again calls onRebind and sets it back to 1.
                            if (binder == null) {
                                serviceRecord.binder = serviceRecord.service.onBind(bindIntent);
                                serviceRecord.bindCount = 1;
                            } else {
                                if (serviceRecord.bindCount == 0) {
                                    serviceRecord.service.onRebind(bindIntent);
                                }
                                serviceRecord.bindCount++;
                            }
                            boundRecord = serviceRecord;
                            binder = serviceRecord.binder;

                            try {
                                callback.onServiceConnected(bindIntent.getComponent(), binder);
                            } catch (RemoteException e) {
                                CrashReporter.saveError(e);
                            }
                        }
                    }
                });

            }

            @Override
            public void startService(Intent bindIntent) throws RemoteException {
                try {
                    ServiceRecord serviceRecord = boundRecord;
                    if (serviceRecord != null) {
                        serviceRecord.bindCount--;
                        if (serviceRecord.bindCount <= 0) {
                            // Clamped so extra releases cannot push the count below zero; a
                            // service that is not started is stopped at zero.
                            serviceRecord.bindCount = 0;
                            serviceRecord.service.onUnbind(bindIntent);
                            if (!serviceRecord.started) {
                                stopPluginService(bindIntent.getComponent());
                            }
                        }
                    }
                } catch (Exception ex) {
                    CrashReporter.saveError(ex);
                }
            }
        };
    }

    @Override
    public void onRebind(final Intent intent) {
        // Without a component, no plugin service can be resolved, so nothing is forwarded.
        if (intent == null || intent.getComponent() == null) {
            return;
        }
        dispatchToRecord(intent, new ServiceCallback() {
            @Override
            public void deliver(Intent intent, ServiceRecord serviceRecord) {
                if (serviceRecord != null) {
                    serviceRecord.service.onRebind(intent);
                }
            }
        });
    }

    /**
     * Receives the resolved intent and the record, which is null when plugin init failed or no
     * component was found.
     */
    private interface ServiceCallback {
        void deliver(Intent intent, ServiceRecord serviceRecord);
    }

    // Mutable holder so anonymous callbacks can write back a result.
    private static class ResultHolder<T> {
        T value;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        for (ServiceRecord record : serviceRecords.values()) {
            record.service.onTaskRemoved(rootIntent);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        for (ServiceRecord record : serviceRecords.values()) {
            record.service.onTrimMemory(level);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        final ResultHolder<Boolean> result = new ResultHolder<Boolean>();
        result.value = false;
        // Returns false without dispatching when there is no component to resolve.
        if (intent == null || intent.getComponent() == null) {
            return result.value;
        }

        dispatchToRecord(intent, new ServiceCallback() {
            @Override
            public void deliver(Intent intent, ServiceRecord serviceRecord) {
                if (serviceRecord != null) {
                    result.value = serviceRecord.service.onUnbind(intent);
                }
            }
        });

        return result.value;
    }

    public ProxyService getProxy() {
        return proxyService;
    }

    /**
     * started is set by onStartCommand and cleared by stopPluginService, while bindCount is
     * changed by the binder stub. The service is destroyed only when it is not started and has no
     * bindings.
     */
    private class ServiceRecord {
        PluginService service;

        IBinder binder;

        int bindCount;

        boolean started;
    }

    private class ConnectionWrapper implements ServiceConnection {
        private ServiceConnection delegate;

        private Intent intent;

        private PluginServiceBinder remoteService;

        public ConnectionWrapper(ServiceConnection delegate, Intent intent) {
            this.delegate = delegate;
            this.intent = intent;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reports the plugin component rather than the proxy's name.
            delegate.onServiceDisconnected(intent.getComponent());
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                remoteService = PluginServiceBinder.Stub.asInterface(service);
                // Second hop: the proxy's binder is asked for the plugin's binder, which arrives
                // through this callback.
                remoteService.startServiceWithCallback(intent, new PluginServiceCallback.Stub() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) throws RemoteException {
                        // The callback comes only for a resolved record, so a null here means the
                        // plugin's onBind returned null; the caller's connection is then released.
                        if (service != null) {
                            delegate.onServiceConnected(intent.getComponent(), service);
                        } else {
                            unbindPluginService(delegate);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Does nothing if the wrapper never connected, because no count was taken.
         */
        public void unregister() {
            if (remoteService == null)
                return;
            try {
                remoteService.startService(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
