/*
 * Answers getClassLoader from the plugin loader it was built with, so anything this activity
 * unmarshals resolves plugin classes. The onPlugin hooks are empty and left for subclasses to fill
 * in.
 */
package com.sohu.android.plugin.app;

import android.app.Activity;
import android.content.Context;

import com.sohu.android.plugin.internal.SHPluginLoader;

/**
 * Stand-in activity of a plugin. As a stub it wraps a host activity (its Activity fields are
 * copied from it) with the plugin's base context, so plugin views and fragments get plugin
 * resources and classes; as a relay it is returned to the system when an existing plugin activity
 * got the new intent, and PluginInstrumentation finishes it right after onCreate.
 * PluginActivityTracker calls the onPlugin* hooks as the host activity goes through its
 * lifecycle; they are the place for plugins to follow it.
 */
public class PluginActivity extends Activity {

    /**
     * Fixed at construction. getClassLoader reads it on every call, so it must not be null.
     */
    private final SHPluginLoader pluginLoader;

    public PluginActivity(SHPluginLoader pluginLoader) {
        this.pluginLoader = pluginLoader;
    }

    /**
     * Public here, unlike ContextWrapper's protected method, so code outside the subclass chain
     * can attach the plugin base context.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Plugin classes, so extras that carry plugin Parcelables can be read.
     */
    @Override
    public ClassLoader getClassLoader() {
        return pluginLoader.getClassLoader();
    }

    /**
     * Empty, like every onPlugin hook below, so a subclass overrides only the stages it follows.
     */
    public void onPluginCreate() {
    }

    public void onPluginStart() {
    }

    public void onPluginResume() {
    }

    public void onPluginPause() {
    }

    public void onPluginStop() {
    }

    public void onPluginSaveInstanceState() {
    }

    public void onPluginDestroy() {
    }
}
