/*
 * Builds an FF_Event of type 8 that carries the given undo item, then calls the empty init hook.
 */
package com.ralderia.annot.formfiller;

class FF_DeselectEvent extends FF_Event {

	public FF_DeselectEvent(FF_UndoItem undoItem, int nextPageIndex) {
		mType = 8;
		mUndoItem = undoItem;
		ndkMemberInit();
	}
	
	public native void ndkFlag();
	
	public void ndkMemberInit() {
	}

}
