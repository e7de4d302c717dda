/*
 * Receives the three strings sent by AppEventHub.dispatchSharedStringEvent.
 */
package com.ralderia.app.event;

public interface SharedStringListener {
    void onSharedTripleEvent(String annotId, String type, String jsonStr);
}
