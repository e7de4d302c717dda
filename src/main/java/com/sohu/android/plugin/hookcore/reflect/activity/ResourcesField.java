/*
 * Forwards to ContextHooks' mResources handle. ContextThemeWrapper hands back a stored mResources
 * instead of building one.
 */
package com.sohu.android.plugin.hookcore.reflect.activity;

import com.sohu.android.plugin.hookcore.reflect.ContextHooks;

/**
 * Writes the resources of the activity (ContextThemeWrapper.mResources).
 */
public final class ResourcesField {

    public static void set(Object activity, Object value) {
        ContextHooks.resourcesField.set(activity, value);
    }
}
