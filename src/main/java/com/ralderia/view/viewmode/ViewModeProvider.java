/*
 * A single count query, which ViewModeManager answers with its expanded panels.
 */
package com.ralderia.view.viewmode;

/**
 * Tells how many of the reader's panels have something new to show.
 */
public interface ViewModeProvider {
    int getItemCount();
}
