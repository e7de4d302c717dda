/*
 * The contract a panel offers PanelManager: an icon for its tab, a top bar view and a content view
 * that the manager moves into its frames, and hooks called when the panel becomes active or
 * inactive.
 */
package com.ralderia.view.panel;

import android.view.View;

/**
 * One panel of the reader's side panel: its tab icon, its top bar and content views, and the
 * calls it gets when its tab becomes active or inactive. The panel's id is getPanelId (also called
 * getType).
 */
public interface ViewCallback {
    /**
     * getType and getMode both resolve to getPanelId unless overridden, so all three names give
     * the same id by default.
     */
    default int getType() {
        return getPanelId();
    }

    int getPanelId();

    default int getMode() {
        return getType();
    }

    int getIconRes();

    View getTopBar();

    View getContainer();

    default void onActivated() {
    }

    default void onDeactivated() {
    }

    /**
     * Defaults to enabled; only getPanelId, getIconRes, getTopBar, getContainer and isShown have
     * to be written.
     */
    default boolean isEnabled() {
        return true;
    }

    boolean isShown();
}
