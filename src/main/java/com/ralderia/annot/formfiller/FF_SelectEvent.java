/*
 * Builds an FF_Event of type 7 that carries the given undo item, then calls the empty init hook.
 */
package com.ralderia.annot.formfiller;

class FF_SelectEvent extends FF_Event {

	public FF_SelectEvent(FF_UndoItem undoItem, int nextPageIndex) {
		mType = 7;
		mUndoItem = undoItem;
		ndkMemberInit();
	}
	
	public native void ndkFlag();
	
	public void ndkMemberInit() {
	}

}
