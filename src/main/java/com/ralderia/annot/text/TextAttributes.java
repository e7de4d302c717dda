/*
 * Adds a note's icon name to AnnotProperties; TA_UndoItem maps it to an icon type.
 */
package com.ralderia.annot.text;

import com.ralderia.doc.model.AnnotProperties;

/**
 * Read-only view of a note's properties: the common ones, the icon's name and the module that
 * supplies them.
 */
public interface TextAttributes extends AnnotProperties {
    String getIconName();

    String getModuleName();
}
