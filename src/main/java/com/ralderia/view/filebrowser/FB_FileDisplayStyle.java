/*
 * Names the two ways a file list can lay out its entries.
 */
package com.ralderia.view.filebrowser;

/**
 * How a file list shows its entries: as rows, or as rows led by page thumbnails.
 */
public enum FB_FileDisplayStyle {
    List, Thumb
}
