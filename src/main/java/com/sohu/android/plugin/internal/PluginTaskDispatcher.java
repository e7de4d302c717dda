/*
 * Keeps a process-wide map from task affinity to a dispatcher that owns one ActivityStack, so
 * plugin activities sharing an affinity share a stack. Callers fetch the dispatcher with
 * forTaskAffinity and create activities through newActivity. They must report onActivityDestroy so
 * the stack drops each activity.
 */
package com.sohu.android.plugin.internal;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * One dispatcher, and with it one stack of plugin activities, per task affinity.
 */
public final class PluginTaskDispatcher {

    /**
     * Guarded by its own lock, and entries are never removed. A null affinity is a valid HashMap
     * key and gets its own dispatcher.
     */
    private static final Map<String, PluginTaskDispatcher> dispatchers = new HashMap<String, PluginTaskDispatcher>();

    private final ActivityStack activityStack = new ActivityStack();

    private PluginTaskDispatcher() {
    }

    public static PluginTaskDispatcher forTaskAffinity(String taskAffinity) {
        synchronized (dispatchers) {
            PluginTaskDispatcher dispatcher = dispatchers.get(taskAffinity);
            if (dispatcher == null) {
                dispatcher = new PluginTaskDispatcher();
                dispatchers.put(taskAffinity, dispatcher);
            }
            return dispatcher;
        }
    }

    /**
     * Creates the dispatcher when the affinity has none yet.
     */
    public static ActivityStack getActivityStack(String taskAffinity) {
        return forTaskAffinity(taskAffinity).activityStack;
    }

    /**
     * The plugin activity for the intent: a new one, or a relay when an activity on the stack
     * took the intent instead.
     */
    public Activity newActivity(SHPluginLoader pluginLoader, Intent pluginIntent) {
        return activityStack.obtainActivity(pluginLoader, pluginIntent);
    }

    public void onActivityDestroy(Activity activity) {
        activityStack.removeActivity(activity);
    }
}
