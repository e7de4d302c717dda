package com.sohu.android.plugin.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base for plugin activities that host support fragments; such an activity already carries the
 * plugin context, so PluginHostFragment builds no stub activity for it.
 */
public class PluginFragmentActivity extends FragmentActivity {
}
