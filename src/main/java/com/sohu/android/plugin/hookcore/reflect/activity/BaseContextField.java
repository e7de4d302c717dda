/*
 * Forwards to ContextHooks' ContextWrapper.mBase handle. ContextWrapper passes its Context calls
 * on to mBase, so writing it reroutes them.
 */
package com.sohu.android.plugin.hookcore.reflect.activity;

import com.sohu.android.plugin.hookcore.reflect.ContextHooks;

/**
 * Writes the base context of the activity as a ContextWrapper (ContextWrapper.mBase).
 */
public final class BaseContextField {

    public static void set(Object activity, Object value) {
        ContextHooks.contextWrapperBaseField.set(activity, value);
    }
}
