/*
 * Collects archive paths in order and, in build, adds each one to a new AssetManager. The first
 * failure throws away the whole manager, so callers get either every path added or null.
 */
package com.sohu.android.plugin.helper;

import android.content.res.AssetManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an AssetManager over archives that are not installed (the plugin file), through the
 * framework's hidden constructor and addAssetPath.
 */
public class PluginAssetManagerBuilder {

    private final List<String> assetPaths = new ArrayList<String>();

    /**
     * Returns the builder for chaining. Paths are kept in call order and duplicates are not
     * removed.
     */
    public PluginAssetManagerBuilder addAssetPath(String path) {
        assetPaths.add(path);
        return this;
    }

    /**
     * Null when the AssetManager cannot be made or an archive cannot be added.
     */
    public AssetManager build() {
        try {
            // Class.newInstance reaches AssetManager's no-argument constructor, which app code
            // cannot call directly.
            AssetManager assetManager = AssetManager.class.newInstance();
            // addAssetPath is looked up by reflection because the SDK hides it. A device without
            // it throws and build returns null.
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            for (String path : assetPaths) {
                // addAssetPath answers 0 for an archive it could not add
                if ((Integer) addAssetPath.invoke(assetManager, path) == 0) {
                    Log.w("STeamer", "can not add asset path " + path);
                    return null;
                }
            }
            // Only reached when every path was added, so a partly filled manager is never
            // returned.
            return assetManager;
        } catch (Exception e) {
            Log.w("STeamer", "can not build AssetManager", e);
            return null;
        }
    }
}
