/*
 * Asked to drop cached data when the hub flushes, as on out-of-memory.
 */
package com.ralderia.app.event;

public interface FlushListener {
    void onFlush();
}
