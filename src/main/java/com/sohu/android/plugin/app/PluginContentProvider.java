/*
 * Exposes ContentProvider's protected authority check through a public method, so code outside the
 * subclass chain can ask whether a request belongs to this provider.
 */
package com.sohu.android.plugin.app;

import android.content.ContentProvider;

/**
 * Base for content providers declared by plugins; ProxyContentProvider creates them and hands
 * requests for their authorities on to them.
 */
public abstract class PluginContentProvider extends ContentProvider {

    /**
     * True when the authority is one of those given to this provider by attachInfo.
     */
    public boolean matchesPluginOurAuthorities(String authority) {
        return matchesOurAuthorities(authority);
    }
}
