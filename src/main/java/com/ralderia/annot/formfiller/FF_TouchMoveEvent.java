/*
 * Builds an FF_Event of type 3 that carries the given undo item, then calls the empty init hook.
 */
package com.ralderia.annot.formfiller;

class FF_TouchMoveEvent extends FF_Event {

	public FF_TouchMoveEvent(FF_UndoItem undoItem, int nextPageIndex) {
		mType = 3;
		mUndoItem = undoItem;
		ndkMemberInit();
	}
	
	public native void ndkFlag();
	
	public void ndkMemberInit() {
	}

}
