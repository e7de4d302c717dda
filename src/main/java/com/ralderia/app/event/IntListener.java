/*
 * Receives an int status value, such as an updated service type.
 */
package com.ralderia.app.event;

public interface IntListener {
    void onIntValue(int status);
}
