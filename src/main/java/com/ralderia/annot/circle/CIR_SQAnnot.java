/*
 * Square variant of the circle annotation; only the type string differs, so clone and the
 * rectangle difference are inherited.
 */
package com.ralderia.annot.circle;

import com.ralderia.doc.model.DM_Page;

/**
 * Square (rectangle) annotation; it has the circle's values and differs only in the type.
 */
public class CIR_SQAnnot extends CIR_CIRAnnot {

	public CIR_SQAnnot(DM_Page page) {
		super(page, "Square");
	}
}
