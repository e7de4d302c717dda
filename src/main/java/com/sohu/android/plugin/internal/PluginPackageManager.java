/*
 * Matches intents against plugin manifests parsed from each plugin loader's assets, standing in
 * for the system package manager's resolution. Each SHPluginLoader gets one instance, and its
 * constructor parses the manifest at once, so every later query reads ready filter sets. Queries
 * go through the shared SHPluginMananger. An explicit intent is checked against getAllPlugins().
 * An implicit one is checked against the filter sets of each loaded plugin whose package manager
 * is already built. Provider lookups go by authority through the named plugin's component map.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sohu.android.plugin.helper.ManifestParser;
import com.sohu.android.plugin.helper.ManifestParser.ComponentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Resolves intents and provider authorities against the manifests of the plugins, the way the
 * system package manager does for installed apps. Each loader owns one, holding its plugin's
 * parsed manifest; queries look through every loaded plugin whose manifest has been read.
 */
public class PluginPackageManager {

    /**
     * One resolved target. For implicit matches the package is the plugin name and the class is
     * the manifest entry's className.
     */
    public static class ResolvedComponent {
        public final ComponentName componentName;
        /**
         * The intent filter that matched; null for an explicit component.
         */
        public final ComponentFilter filter;

        ResolvedComponent(ComponentName componentName, ComponentFilter filter) {
            this.componentName = componentName;
            this.filter = filter;
        }
    }

    private final Context context;
    private final ManifestParser manifest;

    PluginPackageManager(Context context, SHPluginLoader loader) {
        this.context = context;
        // Parsed here, before the instance is reachable, so every query below reads a fully parsed
        // manifest; the cost of the parse falls on loader setup.
        this.manifest = new ManifestParser(loader.getAsset());
        this.manifest.parse();
    }

    /**
     * componentType is 0 for activities, 1 for services, 2 for receivers; providers (3) are
     * found by authority only. An explicit intent resolves to its component when that belongs to
     * a plugin; an implicit one to every filter of a loaded plugin that matches it, limited to
     * the intent's package when it names one.
     */
    public List<ResolvedComponent> queryPluginIntentBundle(Intent intent, int componentType) {
        List<ResolvedComponent> result = new ArrayList<ResolvedComponent>();
        SHPluginMananger mananger = SHPluginMananger.sharedInstance(context);
        ComponentName component = intent.getComponent();
        // Explicit intents skip filter matching entirely. The component counts if its package is
        // in getAllPlugins() rather than only the loaded plugins, and any other component yields
        // an empty list.
        if (component != null) {
            if (mananger.getAllPlugins().contains(component.getPackageName())) {
                result.add(new ResolvedComponent(component, null));
            }
            return result;
        }
        // Providers (3) and any other value have no filter set to search here, so an implicit
        // query for them is always empty.
        if (componentType < 0 || componentType > 2) {
            return result;
        }
        String targetPackage = intent.getPackage();
        // Iterates a snapshot of the loaded names, so the set changing while plugins are loaded
        // inside the loop cannot disturb iteration. When intent.getPackage() is set, for example
        // to "p1", only the plugin named p1 is searched.
        for (String name : new ArrayList<String>(mananger.getLoadedPlugins())) {
            if (targetPackage != null && !targetPackage.equals(name)) {
                continue;
            }
            SHPluginLoader loader = mananger.loadPlugin(name);
            // Plugins whose package manager has not been built yet are skipped, rather than having
            // their manifest parsed for this query.
            if (!loader.isPluginPackageManagerLoaded()) {
                continue;
            }
            for (ComponentFilter filter : loader.getPluginPackageManager().manifest.getFilterSets()[componentType]) {
                // IntentFilter.match returns a negative code on a mismatch. Passing resolve=true
                // lets it look up the data's MIME type through the content resolver; the last
                // argument is only a log tag.
                if (filter.filter.match(context.getContentResolver(), intent, true, "PluginPackageManager") >= 0) {
                    // Every matching filter adds an entry, so a class that declares two matching
                    // filters is listed twice.
                    result.add(new ResolvedComponent(new ComponentName(name, filter.className), filter));
                }
            }
        }
        return result;
    }

    /**
     * The receivers of the named plugin with their intent filters.
     */
    public Set<ComponentFilter> getReceiverIntentFilters(String pluginName) {
        // Goes through the named plugin's own loader rather than this instance's manifest. Index 2
        // of the filter sets is the receiver set.
        SHPluginLoader loader = SHPluginMananger.sharedInstance(context).loadPlugin(pluginName);
        return loader.getPluginPackageManager().manifest.getFilterSets()[2];
    }

    /**
     * The provider of the named plugin that declares the authority, or null.
     */
    public static ComponentName queryPluginProviderInfo(Context context, String authority, String pluginName) {
        SHPluginLoader loader = SHPluginMananger.sharedInstance(context).loadPlugin(pluginName);
        // Static, so it can be called without a manager at hand. getComponents() is keyed by
        // authority, so an undeclared authority gives null.
        return loader.getPluginPackageManager().manifest.getComponents().get(authority);
    }
}
