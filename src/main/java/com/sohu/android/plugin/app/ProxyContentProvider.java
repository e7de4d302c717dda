/*
 * Routes content-provider calls to providers that live inside plugins. Every incoming URI carries
 * the real target as a "pluginUri" query parameter and may name a plugin in "pluginName". Each
 * operation parses the target and asks findProvider for a plugin provider whose authorities match
 * the target's host. If none is found, it forwards the call to the host app's ContentResolver,
 * turning any exception there into null or 0. findProvider searches providers that are already
 * instantiated, then falls back to loadProvider, which resolves the component, loads the plugin,
 * instantiates the class and caches it.
 */
package com.sohu.android.plugin.app;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.internal.PluginPackageManager;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

import java.util.ArrayList;
import java.util.List;

public class ProxyContentProvider extends ContentProvider {

    /**
     * Lazily filled cache of instantiated plugin providers. It only grows, one entry per
     * successful load, and is searched in insertion order, so the first matching provider wins.
     */
    private List<PluginContentProvider> providers = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // Nothing is set up here; plugin providers are created on the first request that targets
        // their authority.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String pluginName = uri.getQueryParameter("pluginName");
        Uri pluginUri = Uri.parse(uri.getQueryParameter("pluginUri"));

        PluginContentProvider provider = findProvider(pluginUri, pluginName);
        if (provider != null) {
            return provider.query(pluginUri, projection, selection, selectionArgs, sortOrder);
        }
        // Fallback for targets no plugin declares: the host resolver handles them, and any failure
        // there is reported as a null cursor.
        try {
            return getContext().getContentResolver().query(pluginUri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String pluginName = uri.getQueryParameter("pluginName");
        Uri pluginUri = Uri.parse(uri.getQueryParameter("pluginUri"));

        PluginContentProvider provider = findProvider(pluginUri, pluginName);
        if (provider != null) {
            return provider.getType(pluginUri);
        }
        try {
            return getContext().getContentResolver().getType(pluginUri);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Logs the raw request and both parameters before dispatch; the empty-string concatenation
        // prints "null" for a missing parameter.
        Log.w("contentprovider", uri.toString());
        String pluginName = uri.getQueryParameter("pluginName");
        String pluginUri = uri.getQueryParameter("pluginUri");

        Log.w("pluginname", "" + pluginName);
        Log.w("pluginUri", "" + pluginUri);
        Uri pluginUri2 = Uri.parse(pluginUri);

        PluginContentProvider provider = findProvider(pluginUri2, pluginName);
        if (provider != null) {
            return provider.bulkInsert(pluginUri2, values);
        }
        try {
            return getContext().getContentResolver().bulkInsert(pluginUri2, values);
        } catch (Exception e) {
            // A failed fallback reports zero rows inserted.
            return 0;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.w("contentprovider", uri.toString());
        String pluginName = uri.getQueryParameter("pluginName");
        String pluginUri = uri.getQueryParameter("pluginUri");

        Log.w("pluginname", "" + pluginName);
        Log.w("pluginUri", "" + pluginUri);
        Uri pluginUri2 = Uri.parse(pluginUri);

        PluginContentProvider provider = findProvider(pluginUri2, pluginName);
        if (provider != null) {
            return provider.insert(pluginUri2, values);
        }

        try {
            return getContext().getContentResolver().insert(pluginUri2, values);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String pluginName = uri.getQueryParameter("pluginName");
        Uri pluginUri = Uri.parse(uri.getQueryParameter("pluginUri"));

        PluginContentProvider provider = findProvider(pluginUri, pluginName);
        if (provider != null) {
            return provider.delete(pluginUri, selection, selectionArgs);
        }
        try {
            return getContext().getContentResolver().delete(pluginUri, selection, selectionArgs);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String pluginName = uri.getQueryParameter("pluginName");
        Uri pluginUri = Uri.parse(uri.getQueryParameter("pluginUri"));

        PluginContentProvider provider = findProvider(pluginUri, pluginName);
        if (provider != null) {
            return provider.update(pluginUri, values, selection, selectionArgs);
        }
        try {
            return getContext().getContentResolver().update(pluginUri, values, selection, selectionArgs);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Finds the plugin component declaring the target's authority, instantiates it with the
     * plugin's class loader, attaches it and caches it. Returns null when no plugin declares the
     * authority or the component info cannot be found; nothing is cached then, so the lookup
     * repeats on the next request.
     */
    private PluginContentProvider loadProvider(Uri uri, String pluginName) {
        String authority = uri.getHost();

        ComponentName provider = null;
        SHPluginMananger manager = SHPluginMananger.sharedInstance(getContext());
        if (TextUtils.isEmpty(pluginName)) {
            // No plugin given: take the first loaded plugin that declares this authority
            for (String name : manager.getLoadedPlugins()) {
                provider = PluginPackageManager.queryPluginProviderInfo(getContext(), authority, name);
                if (provider != null) {
                    break;
                }
            }
        } else {
            // With a plugin name, only that plugin is searched for the authority.
            provider = PluginPackageManager.queryPluginProviderInfo(getContext(), authority, pluginName);
        }

        // A null result makes every caller use the host ContentResolver instead.
        if (provider == null) {
            return null;
        }

        PluginContentProvider proxiedProvider = null;
        // The plugin is loaded by the package of the resolved component, which may differ from
        // pluginName when none was given.
        SHPluginLoader loader = manager.loadPlugin(provider.getPackageName());
        ProviderInfo info = (ProviderInfo) loader.getPluginComponentInfo(provider.getClassName(), 3);
        if (info != null) {
            try {
                // An instantiation failure is rethrown as a RuntimeException. Because findProvider
                // runs before each caller's try block, it reaches the caller of query, insert and
                // the rest instead of becoming a null or 0 result.
                proxiedProvider = (PluginContentProvider) loader.newPluginInstance(info.name);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            // Attached to the plugin's base context and ProviderInfo before caching, so later
            // lookups get a ready instance.
            proxiedProvider.attachInfo(loader.getPluginBaseContext(), info);
            providers.add(proxiedProvider);
        }
        return proxiedProvider;
    }


    /**
     * Cache first, then load. For example, if a cached provider matches authority "a.b", it is
     * returned even when pluginName names a different plugin, because pluginName is only consulted
     * on a cache miss.
     */
    private PluginContentProvider findProvider(Uri uri, String pluginName) {
        String pluginAuthority = uri.getHost();
        if (providers.size() != 0) {
            for (PluginContentProvider provider : providers) {
                if (provider.matchesPluginOurAuthorities(pluginAuthority)) {
                    return provider;
                }
            }
        }
        // Reached on a cache miss; a successful load also appends the new provider to the cache.
        return loadProvider(uri, pluginName);
    }

}
