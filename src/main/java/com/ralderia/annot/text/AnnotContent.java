/*
 * Extends the annotation properties with the requesting module's name and its extra data, both as
 * strings.
 */
package com.ralderia.annot.text;

import com.ralderia.doc.model.AnnotProperties;

/**
 * Properties of a note that another module asks to create, with the module's name and any extra
 * data it passes along.
 */
public interface AnnotContent extends AnnotProperties {
    String getExtraData();

    String getModuleName();
}
