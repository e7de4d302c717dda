package com.ralderia.module.signature;

/**
 * Puts a signature on a page: the undo item carries the page, the bitmap (red and blue swapped)
 * and the page rectangle it fills; the data slots 1 and 2 hold the same bitmap and rectangle.
 */
class SG_SignEvent extends SG_Event {

	public SG_SignEvent(SG_UndoItem undoItem) {
		mType = 1;
		mUndoItem = undoItem;
		mPageIndex = undoItem.mPageIndex;
		mDatas.setValue(1, undoItem.mBitmap);
		mDatas.setValue(2, undoItem.mRect);
	}

	@Override
	public boolean isModifyDocument() {
		return true;
	}
}
