/*
 * Static helpers for code that may run inside a plugin. They find the host's context and package,
 * translate a plugin resource id into the host's id through the SHPluginLoader that owns a class,
 * and route a plugin content Uri through a host provider when needed. Each id lookup returns the
 * given id unchanged when no loader is found for the class, so host code can call them safely too.
 */
package com.sohu.android.plugin.helper;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

import com.sohu.android.plugin.app.PluginActivity;
import com.sohu.android.plugin.classloader.PluginClassLoader;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

public class PluginHelper {

    /**
     * A plugin-owned context is swapped for the manager's app context; this reads
     * SHPluginMananger.mananger without a null check.
     */
    public static Context getHostContext(Context context) {
        if (belongToPlugin(context)) {
            return SHPluginMananger.mananger.getAppContext();
        } else {
            return context;
        }
    }

    public static String getHostPackageName(Context context) {
        return getHostContext(context).getPackageName();
    }

    /**
     * The same fallback applies to each getHost*Id method: no loader for the class means the input
     * id is returned.
     */
    public static int getHostLayoutId(Class<?> clazz, int layoutId) {
        SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(clazz);
        return pluginLoader != null ? pluginLoader.getHostLayoutId(layoutId) : layoutId;
    }

    public static int getHostAnimId(Class<?> clazz, int animId) {
        SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(clazz);
        return pluginLoader != null ? pluginLoader.getHostAnimId(animId) : animId;
    }

    public static int getHostStyleId(Class<?> clazz, int styleId) {
        SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(clazz);
        return pluginLoader != null ? pluginLoader.getHostStyleId(styleId) : styleId;
    }

    public static int getHostId(Class<?> clazz, int id) {
        SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(clazz);
        return pluginLoader != null ? pluginLoader.getHostId(id) : id;
    }

    public static int getHostDrawableId(Class<?> clazz, int drawableId) {
        SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(clazz);
        return pluginLoader != null ? pluginLoader.getHostDrawableId(drawableId) : drawableId;
    }

    public static int getHostResourceId(Class<?> clazz, String name, int resId) {
        SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(clazz);
        return pluginLoader != null ? pluginLoader.getHostResourceId(name, resId) : resId;
    }

    public static Uri createPluginProviderUri(Uri pluginUri) {
        if (SHPluginMananger.mananger != null) {
            ContentProviderClient client = SHPluginMananger.mananger.getAppContext().getContentResolver().acquireContentProviderClient(pluginUri);
            if (client == null) {
                // pluginUri is appended without encoding.
                return Uri.parse(new StringBuffer()
                        .append("content://")
                        .append(SHPluginMananger.mananger.getAppContext().getPackageName())
                        .append(".steamer.provider")
                        .append("/?").append("pluginUri")
                        .append("=").append(pluginUri.toString()).toString());
            }
            client.release();
        }
        return pluginUri;
    }

    public static boolean belongToPlugin(Context context) {
        Class<?> contextClass = context.getClass();
        // The class comparison is exact, so a subclass of PluginActivity counts only when its
        // class loader is a PluginClassLoader.
        return PluginActivity.class == contextClass || context.getClass().getClassLoader() instanceof PluginClassLoader;
    }
}
