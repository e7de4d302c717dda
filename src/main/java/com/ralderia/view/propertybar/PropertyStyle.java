/*
 * Gives callers the settings panel's root view and its freshly built view.
 */
package com.ralderia.view.propertybar;

import android.view.View;

/**
 * The reading settings panel.
 */
public interface PropertyStyle {
    View getRootView();

    View getView();
}
