/*
 * Both ArrayLists act as stacks whose last element is the top, and every change is announced
 * through the application event manager with the document as source; each dispatch casts this to
 * DM_Document, so only that subclass can use these methods.
 */
package com.ralderia.doc.model;

import com.ralderia.app.AppCore;

import java.util.ArrayList;

/**
 * The undo stack of a document: added steps go on the undo list, an undone step moves to the redo
 * list and back again on redo; a new step drops what could be redone.
 */
public abstract class DocumentBase {
	protected ArrayList<IDM_UndoItem> mUndoItems = new ArrayList<IDM_UndoItem>();
	protected ArrayList<IDM_UndoItem> mRedoItems = new ArrayList<IDM_UndoItem>();

	public void addUndoItem(IDM_UndoItem undoItem) {
		if (undoItem == null)
			return;
		mUndoItems.add(undoItem);
		// Any new step empties the redo list, and listeners hear the addition and then the clear.
		mRedoItems.clear();
		AppCore.getInstance().getEventManager().dispatchUndoItemAdded((DM_Document) this, undoItem);
		AppCore.getInstance().getEventManager().dispatchRedoCleared((DM_Document) this);
	}

	public boolean canUndo() {
		return mUndoItems.size() > 0;
	}

	public boolean canRedo() {
		return mRedoItems.size() > 0;
	}

	public void undo() {
		if (mUndoItems.size() == 0)
			return;
		IDM_UndoItem undoItem = mUndoItems.remove(mUndoItems.size() - 1);
		// The step is on the redo list before its undo runs, and listeners get will-undo and
		// undo-finished around that call.
		mRedoItems.add(undoItem);
		AppCore.getInstance().getEventManager().dispatchWillUndo((DM_Document) this, undoItem);
		undoItem.undo();
		AppCore.getInstance().getEventManager().dispatchUndoFinished((DM_Document) this, undoItem);
	}

	public void redo() {
		if (mRedoItems.size() == 0)
			return;
		IDM_UndoItem undoItem = mRedoItems.remove(mRedoItems.size() - 1);
		AppCore.getInstance().getEventManager().dispatchWillRedo((DM_Document) this, undoItem);
		// Redo runs the step first and only then puts it back on the undo list.
		undoItem.redo();
		mUndoItems.add(undoItem);
		AppCore.getInstance().getEventManager().dispatchRedoFinished((DM_Document) this, undoItem);
	}

	public void clearUndoRedo() {
		mUndoItems.clear();
		mRedoItems.clear();
		// One stack-cleared event covers both lists.
		AppCore.getInstance().getEventManager().dispatchUndoStackCleared((DM_Document) this);
	}

	/**
	 * True while annotation edits of this document are still queued for the engine; undo and
	 * redo wait for them.
	 */
	public abstract boolean haveModifyTasks();

	protected abstract boolean haveUnfinishedJniEvent();

	protected abstract String getDiskCacheFolder();
}
