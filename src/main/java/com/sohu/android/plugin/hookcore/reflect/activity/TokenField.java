/*
 * Forwards to ContextHooks' token handle. As in ActivityInfoField.get, the caller's target type
 * decides the cast.
 */
package com.sohu.android.plugin.hookcore.reflect.activity;

import com.sohu.android.plugin.hookcore.reflect.ContextHooks;

/**
 * Reads the activity's window token (Activity.mToken).
 */
public final class TokenField {

    public static <T> T get(Object activity) {
        return ContextHooks.tokenField.get(activity);
    }
}
