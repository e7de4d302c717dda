package com.ralderia.app.event;

/**
 * An ActivityListener under the name that the modules use.
 */
public interface ActivityEventListener extends ActivityListener {
}
