/*
 * Copies the text page, annotation list and rotation fields of another page into this one.
 */
package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;

class CopyablePage extends DM_Page
{
	public CopyablePage(DM_Document doc, int pageIndex)
	{
		super(doc, pageIndex);
	}

	void copyFrom(DM_Page page)
	{
		// The cast throws ClassCastException unless the given page is also a CopyablePage.
		CopyablePage copyablePage = (CopyablePage)page;
		mTextPage = copyablePage.mTextPage;
		mAnnotList = copyablePage.mAnnotList;
		mRotate = copyablePage.mRotate;
	}
}
