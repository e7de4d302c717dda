/*
 * Contract between the account list and its owner: the entries to display, a click by position,
 * and the selection-mode flag.
 */
package com.ralderia.home.cloud;

import java.util.List;

/**
 * Feeds the account list: the accounts to show, the removal of the account at a position, and
 * whether a selection is under way (which hides the row menus).
 */
public interface CloudListener {
    List<CloudEntry> getItems();

    void onItemClick(int index);

    boolean isInSelectMode();
}
