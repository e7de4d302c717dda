/*
 * Receives an index change; the sync mode sets its listener here.
 */
package com.ralderia.app.event;

public interface IndexListener {
    void onIndexChanged(int page);
}
