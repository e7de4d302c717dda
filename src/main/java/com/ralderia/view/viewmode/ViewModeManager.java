/*
 * Gives PanelManager's panels view-mode names. Each method forwards to the matching PanelManager
 * call, and the provider count is the number of expanded panels, not the total.
 */
package com.ralderia.view.viewmode;

import android.content.Context;

import com.ralderia.view.panel.PanelManager;
import com.ralderia.view.panel.ViewCallback;

/**
 * The reader's side panel as the reader frame sees it: each panel is a view mode, named by its
 * id (getMode).
 */
public class ViewModeManager extends PanelManager implements ViewModeProvider {
    public ViewModeManager(Context context) {
        super(context);
    }

    public ViewCallback getCurrentItem() {
        return getActivePanel();
    }

    public ViewCallback getItem(int mode) {
        return getPanel(mode);
    }

    public ViewCallback getItemAt(int index) {
        return getPanelAt(index);
    }

    public int getCount() {
        return getPanelCount();
    }

    /**
     * Looks up the panel by mode id and makes it active. Whatever getPanel answers for an unknown
     * id is passed straight to setActivePanel.
     */
    public void setCurrentMode(int mode) {
        setActivePanel(getPanel(mode));
    }

    @Override
    public int getItemCount() {
        // Counts only expanded panels. getCount is the one that counts every panel.
        return getExpandedCount();
    }
}
