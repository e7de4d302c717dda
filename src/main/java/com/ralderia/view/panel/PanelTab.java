/*
 * A ready-made ViewCallback that stores its icon resource, top bar view, content view and integer
 * type, and returns them unchanged. It also keeps enabled and shown flags that PanelManager
 * updates through setPanelEnabled and setPanelShown, and its activation hooks do nothing until a
 * subclass overrides them.
 */
package com.ralderia.view.panel;

import android.view.View;

/**
 * A panel built from a tab icon, a top bar view, a content view and an id; subclasses react to
 * onActivated and onDeactivated.
 */
public abstract class PanelTab implements ViewCallback {
    private final int iconRes;
    private final View topBar;
    private final View container;
    /**
     * Returned as getPanelId, and so also through the interface's getType and getMode, which
     * PanelManager uses to find panels.
     */
    private final int type;
    /**
     * Both flags start true; PanelManager only writes them, and they reach other code through
     * isEnabled and isShown.
     */
    private boolean enabled = true;
    private boolean shown = true;

    public PanelTab(int iconRes, View topBar, View container, int type) {
        this.iconRes = iconRes;
        this.topBar = topBar;
        this.container = container;
        this.type = type;
    }

    @Override
    public int getPanelId() {
        return type;
    }

    @Override
    public int getIconRes() {
        return iconRes;
    }

    @Override
    public View getTopBar() {
        return topBar;
    }

    @Override
    public View getContainer() {
        return container;
    }

    /**
     * Empty overrides so subclasses only write the hooks they need.
     */
    @Override
    public void onActivated() {
    }

    @Override
    public void onDeactivated() {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
