/*
 * Forwards to ContextHooks' themeWrapperBaseField handle, which is kept apart from the
 * ContextWrapper one that BaseContextField writes.
 */
package com.sohu.android.plugin.hookcore.reflect.activity;

import com.sohu.android.plugin.hookcore.reflect.ContextHooks;

/**
 * Writes the base context of the activity as a ContextThemeWrapper (ContextThemeWrapper.mBase).
 */
public final class ThemeWrapperContextField {

    public static void set(Object activity, Object value) {
        ContextHooks.themeWrapperBaseField.set(activity, value);
    }
}
