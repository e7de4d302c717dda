/*
 * Models a link annotation of type "Link", adding only its link type to the common annotation
 * values.
 */
package com.ralderia.annot.link;

import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

/**
 * Link annotation; the link type is the kind of destination: 1 a page position, 2 a URI, 3 and 4
 * a file next to the document.
 */
public class LA_Annot extends DM_Annot {
	/**
	 * 0 until setLinkType is called.
	 */
	protected int mLinkType;

	public LA_Annot(DM_Page page) {
		super(page, "Link");
	}

	public int getLinkType() {
		return mLinkType;
	}

	public void setLinkType(int linkType) {
		mLinkType = linkType;
	}
}
