/*
 * Builds an FF_Event that carries the given undo item, setting only that and leaving mType as it
 * is, then calls the empty init hook.
 */
package com.ralderia.annot.formfiller;

class FF_ModifyEvent extends FF_Event {

	public FF_ModifyEvent(FF_UndoItem undoItem, int nextPageIndex) {
		mUndoItem = undoItem;
		ndkMemberInit();
	}
	
	public native void ndkFlag();
	
	public void ndkMemberInit() {
	}

}
