/*
 * Declares the home screen host that modules talk to: it hands out the activity and context,
 * registers and removes activity listeners, toolbar lifecycle listeners and home modules, opens
 * documents in the reader, and tracks which module is active. Each add and remove method reports
 * its outcome as a boolean. The host also exposes the layout it drives through getHomeLayout.
 */
package com.ralderia.home;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.ralderia.app.event.ActivityListener;
import com.ralderia.app.event.LifecycleListener;
import com.ralderia.status.Toggle;

public abstract interface HomeHost
{
	
	public abstract FragmentActivity getActivity();

    public abstract void setApplicationRedDot(Toggle toggle);

    public abstract boolean addEventListener(ActivityListener listener);

    public abstract boolean addToolbar(LifecycleListener listener);

    public abstract boolean addModule(HomeModule module);

    /**
     * Overload without the forceReopen flag declared just below.
     */
    public abstract boolean openInReader(String path);

    /**
     * Opens the document at the path in the reader, passing forceReopen on to the reader.
     */
    public abstract boolean openInReader(String path, boolean forceReopen);

    public abstract Context getContext();

    public abstract boolean removeEventListener(ActivityListener listener);

    public abstract boolean removeToolbar(LifecycleListener listener);

    public abstract boolean removeModule(HomeModule module);

    public abstract HomeLayoutHost getHomeLayout();

    public abstract void setActiveModule(HomeModule module);

    public abstract void refresh();

    public abstract HomeModule getActiveModule();

    public abstract boolean isHomeVisible();

    public abstract void restoreState();

    public abstract LifecycleListener getLifecycleListener();

    public abstract ActivityListener getEventListener();
}
