/*
 * Extends the indexed item with a setter for an integer priority.
 */
package com.ralderia.view.toolbar;

public interface ITB_PrioritizedItem extends ITB_IndexedItem {
    void setPriority(int priority);
}
