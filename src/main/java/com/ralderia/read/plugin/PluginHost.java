/*
 * Declares what a plugin host provides: a view, a readiness flag, intent matching, event delivery,
 * asynchronous named requests and string lookup with a default.
 */
package com.ralderia.read.plugin;

import android.content.Intent;
import android.view.View;

import com.ralderia.app.common.TaggedResultListener;

public interface PluginHost {
	public View getView();
	public boolean isReady();
	public boolean canHandle(Intent intent);
	public void handleEvent(Object event);

	public void request(Intent request, String name, TaggedResultListener<Object, Void, Void> listener);
	public String resolveString(Intent request, String defVal);
}
