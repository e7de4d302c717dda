/*
 * Builds an FF_Event of type 1 that carries the given undo item, then calls the empty init hook.
 */
package com.ralderia.annot.formfiller;

class FF_TouchDownEvent extends FF_Event {

	public FF_TouchDownEvent(FF_UndoItem undoItem, int nextPageIndex) {
		mType = 1;
		mUndoItem = undoItem;
		ndkMemberInit();
	}
	
	public native void ndkFlag();
	
	public void ndkMemberInit() {
	}

}
