/*
 * Declares what a home module gives the host: a tag, a content view and a top toolbar built for a
 * given Context, load and unload hooks, and activation, deactivation and pre-destroy callbacks.
 */
package com.ralderia.home;

import android.content.Context;
import android.view.View;

public abstract interface HomeModule
{
	
	public abstract View getContentView(Context context);

    public abstract String getTag();

    public abstract View getTopToolbar(Context context);

    public abstract boolean isNewVersion();

    public abstract void onActivated();

    public abstract void onDeactivated();

    public abstract boolean onWillDestroy();

    public abstract void loadHomeModule(Context context);

    public abstract void unloadHomeModule(Context context);
}
