/*
 * Thin access to a shared field handle in ContextHooks. get is an unchecked generic, so the
 * caller's target type decides the cast.
 */
package com.sohu.android.plugin.hookcore.reflect.activity;

import com.sohu.android.plugin.hookcore.reflect.ContextHooks;

/**
 * Reads and writes the ActivityInfo of the activity (Activity.mActivityInfo).
 */
public final class ActivityInfoField {

    /**
     * A wrong target type fails with ClassCastException where the caller assigns the result, not
     * here.
     */
    public static <T> T get(Object activity) {
        return ContextHooks.activityInfoField.get(activity);
    }

    public static void set(Object activity, Object value) {
        ContextHooks.activityInfoField.set(activity, value);
    }
}
