/*
 * Stores an integer field type on a page annotation; setFieldType writes it and getFieldType reads
 * it back, with no checks.
 */
package com.ralderia.annot.widget;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

/**
 * Widget annotation of a form field; the field type tells the kinds of field apart (7 is a
 * signature field).
 */
public class WG_Annot extends DM_Annot {
	/**
	 * Stays 0 until setFieldType is called, because the constructor does not set it.
	 */
	protected int mFieldType;

	public WG_Annot(DM_Page page, String type) {
		super(page, type);
	}

	public int getFieldType() {
		return mFieldType;
	}

	public void setFieldType(int fieldType) {
		mFieldType = fieldType;
	}
}
