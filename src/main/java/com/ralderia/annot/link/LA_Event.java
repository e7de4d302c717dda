/*
 * Carries a link request to the document and brings its answer back in the public fields.
 */
package com.ralderia.annot.link;

import com.ralderia.doc.model.DM_Event;

/**
 * Link event. Type 201 asks the document for the destination of the link mNM on mPageIndex: the
 * document sets mTag to the destination kind (1 page position, 2 URI, 3 and 4 file) and fills the
 * destination fields. Type 202 turns link highlighting on (mTag 1) or off (mTag 0).
 */
class LA_Event extends DM_Event {

	/**
	 * True unless the answer sets it otherwise.
	 */
	public boolean mVisible = true;
	public int mDestPage;
	/**
	 * Position on mDestPage, filled for a page-position destination.
	 */
	public float mDestX;
	public float mDestY;
	public String mDestUri;

	public boolean isVisible() {
		return mVisible;
	}

	public int getDestPage() {
		return mDestPage;
	}

	public float getDestX() {
		return mDestX;
	}

	public float getDestY() {
		return mDestY;
	}

	public String getDestUri() {
		return mDestUri;
	}

}
