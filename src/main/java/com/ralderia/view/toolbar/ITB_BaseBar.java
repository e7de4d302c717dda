/*
 * Declares the toolbar contract. Implementers supply the abstract add, remove, styling and view
 * methods, and the default methods are aliases that route to them. So overriding addItem(item,
 * position), removeItem, removeAllItems or getContentView changes every alias too.
 */
package com.ralderia.view.toolbar;

import android.view.View;

/**
 * A toolbar with three sections (left or top, center, right or bottom) that lays out its items in
 * tag order.
 */
public interface ITB_BaseBar {
    enum TB_Position {
        Position_LT, Position_CENTER, Position_RB
    }

    void addItem(ITB_BaseItem item, TB_Position position);

    /**
     * Adds the item to the center section.
     */
    default void addItem(ITB_BaseItem item) {
        addItem(item, TB_Position.Position_CENTER);
    }

    default void addView(ITB_BaseItem item, TB_Position position) {
        addItem(item, position);
    }

    boolean removeItemByTag(int tag);

    boolean removeItem(ITB_BaseItem item);

    default boolean removeView(ITB_BaseItem item) {
        return removeItem(item);
    }

    void removeAllItems();

    default void clear() {
        removeAllItems();
    }

    default void clearItems() {
        removeAllItems();
    }

    void setBackgroundColor(int color);

    void setBackgroundResource(int resid);

    void setFullWidthMode(boolean isFullwidthMode);

    void setButtonInterval(int buttonInterval);

    /**
     * Thickness of a horizontal bar or length of a vertical one, in pixels.
     */
    void setHeight(int height);

    View getContentView();

    /**
     * Only sets the content view visible; there is no default hide counterpart.
     */
    default void show() {
        getContentView().setVisibility(View.VISIBLE);
    }

    default View getBarView() {
        return getContentView();
    }
}
