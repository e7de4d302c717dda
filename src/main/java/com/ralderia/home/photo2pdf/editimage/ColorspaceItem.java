/*
 * Holds one drawable resource id, which nothing changes after construction.
 */
package com.ralderia.home.photo2pdf.editimage;

/**
 * One entry of the colour mode spinner: the drawable that shows the mode.
 */
public class ColorspaceItem {
    private int resourceId;

    public ColorspaceItem(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
