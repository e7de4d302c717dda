/*
 * Builds an FF_Event of type 9 that carries the given undo item, then calls the empty init hook.
 */
package com.ralderia.annot.formfiller;

class FF_CharEvent extends FF_Event {

	public FF_CharEvent(FF_UndoItem undoItem, int nextPageIndex) {
		mType = 9;
		mUndoItem = undoItem;
		ndkMemberInit();
	}
	
	public native void ndkFlag();
	
	public void ndkMemberInit() {
	}

}
