/*
 * Annotation properties with an added accessor for a stamp stream string.
 */
package com.ralderia.annot.stamp;

import com.ralderia.doc.model.AnnotProperties;

public interface StampData extends AnnotProperties {
    /***
     * @return the stamp stream
     */
    public String getStampStream();
}
