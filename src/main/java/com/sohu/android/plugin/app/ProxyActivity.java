package com.sohu.android.plugin.app;

/**
 * Default host proxy activity for plugin activities.
 */
public class ProxyActivity extends BaseProxyActivity {
}
