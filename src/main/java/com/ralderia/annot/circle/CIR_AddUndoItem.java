/*
 * Reverses and replays the creation of a circle or square annotation through deferred events sent
 * to the tool manager. Undo posts a delete event; once the document reports success, it finds the
 * annotation by this item's name, clears it as current if it is selected, removes it from the page
 * and marks the document modified. Redo posts a create event and builds a new annotation from the
 * values saved in this item. Both return true at once, and the real work happens in the callbacks.
 */
package com.ralderia.annot.circle;

import com.ralderia.app.AppCore;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

/**
 * Undo item of an added circle or square: undo deletes it by its NM, redo creates it again from
 * the values saved here.
 */
class CIR_AddUndoItem extends CIR_UndoItem {

    public CIR_AddUndoItem(int intent) {
        super(intent);
    }

    @Override
    public boolean undo() {
        CIR_DeleteEvent event = new CIR_DeleteEvent(this);
        AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, mHandlerName, event,
                AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int type, DM_Page page) {
                        if (!success)
                            return;
                        DM_Annot annot = page.getAnnot(mNM);
                        if (annot == null)
                            return;
                        // The selection is cleared first so the document does not keep pointing at
                        // an annotation that is about to be removed.
                        if (annot == AppCore.getInstance().getReadModule().getReaderView().getDocument().getCurrentAnnot())
                            AppCore.getInstance().getReadModule().getReaderView().getDocument().setCurrentAnnot(null, false);
                        page.removedAnnot(annot, null);
                        AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
                        // The box comes from the removed annotation object, so the redraw covers
                        // the area it occupied.
                        refresh(annot.getBBox());
                    }
                });
        return true;
    }

    @Override
    public boolean redo() {
        CIR_AddEvent event = new CIR_AddEvent(this);
        AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, mHandlerName, event,
                AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int type, DM_Page page) {
                        if (!success)
                            return;
                        // 113: square, any other intent a circle, as in CIR_UndoItem
                        DM_Annot annot = mIntent == 113 ? new CIR_SQAnnot(page) : new CIR_CIRAnnot(page);
                        annot.setProperties(CIR_AddUndoItem.this, false);
                        page.addedAnnot(annot, null);
                        AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
                        refresh(annot.getBBox());
                    }
                });
        return true;
    }

    @Override
    public boolean redoForOOM() {
        return redo();
    }
}
