/*
 * Receives a key with a MarkerListener value; queryDocument sends a document id.
 */
package com.ralderia.app.event;

public interface ValueListener {
    void onValueChanged(String key, MarkerListener value);
}
