/*
 * Differs from the default proxy only in the theme it hands to BaseProxyActivity.
 */
package com.sohu.android.plugin.app;

/**
 * Host proxy for plugin activities marked TRANSPARENT; declared with a translucent theme.
 */
public class ProxyTransparentActivity extends BaseProxyActivity {

	@Override
	public int getDefaultTheme() {
		return android.R.style.Theme_Translucent_NoTitleBar;
	}
}
