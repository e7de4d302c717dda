/*
 * Runs a plugin's service inside a real platform service. attachBaseContext starts loading. If
 * getPluginComponentName returns a component, its plugin is initialized, synchronously when the
 * loader is already inited and otherwise in the background with this as the callback, and an
 * instance of the plugin service becomes the delegate. If it returns null, the
 * PluginServiceManager singleton becomes the delegate at once. Lifecycle calls that arrive before
 * the delegate exists are queued in pendingTasks and replayed in order when initPluginService
 * completes. initState ensures the delegate is attached once and receives onCreate once.
 */
package com.sohu.android.plugin.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.sohu.android.plugin.crash.CrashReporter;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.internal.PluginServiceManager;

import java.util.LinkedList;
import java.util.Queue;

public class ProxyService extends Service implements SHPluginLoader.OnPluginInitCallback {

    /**
     * Either the instantiated plugin service or the PluginServiceManager; null until initState
     * reaches 1.
     */
    private ServiceDelegate delegate;
    // 0 = not attached, 1 = delegate attached, 2 = delegate created
    private int initState = 0;
    /**
     * Chosen in onCreate; it decides which sticky constant onStartCommand returns.
     */
    private boolean legacyMode = false;

    /**
     * FIFO queue, so queued callbacks reach the delegate in the order the platform delivered them.
     */
    private Queue<Runnable> pendingTasks = new LinkedList<>();

    /**
     * Attaches the delegate if needed and then drains the queue. Returns false only when the
     * plugin class cannot be instantiated; in that case the error is recorded, the service stops
     * itself and queued tasks are left unrun. When already attached, it just drains the queue and
     * returns true.
     */
    private boolean initPluginService() {

        if (initState < 1) {
            // In the PluginServiceManager path initState is already 1, so this block, which needs
            // a non-null component, is skipped.
            ComponentName componentName = getPluginComponentName();
            SHPluginMananger manager = SHPluginMananger.sharedInstance(getBaseContext());

            SHPluginLoader pluginLoader = manager.loadPlugin(componentName.getPackageName());
            PluginService pluginService = null;
            try {
                pluginService = (PluginService) pluginLoader.newComponent(componentName.getClassName());
            } catch (Exception e) {
                CrashReporter.saveError(e);
                stopSelf();
                return false;
            }
            // Proxy and base context are set before the instance is published as delegate, so
            // queued tasks only ever see a fully attached service.
            pluginService.setProxy(this);
            pluginService.attachBaseContext(pluginLoader.getPluginBaseContext());
            delegate = pluginService;

            initState = 1;

        }
        // Runs on every call, not just the first, so tasks queued while a background init was
        // pending are drained whichever path finishes the attach.
        runPendingTasks();
        return true;
    }

    /**
     * Calls the delegate's onCreate at most once, whichever of onCreate, onBind or onRebind gets
     * here first. The delegate must already be set.
     */
    private void createPluginService() {

        if (initState < 2) {
            delegate.onCreate();
            initState = 2;

        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loading starts here, before onCreate, so the delegate may already be ready when the
        // first lifecycle call arrives.
        initializeLoader();
    }

    private void initializeLoader() {
        // Makes repeated calls from postWhenReady cheap once a delegate exists.
        if (initState >= 1) {
            return;
        }
        if (getPluginComponentName() != null) {
            SHPluginMananger manager = SHPluginMananger.sharedInstance(getBaseContext());
            SHPluginLoader pluginLoader = manager.loadPlugin(getPluginComponentName().getPackageName());
            if (pluginLoader.isInited()) {
                initPluginService();
            } else {
                // The result arrives in onPluginInited; until then initState stays 0 and lifecycle
                // calls queue up.
                pluginLoader.initInBackground(this);
            }
        } else {
            PluginServiceManager serviceManager = PluginServiceManager.getInstance((Context) this);
            serviceManager.setProxy(this);
            delegate = serviceManager;
            initState = 1;
        }
    }

    @Override
    public void onPluginInited(SHPluginLoader pluginLoader, boolean success) {
        if (success) {
            initPluginService();
        } else {
            // Shows a short toast and stops the service; queued tasks are never run.
            Toast.makeText(this, "插件加载失败", Toast.LENGTH_SHORT).show();
            stopSelf();
        }
    }

    /**
     * Runs the task immediately once a delegate exists, otherwise queues it. For example, if
     * onCreate and onStartCommand arrive while the plugin is initializing in the background, both
     * are queued; on success, initPluginService runs createPluginService and then the delegate's
     * onStartCommand, in that order.
     */
    private void postWhenReady(Runnable task) {
        if (initState >= 1) {
            task.run();
        } else {
            pendingTasks.add(task);
            // Starts loading again in case attachBaseContext did not get the delegate attached.
            initializeLoader();
        }
    }

    private void runPendingTasks() {
        while (true) {
            Runnable task = pendingTasks.poll();
            if (null == task) {
                break;
            }
            task.run();
        }
    }

    @Override
    public void onCreate() {
        // ECLAIR is API level 5; apps targeting an older level get START_STICKY_COMPATIBILITY from
        // onStartCommand.
        legacyMode = getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR;
        postWhenReady(new Runnable() {
            @Override
            public void run() {
                createPluginService();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not queued: initialization runs synchronously here, and no binder is returned
        // when the plugin service cannot be created.
        if (!initPluginService()) {
            return null;
        }
        createPluginService();
        return delegate.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        if (!initPluginService()) {
            return;
        }
        createPluginService();
        delegate.onRebind(withPluginClassLoader(intent));
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Reports false, meaning no rebind is wanted, when no delegate was ever attached.
        return delegate != null && delegate.onUnbind(withPluginClassLoader(intent));
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        postWhenReady(new Runnable() {
            @Override
            public void run() {
                delegate.onStart(withPluginClassLoader(intent), startId);
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        postWhenReady(new Runnable() {
            @Override
            public void run() {
                delegate.onStartCommand(withPluginClassLoader(intent), flags, startId);
            }
        });
        // Returned immediately, whether the task ran or was queued; the delegate's own
        // onStartCommand result is discarded.
        return legacyMode ? START_STICKY_COMPATIBILITY : START_STICKY;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        postWhenReady(new Runnable() {
            @Override
            public void run() {
                delegate.onConfigurationChanged(newConfig);
            }
        });
    }

    @Override
    public void onDestroy() {
        postWhenReady(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDestroy();
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        postWhenReady(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLowMemory();
                }
            }
        });
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        postWhenReady(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onTaskRemoved(withPluginClassLoader(rootIntent));
                }
            }
        });
    }

    @Override
    public void onTrimMemory(final int level) {
        postWhenReady(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onTrimMemory(level);
                }
            }
        });
    }

    public String getDefaultPluginName(Intent intent) {
        return getDefaultPluginName();
    }

    /**
     * Sets the intent's extras class loader to the delegate's loader so extras of plugin-defined
     * classes can be unmarshalled. The same intent object is modified and returned, and a null
     * intent passes through.
     */
    Intent withPluginClassLoader(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (delegate != null) {
            intent.setExtrasClassLoader(delegate.getClass().getClassLoader());
        }
        return intent;
    }

    /**
     * Fixed default name; the Intent overload ignores its argument and returns this value.
     */
    public String getDefaultPluginName() {
        return "com.sohu.newsclient.lite.channel";
    }

    /**
     * Returns null here, which selects the PluginServiceManager path; since the method is public
     * and non-final, a subclass can override it to host a specific plugin service instead.
     */
    public ComponentName getPluginComponentName() {
        return null;
    }

}
