/*
 * Host side of plugin fragments: the host activity gets each intent a PluginHostFragment sends,
 * together with that fragment.
 */
package android.support.v4.app;

import android.content.Intent;

/**
 * Implemented by a host activity that takes intents sent by its plugin fragments
 * (PluginHostFragment.sendIntentToHost).
 */
public interface IHostFragmentActivity {

	void onNewPluginIntent(PluginHostFragment fragment, Intent intent);
}
