/*
 * Provides one shared holder that lazily loads the log collector from a plugin, and falls back to
 * the direct-posting collector when the plugin cannot be used.
 */
package com.sohu.android.plugin.log.collector.api;

import android.content.Context;

import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

public class LogInstance {

    private static LogInstance instance;
    private static final ILogCollect fallbackLogCollect = new LogCollectEmpty();
    private ILogCollect logCollect;
    private Context context;

    public static LogInstance getLogInstance(Context context) {
        if (instance == null) {
            synchronized (LogInstance.class) {
                // Only the application context is kept, so the holder never keeps an Activity
                // alive.
                instance = new LogInstance(context.getApplicationContext());
            }

        }
        return instance;
    }

    private LogInstance(Context context) {
        this.context = context.getApplicationContext();

    }

    public ILogCollect getLogCollect() {
        if (logCollect != null) {
            return logCollect;
        }

        // A built-in plugin and an installed plugin give the same component class. Its instance is
        // cached in logCollect, so later calls skip loading.
        SHPluginLoader pluginLoader = SHPluginMananger.sharedInstance(context).loadPlugin("com.sohu.news.log");
        try {
            if (pluginLoader.isBuildIn()) {
                logCollect = (ILogCollect) pluginLoader.newComponent("com.sohu.news.log.LogManager");
                return logCollect;
            } else if (pluginLoader.isInstalled()) {
                logCollect = (ILogCollect) pluginLoader.newComponent("com.sohu.news.log.LogManager");
                return logCollect;
            }
        } catch (Throwable e) {
        }
        // The fallback is not cached, so the plugin is tried again on the next call.
        return fallbackLogCollect;
    }
}
