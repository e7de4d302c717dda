/*
 * Adds a tag setter to the base toolbar item, whose tag orders items within a bar.
 */
package com.ralderia.view.toolbar;

public interface ITB_IndexedItem extends ITB_BaseItem {
    void setTag(int tag);
}
