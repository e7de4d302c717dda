/*
 * Single-method interface: perform takes no arguments and returns nothing.
 */
package com.ralderia.app.event;

public interface ActionListener {
    void perform();
}
