/*
 * A package-private holder whose constructor copies its four arguments unchanged. No field is
 * final, so a row's selection can be changed after construction.
 */
package com.ralderia.security.rms.watermark;

/**
 * One row of the page range list: its label, the typed page list (row type 1 only), whether it is
 * chosen, and the range type (0 all, 1 typed pages, 2 even, 3 odd).
 */
class PageRangeItem {
    String label;
    String text;
    boolean selected;
    int type;

    PageRangeItem(String label, String text, boolean selected, int type) {
        this.label = label;
        this.text = text;
        this.selected = selected;
        this.type = type;
    }
}
