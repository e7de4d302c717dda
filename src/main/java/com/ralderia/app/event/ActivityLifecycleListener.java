package com.ralderia.app.event;

/**
 * A LifecycleListener under the name that the modules use.
 */
public interface ActivityLifecycleListener extends LifecycleListener {
}
