/*
 * Passes its base straight to ContextWrapper and adds no behaviour, so a plugin context differs
 * from a plain wrapper only by its type.
 */
package com.sohu.android.plugin.content;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * ContextWrapper for plugin components; a null base may be attached later through
 * attachBaseContext.
 */
public class PluginContextWrapper extends ContextWrapper {

    public PluginContextWrapper(Context base) {
        super(base);
    }
}
