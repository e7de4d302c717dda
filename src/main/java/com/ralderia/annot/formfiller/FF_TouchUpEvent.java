/*
 * Builds an FF_Event of type 2 that carries the given undo item, then calls the empty init hook.
 */
package com.ralderia.annot.formfiller;

class FF_TouchUpEvent extends FF_Event {

	public FF_TouchUpEvent(FF_UndoItem undoItem, int nextPageIndex) {
		mType = 2;
		mUndoItem = undoItem;
		ndkMemberInit();
	}
	
	public native void ndkFlag();
	
	public void ndkMemberInit() {
	}

}
