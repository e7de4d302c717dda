/*
 * Forwards to ContextHooks' shared mApplication handle; the type of the value is not checked here.
 */
package com.sohu.android.plugin.hookcore.reflect.activity;

import com.sohu.android.plugin.hookcore.reflect.ContextHooks;

/**
 * Writes the application of the activity (Activity.mApplication).
 */
public final class ApplicationField {

    public static void set(Object activity, Object value) {
        ContextHooks.applicationField.set(activity, value);
    }
}
