package com.ralderia.app.event;

import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.IDM_UndoItem;

/**
 * Callbacks for document open and close and for changes to the undo and redo history of a
 * document.
 */
public interface DocumentUndoListener {
    void onDocumentOpened(DM_Document doc);

    void onDocumentClosed(DM_Document doc);

    void onUndoItemAdded(DM_Document doc, IDM_UndoItem item);

    void onUndoItemRemoved(DM_Document doc, IDM_UndoItem item);

    void onUndoPerformed(DM_Document doc, IDM_UndoItem item);

    void onRedoPerformed(DM_Document doc, IDM_UndoItem item);

    /**
     * The clear events still pass an item, which listeners may need to check for null.
     */
    void onUndoCleared(DM_Document doc, IDM_UndoItem item);

    void onRedoCleared(DM_Document doc, IDM_UndoItem item);

    /** Before a step is undone. */
    default void onWillUndo(DM_Document doc, IDM_UndoItem item) {
    }

    /** Before a step is redone. */
    default void onWillRedo(DM_Document doc, IDM_UndoItem item) {
    }

    /** The undo and redo state of the document may have changed. */
    default void onUndoStateChanged(DM_Document doc) {
    }
}
