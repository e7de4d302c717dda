/*
 * Applies either the earlier or the current values of a circle or square edit through a single
 * deferred modify event; the flag selects the set, true for undo and false for redo. On success
 * the callback finds the annotation by name, sets its properties, reports the change to the page,
 * marks the document modified and redraws.
 */
package com.ralderia.annot.circle;

import com.ralderia.app.AppCore;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

/**
 * Undo item of a changed circle or square: undo applies the old values (mOld*), redo the current
 * ones.
 */
class CIR_ModifyUndoItem extends CIR_UndoItem {

    public CIR_ModifyUndoItem(int intent) {
        super(intent);
        // The old box is non-null from construction, before any values are filled in.
        mOldBBox = new DM_RectF();
    }

    private boolean post(final boolean useOld) {
        CIR_ModifyEvent event = new CIR_ModifyEvent(this);
        event.mUseOldValue = useOld;
        AppCore.getInstance().getReadModule().getToolManager().dispatchDeferredEvent(2, mHandlerName, event,
                AppCore.getInstance().getReadModule().getReaderView().getDocument(), new DM_Event.EventCallback() {
                    @Override
                    public void onEvent(DM_Event event, boolean success, int type, DM_Page page) {
                        if (!success)
                            return;
                        DM_Annot annot = page.getAnnot(mNM);
                        if (annot == null)
                            return;
                        // The box is copied before the change and joined with the new box
                        // afterwards, so the redraw covers both the old and the new extent.
                        DM_RectF dirty = new DM_RectF(annot.getBBox());
                        annot.setProperties(CIR_ModifyUndoItem.this, useOld);
                        page.modifiedAnnot(annot, null);
                        AppCore.getInstance().getReadModule().getReaderView().getDocument().setModified(true);
                        dirty.union(annot.getBBox());
                        refresh(dirty);
                    }
                });
        return true;
    }

    @Override
    public boolean undo() {
        return post(true);
    }

    @Override
    public boolean redo() {
        return post(false);
    }

    @Override
    public boolean redoForOOM() {
        return redo();
    }
}
