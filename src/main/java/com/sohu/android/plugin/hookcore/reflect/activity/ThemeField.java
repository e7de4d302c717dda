/*
 * Forwards to ContextHooks' mTheme handle. ContextThemeWrapper's getTheme returns a stored theme
 * instead of building one.
 */
package com.sohu.android.plugin.hookcore.reflect.activity;

import com.sohu.android.plugin.hookcore.reflect.ContextHooks;

/**
 * Writes the theme of the activity (ContextThemeWrapper.mTheme).
 */
public final class ThemeField {

    public static void set(Object activity, Object value) {
        ContextHooks.themeField.set(activity, value);
    }
}
