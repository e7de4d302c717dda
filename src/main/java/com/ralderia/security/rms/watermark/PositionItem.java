/*
 * A package-private holder whose constructor copies its three arguments unchanged. No field is
 * final, so selected can change later.
 */
package com.ralderia.security.rms.watermark;

/**
 * One row of the position list: its label, its position index (0 top or left, 1 center, 2 bottom
 * or right) and whether it is chosen.
 */
class PositionItem {
    String label;
    int position;
    boolean selected;

    PositionItem(String label, int position, boolean selected) {
        this.label = label;
        this.position = position;
        this.selected = selected;
    }
}
