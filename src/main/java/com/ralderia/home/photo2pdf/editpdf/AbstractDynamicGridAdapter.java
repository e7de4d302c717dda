/*
 * Subclasses register each item with addStableId when they add it, and getItemId looks the item up
 * in a map keyed by the item itself. An id therefore follows its item, not its position, through
 * reorderItems.
 */
package com.ralderia.home.photo2pdf.editpdf;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter of a DynamicGridView: every item keeps a stable id while the grid reorders it.
 */
public abstract class AbstractDynamicGridAdapter extends BaseAdapter {
    /**
     * Only ever increases, also across clearStableIdMap, so an id is never handed out twice.
     */
    private int nextStableId = 0;
    /**
     * Keyed by equals/hashCode, so adding an item equal to one already mapped replaces that item's
     * id.
     */
    private HashMap<Object, Integer> mIdMap = new HashMap<Object, Integer>();

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    protected void addStableId(Object item) {
        mIdMap.put(item, nextStableId++);
    }

    protected void addAllStableId(List<?> items) {
        for (Object item : items) {
            addStableId(item);
        }
    }

    /**
     * Items put into the list without an id (through getItems()) answer -1.
     */
    @Override
    public final long getItemId(int position) {
        // Unboxing a null Integer would throw, hence the explicit -1 branch.
        Integer id = mIdMap.get(getItem(position));
        return id == null ? -1 : id;
    }

    protected void clearStableIdMap() {
        mIdMap.clear();
    }

    protected void removeStableID(Object item) {
        mIdMap.remove(item);
    }

    public abstract int getColumnCount();

    /** Moves the item at originalPosition to newPosition. */
    public abstract void reorderItems(int originalPosition, int newPosition);

    /** Whether the item at position may be dragged or dropped on. */
    public abstract boolean canReorder(int position);
}
