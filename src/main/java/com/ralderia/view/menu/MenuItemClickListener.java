/*
 * A click callback with three names chained by default methods (onClick, then onItemClick, then
 * onMenuItemClick), so an implementer overrides whichever one suits and a call to onClick still
 * reaches it.
 */
package com.ralderia.view.menu;

/**
 * Told when a menu button is clicked. A listener gives one of the three names; the menu calls
 * onClick, which hands on to the others.
 */
public interface MenuItemClickListener {
    default void onClick(MenuButton item) {
        onItemClick(item);
    }

    default void onItemClick(MenuButton item) {
        onMenuItemClick(item);
    }

    /**
     * End of the chain; with nothing overridden, a click has no effect.
     */
    default void onMenuItemClick(MenuButton item) {
    }
}
