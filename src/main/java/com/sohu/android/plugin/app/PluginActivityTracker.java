/*
 * Forwards the platform's activity lifecycle callbacks to the PluginActivity paired with each host
 * activity. Callers pair them with registerPluginActivity. Each callback looks the activity up in
 * a weak-keyed map and, when a pairing exists, calls the matching onPlugin method; unpaired
 * activities are ignored. The destroy callback also removes the pairing. Forwarding only happens
 * once the shared instance is registered as the Application's lifecycle callbacks.
 */
package com.sohu.android.plugin.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.WeakHashMap;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PluginActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one map.
     */
    private static PluginActivityTracker instance = new PluginActivityTracker();

    public static PluginActivityTracker getInstance() {
        return instance;
    }


    /**
     * Activity keys are held weakly, so an entry can vanish once its activity is otherwise
     * unreachable, even without a destroy callback.
     */
    private WeakHashMap<Activity, PluginActivity> pluginActivities = new WeakHashMap<>();


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        PluginActivity proxy = findPluginActivity(activity);
        if (proxy != null) {
            proxy.onPluginCreate();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        PluginActivity proxy = findPluginActivity(activity);
        if (proxy != null) {
            proxy.onPluginStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PluginActivity proxy = findPluginActivity(activity);
        if (proxy != null) {
            proxy.onPluginResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PluginActivity proxy = findPluginActivity(activity);
        if (proxy != null) {
            proxy.onPluginPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        PluginActivity proxy = findPluginActivity(activity);
        if (proxy != null) {
            proxy.onPluginStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        PluginActivity proxy = findPluginActivity(activity);
        if (proxy != null) {
            proxy.onPluginSaveInstanceState();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        PluginActivity proxy = findPluginActivity(activity);
        if (proxy != null) {
            proxy.onPluginDestroy();
            // Dropped after onPluginDestroy so that a later callback for the same activity object
            // finds nothing to forward to.
            unregisterPluginActivity(activity);
        }
    }


    /**
     * Returns null for any activity that was never registered or was already unregistered, which
     * turns each callback into a no-op.
     */
    private PluginActivity findPluginActivity(Activity activity) {
        Object object = pluginActivities.get(activity);
        if (object != null && object instanceof PluginActivity) {
            return (PluginActivity) object;
        }
        return null;
    }

    /**
     * Registering the same activity again replaces the earlier PluginActivity, so only the last
     * one gets callbacks.
     */
    public void registerPluginActivity(Activity activity, PluginActivity proxy) {
        pluginActivities.put(activity, proxy);
    }

    public void unregisterPluginActivity(Activity activity) {
        pluginActivities.remove(activity);
    }

}
