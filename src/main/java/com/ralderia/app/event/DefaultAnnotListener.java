/*
 * Implements AnnotListener with an empty body for each of its four annotation callbacks, so a
 * subclass overrides only the add, update, replace or remove events it needs.
 */
package com.ralderia.app.event;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;

public class DefaultAnnotListener implements AnnotListener {

    @Override
    public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams params) {

    }

    @Override
    public void onAnnotUpdated(DM_Page page, DM_Annot annot, AppParams params) {

    }

    @Override
    public void onAnnotReplaced(DM_Annot annotA, DM_Annot annotB) {

    }

    @Override
    public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params) {

    }
}
