/*
 * Callback with one method, invoke, taking nothing and returning nothing.
 */
package com.ralderia.app.event;

public interface ActionCallback {
    void invoke();
}
