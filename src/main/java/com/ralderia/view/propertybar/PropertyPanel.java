/*
 * Lets callers check whether a property panel is up and close it.
 */
package com.ralderia.view.propertybar;

/**
 * A panel of properties shown over the reader.
 */
public interface PropertyPanel {
    boolean isPanelShowing();

    void dismissPanel();
}
