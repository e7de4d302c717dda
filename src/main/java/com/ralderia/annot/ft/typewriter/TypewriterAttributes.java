/*
 * Adds the font name and size to AnnotProperties; TW_UndoItem.setCurrentValue(AnnotProperties)
 * reads both.
 */
package com.ralderia.annot.ft.typewriter;

import com.ralderia.doc.model.AnnotProperties;

/**
 * Read-only view of a typewriter's properties: the common ones and its font; the color is the
 * text color.
 */
public interface TypewriterAttributes extends AnnotProperties {
    String getFontName();

    float getFontSize();
}
