/*
 * Builds an FF_Event of type 44 that carries the given undo item, then calls the empty init hook.
 */
package com.ralderia.annot.formfiller;

class FF_ResetFormEvent extends FF_Event {

	public FF_ResetFormEvent(FF_UndoItem undoItem, int nextPageIndex) {
		mType = 44;
		mUndoItem = undoItem;
		ndkMemberInit();
	}
	
	public native void ndkFlag();
	
	public void ndkMemberInit() {
	}

}
