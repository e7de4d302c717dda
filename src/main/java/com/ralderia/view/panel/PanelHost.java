/*
 * The two operations a side panel exposes to add and remove ViewCallback panels.
 */
package com.ralderia.view.panel;

/**
 * Takes panels in and out of the reader's side panel.
 */
public interface PanelHost {
    void addPanel(ViewCallback panel);

    void removePanel(ViewCallback panel);
}
