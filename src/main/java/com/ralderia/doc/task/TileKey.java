/*
 * Makes a tile Rect usable as a hash key, with equality and hash taken from its four edges.
 */
package com.ralderia.doc.task;

import android.graphics.Rect;

class TileKey {
    protected Rect bounds;

    /**
     * Holds the given Rect itself, so the set methods, or any change to that Rect, alter the key
     * in place.
     */
    public TileKey(Rect bounds) {
        this.bounds = bounds;
    }

    public void set(Rect bounds) {
        this.bounds.set(bounds);
    }

    public void set(int left, int top, int right, int bottom) {
        this.bounds.set(left, top, right, bottom);
    }

    public int width() {
        return bounds.width();
    }

    public int height() {
        return bounds.height();
    }

    @Override
    public int hashCode() {
        // For example, bounds (0, 0, 512, 512) hash to 16384.
        int hash = bounds.left;
        hash = 31 * hash + bounds.top;
        hash = 31 * hash + bounds.right;
        hash = 31 * hash + bounds.bottom;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        TileKey key = (TileKey) object;
        return bounds.equals(key.bounds);
    }
}
