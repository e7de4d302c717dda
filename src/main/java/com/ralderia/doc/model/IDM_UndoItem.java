/*
 * Contract for one reversible edit, described by text, that DocumentBase moves between its undo
 * and redo lists.
 */
package com.ralderia.doc.model;

/**
 * One step on a document's undo stack (DocumentBase); undo and redo return whether the step was
 * applied.
 */
public interface IDM_UndoItem {
	String getDescription();

	boolean undo();

	boolean redo();

	/**
	 * Redo again after the native side dropped its state for lack of memory.
	 */
	boolean redoForOOM();
}
