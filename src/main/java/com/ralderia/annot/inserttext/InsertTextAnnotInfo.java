/*
 * Annotation properties that also name the module they belong to.
 */
package com.ralderia.annot.inserttext;

import com.ralderia.doc.model.AnnotProperties;

public interface InsertTextAnnotInfo extends AnnotProperties {

	public String getModuleName();
}
