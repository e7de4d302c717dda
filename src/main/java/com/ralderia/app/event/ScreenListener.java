/*
 * Receives screen-on, screen-off and user-present events from AppEventHub.
 */
package com.ralderia.app.event;

public interface ScreenListener {
    void onScreenOn();

    void onScreenOff();

    void onUserPresent();
}
