/*
 * Receives one boolean event, such as signed-in or purchased state.
 */
package com.ralderia.app.event;

public interface BoolListener {

    void onBoolEvent(boolean enable);
}
